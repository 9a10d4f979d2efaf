/*
 * Draws a vertical temperature scale: a central axis with marks and labels mirrored on both sides,
 * in Fahrenheit when DeviceStore's current index is 1 and in Celsius otherwise. The constructor
 * fixes the Celsius range, derives the matching Fahrenheit range plus a copy widened to whole
 * tens, and sets up the paint. Each onDraw maps both ranges onto the same span, 10% to 90% of the
 * height, and passes the Celsius span's pixel top, bottom and 10-degree spacing to the listener.
 */
package com.fenlebex.alecto_thermo_hygro_hesdo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class ScaleView extends View {
	Paint paint = new Paint();
	float centerX;
	float textHeight;
	float lineHeight;
	public int maxCelsius;
	public int minCelsius;
	public int maxFahrenheit;
	public int minFahrenheit;
	
	public int maxScaleF;
	public int minScaleF;
	
	private OnValuesChangedListener listener;
	double scratch ;// just a scratch to do math with, so we do not have to use new doubles everywhere

	public ScaleView(Context context, AttributeSet attrs, OnValuesChangedListener listener) {
		super(context, attrs);
		this.listener = listener;


			maxCelsius = 120;
			minCelsius = -50;

	
		
		// The cast truncates toward zero: 120 °C gives 248 °F and -50 °C gives -58 °F, the ends
		// onDraw places at the top and bottom of the scale.
		scratch = maxCelsius * 1.8 + 32;
		maxFahrenheit = (int) scratch;

		
		scratch = minCelsius * 1.8 + 32;
		minFahrenheit = (int) scratch;

		
		
		
		// These widen the Fahrenheit ends to whole tens, 250 and -60, so the Fahrenheit marks
		// start a little above and end a little below the Celsius span.
		maxScaleF = roundUpFahrenheit(maxCelsius);
		minScaleF = roundDownFahrenheit(minCelsius);

		
		paint.setColor(getResources().getColor(R.color.dark_grey));
		paint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.lineWidth1));
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setTextSize(getResources().getDimensionPixelSize(R.dimen.fontSize1));

		Typeface typeface = Typeface.createFromAsset(getContext().getAssets(),"fonts/Roboto-Light.ttf");
		paint.setTypeface(typeface);
		
		
		
		Paint.FontMetrics fm = paint.getFontMetrics();
		// textHeight is the font's full extent, top to bottom, and onDraw uses it to place each
		// label's baseline.
		textHeight = fm.bottom - fm.top;
		fm = paint.getFontMetrics();
		lineHeight = fm.bottom - fm.top;
	}
	
	/**
	 * For a non-negative result it adds the gap to the next multiple of ten, so 248 becomes 250
	 * and 250 stays.
	 */
	private int roundUpFahrenheit(int c) {
		int f = (int) (c * 1.8 + 32);
	
			if (f >= 0) {
				// for positive numbers, we will round up to a full 10
				if (f % 10 != 0) {
					f += (10 - (f % 10));
				}

			} else {
				// for negative numbers, round towards zero to a full 10
				f *= -1;
				if (f % 10 != 0) {
					f -= (f % 10);

					f *= -1;
				}
			}

		return f;
	}
	
	/**
	 * For a non-negative result it drops the remainder, so 27 becomes 20; -58 is negated to 58,
	 * raised by 2 to 60 and negated back to -60.
	 */
	private int roundDownFahrenheit(int c) {
		int f = (int) (c * 1.8 + 32);
		
		

			if (f >= 0) {
				// for positive numbers, we will round down to a full 10
				if (f % 10 != 0) {
					f -= (f % 10);

				}

			} else {
				// for negative numbers, round away from zero to a full 10
				f *= -1;
				if (f % 10 != 0) {
					f += (10 - (f % 10));

					f *= -1;
				}
			}

		
		return f;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int hC = this.maxCelsius;
		int lC = this.minCelsius;
		int thF = this.maxFahrenheit;
		int tlF = this.minFahrenheit;
		int hF = this.maxScaleF;
		int lF = this.minScaleF;

		
		Log.d("canvas","hC is " + hC);
		Log.d("canvas","lC is " + lC);
		Log.d("canvas","thF is " + thF);
		Log.d("canvas","tlF is " + tlF);
		Log.d("canvas","hF is " + hF);
		Log.d("canvas","lF is " + lF);
		
		// With the fixed range 120 to -50 this is 17 ten-degree intervals, so 18 major Celsius
		// marks.
		int notchesC = (hC - lC)/10;
		
		float viewWidth = this.getWidth();
		float viewHeight  = this.getHeight() ;

		scratch = viewWidth/2;
		centerX = (float) scratch;
		scratch = viewHeight * 0.1;
		float yTopOffset= (float) scratch;
		scratch = viewHeight * 0.1;
		float yBotOffset= (float) scratch;

		float heightOfScaleC = viewHeight  - yTopOffset - yBotOffset ;
		
		// For a 1000 px tall view: offsets of 100, an 800 px span, 47.06 px per 10 °C and 4.71 px
		// per degree.
		float ybigGapC = heightOfScaleC / notchesC;
		float ysmallGapC = ybigGapC / 10;

		// could change scaleMarkLength, scaleMarkAdjustX to dp values
		// could change it so each one is x% of view, but that seems superfluous
		scratch = 0.02958579881656805 * viewWidth;
		float scaleMarkLength= (float) scratch;
		scratch = 0.021301775147928994 * viewWidth;
		float scaleMarkAdjustX= (float) scratch;
		scratch = 0.01183431952662722 * viewWidth;
		float scaleMarkSmallLength= (float) scratch;
		scratch = 0.01183431952662722 * viewWidth;
		float scaleMarkOffsetX= (float) scratch;
		scratch = 0.0591715976331361 * viewWidth;
		float labelOffsetX= (float) scratch;

		
		
		
		Log.d("yTopOffset", "yTopOffset is " + yTopOffset);
		Log.d("yBotOffset", "yBotOffset is " + yBotOffset);
		Log.d("heightOfScaleC", "heightOfScaleC is " + heightOfScaleC);
		Log.d("ybigGapC", "ybigGapC is " + ybigGapC);
		Log.d("ysmallGapC", "ysmallGapC is " + ysmallGapC);
		
		// draw the central axis
		float axisTop  = (float) (viewHeight * 0.025);
		float axisBottom = (float) (viewHeight * 0.975);
		
		canvas.drawLine(centerX, axisTop, centerX, axisBottom, paint);
		
		int diffF = hF - thF;  // F difference between scale top and temperature top
		// The full 248 to -58 range shares the Celsius span, so both scales agree in pixels: 800 /
		// 306 is about 2.61 px per °F.
		float unitHeightF = heightOfScaleC / (thF -tlF);

		
		// Passes the y of 120 °C, the y of -50 °C and the 10-degree spacing, 100, 900 and 47.06 in
		// the example, on every draw.
		listener.onValuesChanged(yTopOffset, yTopOffset + (notchesC * ybigGapC), ybigGapC);
		Log.d("diff", "diff is " + diffF);
		Log.d("unitHeightF","unitHeightF is "+ unitHeightF);
		
		// 250 °F lies 2 °F above 248 °F, so the first Fahrenheit mark lands near 94.8 and the 31st
		// interval ends near 905.2, at -60 °F.
		float markerStartY = yTopOffset - diffF * unitHeightF;  // F scale top, shifted above the C scale top
		int notchesF = (hF - lF)/ 10;		
		
		float degreeHeightF = 10 * unitHeightF;
		float degreeSmallHeightF = degreeHeightF / 10;

		paint.setTextAlign(Paint.Align.RIGHT);


		if (DeviceStore.getInstance().getCurrentIndex() == 1) {
			for (int i = 0; i < notchesF + 1; i++) {
				float yPos = (i * degreeHeightF) + markerStartY; // push it down
				canvas.drawLine(centerX - scaleMarkOffsetX, yPos, centerX - scaleMarkOffsetX - scaleMarkLength, yPos, paint);

				// Only even marks get labels, 250, 230 down to -50, so the final -60 mark has
				// none.
				if (i % 2 == 0) {
					scratch = yPos;
					scratch = scratch + textHeight / 2.0 + (paint.descent() + paint.ascent()) / 2.0;
					canvas.drawText(Integer.toString(hF - (10 * i)), centerX - labelOffsetX, (float) scratch, paint);
				}
			}

		} else {
			for (int i=0; i < notchesC + 1; i++) {
				float yPos = (i * ybigGapC) + yTopOffset;
				canvas.drawLine(centerX - scaleMarkOffsetX - scaleMarkLength, yPos, centerX - scaleMarkOffsetX, yPos, paint);

				scratch = yPos;
				// The baseline is the mark's y plus half the font's full height plus half of
				// descent plus ascent, where ascent is negative, which puts the label close to the
				// mark's height.
				scratch = scratch + textHeight / 2.0 + (paint.descent() + paint.ascent()) / 2.0;
				canvas.drawText(Integer.toString(hC - (10*i)), centerX - labelOffsetX, (float) scratch, paint);


				// Of u 1 to 9 only 5 draws, giving one shorter mark at each 5-degree midpoint; the
				// last mark, -50, has no interval below it and gets none.
				if (i != notchesC) {
					// draw small divisions
					for (int u = 1; u < 10; u++) {
						if (u == 5) {
							float tempYpos = yPos + ( u * ysmallGapC);
							canvas.drawLine(centerX - scaleMarkOffsetX - scaleMarkAdjustX, tempYpos, centerX - scaleMarkOffsetX, tempYpos, paint);
						}
					}
				}
			}
		}



		
		// Left-aligned text makes the right-hand labels start labelOffsetX to the right of the
		// axis, mirroring the left side.
		paint.setTextAlign(Paint.Align.LEFT);

		// now for right hand scale
		if (DeviceStore.getInstance().getCurrentIndex() == 1) {
			for (int i = 0; i < notchesF + 1; i++) {
				float yPos = (i * degreeHeightF) + markerStartY; // push it down
				canvas.drawLine(centerX + scaleMarkOffsetX, yPos, centerX + scaleMarkOffsetX + scaleMarkLength, yPos, paint);

				if (i % 2 == 0) {
					scratch = yPos ;
					scratch = scratch + textHeight / 2.0 + (paint.descent() + paint.ascent()) / 2.0;
					canvas.drawText(Integer.toString(hF - (10 * i)), centerX + labelOffsetX, (float) scratch, paint);
				}
			}

		} else {
			for (int i=0; i < notchesC + 1; i++) {

				float yPos  = (i * ybigGapC) + yTopOffset;
				canvas.drawLine(centerX + scaleMarkOffsetX + scaleMarkLength, yPos, centerX + scaleMarkOffsetX, yPos, paint);
				scratch = yPos ;
				scratch = scratch + textHeight / 2.0 + (paint.descent() + paint.ascent()) / 2.0;
				canvas.drawText(Integer.toString(hC -(10*i)), centerX + labelOffsetX, (float) scratch, paint);
				if (i != notchesC) {
					// draw small divisions
					for (int u = 1; u < 10; u++) {
						if (u == 5) {
							float tempYpos = yPos + ( u * ysmallGapC);
							canvas.drawLine(centerX + scaleMarkOffsetX + scaleMarkAdjustX, tempYpos, centerX + scaleMarkOffsetX, tempYpos, paint);
						}
					}
				}
			}

		}
	}



}
