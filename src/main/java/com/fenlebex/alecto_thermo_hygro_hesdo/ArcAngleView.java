/*
 * Draws one arc that starts at the top of the view and runs clockwise for the stored angle in
 * degrees. The stroke is 3 dp wide, in the white colour resource, over a transparent background.
 */
package com.fenlebex.alecto_thermo_hygro_hesdo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ArcAngleView extends View {



    /**
     * Field initializers run after super() in the constructor, so getContext() is already
     * available here.
     */
    float strokeWidth = BorderBlueView.dpToPx(getContext(), 3);
    float halfStrokeWidth = (float) (strokeWidth / 2.0);

    private final Paint paint = new Paint();

    private final RectF arcBounds;

    float angle;

    public ArcAngleView(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(getResources().getColor(R.color.white)); // default color



        arcBounds = new RectF(0f, 0f, 0f, 0f);
        setBackgroundColor(Color.TRANSPARENT);
    }

    public float getAngle() {
        return angle;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);


        int w = getWidth();
        int h = getHeight();


        // The stroke straddles the oval's outline, so insetting by half the stroke keeps the whole
        // stroke inside the view.
        arcBounds.set(halfStrokeWidth, halfStrokeWidth, w - halfStrokeWidth, h - halfStrokeWidth);
        // In Android angles, measured clockwise from 3 o'clock, 270 is the top; a sweep of 90
        // therefore ends at the right edge.
        canvas.drawArc(arcBounds, 270f,  angle, false, paint);


    }

    public void setAngle(float angle) {
        // This only stores the sweep, which is drawn on the next onDraw.
        this.angle = angle;
    }
}
