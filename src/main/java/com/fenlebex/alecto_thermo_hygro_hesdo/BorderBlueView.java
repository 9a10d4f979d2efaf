/*
 * Strokes a 3 dp oval in the border_blue colour that fills the view, a circle when the view is
 * square.
 */
package com.fenlebex.alecto_thermo_hygro_hesdo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class BorderBlueView extends View {
	/**
	 * Field initializers run after the super constructor returns, so getContext() is already set
	 * here; density 3 gives a 9 px stroke and a 4.5 px inset.
	 */
	float strokeWidth = dpToPx(getContext(), 3);
	float inset = (float) (strokeWidth/2.0);// keeps the stroke inside the view bounds
	private final Paint paint = new Paint();
	private final RectF arcRect;
	float angle;
	
	public BorderBlueView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(strokeWidth);
		paint.setColor(getResources().getColor(R.color.border_blue));
		arcRect = new RectF(0,0,0,0);
		angle = 0;
	}
	
	
	public static float dpToPx(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		return dpValue * scale;
	}
	
	public float getAngle() {
		return angle;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		int height = getHeight();
		// On a 100 x 100 px view the oval runs from 4.5 to 95.5, so the outer edge of the stroke
		// just meets the view bounds.
		arcRect.set(inset, inset, width - inset, height - inset);
		canvas.drawArc(arcRect, 0.0f, 360.0f, false, paint);
	}
	
	public void setAngle(float angle) {
		this.angle = angle;
	}
}
