/*
 * Drives MainActivity under Robolectric on a fixed 360 by 760 dp screen and checks the settings
 * list, the alert-limit screen and the probe alerts. Before each test, setUp clears the
 * DeviceStore singleton through reflection. It also gives the default notification sound a media
 * entry, collects every media player created, sets a ring volume and starts the activity through
 * AndroidHost. Readings reach the app only when a StandInSensor measures and advertises, after
 * which the looper is advanced. Results are read from views, DeviceStore, the saved defaultData
 * preferences, the latest alert dialog, the collected players and the posted notifications.
 */
package com.fenlebex.alecto_thermo_hygro_hesdo;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings, alert settings and the probe alerts (jobs 3, 7 and 8). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp")
public class AlertTest {

    /**
     * Filled by the create listener from setUp and never cleared, so players from both activities
     * count in a test that calls setUp a second time.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private StandInSensor kitchen;

    @Before
    public void setUp() throws Exception {
        // A new process: no DeviceStore yet. The device has a notification sound and ring volume.
        Field instance = DeviceStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The field is static, so the target object passed to set is null as well as the new
        // value.
        instance.set(null, null);
        Application app = RuntimeEnvironment.getApplication();
        // The entry gives the default notification URI a 1000 ms duration with no preparation
        // delay, so a player on that source can prepare and start at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        controller = AndroidHost.start();
        activity = controller.get();
        kitchen = new StandInSensor("C4:7C:8D:6A:00:01");
    }

    /**
     * The indoor values stay fixed at 21.5 °C and 45 %, so only the probe temperature varies; the
     * idle lets the advertisement be handled before the test looks.
     */
    private void reading(StandInSensor sensor, float probe) {
        sensor.measure(21.5f, 45, probe);
        sensor.advertise();
        AndroidHost.idle(1);
    }

    /**
     * Row 4 is the Probe Temperature row; the window is drawn before returning so the markers have
     * their places, and the fragment is found by its tag.
     */
    private AlertFragment openAlertSettings() {
        activity.findViewById(R.id.setButton).performClick();
        AndroidHost.idle(1);
        ListView settings = (ListView) activity.findViewById(R.id.setting_listView);
        settings.performItemClick(settings.getChildAt(4), 4, 4);
        AndroidHost.idle(1);
        drawWindow();
        return (AlertFragment) activity.getFragmentManager().findFragmentByTag("alertFragment");
    }

    /** The scale places the markers when it is drawn. */
    private void drawWindow() {
        // The decor view must already be laid out, because its width and height size the bitmap
        // and createBitmap throws on a zero size.
        View screen = activity.getWindow().getDecorView();
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /**
     * All events share one timestamp and x = 10, in the marker's own coordinates since they are
     * dispatched to it directly; with two y values the drag is a down and an up at one spot, a
     * bare tap.
     */
    private static void drag(View marker, float... ys) {
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i < ys.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            marker.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, ys[i], 0));
        }
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null both when no alert dialog was ever shown and when the latest one is dismissed, so a
        // test can check that no new alert came after it dismissed the last.
        return dialog != null && dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : null;
    }

    private int soundsStarted() {
        int started = 0;
        for (ShadowMediaPlayer player : players) {
            ShadowMediaPlayer.State state = player.getState();
            // A player counts once whether it is still playing or has already run to its end.
            started += state == ShadowMediaPlayer.State.STARTED || state == ShadowMediaPlayer.State.PLAYBACK_COMPLETED ? 1 : 0;
        }
        return started;
    }

    @Test
    public void settingsChooseTheUnitAndOpenAlertSettings() {
        // A probe reading of 4.5 °C gives the home list a value to convert after the unit switch.
        reading(kitchen, 4.5f);
        activity.findViewById(R.id.setButton).performClick();
        AndroidHost.idle(1);
        ListView settings = (ListView) activity.findViewById(R.id.setting_listView);
        assertEquals("Temperature Format", ((TextView) settings.getChildAt(0)).getText().toString());
        assertEquals("°C", text(settings.getChildAt(1), R.id.settings_row1_select_title));
        assertEquals(View.VISIBLE, settings.getChildAt(1).findViewById(R.id.settings_row1_select_tick).getVisibility());
        assertEquals(View.INVISIBLE, settings.getChildAt(2).findViewById(R.id.settings_row1_select_tick).getVisibility());
        assertEquals("ALERT", ((TextView) settings.getChildAt(3)).getText().toString());
        assertEquals("Probe Temperature", text(settings.getChildAt(4), R.id.settings_row2_select_title));
        assertEquals("App version : 1.1.2", ((TextView) settings.getChildAt(5)).getText().toString());

        // Clicking row 2 switches the unit: 21.5 °C shows as 70.7 °F and the probe's 4.5 °C as
        // 40.1 °F (4.5 × 1.8 + 32).
        settings.performItemClick(settings.getChildAt(2), 2, 2);
        AndroidHost.idle(1);
        assertEquals(View.INVISIBLE, settings.getChildAt(1).findViewById(R.id.settings_row1_select_tick).getVisibility());
        assertEquals(View.VISIBLE, settings.getChildAt(2).findViewById(R.id.settings_row1_select_tick).getVisibility());
        activity.findViewById(R.id.back_Home_button).performClick();
        AndroidHost.idle(1);
        assertNull(activity.findViewById(R.id.setting_listView));
        String[] rows = AndroidHost.listRows(activity).split("\n");
        assertEquals("70.7 °F 45 %", rows[1]);
        assertEquals("40.1 °F", rows[2]);

        AlertFragment alert = openAlertSettings();
        // The default limits of 120 and -50 °C show in Fahrenheit as 248.0 (120 × 1.8 + 32) and
        // -58.0.
        assertEquals("248.0", text(alert.highAlertView, R.id.mmaaa));
        assertEquals("-58.0", text(alert.lowAlertView, R.id.mmaaa));
        assertEquals("°F", ((TextView) alert.highAlertView.getChildAt(3)).getText().toString());
        // Back on the alert screen returns to the settings list, not to the home screen.
        activity.findViewById(R.id.back_Setting_button).performClick();
        AndroidHost.idle(1);
        assertNull(activity.getFragmentManager().findFragmentByTag("alertFragment"));
        assertNotNull(activity.findViewById(R.id.setting_listView));
    }

    @Test
    @Config(qualifiers = "w360dp-h200dp")
    public void settingsScrollOnAShortScreen() {
        activity.findViewById(R.id.setButton).performClick();
        AndroidHost.idle(1);
        ListView settings = (ListView) activity.findViewById(R.id.setting_listView);
        settings.scrollListBy(40);
        // At 200 dp high not all six rows fit; after scrolling 40 px, subtracting the first
        // visible position turns adapter position 4 into a child index.
        View probeRow = settings.getChildAt(4 - settings.getFirstVisiblePosition());
        assertEquals("Probe Temperature", text(probeRow, R.id.settings_row2_select_title));
    }

    @Test
    public void alertSettingsSwitchAndDragTheLimitsAndKeepThemAcrossRestarts() throws Exception {
        AlertFragment alert = openAlertSettings();
        // One step on the scale is 10 degrees: the 17 steps between the markers span 120 down to
        // -50.
        float step = alert.pixelsPerStep;
        // 120 sits at the scale's top, -50 at its bottom; each marker is centred on its limit.
        assertEquals(alert.originY, alert.highAlertView.getY() + alert.highAlertView.getHeight() / 2f, 1);
        assertEquals(alert.originY + 17 * step, alert.lowAlertView.getY() + alert.lowAlertView.getHeight() / 2f, 1);
        assertEquals("120.0", text(alert.highAlertView, R.id.mmaaa));

        // The toggles write 1 or 0 straight into DeviceStore; a second click on the low toggle
        // turns it off again.
        activity.findViewById(R.id.toggle_high_alert_button).performClick();
        activity.findViewById(R.id.toggle_low_alert_button).performClick();
        assertEquals(1, DeviceStore.getInstance().getHighAlertOnOff());
        assertEquals(1, DeviceStore.getInstance().getLowAlertOnOff());
        activity.findViewById(R.id.toggle_low_alert_button).performClick();
        assertEquals(0, DeviceStore.getInstance().getLowAlertOnOff());

        // The move goes down half a step, then a full step; releasing one step below the start
        // sets 110, one step under 120.
        drag(alert.highAlertView, 100, 100 + step / 2, 100 + step, 100 + step);
        assertEquals(110, DeviceStore.getInstance().getHighAlertValue());
        assertEquals("110.0", text(alert.highAlertView, R.id.mmaaa));
        // After a redraw one more step down moves the limit one more step.
        drawWindow();
        drag(alert.highAlertView, 100, 100 + step, 100 + step);
        assertEquals(100, DeviceStore.getInstance().getHighAlertValue());
        // Three steps up from -50 bring the low limit to -20.
        drag(alert.lowAlertView, 600, 600 - 3 * step, 600 - 3 * step);
        assertEquals(-20, DeviceStore.getInstance().getLowAlertValue());
        // A bare tap on either marker leaves both limits where they are.
        drag(alert.highAlertView, 300, 300);
        drag(alert.lowAlertView, 300, 300);
        assertEquals(100, DeviceStore.getInstance().getHighAlertValue());
        assertEquals(-20, DeviceStore.getInstance().getLowAlertValue());

        // Leaving the alert screen and destroying the activity must write both limits to
        // defaultData; neither expected value is 0, so the getInt default of 0 could not pass.
        activity.findViewById(R.id.back_Setting_button).performClick();
        controller.pause().stop().destroy();
        SharedPreferences saved = activity.getSharedPreferences("defaultData", 0);
        assertEquals(100, saved.getInt("highAlertValue", 0));
        assertEquals(-20, saved.getInt("lowAlertValue", 0));

        // Calling setUp again drops the store and starts a new activity, so the values checked
        // here can only come from what was saved.
        setUp();
        assertEquals(1, DeviceStore.getInstance().getHighAlertOnOff());
        assertEquals(0, DeviceStore.getInstance().getLowAlertOnOff());
        alert = openAlertSettings();
        assertEquals("100.0", text(alert.highAlertView, R.id.mmaaa));
        assertEquals("-20.0", text(alert.lowAlertView, R.id.mmaaa));
    }

    @Test
    public void applyAlertValuesKeepsTheLimitsInRangeWithHighAboveLow() throws Exception {
        AlertFragment alert = openAlertSettings();
        // The arguments are the high value, the high switch, the low value and the low switch, in
        // that order, as the checks below map them.
        Method apply = AlertFragment.class.getDeclaredMethod("applyAlertValues", int.class, int.class, int.class, int.class);
        apply.setAccessible(true);
        DeviceStore store = DeviceStore.getInstance();
        // 130 and -60 lie outside 120 to -50 and are clamped to those ends.
        apply.invoke(alert, 130, 1, -60, 0);
        assertEquals(120, store.getHighAlertValue());
        assertEquals(-50, store.getLowAlertValue());
        assertEquals(1, store.getHighAlertOnOff());
        assertEquals(0, store.getLowAlertOnOff());
        apply.invoke(alert, 40, 0, 10, 1);
        assertEquals(40, store.getHighAlertValue());
        assertEquals(10, store.getLowAlertValue());
        // Equal limits are not kept: both go back to 120 and -50.
        apply.invoke(alert, 10, 1, 10, 1);
        assertEquals(120, store.getHighAlertValue());
        assertEquals(-50, store.getLowAlertValue());
        // Dragging past either end or past the other marker stops at the last allowed value.
        float step = alert.pixelsPerStep;
        // Two steps up from 120 stay at 120; twenty steps up for the low marker pass the high
        // marker but stay below it and not under -50.
        drag(alert.highAlertView, 100, 100 - step, 100 - 2 * step, 100 - 2 * step);
        drag(alert.lowAlertView, 600, 600 - 10 * step, 600 - 20 * step, 600 - 20 * step);
        assertEquals(120, store.getHighAlertValue());
        assertTrue(store.getLowAlertValue() < store.getHighAlertValue() && store.getLowAlertValue() >= -50);
        drag(alert.lowAlertView, 100, 100 + 30 * step, 100 + 30 * step);
        assertTrue(store.getLowAlertValue() >= -50);
    }

    @Test
    public void aProbeAtTheLimitShowsTheAlertWithSoundAndBlinks() {
        // A probe reading of exactly 30 already triggers the high alert, so the limit itself
        // counts as a crossing.
        DeviceStore.getInstance().setHighAlertOnOff(1);
        DeviceStore.getInstance().setHighAlertValue(30);
        reading(kitchen, 30f);
        AndroidHost.idle(1);
        assertEquals("Temperature of probe Thermo-Hygrometer is HIGH, 30.0°C", dialogMessage());
        assertEquals(1, soundsStarted());
        ListView list = (ListView) activity.findViewById(R.id.main_listView);
        View probeRow = list.getChildAt(2);
        // Child 2 is the probe row; its value and high-alert icon carry the same animation object,
        // so they blink together.
        Object blink = probeRow.findViewById(R.id.home_row1_data_tempValue).getAnimation();
        assertNotNull(blink);
        assertSame(blink, probeRow.findViewById(R.id.home_row1_data_highAlertIV).getAnimation());
    }

    @Test
    public void oneAlertPerCrossingAndTheSeveralSensorsMessage() {
        DeviceStore store = DeviceStore.getInstance();
        store.setHighAlertOnOff(1);
        store.setHighAlertValue(30);
        store.setLowAlertOnOff(1);
        store.setLowAlertValue(0);
        // 29.9 and 0.1 both lie inside 0 to 30, so no dialog comes until the reading hits the low
        // limit at 0.
        reading(kitchen, 29.9f);
        reading(kitchen, 0.1f);
        AndroidHost.idle(1);
        assertNull(dialogMessage());
        reading(kitchen, 0f);
        AndroidHost.idle(1);
        assertEquals("Temperature of probe Thermo-Hygrometer is LOW, 0.0°C", dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // -1 is still past the low limit, so it is the same crossing and no second dialog appears
        // after the dismissal.
        reading(kitchen, -1f);
        AndroidHost.idle(1);
        assertNull(dialogMessage());
        // The no-sensor marker clears the alert, so the next reading out of range is a new crossing.
        reading(kitchen, 999f);
        AndroidHost.idle(1);
        reading(kitchen, -2f);
        AndroidHost.idle(1);
        assertEquals("Temperature of probe Thermo-Hygrometer is LOW, -2.0°C", dialogMessage());
        // Two sounds in all: one for each crossing, none for -1 or 999.
        assertEquals(2, soundsStarted());

        StandInSensor garden = new StandInSensor("C4:7C:8D:6A:00:02");
        // A second sensor over range while the first is still low gives the combined message
        // instead of one per sensor.
        reading(garden, 500f);
        AndroidHost.idle(1);
        assertEquals("Multiple temperatures are out of range", dialogMessage());
    }

    @Test
    public void fahrenheitAndMarkerMessages() {
        DeviceStore store = DeviceStore.getInstance();
        store.setHighAlertOnOff(1);
        store.setHighAlertValue(30);
        // 500, the over-range value, counts as high and shows as HH.H.
        reading(kitchen, 500f);
        AndroidHost.idle(1);
        assertEquals("Temperature of probe Thermo-Hygrometer is HIGH, HH.H°C", dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // setCurrentIndex(1) switches the unit to Fahrenheit; 20 ends the previous crossing, and
        // 35 °C then alerts as 95.0 °F (35 × 1.8 + 32).
        store.setCurrentIndex(1);
        reading(kitchen, 20f);
        reading(kitchen, 35f);
        AndroidHost.idle(1);
        assertEquals("Temperature of probe Thermo-Hygrometer is HIGH, 95.0°F", dialogMessage());
    }

    @Test
    public void inTheBackgroundACrossingPostsANotification() {
        DeviceStore.getInstance().setLowAlertOnOff(1);
        DeviceStore.getInstance().setLowAlertValue(5);
        // Pausing and stopping puts the activity in the background before the reading, and the
        // crossing is then found as notification id 1.
        controller.pause().stop();
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        reading(kitchen, 5f);
        Notification alert = shadowOf(notifications).getNotification(1);
        assertEquals("Temperature of probe Thermo-Hygrometer is LOW, 5.0°C", alert.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        reading(kitchen, -500f);
        DeviceStore.getInstance().setCurrentIndex(1);
        // 999 between the two -500 readings starts a new crossing; it posts under the same id 1,
        // replacing the earlier notification, and shows the under-range value as LL.L with °F.
        reading(kitchen, 999f);
        reading(kitchen, -500f);
        alert = shadowOf(notifications).getNotification(1);
        assertEquals("Temperature of probe Thermo-Hygrometer is LOW, LL.L°F", alert.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
