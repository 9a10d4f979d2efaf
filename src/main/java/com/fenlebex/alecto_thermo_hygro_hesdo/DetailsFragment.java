/*
 * Shows one reading of a sensor device as formatted text values and as a needle on a dial: indoor
 * temperature, indoor humidity or probe temperature, chosen by the "type" argument. newInstance
 * packs the type and a device position into arguments. onCreateView reads them, inflates the
 * matching data box, adds a DashboardView and a DialView needle to the dashboard layout, and fills
 * the texts from the device at that position. setDevice is the update path: it stores the device,
 * then refreshes the texts and animates the needle, so it must run after onCreateView has bound
 * the views. The unit follows DeviceStore.getCurrentIndex(): 0 gets the degreeC label and any
 * other value gets degreeF, and both the texts and the needle angles switch on it.
 */
package com.fenlebex.alecto_thermo_hygro_hesdo;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

public class DetailsFragment extends Fragment
{
    // The custom interface, which the containing Activity must implement
    public interface DetailsListener
    {
        /**
         * Called only from the back button; the fragment itself does nothing else to leave the
         * screen.
         */
        public void onBackHome();
    }
    //define your custom view and any member variables here
    DetailsListener mCallback;

    private View rootView;
    private TextView titleText;
    private TextView lowZoneTitle;
    private TextView comfortZoneTitle;
    private TextView highZoneTitle;
    private RelativeLayout dataContainer;
    private DashboardView dashboardView;
    private TextView currentValueText;
    private TextView minValueText;
    private TextView maxValueText;
    private TextView heatIndexText;
    private ImageView iconImage;
    private DialView needleView;

    /**
     * Which indoor temperature scale the needle uses: 0 for the scale starting at -30 °C (or -20
     * °F), 1 for the one starting at 40 °C (or 110 °F). It persists between updateGauge calls, so
     * the switch-up and switch-back points can differ, and it is passed to the dashboard through
     * setIndoorTempState.
     */
    int indoorState;
    /**
     * Same two-scale state as indoorState, but for the probe reading; it is passed to the
     * dashboard through setProbeTempState.
     */
    int probeState;
    /**
     * 1 is indoor temperature, 2 is indoor humidity and 3 is probe temperature; it picks the
     * labels, the data box, the readings and the needle scale.
     */
    private int type;
    /**
     * Position in DeviceStore.getDevices() of the device that onCreateView shows when setDevice
     * has not supplied one yet.
     */
    private int selectedSection;
    /**
     * The device whose readings are shown; it is set by setDevice or, failing that, by
     * onCreateView.
     */
    private SensorDevice selectedDevice;

    Handler handler;

    int deviceIndex = 0;

    private Button backButton;

    private Runnable autoCycler = new Runnable()
    {
        public void run()
        {
            if (deviceIndex != 7)
            {
                setDevice(devices.get(deviceIndex));
                deviceIndex++;
                handler.postDelayed(this, 2000);
            }
        }
    };

    int[] angleSteps = {0, 30, 150, 390, 150, 150, 240 - 60, 320 - 70, 290, 360};

    /**
     * Angle in degrees that the needle was last animated to; rotateNeedle starts each new
     * animation from it. onCreateView resets it to 240, which is the angle a reading at the bottom
     * of a scale produces, e.g. -30 °C gives (−30 − −30) × 3 + 150 + 90 = 240.
     */
    int rotation;

    ArrayList<SensorDevice> devices;

    public DetailsFragment() {}

    // Takes the temperature in Celsius and the relative humidity,
    // returns the heat index in the currently selected unit
    private float computeHeatIndex(float tempCelsius, float humidity)
    {
        // Works in Fahrenheit throughout: the Celsius input is converted first, and only the
        // result is converted back, when the unit index is 0.
        double fI = 32.0 + tempCelsius * 1.8;
        double h = humidity;

        // The first estimate is the simple average formula and is kept when it is at most 80 °F.
        // Example: 20 °C and 50 % give fI = 68, so 0.5 × (68 + 61 + 0 + 4.7) = 66.85 °F, which
        // index 0 turns into (66.85 − 32) × 5/9 ≈ 19.4 °C.
        double heatIndex = 0.5 * (fI + 61.0 + ((fI - 68.0) * 1.2) + (humidity * 0.094));

        if (heatIndex > 80)
        {
            // Above 80 °F the estimate is replaced by a full polynomial in temperature and
            // humidity, then adjusted by at most one of the two corrections below.
            heatIndex = -42.379 + 2.04901523 * fI + 10.14333127 * h - .22475541 * fI * h - .00683783 * fI * fI - .05481717 * h * h + .00122874 * fI * fI * h + .00085282 * fI * h * h - .00000199 * fI * fI * h * h;

            if (humidity < 13 && fI > 80 && fI < 112)
            {
                // Dry-air correction, below 13 % humidity between 80 and 112 °F. The square-root
                // factor is 1 at 95 °F and shrinks toward both ends of that range, and the (int)
                // cast truncates fI − 95 before the absolute value is taken.
                double subtraction1 = (13.0 - h) / 4;
                double subtraction2 = Math.sqrt((17.0 - Math.abs((int) (fI - 95))) / 17.0);
                double subtraction = subtraction1 * subtraction2;

                heatIndex -= subtraction;
            }
            else if (humidity > 85 && fI > 80 && fI < 87)
            {
                // Humid-air correction, above 85 % humidity between 80 and 87 °F; e.g. 95 % at 82
                // °F adds (10/10) × (5/5) = 1 °F.
                double addition = ((h - 85) / 10) * ((87 - fI) / 5);
                heatIndex += addition;
            }

            // Converted to Celsius only for unit index 0; otherwise the Fahrenheit value is
            // returned, which matches the label setFormattedValue attaches.
            if (DeviceStore.getInstance().getCurrentIndex() == 0)
            {
                heatIndex = (heatIndex - 32) * (5.0/9);
            }

            return (float) heatIndex;
        }

        if (DeviceStore.getInstance().getCurrentIndex() == 0)
        {
            heatIndex = (heatIndex - 32) * (5.0/9);
        }

        return (float) heatIndex;
    }

    /**
     * The values travel in the argument Bundle so they survive re-creation of the fragment;
     * onCreateView reads them back through readArguments.
     */
    public static DetailsFragment newInstance(int type_setting, int section)
    {
        Bundle args = new Bundle();
        args.putInt("type", type_setting);
        args.putInt("selectedSection", section);

        DetailsFragment fragment = new DetailsFragment();
        fragment.setArguments(args);
        return fragment;
    }


    private void updateLabels()
    {
        // Temperature and probe share the zone headings and differ only in the title; humidity has
        // its own low and high zone names.
        if (type == 1)
        {
            titleText.setText(R.string.Temperature);
            lowZoneTitle.setText(R.string.Low_Temperature_Zone);
            comfortZoneTitle.setText(R.string.Comfort_Zone);
            highZoneTitle.setText(R.string.High_Temperature_Zone);
        }
        else if (type == 2)
        {
            titleText.setText(R.string.Humidity);
            lowZoneTitle.setText(R.string.Low_Humidity_Zone);
            comfortZoneTitle.setText(R.string.Comfort_Zone);
            highZoneTitle.setText(R.string.High_Humidity_Zone);
        }
        else if (type == 3)
        {
            titleText.setText(R.string.Probe_Temperature);
            lowZoneTitle.setText(R.string.Low_Temperature_Zone);
            comfortZoneTitle.setText(R.string.Comfort_Zone);
            highZoneTitle.setText(R.string.High_Temperature_Zone);
        }
    }

    private void readArguments(Bundle args)
    {
        // Without arguments, type and selectedSection keep their current values, which are 0 on a
        // new instance.
        if (args != null)
        {
            type = args.getInt("type");
            selectedSection = args.getInt("selectedSection");
        }
    }

    private void updateReadings()
    {
        // update all the readings TextViews
        if (type == 1)
        {
            // Each temperature value goes through the same checks in this order: above 900 shows
            // "--.-", above 400 shows the HH_H text, below -400 shows the LL_L text, and anything
            // else shows the value. Because of the order, a value above 900 never reaches the HH_H
            // case. Readings are in Celsius and are converted only for unit index 1.
            float currentTemp = selectedDevice.getIndoorTemperature();
            if (currentTemp > +900)
            {
                currentValueText.setText("--.-");
                heatIndexText.setText(R.string.N_A);
            }
            else if (currentTemp > +400)
            {
                currentValueText.setText(R.string.HH_H);
                heatIndexText.setText(R.string.N_A);
            }
            else if (currentTemp < -400)
            {
                currentValueText.setText(R.string.LL_L);
                heatIndexText.setText(R.string.N_A);
            }
            else
            {
                if (DeviceStore.getInstance().getCurrentIndex() == 1)
                {
                    // For example 25 °C becomes 25 × 1.8 + 32 = 77.0.
                    float fahrenheitTemp = (float)(selectedDevice.getIndoorTemperature() * 1.8 + 32);
                    setFormattedValue(currentValueText, fahrenheitTemp, 1);
                }
                else
                {
                    setFormattedValue(currentValueText, selectedDevice.getIndoorTemperature(), 1);
                }

                // Update the heat index, which needs a valid humidity reading
                float hi = selectedDevice.getIndoorHumidity();
                // A humidity above 900 gives no heat index. Otherwise computeHeatIndex takes the
                // raw Celsius temperature and returns a value already in the selected unit, so no
                // conversion happens here. heatIndexText is bound only for type 1, and this branch
                // is the only one that writes it.
                if (hi > +900)
                {
                    heatIndexText.setText(R.string.N_A);
                }
                else
                {
                    hi = computeHeatIndex(selectedDevice.getIndoorTemperature(), selectedDevice.getIndoorHumidity());
                    setFormattedValue(heatIndexText, hi, 1);
                }
            }

            // The 24-hour maximum and minimum use the same checks as the current value but leave
            // the heat index alone.
            float maxTemp = selectedDevice.getIndoorTemperatureMax();
            if (maxTemp > 900)
            {
                maxValueText.setText("--.-");
            }
            else if (maxTemp > 400)
            {
                maxValueText.setText(R.string.HH_H);
            }
            else if (maxTemp < -400)
            {
                maxValueText.setText(R.string.LL_L);
            }
            else
            {
                if (DeviceStore.getInstance().getCurrentIndex() == 1)
                {
                    float fahrenheitTemp = (float)(selectedDevice.getIndoorTemperatureMax() * 1.8 + 32);
                    setFormattedValue(maxValueText, fahrenheitTemp, 1);
                }
                else
                {
                    setFormattedValue(maxValueText, selectedDevice.getIndoorTemperatureMax(), 1);
                }
            }

            float minTemp = selectedDevice.getIndoorTemperatureMin();
            if (minTemp > 900)
            {
                minValueText.setText("--.-");
            }
            else if (minTemp > 400)
            {
                minValueText.setText(R.string.HH_H);
            }
            else if (minTemp < -400)
            {
                minValueText.setText(R.string.LL_L);
            }
            else
            {
                if (DeviceStore.getInstance().getCurrentIndex() == 1)
                {
                    float fahrenheitTemp = (float)(selectedDevice.getIndoorTemperatureMin() * 1.8 + 32);
                    setFormattedValue(minValueText, fahrenheitTemp, 1);
                }
                else
                {
                    setFormattedValue(minValueText, selectedDevice.getIndoorTemperatureMin(), 1);
                }
            }
        }
        else if (type == 2)
        {
            // Humidity has only the "--.-" case; any value up to 900 is shown, truncated to a
            // whole percent by setFormattedValue.
            float currentHumidity = selectedDevice.getIndoorHumidity();

            if (currentHumidity > 900)
            {
                currentValueText.setText("--.-");
            }
            else
            {
                setFormattedValue(currentValueText, selectedDevice.getIndoorHumidity(), 2);
            }

            float maxHumidity = selectedDevice.getIndoorHumidityMax();
            if (maxHumidity > 900)
            {
                maxValueText.setText("--.-");
            }
            else
            {
                setFormattedValue(maxValueText, selectedDevice.getIndoorHumidityMax(), 2);
            }

            float minHumidity = selectedDevice.getIndoorHumidityMin();
            if (minHumidity > 900)
            {
                minValueText.setText("--.-");
            }
            else
            {
                setFormattedValue(minValueText, selectedDevice.getIndoorHumidityMin(), 2);
            }
        }
        else if (type == 3)
        {
            // Probe readings use the same checks as indoor temperature, with dataType 3 so they
            // get a temperature unit label; the probe has no heat index.
            float currentTemp = selectedDevice.getProbeTemperature();
            if (currentTemp > +900)
            {
                currentValueText.setText("--.-");
            }
            else if (currentTemp > +400)
            {
                currentValueText.setText(R.string.HH_H);
            }
            else if (currentTemp < -400)
            {
                currentValueText.setText(R.string.LL_L);
            }
            else
            {
                if (DeviceStore.getInstance().getCurrentIndex() == 1)
                {
                    float fahrenheitTemp = (float)(selectedDevice.getProbeTemperature() * 1.8 + 32);
                    setFormattedValue(currentValueText, fahrenheitTemp, 3);
                }
                else
                {
                    setFormattedValue(currentValueText, selectedDevice.getProbeTemperature(), 3);
                }
            }

            float maxTemp = selectedDevice.getProbeTemperatureMax();
            if (maxTemp > 900)
            {
                maxValueText.setText("--.-");
            }
            else if (maxTemp > 400)
            {
                maxValueText.setText(R.string.HH_H);
            }
            else if (maxTemp < -400)
            {
                maxValueText.setText(R.string.LL_L);
            }
            else
            {
                if (DeviceStore.getInstance().getCurrentIndex() == 1)
                {
                    float fahrenheitTemp = (float)(selectedDevice.getProbeTemperatureMax() * 1.8 + 32);
                    setFormattedValue(maxValueText, fahrenheitTemp, 3);
                }
                else
                {
                    setFormattedValue(maxValueText, selectedDevice.getProbeTemperatureMax(), 3);
                }

            }

            float minTemp = selectedDevice.getProbeTemperatureMin();
            if (minTemp > 900)
            {
                minValueText.setText("--.-");
            }
            else if (minTemp > 400)
            {
                minValueText.setText(R.string.HH_H);
            }
            else if (minTemp < -400)
            {
                minValueText.setText(R.string.LL_L);
            }
            else
            {
                if (DeviceStore.getInstance().getCurrentIndex() == 1)
                {
                    float fahrenheitTemp = (float)(selectedDevice.getProbeTemperatureMin() * 1.8 + 32);
                    setFormattedValue(minValueText, fahrenheitTemp, 3);
                }
                else
                {
                    setFormattedValue(minValueText, selectedDevice.getProbeTemperatureMin(), 3);
                }
            }
        }
    }

    private void updateGauge(SensorDevice device)
    {
        // Clear any needle animations
        needleView.clearAnimation();

        // Every branch ends in rotateNeedle(a), which adds 90, so an in-range reading ends at 240
        // plus its scaled offset. The readings come from selectedDevice, which setDevice assigns
        // just before calling this.
        double ang = 0;

        if (type == 1) // Temperature
        {
            float temperatureReading = selectedDevice.getIndoorTemperature();
            if (temperatureReading > +900)
            {
                // Above 900 the needle is hidden, and indoorState keeps its previous value.
                needleView.setVisibility(View.INVISIBLE);
            }
            else if (temperatureReading > +400)
            {
                needleView.setVisibility(View.VISIBLE);
                // Above 400 the needle is pinned at 400 + 90 = 490 degrees with the high scale
                // selected. Below -400 it goes to 140 + 90 = 230, just under the 240 start of the
                // scale, with the low scale selected.
                rotateNeedle(400);
                indoorState = 1;
            }
            else if (temperatureReading < -400)
            {
                needleView.setVisibility(View.VISIBLE);
                rotateNeedle(140);
                indoorState = 0;
            }
            else
            {
                needleView.setVisibility(View.VISIBLE);
                if (DeviceStore.getInstance().getCurrentIndex() == 0)     // deg C
                {
                    // The Celsius scales have hysteresis. On the low scale (3 degrees per °C from
                    // -30) the switch up happens at 50 °C, but on the high scale (4 degrees per °C
                    // from 40) the switch back happens only below 40 °C. So 45 °C gives (45 + 30)
                    // × 3 + 150 = 375 if the previous state was low, or (45 − 40) × 4 + 150 = 170
                    // if it was high.
                    if (indoorState == 0)
                    {
                        if (temperatureReading < 50)
                        {
                            ang = ((temperatureReading - -30.0) * 3.0);
                            rotateNeedle(ang + 150);
                            indoorState = 0;
                        }
                        else // state changed
                        {
                            ang = ((temperatureReading - 40.0) * 4.0);
                            rotateNeedle(ang + 150);
                            indoorState = 1;
                        }
                    }
                    else
                    {
                        if (temperatureReading < 40)
                        {
                            ang = ((temperatureReading - -30.0) * 3.0);
                            rotateNeedle(ang + 150);
                            indoorState = 0;
                        }
                        else // state changed
                        {
                            ang = ((temperatureReading - 40.0) * 4.0);
                            rotateNeedle(ang + 150);
                            indoorState = 1;
                        }
                    }
                }
                else // deg F
                {
                    // The Fahrenheit scales follow the same pattern: the low scale starts at -20
                    // °F with 12/7 degrees per °F, and the high scale starts at 110 °F with 12/5.
                    // It switches up at 120 °F and back below 110 °F, so 100 °F on the low scale
                    // gives 120 × 12/7 ≈ 205.7 and passes 355.7.
                    float temperatureInFahrenheit = (float)(temperatureReading * 9.0 / 5.0 + 32.0);

                    if (indoorState == 0)
                    {
                        if (temperatureInFahrenheit < 120)
                        {
                            double angle = ((temperatureInFahrenheit - -20.0) * (12.0 / 7));
                            rotateNeedle(angle + 150);
                            indoorState = 0;
                        }
                        else // state changed
                        {
                            double angle = ((temperatureInFahrenheit - 110.0) * (12.0 / 5));
                            rotateNeedle(angle + 150);
                            indoorState = 1;
                        }
                    }
                    else
                    {
                        if (temperatureInFahrenheit < 110)
                        {
                            double angle = ((temperatureInFahrenheit - -20.0) * (12.0 / 7));
                            rotateNeedle(angle + 150);
                            indoorState = 0;
                        }
                        else // state changed
                        {
                            double angle = ((temperatureInFahrenheit - 110.0) * (12.0 / 5));
                            rotateNeedle(angle + 150);
                            indoorState = 1;
                        }
                    }
                }
            }
        }
        else if (type == 2)  // humidity
        {
            float humidityReading = selectedDevice.getIndoorHumidity();
            if (humidityReading > +900)
            {
                needleView.setVisibility(View.INVISIBLE);
            }
            else
            {
                needleView.setVisibility(View.VISIBLE);
                // Humidity has a single scale of 2.4 degrees per percent, so 0 % passes 150 and
                // 100 % passes 390 before rotateNeedle adds 90.
                ang = ((humidityReading - 0.0) * (12.0 / 5));
                rotateNeedle(ang + 150);
            }
        }
        else if (type == 3)  // ext. temperature (probe)
        {
            // Mirrors the indoor branch, using probeState and wider scales.
            float temperatureReading = selectedDevice.getProbeTemperature();
            if (temperatureReading > +900)
            {
                needleView.setVisibility(View.INVISIBLE);
            }
            else if (temperatureReading > +400)
            {
                needleView.setVisibility(View.VISIBLE);
                rotateNeedle(400);
                probeState = 1;
            }
            else if (temperatureReading < -400)
            {
                needleView.setVisibility(View.VISIBLE);
                rotateNeedle(140);
                probeState = 0;
            }
            else
            {
                needleView.setVisibility(View.VISIBLE);

                // The Celsius probe scales are a low one from -50 °C at 2.4 degrees per °C and a
                // high one from 40 °C at 3 per °C, with the same 50/40 switch points. For example,
                // 0 °C on the low scale gives 50 × 2.4 = 120 and passes 270.
                if (DeviceStore.getInstance().getCurrentIndex() == 0)  // deg C
                {
                    if(probeState == 0)
                    {
                        if (temperatureReading < 50)
                        {
                            ang = ((temperatureReading - -50.0) * (12.0 / 5));
                            rotateNeedle(ang + 150);
                            probeState = 0;
                        }
                        else // state changed
                        {
                            ang = ((temperatureReading - 40.0) * 3.0);
                            rotateNeedle(ang + 150);
                            probeState = 1;
                        }
                    }
                    else
                    {
                        if (temperatureReading < 40)
                        {
                            ang = ((temperatureReading - -50.0) * (12.0 / 5));
                            rotateNeedle(ang + 150);
                            probeState = 0;
                        }
                        else // state changed
                        {
                            ang = ((temperatureReading - 40.0) * 3.0);
                            rotateNeedle(ang + 150);
                            probeState = 1;
                        }
                    }
                }
                else // deg F
                {
                    // The Fahrenheit probe scales are a low one from -60 °F at 4/3 degrees per °F
                    // and a high one from 110 °F at 12/7, switching at 120 °F and back below 110
                    // °F.
                    float temperatureInFahrenheit = (float)(temperatureReading * 9.0 / 5.0 + 32.0);

                    if (probeState == 0)
                    {
                        if (temperatureInFahrenheit < 120)
                        {
                            ang = ((temperatureInFahrenheit - -60.0) * 1.3333333333333335);
                            rotateNeedle(ang + 150);
                            probeState = 0;
                        }
                        else // state changed
                        {
                            ang = ((temperatureInFahrenheit - 110.0) * (12.0 / 7));
                            rotateNeedle(ang + 150);
                            probeState = 1;
                        }
                    }
                    else
                    {
                        if (temperatureInFahrenheit < 110)
                        {
                            ang = ((temperatureInFahrenheit - -60.0) * 1.3333333333333335);
                            rotateNeedle(ang + 150);
                            probeState = 0;
                        }
                        else // state changed
                        {
                            ang = ((temperatureInFahrenheit - 110.0) * (12.0 / 7));
                            rotateNeedle(ang + 150);
                            probeState = 1;
                        }
                    }
                }
            }
        }

        // The chosen scale is passed to the dashboard, and invalidate schedules a redraw with it.
        // Humidity has no zone state, so nothing is sent for type 2.
        if (type == 1) // pass the indoor zone state to the gauge
        {
            dashboardView.setIndoorTempState(indoorState);
            dashboardView.invalidate();
        }
        else if (type == 2) // (no zones for humidity)
        {

        }
        else if (type == 3) // pass the probe zone state to the gauge
        {
            dashboardView.setProbeTempState(probeState);
            dashboardView.invalidate();
        }
    } // updategauge

    // Animates the needleView from the last angle to the given angle (shifted by 90 degrees).
    // The pivot is the horizontal center of the dashboard, a little below its vertical center.
    public void rotateNeedle(double degreesClockwise)
    {
        // The pivot comes from the dashboard's current size. Before layout both values are 0,
        // which puts the pivot at the left edge, 30 dp down.
        double needleViewHeight = dashboardView.getHeight();
        double needleViewWidth = dashboardView.getWidth();
        double centerX = needleViewWidth / 2.0;

        float regionHeight = AlertValueView.dpToPx(150);
        float regionOffset = AlertValueView.dpToPx(30);
        int pivotXpx   = (int) ((float) (needleViewWidth - regionHeight) / 2.0 + AlertValueView.dpToPx(40));

        // Move the pivot below the vertical center
        double centerY = needleViewHeight / 2.0 + regionOffset;

        // Advance the degrees by 90
        int anAngle = (int) (90.0 + degreesClockwise);
        if (needleView != null && anAngle > 360 )
        {
        }

        // Animates from the cached angle straight to the new one without wrapping at 360. A move
        // from 240 to 490 therefore turns 250 degrees clockwise, and a move back turns the same
        // way counter-clockwise.
        RotateAnimation anim = new RotateAnimation(rotation, anAngle, Animation.ABSOLUTE, (float) centerX, Animation.ABSOLUTE, (float) centerY);
        // The animation takes 400 ms at constant speed. fillAfter keeps the end angle applied once
        // it finishes, since the view's own rotation is never set.
        anim.setDuration(400);
        anim.setInterpolator(new LinearInterpolator());
        anim.setFillEnabled(true);
        anim.setFillAfter(true);
        needleView.startAnimation(anim);

        // Update the rotation cache
        rotation = anAngle;
    }

    protected void attachCallback(Context context)
    {
        // Only a MainActivity host is used as the callback
        MainActivity activity;
        // Any other host leaves mCallback null. The assignment to a DetailsListener field compiles
        // only because MainActivity implements that interface.
        if (context instanceof MainActivity)
        {
            activity = (MainActivity) context;
        }
        else
        {
            activity = null;
        }

        try 
        {
            mCallback = activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement DetailsFragmentListener");
        }

        Log.i("fun", "mCallback is" + mCallback);
    }

    public void setFormattedValue(TextView valueText, float data, int dataType)
    {
        // Format the number including units
        // Build the string that is "#.# DEGREE"
        // Then format different portions

        SpannableString spannableString;
        String unitLabelString;

        // Types 1 and 3 get a one-decimal temperature with the unit label, type 2 gets a
        // whole-number percent, and any other value shows a single space.
        switch (dataType)
        {
            case 1:  // temperature
            case 3:  // ext. temperature (probe)
                if (DeviceStore.getInstance().getCurrentIndex()  == 0)
                {
                    // Locale.getDefault() picks the decimal separator, so 21.46 may appear as
                    // "21.5" or "21,5".
                    unitLabelString = String.format(Locale.getDefault(), "%.1f %s", data, getResources().getString(R.string.degreeC));
                }
                else
                {
                    unitLabelString = String.format(Locale.getDefault(), "%.1f %s", data, getResources().getString(R.string.degreeF));
                }

                spannableString = new SpannableString(unitLabelString);
                // The span covers the last two characters of the string and draws them at 60 % of
                // the text size.
                spannableString.setSpan(new RelativeSizeSpan(0.6f), unitLabelString.length() - 2, unitLabelString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE); // set size
                break;

            case 2:  // humidity

                // The cast truncates, so 55.9 shows as "55 %"; %% produces a literal percent sign,
                // and only that last character is shrunk.
                unitLabelString = String.format(Locale.getDefault(), "%d %%", (int)data);
                spannableString = new SpannableString(unitLabelString);
                spannableString.setSpan(new RelativeSizeSpan(0.6f), unitLabelString.length() - 1, unitLabelString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE); // set size
                break;

            default:
                spannableString = new SpannableString(" ");
                break;
        }

        valueText.setText(spannableString);
    }

    public void setDevice(SensorDevice device)
    {
        // Needs the views bound by onCreateView; the texts are refreshed before the needle.
        selectedDevice = device;
        updateReadings();
        updateGauge(selectedDevice);
    }

    @Override
    public void onAttach(Activity context)
    {
        super.onAttach(context);
        
        // On API 23 and above the framework calls onAttach(Context), whose super call forwards
        // here; this check stops attachCallback from running twice in that case.
        if (Build.VERSION.SDK_INT < 23)
        {
            // Listeners need to be done in the Activity for API < 23
            attachCallback(context);
        }
    }

    @RequiresApi(23)
    @Override
    public void onAttach(Context context)
    {
        // super.onAttach forwards to onAttach(Activity), which skips its own attach on these
        // versions, so the callback is set exactly once, here.
        if (Build.VERSION.SDK_INT >= 23)
        {
            // Listeners can be done in the Context for API >= 23
            super.onAttach(context);
            attachCallback(context);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // With no container, no view is created and none of the view fields are bound.
        if (container == null)
        {
            return null;
        }
        else
        {
            // Arguments are read first because type decides which data box is inflated and which
            // labels are set.
            readArguments(getArguments());
            
            this.rootView =  inflater.inflate(R.layout.details2_vc, container, false);

            backButton = (Button) rootView.findViewById(R.id.details_backhomeButton);
            backButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Relies on attachCallback having found a MainActivity host.
                    mCallback.onBackHome();
                }
            });

            titleText = (TextView) rootView.findViewById(R.id.details_title);
            lowZoneTitle = (TextView) rootView.findViewById(R.id.details_low_zone_title);
            comfortZoneTitle = (TextView) rootView.findViewById(R.id.details_comfort_zone_title);
            highZoneTitle = (TextView) rootView.findViewById(R.id.details_high_zone_title);

            dataContainer = (RelativeLayout) rootView.findViewById(R.id.details_data_container_box);

            View boxView = null;

            // Each type has its own box layout, and only the type 1 box has a heat-index text. The
            // shared IDs below are looked up in whichever box was added.
            if (type == 1)
            {
                boxView = inflater.inflate(R.layout.details_box_1, null);
                heatIndexText = (TextView) boxView.findViewById(R.id.details_heatIndex_value);
            }
            else if (type == 2)
            {
                boxView = inflater.inflate(R.layout.details_box_2, null);
            }
            else if (type == 3)
            {
                boxView = inflater.inflate(R.layout.details_box_3, null);
            }

            boxView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            dataContainer.addView(boxView);

            currentValueText = (TextView) boxView.findViewById(R.id.details_data_currentValue);
            iconImage = (ImageView) boxView.findViewById(R.id.details_data_iv);
            minValueText = (TextView) boxView.findViewById(R.id.details_data_24hrminValue);
            maxValueText = (TextView) boxView.findViewById(R.id.details_data_24hrmaxValue);

            updateLabels();


            RelativeLayout dashboardLayout = (RelativeLayout) this.rootView.findViewById(R.id.details_dashboardLayout);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

            int needleHeight = dashboardLayout.getHeight();
            int needleWidth  = dashboardLayout.getWidth();

            // The dashboard is added before the needle, so the needle is drawn on top of it; both
            // fill the layout with the same parameters.
            dashboardView = new DashboardView(getActivity(), null);
            dashboardView.setLayoutParams(layoutParams);
            dashboardLayout.addView(dashboardView);

            // Default zone state
            dashboardView.setIndoorTempState(0);

            // Default zone state
            dashboardView.setProbeTempState(0);

            // Tells the dashboard which kind of reading it is drawing.
            dashboardView.setDataType(type);

            needleView = new DialView(getActivity(), null);
            needleView.setLayoutParams(layoutParams);
            dashboardLayout.addView(needleView);

            // A device passed to setDevice before the view was created is kept; otherwise the one
            // at selectedSection is taken from the store.
            if (selectedDevice == null)
            {
                selectedDevice = DeviceStore.getInstance().getDevices().get(selectedSection);
            }
            // Only the texts are filled here. The needle stays hidden until setDevice runs
            // updateGauge, which shows it for any reading up to 900.
            updateReadings();

            // Starting angle of the needle animation
            rotation = 240;

            deviceIndex = 0;

            // Hide the needle until the device is set again
            needleView.setVisibility(View.INVISIBLE);

            return this.rootView;
        }
    }
}
