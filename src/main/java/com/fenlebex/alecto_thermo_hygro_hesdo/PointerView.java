/*
 * Draws a pointer: a filled dot of diameter circleSize at the top of the view, inset 10 dp from
 * the left or right edge. A horizontal line runs through the dot's centre from totalSpace/2
 * towards the edge away from the dot. It is orange when enabled and grey otherwise, and its sizes
 * come from the constructor arguments.
 */
package com.fenlebex.alecto_thermo_hygro_hesdo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class PointerView extends View {

    Paint p;

    boolean alignRight;
    int circleSize;
    int totalSpace;

    private boolean enabled;

    Level alignment;

    double circleCenterX;

    float spacing;

    double radius;

    float dotDiameter;

    public PointerView(Context context, AttributeSet attrs, boolean alignRight, int totalSpace, int circleSize, boolean enabled) {
        super(context, attrs);

        this.enabled = enabled;
        this.alignRight = alignRight;
        this.circleSize = circleSize;
        this.totalSpace = totalSpace;
        this.alignment = Level.MIDDLE;

        p = new Paint();
        p.setColor(Color.GRAY);
        // drawLine uses this width as the line thickness.
        p.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.lineWidth2));

        p.setAntiAlias(true);
        p.setStyle(Paint.Style.FILL);
    }

    public boolean isPointerEnabled () {
        return enabled;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        spacing = totalSpace - circleSize;

        dotDiameter = circleSize;

        float m = AlertValueView.dpToPx(10);


        if (enabled) {
            p.setColor(getResources().getColor(R.color.pointer_orange));

        } else {

            p.setColor(getResources().getColor(R.color.pointer_grey));
        }

        radius = dotDiameter / 2.0;

        if (!alignRight) {

            // Example: with circleSize 20 and a 10 dp margin of 30 px, the dot is centred at (40,
            // 10) with radius 10.
            canvas.drawCircle(m + (float) radius, (float) radius, (float) radius, p);

            float lineY = (float) (dotDiameter / 2.0);

            canvas.drawLine((float) (totalSpace / 2.0), lineY, getWidth(), lineY, p);


        } else {

            // Mirrors the left case, so the dot's right side sits 10 dp from the right edge.
            circleCenterX = getWidth() - radius - m;

            canvas.drawCircle((float) circleCenterX, (float) radius, (float) radius, p);

            float lineY = (float) (dotDiameter / 2.0);

            canvas.drawLine((float) (totalSpace / 2.0), lineY, 0.0F, lineY, p);


        }

    }

    public void setPointerEnabled (boolean enabled) {
        // This only stores the flag; the colour changes on the next onDraw.
        this.enabled = enabled;

    }

}
