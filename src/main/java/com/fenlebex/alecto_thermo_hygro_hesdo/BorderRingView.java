/*
 * Draws a closed ring 3 dp thick in the border_green colour, inset so that the stroke fits inside
 * the view's bounds. It also offers dpToPx as a static density conversion that other views can
 * call.
 */
package com.fenlebex.alecto_thermo_hygro_hesdo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

public class BorderRingView extends View {



    /**
     * This runs after super() in the constructor, so getContext() can already supply the display
     * density.
     */
    float strokeWidth = dpToPx(getContext(), 3);
    float halfStrokeWidth = (float) (strokeWidth / 2.0);

    private final Paint paint = new Paint();

    private final RectF arcBounds;

    float angle;

    public BorderRingView(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(getResources().getColor(R.color.border_green)); // default color

        arcBounds = new RectF(0f, 0f, 0f, 0f);

        angle = 0f;
    }

    /**
     * Multiplies by the screen density; for example, 3 dp at density 2.0 gives 6 px.
     */
    public static float dpToPx(Context context, float valueInDp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.density * valueInDp;
    }

    public float getAngle() {
        return angle;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int w = getWidth();
        int h = getHeight();

        arcBounds.set(halfStrokeWidth, halfStrokeWidth, w - halfStrokeWidth, h - halfStrokeWidth);
        // Sweeping 360 degrees from 0 draws the full closed ring.
        canvas.drawArc(arcBounds, 0f,  360f, false, paint);
    }

    public void setAngle(float angle) {
        this.angle = angle;
    }
}
