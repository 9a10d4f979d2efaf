/*
 * Draws a pointer: a black 5 dp line rising from a black hub at the horizontal centre, 30 dp below
 * the vertical middle, then a thin grey line beside it and a grey quarter arc inside the hub as
 * highlights. Sizes come from the system density, and every draw logs the view size.
 */
package com.fenlebex.alecto_thermo_hygro_hesdo;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class DialView extends View{
	
	Paint paint = new Paint();
	RectF arcRect = new RectF();
	
	public DialView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	private int dpToPx(int dp) {
		return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		double viewHeight = this.getHeight();
		double viewWidth = this.getWidth();
		Log.d("dashboard draw","height, width"+viewHeight+","+viewWidth);
		double centerX = viewWidth/2.0;
		
		float vertexHeight = dpToPx(150);
		float yOffset = dpToPx(30);
		float heightOffset = (float) (viewWidth - vertexHeight);
		// The line length is the width minus 150 dp, cut to 90% of the height when 90% of that
		// difference would exceed the height. At density 1, 400 x 300 px gives 250 and a line top
		// at 55; 600 x 300 gives 270 and a top at 45.
		float sideLength = heightOffset*0.9 > viewHeight ? (float) (viewHeight*0.9) : heightOffset;
		float topPos = (float) ((viewHeight - sideLength) / 2.0);
		double centerY = viewHeight / 2.0 + yOffset;
		
		int circleRadius = dpToPx(15);
		
		paint.setColor(Color.BLACK);
		paint.setAntiAlias(true);
		paint.setStrokeWidth(dpToPx(5));
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawCircle((float)centerX, (float) centerY, circleRadius, paint);
		
		
		
		canvas.drawLine((float) centerX, topPos+yOffset, (float)centerX, (float)centerY, paint);
		paint.setColor(this.getResources().getColor(R.color.grey_grey));
		paint.setAntiAlias(true);
		paint.setStrokeWidth(dpToPx(1));
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawLine((float) (centerX-dpToPx(2)), topPos+yOffset+dpToPx(2), (float)(centerX-dpToPx(2)), (float)centerY, paint);
		paint.setColor(Color.BLACK);
		// Drawing the hub again after the grey line covers that line's lower end.
		canvas.drawCircle((float) centerX, (float)centerY, dpToPx(15), paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(this.getResources().getColor(R.color.grey_grey));
		arcRect.set((float) (centerX - circleRadius + dpToPx(2)), (float) (centerY - circleRadius + dpToPx(2)), (float) (circleRadius + centerX - dpToPx(2)), (float) centerY + circleRadius - dpToPx(2));
		// Android measures angles clockwise from three o'clock, so a start of 180 with a sweep of
		// 90 strokes the upper-left quarter, 2 dp inside the hub's edge.
		canvas.drawArc(arcRect, 180.0f, 90.0f, false, paint);
		
	}
}
