package com.fenlebex.alecto_thermo_hygro_hesdo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

/**
 * This layout holds the base circle and the animated circle.
 */

public class HumidityCircleLayout extends RelativeLayout {
	/**
	 * Draws the sweeping arc on top of the base ring.
	 */
	ArcAngleView circleView;    // The circular view that must be animated.
	BorderRingView humidityView; // This is the base circle
	AngleAnimation animation; // We animate circle sections.
	LayoutInflater inflater;


	public HumidityCircleLayout(Context context) {
		super(context);
		inflater = LayoutInflater.from(context);
		setupViews();
	}

	public HumidityCircleLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflater = LayoutInflater.from(context);
		setupViews();
	}

	public HumidityCircleLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		inflater = LayoutInflater.from (context);
		setupViews();
	}

	/**
	 * This is to include the view(s) and add them to our own layout.
	 */
	public void setupViews() {
		// Only creates views not already set, but always adds them to this layout.
		if (circleView == null)
			circleView = new ArcAngleView(getContext(), null);
		if (humidityView == null)
			humidityView = new BorderRingView(getContext(), null);
		LayoutParams params = new LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		addView(humidityView, params);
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
				// At the end the arc resets to 0 degrees and fades out over 200 ms.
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
		// One full 0 to 360 degree sweep takes 700 ms.
		animation.setDuration(700);
		circleView.startAnimation(animation);
	}
}
