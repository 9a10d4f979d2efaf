/*
 * Starts MainActivity through AndroidHost and checks how it reacts to the Bluetooth adapter state,
 * to location and storage permission results, to scans started too often and to Back. Permission
 * results are delivered by calling onRequestPermissionsResult directly, with the grant state read
 * from the shadow application. Adapter changes come from AndroidHost.bluetooth or a bare state
 * broadcast. Every step is followed by idling the main looper so dialogs, scans and scheduled
 * loops settle before the asserts.
 */
package com.fenlebex.alecto_thermo_hygro_hesdo;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Bluetooth state, the location and storage permissions, the Bluetooth problem and too-frequent
 * scan dialogs, and leaving the app with Back.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothPermissionsTest {

    private static final String LOCATION = Manifest.permission.ACCESS_COARSE_LOCATION;
    private static final String STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE;
    /**
     * The scan rate check reads System.currentTimeMillis, which follows Robolectric's clock only in
     * instrumented classes; the tests of it instrument the app's package.
     */
    private static final String APP = "com.fenlebex.alecto_thermo_hygro_hesdo";

    private static StandInSensor sensor(float probeTemperature) {
        StandInSensor sensor = new StandInSensor("C4:7C:8D:6A:00:01");
        sensor.measure(21.5f, 45, probeTemperature);
        return sensor;
    }

    private static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    /**
     * Counts the adapter's items rather than visible children, so the count does not depend on
     * layout.
     */
    private static int rows(Activity activity) {
        return ((ListView) activity.findViewById(R.id.main_listView)).getAdapter().getCount();
    }

    /**
     * Advances the main looper's clock in exact milliseconds, for the one-millisecond boundaries
     * tested below.
     */
    private static void idleMillis(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Only the intent is sent; the shadow adapter's own state is left as it was.
     */
    private static void broadcastState(int state) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, state));
        AndroidHost.idle(0);
    }

    /** Clicks a button of the latest alert dialog and lets the click and the dismissal run. */
    private static AlertDialog click(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        AndroidHost.idle(0);
        return dialog;
    }

    /**
     * The rationale flag is set first because the app's answer depends on it: true brings back the
     * reasoning dialog, false after a denial brings the never-ask-again dialog. The reported
     * result mirrors what the shadow application holds, so tests grant the permission first when
     * they want a grant.
     */
    private static void permissionResult(MainActivity activity, int requestCode, String permission, boolean rationale) {
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, rationale);
        boolean granted = activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        activity.onRequestPermissionsResult(requestCode, new String[]{permission},
                new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        AndroidHost.idle(0);
    }

    @Test
    public void bluetoothOffAtStartAsksToEnableThenForLocation() {
        MainActivity activity = AndroidHost.start(true, false, false).get();
        Switch bluetoothSwitch = (Switch) activity.findViewById(R.id.bluetooth_switch);
        assertEquals(View.VISIBLE, visibility(activity, R.id.bluetooth_onoff_layout));
        assertFalse(bluetoothSwitch.isChecked());

        bluetoothSwitch.performClick();
        // The switch starts the enable request with code 1043548; a cancel leaves the switch off,
        // the list empty and no permission asked.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(1043548, request.requestCode);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals(View.VISIBLE, visibility(activity, R.id.bluetooth_onoff_layout));
        assertFalse(bluetoothSwitch.isChecked());
        assertEquals(0, rows(activity));
        assertNull(shadowOf(activity).getLastRequestedPermission());

        bluetoothSwitch.performClick();
        request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1043548, request.requestCode);
        // The adapter is turned on before the OK result arrives; the app then asks for coarse
        // location with request code 6.
        AndroidHost.bluetooth(true);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertTrue(bluetoothSwitch.isChecked());
        assertEquals(6, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void adapterOffClearsTheListAndOnFillsItAgain() {
        MainActivity activity = AndroidHost.start().get();
        sensor(4.5f).advertise();
        AndroidHost.idle(1);
        // One sensor fills three rows.
        assertEquals(3, rows(activity));

        // Turning the adapter off empties the list, hides it and shows the Bluetooth layout with
        // the switch off.
        AndroidHost.bluetooth(false);
        assertEquals(0, rows(activity));
        assertEquals(View.VISIBLE, visibility(activity, R.id.bluetooth_onoff_layout));
        assertEquals(View.INVISIBLE, visibility(activity, R.id.main_listView));
        assertFalse(((Switch) activity.findViewById(R.id.bluetooth_switch)).isChecked());

        AndroidHost.bluetooth(true);
        AndroidHost.idle(1);
        sensor(4.5f).advertise();
        AndroidHost.idle(1);
        assertEquals(View.VISIBLE, visibility(activity, R.id.main_listView));
        assertEquals("21.5 °C 45 %", AndroidHost.listRows(activity).split("\n")[1]);
    }

    @Test
    public void stateBroadcastsStopTheLoopsAndRestartTheScanAfter500Ms() {
        MainActivity activity = AndroidHost.start().get();
        BluetoothLeService service = activity.bluetoothService;
        sensor(4.5f).advertise();
        AndroidHost.idle(1);

        // The intermediate states change nothing.
        broadcastState(BluetoothAdapter.STATE_TURNING_OFF);
        broadcastState(BluetoothAdapter.STATE_TURNING_ON);
        assertEquals(3, rows(activity));
        assertTrue(service.isScanning());

        // Off: no scan, and neither the scan loop nor the refresh loop is left on the looper.
        AndroidHost.bluetooth(false);
        assertFalse(service.isScanning());
        // Duration.ZERO as the next scheduled task time means no delayed task is left on the main
        // looper.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());

        AndroidHost.bluetooth(true);
        // The restart waits exactly 500 ms: at 499 ms there is still no scan, and one more
        // millisecond starts it.
        idleMillis(499);
        assertFalse(service.isScanning());
        idleMillis(1);
        assertTrue(service.isScanning());
        assertEquals(View.VISIBLE, visibility(activity, R.id.main_loadingIcon));
    }

    @Test
    public void adapterOnInTheBackgroundScansInBackgroundMode() {
        // The limits are saved before the start, so the app begins with a high limit of 30
        // switched on.
        RuntimeEnvironment.getApplication().getSharedPreferences("defaultData", 0).edit()
                .putInt("highAlertOnOff", 1).putInt("highAlertValue", 30).commit();
        ActivityController<MainActivity> controller = AndroidHost.start();
        // The adapter is cycled while the activity is already stopped; the scan must still
        // restart.
        controller.pause().stop();
        AndroidHost.bluetooth(false);
        AndroidHost.bluetooth(true);
        AndroidHost.idle(1);
        assertTrue(controller.get().bluetoothService.isScanning());

        // Mode 5 stores the reading and checks it against the alert limits, with a notification.
        sensor(40f).advertise();
        // The reading is stored even though no screen is showing.
        assertEquals(1, DeviceStore.getInstance().getDevices().size());
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        String high = controller.get().getString(R.string.Temperature_of_probe_is_HIGH,
                controller.get().getString(R.string.Thermo_Hygrometer));
        // Any notification whose text starts with the probe's HIGH message counts; the number
        // after it is not checked.
        boolean alerted = false;
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            CharSequence text = notification.extras.getCharSequence(Notification.EXTRA_TEXT);
            alerted |= text != null && text.toString().startsWith(high);
        }
        assertTrue(alerted);
    }

    @Test
    public void locationReasoningThenDenialThenGrant() {
        MainActivity activity = AndroidHost.start(true, true, false).get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.location_Message), shadowOf(dialog).getMessage());
        // With location not granted, the reasoning dialog is showing and no scan runs.
        assertFalse(activity.bluetoothService.isScanning());

        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(6, shadowOf(activity).getLastRequestedPermission().requestCode);
        // A denial with rationale true shows the reasoning dialog again.
        permissionResult(activity, 6, LOCATION, true);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.location_Message), shadowOf(dialog).getMessage());

        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        click(AlertDialog.BUTTON_POSITIVE);
        // A different request object shows that the second click made a new permission request.
        assertNotSame(first, shadowOf(activity).getLastRequestedPermission());
        // Granting before the result makes permissionResult report GRANTED, and the scan starts
        // with the loading icon.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        permissionResult(activity, 6, LOCATION, false);
        assertEquals(View.VISIBLE, visibility(activity, R.id.main_loadingIcon));
        assertTrue(activity.bluetoothService.isScanning());
        sensor(4.5f).advertise();
        AndroidHost.idle(1);
        assertEquals(3, rows(activity));
    }

    @Test
    public void locationNeverAskAgainOffersSettingsOrExit() {
        MainActivity activity = AndroidHost.start(true, true, false).get();
        click(AlertDialog.BUTTON_POSITIVE);
        // A denial with rationale false is the never-ask-again case: its dialog offers settings
        // and Exit.
        permissionResult(activity, 6, LOCATION, false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.location_Message_AfterNeverAsk), shadowOf(dialog).getMessage());
        assertEquals(activity.getString(R.string.Exit), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());

        click(AlertDialog.BUTTON_POSITIVE);
        // Positive opens this app's details page in Settings; the data URI's scheme-specific part
        // is the package name.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(activity.getPackageName(), settings.getData().getSchemeSpecificPart());
        assertFalse(activity.isFinishing());

        // A fresh denial brings the dialog back, and its Exit button finishes the activity.
        permissionResult(activity, 6, LOCATION, false);
        click(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storageFromThePhotoLibraryFollowsTheSameFlowWithCancel() {
        MainActivity activity = AndroidHost.start().get();
        sensor(4.5f).advertise();
        AndroidHost.idle(1);
        ListView list = (ListView) activity.findViewById(R.id.main_listView);
        // getView is called on the adapter directly to get row 0's view, whose info icon opens the
        // device screen.
        list.getAdapter().getView(0, null, list).findViewById(R.id.device_info_iv).performClick();
        AndroidHost.idle(1);
        activity.findViewById(R.id.device_photo_editbutton).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Menu item 1 needs storage, so it requests READ_EXTERNAL_STORAGE with code 464.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(1));
        assertEquals(464, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        permissionResult(activity, 464, STORAGE, true);
        assertEquals(activity.getString(R.string.readStorage_Message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        click(AlertDialog.BUTTON_POSITIVE);
        assertNotSame(first, shadowOf(activity).getLastRequestedPermission());
        assertEquals(464, shadowOf(activity).getLastRequestedPermission().requestCode);

        permissionResult(activity, 464, STORAGE, false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.readStorage_AfterNeverAsk), shadowOf(dialog).getMessage());
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        permissionResult(activity, 464, STORAGE, false);
        // Here the negative button reads Cancel and only closes the dialog, whereas the location
        // flow's Exit finishes the activity.
        dialog = click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(activity.getString(R.string.Cancel), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        // Granted: the photo pick that asked for it goes on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        permissionResult(activity, 464, STORAGE, false);
        // Once the permission is granted, the same result lets the pick go on as an ACTION_PICK
        // started for a result.
        assertEquals(Intent.ACTION_PICK, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void withoutBluetoothLeTheProblemDialogShowsOnce() {
        MainActivity activity = AndroidHost.start(false, true, true).get();
        // Only one dialog of any kind is shown: a ProgressDialog titled with the Bluetooth problem
        // text, which its negative button dismisses.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ProgressDialog);
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.Bluetooth_Problem), shadowOf(dialog).getTitle());

        ((ProgressDialog) dialog).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        AndroidHost.idle(0);
        assertFalse(dialog.isShowing());
    }

    @Test
    @Config(instrumentedPackages = APP)
    public void scansStartedTooOftenShowTheirDialogAndStopTheLoop() {
        MainActivity activity = AndroidHost.start().get();
        // The start's scan and five restarts fill the window; the sixth restart is the seventh start.
        for (int restart = 1; restart <= 6; restart++) {
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
            AndroidHost.bluetooth(false);
            AndroidHost.bluetooth(true);
            AndroidHost.idle(1);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.scanTooFrequent_Message), shadowOf(dialog).getMessage());
        // The too-frequent dialog comes with the scan stopped.
        assertFalse(activity.bluetoothService.isScanning());

        // The scan loop would start a scan again 20 minutes on.
        AndroidHost.idle(21 * 60);
        // Still off after 21 minutes, so the loop did not restart the scan.
        assertFalse(activity.bluetoothService.isScanning());
        // The dialog's positive button finishes the activity.
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(instrumentedPackages = APP)
    public void scanRateAllowsSixStartsIn25Seconds() {
        // The window is 25 s and holds at most six starts. The start's own scan at about 0 s has
        // left the window by 30 s, so the starts at 30 to 35 s are six accepted ones.
        BluetoothLeService service = AndroidHost.start().get().bluetoothService;
        // The start's scan leaves the window by the seventh start, so six starts at 30 to 35 s fill it.
        AndroidHost.idle(29);
        for (int second = 30; second <= 35; second++) {
            AndroidHost.idle(1);
            service.stopScan();
            assertEquals(BluetoothLeService.ScanState.SCANNING, service.startScan());
        }
        service.stopScan();
        // The seventh start, at 35 s, is refused; refusals are not counted, or the start at 55 s
        // below would be refused too.
        assertEquals(BluetoothLeService.ScanState.TOO_FREQUENT, service.startScan());
        // At 54.999 s the start at 30 s is still less than 25 s old.
        idleMillis(19999);
        assertEquals(BluetoothLeService.ScanState.TOO_FREQUENT, service.startScan());
        // At 55 s the start at 30 s leaves the window, and the one at 31 s becomes the oldest.
        idleMillis(1);
        assertEquals(BluetoothLeService.ScanState.SCANNING, service.startScan());
        service.stopScan();
        // The start at 55 s fills the window again, with 31 to 35 s and 55 s, so the next start is
        // refused.
        assertEquals(BluetoothLeService.ScanState.TOO_FREQUENT, service.startScan());
    }

    @Test
    public void backAsksBeforeLeaving() {
        MainActivity activity = AndroidHost.start().get();
        activity.onBackPressed();
        // Negative on the exit dialog keeps the app open; positive on a second Back finishes it.
        AlertDialog dialog = click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(activity.getString(R.string.Press_Exit_to_exit_the_app), shadowOf(dialog).getMessage());
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }
}
