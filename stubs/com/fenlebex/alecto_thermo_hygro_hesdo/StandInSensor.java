package com.fenlebex.alecto_thermo_hygro_hesdo;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for a thermo-hygrometer sensor, a device that can't run here. It keeps the readings it
 * is given with their maximum and minimum, encodes them as the 15 bytes of manufacturer data that
 * the app decodes (current, maximum and minimum groups of temperature, humidity and probe
 * temperature, BCD with a sign bit; 999 no sensor, 500 and -500 over and under range), and
 * advertises them with its local name and the data service to the scans running on Robolectric's
 * BLE scanner, as the radio delivers an advertisement to each scan whose filters match.
 */
public class StandInSensor {

    public static final String LOCAL_NAME = "FENLEBEX 1";

    public final String address;
    public String localName = LOCAL_NAME;
    public boolean advertisesDataService = true;
    /** Temperature, humidity and probe temperature: now, highest and lowest. */
    private float[] current;
    private final float[] max = new float[3];
    private final float[] min = new float[3];

    public StandInSensor(String address) {
        this.address = address;
    }

    /** Takes a new reading and keeps its extremes; 999 (no sensor) and the range markers count too. */
    public void measure(float temperature, int humidity, float probeTemperature) {
        float[] reading = {temperature, humidity, probeTemperature};
        for (int i = 0; i < 3; i++) {
            max[i] = current == null ? reading[i] : Math.max(max[i], reading[i]);
            min[i] = current == null ? reading[i] : Math.min(min[i], reading[i]);
        }
        current = reading;
    }

    /** The 15 bytes: three groups of temperature (2 bytes), humidity (1) and probe (2). */
    public byte[] manufacturerData() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (float[] group : new float[][]{current, max, min}) {
            writeTemperature(out, group[0]);
            out.write(group[1] >= 999 ? 0xFF : bcd((int) group[1] / 10, (int) group[1] % 10));
            writeTemperature(out, group[2]);
        }
        return out.toByteArray();
    }

    private static void writeTemperature(ByteArrayOutputStream out, float celsius) {
        if (celsius >= 999) {
            out.write(0xF0);
            out.write(0x00);
        } else if (celsius >= 500) {
            out.write(0xE0);
            out.write(0x00);
        } else if (celsius <= -500) {
            out.write(0xD0);
            out.write(0x00);
        } else {
            int tenths = Math.round(Math.abs(celsius) * 10);
            int first = bcd(tenths / 1000, tenths / 100 % 10);
            out.write(celsius < 0 ? first | 0x80 : first);
            out.write(bcd(tenths / 10 % 10, tenths % 10));
        }
    }

    private static int bcd(int high, int low) {
        return (high << 4) | low;
    }

    /**
     * The advertising data: flags, the 16-bit data service, the complete local name, and the
     * manufacturer field, whose last byte is a checksum that the app leaves out.
     */
    public byte[] scanRecord() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        if (advertisesDataService) {
            out.write(3);
            out.write(0x03);
            out.write(0xF0);
            out.write(0xFF);
        }
        byte[] name = localName.getBytes(StandardCharsets.US_ASCII);
        out.write(name.length + 1);
        out.write(0x09);
        out.write(name, 0, name.length);
        byte[] data = manufacturerData();
        int checksum = 0;
        for (byte b : data) {
            checksum += b & 0xFF;
        }
        out.write(data.length + 2);
        out.write(0xFF);
        out.write(data, 0, data.length);
        out.write(checksum & 0xFF);
        return out.toByteArray();
    }

    /** Sends one advertisement to every running scan whose filters it passes. */
    public void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Signal strength is fixed at -60 dBm for every advertisement, unlike a real radio, whose
        // value varies.
        ScanResult result = new ScanResult(adapter.getRemoteDevice(address),
                ScanRecord.parseFromBytes(scanRecord()), -60, SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
            // Scans started with a PendingIntent have no callback and get nothing here, whereas
            // Android delivers results to them through the intent.
            if (scan.scanCallback() == null) {
                continue;
            }
            boolean passes = scan.scanFilters().isEmpty();
            for (ScanFilter filter : scan.scanFilters()) {
                passes |= filter.matches(result);
            }
            if (passes) {
                // Every match goes to onScanResult as an all-matches result, whatever the scan's
                // settings ask for; Android honours the callback type and a report delay, which
                // turns results into batches.
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }
}
