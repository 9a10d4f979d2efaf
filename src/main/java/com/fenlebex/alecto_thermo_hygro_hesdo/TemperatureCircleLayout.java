package com.fenlebex.alecto_thermo_hygro_hesdo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

/**
 * This layout holds the base circle and the animated circle.
 */

public class TemperatureCircleLayout extends RelativeLayout {
	/**
	 * Draws the sweeping arc on top of the base ring.
	 */
	ArcAngleView circleView;    // The circular view that must be animated.
	BorderBlueView temperatureView; // This is the base circle
	AngleAnimation animation; // We animate circle sections.
	LayoutInflater inflater;


	public TemperatureCircleLayout(Context context) {
		super(context);
		inflater = LayoutInflater.from(context);
		setupViews();
	}

	public TemperatureCircleLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflater = LayoutInflater.from(context);
		setupViews();
	}

	public TemperatureCircleLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		inflater = LayoutInflater.from (context);
		setupViews();
	}

	/**
	 * This is to include the view(s) and add them to our own layout.
	 */
	public void setupViews() {
		if (circleView == null)
			circleView = new ArcAngleView(getContext(), null);
		if (temperatureView == null)
			temperatureView = new BorderBlueView(getContext(), null);
		LayoutParams params = new LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		addView(temperatureView, params);
		// Added after the ring so the arc is drawn above it.
		addView(circleView, params);
	}

	/** This is our animated radar scanner. */
	public void animateCircle() {
		// Stop a fade still running from the previous sweep and undo it so the arc shows again.
		circleView.animate().cancel();
		circleView.setAlpha(1);
		// The animation and its listener are built once and reused on later calls.
		if (animation == null) {
			animation =  new AngleAnimation(circleView, 0, 360);
			animation.setAnimationListener(new Animation.AnimationListener() {
				// After a sweep the arc returns to 0 degrees and fades out over 200 ms.
				public void onAnimationEnd(Animation animation) {
					circleView.setAngle(0);
					circleView.animate().alpha(0).setDuration(200).withEndAction(new Runnable() {
						public void run() {
						}
					});

				}
				public void onAnimationRepeat(Animation animation) {}
				public void onAnimationStart(Animation animation) {}
			});
		}
		animation.setDuration(700);
		circleView.startAnimation(animation);
	}
}
