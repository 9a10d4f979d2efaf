/*
 * Draws a dial gauge with three layers and a caption: a ring of tick marks, coloured pie wedges
 * for low, middle and high value bands, numeric labels around the rim, and a unit caption below
 * the centre. onDraw picks one of nine integer scales from dataType, the indoor or probe state
 * field and DeviceStore's current index. For the chosen scale it computes the dial bounds and
 * draws the ticks. It then recomputes the bounds, because tick drawing leaves them enlarged, and
 * draws the zones and the labels. Every helper shares one Paint and overwrites the settings it
 * needs, so the call order decides what each draw inherits.
 */
package com.fenlebex.alecto_thermo_hygro_hesdo;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.Locale;

public class DashboardView extends View {

    /**
     * Used only to resolve the zone colours from the app resources in drawColorZones.
     */
    Context context;
    /**
     * The single Paint reused by every helper. drawLabels sets no style, so its text is filled
     * only because drawColorZones ran just before it and left the style as FILL.
     */
    Paint paint;
    /**
     * Square oval of the dial, rebuilt by computeArcBounds and changed in place by drawTickArcs.
     */
    RectF arcBounds;
    Rect textBounds;

    /**
     * Each list holds evenly spaced tick values. The first and last values map to the start and
     * end angles, and drawColorZones takes the spacing from the first two entries, so each list
     * needs at least two entries with a constant step.
     */
    ArrayList<Integer> humidityScale, celsiusScale, altHumidityScale,
            fahrenheitScale, percentScale, probeHumidityScale, probeCelsiusScale,
                probeHumidityAltScale, probeFahrenheitScale;

    /**
     * Values 1, 2 and 3 select a scale family. Any other value draws neither a dial nor a caption.
     */
    int dataType;
    int indoorTempState;
    int probeTempState;

    public DashboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        paint = new Paint();
        arcBounds = new RectF();
        textBounds = new Rect();
    }

    /**
     * Converts with the system display density and truncates toward zero, e.g. density 2.75 gives
     * dp(15) = 41 rather than 41.25.
     */
    private int dp(int dp) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dp * density);
    }

    /**
     * *Simple helper to get correct x for the given position
     * phone screen is the first quadran
     * degree counts from the horizontal, clockwise (negative)
     */
    private int pointX(int degree, float radius, double H, double K){
        // Each branch folds the angle into a reference angle, so all four give the same result as
        // H + r·cos d. Because screen y grows downward, positive angles run clockwise, matching
        // Canvas.drawArc. A degree above 360 matches no branch and gives 0. Example: degree 150, r
        // 435, centre (540, 590): reference 30°, x = 540 − 435·0.866 ≈ 163.
        double x = 0;
        double y = 0;

        if(degree <= 90){
            //x = r cos θ + h        y = r sinθ + k
            x = radius * Math.cos(Math.PI * degree / 180.0) + H;
            y = radius * Math.sin(Math.PI * degree / 180.0) + K;
        }else if(degree > 90 && degree <= 180){
            //x = h - r·cos θ     y = k + r·sin θ
            degree = 180 - degree;
            x = H - Math.cos(Math.toRadians(degree)) * radius;
            y = K + Math.sin(Math.PI * degree / 180.0) * radius;
        }else if(degree > 180 && degree <= 270){
            //x = h - r·cos θ      y = k - r·sin θ
            degree = degree - 180;
            x = H - radius * Math.cos(Math.PI * degree / 180.0);
            y = K - Math.sin(Math.PI * degree / 180.0) * radius;
        }else if(degree > 270 && degree <= 360){
            //x = h + r·cos θ      y = k - r·sin θ
            degree = 360 - degree;
            x = H + radius * Math.cos(Math.PI * degree / 180.0);
            y = K - Math.sin(Math.PI * degree / 180.0) * radius;
        }

        // Runs on every call, and drawLabels calls both pointX and pointY per label, so each label
        // logs twice.
        Log.d("dashboard point", "x " + (int)x + ", y " + (int)y);

        return (int)x;
    }

    /**
     * Same branches as pointX but returns the y part, so the two must change together. Example:
     * degree 270 gives reference 90°, y = 590 − 435 = 155, the top of the dial; degree 150 gives
     * 590 + 435·0.5 ≈ 807.
     */
    private int pointY(int degree, float radius, double H, double K){
        double x = 0;
        double y = 0;

        if(degree <= 90){
            x = radius * Math.cos(Math.PI * degree / 180.0) + H;
            y = radius * Math.sin(Math.PI * degree / 180.0) + K;
        }else if(degree > 90 && degree <= 180){
            degree = 180 - degree;
            x = H - Math.cos(Math.toRadians(degree)) * radius;
            y = K + Math.sin(Math.PI * degree / 180.0) * radius;
        }else if(degree > 180 && degree <= 270){
            degree = degree - 180;
            x = H - radius * Math.cos(Math.PI * degree / 180.0);
            y = K - Math.sin(Math.PI * degree / 180.0) * radius;
        }else if(degree > 270 && degree <= 360){
            degree = 360 - degree;
            x = H + radius * Math.cos(Math.PI * degree / 180.0);
            y = K - Math.sin(Math.PI * degree / 180.0) * radius;
        }

        Log.d("dashboard point", "x " + (int)x + ", y " + (int)y);

        return (int)y;
    }

    /**
     * Builds each list only while it is null, so onDraw can call this on every draw and reuse the
     * lists afterwards.
     */
    private void initScales(){
        // Seven values, so on the 240° dial the labels sit 40° apart.
        if(humidityScale == null){
            humidityScale = new ArrayList<Integer>();
            humidityScale.add(40);
            humidityScale.add(50);
            humidityScale.add(60);
            humidityScale.add(70);
            humidityScale.add(80);
            humidityScale.add(90);
            humidityScale.add(100);
        }

        if(celsiusScale == null){
            celsiusScale = new ArrayList<Integer>();
            celsiusScale.add(-30);
            celsiusScale.add(-20);
            celsiusScale.add(-10);
            celsiusScale.add(0);
            celsiusScale.add(10);
            celsiusScale.add(20);
            celsiusScale.add(30);
            celsiusScale.add(40);
            celsiusScale.add(50);
        }

        // Eleven values with step 10, giving 24° per label.
        if(altHumidityScale == null){
            altHumidityScale = new ArrayList<Integer>();
            altHumidityScale.add(110);
            altHumidityScale.add(120);
            altHumidityScale.add(130);
            altHumidityScale.add(140);
            altHumidityScale.add(150);
            altHumidityScale.add(160);
            altHumidityScale.add(170);
            altHumidityScale.add(180);
            altHumidityScale.add(190);
            altHumidityScale.add(200);
            altHumidityScale.add(210);
        }

        if(fahrenheitScale == null){
            fahrenheitScale = new ArrayList<Integer>();
            fahrenheitScale.add(-20);
            fahrenheitScale.add(0);
            fahrenheitScale.add(20);
            fahrenheitScale.add(40);
            fahrenheitScale.add(60);
            fahrenheitScale.add(80);
            fahrenheitScale.add(100);
            fahrenheitScale.add(120);
        }

        if(percentScale == null){
            percentScale = new ArrayList<Integer>();
            percentScale.add(0);
            percentScale.add(10);
            percentScale.add(20);
            percentScale.add(30);
            percentScale.add(40);
            percentScale.add(50);
            percentScale.add(60);
            percentScale.add(70);
            percentScale.add(80);
            percentScale.add(90);
            percentScale.add(100);
        }

        if(probeHumidityScale == null){
            probeHumidityScale = new ArrayList<Integer>();
            probeHumidityScale.add(40);
            probeHumidityScale.add(50);
            probeHumidityScale.add(60);
            probeHumidityScale.add(70);
            probeHumidityScale.add(80);
            probeHumidityScale.add(90);
            probeHumidityScale.add(100);
            probeHumidityScale.add(110);
            probeHumidityScale.add(120);
        }

        if(probeCelsiusScale == null){
            probeCelsiusScale = new ArrayList<Integer>();
            probeCelsiusScale.add(-50);
            probeCelsiusScale.add(-40);
            probeCelsiusScale.add(-30);
            probeCelsiusScale.add(-20);
            probeCelsiusScale.add(-10);
            probeCelsiusScale.add(0);
            probeCelsiusScale.add(10);
            probeCelsiusScale.add(20);
            probeCelsiusScale.add(30);
            probeCelsiusScale.add(40);
            probeCelsiusScale.add(50);
        }

        // Step 20, unlike the step-10 list above it; drawColorZones derives the degrees per unit
        // from that step.
        if(probeHumidityAltScale == null){
            probeHumidityAltScale = new ArrayList<Integer>();
            probeHumidityAltScale.add(110);
            probeHumidityAltScale.add(130);
            probeHumidityAltScale.add(150);
            probeHumidityAltScale.add(170);
            probeHumidityAltScale.add(190);
            probeHumidityAltScale.add(210);
            probeHumidityAltScale.add(230);
            probeHumidityAltScale.add(250);
        }

        if(probeFahrenheitScale == null){
            probeFahrenheitScale = new ArrayList<Integer>();
            probeFahrenheitScale.add(-60);
            probeFahrenheitScale.add(-40);
            probeFahrenheitScale.add(-20);
            probeFahrenheitScale.add(0);
            probeFahrenheitScale.add(20);
            probeFahrenheitScale.add(40);
            probeFahrenheitScale.add(60);
            probeFahrenheitScale.add(80);
            probeFahrenheitScale.add(100);
            probeFahrenheitScale.add(120);
        }
    }

    /**
     * The stroke width sets each tick's radial length, and the small sweep sets its angular
     * thickness. There are three rings: major ticks at each value, mid ticks halfway between, and
     * minor ticks every tenth of a step.
     */
    private void drawTickArcs(Canvas canvas, int itemCount, float startAngle, float endAngle, RectF bounds, float viewWidth, float strokeWidth){

        // The negative inset grows the oval by 15dp minus half the stroke. The stroke's outer edge
        // therefore sits 15dp outside the dial and the tick reaches strokeWidth inward. With a
        // 10dp stroke, major ticks span 5 to 15dp outside the dial, clear of the zone wedges drawn
        // inside it.
        bounds.inset(- dp(15) + (float) (strokeWidth / 2.0), - dp(15) + (float) (strokeWidth / 2.0));

        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(strokeWidth);
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setStyle(Paint.Style.STROKE);

        // Degrees between adjacent values, e.g. a 9-entry scale over 150°–390° gives 240 / 8 =
        // 30°.
        float degreeStep = (endAngle - startAngle) / (itemCount - 1);

        float sweepSize = 0.5f;
        // The +1.0 tolerance keeps the tick at endAngle despite float accumulation. Ticks land at
        // 150, 180, …, 390, nine in all, each 1° wide.
        for(float i = startAngle; i < endAngle + 1.0; i += degreeStep){
            canvas.drawArc(bounds, i - sweepSize, 2 * sweepSize, false, paint);
        }

        // Undoes the previous growth before applying the next one, so every ring keeps its outer
        // edge 15dp out and thinner strokes give shorter ticks (7dp, then 5dp).
        bounds.inset(dp(15) - (float) (strokeWidth / 2.0), dp(15) - (float) (strokeWidth / 2.0));
        float midStrokeWidth = (float) (strokeWidth * 0.7);
        bounds.inset(- dp(15) + (float) (midStrokeWidth / 2.0), - dp(15) + (float) (midStrokeWidth / 2.0));

        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(midStrokeWidth);

        sweepSize = 0.3f;
        // Starts half a step in and stops strictly before endAngle, e.g. 165 … 375, eight ticks.
        for(float i = (float) (startAngle + degreeStep / 2.0); i < endAngle; i += degreeStep){
            canvas.drawArc(bounds, i - sweepSize, 2 * sweepSize, false, paint);
        }

        bounds.inset(dp(15) - (float) (midStrokeWidth / 2.0), dp(15) - (float) (midStrokeWidth / 2.0));
        float minorStrokeWidth = (float) (strokeWidth * 0.5);
        // This last growth is never undone, so arcBounds leaves the method enlarged. onDraw calls
        // computeArcBounds again before drawing the zones.
        bounds.inset(- dp(15) + (float) (minorStrokeWidth / 2.0), - dp(15) + (float) (minorStrokeWidth / 2.0));

        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(minorStrokeWidth);

        sweepSize = 0.2f;
        // With a 30° step this draws every 3° from 153°. It also lands on the major and mid
        // positions, where it is drawn in the same colour.
        for(float i = (float) (startAngle + degreeStep / 10.0); i < endAngle; i = (float) (i + degreeStep / 10.0)){
            canvas.drawArc(bounds, i - sweepSize, 2 * sweepSize, false, paint);
        }
    }

    /**
     * Places each value at radius r around (h, k), at the same angle as its major tick. It relies
     * on the text size and CENTER alignment set by onDraw.
     */
    private void drawLabels(Canvas canvas, ArrayList<Integer> itemArray, int itemCount, float startAngle, float endAngle, float r, float h, float k, float textHeight){
        paint.setColor(Color.BLACK);

        float degreeStep = (endAngle - startAngle)/ (itemCount - 1);

        for(int i = 0; i < itemCount; i++){
            float angle = startAngle + i * degreeStep;
            // pointX and pointY handle at most 360°, so 390 folds to 30. The int cast then
            // truncates, e.g. with 8 values the step is 34.29° and the second label uses 184°
            // instead of 184.29°.
            if(angle >= 360.0) angle -= 360.0;
            int x = pointX((int)angle, r, h, k);
            int y = pointY((int)angle, r, h, k);
            // Text is centred horizontally by Align.CENTER. The descent/ascent term shifts the
            // baseline to centre the glyphs vertically around y + textHeight / 2.
            canvas.drawText(String.format(Locale.US, "%d", itemArray.get(i)), x, (float) (y + textHeight / 2.0 + (paint.descent() + paint.ascent()) / 2.0), paint);
        }
    }

    /**
     * Fills pie wedges (useCenter true) inside arcBounds: blue up to yellowZoneStart, green up to
     * redZoneStart, red to the end. They are painted in that order, so a later colour covers an
     * earlier one where they overlap.
     */
    private void drawColorZones(Canvas canvas, ArrayList<Integer> itemArray, int itemCount, float startAngle, float endAngle, RectF arcBounds, boolean temp, boolean fahrenheit){

        paint.setColor(Color.GRAY);
        paint.setStrokeWidth(1);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);

        // Degrees per scale unit, e.g. Celsius: 240 / 8 / 10 = 3° per degree; percent: 240 / 10 /
        // 10 = 2.4° per unit.
        float degreeStep = (endAngle - startAngle) / (itemCount - 1) / (itemArray.get(1) - itemArray.get(0));

        float redZoneStart;
        float yellowZoneStart;

        // The Fahrenheit thresholds equal the Celsius ones converted: 26 × 1.8 + 32 = 78.8 and 17
        // × 1.8 + 32 = 62.6. The non-temperature thresholds are 40 and 70.
        if(temp){
            if(fahrenheit){
                redZoneStart = 78.8f;
                yellowZoneStart = 62.6f;
            }else{
                redZoneStart = 26f;
                yellowZoneStart = 17f;
            }
        }else{
            redZoneStart = 70f;
            yellowZoneStart = 40f;
        }

        paint.setStrokeWidth(1);
        paint.setStyle(Paint.Style.FILL);
        // Blue on the Celsius scale: (17 − (−30)) × 3 = 141°, so the wedge runs from 150° to 291°.
        paint.setColor(context.getResources().getColor(R.color.light_blue));

        //blue zone
        //condition: no blue zone if zone end value is smaller than the smallest value on scale
        if(itemArray.get(0) > yellowZoneStart);
            //blue zone occupies the whole plotting area
        else if(itemArray.get(itemArray.size() - 1) < yellowZoneStart)
            canvas.drawArc(arcBounds, startAngle, endAngle - startAngle, true, paint);
            //zone end is in the middle of the plotting area so it must be calculated
        else
            canvas.drawArc(arcBounds, startAngle, degreeStep * (yellowZoneStart - itemArray.get(0)), true, paint);


        //green zone
        paint.setColor(context.getResources().getColor(R.color.light_green));

        // The empty branch draws no green when the scale starts above the red threshold.
        if(itemArray.get(0) > redZoneStart);
        else if(itemArray.get(itemArray.size() - 1) < redZoneStart)
            canvas.drawArc(arcBounds, startAngle, endAngle - startAngle, true, paint);
        else {
            // base is the blue end, and the sweep is the red start minus that offset, so green
            // fills exactly the gap. Celsius: base 291, sweep 3 × 56 − 141 = 27, ending at 318°.
            float base = degreeStep * (yellowZoneStart - itemArray.get(0)) + startAngle;
            canvas.drawArc(arcBounds, base, degreeStep * (redZoneStart - itemArray.get(0)) - (base - startAngle), true, paint);
        }


        // The red wedge is painted last, so it covers any green drawn over the full range.
        paint.setColor(context.getResources().getColor(R.color.bright_red));

        //condition: red zone starts after the plotting area ends meaning it is vanished
        if(itemArray.get(itemArray.size() - 1) < redZoneStart);
            //base of the red zone lies before the plotting area meaning it is its full length
        else if(itemArray.get(0) > redZoneStart)
            canvas.drawArc(arcBounds, startAngle, endAngle - startAngle, true, paint);
        else{
            // Red runs from the red threshold to endAngle. Celsius: 150 + 168 = 318, sweep 72 up
            // to 390°. Percent: 150 + 70 × 2.4 = 318 as well.
            float base = degreeStep * (redZoneStart - itemArray.get(0)) + startAngle;
            canvas.drawArc(arcBounds, base, endAngle - base, true, paint);
        }
    }

    // square arc area centred horizontally, shifted down by 30dp
    private void computeArcBounds(){
        // Leaves 150dp of width for the labels, then caps the size by the height. onDraw repeats
        // this arithmetic for the centre and label radius, so both must change together.
        double viewHeight = getHeight();
        double viewWidth = getWidth();
        float labelCircle = dp(150);
        float offsetY = dp(30);
        float arcSize = (float) (viewWidth - labelCircle);
        // If 90% of the width-based size exceeds the height, the size becomes 90% of the height
        // instead.
        if(arcSize * 0.9 > viewHeight) arcSize = (float) (viewHeight * 0.9);
        float arcLeft = (float) ((viewWidth - arcSize) / 2.0);
        float arcTop = (float) ((viewHeight - arcSize) / 2.0);
        // Example: 1080×1000 view at density 3: size 630, left 225, top 185, offset 90. Bounds are
        // (225, 275, 855, 905) with centre (540, 590).
        arcBounds.set(arcLeft, arcTop + offsetY, (float) (viewWidth - arcLeft), (float) (viewHeight - arcTop) + offsetY);
    }

    /**
     * All dials sweep 240° clockwise from 150° to 390°, lower-left over the top to lower-right,
     * leaving the gap centred at the bottom.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        initScales();

        double viewHeight = getHeight();
        double viewWidth = getWidth();

        Log.d("dashboard draw", "height, width" + viewHeight + "," + viewWidth);

        // H and K match the centre of computeArcBounds, e.g. (540, 590) in the 1080×1000 example.
        double H = viewWidth / 2.0;
        float labelCircle = dp(150);
        float offsetY = dp(30);
        float arcSize = (float) (viewWidth - labelCircle);
        if(arcSize * 0.9 > viewHeight) arcSize = (float) (0.9 * viewHeight);
        float arcLeft = (float) ((viewWidth - arcSize) / 2.0);
        float arcTop = (float) ((viewHeight - arcSize) / 2.0);
        // Labels sit 40dp beyond the dial edge, outside the 15dp tick ring: 630 / 2 + 120 = 435 in
        // the example.
        int radius = (int) (arcSize / 2.0 + dp(40));
        double K = viewHeight / 2.0 + offsetY;

        // drawLabels uses this text size and alignment later. The tick and zone helpers change
        // colour, stroke and style but not these.
        paint.setTextSize(dp(20));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setStyle(Paint.Style.FILL);
        paint.getTextBounds("-30", 0, "-30".length(), textBounds);
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        // Full line height from the font metrics; drawLabels uses it to place each label.
        float textHeight = metrics.bottom - metrics.top;

        // Major tick length; the mid and minor rings use 70% and 50% of it.
        float strokeWidth = dp(10);

        // indoorTempState 0 picks the Celsius or Fahrenheit scale, and 1 picks a humidity scale. A
        // DeviceStore index of 0 takes the first scale of each pair. Any other state draws no
        // dial, though the caption still appears.
        if(dataType == 1){
            if(indoorTempState == 0){
                if(DeviceStore.getInstance().getCurrentIndex() == 0){
                    computeArcBounds();
                    drawTickArcs(canvas, celsiusScale.size(), 150f, 390f, arcBounds, (float) viewWidth, strokeWidth);
                    // Recomputed because drawTickArcs left arcBounds enlarged. Without it the zone
                    // wedges would spill over the tick ring.
                    computeArcBounds();
                    drawColorZones(canvas, celsiusScale, celsiusScale.size(), 150f, 390f, arcBounds, true, false);
                    drawLabels(canvas, celsiusScale, celsiusScale.size(), 150f, 390f, radius, (float) H, (float) K, textHeight);
                }else{
                    computeArcBounds();
                    drawTickArcs(canvas, fahrenheitScale.size(), 150f, 390f, arcBounds, (float) viewWidth, strokeWidth);
                    computeArcBounds();
                    drawColorZones(canvas, fahrenheitScale, fahrenheitScale.size(), 150f, 390f, arcBounds, true, true);
                    drawLabels(canvas, fahrenheitScale, fahrenheitScale.size(), 150f, 390f, radius, (float) H, (float) K, textHeight);
                }
            }else if(indoorTempState == 1) {
                if (DeviceStore.getInstance().getCurrentIndex() == 0) {
                    computeArcBounds();
                    drawTickArcs(canvas, humidityScale.size(), 150f, 390f, arcBounds, (float) viewWidth, strokeWidth);
                    computeArcBounds();
                    drawColorZones(canvas, humidityScale, humidityScale.size(), 150f, 390f, arcBounds, true, false);
                    drawLabels(canvas, humidityScale, humidityScale.size(), 150f, 390f, radius, (float) H, (float) K, textHeight);
                } else {
                    computeArcBounds();
                    drawTickArcs(canvas, altHumidityScale.size(), 150f, 390f, arcBounds, (float) viewWidth, strokeWidth);
                    computeArcBounds();
                    drawColorZones(canvas, altHumidityScale, altHumidityScale.size(), 150f, 390f, arcBounds, true, true);
                    drawLabels(canvas, altHumidityScale, altHumidityScale.size(), 150f, 390f, radius, (float) H, (float) K, textHeight);
                }
            }
        }else if(dataType == 2){
            // Passes temp false, so the zones use 40 and 70 at 2.4° per unit.
            computeArcBounds();
            drawTickArcs(canvas, percentScale.size(), 150f, 390f, arcBounds, (float) viewWidth, strokeWidth);
            computeArcBounds();
            drawColorZones(canvas, percentScale, percentScale.size(), 150f, 390f, arcBounds, false, false);
            drawLabels(canvas, percentScale, percentScale.size(), 150f, 390f, radius, (float) H, (float) K, textHeight);
        }else if(dataType == 3){
            // Same selection as dataType 1 but with the probe scales and probeTempState.
            if(probeTempState == 0){
                if(DeviceStore.getInstance().getCurrentIndex() == 0){
                    computeArcBounds();
                    drawTickArcs(canvas, probeCelsiusScale.size(), 150f, 390f, arcBounds, (float) viewWidth, strokeWidth);
                    computeArcBounds();
                    drawColorZones(canvas, probeCelsiusScale, probeCelsiusScale.size(), 150f, 390f, arcBounds, true, false);
                    drawLabels(canvas, probeCelsiusScale, probeCelsiusScale.size(), 150f, 390f, radius, (float) H, (float) K, textHeight);
                }else{
                    computeArcBounds();
                    drawTickArcs(canvas, probeFahrenheitScale.size(), 150f, 390f, arcBounds, (float) viewWidth, strokeWidth);
                    computeArcBounds();
                    drawColorZones(canvas, probeFahrenheitScale, probeFahrenheitScale.size(), 150f, 390f, arcBounds, true, true);
                    drawLabels(canvas, probeFahrenheitScale, probeFahrenheitScale.size(), 150f, 390f, radius, (float) H, (float) K, textHeight);
                }
            }else if(probeTempState == 1) {
                if (DeviceStore.getInstance().getCurrentIndex() == 0) {
                    computeArcBounds();
                    drawTickArcs(canvas, probeHumidityScale.size(), 150f, 390f, arcBounds, (float) viewWidth, strokeWidth);
                    computeArcBounds();
                    drawColorZones(canvas, probeHumidityScale, probeHumidityScale.size(), 150f, 390f, arcBounds, true, false);
                    drawLabels(canvas, probeHumidityScale, probeHumidityScale.size(), 150f, 390f, radius, (float) H, (float) K, textHeight);
                } else {
                    computeArcBounds();
                    drawTickArcs(canvas, probeHumidityAltScale.size(), 150f, 390f, arcBounds, (float) viewWidth, strokeWidth);
                    computeArcBounds();
                    drawColorZones(canvas, probeHumidityAltScale, probeHumidityAltScale.size(), 150f, 390f, arcBounds, true, true);
                    drawLabels(canvas, probeHumidityAltScale, probeHumidityAltScale.size(), 150f, 390f, radius, (float) H, (float) K, textHeight);
                }
            }
        }


        paint.setTextSize(dp(30));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setStyle(Paint.Style.FILL);
        String degreeC = getResources().getString(R.string.degreeC);
        String degreeF = getResources().getString(R.string.degreeF);
        paint.getTextBounds("-30", 0, degreeC.length(), textBounds);
        // Line height at the 30dp size, used to centre the caption the same way labels are
        // centred.
        float captionHeight = paint.getFontMetricsInt().bottom - paint.getFontMetricsInt().top;

        // The DeviceStore index picks degreeC or degreeF. dataType 2 shows a percent sign, and any
        // other value shows no caption.
        if(dataType == 1){
            if(DeviceStore.getInstance().getCurrentIndex() == 0){
                canvas.drawText(degreeC, (float) (viewWidth / 2.0), (float) (viewHeight / 2.0 + offsetY + dp(50) + captionHeight / 2.0 + (paint.descent() + paint.ascent()) / 2.0), paint);
            }else{
                canvas.drawText(degreeF, (float) (viewWidth / 2.0), (float) (viewHeight / 2.0 + offsetY + dp(50) + captionHeight / 2.0 + (paint.descent() + paint.ascent()) / 2.0), paint);
            }
        }else if(dataType == 2){
            canvas.drawText("%", (float) (viewWidth / 2.0), (float) (viewHeight / 2.0 + offsetY + dp(50) + captionHeight / 2.0 + (paint.descent() + paint.ascent()) / 2.0), paint);
        }

        // Same position as the captions above, with the terms of the sum reordered.
        if(dataType == 3){
            if(DeviceStore.getInstance().getCurrentIndex() == 0){
                canvas.drawText(degreeC, (float) (viewWidth / 2.0), (float) (captionHeight / 2.0 + (viewHeight / 2.0 + offsetY + dp(50)) + (paint.descent() + paint.ascent()) / 2.0), paint);
            }else{
                canvas.drawText(degreeF, (float) (viewWidth / 2.0), (float) (captionHeight / 2.0 + (viewHeight / 2.0 + offsetY + dp(50)) + (paint.descent() + paint.ascent()) / 2.0), paint);
            }
        }

    }

    /**
     * The setters only store the value, so the new value shows once the view is next drawn.
     */
    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public void setIndoorTempState(int indoorTempState) {
        this.indoorTempState = indoorTempState;
    }

    public void setProbeTempState(int probeTempState) {
        this.probeTempState = probeTempState;
    }

    public int getIndoorTempState() {
        return indoorTempState;
    }

    public int getProbeTempState() {
        return probeTempState;
    }

    public int getDataType() {
        return dataType;
    }
}
