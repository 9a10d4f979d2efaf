/*
 * Runs a foreground Android service that scans for Bluetooth LE temperature and humidity sensors.
 * For each accepted advertisement it decodes the manufacturer data into indoor temperature,
 * humidity and probe temperature readings and keeps them in the shared DeviceStore lists. onCreate
 * builds the scan settings, the filter and the callbacks, and onBind creates the main-thread
 * handler. Clients then pick a mode with setScanMode and call startScan or stopScan; each accepted
 * result passes through getLocalName, the service-UUID check, getManufacturerData and storeDevice,
 * and in mode 5 on to checkTemperatureAlerts, which raises notifications. A GATT client callback
 * turns connection, discovery, read and notify events into app-wide broadcasts that carry
 * hex-encoded values. The scanning flag, the cached scanner and the adapter fields are shared by
 * the public methods and an adapter-state receiver that resets them when Bluetooth goes off or on.
 */
package com.fenlebex.alecto_thermo_hygro_hesdo;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.RingtoneManager;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * The service is both foreground, because onCreate calls startForeground, and bound. Clients reach
 * the live instance through LocalBinder.getService and call its public methods directly, so every
 * field below is shared between those callers and the Bluetooth callbacks.
 */
public class BluetoothLeService extends Service {
    /**
     * Parsed once when the class loads; UUID.fromString throws IllegalArgumentException for a
     * malformed string, which would fail class initialisation.
     */
    public static final UUID baseUuid = UUID.fromString(GattUuids.BASE_UUID);

    /**
     * Result of startScan: SCANNING when a scan was started or is already running, TOO_FREQUENT
     * when the Android 7.0+ rate check refuses, CANNOT_SCAN when there is no adapter or Bluetooth
     * is disabled.
     */
    public enum ScanState {
        SCANNING,
        CANNOT_SCAN,
        TOO_FREQUENT
    }

    private static BluetoothLeService instance = null;
    private NotificationChannel notificationChannel;
    private NotificationManager notificationManager;
    /**
     * One builder serves the foreground notification and every alert, so a setting made by one
     * show method stays on it for later calls unless that later call sets it again.
     */
    Notification.Builder notificationBuilder;
    private Handler callbackHandler;
    private Handler timerHandler;
    /**
     * Set by startScan and cleared by stopScan and by the adapter STATE_OFF case; while true,
     * startScan reports SCANNING without starting a second scan.
     */
    private boolean scanning;
    /**
     * Holds the address of the most recently accepted sensor advertisement; it reads "00" until
     * the first one replaces it.
     */
    private StringBuilder foundAddress;
    /**
     * Start times for checkScanRate; the list never grows past six entries.
     */
    private List<ScanSample> scanHistory = new ArrayList<>(5);
    /**
     * Built only on Android 5.0 and later, with one filter that matches advertisements listing the
     * data service UUID.
     */
    private List<ScanFilter> scanFilters;
    private ScanCallback scanCallback;
    /**
     * Only one of the two scan callbacks is created, chosen by SDK level in createScanCallbacks.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Fetched lazily and cached; it survives an adapter off/on cycle, and resetScanner is the only
     * place that clears it.
     */
    private BluetoothLeScanner bleScanner;
    private BluetoothDevice bluetoothDevice;
    private String deviceAddress;
    private int connectionState = BluetoothProfile.STATE_DISCONNECTED;
    /**
     * Mode 5 stores results and checks alerts, mode 0 only stores, any other mode is ignored by
     * the scan callbacks; modes 3, 4 and 5 also load the saved address.
     */
    private int scanMode;
    /**
     * Public; in this class it is only read, or cleared by closeGatt, so whoever opens the
     * connection must assign it.
     */
    public BluetoothGatt gatt;
    /**
     * Counts writes made by writeRetryRunnable and goes back to 0 only when it reaches the limit
     * of 10.
     */
    private int writeRetries;
    private boolean notifyReady;
    private boolean writeReady;
    /**
     * Created in onBind; post and writeRetryRunnable both use it, so neither may run before the
     * service has been bound.
     */
    private Handler mainHandler;
    private BluetoothGattService dataService;
    private BluetoothGattCharacteristic notifyCharacteristic;
    private BluetoothGattCharacteristic writeCharacteristic;
    Bitmap defaultBitmap;
    public ScanSettings scanSettings;
    public ScanSettings lowPowerScanSettings;
    /**
     * Gap between retried writes: 10 writes at 400 ms apart mean about 4 seconds before
     * writeRetryRunnable disconnects.
     */
    private int writeDelayMs = 400;

    /**
     * Tracks adapter power. On STATE_OFF it drops the manager, adapter and device and clears
     * scanning, so the next startScan fetches a fresh adapter and really starts again. On STATE_ON
     * it re-fetches them through initAdapter. bleScanner is not touched here.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing extra yields ERROR, which matches no case, so nothing changes.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        Log.i("fun", "service BluetoothAdapter.STATE_OFF");
                        bluetoothManager = null;
                        bluetoothAdapter = null;
                        bluetoothDevice = null;
                        // Cleared so that the next startScan does not take its "already scanning"
                        // path and skip the real start.
                        scanning = false;
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Log.i("fun", "service BluetoothAdapter.STATE_TURNING_OFF");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Log.i("fun", "service BluetoothAdapter.STATE_ON");
                        initAdapter();
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Log.i("fun", "service BluetoothAdapter.STATE_TURNING_ON");
                        break;
                }
            }
        }
    };

    /**
     * Only ACTION_STATE_CHANGED is registered, so stateReceiver sees no other action.
     */
    private static IntentFilter stateFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return intentFilter;
    }

    @SuppressLint("InlinedApi")
    @Override
    public IBinder onBind(Intent intent) {
        Log.i("fun", "on bind");

        // Paired with unregisterReceiver in onUnbind; unregistering a receiver that was never
        // registered throws IllegalArgumentException, so the two must stay together.
        registerReceiver(stateReceiver, stateFilter());
        // Bound to the main looper, so anything passed to post runs on the main thread whichever
        // thread calls it.
        mainHandler = new Handler(Looper.getMainLooper());
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // When the last client unbinds, the receiver is removed and any GATT connection is closed
        // before the device reference is dropped.
        unregisterReceiver(stateReceiver);
        closeGatt();
        bluetoothDevice = null;
        return super.onUnbind(intent);
    }

    /**
     * Same-process binding: getService hands back the running instance itself, with no
     * inter-process copying.
     */
    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    private final IBinder binder = new LocalBinder();

    // Various callback methods defined by the BLE API.
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

            // On connect, discovery is started through the field, not the callback's parameter, so
            // gatt must already hold this connection; the outcome arrives in onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connectionState = BluetoothProfile.STATE_CONNECTED;
                broadcast("com.example.bluetooth.le.ACTION_GATT_CONNECTED");

                Log.i("fun", "Connected to GATT server.");
                // Attempts to discover services after successful connection.
                Log.i("fun", "Attempting to start service discovery:" +
                        BluetoothLeService.this.gatt.discoverServices());

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // closeGatt releases the client and nulls gatt, so later disconnect or
                // setNotifyEnabled calls return early until a new connection is assigned.
                connectionState = BluetoothProfile.STATE_DISCONNECTED;
                Log.i("fun", "Disconnected from GATT server.");
                closeGatt();
                bluetoothDevice = null;
                broadcast("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
            }
        }

        @Override
        // New services discovered
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Services and characteristics are matched by comparing strings case-insensitively,
            // because UUID.toString gives lowercase hex.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                for (int i = 0; i < gatt.getServices().size(); i++) {
                    Log.i("fun", "service discovered" + gatt.getServices().get(i).getUuid().toString());
                    if (gatt.getServices().get(i).getUuid().toString().equalsIgnoreCase(GattUuids.DATA_SERVICE)) {
                        Log.i("fun", "fff0 service discovered");
                        dataService = gatt.getServices().get(i);
                        for (int j = 0; j < dataService.getCharacteristics().size(); j++) {
                            if (dataService.getCharacteristics().get(j).getUuid().toString().equalsIgnoreCase(GattUuids.NOTIFY_CHARACTERISTIC)) {
                                notifyCharacteristic = dataService.getCharacteristics().get(j);
                                // This writes the notification descriptor; its success comes back
                                // in onDescriptorWrite, which broadcasts SERVICES_DISCOVERED, so
                                // that broadcast means notifications are on.
                                setNotifyEnabled(notifyCharacteristic, true);
                                notifyReady = true;
                                Log.i("fun", "notified chara + found");
                            }
                            if (dataService.getCharacteristics().get(j).getUuid().toString().equalsIgnoreCase(GattUuids.WRITE_CHARACTERISTIC)) {
                                // Cached for writeRetryRunnable, which writes this characteristic
                                // on its timer.
                                writeCharacteristic = dataService.getCharacteristics().get(j);
                                writeReady = false;
                                Log.i("fun", "writeChara chara found");

                            }
                        }
                    }
                }
                if (notifyReady && writeReady) {
                    writeReady = false;
                    notifyReady = false;
                    broadcast("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
                }
            } else {
                // A failed discovery is only logged; no broadcast is sent, so listeners waiting
                // for SERVICES_DISCOVERED hear nothing.
                Log.i("fun", "onServicesDiscovered received: " + status);
            }
        }

        @Override
        // Result of a characteristic read operation
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i("fun", "read successful");
                // The value goes out as lowercase hex under EXTRA_DATA; bytes 0x01 and 0xAB arrive
                // as "01ab".
                broadcastCharacteristic("com.example.bluetooth.le.ACTION_DATA_AVAILABLE", characteristic);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Log.i("fun", "notified successful");
            // Notifications use the same action as reads, so a receiver cannot tell the two apart
            // from the intent.
            broadcastCharacteristic("com.example.bluetooth.le.ACTION_DATA_AVAILABLE", characteristic);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            // A write result is only logged; writeRetryRunnable does not look at it and keeps
            // writing on its timer.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i("fun", "write successful");
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            // Only a successful descriptor write sends SERVICES_DISCOVERED; a failed one sends
            // nothing.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i("fun", "all discovery service chara completed");
                broadcast("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
            }
        }
    };

    /**
     * Needs mainHandler, which exists only after onBind.
     */
    private void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    /**
     * Each run writes writeCharacteristic once and schedules itself again writeDelayMs later. On
     * the run where writeRetries already equals 10, it instead cancels pending runs, resets the
     * count and disconnects. Ten writes about 400 ms apart are followed by a disconnect roughly 4
     * s after the first write. gatt and writeCharacteristic must be set before it is first posted.
     */
    Runnable writeRetryRunnable = new Runnable() {
        @SuppressLint("DefaultLocale")
        @Override
        public void run() {
            if (writeRetries == 10) {
                // Removes any other queued copy of this runnable, so no write follows the
                // disconnect.
                mainHandler.removeCallbacks(writeRetryRunnable);
                writeRetries = 0;
                disconnect();
            } else {
                writeRetries++;
                gatt.writeCharacteristic(writeCharacteristic);
                // getStringValue(0) decodes the characteristic bytes as a string from offset 0,
                // only for the log.
                Log.i("fun", String.format(Locale.US, "write data: %s", writeCharacteristic.getStringValue(0)));
                mainHandler.postDelayed(writeRetryRunnable, writeDelayMs);
            }
        }
    };

    /**
     * Order matters: the foreground notification starts first, the handlers are bound to the
     * creating thread, settings and filter are built next, and createScanCallbacks comes last, so
     * scanCallback or leScanCallback exists before startScan can pass it to the platform.
     */
    @SuppressLint({"InlinedApi", "ObsoleteSdkInt"})
    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("fun", "service on create");
        defaultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.temp);
        showForegroundNotification();
        // A Handler made without a looper binds to the current thread's looper; onCreate runs on
        // the main thread, so both handlers post there.
        callbackHandler = new Handler();
        timerHandler = new Handler();
        if (foundAddress == null) {
            foundAddress = new StringBuilder("00");
        }
        Log.d("fun", "onCreate() executed");
        // Settings and filters exist only on 5.0 and later; the legacy path scans without a filter
        // and relies on the checks in leScanCallback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            //create the settings of the scanner
            scanSettings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();
            // A balanced-power variant kept as a public field next to scanSettings; startScan
            // itself passes scanSettings.
            lowPowerScanSettings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                    .build();


            //create the client filter to only show the ble device that we want
            //add the list of UUIDs
            scanFilters = new ArrayList<>();
            ScanFilter.Builder filterBuilder = new ScanFilter.Builder();
            // The platform filter already requires the data service UUID, yet the callbacks also
            // check the local name and that this UUID is the first one listed.
            filterBuilder.setServiceUuid(ParcelUuid.fromString(GattUuids.DATA_SERVICE));
            ScanFilter scanFilter = filterBuilder.build();
            scanFilters.add(scanFilter);
        }
        createScanCallbacks();

    }

    /**
     * getValue returns the value cached on the characteristic by the latest read or notification.
     */
    private void broadcastCharacteristic(String action, final BluetoothGattCharacteristic characteristic) {
        Intent intent = new Intent(action);
        intent.putExtra("com.example.bluetooth.le.EXTRA_DATA", bytesToHex(characteristic.getValue()));
        sendBroadcast(intent);
    }

    /**
     * Adding 0x100 forces three hex digits, and substring(1) drops the leading "1" so single-digit
     * bytes keep their zero: 0x0A gives 266, "10a", then "0a"; 0xFF gives 511, "1ff", then "ff".
     * Output is lowercase, two characters per byte, and an empty array gives an empty string;
     * bytes must not be null.
     */
    public String bytesToHex(byte[] bytes) {
        String hexString = "";
        for (int i = 0; i < bytes.length; i++) {
            int padded = (bytes[i] & 0xFF) + 0x100;
            String hex = Integer.toString(padded, 16).substring(1);
            hexString += hex;
        }
        return hexString;
    }

    /**
     * startScan always passes flag 0, and checkScanRate reads only timeMs.
     */
    static class ScanSample {
        public long flag;
        public long timeMs;

        ScanSample(long time, long flag) {
            this.flag = flag;
            timeMs = time;
        }
    }

    // Returns true when more than five scans were started within the last 25 seconds
    private boolean checkScanRate(List<ScanSample> history, ScanSample sample) {
        boolean tooFrequent;
        // The first six starts are accepted and recorded, since the size is at most 5 before each
        // add. From then on a start within 25 000 ms of the oldest entry is refused and not
        // recorded; otherwise the oldest is dropped and the new one appended. Example: starts at
        // 0, 1, 2, 3, 4 and 5 s fill the list, a start at 10 s is refused because 10 − 0 < 25, and
        // one at 26 s replaces the 0 s entry.
        if (history.size() > 5) {
            ScanSample oldest = history.get(0);
            if (sample.timeMs - oldest.timeMs < 25000L) {
                Log.i("scan", "BLE gonna scan too much");
                tooFrequent = true;
            } else {
                history.remove(0);
                history.add(sample);
                Log.i("scan", "BLE scan OK 2");
                tooFrequent = false;
            }
        } else {
            Log.i("scan", "BLE scan OK");
            history.add(sample);
            tooFrequent = false;
        }
        return tooFrequent;
    }

    /**
     * Passes null text, so the notification shows no content text.
     */
    public void showDefaultAlert() {
        showSilentAlert(null);
    }

    /**
     * Only modes 3, 4 and 5 reload the saved address; other modes leave deviceAddress as it was.
     */
    public void setScanMode(int mode) {
        scanMode = mode;
        Log.i("scan", "set ble mode = " + mode);
        if ((scanMode == 3) || (scanMode == 4) || (scanMode == 5)) {
            String address=loadSavedAddress();
            setDeviceAddress(address);
        }
    }

    /**
     * Does nothing without an adapter and a connection. Local registration through
     * setCharacteristicNotification is paired with writing the remote client configuration
     * descriptor, whose result comes back asynchronously in onDescriptorWrite.
     */
    public void setNotifyEnabled(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (bluetoothAdapter == null || gatt == null) {
            Log.i("fun", "BluetoothAdapter not initialized_setChar");
            return;
        }
        gatt.setCharacteristicNotification(characteristic, enabled);
        // Precondition: the characteristic carries the client configuration descriptor, since
        // getDescriptor returns null otherwise.
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(GattUuids.CLIENT_CHARACTERISTIC_CONFIG));
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(descriptor);
    }

    /**
     * Keeps a manager and adapter it already has and fetches only what is missing, unlike
     * initAdapter, which always re-fetches both. It returns false without the BLE system feature,
     * without a manager or without an adapter; true does not mean Bluetooth is switched on.
     */
    public boolean initialize() {
        // For API level 18 and above, get a reference to BluetoothAdapter through
        // BluetoothManager.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            if (bluetoothManager == null) {
                bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                if (bluetoothManager == null) {
                    Log.i("fun", "Unable to initialize BluetoothManager.");
                    return false;
                }
            }
            if (bluetoothAdapter == null) {
                Log.i("fun", "mBluetoothAdaptermBluetoothAdapter = null");
                bluetoothAdapter = bluetoothManager.getAdapter();
            } else {
                Log.i("fun", "a BluetoothAdapter presents.");
            }
            if (bluetoothAdapter == null) {
                Log.i("fun", "Unable to obtain a BluetoothAdapter 2.");
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * System.arraycopy throws IndexOutOfBoundsException when start + count passes the end of from,
     * so callers check bounds first.
     */
    private static byte[] copyRange(byte[] from, int start, int count) {
        byte[] buffer = new byte[count];
        System.arraycopy(from, start, buffer, 0, count);
        return buffer;
    }

    /**
     * Walks the advertisement as AD structures laid out as [length][type][length − 1 data bytes].
     * It returns the data of the first 0xFF structure without its final byte, or null when the
     * record is null, no such structure exists or the field overruns the record.
     */
    public byte[] getManufacturerData(byte[] scanRecord) {
        // input format: AD structure: Length, Data Type, Data
        byte[] data;

        if (scanRecord != null) {
            int currentPos = 0;  // stat from the first byte
            while (currentPos < scanRecord.length) {
                // Masking with 0xFF reads the length as 0 to 255 instead of a signed byte; a zero
                // length ends parsing, as in trailing padding.
                int length = scanRecord[currentPos++] & 0xFF;
                if (length == 0) break;  // stop early due to invalid data
                // Stops when the length byte was the record's last byte, leaving no type byte.
                if (currentPos >= scanRecord.length) break;
                // From here on, length counts only the data bytes after the type.
                length--;
                int type = scanRecord[currentPos++] & 0xFF;

                switch (type) {  // we care about only ff = manufacturer specific
                    default:
                        // Skips the data of other types; if this runs past the end, the while
                        // condition ends the loop.
                        currentPos += length;
                        break;
                    case 0xFF:
                        // the last byte of the field is left out
                        length--;
                        // Example: a length byte of 0x11 (17) leaves 16 data bytes after the type,
                        // and 15 are copied with the last left out, which is exactly the minimum
                        // storeDevice accepts. The bound counts the dropped byte too, so the whole
                        // field must lie inside the record. A length byte of 1 (type only) drives
                        // length to −1 here and returns null.
                        if (length < 0 || currentPos + length + 1 > scanRecord.length) {
                            return null;
                        }
                        data = copyRange(scanRecord, currentPos, length);
                        // The first log prints the array reference, the second its contents as
                        // hex.
                        Log.i("fun", "manufacturerDataBytes = " + data);
                        Log.i("fun", "byte2Hex manufacturerDataBytes = " + bytesToHex(data));
                        return data;
                }
            }
        }
        return null;
    }

    @SuppressLint("DefaultLocale")
    public String getLocalName(byte[] scanRecord) {

        byte[] data;
        int index = 0;

        // Stops once fewer than three bytes remain, as a structure needs a length, a type and at
        // least one data byte.
        while (index < scanRecord.length - 2) {
            int length = scanRecord[index++] & 0xFF;
            if (length == 0) break;  // stop early due to invalid data

            switch (scanRecord[index++] & 0xFF) {
                default:
                    // Skips the length − 1 data bytes, since the length byte also counts the type
                    // byte.
                    index += length - 1;
                    break;
                case 0x08:  // short local name
                case 0x09:  // complete local name
                    // The name occupies index through index + length − 2, so index + length − 1
                    // must not exceed the record length.
                    if (index + length - 1 > scanRecord.length) {
                        return null;
                    }
                    int nameLength = length - 1;
                    data = new byte[nameLength];
                    // nameLength is reused as the write position into data, counting up while
                    // length counts down to 1.
                    nameLength = 0;
                    while (length > 1) {
                        data[nameLength] = scanRecord[index];
                        index++;
                        nameLength++;
                        length--;
                    }
                    return new String(data);
            }
        }
        return null;
    }

    /**
     * Fetches the manager and adapter anew every time; stateReceiver calls it on STATE_ON and the
     * legacy scan path calls it before its one retry. It returns false without the BLE feature, a
     * manager or an adapter.
     */
    public boolean initAdapter() {
        boolean initialized = true;
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Log.i("fun", "Unable to initialize BluetoothManager.");
                initialized = false;
            } else {
                bluetoothAdapter = bluetoothManager.getAdapter();
                if (bluetoothAdapter == null) {
                    Log.i("fun", "Unable to obtain a BluetoothAdapter 2.");
                    initialized = false;
                }
            }

        } else {
            initialized = false;
        }
        return initialized;
    }

    public ScanState startScan() {
        ScanState scanState;
        // After STATE_OFF has nulled the adapter and manager, they are fetched again here before
        // any scan.
        if (bluetoothAdapter == null) {
            if (bluetoothManager == null) {
                bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            }
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
        if (bluetoothAdapter != null) {
            if (bluetoothAdapter.isEnabled()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // The scanner is cached; after an off/on cycle the cached one is kept unless
                    // resetScanner has cleared it.
                    if (bleScanner == null) {
                        bleScanner = bluetoothAdapter.getBluetoothLeScanner();
                    }
                    // The flag stops the same callback from being handed to startScan a second
                    // time; a running scan simply reports SCANNING.
                    if (!scanning) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            // Only Android 7.0 and later run the rate check; a TOO_FREQUENT result
                            // leaves scanning false, so a caller can try again later.
                            if (!checkScanRate(scanHistory, new ScanSample(System.currentTimeMillis(), 0))) {
                                scanning = true;
                                // scanning is set before the call; a start failure shows up later
                                // in onScanFailed, which broadcasts FINISH_ACTIVITY but leaves the
                                // flag set.
                                bleScanner.startScan(scanFilters, scanSettings, scanCallback);
                                Log.i("scan", ">=7.0, BLE scan started");
                                scanState = ScanState.SCANNING;
                            } else {
                                scanState = ScanState.TOO_FREQUENT;
                                Log.i("scan", ">=7.0, BLE gonna scan too frequently, wait");
                            }
                        } else if (((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.N))) {
                            scanning = true;
                            bleScanner.startScan(scanFilters, scanSettings, scanCallback);
                            Log.i("scan", ">=5.0, BLE scan started");
                            scanState = ScanState.SCANNING;
                        } else {
                            scanState = ScanState.CANNOT_SCAN;
                        }
                    } else {
                        Log.i("scan", ">=5.0 or >=7.0, BLE already scanning");
                        scanState = ScanState.SCANNING;
                    }
                } else {
                    if (!scanning) {
                        // Before 5.0, startLeScan reports success right away. On failure the
                        // adapter is fetched again and one more attempt is made; a second failure
                        // broadcasts FINISH_ACTIVITY. scanning becomes true only after a
                        // successful start.
                        boolean started = bluetoothAdapter.startLeScan(leScanCallback);
                        Log.i("scan", "<=4.4, BLE scan started = " + started);
                        if (!started) {
                            initAdapter();
                            started = bluetoothAdapter.startLeScan(leScanCallback);
                            Log.i("scan", "<=4.4, BLE scan started 2nd = " + started);
                            if (!started)
                                broadcast("com.example.bluetooth.le.FINISH_ACTIVITY");
                            else
                                scanning = true;
                        } else
                            scanning = true;
                        // This path returns SCANNING whether or not either attempt started, so
                        // callers learn of failure only through the FINISH_ACTIVITY broadcast.
                        scanState = ScanState.SCANNING;
                    } else {
                        Log.i("scan", "<=4.4, BLE already scanning");
                        scanState = ScanState.SCANNING;
                    }
                }
            } else
                scanState = ScanState.CANNOT_SCAN;
        } else
            scanState = ScanState.CANNOT_SCAN;
        return scanState;
    }

    /**
     * Stops through whichever API matches the SDK level. When the adapter is missing or disabled
     * nothing is stopped and the flag is left alone; stateReceiver clears it on STATE_OFF instead.
     */
    public void stopScan() {
        if (bluetoothAdapter == null) {
            if (bluetoothManager == null) {
                bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            }
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
        if (bluetoothAdapter != null)
            if (bluetoothAdapter.isEnabled()) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (bleScanner == null) {
                        bleScanner = bluetoothAdapter.getBluetoothLeScanner();
                    }
                    bleScanner.stopScan(scanCallback);
                    scanning = false;
                    Log.i("scan", ">=5.0, BLE scan stopped, dont care");
                } else {
                    bluetoothAdapter.stopLeScan(leScanCallback);
                    scanning = false;
                    Log.i("scan", "<=4.4, BLE scan stopped, dont care");
                }
            }
    }

    /**
     * Asynchronous: the connection ends in onConnectionStateChange with STATE_DISCONNECTED, which
     * then closes and clears gatt. It does nothing without an adapter or a connection.
     */
    public void disconnect() {
        if (bluetoothAdapter == null || gatt == null) {
            Log.i("fun", "BluetoothAdapter not initialized_disconnect");
            return;
        }
        gatt.disconnect();
    }

    /**
     * Closes and clears the client; calling it again with gatt already null does nothing.
     */
    public void closeGatt() {
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
    }

    /**
     * Sends an intent with only an action, to any receiver registered for it.
     */
    private void broadcast(String action) {
        Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    /**
     * Reads the advertisement little-endian and collects every 16-bit and 128-bit service UUID
     * listed, in record order; only the legacy scan callback uses it, since it has no parsed
     * ScanRecord.
     */
    private List<UUID> parseServiceUuids(byte[] advPacket) {
        List<UUID> serviceIds = new ArrayList<>();
        ByteBuffer buffer = ByteBuffer.wrap(advPacket).order(ByteOrder.LITTLE_ENDIAN);
        // A structure needs at least a length, a type and one data byte, so parsing stops with two
        // bytes or fewer left.
        while (buffer.remaining() > 2) {
            // length is a signed byte, so values above 127 read as negative and end the loop at
            // the next check.
            byte length = buffer.get();
            if (length == 0) break;

            byte type = buffer.get();
            // A structure claiming more data than remains is treated as truncated; the UUIDs
            // gathered so far are returned.
            if (length < 1 || length - 1 > buffer.remaining()) break;
            switch (type) {
                case 0x02: // Partial list of 16-bit UUIDs
                case 0x03: // Complete list of 16-bit UUIDs
                    while (length >= 2 && buffer.remaining() >= 2) {
                        // Example: bytes 0x0F, 0x18 read little-endian as 0x180F, giving
                        // "0000180f-0000-1000-8000-00805f9b34fb" in the Bluetooth base UUID. A
                        // value with the top bit set, such as 0xFFF0, reads as a negative short,
                        // but %x prints a negative Short as its unsigned 16-bit value, so it still
                        // gives "0000fff0".
                        serviceIds.add(UUID.fromString(String.format(
                                Locale.US, "%08x-0000-1000-8000-00805f9b34fb", buffer.getShort())));
                        // length still counts the type byte: a length of 5 (type plus two UUIDs)
                        // reads at 5 and 3 and stops at 1.
                        length -= 2;
                    }
                    break;

                case 0x06: // Partial list of 128-bit UUIDs
                case 0x07: // Complete list of 128-bit UUIDs
                    while (length >= 16 && buffer.remaining() >= 16) {
                        // 128-bit UUIDs are sent least significant byte first, so in little-endian
                        // order the first long read is the low half and the second the high half.
                        long lsb = buffer.getLong();
                        long msb = buffer.getLong();
                        serviceIds.add(new UUID(msb, lsb));
                        length -= 16;
                    }
                    break;

                default:
                    // Skips the data bytes of types not collected here.
                    buffer.position(buffer.position() + length - 1);
                    break;
            }
        }

        return serviceIds;
    }

    /**
     * For each stored device, the probe temperature is compared with the shared high and low
     * limits, and a notification goes out only when a flag turns from false to true. A device that
     * stays out of range raises no new alert until it has come back in range. Example with the
     * high limit on at 30: readings 29, 31, 32, 29, 31 alert at the first 31 and again at the last
     * one.
     */
    private void checkTemperatureAlerts() {
        boolean highB;
        boolean lowB;
        int numOfHighBlink = 0;
        int numOfLowBLink = 0;
        boolean tempHighBlink = false;
        boolean tempLowBlink = false;
        for (int i = 0; i < DeviceStore.getInstance().getDevices().size(); i++) {
            SensorDevice sc = DeviceStore.getInstance().getDevices().get(i);
            // alert states from the previous check
            boolean previousHigh = sc.isHighAlertActive();
            boolean previousLow = sc.isLowAlertActive();
            // Readings above 900, such as the 999 marker from storeDevice, clear both flags and
            // raise nothing.
            if (sc.getProbeTemperature() > 900.0) {
                sc.setHighAlertActive(false);
                sc.setLowAlertActive(false);
            } else {
                // getHighAlertOnOff() == 1 enables the high limit and getLowAlertOnOff() == 1 the
                // low limit. Any other value turns that side off and clears its flag.
                if (DeviceStore.getInstance().getHighAlertOnOff() == 1) {
                    // The comparisons are inclusive: a reading equal to a limit counts as past it.
                    if (sc.getProbeTemperature() >= DeviceStore.getInstance().getHighAlertValue()) {
                        numOfHighBlink++;
                        highB = true;
                        sc.setHighAlertActive(highB);
                    } else {
                        highB = false;
                        sc.setHighAlertActive(highB);
                    }
                } else {
                    highB = false;
                    sc.setHighAlertActive(highB);
                }

                if (DeviceStore.getInstance().getLowAlertOnOff() == 1) {
                    if (sc.getProbeTemperature() <= DeviceStore.getInstance().getLowAlertValue()) {
                        numOfLowBLink++;
                        lowB = true;
                        sc.setLowAlertActive(lowB);
                    } else {
                        lowB = false;
                        sc.setLowAlertActive(lowB);
                    }
                } else {
                    lowB = false;
                    sc.setLowAlertActive(lowB);
                }
                if (highB != previousHigh) {
                    if (highB) {
                        tempHighBlink = true;
                        Log.i("fun", "tempHighBlink != highB highBl");
                        // DeviceStore's current index is passed as the temperature unit, where 1
                        // selects Fahrenheit in formatAlertMessage.
                        showVibrateAlert(formatAlertMessage(sc.getDeviceName(), sc.getProbeTemperature(), DeviceStore.getInstance().getCurrentIndex(), false));
                    }
                }
                if (lowB != previousLow) {
                    if (lowB) {
                        tempLowBlink = true;
                        showVibrateAlert(formatAlertMessage(sc.getDeviceName(), sc.getProbeTemperature(), DeviceStore.getInstance().getCurrentIndex(), true));
                    }
                }
            }
        }
        // The counters include every device currently past a limit, not only the newly alerting
        // ones. Example: device A newly high while device B has been low for a while gives 1 + 1 =
        // 2, so A's own message is followed by the multiple-device message, and both use
        // notification id 1, so the second replaces the first.
        if (tempLowBlink || tempHighBlink) {
            //show vibrate alert if multiple thermometers are out of range at the same time
            if ((numOfLowBLink + numOfHighBlink) > 1) {
                showVibrateAlert(getResources().getString(R.string.Multiple_temperature_are_out_of_range));
                Log.i("fun", "numOfLowBLink+numOfHighBlink)>1");
            }
        }
    }

    /**
     * Multiplies by the display density: at density 2.0, 50 dp becomes 100 px.
     */
    public float dpToPx(final Context context, final float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Looks for <deviceUuid>.jpg in the app's external Pictures folder; a null UUID makes the name
     * "null.jpg". If the file exists, it returns a square, EXIF-rotated thumbnail, or null when
     * the EXIF data cannot be read. Otherwise it returns the hollow add icon, downsampled to about
     * the same size.
     */
    private Bitmap loadDeviceBitmap(String deviceUuid) {
        BitmapFactory.Options options = null;
        Bitmap croppedImage = null;
        int size = (int) dpToPx(BluetoothLeService.this, 50);
        String photoFullPath = null;
        File photoFile;
        File storageDir;

        storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        photoFile = new File(storageDir, deviceUuid + ".jpg");
        if (photoFile.exists()) {
            photoFullPath = photoFile.getAbsolutePath();
        }
        if (photoFullPath != null) {
            options = new BitmapFactory.Options();
            // A bounds-only decode fills outWidth and outHeight without allocating pixels.
            options.inJustDecodeBounds = true;

            BitmapFactory.decodeFile(photoFullPath, options);
            int width = options.outWidth;
            int height = options.outHeight;
            // Now we will load our image then reframe it
            int dimension = Math.min(width / size, height / size);
            options.inJustDecodeBounds = false;
            options.inSampleSize = dimension;
            options.inPurgeable = true;

            Bitmap rawbitmap = BitmapFactory.decodeFile(photoFullPath, options); // load preview image

            ExifInterface ei = null;
            try {
                ei = new ExifInterface(photoFullPath);
            } catch (IOException e) {
            }
            // without readable EXIF data no image is returned
            if (ei != null) {
                int orientation = ExifInterface.ORIENTATION_UNDEFINED;
                String tempOrientation = ei.getAttribute(ExifInterface.TAG_ORIENTATION);
                if (tempOrientation != null) {
                    // Only the 90, 180 and 270 orientations rotate; any other value, including
                    // mirrored ones, leaves the angle at 0.
                    orientation = Integer.parseInt(tempOrientation);
                }

                int rotationAngle = 0;
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
                    rotationAngle = 90;
                if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
                    rotationAngle = 180;
                if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
                    rotationAngle = 270;
                Matrix matrix = new Matrix();
                // The rotation pivots on the bitmap centre, and createBitmap applies it to the
                // cropped square with filtering on.
                matrix.setRotate(rotationAngle, (float) rawbitmap.getWidth() / 2, (float) rawbitmap.getHeight() / 2);
                // Crops the largest centred square: 400×300 starts at x = 50 and keeps 300×300,
                // while 300×400 starts at y = 50.
                if (rawbitmap.getWidth() >= rawbitmap.getHeight()) {
                    croppedImage = Bitmap.createBitmap(rawbitmap,
                            rawbitmap.getWidth() / 2 - rawbitmap.getHeight() / 2,
                            0,
                            rawbitmap.getHeight(),
                            rawbitmap.getHeight(),
                            matrix, true
                    );
                } else {
                    croppedImage = Bitmap.createBitmap(rawbitmap,
                            0,
                            rawbitmap.getHeight() / 2 - rawbitmap.getWidth() / 2,
                            rawbitmap.getWidth(),
                            rawbitmap.getWidth(),
                            matrix, true
                    );
                }
            }
        } else {
            // Without a photo, the add icon resource goes through the same two-pass sampling, with
            // no crop or rotation.
            options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(getResources(), R.drawable.add_icon_hollow, options);
            int width = options.outWidth;
            int height = options.outHeight;
            // Now we will load our image then reframe it
            int dimension = Math.min(width / size, height / size);
            // Now I have smallest dimension so resize the original bitmap
            options.inJustDecodeBounds = false;
            options.inSampleSize = dimension;
            options.inPurgeable = true;

            croppedImage = BitmapFactory.decodeResource(getResources(), R.drawable.add_icon_hollow, options);
        }
        return croppedImage;
    }

    /**
     * Decodes one sensor advertisement and merges it into DeviceStore's device list, returning
     * that device's index in the list. A known device is updated in place; a new one is appended
     * with its photo, taking its name from the saved list when it is there. Data shorter than 15
     * bytes returns 0 without touching the store, which is also a valid index.
     */
    public int storeDevice(byte[] manufacturerDataBytes, String deviceAddress) {
        int d = 0;
        if (manufacturerDataBytes == null || manufacturerDataBytes.length < 15) {
            return d;
        }
        logScannedDevices();
        logSavedDevices();

        // Holds nine values, three per record: for record r, temperature, humidity and probe
        // temperature at positions r×3, r×3 + 1 and r×3 + 2.
        ArrayList<Double> dataArray = new ArrayList<>(9);
        final int TEMPERATURE_SIZE = 3;
        // Record r uses bytes r×5 through r×5 + 4: two temperature bytes, one humidity byte, then
        // two probe temperature bytes.
        for (int dataCount = 0; dataCount < TEMPERATURE_SIZE; dataCount++) // each of the three records takes 5 bytes
        {
            // get first temperature
            if ((manufacturerDataBytes[dataCount * 5] & 0xFF & 0xF0) == 0xF0) {
                dataArray.add(999.0);
            } else if ((manufacturerDataBytes[dataCount * 5] & 0xFF & 0xE0) == 0xE0) {
                dataArray.add(500.0);
            } else if ((manufacturerDataBytes[dataCount * 5] & 0xFF & 0xD0) == 0xD0) {
                dataArray.add(-500.0);
            } else {
                // Digits are packed one per nibble: upper nibble hundreds, lower nibble tens, then
                // the next byte's nibbles units and tenths. Example: 0x02, 0x53 gives 0 + 20 +
                // (5×10 + 3)/10 = 25.3. The 0x80 bit marks a negative value: 0x81, 0x05 gives 10 +
                // 0.5, negated to −10.5.
                boolean isPositive = true;
                double hundreds = 0;
                if ((manufacturerDataBytes[dataCount * 5] & 0xFF & 0x80) == 0x80) {
                    isPositive = false;
                    hundreds = (manufacturerDataBytes[dataCount * 5] & 0xFF) - 0x80;
                } else {
                    isPositive = true;
                    hundreds = ((manufacturerDataBytes[dataCount * 5] & 0xFF & 0xF0) >> 4 & 0xFF);
                }
                if (isPositive == false) {
                    // This recomputes hundreds from the upper nibble alone, replacing the
                    // whole-byte value from the sign branch above, so only this value counts for
                    // negatives.
                    hundreds = ((manufacturerDataBytes[dataCount * 5] & 0xFF & 0xF0) - 0x80) >> 4;
                }
                double temperature = hundreds * 100.0;
                temperature = temperature + (manufacturerDataBytes[dataCount * 5] & 0xFF & 0x0F) * 10.0;
                temperature = temperature + (((manufacturerDataBytes[dataCount * 5 + 1] & 0xFF & 0xF0) >> 4 & 0xFF) * 10.0 + (manufacturerDataBytes[dataCount * 5 + 1] & 0xFF & 0x0F)) / 10.0;
                if (isPositive == false) {
                    temperature = -1 * temperature;
                }
                dataArray.add(temperature);
            }
            // get humidity
            if ((manufacturerDataBytes[dataCount * 5 + 2] & 0xFF & 0xF0) == 0xF0) {
                dataArray.add(999.0);
            } else {
                // Humidity is two digits: 0x45 gives 4×10 + 5 = 45, and an F upper nibble gives
                // 999.
                int humidity = (((manufacturerDataBytes[dataCount * 5 + 2] & 0xFF & 0xF0) >> 4 & 0xFF) * 10);
                humidity = humidity + (manufacturerDataBytes[dataCount * 5 + 2] & 0xFF & 0x0F);
                dataArray.add(humidity + 0.0);
            }
            // get second temperature
            if ((manufacturerDataBytes[dataCount * 5 + 3] & 0xFF & 0xF0) == 0xF0) {
                dataArray.add(999.0);
            } else if ((manufacturerDataBytes[dataCount * 5 + 3] & 0xFF & 0xE0) == 0xE0) {
                dataArray.add(500.0);
            } else if ((manufacturerDataBytes[dataCount * 5 + 3] & 0xFF & 0xD0) == 0xD0) {
                dataArray.add(-500.0);
            } else {
                // Same digit and sign decoding as for the first temperature, applied to bytes r×5
                // + 3 and r×5 + 4.
                boolean isPositive = true;
                double hundreds = 0;
                if ((manufacturerDataBytes[dataCount * 5 + 3] & 0xFF & 0x80) == 0x80) {
                    isPositive = false;
                    hundreds = (manufacturerDataBytes[dataCount * 5 + 3] & 0xFF) - 0x80;
                } else {
                    isPositive = true;
                    hundreds = ((manufacturerDataBytes[dataCount * 5 + 3] & 0xFF & 0xF0) >> 4 & 0xFF);
                }
                if (isPositive == false) {
                    hundreds = ((manufacturerDataBytes[dataCount * 5 + 3] & 0xFF & 0xF0) - 0x80) >> 4;
                }
                double temperature = hundreds * 100.0;
                temperature = temperature + (manufacturerDataBytes[dataCount * 5 + 3] & 0xFF & 0x0F) * 10.0;
                temperature = temperature + (((manufacturerDataBytes[dataCount * 5 + 4] & 0xFF & 0xF0) >> 4 & 0xFF) * 10.0 + (manufacturerDataBytes[dataCount * 5 + 4] & 0xFF & 0x0F)) / 10.0;
                if (isPositive == false) {
                    temperature = -1 * temperature;
                }
                dataArray.add(temperature);
            }
        }
        for (int dataCount = 0; dataCount <= dataArray.size() - 1; dataCount++) {
            Log.i("fun", String.format("data array at %d = %.1f", dataCount, dataArray.get(dataCount)));
        }
        // Record 0 holds the current readings, record 1 the maximums and record 2 the minimums.
        float newIndoorTemperature = dataArray.get(0).floatValue();
        float newIndoorHumidity = dataArray.get(1).floatValue();
        float newProbeTemperature = dataArray.get(2).floatValue();
        float newIndoorTemperatureMax = dataArray.get(3).floatValue();
        float newIndoorHumidityMax = dataArray.get(4).floatValue();
        float newProbeTemperatureMax = dataArray.get(5).floatValue();
        float newIndoorTemperatureMin = dataArray.get(6).floatValue();
        float newIndoorHumidityMin = dataArray.get(7).floatValue();
        float newProbeTemperatureMin = dataArray.get(8).floatValue();
        // When the current indoor temperature and humidity are both above 900, the current probe
        // value is forced to 999.9 as well.
        if ((newIndoorTemperature > 900)&&(newIndoorHumidity>900)) {
            newProbeTemperature=999.9f;
        }
        // A −500 indoor reading with humidity of 99 or more replaces all three current readings
        // with 999.9 and 999; the maximum and minimum values stay as decoded.
        if ((newIndoorTemperature <= -500.0)&&((newIndoorHumidity >=99))) {
            newIndoorTemperature=999.9f;
            newProbeTemperature=999.9f;
            newIndoorHumidity=999;
        }
        // A fresh device is built on every call, even for a known sensor, both to compare its UUID
        // and to carry the values into update; humidity is cast to int, and the decoded values are
        // already whole.
        SensorDevice scannedDevice = new SensorDevice(getResources().getString(R.string.Thermo_Hygrometer), null, deviceAddress, newIndoorTemperatureMax, newIndoorTemperature, newIndoorTemperatureMin, (int) newIndoorHumidityMax, (int) newIndoorHumidity, (int) newIndoorHumidityMin, newProbeTemperatureMax, newProbeTemperature, newProbeTemperatureMin, new Date());

        if (DeviceStore.getInstance().getDevices() != null) {
            Log.i("fun", "getScannedDeviceArray() !=null");
            if (DeviceStore.getInstance().getDevices().size() != 0) {
                Log.i("fun", "getScannedDeviceArray().size()!=0");
                // update the device if it is already in the scanned array
                boolean duplicated = false;
                for (int i = 0; i < DeviceStore.getInstance().getDevices().size(); i++) {
                    SensorDevice testDevice = DeviceStore.getInstance().getDevices().get(i);
                    // Devices are matched by getDeviceUuid. An existing entry keeps its name,
                    // orders and photo, receives only the new readings and timestamp, and its
                    // position becomes the result.
                    if (testDevice.getDeviceUuid().equals(scannedDevice.getDeviceUuid())) {
                        Log.i("fun", "duplicated true");
                        duplicated = true;
                        d = i;

                        testDevice.update(
                                scannedDevice.getIndoorTemperatureMax(),
                                scannedDevice.getIndoorTemperature(),
                                scannedDevice.getIndoorTemperatureMin(),
                                scannedDevice.getIndoorHumidityMax(),
                                scannedDevice.getIndoorHumidity(),
                                scannedDevice.getIndoorHumidityMin(),
                                scannedDevice.getProbeTemperatureMax(),
                                scannedDevice.getProbeTemperature(),
                                scannedDevice.getProbeTemperatureMin(),
                                new Date()
                        );

                        break;
                    }
                }
                if (duplicated == false)  // device not yet in the scanned array
                {
                    Log.i("fun", "duplicated false");
                    // With nothing saved, the new device is appended with orders set to 1 and a
                    // photo looked up by its UUID.
                    if (DeviceStore.getInstance().getSavedDevices().size() == 0)
                    {
                        Log.i("fun", "getSavedDeviceArray().size()==0");
                        scannedDevice.setDisplayOrder(1);
                        scannedDevice.setGroupOrder(1);
                        scannedDevice.setSectionOrder(1);
                        DeviceStore.getInstance().getPhotos().add(loadDeviceBitmap(scannedDevice.getDeviceUuid()));
                        DeviceStore.getInstance().getDevices().add(scannedDevice);
                        d = DeviceStore.getInstance().getDevices().size() - 1;
                        if (d < 0) {
                            d = 0;
                        }
                    } else
                    {
                        // take the name over from the saved array if the device is there
                        Log.i("fun", "getSavedDeviceArray().size()!=0");

                        // A saved entry with the same UUID supplies only the name; the device is
                        // still appended to the live list like an unsaved one.
                        for (int j = 0; j < DeviceStore.getInstance().getSavedDevices().size(); j++) {
                            SensorDevice testDevice = DeviceStore.getInstance().getSavedDevices().get(j);
                            if (testDevice.getDeviceUuid().equals(scannedDevice.getDeviceUuid())) {
                                duplicated = true;
                                Log.i("fun", "duplicated true");
                                scannedDevice.setDeviceName(testDevice.getDeviceName());

                                // Devices and photos each gain one element in every add branch, so
                                // a device and its photo share an index whichever is added first.
                                DeviceStore.getInstance().getDevices().add(scannedDevice);
                                DeviceStore.getInstance().getPhotos().add(loadDeviceBitmap(scannedDevice.getDeviceUuid()));
                                d = DeviceStore.getInstance().getDevices().size() - 1;
                                if (d < 0) {
                                    d = 0;
                                }

                                scannedDevice.setDisplayOrder(1);
                                scannedDevice.setGroupOrder(1);
                                scannedDevice.setSectionOrder(1);
                                break;
                            }
                        }
                        if (duplicated == false) {
                            Log.i("fun", "duplicated false");
                            scannedDevice.setDisplayOrder(1);
                            scannedDevice.setGroupOrder(1);
                            scannedDevice.setSectionOrder(1);
                            DeviceStore.getInstance().getDevices().add(scannedDevice);
                            d = DeviceStore.getInstance().getDevices().size() - 1;
                            if (d < 0) {
                                d = 0;
                            }
                            DeviceStore.getInstance().getPhotos().add(loadDeviceBitmap(scannedDevice.getDeviceUuid()));
                        }
                    }
                }
            } else {
                // scannedDeviceArray.size()=0
                Log.i("fun", "getScannedDeviceArray().size()==0");
                if (DeviceStore.getInstance().getSavedDevices().size() != 0)
                {
                    // take the name over from the saved array if the device is there
                    Log.i("fun", "getSavedDeviceArray().size()!=0");
                    boolean duplicatedSaved = false;
                    for (int j = 0; j < DeviceStore.getInstance().getSavedDevices().size(); j++) {
                        SensorDevice testDevice = DeviceStore.getInstance().getSavedDevices().get(j);
                        if ((testDevice.getDeviceUuid().equals(scannedDevice.getDeviceUuid()))) {

                            duplicatedSaved = true;
                            scannedDevice.setDeviceName(testDevice.getDeviceName());

                            scannedDevice.setDisplayOrder(1);
                            scannedDevice.setGroupOrder(1);
                            scannedDevice.setSectionOrder(1);
                            DeviceStore.getInstance().getPhotos().add(loadDeviceBitmap(scannedDevice.getDeviceUuid()));
                            DeviceStore.getInstance().getDevices().add(scannedDevice);
                            d = DeviceStore.getInstance().getDevices().size() - 1;
                            if (d < 0) {
                                d = 0;
                            }

                            break;
                        }
                    }
                    if (duplicatedSaved == false) {
                        scannedDevice.setDisplayOrder(1);
                        scannedDevice.setGroupOrder(1);
                        scannedDevice.setSectionOrder(1);
                        // This branch covers an empty live list and a device not found in the
                        // saved list; the photo is looked up with a null UUID, so from "null.jpg"
                        // or the add icon, and the index is read from the list size afterwards.
                        DeviceStore.getInstance().setDevice(scannedDevice);
                        DeviceStore.getInstance().setPhoto(loadDeviceBitmap(null));
                        d = DeviceStore.getInstance().getDevices().size() - 1;
                        if (d < 0) {
                            d = 0;
                        }

                    }

                } else // scanned and saved arrays are both empty
                {
                    Log.i("fun", "getSavedDeviceArray().size()==0");
                    scannedDevice.setDisplayOrder(1);
                    scannedDevice.setGroupOrder(1);
                    scannedDevice.setSectionOrder(1);
                    DeviceStore.getInstance().getDevices().add(scannedDevice);
                    // With both lists empty, the photo is also looked up with a null UUID.
                    DeviceStore.getInstance().getPhotos().add(loadDeviceBitmap(null));
                    d = DeviceStore.getInstance().getDevices().size() - 1;
                    if (d < 0) {
                        d = 0;
                    }
                }
            }
        }
        // The lists are logged both before and after the merge, so a log shows each change.
        logScannedDevices();
        logSavedDevices();
        return d;
    }

    /**
     * Dumps each live device's name, UUID, photo path and current readings; Locale.US keeps number
     * formatting the same on every device.
     */
    public void logScannedDevices() {
        Log.i("fun", "print scannedDeviceArray array saved1");
        for (int s = 0; s < DeviceStore.getInstance().getDevices().size(); s++) {

            SensorDevice d = DeviceStore.getInstance().getDevices().get(s);
            Log.i("fun", String.format(Locale.US, "deviceName at index %d = %s", s, d.getDeviceName()));
            Log.i("fun", String.format(Locale.US, "deviceUUID at index %d = %s", s, d.getDeviceUuid()));
            Log.i("fun", String.format(Locale.US, "devicePhotoPath at index %d = %s", s, d.getDevicePhotoPath()));
            Log.i("fun", String.format(Locale.US, "indoor temperature at index %d = %s", s, d.getIndoorTemperature()));
            Log.i("fun", String.format(Locale.US, "indoor humidity at index %d = %s", s, d.getIndoorHumidity()));
            Log.i("fun", String.format(Locale.US, "outdoor humidity at index %d = %s", s, d.getProbeTemperature()));

        }
    }

    /**
     * Index and value are joined without a separator, so index 1 with name "A" logs as "...index
     * 1A".
     */
    public void logSavedDevices() {
        Log.i("fun", "print savedDeviceArray array saved1");
        for (int s = 0; s < DeviceStore.getInstance().getSavedDevices().size(); s++) {

            SensorDevice d = DeviceStore.getInstance().getSavedDevices().get(s);
            Log.i("fun", "deviceName at index " + s + d.getDeviceName());
            Log.i("fun", "deviceUUID at index " + s + d.getDeviceUuid());
            Log.i("fun", "devicePhotoPath at index " + s + d.getDevicePhotoPath());
        }
    }

    /**
     * Reports the service's own flag rather than querying the platform; it stays true after
     * onScanFailed.
     */
    public boolean isScanning() {
        return scanning;
    }

    /**
     * Drops the cached scanner, so the next start or stop takes the adapter's current one.
     */
    public void resetScanner() {
        bleScanner = null;
    }

    /**
     * On Android 8.0 and later the channel is created once and reused. The service enters the
     * foreground with notification id 1 and blank text. Every later alert calls notify with the
     * same id, so it replaces this notification's content instead of adding a second one.
     */
    private void showForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationChannel == null) {
                notificationChannel = new NotificationChannel("Thermo_Hygro_CH_ID", "Thermo_Hygro_CH_NAME", NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.setDescription("Thermo_Hygro_CH_DESC");
                notificationChannel.setShowBadge(false);
                getNotificationManager().createNotificationChannel(notificationChannel);
            }
            // Both branches set the same fields; the builder is kept so later alerts start from
            // these values.
            if (notificationBuilder == null) {
                notificationBuilder = new Notification.Builder(this, "Thermo_Hygro_CH_ID");
                notificationBuilder
                        .setContentTitle("Thermo-Hygro")
                        .setContentText(" ")
                        .setOnlyAlertOnce(true)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setStyle(new Notification.BigTextStyle().bigText(" "))
                        .setShowWhen(true)
                        .setWhen(java.lang.System.currentTimeMillis())
                        .setTicker(" ")
                        .setChannelId("Thermo_Hygro_CH_ID")
                        .setNumber(0);
            } else {
                notificationBuilder
                        .setContentTitle("Thermo-Hygro")
                        .setContentText(" ")
                        .setOnlyAlertOnce(true)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setStyle(new Notification.BigTextStyle().bigText(" "))
                        .setShowWhen(true)
                        .setWhen(java.lang.System.currentTimeMillis())
                        .setTicker(" ")
                        .setChannelId("Thermo_Hygro_CH_ID")
                        .setNumber(0);
            }

            startForeground(1, notificationBuilder.build());
        } else {
            //Build.VERSION.SDK_INT lower than 8.0
            if (notificationBuilder == null) {
                notificationBuilder = new Notification.Builder(this);
                notificationBuilder
                        .setContentTitle("Thermo-Hygro")
                        .setContentText(" ")
                        .setOnlyAlertOnce(true)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setStyle(new Notification.BigTextStyle().bigText(" "))
                        .setShowWhen(true)
                        .setWhen(java.lang.System.currentTimeMillis())
                        .setTicker(" ");
            } else {
                notificationBuilder
                        .setContentTitle("Thermo-Hygro")
                        .setContentText(" ")
                        .setOnlyAlertOnce(true)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setStyle(new Notification.BigTextStyle().bigText(" "))
                        .setShowWhen(true)
                        .setWhen(java.lang.System.currentTimeMillis())
                        .setTicker(" ");
            }
            startForeground(1, notificationBuilder.build());
        }
    }

    /**
     * Silence relies on setOnlyAlertOnce(true), which stops an update to the already-shown id 1
     * from alerting again, together with setSound(null); on 8.0 and later sound is governed by the
     * channel. The later setTicker(" ") replaces the ticker set from text.
     */
    private void showSilentAlert(String text) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationChannel == null) {
                notificationChannel = new NotificationChannel("Thermo_Hygro_CH_ID", "Thermo_Hygro_CH_NAME", NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.setDescription("Thermo_Hygro_CH_DESC");
                notificationChannel.setShowBadge(false);
                getNotificationManager().createNotificationChannel(notificationChannel);
            }
            if (notificationBuilder == null) {
                notificationBuilder = new Notification.Builder(this, "Thermo_Hygro_CH_ID");
                notificationBuilder
                        .setContentTitle("Thermo-Hygro")
                        .setContentText(text)
                        .setOnlyAlertOnce(true)
                        .setTicker(text)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setStyle(new Notification.BigTextStyle().bigText(text))
                        .setSound(null)
                        .setShowWhen(true)
                        .setWhen(java.lang.System.currentTimeMillis())
                        .setTicker(" ")
                        .setChannelId("Thermo_Hygro_CH_ID")
                        .setNumber(0);
            } else {
                notificationBuilder
                        .setContentTitle("Thermo-Hygro")
                        .setContentText(text)
                        .setOnlyAlertOnce(true)
                        .setTicker(text)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setStyle(new Notification.BigTextStyle().bigText(text))
                        .setSound(null)
                        .setShowWhen(true)
                        .setWhen(java.lang.System.currentTimeMillis())
                        .setTicker(" ")
                        .setChannelId("Thermo_Hygro_CH_ID")
                        .setNumber(0);
            }
        } else {
            //Build.VERSION.SDK_INT lower than 8.0
            if (notificationBuilder == null) {
                notificationBuilder = new Notification.Builder(this);
                notificationBuilder
                        .setContentTitle("Thermo-Hygro")
                        .setContentText(text)
                        .setOnlyAlertOnce(true)
                        .setTicker(text)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setStyle(new Notification.BigTextStyle().bigText(text))
                        .setSound(null)
                        .setShowWhen(true)
                        .setWhen(java.lang.System.currentTimeMillis())
                        .setTicker(" ");
            } else {
                notificationBuilder
                        .setContentTitle("Thermo-Hygro")
                        .setContentText(text)
                        .setOnlyAlertOnce(true)
                        .setTicker(text)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setStyle(new Notification.BigTextStyle().bigText(text))
                        .setSound(null)
                        .setShowWhen(true)
                        .setWhen(java.lang.System.currentTimeMillis())
                        .setTicker(" ");
            }
        }
        // Same id as the foreground notification, so this text replaces it.
        getNotificationManager().notify(1, notificationBuilder.build());
    }

    /**
     * tempUnitIndex 1 selects Fahrenheit, so 25.0 becomes 25.0 × 9 / 5 + 32 = 77.0. Values beyond
     * ±400 are the 500, -500 and 999 markers from storeDevice and are shown as HH.H and LL.L.
     */
    private String formatAlertMessage(String name, float extTemperature, int tempUnitIndex, boolean isLow) {
        // isLow chooses between the LOW and HIGH strings, each formatted with the device name.
        // Marker tests use the raw Celsius value before conversion, so −10.5 in Fahrenheit prints
        // −10.5 × 9 / 5 + 32 = 13.1. Locale.getDefault lets the decimal separator follow the
        // device language.
        if (isLow) {
            if (tempUnitIndex == 1) {
                if (extTemperature > 400.0) {
                    return String.format(Locale.getDefault(), "%s, %s%s", getResources().getString(R.string.Temperature_of_probe_is_LOW, name), getResources().getString(R.string.HH_H), getResources().getString(R.string.degreeF));
                } else if (extTemperature < -400.0) {
                    return String.format(Locale.getDefault(), "%s, %s%s", getResources().getString(R.string.Temperature_of_probe_is_LOW, name), getResources().getString(R.string.LL_L), getResources().getString(R.string.degreeF));
                } else {
                    return String.format(Locale.getDefault(), "%s, %.1f%s", getResources().getString(R.string.Temperature_of_probe_is_LOW, name), extTemperature * 9.0 / 5.0 + 32.0, getResources().getString(R.string.degreeF));
                }
            } else
            {
                if (extTemperature > 400.0) {
                    return String.format(Locale.getDefault(), "%s, %s%s", getResources().getString(R.string.Temperature_of_probe_is_LOW, name), getResources().getString(R.string.HH_H), getResources().getString(R.string.degreeC));
                } else if (extTemperature < -400.0) {
                    return String.format(Locale.getDefault(), "%s, %s%s", getResources().getString(R.string.Temperature_of_probe_is_LOW, name), getResources().getString(R.string.LL_L), getResources().getString(R.string.degreeC));
                } else {
                    return String.format(Locale.getDefault(), "%s, %.1f%s", getResources().getString(R.string.Temperature_of_probe_is_LOW, name), extTemperature, getResources().getString(R.string.degreeC));
                }
            }
        } else {
            if (tempUnitIndex == 1) {
                if (extTemperature > 400.0) {
                    return String.format(Locale.getDefault(), "%s, %s%s", getResources().getString(R.string.Temperature_of_probe_is_HIGH, name), getResources().getString(R.string.HH_H), getResources().getString(R.string.degreeF));
                } else if (extTemperature < -400.0) {
                    return String.format(Locale.getDefault(), "%s, %s%s", getResources().getString(R.string.Temperature_of_probe_is_HIGH, name), getResources().getString(R.string.LL_L), getResources().getString(R.string.degreeF));
                } else {
                    return String.format(Locale.getDefault(), "%s, %.1f%s", getResources().getString(R.string.Temperature_of_probe_is_HIGH, name), extTemperature * 9.0 / 5.0 + 32.0, getResources().getString(R.string.degreeF));
                }
            } else
            {
                if (extTemperature > 400.0) {
                    return String.format(Locale.getDefault(), "%s, %s%s", getResources().getString(R.string.Temperature_of_probe_is_HIGH, name), getResources().getString(R.string.HH_H), getResources().getString(R.string.degreeC));
                } else if (extTemperature < -400.0) {
                    return String.format(Locale.getDefault(), "%s, %s%s", getResources().getString(R.string.Temperature_of_probe_is_HIGH, name), getResources().getString(R.string.LL_L), getResources().getString(R.string.degreeC));
                } else {
                    return String.format(Locale.getDefault(), "%s, %.1f%s", getResources().getString(R.string.Temperature_of_probe_is_HIGH, name), extTemperature, getResources().getString(R.string.degreeC));
                }
            }
        }
    }

    /**
     * Called only from setScanMode; it holds null when no address was saved.
     */
    private void setDeviceAddress(String address) {
        deviceAddress = address;
    }

    /**
     * setOnlyAlertOnce(false) makes each update to id 1 alert again. On 8.0 and later, sound and
     * vibration come from the channel, created at IMPORTANCE_DEFAULT. Earlier versions set them
     * here: vibrate at once for 1000 ms and play the default notification sound. Those settings
     * stay on the shared builder afterwards.
     */
    private void showVibrateAlert(String text) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationChannel == null) {
                notificationChannel = new NotificationChannel("Thermo_Hygro_CH_ID", "Thermo_Hygro_CH_NAME", NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.setDescription("Thermo_Hygro_CH_DESC");
                notificationChannel.setShowBadge(false);
                getNotificationManager().createNotificationChannel(notificationChannel);
            }
            if (notificationBuilder == null) {
                notificationBuilder = new Notification.Builder(this, "Thermo_Hygro_CH_ID");
                notificationBuilder
                        .setContentTitle("Thermo-Hygro")
                        .setContentText(text)
                        .setOnlyAlertOnce(false)
                        .setTicker(text)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setStyle(new Notification.BigTextStyle().bigText(text))
                        .setShowWhen(true)
                        .setWhen(java.lang.System.currentTimeMillis())
                        .setChannelId("Thermo_Hygro_CH_ID")
                        .setNumber(0);

            } else {
                notificationBuilder
                        .setContentTitle("Thermo-Hygro")
                        .setContentText(text)
                        .setOnlyAlertOnce(false)
                        .setTicker(text)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setStyle(new Notification.BigTextStyle().bigText(text))
                        .setShowWhen(true)
                        .setWhen(java.lang.System.currentTimeMillis())
                        .setChannelId("Thermo_Hygro_CH_ID")
                        .setNumber(0);
            }
        } else {
            //Build.VERSION.SDK_INT lower than 8.0
            if (notificationBuilder == null) {
                notificationBuilder = new Notification.Builder(this);
                notificationBuilder
                        .setContentTitle("Thermo-Hygro")
                        .setContentText(text)
                        .setOnlyAlertOnce(false)
                        .setTicker(text)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setVibrate(new long[]{0L, 1000})
                        .setStyle(new Notification.BigTextStyle().bigText(text))
                        .setShowWhen(true)
                        .setWhen(java.lang.System.currentTimeMillis())
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            } else {
                notificationBuilder
                        .setContentTitle("Thermo-Hygro")
                        .setContentText(text)
                        .setOnlyAlertOnce(false)
                        .setTicker(text)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setVibrate(new long[]{0L, 1000})
                        .setStyle(new Notification.BigTextStyle().bigText(text))
                        .setShowWhen(true)
                        .setWhen(java.lang.System.currentTimeMillis())
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            }
        }
        getNotificationManager().notify(1, notificationBuilder.build());

    }

    /**
     * Fetched on first use and cached for the life of the service.
     */
    private NotificationManager getNotificationManager() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    /**
     * Builds the callback that matches the SDK level. Both apply the same acceptance test: the
     * expected local name, then the data service as the first listed UUID, then storeDevice on the
     * manufacturer data, and in mode 5 an alert check. Legacy results are first posted to the main
     * thread.
     */
    private void createScanCallbacks() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            scanCallback = new ScanCallback() {

                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                    Log.i("scan", ">=5.0, onScanFailed");
                    broadcast("com.example.bluetooth.le.FINISH_ACTIVITY");
                }

                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // A result counts only when its local name is FENLEBEX 1 and its first
                        // advertised service UUID is the data service. Only mode 5 runs the alert
                        // check after storing.
                        if (scanMode == 5) {
                            // A result can come without a scan record; getBytes gives the raw
                            // advertising bytes that the parsers walk.
                            if (result.getScanRecord() != null) {
                                byte[] record = result.getScanRecord().getBytes();
                                String address = result.getDevice().getAddress();
                                if (getLocalName(record) != null) {
                                    if (getLocalName(record).equalsIgnoreCase("FENLEBEX 1")) {
                                        Log.i("scan", ">=5.0, background FOUND SENSOR 1");
                                        List<ParcelUuid> ids = result.getScanRecord().getServiceUuids();
                                        // Only the first listed UUID is compared, so a sensor that
                                        // lists the data service second is skipped.
                                        if (!ids.isEmpty())
                                            if (ids.get(0).toString().equalsIgnoreCase(GattUuids.DATA_SERVICE)) {
                                                foundAddress.setLength(0);
                                                foundAddress.append(result.getDevice().getAddress());
                                                // When getManufacturerData returns null, storeDevice
                                                // returns at once and stores nothing.
                                                storeDevice(getManufacturerData(record), address);
                                                checkTemperatureAlerts();
                                            }
                                    }
                                }
                            }
                        } else if (scanMode == 0) {
                            if (result.getScanRecord() != null) {
                                byte[] record = result.getScanRecord().getBytes();
                                String address = result.getDevice().getAddress();
                                if (getLocalName(record) != null) {
                                    if (getLocalName(record).equalsIgnoreCase("FENLEBEX 1")) {
                                        Log.i("scan", ">=5.0, foreground FOUND SENSOR 1");

                                        List<ParcelUuid> ids = result.getScanRecord().getServiceUuids();
                                        if (!ids.isEmpty()) {

                                            if (ids.get(0).toString().equalsIgnoreCase(GattUuids.DATA_SERVICE)) {
                                                foundAddress.setLength(0);
                                                foundAddress.append(result.getDevice().getAddress());
                                                storeDevice(getManufacturerData(record), address);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            };
        } else {
            leScanCallback =

                    new BluetoothAdapter.LeScanCallback() {
                        @Override
                        public void onLeScan(final BluetoothDevice bleDevice, final int rssi, final byte[] scanRecord) {
                            // post moves processing onto the main thread through mainHandler, so
                            // store updates from legacy scans happen there; it requires onBind to
                            // have run.
                            post(new Runnable() {

                                @Override
                                public void run() {
                                    if (scanMode == 5) {
                                        if ((getLocalName(scanRecord) != null)) {
                                            if (getLocalName(scanRecord).equalsIgnoreCase("FENLEBEX 1")) {
                                                Log.i("scan", "<5.0, background FOUND SENSOR 1");

                                                // Pre-5.0 results have no parsed record, so the
                                                // UUIDs come from parseServiceUuids; their lowercase
                                                // toString is compared case-insensitively.
                                                List<UUID> ids = parseServiceUuids(scanRecord);
                                                if (!ids.isEmpty())
                                                    if (ids.get(0).toString().equalsIgnoreCase(GattUuids.DATA_SERVICE)) {
                                                        foundAddress.setLength(0);
                                                        foundAddress.append(bleDevice.getAddress());
                                                        storeDevice(getManufacturerData(scanRecord), bleDevice.getAddress());
                                                        checkTemperatureAlerts();
                                                    }
                                            }
                                        }
                                    } else {
                                        if (scanMode == 0) {
                                            if ((getLocalName(scanRecord) != null)) {
                                                if (getLocalName(scanRecord).equalsIgnoreCase("FENLEBEX 1")) {
                                                    Log.i("scan", "<5.0, foreground FOUND SENSOR 1");
                                                    List<UUID> ids = parseServiceUuids(scanRecord);
                                                    if (!ids.isEmpty())
                                                        if (ids.get(0).toString().equalsIgnoreCase(GattUuids.DATA_SERVICE)) {
                                                            foundAddress.setLength(0);
                                                            foundAddress.append(bleDevice.getAddress());
                                                            storeDevice(getManufacturerData(scanRecord), bleDevice.getAddress());
                                                        }
                                                }
                                            }
                                        } else {
                                            // In any other mode a legacy result is only logged,
                                            // with nothing stored.
                                            Log.i("scan", "<5.0, random FOUND = " + bleDevice.getName());

                                        }
                                    }
                                }
                            });
                        }
                    };
        }
    }

    /**
     * Reads DEVICE_ADDRESS from the private PREF_DEMO preferences; the default "0" means nothing
     * saved and is returned as null.
     */
    private String loadSavedAddress() {
        String savedAddress;
        SharedPreferences sp = getSharedPreferences("PREF_DEMO", MODE_PRIVATE);
        savedAddress = sp.getString("DEVICE_ADDRESS", "0");
        if (savedAddress.equals("0")) {
            savedAddress = null;
        }
        return savedAddress;
    }
}
