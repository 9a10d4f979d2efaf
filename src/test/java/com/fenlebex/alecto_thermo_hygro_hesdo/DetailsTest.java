package com.fenlebex.alecto_thermo_hygro_hesdo;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class DetailsTest {

    /**
     * Screen types as the dashboard reports them through getDataType; tap also uses them to pick
     * both the circle and the row it sits in.
     */
    private static final int TEMPERATURE = 1, HUMIDITY = 2, PROBE = 3;

    private MainActivity activity;

    /**
     * The sensor has one reading but is not yet advertised, so callers can add more readings
     * before it first shows up.
     */
    private StandInSensor sensor(String address, float temperature, int humidity, float probeTemperature) {
        StandInSensor sensor = new StandInSensor(address);
        sensor.measure(temperature, humidity, probeTemperature);
        return sensor;
    }

    /** A new reading advertised, then one refresh pass. */
    private void pass(StandInSensor sensor, float temperature, int humidity, float probeTemperature) {
        sensor.measure(temperature, humidity, probeTemperature);
        sensor.advertise();
        AndroidHost.idle(1);
    }

    /** Scrolls the list to the sensor's row, taps the circle of that type and lets a refresh pass run. */
    private DetailsFragment tap(StandInSensor sensor, int type) {
        // Finds the sensor's index in the store's device list by address; the loop has no bound,
        // so the sensor must already be listed or get throws IndexOutOfBoundsException.
        int device = 0;
        List<SensorDevice> devices = DeviceStore.getInstance().getDevices();
        while (!devices.get(device).getDeviceUuid().equals(sensor.address)) {
            device++;
        }
        // Each device takes three list rows: a header at device*3, the temperature and humidity
        // circles at +1 and the probe circle at +2, so the second device's probe row is 1*3+2 = 5.
        int position = device * 3 + (type == PROBE ? 2 : 1);
        ListView list = (ListView) activity.findViewById(R.id.main_listView);
        list.setSelection(position);
        AndroidHost.idle(1);
        // A ListView's children are only the rows on screen, so the child index is the position
        // less the first visible position, for example 5 - 3 = 2.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        row.findViewById(type == TEMPERATURE ? R.id.home_row0_data_tempCircleLayout
                : type == HUMIDITY ? R.id.home_row0_data_humCircleLayout
                : R.id.home_row1_data_tempCircleLayout).performClick();
        AndroidHost.idle(1);
        // Null here if no fragment with that tag is attached after the tap.
        return (DetailsFragment) activity.getFragmentManager().findFragmentByTag("detailsFragment");
    }

    private static String text(DetailsFragment details, int id) {
        return ((TextView) details.getView().findViewById(id)).getText().toString();
    }

    /** Current, 24-hour maximum and minimum as the screen shows them. */
    private static String values(DetailsFragment details) {
        return text(details, R.id.details_data_currentValue) + " | " + text(details, R.id.details_data_24hrmaxValue)
                + " | " + text(details, R.id.details_data_24hrminValue);
    }

    private static DashboardView dashboard(DetailsFragment details) {
        // The dial is the first child of the dashboard layout and the needle the second, so these
        // helpers depend on that child order.
        return (DashboardView) ((ViewGroup) details.getView().findViewById(R.id.details_dashboardLayout)).getChildAt(0);
    }

    private static View needle(DetailsFragment details) {
        return ((ViewGroup) details.getView().findViewById(R.id.details_dashboardLayout)).getChildAt(1);
    }

    private void back(DetailsFragment details) {
        details.getView().findViewById(R.id.details_backhomeButton).performClick();
        AndroidHost.idle(1);
    }

    /** The dial's zone after each temperature in turn (indoor or probe, as the screen's type). */
    private String zones(StandInSensor sensor, DetailsFragment details, float... temperatures) {
        StringBuilder zones = new StringBuilder();
        for (float temperature : temperatures) {
            // The screen's own type picks which reading varies. On a temperature screen the indoor
            // value changes while humidity stays at 45 and the probe at 20; otherwise the probe
            // changes while indoor stays at 20. The matching zone state is appended after each
            // pass.
            if (dashboard(details).getDataType() == TEMPERATURE) {
                pass(sensor, temperature, 45, 20f);
                zones.append(dashboard(details).getIndoorTempState());
            } else {
                pass(sensor, 20f, 45, temperature);
                zones.append(dashboard(details).getProbeTempState());
            }
        }
        return zones.toString();
    }

    @Test
    public void tappingACircleOpensItsDetailsWhichFollowTheReadingsUntilBack() {
        ActivityController<MainActivity> controller = AndroidHost.start();
        activity = controller.get();
        // Two readings per sensor before the first advertisement give the 24-hour maximum and
        // minimum distinct values, so kitchen shows 21.5 now, 30.0 max and 21.5 min.
        StandInSensor kitchen = sensor("C4:7C:8D:6A:05:01", 30f, 50, 4.5f);
        kitchen.measure(21.5f, 45, 6f);
        StandInSensor garden = sensor("C4:7C:8D:6A:05:02", -1f, 78, 12.5f);
        garden.measure(-3.2f, 70, 10f);
        kitchen.advertise();
        garden.advertise();
        AndroidHost.idle(1);

        DetailsFragment details = tap(kitchen, TEMPERATURE);
        assertEquals("Temperature", text(details, R.id.details_title));
        assertEquals("High Temperature Zone", text(details, R.id.details_high_zone_title));
        assertEquals("21.5 °C | 30.0 °C | 21.5 °C", values(details));
        assertEquals("20.9 °C", text(details, R.id.details_heatIndex_value));
        assertEquals(View.VISIBLE, needle(details).getVisibility());
        // -30 °C is the needle's 240, 3 degrees per °C from there.
        assertEquals(240 + (int) (51.5 * 3), details.rotation);

        // The open screen updates in place: current becomes 25.0 while max and min keep 30.0 and
        // 21.5, and the rotation becomes 240 + 165 = 405.
        pass(kitchen, 25f, 45, 6f);
        assertEquals("25.0 °C | 30.0 °C | 21.5 °C", values(details));
        assertEquals(240 + 55 * 3, details.rotation);

        back(details);
        // Back removes the fragment rather than hiding it, so the tag lookup comes back null.
        assertNull(activity.getFragmentManager().findFragmentByTag("detailsFragment"));

        // Garden is the second device, so its probe circle is in row 5; its probe readings 12.5
        // then 10.0 set the max and min.
        details = tap(garden, PROBE);
        assertEquals("Probe Temperature", text(details, R.id.details_title));
        assertEquals("10.0 °C | 12.5 °C | 10.0 °C", values(details));
        back(details);

        details = tap(garden, HUMIDITY);
        assertEquals("Humidity", text(details, R.id.details_title));
        assertEquals("Low Humidity Zone", text(details, R.id.details_low_zone_title));
        assertEquals("70 % | 78 % | 70 %", values(details));
        // Humidity's needle starts from the same 240 at 2.4 degrees per percent, so 70 % gives 240
        // + 168 = 408.
        assertEquals(240 + (int) (70 * 2.4), details.rotation);

        // A resume empties the list; until the second sensor is back the view keeps its reading.
        controller.pause().resume();
        // Only kitchen advertises, so the open humidity screen keeps garden's last values.
        kitchen.advertise();
        AndroidHost.idle(1);
        assertEquals("70 % | 78 % | 70 %", values(details));
        // Garden's return updates the screen again, and the 78 max and 70 min survive the pause
        // and resume.
        pass(garden, -3.2f, 72, 10f);
        assertEquals("72 % | 78 % | 70 %", values(details));
    }

    @Test
    public void heatIndexTakesItsBranchesAndMarkersShowAsSuch() {
        activity = AndroidHost.start().get();
        // The probe stays at 20 throughout, so only the indoor reading and humidity drive the heat
        // index.
        StandInSensor sensor = sensor("C4:7C:8D:6A:05:03", 21.5f, 45, 20f);
        sensor.advertise();
        AndroidHost.idle(1);
        DetailsFragment details = tap(sensor, TEMPERATURE);

        // Simple estimate at or below 80 °F.
        assertEquals("20.9 °C", text(details, R.id.details_heatIndex_value));
        // Regression above 80 °F.
        pass(sensor, 30f, 50, 20f);
        // 30 °C is 86 °F, so this reading takes the regression branch.
        assertEquals("31.0 °C", text(details, R.id.details_heatIndex_value));
        // Dry air: 95 °F and 5 % take 2 °F off.
        pass(sensor, 35f, 5, 20f);
        assertEquals("31.2 °C", text(details, R.id.details_heatIndex_value));
        // Humid air: 82.4 °F and 95 % add 0.92 °F.
        pass(sensor, 28f, 95, 20f);
        assertEquals("35.2 °C", text(details, R.id.details_heatIndex_value));

        // A humidity of 999 still leaves the temperature shown but makes the heat index N/A.
        pass(sensor, 25f, 999, 20f);
        assertEquals("25.0 °C", text(details, R.id.details_data_currentValue));
        assertEquals("N/A", text(details, R.id.details_heatIndex_value));
        // 600 shows HH.H in current and max while the min keeps 21.5. The -600 that follows shows
        // LL.L in current and min while max keeps HH.H, so the markers persist in the 24-hour
        // values.
        pass(sensor, 600f, 45, 20f);
        assertEquals("HH.H | HH.H | 21.5 °C", values(details));
        assertEquals("N/A", text(details, R.id.details_heatIndex_value));
        pass(sensor, -600f, 45, 20f);
        assertEquals("LL.L | HH.H | LL.L", values(details));
        assertEquals("N/A", text(details, R.id.details_heatIndex_value));
        // 999 shows --.- in current and max, and the needle is hidden.
        pass(sensor, 999f, 45, 20f);
        assertEquals("--.- | --.- | LL.L", values(details));
        assertEquals("N/A", text(details, R.id.details_heatIndex_value));
        assertEquals(View.INVISIBLE, needle(details).getVisibility());
    }

    @Test
    public void dialSwitchesUpAt50AndDownBelow40Celsius() {
        activity = AndroidHost.start().get();
        StandInSensor sensor = sensor("C4:7C:8D:6A:05:04", 20f, 45, 20f);
        sensor.advertise();
        AndroidHost.idle(1);

        DetailsFragment details = tap(sensor, TEMPERATURE);
        // Trace of the switching: 49.9 stays low (0), 50 switches up (1), 40 stays up (1), 39.9
        // switches down (0) and 45 stays down (0). Then 600, shown as HH.H, counts as up, and
        // -600, shown as LL.L, as down.
        assertEquals("0110010", zones(sensor, details, 49.9f, 50f, 40f, 39.9f, 45f, 600f, -600f));
        back(details);
        // The probe screen must follow the same thresholds on its own zone state.
        details = tap(sensor, PROBE);
        assertEquals("0110010", zones(sensor, details, 49.9f, 50f, 40f, 39.9f, 45f, 600f, -600f));
    }

    @Test
    public void fahrenheitShowsItsValuesAndSwitchesAt120And110() {
        // The unit choice is written before the activity starts, so the screens come up in
        // Fahrenheit and 23 °C shows as 73.4 °F.
        RuntimeEnvironment.getApplication().getSharedPreferences("defaultData", 0).edit().putInt("cOrF", 1).commit();
        activity = AndroidHost.start().get();
        StandInSensor sensor = sensor("C4:7C:8D:6A:05:05", 23f, 60, 20f);
        sensor.advertise();
        AndroidHost.idle(1);

        DetailsFragment details = tap(sensor, TEMPERATURE);
        assertEquals("73.4 °F | 73.4 °F | 73.4 °F", values(details));
        assertEquals("73.3 °F", text(details, R.id.details_heatIndex_value));
        pass(sensor, 30f, 50, 20f);
        // 30 °C at 50 % takes the regression branch and shows 87.9 °F.
        assertEquals("87.9 °F", text(details, R.id.details_heatIndex_value));

        // 48.8 °C is 119.84 °F, 48.9 °C 120.02 °F, 43.4 °C 110.12 °F, 43.3 °C 109.94 °F.
        assertEquals("01100", zones(sensor, details, 48.8f, 48.9f, 43.4f, 43.3f, 45f));
        back(details);
        details = tap(sensor, PROBE);
        // The probe's 20 °C shows as 68.0 °F.
        assertEquals("68.0 °F", text(details, R.id.details_data_currentValue));
        assertEquals("01100", zones(sensor, details, 48.8f, 48.9f, 43.4f, 43.3f, 45f));
    }
}
