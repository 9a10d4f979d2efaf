/*
 * Runs the main screen of a Bluetooth LE temperature and humidity monitor. It binds to
 * BluetoothLeService, keeps a repeating scan task and a one-second refresh loop, and turns
 * nine-value packets into SensorDevice entries held in DeviceStore.getInstance(). Devices and
 * their photos are added to DeviceStore in pairs, and DeviceAdapter shows each device as three
 * list rows read straight from those two lists. updateLabels compares each reading with the
 * previous one and with the alert limits, which drives circle animations, blinking and an alert
 * dialog. Overlay fragments are added over the list and removed again through the listener
 * callbacks this activity implements.
 */
package com.fenlebex.alecto_thermo_hygro_hesdo;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Implements the five fragment listener interfaces so each overlay can ask the activity to close
 * it. Each close callback removes its fragment, nulls the matching field and calls
 * notifyDataSetChanged, so the list underneath shows current data.
 */
public class MainActivity extends Activity implements AlertFragment.AlertFragmentListener,
        DetailsFragment.DetailsListener,
        DeviceInfoFragment.DeviceInfoListener,
        DevicePhotoFragment.PhotoCallback,
        SettingsFragment.SettingsListener {

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected. The helper methods below
     * that use it check isServiceReady or serviceBound first, because it stays null until the bind
     * completes.
     */
    public BluetoothLeService bluetoothService;

    /**
     * Created once by showBluetoothProblemDialog and set back to null by the dialog's OK button,
     * which lets the dialog be built again after a later failure.
     */
    private ProgressDialog bluetoothProblemDialog;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Shared by the permission, scan-frequency and exit dialogs. Each builder dismisses whatever
     * this field holds before replacing it, so at most one of those dialogs is on screen at a
     * time.
     */
    AlertDialog dialog;
    /**
     * The single alert dialog reused by showAlert and updateAlertMessage. While it is showing, its
     * text is swapped in place instead of a new dialog being built.
     */
    AlertDialog messageDialog;

    /**
     * Becomes true once onServiceConnected has run, even when initialize fails, and false again in
     * onServiceDisconnected.
     */
    private boolean serviceBound;
    /**
     * Alert state of the probe row being bound in getView. DeviceAdapter overwrites these two
     * fields for every probe row, so they only hold the values of the row drawn last.
     */
    boolean lowAlertActive;
    boolean highAlertActive;
    boolean labelsUpdating;
    /**
     * Device index of the last tapped data or probe circle, that is, the row position divided by
     * three. While the details fragment is open, updateLabels passes that device to it on every
     * refresh.
     */
    int selectedIndex;

    DeviceAdapter deviceAdapter = null;
    /**
     * True from onStop until the next onStart or onResume. It chooses scan mode 5 instead of 0
     * when a scan is restarted, and it makes stopBleScanning raise resumeScanPending.
     */
    boolean inBackground;
    int lastScanIndex = 0;
    /**
     * Set when a scan is restarted, or found running, while the activity is in the background.
     * onResume then restarts the scan task and clears the flag; onStop and STATE_OFF also clear
     * it.
     */
    boolean restartScanInBackground = false;
    boolean scanSuspended=false;
    boolean resumeScanPending=false;
    /**
     * True from the STATE_ON broadcast until bluetoothOnRunnable runs 500 ms later. While it is
     * set, onResume does not start its own scan, so the delayed runnable is the one that starts
     * it.
     */
    boolean scanRequested=false;
    /**
     * Next position in packetQueue for packetRunnable. It goes back to 0 once all nine packets
     * have been fed.
     */
    int packetIndex = 0;
    /**
     * Raw packets replayed by packetRunnable. It must hold at least nine arrays, each at least
     * fifteen bytes long, because parseSensorData reads bytes 0 to 14.
     */
    ArrayList<byte[]> packetQueue;

    /**
     * The handlers are created at the end of onCreate, after the service bind and the receiver
     * registration. The bind and broadcast callbacks arrive later on the main thread, so the
     * handlers exist before any task is posted to them.
     */
    private Handler updateHandler;
    private Handler scanHandler;
    private Handler bluetoothOnHandler;
    Handler sendHandler;

    /**
     * blinkAnimation fades from transparent to opaque and back, endlessly. getView starts it on
     * probe values and alert icons whose limit is crossed. fadeAnimation plays once for 2000 ms,
     * and its listener in onCreate flags matching devices as animating while it runs.
     */
    Animation blinkAnimation;
    Animation fadeAnimation;
    boolean animating;
    /**
     * Assigned in getView to the device of the row being built, so it ends up as the device of the
     * most recently bound row. The fade listener matches devices against its UUID.
     */
    SensorDevice selectedDevice;

    /**
     * Time of the last circle tap, set by the three circle tap handlers in DeviceAdapter.
     */
    Date lastTapTime;

    private RelativeLayout bluetoothOnOffLayout;
    private ProgressBar loadingIcon;
    private TextView bluetoothOffText;
    private Switch bluetoothSwitch;

    private ListView listView;
    ArrayList<SensorDevice> deviceList;
    private ImageView scrollDownButton;
    private FragmentManager fragmentManager;
    private FragmentTransaction fragmentTransaction;
    private AlertFragment alertFragment;
    private DetailsFragment detailsFragment;
    private DeviceInfoFragment deviceInfoFragment;
    private DevicePhotoFragment devicePhotoFragment;
    private SettingsFragment settingsFragment;
    private ImageButton setButton;

    // feeds the queued packets through the parser, one per second, nine in total
    private Runnable packetRunnable = new Runnable() {
        @Override
        public void run() {
            // Indices 0 to 8 are fed. On reaching 9 the index goes back to 0 and any pending post
            // is removed, so the next post replays the queue from the start.
            if (packetIndex == 9) {
                packetIndex = 0;
                sendHandler.removeCallbacks(this);
            } else {
                // Each packet is parsed twice under two different UUID strings, so it creates or
                // updates two separate device entries with identical readings.
                parseSensorData(packetQueue.get(packetIndex), "123154");
                parseSensorData(packetQueue.get(packetIndex), "222154");
                packetIndex++;
                // Reposting itself produces the one-second cadence. The chain ends only through
                // the branch above or through removeCallbacks on sendHandler.
                sendHandler.postDelayed(this, 1000);
            }
        }
    };

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder is the service's LocalBinder, so the cast gives direct access to the
            // service object running in this process.
            bluetoothService = ((BluetoothLeService.LocalBinder) service).getService();
            // When initialize fails, the Bluetooth layout and the problem dialog are shown, but
            // serviceBound is still set below and the permission check still runs.
            if (!bluetoothService.initialize()) {
                Log.i("fun", "Unable to initialize Bluetooth LE");

                bluetoothOnOffLayout.setVisibility(View.VISIBLE);
                showBluetoothProblemDialog();
            }

            serviceBound=true;
            // Scanning starts only when Bluetooth is on and location is granted. Otherwise the off
            // state is shown if Bluetooth is off; a missing location permission is handled by
            // onStart and the permission callbacks instead.
            if(isAllPermissionGranted()) {
                showScanningState();
                if (isServiceReady()&&bluetoothService!=null) {
                    bluetoothService.setScanMode(0);
                }
                // Stopping the running scan and removing any queued scanRunnable before startScan
                // keeps a single scan chain on scanHandler.
                stopBleScanning();
                stopScanTask();
                startScan();
            } else {
                if(!isBluetoothEnabled()) {
                    showBluetoothOffState();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.i("fun", "ServiceDisconnected");
            // stopBleScanning runs while serviceBound is still true, so it can still reach the
            // service and stop its scan before the reference is dropped.
            stopScanTask();
            stopBleScanning();
            serviceBound=false;
            bluetoothService = null;
        }
    };

    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Only ACTION_STATE_CHANGED is registered for this receiver. A missing state extra
            // defaults to ERROR and falls into the default branch.
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        Log.i("scan", "BluetoothAdapter.STATE_OFF");
                        // Devices and photos are cleared together because DeviceAdapter reads
                        // photo i for device i.
                        DeviceStore.getInstance().getDevices().clear();
                        DeviceStore.getInstance().getPhotos().clear();
                        // Cancels the delayed Bluetooth-on task, the scan chain, the running scan
                        // and the refresh loop, then shows the off layout, which also unchecks the
                        // switch.
                        stopBluetoothOnScan();
                        stopScanTask();
                        stopBleScanning();
                        restartScanInBackground=false;
                        stopUpdateLoop();
                        showBluetoothOffState();
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Log.i("scan", "BluetoothAdapter.STATE_TURNING_OFF");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Log.i("scan", "BluetoothAdapter.STATE_ON");

                        // scanRequested is cleared by bluetoothOnRunnable. Until then it keeps
                        // onResume from starting a second scan.
                        scanSuspended=false;
                        scanRequested=true;
                        DeviceStore.getInstance().getDevices().clear();
                        DeviceStore.getInstance().getPhotos().clear();
                        // Stop-then-start leaves exactly one update chain queued. The scan itself
                        // starts 500 ms later from bluetoothOnRunnable.
                        stopUpdateLoop();
                        startUpdateLoop();
                        startBluetoothOnScan();

                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Log.i("scan", "BluetoothAdapter.STATE_TURNING_ON");
                        break;
                    default:
                        break;
                }
            }
        }

    };

    private final BroadcastReceiver dataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // For this action only the index carried in the extra of the same name is logged; no
            // readings are taken from the intent here.
            if ("com.example.bluetooth.le.ACTION_SHOWSCANNED_ENVRIODATA".equals(action)) {
                Log.i("fun", "ACTION_SHOWSCANNED_ENVRIODATA");

                Log.i("fun", "data received at index= " + intent.getIntExtra("com.example.bluetooth.le.ACTION_SHOWSCANNED_ENVRIODATA", 0));

            } else if ("com.example.bluetooth.le.FINISH_ACTIVITY".equals(action)) {
                Log.i("fun", "FINISH_ACTIVITY");
                finish();//close app
            }
        }
    };

    /**
     * Reads from the defaultData preferences. cOrF maps to CurrentIndex (1 Fahrenheit, otherwise
     * Celsius), and the alert preferences to the DeviceStore values of the same names: the high
     * limit defaults to 120 and the low limit to -50.
     */
    private void loadPreferences() {
        // savedString holds a JSON array of SensorDevice, which Gson turns into the saved-device
        // list that parseSensorData uses to restore device names. When the key is absent, the
        // saved list in DeviceStore is left unchanged.
        SharedPreferences savedData = getSharedPreferences("defaultData", MODE_PRIVATE);
        String json = savedData.getString("savedString", null);

        if (json != null){

            Type listType = new TypeToken<ArrayList<SensorDevice>>() {}.getType();
            ArrayList<SensorDevice> savedArrayList = new Gson().fromJson(json, listType);
            DeviceStore.getInstance().setSavedDevices(savedArrayList);
        }

        DeviceStore.getInstance().setLowAlertOnOff(savedData.getInt("lowAlertOnOff",0));
        DeviceStore.getInstance().setHighAlertOnOff(savedData.getInt("highAlertOnOff",0));
        DeviceStore.getInstance().setHighAlertValue(savedData.getInt("highAlertValue", 120));
        DeviceStore.getInstance().setLowAlertValue(savedData.getInt("lowAlertValue", -50));
        DeviceStore.getInstance().setCurrentIndex(savedData.getInt("cOrF", 0));
    }

    private void savePreferences() {

        // Writes the same five ints that loadPreferences reads. commit writes synchronously, so
        // the values are stored before onStop returns. savedString is read by loadPreferences but
        // is not written here.
        SharedPreferences.Editor editorDefaultData = getSharedPreferences("defaultData", MODE_PRIVATE).edit();

        editorDefaultData.putInt("cOrF", DeviceStore.getInstance().getCurrentIndex());
        editorDefaultData.putInt("lowAlertOnOff", DeviceStore.getInstance().getLowAlertOnOff());
        editorDefaultData.putInt("highAlertOnOff", DeviceStore.getInstance().getHighAlertOnOff());
        editorDefaultData.putInt("lowAlertValue", DeviceStore.getInstance().getLowAlertValue());
        editorDefaultData.putInt("highAlertValue", DeviceStore.getInstance().getHighAlertValue());
        editorDefaultData.commit();

    }

    /**
     * The two filters are registered in onCreate and unregistered in onDestroy.
     */
    private static IntentFilter createStateChangedFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return intentFilter;
    }

    /**
     * Both actions are plain strings, matched by equality in dataReceiver.
     */
    private static IntentFilter createDataFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_SHOWSCANNED_ENVRIODATA");
        intentFilter.addAction("com.example.bluetooth.le.FINISH_ACTIVITY");
        return intentFilter;
    }

    /**
     * Shown after location was denied and the system allows no further rationale. The positive
     * button opens this app's system settings page; the negative one finishes the activity.
     */
    private void showLocationNeverAskDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(getResources().getString(R.string.location_title))
                .setMessage(getResources().getString(R.string.location_Message_AfterNeverAsk))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.Settings), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // FLAG_ACTIVITY_NEW_TASK opens the settings screen in a task of its own.
                        Intent intent = new Intent( Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", MainActivity.this.getPackageName(), null));
                        intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                        startActivity(intent);
                    }
                })
                .setNegativeButton(getResources().getString(R.string.Exit), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
        // Any dialog held in the shared field is dismissed first, so the new one replaces it
        // instead of stacking on top.
        if(dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = dialogBuilder.create();
        dialog.show();
        // getButton returns the button only after show, so the colour is set once the dialog is on
        // screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED);
    }

    /**
     * Explains why location is needed. OK asks for the permission again through
     * requestLocationPermission, and the answer comes back in onRequestPermissionsResult with
     * request code 6.
     */
    private void showLocationRationaleDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(getResources().getString(R.string.location_title))
                .setMessage(getResources().getString(R.string.location_Message))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        requestLocationPermission();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.Exit), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
        if(dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = dialogBuilder.create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED);
    }

    /**
     * Storage counterpart of showLocationNeverAskDialog, except that Cancel only dismisses the
     * dialog instead of finishing the activity.
     */
    private void showStorageNeverAskDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(getResources().getString(R.string.readStorage_title))
                .setMessage(getResources().getString(R.string.readStorage_AfterNeverAsk))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.Settings), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Intent intent = new Intent( Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", MainActivity.this.getPackageName(), null));
                        intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                        startActivity(intent);
                    }
                })
                .setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        if(dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = dialogBuilder.create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED);
    }

    /**
     * OK asks for storage again with request code 464. Cancel leaves the permission denied and the
     * activity running.
     */
    private void showStorageRationaleDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(getResources().getString(R.string.readStorage_title))
                .setMessage(getResources().getString(R.string.readStorage_Message))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        requestReadStoragePermission();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        if(dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = dialogBuilder.create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED);
    }

    /**
     * Below API level M permissions are granted at install time, so true is returned without a
     * check.
     */
    private boolean checkReadStoragePermission()
    {
        Log.i("permission","askReadPermissionIfNecessary");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {// Only ask for these permissions on runtime when running Android 6.0 or higher
            if(this.checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Log.i("permission", "READ_EXTERNAL_STORAGE permission granted 1");
                return true;
            } else {
                Log.i("permission", "READ_EXTERNAL_STORAGE permission not granted 1");
                return false;
            }
        } else {
            Log.i("permission", "READ_EXTERNAL_STORAGE permission not used");
            return true;
        }
    }

    /**
     * Looks up the default adapter lazily and caches it in bluetoothAdapter. A device with no
     * adapter counts as Bluetooth off.
     */
    private boolean isBluetoothEnabled() {
        Log.i("permission","checkIfBluetoothOn?");
        if (bluetoothAdapter == null) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        if (bluetoothAdapter == null) {
            Log.i("permission","bluetooth no turned on 1");
            return false;
        } else  {
            if(bluetoothAdapter.isEnabled())
            {
                Log.i("permission","bluetooth turned on");
                return true;
            } else  {
                Log.i("permission","bluetooth no turned on 1");
                return false;
            }

        }
    }

    /**
     * Asks the system to turn Bluetooth on. The answer arrives in onActivityResult under the same
     * request code that askEnableBluetooth uses. Nothing is sent when Bluetooth is already on.
     */
    private void enableBluetooth() {
        if (bluetoothAdapter == null) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        if (bluetoothAdapter == null) {

        }
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBTIntent, 1043548);
        }
    }

    /**
     * Shown when the service reports TOO_FREQUENT. Its only button finishes the activity, and
     * scanRunnable does not reschedule itself in that case.
     */
    private void showScanTooFrequentDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(getResources().getString(R.string.scanTooFrequent_title))
                .setMessage(getResources().getString(R.string.scanTooFrequent_Message))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.Exit), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
        ;
        if(dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = dialogBuilder.create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED);
    }

    /**
     * Hides the list, spinner and scroll button and shows the Bluetooth-off layout. Unchecking the
     * switch does not call enableBluetooth, because the switch listener only acts when isChecked
     * is true.
     */
    private void showBluetoothOffState() {

        listView.setVisibility(View.INVISIBLE);
        loadingIcon.setVisibility(View.INVISIBLE);
        bluetoothOnOffLayout.setVisibility(View.VISIBLE);
        bluetoothSwitch.setChecked(false);
        scrollDownButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows only the spinner. refreshData swaps it for the list once DeviceStore holds at least
     * one device.
     */
    private void showScanningState() {

        listView.setVisibility(View.INVISIBLE);
        loadingIcon.setVisibility(View.VISIBLE);
        bluetoothOnOffLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Adds the settings fragment over main_page under the tag that removeAllFragments searches
     * for. When the fragment is already added, the transaction is committed empty.
     */
    private void showSettingsFragment(){
        fragmentManager = getFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();

        if (settingsFragment == null) {
            settingsFragment = new SettingsFragment();
        }
        if (!settingsFragment.isAdded()){
            fragmentTransaction.setCustomAnimations(R.animator.fragment_slide_left_enter, R.animator.fragment_slide_right_exit);
            fragmentTransaction.add(R.id.main_page, settingsFragment, "settingsFragment");
        }

        fragmentTransaction.commit();
    }

    /**
     * Builds the dialog only when none exists, so repeated initialize failures do not stack
     * dialogs.
     */
    private void showBluetoothProblemDialog() {

        if (bluetoothProblemDialog == null) {
            bluetoothProblemDialog = new ProgressDialog(this);
            bluetoothProblemDialog.setTitle(R.string.Bluetooth_Problem);
            bluetoothProblemDialog.setMessage(getResources().getString(R.string.This_Bluetooth_version_is_not_supported));
            bluetoothProblemDialog.setCancelable(false);
            // Clearing the field in the OK handler lets a later failure show the dialog again.
            bluetoothProblemDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    bluetoothProblemDialog = null;
                }
            });
            bluetoothProblemDialog.show();
            bluetoothProblemDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(true);
            Window w = bluetoothProblemDialog.getWindow();
            w.setGravity(Gravity.CENTER);
            // The title divider and title views are found by framework id names at run time. The
            // divider is recoloured only if it is found.
            int titleDividerId = bluetoothProblemDialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
            View titleDivider = bluetoothProblemDialog.findViewById(titleDividerId);
            if (titleDivider != null) {
                titleDivider.setBackgroundColor(getResources().getColor(R.color.listrow_grey_background));
            }
            int titleId = bluetoothProblemDialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
            TextView title = (TextView) bluetoothProblemDialog.findViewById(titleId);
            title.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            title.setTextColor(getResources().getColor(R.color.black));
            title.setGravity(Gravity.CENTER);
            // The message is centred and recoloured. The ProgressDialog's spinner is then hidden,
            // so the dialog reads as a plain message box.
            TextView message = (TextView) bluetoothProblemDialog.findViewById(android.R.id.message);
            message.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            message.setGravity(Gravity.AXIS_PULL_AFTER);
            message.setGravity(Gravity.CENTER);
            message.setTextColor(getResources().getColor(R.color.black));
            (bluetoothProblemDialog.findViewById(android.R.id.progress)).setVisibility(View.GONE);
        }
    }

    /**
     * Runs on each refresh tick that finds at least one device. It derives the changed flags that
     * getView uses to animate circles, evaluates the probe alerts for every device, and opens the
     * alert dialog only when a device newly crosses a limit.
     */
    private void updateLabels() {
        Log.i("animate", "updateLabelsAtIndex");

            labelsUpdating = true;

            listView.setVisibility(View.VISIBLE);
            loadingIcon.setVisibility(View.INVISIBLE);


            SensorDevice deviceAtIndex;
            int numOfLowBlink = 0;
            int numOfHighBlink = 0;
            for (int i = 0; i < DeviceStore.getInstance().getDevices().size(); ++i) {
                deviceAtIndex = DeviceStore.getInstance().getDevices().get(i);

                // Each value is compared with the one saved on the previous tick and then saved as
                // the new previous value, so a changed flag stays true for one tick only. Example:
                // 21.5 followed by 21.7 gives true, and a further 21.7 gives false.
                if (deviceAtIndex.getIndoorTemperature() == deviceAtIndex.getPreviousTemperature()) {
                    deviceAtIndex.setTemperatureChanged(false);
                } else {
                    deviceAtIndex.setTemperatureChanged(true);
                }
                deviceAtIndex.setPreviousTemperature(deviceAtIndex.getIndoorTemperature());

                if (deviceAtIndex.getIndoorHumidity() == deviceAtIndex.getPreviousHumidity()) {
                    deviceAtIndex.setHumidityChanged(false);
                } else {
                    deviceAtIndex.setHumidityChanged(true);
                }
                deviceAtIndex.setPreviousHumidity(deviceAtIndex.getIndoorHumidity());

                if (deviceAtIndex.getProbeTemperature() == deviceAtIndex.getPreviousProbeTemperature()) {
                    deviceAtIndex.setProbeTemperatureChanged(false);
                } else {
                    deviceAtIndex.setProbeTemperatureChanged(true);
                }
                deviceAtIndex.setPreviousProbeTemperature(deviceAtIndex.getProbeTemperature());

                // Alert states left from the previous tick, kept so the checks below can spot
                // transitions.
                boolean tempHighBlink = deviceAtIndex.isHighAlertActive();
                boolean tempLowBlink = deviceAtIndex.isLowAlertActive();

                // A probe reading above 900 is the no-sensor value, so both alerts are cleared and
                // no message is built.
                if (deviceAtIndex.getProbeTemperature() > 900) {
                    deviceAtIndex.setHighAlertActive(false);
                    deviceAtIndex.setLowAlertActive(false);
                } else {
                    boolean highB;
                    // HighAlertOnOff holds the highAlertOnOff preference and HighAlertValue the
                    // high limit. The test is inclusive, so a reading equal to the limit alerts, and
                    // the 500 over-range marker alerts for any limit up to 500.
                    if (DeviceStore.getInstance().getHighAlertOnOff() == 1) {
                        if (deviceAtIndex.getProbeTemperature() >= DeviceStore.getInstance().getHighAlertValue()) {
                            deviceAtIndex.setHighAlertActive(true);
                            highB = true;
                            numOfHighBlink++;
                        } else {
                            deviceAtIndex.setHighAlertActive(false);
                            highB = false;
                        }
                    } else {
                        deviceAtIndex.setHighAlertActive(false);
                        highB = false;
                    }

                    boolean lowB;
                    // LowAlertOnOff holds the lowAlertOnOff preference and LowAlertValue the low limit;
                    // this test is inclusive too.
                    if (DeviceStore.getInstance().getLowAlertOnOff() == 1) {
                        if (deviceAtIndex.getProbeTemperature() <= DeviceStore.getInstance().getLowAlertValue()) {
                            deviceAtIndex.setLowAlertActive(true);
                            lowB = true;
                            numOfLowBlink++;
                        } else {
                            deviceAtIndex.setLowAlertActive(false);
                            lowB = false;
                        }
                    } else {
                        deviceAtIndex.setLowAlertActive(false);
                        lowB = false;
                    }

                    // A message is shown only on the change from inactive to active. A device that
                    // stays out of range does not reopen the dialog on every tick, and returning
                    // to range only clears the flag.
                    if (tempHighBlink != highB) {
                        if ((highB)) {
                            Log.i("fun", "tempHighBlink != highB highBl");
                            showAlert(buildTemperatureMessage(deviceAtIndex.getDeviceName(), deviceAtIndex.getProbeTemperature(), DeviceStore.getInstance().getCurrentIndex(), false));

                        }
                    }
                    if (tempLowBlink != lowB) {
                        if ((lowB)) {
                            showAlert(buildTemperatureMessage(deviceAtIndex.getDeviceName(), deviceAtIndex.getProbeTemperature(), DeviceStore.getInstance().getCurrentIndex(), true));
                        }
                    }
                }
            }

        // The counters include every device currently past a limit, not only new ones. With two
        // devices over the high limit, the text becomes the multiple-range message, but only if
        // the dialog is already showing.
        if ((numOfLowBlink+numOfHighBlink)>1){
            Log.i("fun", "numOfLowBLink+numOfHighBlink)>1");
            updateAlertMessage(getResources().getString(R.string.Multiple_temperature_are_out_of_range));
        }

            // The scroll button is managed here only with two or more devices. With a single
            // device it keeps its last visibility, which onResume resets to invisible.
            if (DeviceStore.getInstance().getDevices().size() > 1) {
                //scroll down button can show

                if (isBottomSectionVisible()) {
                    //bottom section visible, no need show down button
                    scrollDownButton.setVisibility(View.INVISIBLE);
                } else {
                    //bottom section not visible, show down button
                    scrollDownButton.setVisibility(View.VISIBLE);
                }
            }
            // Rebinds all rows so the changed flags and alert states computed above reach getView.
            deviceAdapter.notifyDataSetChanged();
            // selectedIndex is set by the row taps. After the list is cleared the details view
            // keeps its last reading until that index is filled again.
            if (detailsFragment != null && selectedIndex < DeviceStore.getInstance().getDevices().size()) {
                SensorDevice deviceAtIndex2 = DeviceStore.getInstance().getDevices().get(selectedIndex);
                detailsFragment.setDevice(deviceAtIndex2);
                Log.i("funkk", "newDataArrived + " + selectedIndex);
            }

    }

    /**
     * Formats the number with one decimal and a space, then halves the size of the last three
     * characters. With a two-character unit string, 23.5 becomes a seven-character text and the
     * span covers characters 4 to 7, which are the space and the unit.
     */
    private void setTemperatureText(TextView tempTextView, float temperature, int tempIndex) {

        String tempString;

        // tempIndex 0 picks the Celsius unit string and any other value picks the Fahrenheit one.
        // The number is printed as given, without conversion.
        if (tempIndex == 0) {
            tempString = String.format(Locale.getDefault(), "%.1f %s", (temperature), getResources().getString(R.string.degreeC));
        } else {
            tempString = String.format(Locale.getDefault(), "%.1f %s", (temperature), getResources().getString(R.string.degreeF));
        }

        int tempStringLength = tempString.length();

        Spannable WordtoSpan = new SpannableString(tempString);

        WordtoSpan.setSpan(new RelativeSizeSpan(0.5f), tempStringLength - 3, (tempStringLength), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        tempTextView.setText(WordtoSpan);
    }

    /**
     * Treats the rows as groups of three per device. Example with two devices, six rows: last
     * visible position 3, the second header, gives (3+2)/3 = 1, which is less than 2, so the
     * result is false. Position 4 gives 6/3 = 2, so the result is true once the second device's
     * first data row is on screen.
     */
    private boolean isBottomSectionVisible() {

        boolean isBottomVisible = true;

        int lastVisibleSection, deviceCount;

        if (DeviceStore.getInstance().getDevices().size() > 0) {
            lastVisibleSection = ((listView.getLastVisiblePosition() + 2) / 3);
            deviceCount = DeviceStore.getInstance().getDevices().size();
        } else {
            // With no devices deviceCount is 0. lastVisibleSection is 0 for any position below 3, so
            // the result is true.
            lastVisibleSection = (listView.getLastVisiblePosition() / 3);
            deviceCount = DeviceStore.getInstance().getDevices().size();
        }

        Log.i("table", "gF " + lastVisibleSection);
        Log.i("table", "ss " + deviceCount);

        if (lastVisibleSection >= deviceCount) {
            isBottomVisible = true;
            Log.i("table", "isBottomSectionVisible true");
        } else {
            Log.i("table", "isBottomSectionVisible true");
            isBottomVisible = false;
        }

        return isBottomVisible;
    }

    /**
     * Plays the default notification sound. Any exception during lookup or playback is printed and
     * swallowed, so it does not propagate into updateLabels.
     */
    private void playAlertSound() {
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called first in onCreate. After a recreation the FragmentManager can restore fragments added
     * earlier while the fields here start out null, so the back stack is popped and every tagged
     * overlay is removed, leaving only the bare list.
     */
    private void removeAllFragments() {
        fragmentManager = getFragmentManager();

        // A null name with POP_BACK_STACK_INCLUSIVE pops the whole back stack.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        // Each tag matches the one used when that fragment is added, and each removal is committed
        // as its own transaction.
        Fragment tempSettingsfragment = fragmentManager.findFragmentByTag("settingsFragment");
        if (tempSettingsfragment != null) {
            Log.i("scan", "tempSettingsfragment not null");
            fragmentManager.beginTransaction().remove(tempSettingsfragment).commit();
        } else {
            Log.i("scan", "tempSettingsfragment is null");
        }
        Fragment tempDevicePhotoFragment = fragmentManager.findFragmentByTag("devicePhotoFragment");
        if (tempDevicePhotoFragment != null) {
            Log.i("scan", "devicePhotoFragment not null");
            fragmentManager.beginTransaction().remove(tempDevicePhotoFragment).commit();
        } else {
            Log.i("scan", "devicePhotoFragment is null");
        }
        Fragment tempDevInfoFragment = fragmentManager.findFragmentByTag("deviceInfoFragment");
        if (tempDevInfoFragment != null) {
            Log.i("scan", "deviceInfoFragment not null");
            fragmentManager.beginTransaction().remove(tempDevInfoFragment).commit();
        } else {
            Log.i("scan", "deviceInfoFragment is null");
        }
        Fragment tempDetailsFragment = fragmentManager.findFragmentByTag("detailsFragment");
        if (tempDetailsFragment != null) {
            Log.i("scan", "detailsFragment not null");
            fragmentManager.beginTransaction().remove(tempDetailsFragment).commit();
        } else {
            Log.i("scan", "detailsFragment is null");
        }
        Fragment tempalertFragment = fragmentManager.findFragmentByTag("alertFragment");
        if (tempalertFragment != null) {
            Log.i("scan", "alertFragment not null");
            fragmentManager.beginTransaction().remove(tempalertFragment).commit();
        } else {
            Log.i("scan", "alertFragment is null");
        }
    }

    /**
     * Only the first alert builds the dialog; later alerts replace the text of the existing one.
     * The sound plays only when the dialog goes from hidden to shown, so repeated messages while
     * it is visible stay silent.
     */
    private void showAlert(String alertMsg) {

        if (messageDialog != null) {
            if (messageDialog.isShowing()) {

                messageDialog.setMessage(alertMsg);
            } else {
                messageDialog.setMessage(alertMsg);

                messageDialog.show();

                playAlertSound();
            }
        } else {

            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setTitle(R.string.Alert);
            adb.setMessage(alertMsg);
            adb.setCancelable(true);
            adb.setNegativeButton(R.string.OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            messageDialog = adb.create();

            messageDialog.show();

            // The title view is found by its framework id name and centred. It is skipped when the
            // lookup returns null.
            int alertTitle = messageDialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
            // Get the alert title TextView
            TextView titleTV = (TextView) messageDialog.findViewById(alertTitle);
            if (titleTV != null) {
                titleTV.setGravity(Gravity.CENTER); // set Center
                titleTV.setTextAlignment(View.TEXT_ALIGNMENT_CENTER); // set Center For API Level 17+
            }

            playAlertSound();
        }
    }

    /**
     * Changes the text only while the alert dialog is visible; it never opens the dialog.
     */
    private void updateAlertMessage(String alertMsg) {

        if (messageDialog != null) {
            if (messageDialog.isShowing()) {

                messageDialog.setMessage(alertMsg);
            }
        }
    }

    /**
     * Returns a square thumbnail for a photo stored as the given name plus .jpg in the app's
     * external pictures folder, or the add icon when no such file exists. Each image is decoded
     * twice: first for its bounds only, then subsampled to near the target size.
     */
    private Bitmap loadDevicePhoto(String devicePhotoPath) {

        // The target is 50 dp in pixels, for example 100 px at a density of 2.
        int photoSize = (int) dpToPx(this, 50);

        String imagePath = null;
        Bitmap sourceBitMap;
        Bitmap resultBitmap = null;
        ExifInterface ei = null;
        File propertyPicturePath = getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        File path = new File(propertyPicturePath, devicePhotoPath + ".jpg");
        if (path.exists()) {
            imagePath = path.getAbsolutePath();
        } else {
            imagePath = null;
        }

        if (imagePath != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath, options);

            int photoHeight = options.outHeight;
            int photoWidth = options.outWidth;

            // Taking the smaller ratio keeps both decoded sides at or above photoSize. Example: a
            // 4000 x 3000 image with photoSize 100 gives min(40, 30) = 30. An image smaller than
            // photoSize gives 0, which decodes at full size.
            int inSampleSize = Math.min((photoWidth / photoSize), (photoHeight / photoSize));

            options.inJustDecodeBounds = false;
            options.inSampleSize = inSampleSize;
            options.inPurgeable = true;

            sourceBitMap = BitmapFactory.decodeFile(imagePath, options);

            // If the EXIF data cannot be read, ei stays null and the crop below is skipped, so
            // null is returned for that file.
            try {
                ei = new ExifInterface(imagePath);
            } catch (IOException e) {
            }

            if (ei != null) {
                String orientationAttribute = ei.getAttribute(ExifInterface.TAG_ORIENTATION);
                int orientation;
                // A missing orientation tag counts as normal orientation, which means no rotation.
                if (orientationAttribute != null) {
                    orientation = Integer.parseInt(orientationAttribute);
                } else {
                    orientation = ExifInterface.ORIENTATION_NORMAL;
                }

                int rotate = 0;
                // Only the three rotation tags are handled. Mirrored and other orientations leave
                // rotate at 0.
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotate = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotate = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotate = 270;
                        break;
                }
                Matrix matrix = new Matrix();
                // The rotation pivots on the bitmap centre, and createBitmap applies it to the
                // cropped square.
                matrix.setRotate(rotate, (float) sourceBitMap.getWidth() / 2, (float) sourceBitMap.getHeight() / 2);

                // Crops the centred square whose side is the shorter edge. Example: a 300 x 200
                // bitmap gives x = 150 - 100 = 50, y = 0 and a 200 x 200 square.
                if (sourceBitMap.getWidth() >= sourceBitMap.getHeight()) {

                    resultBitmap = Bitmap.createBitmap(
                            sourceBitMap,
                            sourceBitMap.getWidth() / 2 - sourceBitMap.getHeight() / 2,
                            0,
                            sourceBitMap.getHeight(),
                            sourceBitMap.getHeight(),
                            matrix,
                            true
                    );

                } else {
                    resultBitmap = Bitmap.createBitmap(
                            sourceBitMap,
                            0,
                            sourceBitMap.getHeight() / 2 - sourceBitMap.getWidth() / 2,
                            sourceBitMap.getWidth(),
                            sourceBitMap.getWidth(),
                            matrix,
                            true
                    );
                }

            }
        } else {

            // With no saved photo, the add_icon_hollow drawable goes through the same
            // bounds-then-sample steps, without cropping or rotation.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(this.getResources(), R.drawable.add_icon_hollow, options);

            int photoHeight = options.outHeight;
            int photoWidth = options.outWidth;

            int inSampleSize = Math.min((photoWidth / photoSize), (photoHeight / photoSize));

            options.inJustDecodeBounds = false;
            options.inSampleSize = inSampleSize;
            options.inPurgeable = true;

            resultBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.add_icon_hollow, options);
        }

        return resultBitmap;
    }

    /**
     * Builds the alert text from the LOW or HIGH format resource filled with the device name,
     * followed by the reading. Readings above 400 print HH_H and readings below -400 print LL_L.
     * Other values print as Celsius, or are converted first when tempIndex is 1. Example: 25.0
     * with tempIndex 1 gives 25 * 9 / 5 + 32 = 77.0.
     */
    private String buildTemperatureMessage(String deviceName, float temperature, int tempIndex, boolean isLow) {
        String tempString = "";
        if (isLow == true) {

            if (tempIndex == 1) {
                if (temperature > 400) {
                    tempString = String.format(Locale.getDefault(), "%s, %s%s", getResources().getString(R.string.Temperature_of_probe_is_LOW, deviceName), getResources().getString(R.string.HH_H), getResources().getString(R.string.degreeF));
                } else if (temperature < -400) {
                    tempString = String.format(Locale.getDefault(), "%s, %s%s", getResources().getString(R.string.Temperature_of_probe_is_LOW, deviceName), getResources().getString(R.string.LL_L), getResources().getString(R.string.degreeF));
                } else {
                    double myConvertedNumber = (temperature * 9.0 / 5.0 + 32);
                    tempString =
                            String.format(
                                    Locale.getDefault(),
                                    "%s, %.1f%s",
                                    getResources().getString(R.string.Temperature_of_probe_is_LOW, deviceName),
                                    (myConvertedNumber),
                                    getResources().getString(R.string.degreeF)
                            );
                }
            } else {
                if (temperature > 400) {
                    tempString = String.format(Locale.getDefault(), "%s, %s%s", getResources().getString(R.string.Temperature_of_probe_is_LOW, deviceName), getResources().getString(R.string.HH_H), getResources().getString(R.string.degreeC));
                } else if (temperature < -400) {
                    tempString = String.format(Locale.getDefault(), "%s, %s%s", getResources().getString(R.string.Temperature_of_probe_is_LOW, deviceName), getResources().getString(R.string.LL_L), getResources().getString(R.string.degreeC));
                } else {
                    tempString = String.format(
                            Locale.getDefault(),
                            "%s, %.1f%s",
                            getResources().getString(R.string.Temperature_of_probe_is_LOW, deviceName),
                            (temperature),
                            getResources().getString(R.string.degreeC)
                    );
                }

            }

        } else {
            if (tempIndex == 1) {
                if (temperature > 400) {
                    tempString = String.format(Locale.getDefault(), "%s, %s%s", getResources().getString(R.string.Temperature_of_probe_is_HIGH, deviceName), getResources().getString(R.string.HH_H), getResources().getString(R.string.degreeF));
                } else if (temperature < -400) {
                    tempString = String.format(Locale.getDefault(), "%s, %s%s", getResources().getString(R.string.Temperature_of_probe_is_HIGH, deviceName), getResources().getString(R.string.LL_L), getResources().getString(R.string.degreeF));
                } else {
                    double myConvertedNumber = (temperature * 9.0 / 5.0 + 32);
                    tempString =
                            String.format(
                                    Locale.getDefault(),
                                    "%s, %.1f%s",
                                    getResources().getString(R.string.Temperature_of_probe_is_HIGH, deviceName),
                                    (myConvertedNumber),
                                    getResources().getString(R.string.degreeF)
                            );
                }
            } else {
                if (temperature > 400) {
                    tempString = String.format(Locale.getDefault(), "%s, %s%s", getResources().getString(R.string.Temperature_of_probe_is_HIGH, deviceName), getResources().getString(R.string.HH_H), getResources().getString(R.string.degreeC));
                } else if (temperature < -400) {
                    tempString = String.format(Locale.getDefault(), "%s, %s%s", getResources().getString(R.string.Temperature_of_probe_is_HIGH, deviceName), getResources().getString(R.string.LL_L), getResources().getString(R.string.degreeC));
                } else {
                    tempString = String.format(
                            Locale.getDefault(),
                            "%s, %.1f%s",
                            getResources().getString(R.string.Temperature_of_probe_is_HIGH, deviceName),
                            (temperature),
                            getResources().getString(R.string.degreeC)
                    );
                }
            }
        }
        return tempString;
    }

    /**
     * The instance, and with it its detailType and devSelect arguments, is fixed only while the
     * field is null. onBackHome nulls the field, so the next tap builds a fresh instance.
     * setNeedsRefresh flags the store after the commit.
     */
    private void showDetailsFragment(int detailType, int devSelect) {
        fragmentManager = getFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();

        if (detailsFragment == null) {
            detailsFragment = DetailsFragment.newInstance(detailType, devSelect);
        }
        if (!detailsFragment.isAdded()){
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            fragmentTransaction.add(R.id.main_page, detailsFragment, "detailsFragment");
        }

        fragmentTransaction.commit();
        DeviceStore.getInstance().setNeedsRefresh(true);
    }

    /**
     * The photo fragment gets first argument 0 here and 1 from onPhotoClick. Whichever call
     * creates it keeps that value until backToDevice nulls the field.
     */
    private void showDevicePhotoFragment(int devSelect) {
        fragmentManager = getFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();

        if (devicePhotoFragment == null) {

            devicePhotoFragment = DevicePhotoFragment.newInstance(0, devSelect);
        }
        if (!devicePhotoFragment.isAdded()){
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            fragmentTransaction.add(R.id.main_page, devicePhotoFragment, "devicePhotoFragment");
        }

        fragmentTransaction.commit();
    }

    /**
     * Opened from the header arrow with the device index. onSaved removes it and nulls the field.
     */
    private void showDeviceInfoFragment(int devSelect) {

        fragmentManager = getFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();

        if (deviceInfoFragment == null) {
            deviceInfoFragment = DeviceInfoFragment.newInstance(devSelect);
        }
        if (!deviceInfoFragment.isAdded()){
            fragmentTransaction.setCustomAnimations(R.animator.fragment_slide_left_enter, R.animator.fragment_slide_right_exit);
            fragmentTransaction.add(R.id.main_page, deviceInfoFragment, "deviceInfoFragment");
        }

        fragmentTransaction.commit();
        DeviceStore.getInstance().setNeedsRefresh(true);

    }

    /**
     * Posts bluetoothOnRunnable 500 ms ahead on the main-looper handler. stopBluetoothOnScan
     * removes it if it is still pending.
     */
    private void startBluetoothOnScan() {
        Log.i("scan", "startBluetoothOnScanTask");
        bluetoothOnHandler.postDelayed(bluetoothOnRunnable,500);

    }
    private void stopBluetoothOnScan() {
        Log.i("scan", "stopBluetoothOnScanTask");
        bluetoothOnHandler.removeCallbacks(bluetoothOnRunnable);
    }

    /**
     * Runs scanRunnable at once on the calling thread; the runnable then reposts itself. Callers
     * run stopScanTask first so only one chain stays queued.
     */
    private void startScan() {
        Log.i("scan", "startScanTask");
        scanRunnable.run();

    }
    private void stopScanTask() {
        Log.i("scan", "stopScanTask");
        scanHandler.removeCallbacks(scanRunnable);
    }

    /**
     * Runs one refresh immediately and schedules the next. Callers run stopUpdateLoop first so
     * only one chain stays queued.
     */
    private void startUpdateLoop() {
        updateRunnable.run();
    }
    private void stopUpdateLoop() {
        updateHandler.removeCallbacks(updateRunnable);
    }

    Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {

            try {
                refreshData();
            } finally {

                // Because the repost is in finally, the next tick is queued even if refreshData
                // throws.
                updateHandler.postDelayed(updateRunnable, updateInterval);
            }
        }
    };

    /**
     * Refresh period of updateRunnable, in milliseconds.
     */
    private int updateInterval = 1000;
    private void refreshData() {

        // The list and labels are touched only when a device is present, so the spinner from
        // showScanningState stays until the first packet is stored.
        if (DeviceStore.getInstance().getDevices() != null) {
            if (DeviceStore.getInstance().getDevices().size() > 0) {
                loadingIcon.setVisibility(View.INVISIBLE);
                listView.setVisibility(View.VISIBLE);
                updateLabels();
            }
        }


    }

    /**
     * Runs 500 ms after STATE_ON. With Bluetooth on and location granted, it restarts the scan
     * chain with scan mode 5 in the background or 0 in the foreground, and records in
     * restartScanInBackground whether onResume must restart it. scanRequested is cleared in every
     * case, so onResume can start scans again.
     */
    Runnable bluetoothOnRunnable = new Runnable() {
        @Override
        public void run() {

            if (isAllPermissionGranted()) {
                stopBleScanning();
                stopScanTask();
                if (inBackground) {
                    Log.i("scan", "BluetoothAdapter.STATE_ON in background");
                    restartScanInBackground=true;
                    showScanningState();
                    startScan();
                    // The mode is passed to the service only after startScan has already made the
                    // first scan request of the chain.
                    setScanMode(5);
                } else {
                    restartScanInBackground=false;
                    showScanningState();
                    startScan();
                    setScanMode(0);
                }
            }
            scanRequested=false;
        }
    };

    /**
     * Each run stops any running scan, asks the service to start one and reacts to the ScanState
     * it returns. TOO_FREQUENT shows a dialog and ends the chain. Every other outcome, including a
     * service that is not ready, reposts after 1,200,000 ms, which is 20 minutes.
     */
    Runnable scanRunnable = new Runnable() {
        @Override
        public void run() {
            boolean hasScanTooFrequent = false;
            try {
                Log.i("scan", "scanRunner try");
                stopBleScanning();
                if (isServiceReady()) {
                    BluetoothLeService.ScanState scanState = getScanState();

                    if (scanState == BluetoothLeService.ScanState.TOO_FREQUENT) {

                        Log.i("scan", "try TOO_FREQUENT");
                        hasScanTooFrequent = true;
                        showScanTooFrequentDialog();
                    } else if (scanState == BluetoothLeService.ScanState.SCANNING) {

                        Log.i("scan", "try SCANNING");
                        // A scan started while in the background sets restartScanInBackground, so
                        // onResume restarts it.
                        if (inBackground) {
                            Log.i("scan", "try hasRestartedScanInBk = true");
                            restartScanInBackground=true;
                        }
                    } else if (scanState == BluetoothLeService.ScanState.CANNOT_SCAN) {

                        Log.i("scan", "try CANNOT_SCAN");
                    }
                }

            } finally {

                Log.i("scan", "scanRunner finally");
                // The repost sits in finally, so it is queued even when the try block throws; only
                // TOO_FREQUENT skips it.
                if (hasScanTooFrequent == false) {
                    Log.i("scan", "final postDelayed");
                    scanHandler.postDelayed(scanRunnable, 1200000);
                }
            }
        }
    };

    /**
     * Ignored until the service is bound and set.
     */
    private void setScanMode(int scanMode) {
        if (serviceBound && bluetoothService != null) {
            bluetoothService.setScanMode(scanMode);
        }
    }

    /**
     * Multiplies by the display density, so 50 dp at a density of 2.0 gives 100.0 px.
     */
    public float dpToPx(Context context, float valueInDp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return valueInDp * metrics.density;
    }

    /**
     * Decodes a packet of three five-byte groups, each giving a temperature, a humidity and a
     * probe temperature, and merges the resulting SensorDevice into DeviceStore by UUID. Returns
     * the index of the entry that was updated or added, or 0 when the devices list is null. The
     * array needs at least fifteen bytes; a shorter one throws ArrayIndexOutOfBoundsException.
     */
    public int parseSensorData(byte[] sensorData, String bluetoothUuidString) {

        logScannedDevices();
        logSavedDevices();
        // Filled in order: the temperature, humidity and probe values of group 0, then of group 1
        // and group 2, nine values in all.
        ArrayList<Double> myData = new ArrayList<Double>(9);

        for (int i = 0; i < 3; i++) {
            //check first Data Byte
            int firstByte = sensorData[i * 5];
            // Marker bytes are tested before decoding. A high nibble of F gives 999.0, E gives
            // 500.0 and D gives -500.0. Example: 0xE5 yields 500.0 and 0xD3 yields -500.0.
            if ((firstByte & 0xFF & 0xF0) == 0xF0) {
                //no sensor
                myData.add(999.0);
            } else if ((firstByte & 0xFF & 0xE0) == 0xE0) {
                myData.add(500.0);
            } else if ((firstByte & 0xFF & 0xD0) == 0xD0) {
                myData.add(-500.0);
            } else {
                // Bit 0x80 of the first byte is the sign. For a negative reading the hundreds part
                // is the high nibble less 8, so 0x81 gives 0 and 0x92 gives 1. For a positive
                // reading it is the high nibble as a plain digit, so 0x12 gives 1.
                double convData;
                boolean positive;
                //check sign
                if ((firstByte & 0xFF & 0x80) == 0x80) {
                    // Subtracting 0x80 clears the sign bit. The value set here is replaced by the
                    // nibble computation a few lines below.
                    firstByte -= 0x80;
                    convData = firstByte;
                    positive = false;
                } else {
                    convData = firstByte >> 4 & 0xFF;
                    positive = true;
                }
                if (!positive) {
                    convData = ((sensorData[i * 5] & 0xFF & 0xF0) - 0x80) >> 4;
                }

                // BCD digits: hundreds, tens, units and tenths
                double convTemperature = convData * 100.0
                        + (sensorData[i * 5] & 0xFF & 0xF) * 10.0
                        + ((((sensorData[i * 5 + 1] & 0xFF & 0xF0) >> 4) & 0xFF) * 10.0
                        + (sensorData[i * 5 + 1] & 0xFF & 0xF)) / 10.0;
                // Worked example: bytes 0x12 0x34 give 1*100 + 2*10 + (3*10 + 4)/10 = 123.4. Bytes
                // 0x81 0x25 give 0 + 10 + 2.5 = 12.5, negated here to -12.5.
                if (!positive) {
                    convTemperature *= -1.0;
                }
                myData.add(convTemperature);
            }

            //check sensor
            if ((sensorData[i * 5 + 2] & 0xFF & 0xF0) == 0xF0) {
                //no sensor
                myData.add(999.0);
            } else {
                // Humidity is two BCD digits with no sign or fraction, so 0x45 gives 45.0.
                myData.add((double) (((((sensorData[i * 5 + 2] & 0xFF & 0xF0) >> 4) & 0xFF) * 10) + (sensorData[i * 5 + 2] & 0xFF & 0xF)));
            }

            //check first Data Byte
            int thirdByte = sensorData[i * 5 + 3];
            // The probe temperature in bytes 3 and 4 of the group is decoded the same way as the
            // temperature in bytes 0 and 1.
            if ((thirdByte & 0xFF & 0xF0) == 0xF0) {
                //no sensor
                myData.add(999.0);
            } else if ((thirdByte & 0xFF & 0xE0) == 0xE0) {
                myData.add(500.0);
            } else if ((thirdByte & 0xFF & 0xD0) == 0xD0) {
                myData.add(-500.0);
            } else {
                double convData;
                boolean positive;
                //check sign
                if ((thirdByte & 0xFF & 0x80) == 0x80) {
                    thirdByte -= 0x80;
                    convData = thirdByte;
                    positive = false;
                } else {
                    convData = thirdByte >> 4 & 0xFF;
                    positive = true;
                }
                if (!positive) {
                    convData = ((sensorData[i * 5 + 3] & 0xFF & 0xF0) - 0x80) >> 4;
                }

                double convTemperature = convData * 100.0
                        + (sensorData[i * 5 + 3] & 0xFF & 0xF) * 10.0
                        + ((((sensorData[i * 5 + 4] & 0xFF & 0xF0) >> 4) & 0xFF) * 10.0
                        + (sensorData[i * 5 + 4] & 0xFF & 0xF)) / 10.0;
                if (!positive) {
                    convTemperature *= -1.0;
                }
                myData.add(convTemperature);
            }
        }

        for (int i = 0; i <= myData.size() - 1; i++) {
            Log.i("fun", String.format("data array at %d = %.1f", i, myData.get(i)));
        }
        // Group 0 supplies the current readings. Groups 1 and 2 fill the A and B values, which are
        // passed on either side of the current value in each triple of the constructor.
        float temperature = (myData.get(0).floatValue());
        float humidity = (myData.get(1).floatValue());
        float probeTemperature = (myData.get(2).floatValue());
        float temperatureA = (myData.get(3).floatValue());
        float humidityA = (myData.get(4).floatValue());
        float probeTemperatureA = (myData.get(5).floatValue());
        float temperatureB = (myData.get(6).floatValue());
        float humidityB = (myData.get(7).floatValue());
        float probeTemperatureB = (myData.get(8).floatValue());

        // When both indoor values carry the no-sensor marker, the probe is marked missing too,
        // with 999.9.
        if ((temperature > 900) && (humidity) > 900) {
            probeTemperature = 999.9f;
        }
        // A temperature at or below -500 together with a humidity of 99 or more is treated as no
        // sensor. Example: a D marker byte with humidity byte 0x99 sets all three current values
        // to the no-sensor values.
        if ((temperature <= (-500)) && (humidity >= 99)) {
            temperature = 999.9f;
            probeTemperature = 999.9f;
            humidity = 999.0f;
        }

        // The humidities are truncated to int for the constructor, and the second argument is
        // null.
        SensorDevice protoSensor = new SensorDevice(
                getResources().getString(R.string.Thermo_Hygrometer),
                null,
                bluetoothUuidString,
                temperatureA,
                temperature,
                temperatureB,
                (int) humidityA,
                (int) humidity,
                (int) humidityB,
                probeTemperatureA,
                probeTemperature,
                probeTemperatureB,
                new Date()
        );

        // Stays 0 when the devices list is null.
        int foundDeviceIndex = 0;

        if (DeviceStore.getInstance().getDevices() != null) {
            Log.i("fun", "getScannedDeviceArray() !=null");
            if (DeviceStore.getInstance().getDevices().size() != 0) {
                Log.i("fun", "getScannedDeviceArray().size()!=0");
                SensorDevice sensorAtIndex;
                boolean duplicatedSensor = false;
                for (int i = 0; i < DeviceStore.getInstance().getDevices().size(); ++i) {
                    sensorAtIndex = DeviceStore.getInstance().getDevices().get(i);
                    // A device already in the list keeps its entry, name and orders. Only its
                    // readings and time are refreshed through update, and no photo is loaded for
                    // it.
                    if (sensorAtIndex.getDeviceUuid().equals(protoSensor.getDeviceUuid())) {
                        Log.i("fun", "duplicated true");
                        sensorAtIndex.update(protoSensor.getIndoorTemperatureMax(), protoSensor.getIndoorTemperature(), protoSensor.getIndoorTemperatureMin(), protoSensor.getIndoorHumidityMax(), protoSensor.getIndoorHumidity(), protoSensor.getIndoorHumidityMin(), protoSensor.getProbeTemperatureMax(), protoSensor.getProbeTemperature(), protoSensor.getProbeTemperatureMin(), new Date());
                        duplicatedSensor = true;
                        foundDeviceIndex = i;
                        break;
                    }
                }
                // New devices get display, group and section order 1. Each add to the devices list
                // is paired with an add to the photos list, so index i of both lists refers to the
                // same device.
                if (duplicatedSensor == false) {
                    Log.i("fun", "duplicated false");
                    if (DeviceStore.getInstance().getSavedDevices().size() == 0) {
                        Log.i("fun", "getSavedDeviceArray().size()==0");
                        protoSensor.setDisplayOrder(1);
                        protoSensor.setGroupOrder(1);
                        protoSensor.setSectionOrder(1);
                        Bitmap sensorPhoto = loadDevicePhoto(protoSensor.getDeviceUuid());
                        DeviceStore.getInstance().getPhotos().add(sensorPhoto);
                        DeviceStore.getInstance().getDevices().add(protoSensor);
                        foundDeviceIndex = DeviceStore.getInstance().getDevices().size() - 1;

                        if (foundDeviceIndex < 0) {
                            foundDeviceIndex = 0;
                        }
                    } else {
                        Log.i("fun", "getSavedDeviceArray().size()!=0");
                        SensorDevice deviceSaved;
                        for (int i = 0; i < DeviceStore.getInstance().getSavedDevices().size(); ++i) {
                            deviceSaved = DeviceStore.getInstance().getSavedDevices().get(i);
                            // A UUID found among the saved devices brings back its saved name;
                            // every other field comes from the packet.
                            if (deviceSaved.getDeviceUuid().equals(protoSensor.getDeviceUuid())) {
                                Log.i("fun", "duplicated true");
                                duplicatedSensor = true;
                                protoSensor.setDeviceName(deviceSaved.getDeviceName());

                                DeviceStore.getInstance().getDevices().add(protoSensor);

                                Bitmap sensorPhoto = loadDevicePhoto(protoSensor.getDeviceUuid());
                                DeviceStore.getInstance().getPhotos().add(sensorPhoto);

                                foundDeviceIndex = DeviceStore.getInstance().getDevices().size() - 1;


                                if (foundDeviceIndex < 0) {
                                    foundDeviceIndex = 0;
                                }
                                protoSensor.setDisplayOrder(1);
                                protoSensor.setGroupOrder(1);
                                protoSensor.setSectionOrder(1);
                                break;
                            }
                        }
                        if (duplicatedSensor == false) {
                            Log.i("fun", "duplicated false");
                            protoSensor.setDisplayOrder(1);
                            protoSensor.setGroupOrder(1);
                            protoSensor.setSectionOrder(1);
                            DeviceStore.getInstance().getDevices().add(protoSensor);
                            foundDeviceIndex = DeviceStore.getInstance().getDevices().size() - 1;

                            if (foundDeviceIndex < 0) {
                                foundDeviceIndex = 0;
                            }
                            Bitmap sensorPhoto = loadDevicePhoto(protoSensor.getDeviceUuid());
                            DeviceStore.getInstance().getPhotos().add(sensorPhoto);
                        }
                    }
                }
            } else {
                // The devices list is empty at this point, for example right after onResume or
                // STATE_ON cleared it.
                Log.i("fun", "getScannedDeviceArray().size()==0");
                if (DeviceStore.getInstance().getSavedDevices().size() != 0) {
                    Log.i("fun", "getSavedDeviceArray().size()!=0");
                    SensorDevice deviceSaved;
                    boolean duplicatedSensor = false;
                    for (int i = 0; i < DeviceStore.getInstance().getSavedDevices().size(); ++i) {
                        deviceSaved = DeviceStore.getInstance().getSavedDevices().get(i);
                        if (deviceSaved.getDeviceUuid().equals(protoSensor.getDeviceUuid())) {
                            duplicatedSensor = true;
                            protoSensor.setDeviceName(deviceSaved.getDeviceName());
                            protoSensor.setDisplayOrder(1);
                            protoSensor.setGroupOrder(1);
                            protoSensor.setSectionOrder(1);
                            Bitmap sensorPhoto = loadDevicePhoto(protoSensor.getDeviceUuid());
                            DeviceStore.getInstance().getPhotos().add(sensorPhoto);
                            DeviceStore.getInstance().getDevices().add(protoSensor);
                            foundDeviceIndex = DeviceStore.getInstance().getDevices().size() - 1;
                            if (foundDeviceIndex < 0) {
                                foundDeviceIndex = 0;
                            }
                            break;
                        }
                    }
                    if (duplicatedSensor == false) {
                        protoSensor.setDisplayOrder(1);
                        protoSensor.setGroupOrder(1);
                        protoSensor.setSectionOrder(1);
                        // This branch stores the device through setDevice and setPhoto rather than
                        // add, and the photo is looked up with a null name.
                        DeviceStore.getInstance().setDevice(protoSensor);
                        Bitmap sensorPhoto = loadDevicePhoto(null);
                        DeviceStore.getInstance().setPhoto(sensorPhoto);
                        foundDeviceIndex = DeviceStore.getInstance().getDevices().size() - 1;
                        if (foundDeviceIndex < 0) {
                            foundDeviceIndex = 0;
                        }
                    }
                } else {
                    Log.i("fun", "getSavedDeviceArray().size()==0");
                    protoSensor.setDisplayOrder(1);
                    protoSensor.setGroupOrder(1);
                    protoSensor.setSectionOrder(1);
                    DeviceStore.getInstance().getDevices().add(protoSensor);
                    Bitmap sensorPhoto = loadDevicePhoto(null);
                    DeviceStore.getInstance().getPhotos().add(sensorPhoto);
                    foundDeviceIndex = DeviceStore.getInstance().getDevices().size() - 1;
                    if (foundDeviceIndex < 0) {
                        foundDeviceIndex = 0;
                    }
                }
            }
        }
        logScannedDevices();
        logSavedDevices();
        return foundDeviceIndex;
    }

    /**
     * Removes the alert fragment and nulls the field, so onProbeTemperatureSelected builds a new
     * one next time. When the field is already null, a new instance is created only so that remove
     * has an argument.
     */
    @Override
    public void onClosed() {
        fragmentManager = getFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();

        if (alertFragment == null) {
            alertFragment = new AlertFragment();
        }
        fragmentTransaction.setCustomAnimations(R.animator.fragment_slide_left_enter, R.animator.fragment_slide_right_exit);
        fragmentTransaction.remove(alertFragment);

        fragmentTransaction.commit();
        alertFragment = null;
        deviceAdapter.notifyDataSetChanged();
    }

    /**
     * Same steps as showDevicePhotoFragment, but the fragment is created with first argument 1 and
     * the store is flagged for refresh.
     */
    @Override
    public void onPhotoClick(int deviceIndex) {
        fragmentManager = getFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();

        if (devicePhotoFragment == null) {
            devicePhotoFragment = DevicePhotoFragment.newInstance(1, deviceIndex);
        }
        if (!devicePhotoFragment.isAdded()){
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            fragmentTransaction.add(R.id.main_page, devicePhotoFragment, "devicePhotoFragment");
        }

        fragmentTransaction.commit();
        DeviceStore.getInstance().setNeedsRefresh(true);
    }

    /**
     * Closes the details view. Nulling detailsFragment also stops updateLabels from pushing
     * readings to it.
     */
    @Override
    public void onBackHome() {
        fragmentManager = getFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();

        if (detailsFragment == null) {
            detailsFragment = DetailsFragment.newInstance(0, 0);
        }

        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
        fragmentTransaction.remove(detailsFragment);

        fragmentTransaction.commit();
        detailsFragment = null;
        deviceAdapter.notifyDataSetChanged();
    }

    /**
     * Closes the photo fragment, then tells an open device-info fragment to reload the photo for
     * the given index.
     */
    @Override
    public void backToDevice(int index) {
        fragmentManager = getFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();

        if (devicePhotoFragment == null) {
            devicePhotoFragment = new DevicePhotoFragment();
        }
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
        fragmentTransaction.remove(devicePhotoFragment);

        fragmentTransaction.commit();
        devicePhotoFragment = null;

        deviceAdapter.notifyDataSetChanged();

        if (deviceInfoFragment != null) {
            deviceInfoFragment.updatePhoto(index);
        }
    }

    /**
     * Closes the device-info fragment after it saves, then redraws the list so the saved changes
     * show.
     */
    @Override
    public void onSaved() {

        fragmentManager = getFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();

        if (deviceInfoFragment == null) {
            deviceInfoFragment = new DeviceInfoFragment();
        }
        fragmentTransaction.setCustomAnimations(R.animator.fragment_slide_left_enter, R.animator.fragment_slide_right_exit);
        fragmentTransaction.remove(deviceInfoFragment);

        fragmentTransaction.commit();
        deviceInfoFragment = null;

        deviceAdapter.notifyDataSetChanged();
    }

    /**
     * Lets the fragments check and request storage access through this activity. A grant comes
     * back in onRequestPermissionsResult, which calls pickPhoto on the open photo fragment.
     */
    @Override
    public boolean hasStoragePermission() {

        return checkReadStoragePermission();
    }

    @Override
    public void requestStoragePermission() {
        requestReadStoragePermission();
    }

    /**
     * Same removal steps as onClosed, applied to the settings fragment.
     */
    @Override
    public void onSettingsClosed() {
        fragmentManager = getFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();

        if (settingsFragment == null) {
            settingsFragment = new SettingsFragment();
        }
        fragmentTransaction.setCustomAnimations(R.animator.fragment_slide_left_enter, R.animator.fragment_slide_right_exit);
        fragmentTransaction.remove(settingsFragment);

        fragmentTransaction.commit();
        settingsFragment = null;
        deviceAdapter.notifyDataSetChanged();

    }

    /**
     * Opens the alert fragment over the list. While the field is set, onResume calls its refresh.
     */
    @Override
    public void onProbeTemperatureSelected() {

        fragmentManager = getFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();

        if (alertFragment == null) {
            alertFragment = new AlertFragment();
        }
        if (!alertFragment.isAdded()){
            fragmentTransaction.setCustomAnimations(R.animator.fragment_slide_left_enter, R.animator.fragment_slide_right_exit);
            fragmentTransaction.add(R.id.main_page, alertFragment, "alertFragment");
        }
        fragmentTransaction.commit();
        DeviceStore.getInstance().setNeedsRefresh(true);
    }

    /**
     * Logging helpers; parseSensorData calls both before and after each merge.
     */
    public void logScannedDevices() {
        Log.i("fun", "print scannedDeviceArray array saved1");
        for (int i = 0; i < DeviceStore.getInstance().getDevices().size(); ++i) {
            SensorDevice deviceAtIndex = DeviceStore.getInstance().getDevices().get(i);
            Log.i("fun", String.format(Locale.US, "deviceName at index %d = %s", i, deviceAtIndex.getDeviceName()));
            Log.i("fun", String.format(Locale.US, "deviceUUID at index %d = %s", i, deviceAtIndex.getDeviceUuid()));
            Log.i("fun", String.format(Locale.US, "devicePhotoPath at index %d = %s", i, deviceAtIndex.getDevicePhotoPath()));
            Log.i("fun", String.format(Locale.US, "indoor temperature at index %d = %s", i, deviceAtIndex.getIndoorTemperature()));
            Log.i("fun", String.format(Locale.US, "indoor humidity at index %d = %s", i, deviceAtIndex.getIndoorHumidity()));
            Log.i("fun", String.format(Locale.US, "outdoor humidity at index %d = %s", i, deviceAtIndex.getProbeTemperature()));
        }
    }

    public void logSavedDevices() {
        Log.i("fun", "print savedDeviceArray array saved1");
        for (int i = 0; i < DeviceStore.getInstance().getSavedDevices().size(); ++i) {
            SensorDevice deviceAtIndex = DeviceStore.getInstance().getSavedDevices().get(i);
            Log.i("fun", "deviceName at index " + i + deviceAtIndex.getDeviceName());
            Log.i("fun", "deviceUUID at index " + i + deviceAtIndex.getDeviceUuid());
            Log.i("fun", "devicePhotoPath at index " + i + deviceAtIndex.getDevicePhotoPath());
        }
    }

    /**
     * Requests coarse location with request code 6, and only when it is not yet granted. Below API
     * level M nothing is requested.
     */
    private void requestLocationPermission()
    {
        Log.i("permission","makeLocationPermission");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Log.i("permission","requesting location permission");
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 6);
            }
        } else {
            Log.i("permission","don't need to makeLocationPermission");
        }
    }

    /**
     * Requests storage with request code 464, and only when it is not yet granted.
     */
    public void requestReadStoragePermission()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                Log.i("permission","requesting READ_EXTERNAL_STORAGE permission");
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 464);
            }
        } else {
            Log.i("permission","don't need to READ_EXTERNAL_STORAGE");
        }
    }

    /**
     * Scanning needs both an enabled adapter and location access. This check guards the scan
     * starts from the service, Bluetooth, permission and resume callbacks.
     */
    private boolean isAllPermissionGranted()
    {
        Log.i("permission","isAllPermissionGranted?");
        return isBluetoothEnabled() && isLocationPermissionGranted();
    }

    /**
     * Bluetooth is handled first; location is asked for only once Bluetooth is on.
     */
    private void askNecessaryPermission() {
        Log.i("permission","askNecessaryPermission");
        if (isBluetoothEnabled()) {

            if (!isLocationPermissionGranted()) {
                requestLocationPermission();
            }

        } else {
            askEnableBluetooth();
        }
    }
    private boolean isLocationPermissionGranted()
    {
        Log.i("permission","isLocationPermissionGranted?");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(this.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                Log.i("permission", "location permission granted 1");
                return true;
            } else {
                Log.i("permission", "location permission not granted 1");
                return false;
            }
        } else {
            Log.i("permission", "location permission not used");
            return true;
        }
    }

    /**
     * True only between onServiceConnected and onServiceDisconnected.
     */
    private boolean isServiceReady() {
        return serviceBound && bluetoothService != null;
    }

    /**
     * Sends the same enable request as enableBluetooth; askNecessaryPermission uses this one.
     */
    private void askEnableBluetooth() {
        if (bluetoothAdapter == null) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        if (bluetoothAdapter == null) {

        }
        if (!bluetoothAdapter.isEnabled()) {

            Log.i("permission","asking to enable bluetooth");
            Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBTIntent, 1043548);
        }
    }

    /**
     * Starting the scan is what produces the state, because the service's startScan returns it.
     * CANNOT_SCAN is returned when the service is not ready.
     */
    private BluetoothLeService.ScanState getScanState() {
        if(isServiceReady()) {
            return bluetoothService.startScan();
        }
        return BluetoothLeService.ScanState.CANNOT_SCAN;
    }

    /**
     * Acts only when the service is ready. In the background it also raises resumeScanPending.
     */
    private void stopBleScanning() {
         if (isServiceReady())  {
             bluetoothService.stopScan();
             if (inBackground) {
                 resumeScanPending = true;
             }
         }
    }

    /**
     * When the HasLaunchedOnce2 flag is true, the unit and alert settings are overwritten with
     * defaults before loading: cOrF becomes 1 for a US locale and 0 otherwise, both alerts are
     * switched off, and the limits become -50 and 120.
     */
    private void initPreferences() {
        SharedPreferences savedData = getApplicationContext().getSharedPreferences("defaultData", MODE_PRIVATE);
        SharedPreferences.Editor editorDefaultData = savedData.edit();

        boolean hasLaunchedOnce = savedData.getBoolean("HasLaunchedOnce2", false);

        if (hasLaunchedOnce) {
            if ((this.getResources().getConfiguration().locale.getCountry().equals("US"))) {
                editorDefaultData.putInt("cOrF", 1);
            } else {
                editorDefaultData.putInt("cOrF", 0);
            }

            editorDefaultData.putInt("lowAlertOnOff", 0);
            editorDefaultData.putInt("highAlertOnOff", 0);
            editorDefaultData.putInt("lowAlertValue", -50);
            editorDefaultData.putInt("highAlertValue", 120);
            editorDefaultData.commit();
        }

        loadPreferences();
        logSavedDevices();
    }

    /**
     * Handles the enable-Bluetooth request. On success with all permissions already in place
     * nothing happens here, because the STATE_ON broadcast starts the scan. Otherwise the switch
     * is checked if Bluetooth is on and location is requested. On refusal the store is cleared and
     * the off layout shown.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1043548) {

            if (resultCode == RESULT_OK) {

                if(!isAllPermissionGranted()) {
                    if(isBluetoothEnabled()){
                        bluetoothSwitch.setChecked(true);
                    }
                    askNecessaryPermission();
                }
            } else {
                DeviceStore.getInstance().getDevices().clear();
                DeviceStore.getInstance().getPhotos().clear();
                showBluetoothOffState();
            }
        }

    }

    /**
     * Back asks for confirmation instead of leaving: Exit finishes the activity, and No only
     * closes the dialog.
     */
    @Override
    public void onBackPressed() {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(getResources().getString(R.string.Press_Exit_to_exit_the_app))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.Exit), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.No), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();

        }

        dialog = dialogBuilder.create();
        dialog.show();

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED);
    }

    /**
     * Sets up the animations, views and listeners, binds the service and registers both receivers,
     * then loads the preferences and creates the handlers that the later service and broadcast
     * callbacks post to.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        removeAllFragments();

        // Alpha goes from 0 to 1 over 500 ms and then reverses, forever, which produces the blink.
        blinkAnimation = new AlphaAnimation(0.0f, 1.0f);
        blinkAnimation.setDuration(500); //You can manage the blinking time with this parameter
        blinkAnimation.setStartOffset(20);
        blinkAnimation.setRepeatMode(Animation.REVERSE);
        blinkAnimation.setRepeatCount(Animation.INFINITE);
        fadeAnimation = new AlphaAnimation(0.0f, 1.0f);
        fadeAnimation.setDuration(2000);
        fadeAnimation.setStartOffset(20);

        fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Reads selectedDevice, so that field must be non-null when the fade starts.
                animating = true;
                SensorDevice device;

                for (int i = 0; i < DeviceStore.getInstance().getDevices().size(); ++i) {

                    device = DeviceStore.getInstance().getDevices().get(i);
                    if (device.getDeviceUuid().equals(selectedDevice.getDeviceUuid())) {
                        device.setAnimating(true);
                    }

                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                animating = false;
                SensorDevice device;

                for (int i = 0; i < DeviceStore.getInstance().getDevices().size(); ++i) {

                    device = DeviceStore.getInstance().getDevices().get(i);
                    if (device.getDeviceUuid().equals(selectedDevice.getDeviceUuid())) {
                        device.setAnimating(false);
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        listView = (ListView) findViewById(R.id.main_listView);
        scrollDownButton = (ImageView) findViewById(R.id.main_scrolldownbutton);

        scrollDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Scrolls toward position size * 3, which is the row count, so the last device's
                // rows come into view.
                listView.smoothScrollToPosition(DeviceStore.getInstance().getDevices().size() * 3);
            }
        });

        bluetoothOnOffLayout = (RelativeLayout) findViewById(R.id.bluetooth_onoff_layout);
        bluetoothSwitch = (Switch) findViewById(R.id.bluetooth_switch);
        bluetoothSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Only switching on does anything here; showBluetoothOffState unchecks the switch
                // without triggering a request.
                if (isChecked) {
                    // The toggle is enabled
                    enableBluetooth();
                }
            }
        });
        bluetoothOffText = (TextView) findViewById(R.id.bluetooth_isOff);
        setButton = (ImageButton) findViewById(R.id.setButton);

        setButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSettingsFragment();

            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override

            public void onScroll(AbsListView view,
                                 int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Applies the same visibility rule as updateLabels again on every scroll event.
                if (DeviceStore.getInstance().getDevices().size() > 1) {
                    //scroll down button can show

                    if (isBottomSectionVisible()) {

                        //bottom section visible, no need show scroll down button
                        scrollDownButton.setVisibility(View.INVISIBLE);
                    } else {
                        //bottom section not visible, show down button
                        scrollDownButton.setVisibility(View.VISIBLE);
                    }
                }

            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) {
                    Log.i("a", "scrolling stopped...");
                }
            }
        });

        // The adapter reads DeviceStore directly, so notifyDataSetChanged is all that is needed
        // after the store changes.
        deviceAdapter = new DeviceAdapter(this);
        listView.setAdapter(deviceAdapter);

        loadingIcon = (ProgressBar)findViewById(R.id.main_loadingIcon);
        deviceList = new ArrayList<SensorDevice>();
        final Intent serviceIntent = new Intent(this, BluetoothLeService.class);
        // BIND_AUTO_CREATE starts the service if it is not running, and onServiceConnected later
        // starts scanning.
        bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
        Log.i("scan","binding to service");
        registerReceiver(bluetoothStateReceiver, createStateChangedFilter());
        registerReceiver(dataReceiver, createDataFilter());

        loadingIcon.setVisibility(View.INVISIBLE);
        listView.setVisibility(View.INVISIBLE);
        bluetoothOnOffLayout.setVisibility(View.INVISIBLE);
        scrollDownButton.setVisibility(View.INVISIBLE);

        // Preferences are loaded before the first refresh reads the alert settings.
        initPreferences();

        updateHandler = new Handler();
        scanHandler = new Handler();
        bluetoothOnHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Cancels every pending task and the running scan before unbinding. The unbind happens only
     * when the service is ready, and both receivers registered in onCreate are removed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i("scan","on onDestroy");
        stopBluetoothOnScan();
        stopScanTask();

        stopBleScanning();
        stopUpdateLoop();

        if (isServiceReady() && bluetoothService!=null) {
            unbindService(serviceConnection);
        }
        unregisterReceiver(bluetoothStateReceiver);
        unregisterReceiver(dataReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i("scan","on pause");

    }

    /**
     * Both request codes follow the same rule for each permission. If a rationale may be shown,
     * the rationale dialog appears. If the permission is granted, the flow continues. If it is
     * denied with no rationale allowed, the never-ask dialog points to the app settings.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            for (String perm : permissions){
                if (requestCode == 6) {
                    if (shouldShowRequestPermissionRationale(perm)) {
                        Log.i("permission", "denied" + perm);
                        showLocationRationaleDialog();
                    } else {
                        if (checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED) {
                            Log.i("permission", "allowed" + perm);
                            // Granting location restarts scanning the same way bluetoothOnRunnable
                            // does, with the mode chosen by inBackground.
                            if(isAllPermissionGranted()) {
                                stopBleScanning();
                                stopScanTask();
                                if (inBackground) {
                                    Log.i("scan", "BluetoothAdapter.STATE_ON in background");
                                    restartScanInBackground=true;
                                    showScanningState();
                                    startScan();
                                    setScanMode(5);
                                } else {
                                    restartScanInBackground=false;
                                    showScanningState();
                                    startScan();
                                    setScanMode(0);
                                }
                            } else {
                                if(!isBluetoothEnabled()){
                                    showBluetoothOffState();
                                }

                            }
                        } else {
                            //set to never ask again
                            Log.i("permission", "set to never ask again" + perm);
                            showLocationNeverAskDialog();
                        }
                    }
                } else if (requestCode == 464) {
                    if (shouldShowRequestPermissionRationale(perm)) {
                        Log.i("permission", "denied" + perm);
                        showStorageRationaleDialog();
                    } else {
                        if (checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED) {
                            Log.i("permission", "allowed" + perm);
                            // A storage grant resumes the photo pick in the open photo fragment.
                            if(devicePhotoFragment!=null){
                                devicePhotoFragment.pickPhoto();
                            }
                        } else {
                            //set to never ask again
                            Log.i("permission", "set to never ask again" + perm);
                            showStorageNeverAskDialog();
                        }
                    }
                }
            }
        }

    }

    /**
     * Starts each foreground session from an empty device list. It reloads preferences, restarts
     * the refresh loop and puts the service back in scan mode 0. The scan chain is restarted when
     * a background restart was recorded, when the service is not scanning and no Bluetooth-on
     * restart is pending, and on every resume below API level N.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.i("scan","on Resume");
        inBackground = false;
        // Clearing both lists together keeps them index-aligned; entries come back as packets
        // arrive.
        DeviceStore.getInstance().getDevices().clear();
        DeviceStore.getInstance().getPhotos().clear();
        loadPreferences();
        if (restartScanInBackground) {
            Log.i("scan", "on Resume, hasRestartedScanInBk");
            if (isAllPermissionGranted()) {
                stopScanTask();
                stopBleScanning();
                startScan();
            }
        } else {
            Log.i("scan", "on Resume, has not RestartedScanInBk");
            if(scanSuspended) {
            }
        }
        stopUpdateLoop();
        startUpdateLoop();
        if (isServiceReady() && bluetoothService!=null) {
            // resetScanner and mode 0 are applied before the checks below decide whether to
            // restart the scan.
            bluetoothService.resetScanner();
            bluetoothService.setScanMode(0);
        }

        if (isAllPermissionGranted()) {

            if (isServiceReady() && bluetoothService!=null) {
                if (bluetoothService.isScanning() == true) {
                    Log.i("scan", "on Resume, check it is scanning");
                    showScanningState();
                } else {
                    // A true scanRequested means bluetoothOnRunnable is about to restart the scan,
                    // so it is not also started here.
                    if (scanRequested == false) {
                        Log.i("scan", "on Resume, check it is not scanning");
                        stopScanTask();
                        stopBleScanning();
                        startScan();
                        showScanningState();
                    }
                }
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                Log.i("scan", "on Resume, below 5.0 Lolipop re-scanning");
                stopScanTask();
                stopBleScanning();
                startScan();
                showScanningState();
            }
        } else {
            if (isBluetoothEnabled()) {
                bluetoothSwitch.setChecked(true);
            }
        }
        // Cleared after use, so a later resume restarts the scan only if a new background restart
        // is recorded.
        restartScanInBackground = false;
        scrollDownButton.setVisibility(View.INVISIBLE);
        if(alertFragment!=null) {
            alertFragment.refresh();
        }
    }

    /**
     * While location is missing, the rationale dialog is shown on every start; its OK button
     * requests the permission.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Log.i("fun","on Start");
        inBackground = false;
        if(serviceBound) {
        }

        if (!isAllPermissionGranted()) {
            if(isBluetoothEnabled()){
            }
            if(!isLocationPermissionGranted()) {
                showLocationRationaleDialog();
            }
        }

    }

    /**
     * Leaving the foreground stops the refresh loop, empties the device and photo lists, switches
     * the service to scan mode 5 and saves the settings. The scan chain on scanHandler is left
     * running.
     */
    @Override
    protected void onStop() {
        super.onStop();
        Log.i("scan","on Stop");
        inBackground = true;
        restartScanInBackground=false;
        stopUpdateLoop();
        DeviceStore.getInstance().getDevices().clear();
        DeviceStore.getInstance().getPhotos().clear();
        if (isServiceReady() && bluetoothService!=null) {
            bluetoothService.setScanMode(5);
        }
        savePreferences();
    }

    /**
     * Each holder caches the child views of one row type, so getView looks them up only when it
     * inflates a new row.
     */
    private static class ProbeRowHolder {

        ProbeCircleLayout probeCircle;
        TextView valueText, degreeText, highAlertValue, lowAlertValue;
        ImageView highAlertIcon, lowAlertIcon, tempIcon2, tempIcon;
    }

    private static class DataRowHolder {

        TemperatureCircleLayout tempCircle;
        HumidityCircleLayout humCircle;
        TextView tempValue, tempDegree, humValue, humDegree;
    }

    private static class HeaderRowHolder {

        // data holder in head row
        TextView title;
        ImageView deviceIcon;
        TextView updateTime;
        ImageButton rightArrow;
        ImageView noSensorIcon;
    }

    /**
     * Shows each device in DeviceStore as three rows: a header, an indoor temperature and humidity
     * row, and a probe row. Row position p belongs to device p / 3 and has view type p % 3; for
     * example, position 7 is the data row of device 2.
     */
    public class DeviceAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public DeviceAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        /**
         * Three view types make the list recycle each row kind only into rows of the same kind, so
         * the holder cast in getView always matches the row.
         */
        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            int type = 0;
            if (position % 3 == 0) {
                // The first item in each group
                type = 0; // Header
            } else if (position % 3 == 1) {
                type = 1; // Data row 0
            } else if (position % 3 == 2) {
                type = 2; // Row 1
            }
            return type;
        }

        @Override
        public int getCount() {
            // Three rows per device, so two devices give six rows.
            return DeviceStore.getInstance().getDevices().size() * 3;
        }

        @Override
        public Object getItem(int position) {
            int index = position / 3;
            return DeviceStore.getInstance().getDevices().get(index);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View view;
            int type = getItemViewType(position);
            DataRowHolder holderDataRow;
            ProbeRowHolder holderProbe;
            HeaderRowHolder holderHeaderRow;

            SensorDevice deviceAtIndex = (SensorDevice) getItem(position);
            // Assigned before the switch, so binding any row kind updates it.
            selectedDevice = deviceAtIndex;

            switch (type) {
                case 0:
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.home_row1, null);

                        holderHeaderRow = new HeaderRowHolder();

                        holderHeaderRow.title = (TextView) convertView.findViewById(R.id.home_row1_title);
                        holderHeaderRow.deviceIcon = (ImageView) convertView.findViewById(R.id.device_info_iv);
                        holderHeaderRow.updateTime = (TextView) convertView.findViewById(R.id.home_row1_updatetime);
                        holderHeaderRow.rightArrow = (ImageButton) convertView.findViewById(R.id.home_row1_rightArrow);
                        holderHeaderRow.noSensorIcon = (ImageView)convertView.findViewById(R.id.imageView4);
                        convertView.setTag(holderHeaderRow);
                    } else {
                        holderHeaderRow = (HeaderRowHolder) convertView.getTag();
                    }
                    holderHeaderRow.title.setText(deviceAtIndex.getDeviceName());
                    if (deviceAtIndex.getUpdateTime() != null) {

                        holderHeaderRow.updateTime.setText(
                                String.format(
                                        Locale.getDefault(),
                                        "%s: %s",
                                        getResources().getString(R.string.Update_time),
                                        DateFormat.getTimeInstance(DateFormat.MEDIUM, Locale.getDefault()).format(deviceAtIndex.getUpdateTime())
                                )
                        );
                    }
                    // The header listeners are set on every bind, so they capture the current
                    // position even when the view is recycled.
                    holderHeaderRow.rightArrow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showDeviceInfoFragment(position / 3);

                        }
                    });

                    // Relies on the photos list being index-aligned with the devices list.
                    holderHeaderRow.deviceIcon.setImageBitmap(DeviceStore.getInstance().getPhotos().get(position / 3));
                    holderHeaderRow.deviceIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showDevicePhotoFragment(position / 3);
                        }
                    });
                    // Both indoor values above 900 mean no sensor, which shows the no-sensor icon.
                    if((deviceAtIndex.getIndoorTemperature()>900)&&(deviceAtIndex.getIndoorHumidity()>900)) {
                        holderHeaderRow.noSensorIcon.setVisibility(View.VISIBLE);
                    } else  {
                        holderHeaderRow.noSensorIcon.setVisibility(View.INVISIBLE);
                    }
                    view = convertView;
                    break;

                case 1:
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.home_row_data0, null);

                        holderDataRow = new DataRowHolder();

                        holderDataRow.tempCircle = (TemperatureCircleLayout) convertView.findViewById(R.id.home_row0_data_tempCircleLayout);
                        holderDataRow.humCircle = (HumidityCircleLayout) convertView.findViewById(R.id.home_row0_data_humCircleLayout);
                        holderDataRow.tempValue = (TextView) convertView.findViewById(R.id.home_row0_data_tempValue);
                        holderDataRow.tempDegree = (TextView) convertView.findViewById(R.id.home_row0_data_tempDegree);
                        holderDataRow.humValue = (TextView) convertView.findViewById(R.id.home_row0_data_humValue);
                        holderDataRow.humDegree = (TextView) convertView.findViewById(R.id.home_row0_data_humDegree);

                        // Circle listeners are attached only when a row is inflated. Instead of
                        // capturing a position, they ask the ListView for the row view's position
                        // at tap time, which stays correct after recycling.
                        holderDataRow.tempCircle.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // the row view is the circle's grandparent
                                View parent = (View) v.getParent().getParent();
                                final ListView listView = (ListView) parent.getParent();
                                final int position = listView.getPositionForView(parent);
                                selectedIndex = position / 3;
                                lastTapTime = new Date();
                                // The tap handlers pass detail type 1 for the temperature circle,
                                // 2 for humidity and 3 for the probe.
                                showDetailsFragment(1, selectedIndex);
                            }
                        });

                        holderDataRow.humCircle.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // the row view is the circle's grandparent
                                View parent = (View) v.getParent().getParent();
                                final ListView listView = (ListView) parent.getParent();
                                final int position = listView.getPositionForView(parent);
                                selectedIndex = position / 3;
                                lastTapTime = new Date();
                                showDetailsFragment(2, selectedIndex);
                            }
                        });

                        convertView.setTag(holderDataRow);
                    } else {
                        holderDataRow = (DataRowHolder) convertView.getTag();
                    }

                    // The changed flag from updateLabels lasts one tick. setHasTransientState asks
                    // the list to keep this view while the circle animates.
                    if(deviceAtIndex.isTemperatureChanged()) {
                        holderDataRow.tempCircle.setHasTransientState(true);
                        holderDataRow.tempCircle.animateCircle();
                    }  else {
                        holderDataRow.tempCircle.setHasTransientState(false);
                        holderDataRow.tempCircle.clearAnimation();
                    }
                    if (DeviceStore.getInstance().getCurrentIndex() == 1) {
                        holderDataRow.tempDegree.setText(R.string.degreeF);

                    } else {
                        holderDataRow.tempDegree.setText(R.string.degreeC);
                    }
                    // Above 900 is the no-sensor value and prints dashes; above 400 prints HH_H
                    // and below -400 prints LL_L. Other values are converted to Fahrenheit when
                    // needed and rounded to one decimal: 21.3 gives 70.34, which rounds to 70.3.
                    double tempNumber = deviceAtIndex.getIndoorTemperature();

                    if (tempNumber > 900) {
                        holderDataRow.tempValue.setText("--.-");

                    } else if (tempNumber > 400) {
                        holderDataRow.tempValue.setText(R.string.HH_H);

                    } else if (tempNumber < -400) {
                        holderDataRow.tempValue.setText(R.string.LL_L);

                    } else {
                        if (DeviceStore.getInstance().getCurrentIndex() == 1) {
                            double myConvertedNumber = (tempNumber * 9.0 / 5.0 + 32);

                            myConvertedNumber = Math.round(myConvertedNumber * 10) / 10.0;

                            holderDataRow.tempValue.setText(String.format(Locale.getDefault(), "%.1f", myConvertedNumber));

                        } else {

                            holderDataRow.tempValue.setText(String.format(Locale.getDefault(), "%.1f", tempNumber));

                        }
                    }
                    if(deviceAtIndex.isHumidityChanged()) {
                        holderDataRow.humCircle.setHasTransientState(true);
                        holderDataRow.humCircle.animateCircle();
                    } else  {
                        holderDataRow.humCircle.setHasTransientState(false);
                        holderDataRow.humCircle.clearAnimation();
                    }

                    // Humidity uses the same thresholds and prints as a whole number.
                    tempNumber = deviceAtIndex.getIndoorHumidity();

                    if (tempNumber > 900) {
                        holderDataRow.humValue.setText("--.-");

                    } else if (tempNumber > 400) {
                        holderDataRow.humValue.setText(R.string.HH_H);

                    } else if (tempNumber < -400) {
                        holderDataRow.humValue.setText(R.string.LL_L);

                    } else {

                        holderDataRow.humValue.setText(String.format(Locale.getDefault(), "%d", (int) tempNumber));

                    }

                    view = convertView;
                    break;

                case 2:
                    Log.i("damn","getView Start");
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.home_row_data1, null);

                        holderProbe = new ProbeRowHolder();
                        holderProbe.probeCircle = (ProbeCircleLayout) convertView.findViewById(R.id.home_row1_data_tempCircleLayout);
                        holderProbe.tempIcon = (ImageView) convertView.findViewById(R.id.home_row1_data_tempIv);
                        holderProbe.tempIcon2 = (ImageView) convertView.findViewById(R.id.home_row1_data_tempIv2);
                        holderProbe.highAlertIcon = (ImageView) convertView.findViewById(R.id.home_row1_data_highAlertIV);
                        holderProbe.lowAlertIcon = (ImageView) convertView.findViewById(R.id.home_row1_data_lowAlertIV);
                        holderProbe.highAlertValue = (TextView) convertView.findViewById(R.id.home_row1_data_highAlertValue);
                        holderProbe.lowAlertValue = (TextView) convertView.findViewById(R.id.home_row1_data_lowAlertValue);
                        holderProbe.valueText = (TextView) convertView.findViewById(R.id.home_row1_data_tempValue);
                        holderProbe.degreeText = (TextView) convertView.findViewById(R.id.home_row1_data_tempDegree);

                        holderProbe.probeCircle.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // the row view is the circle's grandparent
                                View parent = (View) v.getParent().getParent();
                                final ListView lv = (ListView) parent.getParent();
                                final int position = lv.getPositionForView(parent);
                                selectedIndex = position / 3;
                                lastTapTime = new Date();
                                showDetailsFragment(3, selectedIndex);
                            }
                        });

                        convertView.setTag(holderProbe);
                    } else {
                        holderProbe = (ProbeRowHolder) convertView.getTag();
                    }

                    boolean isHighAlertOn = false;
                    boolean isLowalertOn = false;

                    // The four on/off combinations decide which alert icons, limit texts and unit
                    // view are visible. The two flags record whether any alert is on, for the
                    // value formatting below.
                    if ((DeviceStore.getInstance().getHighAlertOnOff() == 1) && (DeviceStore.getInstance().getLowAlertOnOff() == 1)) {

                        holderProbe.lowAlertIcon.setVisibility(View.VISIBLE);
                        holderProbe.highAlertIcon.setVisibility(View.VISIBLE);
                        holderProbe.degreeText.setVisibility(View.INVISIBLE);
                        holderProbe.highAlertValue.setVisibility(View.VISIBLE);
                        holderProbe.lowAlertValue.setVisibility(View.VISIBLE);
                        holderProbe.valueText.setVisibility(View.VISIBLE);
                        holderProbe.tempIcon.setVisibility(View.INVISIBLE);
                        holderProbe.tempIcon2.setVisibility(View.INVISIBLE);
                        isHighAlertOn = true;
                        isLowalertOn = true;

                    } else if ((DeviceStore.getInstance().getHighAlertOnOff() == 1) && (DeviceStore.getInstance().getLowAlertOnOff() == 0)) {

                        holderProbe.lowAlertIcon.setVisibility(View.INVISIBLE);
                        holderProbe.highAlertIcon.setVisibility(View.VISIBLE);
                        holderProbe.degreeText.setVisibility(View.INVISIBLE);
                        holderProbe.highAlertValue.setVisibility(View.VISIBLE);
                        holderProbe.lowAlertValue.setVisibility(View.INVISIBLE);
                        holderProbe.valueText.setVisibility(View.VISIBLE);
                        holderProbe.tempIcon.setVisibility(View.INVISIBLE);
                        holderProbe.tempIcon2.setVisibility(View. VISIBLE);
                        isHighAlertOn = true;
                        isLowalertOn = false;

                    } else if ((DeviceStore.getInstance().getHighAlertOnOff() == 0) && (DeviceStore.getInstance().getLowAlertOnOff() == 1)) {

                        holderProbe.lowAlertIcon.setVisibility(View.VISIBLE);
                        holderProbe.highAlertIcon.setVisibility(View.INVISIBLE);
                        holderProbe.degreeText.setVisibility(View.INVISIBLE);
                        holderProbe.highAlertValue.setVisibility(View.INVISIBLE);
                        holderProbe.lowAlertValue.setVisibility(View.VISIBLE);
                        holderProbe.valueText.setVisibility(View.VISIBLE);
                        holderProbe.tempIcon.setVisibility(View.VISIBLE);
                        holderProbe.tempIcon2.setVisibility(View.INVISIBLE);
                        isHighAlertOn = false;
                        isLowalertOn = true;

                    } else if ((DeviceStore.getInstance().getHighAlertOnOff() == 0) && (DeviceStore.getInstance().getLowAlertOnOff() == 0)) {

                        holderProbe.lowAlertIcon.setVisibility(View.INVISIBLE);
                        holderProbe.highAlertIcon.setVisibility(View.INVISIBLE);
                        holderProbe.degreeText.setVisibility(View.VISIBLE);
                        holderProbe.highAlertValue.setVisibility(View.INVISIBLE);
                        holderProbe.lowAlertValue.setVisibility(View.INVISIBLE);
                        holderProbe.valueText.setVisibility(View.VISIBLE);
                        holderProbe.tempIcon.setVisibility(View.VISIBLE);
                        holderProbe.tempIcon2.setVisibility(View.INVISIBLE);
                        isHighAlertOn = false;
                        isLowalertOn = false;

                    }

                    if(deviceAtIndex.isProbeTemperatureChanged()) {

                        Log.i("fuck","holderProbe.probeCircle.animateCircle() called" + ", "+ deviceAtIndex.getDeviceUuid());
                        holderProbe.probeCircle.setHasTransientState(true);
                        holderProbe.probeCircle.animateCircle();

                    }  else {
                        holderProbe.probeCircle.setHasTransientState(false);
                        holderProbe.probeCircle.clearAnimation();
                    }

                    tempNumber = deviceAtIndex.getProbeTemperature();
                    if (DeviceStore.getInstance().getCurrentIndex() == 1) {
                        holderProbe.degreeText.setText(R.string.degreeF);
                    } else {
                        holderProbe.degreeText.setText(R.string.degreeC);
                    }

                        if (tempNumber > 900) {
                            holderProbe.valueText.setText("--.-");

                        } else if (tempNumber > 400) {
                            holderProbe.valueText.setText(R.string.HH_H);

                        } else if (tempNumber < -400) {
                            holderProbe.valueText.setText(R.string.LL_L);

                        } else {
                            // With an alert on, the separate unit view is hidden, so
                            // setTemperatureText appends a half-size unit to the number itself.
                            // With both alerts off, the plain number is shown next to the visible
                            // unit view.
                            if (DeviceStore.getInstance().getCurrentIndex() == 1) {
                                double myConvertedNumber = (tempNumber * 9.0 / 5.0 + 32);

                                myConvertedNumber = Math.round(myConvertedNumber*10.0)/10.0;
                                holderProbe.degreeText.setText(R.string.degreeF);
                                if (isHighAlertOn || isLowalertOn) {

                                    setTemperatureText(holderProbe.valueText, (float) myConvertedNumber, 1);
                                } else {
                                    holderProbe.valueText.setText(String.format(Locale.getDefault(), "%.1f", myConvertedNumber));
                                }
                            } else {
                                holderProbe.degreeText.setText(R.string.degreeC);

                                if (isHighAlertOn || isLowalertOn) {
                                    setTemperatureText(holderProbe.valueText, (float) tempNumber, 0);
                                } else {
                                    holderProbe.valueText.setText(String.format(Locale.getDefault(), "%.1f", tempNumber));
                                }
                            }
                        }

                    // The limits are compared with the raw probe value, so they are in the same
                    // unit and converted only for display, rounded to whole degrees: 120 gives
                    // 248.0 and -50 gives -58.0.
                    if (DeviceStore.getInstance().getCurrentIndex() == 1) {
                        holderProbe.highAlertValue.setText(String.format(Locale.getDefault(), "%.1f",
                                (float) Math.round(DeviceStore.getInstance().getHighAlertValue() * 9.0 / 5.0 + 32)));
                        holderProbe.lowAlertValue.setText(String.format(Locale.getDefault(), "%.1f",
                                (float) Math.round(DeviceStore.getInstance().getLowAlertValue() * 9.0 / 5.0 + 32)));
                        holderProbe.degreeText.setText(R.string.degreeF);
                    } else {
                        holderProbe.highAlertValue.setText(String.format(Locale.getDefault(), "%.1f",
                                (float) Math.round(DeviceStore.getInstance().getHighAlertValue())));
                        holderProbe.lowAlertValue.setText(String.format(Locale.getDefault(), "%.1f",
                                (float) Math.round(DeviceStore.getInstance().getLowAlertValue())));
                        holderProbe.degreeText.setText(R.string.degreeC);
                    }

                    // Repeats the alert rule of updateLabels for this row, writing the results
                    // into the activity-wide highAlertActive and lowAlertActive fields.
                    if (deviceAtIndex.getProbeTemperature() > 900) {

                        highAlertActive = false;
                        lowAlertActive = false;

                    } else {

                        if (DeviceStore.getInstance().getHighAlertOnOff() == 1) {
                            if (deviceAtIndex.getProbeTemperature() >= DeviceStore.getInstance().getHighAlertValue()) {
                                highAlertActive = true;
                            } else {
                                highAlertActive = false;
                            }
                        } else {
                            highAlertActive = false;
                        }

                        if (DeviceStore.getInstance().getLowAlertOnOff() == 1) {
                            if (deviceAtIndex.getProbeTemperature() <= DeviceStore.getInstance().getLowAlertValue()) {
                                lowAlertActive = true;
                            } else {
                                lowAlertActive = false;
                            }
                        } else {
                            lowAlertActive = false;
                        }

                    }

                    // The value blinks while either limit is crossed, and each icon blinks only
                    // for its own limit. clearAnimation stops a blink left over from an earlier
                    // binding of a recycled view.
                    if(highAlertActive || lowAlertActive) {
                        holderProbe.valueText.startAnimation(blinkAnimation);
                    }  else {
                        holderProbe.valueText.clearAnimation();
                    }


                    if (lowAlertActive) {
                        holderProbe.lowAlertIcon.startAnimation(blinkAnimation);
                    } else {
                        holderProbe.lowAlertIcon.clearAnimation();
                    }
                    if (highAlertActive) {
                        holderProbe.highAlertIcon.startAnimation(blinkAnimation);
                    } else {
                        holderProbe.highAlertIcon.clearAnimation();
                    }

                    view = convertView;
                    Log.i("damn","getView End");
                    break;

                default:
                    view = null;
                    break;
            }

            return view;

        }
    }
}
