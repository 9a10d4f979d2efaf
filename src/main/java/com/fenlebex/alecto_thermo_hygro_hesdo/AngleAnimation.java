/*
 * Sweeps an ArcAngleView's angle from startAngle to endAngle in step with interpolated time,
 * asking for a new layout each frame.
 */
package com.fenlebex.alecto_thermo_hygro_hesdo;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/** This does the acrtual circle move. */

public class AngleAnimation extends Animation {

	private ArcAngleView circleView;

	private float startAngle;
	private float endAngle;

	public AngleAnimation(ArcAngleView view, int startAngle, int endAngle) {
		this.startAngle = startAngle;
		this.endAngle = endAngle;
		this.circleView = view;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// Example: from 0 to 360, an interpolatedTime of 0.25 gives 90.
		float angle = startAngle + ((endAngle - startAngle) * interpolatedTime);
		circleView.setAngle(angle);
		circleView.requestLayout();
	}
}
