/*
 * Exercises the device info page reached from a list header's right arrow. It covers renaming
 * through the page's text field and save button, leaving through back, and keeping names in the
 * defaultData preferences and DeviceStore's saved list. DeviceStore is a process-wide singleton,
 * so newProcess empties its saved devices around every test. The restart test also calls it
 * between activities, so the name can only come back from preferences. DevicePhotoTest reuses
 * header and fragmentView.
 */
package com.fenlebex.alecto_thermo_hygro_hesdo;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    private final StandInSensor kitchen = new StandInSensor("C4:7C:8D:6A:00:01");
    private final StandInSensor garden = new StandInSensor("C4:7C:8D:6A:00:02");

    /** DeviceStore lives as long as the process; each test starts as a new process would. */
    @Before
    @After
    public void newProcess() {
        DeviceStore.getInstance().getSavedDevices().clear();
    }

    private MainActivity startWithSensors(StandInSensor... sensors) {
        MainActivity activity = AndroidHost.start().get();
        for (StandInSensor sensor : sensors) {
            sensor.measure(21.5f, 45, 4.5f);
            sensor.advertise();
        }
        AndroidHost.idle(1);
        return activity;
    }

    static View header(MainActivity activity, int device) {
        ListView list = (ListView) activity.findViewById(R.id.main_listView);
        // Builds a fresh header view from the adapter at position device*3 instead of using the
        // on-screen child, so no scrolling is needed; clicks reach whatever listeners getView
        // attached.
        return list.getAdapter().getView(device * 3, null, list);
    }

    static View fragmentView(MainActivity activity, String tag) {
        Fragment fragment = activity.getFragmentManager().findFragmentByTag(tag);
        // Null when the fragment is not attached, which lets tests assert that a page has closed.
        return fragment == null ? null : fragment.getView();
    }

    private static EditText openInfo(MainActivity activity, int device) {
        header(activity, device).findViewById(R.id.home_row1_rightArrow).performClick();
        AndroidHost.idle(1);
        return (EditText) fragmentView(activity, "deviceInfoFragment").findViewById(R.id.device_info_et);
    }

    private static void rename(MainActivity activity, int device, String name) {
        openInfo(activity, device).setText(name);
        fragmentView(activity, "deviceInfoFragment").findViewById(R.id.save_button).performClick();
        AndroidHost.idle(1);
    }

    private static String headerTitle(MainActivity activity, int device) {
        // listRows gives one line per list row. The header line at device*3 begins with the device
        // name, and everything from " Update time" on is cut, leaving the title.
        return AndroidHost.listRows(activity).split("\n")[device * 3].split(" Update time")[0];
    }

    @Test
    public void saveRenamesTheSensorAndARestartKeepsTheName() {
        ActivityController<MainActivity> controller = AndroidHost.start();
        MainActivity activity = controller.get();
        kitchen.measure(21.5f, 45, 4.5f);
        kitchen.advertise();
        AndroidHost.idle(1);

        EditText name = openInfo(activity, 0);
        // A sensor never renamed shows the default name Thermo-Hygrometer.
        assertEquals("Thermo-Hygrometer", name.getText().toString());
        name.setText("Kitchen");
        fragmentView(activity, "deviceInfoFragment").findViewById(R.id.save_button).performClick();
        AndroidHost.idle(1);

        assertNull(fragmentView(activity, "deviceInfoFragment"));
        assertEquals("Kitchen", headerTitle(activity, 0));
        String saved = activity.getSharedPreferences("defaultData", 0).getString("savedString", "");
        // The saved JSON must carry the new name right before the sensor's uuid; the message
        // argument prints the whole string on failure.
        assertTrue(saved, saved.contains("\"deviceName\":\"Kitchen\",\"deviceUuid\":\"C4:7C:8D:6A:00:01\""));

        // Destroying the activity and clearing the store leaves preferences as the only source of
        // the name when the sensor advertises again.
        controller.pause().stop().destroy();
        newProcess();
        MainActivity restarted = AndroidHost.start().get();
        kitchen.advertise();
        AndroidHost.idle(1);
        assertEquals("Kitchen", headerTitle(restarted, 0));
    }

    @Test
    public void backClosesWithoutSaving() {
        MainActivity activity = startWithSensors(kitchen);
        openInfo(activity, 0).setText("Kitchen");
        fragmentView(activity, "deviceInfoFragment").findViewById(R.id.back_Home_button2).performClick();
        AndroidHost.idle(1);

        assertNull(fragmentView(activity, "deviceInfoFragment"));
        assertEquals("Thermo-Hygrometer", headerTitle(activity, 0));
        // Back writes nothing: there is no savedString key and no saved device.
        assertFalse(activity.getSharedPreferences("defaultData", 0).contains("savedString"));
        assertTrue(DeviceStore.getInstance().getSavedDevices().isEmpty());
    }

    @Test
    public void renamingKeepsOneSavedEntryPerSensorAndRenamesTheLiveOne() {
        MainActivity activity = startWithSensors(kitchen, garden);
        // Renaming the same sensor twice must replace its entry, so two sensors give exactly two
        // entries.
        rename(activity, 0, "Kitchen");
        rename(activity, 0, "Cellar");
        rename(activity, 1, "Garden");

        ArrayList<SensorDevice> saved = DeviceStore.getInstance().getSavedDevices();
        assertEquals(2, saved.size());
        assertEquals("Cellar", saved.get(0).getDeviceName());
        assertEquals(kitchen.address, saved.get(0).getDeviceUuid());
        assertEquals("Garden", saved.get(1).getDeviceName());
        assertEquals("Cellar", DeviceStore.getInstance().getDevices().get(0).getDeviceName());
        assertEquals("Garden", DeviceStore.getInstance().getDevices().get(1).getDeviceName());
        SharedPreferences prefs = activity.getSharedPreferences("defaultData", 0);
        assertEquals(1, prefs.getInt("savedBefore", 0));
        // The replaced name Kitchen must be gone from the stored string as well as from the list.
        assertFalse(prefs.getString("savedString", "").contains("Kitchen"));
    }
}
