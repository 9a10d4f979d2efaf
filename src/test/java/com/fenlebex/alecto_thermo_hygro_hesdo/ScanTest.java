package com.fenlebex.alecto_thermo_hygro_hesdo;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowInstrumentation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    /**
     * Tolerance for float readings; values such as -10.2 have no exact float form.
     */
    private static final float E = 0.001f;

    @After
    public void forgetSavedDevices() {
        // DeviceStore outlives a test; a saved list must not reach the next one.
        DeviceStore.getInstance().getSavedDevices().clear();
    }

    /**
     * The app's preferences; tests write into them before AndroidHost.start so the first screen
     * already uses those values.
     */
    private static SharedPreferences defaultData() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("defaultData", 0);
    }

    /**
     * Each row ends in a newline, and split drops the trailing empty string, so the array length
     * is the row count.
     */
    private static String[] rows(MainActivity activity) {
        return AndroidHost.listRows(activity).split("\n");
    }

    @Test
    public void listShowsOnlyTheSensorsAndUpdatesThemInPlace() {
        MainActivity activity = AndroidHost.start().get();
        StandInSensor sensor = new StandInSensor("C4:7C:8D:6A:00:01");
        // A probe at 500 is the over-range marker, shown as HH.H.
        sensor.measure(21.5f, 45, 500f);
        // This sensor and the next each differ from a listed one only in their name or in the
        // missing data service, so the three-row result shows that either difference keeps a
        // device off the list.
        StandInSensor otherName = new StandInSensor("C4:7C:8D:6A:00:02");
        otherName.measure(20f, 40, 10f);
        otherName.localName = "OTHER 1";
        StandInSensor noService = new StandInSensor("C4:7C:8D:6A:00:03");
        noService.measure(20f, 40, 10f);
        noService.advertisesDataService = false;
        sensor.advertise();
        otherName.advertise();
        noService.advertise();
        AndroidHost.idle(1);

        String[] rows = rows(activity);
        // One sensor fills three rows: a title with the default name and update time, temperature
        // with humidity, then the probe.
        assertEquals(3, rows.length);
        assertTrue(rows[0].startsWith("Thermo-Hygrometer Update time: "));
        assertEquals("21.5 °C 45 %", rows[1]);
        assertEquals("HH.H °C", rows[2]);

        // A negative reading uses the sign bit and -500 the under-range marker, shown as LL.L;
        // three rows again show that the entry was updated, not added.
        sensor.measure(-12.3f, 50, -500f);
        sensor.advertise();
        AndroidHost.idle(1);
        rows = rows(activity);
        assertEquals(3, rows.length);
        assertEquals("-12.3 °C 50 %", rows[1]);
        assertEquals("LL.L °C", rows[2]);
    }

    @Test
    public void decodesDigitsSignMarkersAndNoSensorCases() {
        MainActivity activity = AndroidHost.start().get();
        BluetoothLeService service = activity.bluetoothService;
        // The current group 02 35 45 81 02 gives 23.5 °C, 45 % and a probe of -10.2, the 0x80 bit
        // being the sign. The maximum group holds 120.0, 60 % and the over-range marker E0. The
        // minimum group holds the under-range marker D0, 30 % and the no-sensor marker F0. The
        // three markers read back as 500, -500 and 999.
        byte[] packet = {0x02, 0x35, 0x45, (byte) 0x81, 0x02,
                0x12, 0x00, 0x60, (byte) 0xE0, 0x00,
                (byte) 0xD0, 0x00, 0x30, (byte) 0xF0, 0x00};
        // Both decoders return the index of the DeviceStore entry they wrote, and the loop
        // requires the two entries to agree.
        SensorDevice stored = DeviceStore.getInstance().getDevices().get(service.storeDevice(packet, "A"));
        SensorDevice parsed = DeviceStore.getInstance().getDevices().get(activity.parseSensorData(packet, "B"));
        for (SensorDevice d : new SensorDevice[]{stored, parsed}) {
            assertEquals(23.5f, d.getIndoorTemperature(), E);
            assertEquals(45, d.getIndoorHumidity());
            assertEquals(-10.2f, d.getProbeTemperature(), E);
            assertEquals(120f, d.getIndoorTemperatureMax(), E);
            assertEquals(60, d.getIndoorHumidityMax());
            assertEquals(500f, d.getProbeTemperatureMax(), E);
            assertEquals(-500f, d.getIndoorTemperatureMin(), E);
            assertEquals(30, d.getIndoorHumidityMin());
            assertEquals(999f, d.getProbeTemperatureMin(), E);
        }

        // No sensor: temperature and humidity both absent, or the under-range marker with 99 %;
        // then readings of -100 and below.
        byte[] rest = {0x03, 0x00, 0x50, 0x02, 0x00, 0x01, 0x00, 0x30, 0x00, 0x50};
        // Cases: a no-sensor temperature with humidity F0; under-range with 99 %; under-range with
        // 98 %, which stays an ordinary reading; and 92 34, where the sign bit leaves digits 1, 2,
        // 3, 4, so -123.4.
        byte[][] firstGroups = {{(byte) 0xF0, 0x00, (byte) 0xF0, 0x01, 0x23},
                {(byte) 0xD0, 0x00, (byte) 0x99, 0x01, 0x23},
                {(byte) 0xD0, 0x00, (byte) 0x98, 0x01, 0x23},
                {(byte) 0x92, 0x34, 0x45, (byte) 0x92, 0x34}};
        // In both no-sensor cases the probe reads 999.9 whatever its bytes hold, while the same
        // bytes 01 23 give 12.3 in the 98 % case; humidity sits in this float table and is cast
        // back to int.
        float[][] expected = {{999f, 999, 999.9f}, {999.9f, 999, 999.9f}, {-500f, 98, 12.3f}, {-123.4f, 45, -123.4f}};
        for (int i = 0; i < firstGroups.length; i++) {
            byte[] data = new byte[15];
            System.arraycopy(firstGroups[i], 0, data, 0, 5);
            System.arraycopy(rest, 0, data, 5, 10);
            for (SensorDevice d : new SensorDevice[]{
                    DeviceStore.getInstance().getDevices().get(service.storeDevice(data, "S" + i)),
                    DeviceStore.getInstance().getDevices().get(activity.parseSensorData(data, "P" + i))}) {
                assertEquals(expected[i][0], d.getIndoorTemperature(), E);
                assertEquals((int) expected[i][1], d.getIndoorHumidity());
                assertEquals(expected[i][2], d.getProbeTemperature(), E);
            }
        }

        int count = DeviceStore.getInstance().getDevices().size();
        // Data shorter than 15 bytes, or none at all, gives 0 and adds no entry.
        assertEquals(0, service.storeDevice(new byte[14], "short"));
        assertEquals(0, service.storeDevice(null, "none"));
        assertEquals(count, DeviceStore.getInstance().getDevices().size());
    }

    @Test
    public void parsesAdvertisementsAndSkipsShortManufacturerData() {
        MainActivity activity = AndroidHost.start().get();
        BluetoothLeService service = activity.bluetoothService;
        StandInSensor sensor = new StandInSensor("C4:7C:8D:6A:00:01");
        sensor.measure(21.5f, 45, 4.5f);
        byte[] record = sensor.scanRecord();
        assertEquals("FENLEBEX 1", service.getLocalName(record));
        // With one reading the maximum and minimum equal it, so 02 15 45 00 45 repeats three
        // times; the record's last byte, the checksum, is left out.
        assertEquals("021545004502154500450215450045", service.bytesToHex(service.getManufacturerData(record)));

        assertEquals("0aff00", service.bytesToHex(new byte[]{0x0A, -1, 0}));
        assertEquals("", service.bytesToHex(new byte[0]));
        // The shortened-name type 0x08 counts too, and a zero length ends the walk.
        assertEquals("AB", service.getLocalName(new byte[]{2, 1, 6, 3, 8, 'A', 'B', 0}));
        // Null when a field runs past the end of the record, or when a zero length ends the walk
        // before the name.
        assertNull(service.getLocalName(new byte[]{4, 9, 'A', 'B'}));
        assertNull(service.getLocalName(new byte[]{2, 1, 6, 0, 3, 9, 'A', 'B'}));
        // Length 5 is the type byte plus four bytes; the last one is dropped as the checksum.
        assertArrayEquals(new byte[]{1, 2, 3}, service.getManufacturerData(new byte[]{2, 1, 6, 5, -1, 1, 2, 3, 4}));
        assertNull(service.getManufacturerData(new byte[]{5, -1, 1, 2, 3}));
        assertNull(service.getManufacturerData(new byte[]{1, -1}));
        assertNull(service.getManufacturerData(new byte[]{2, 1, 6, 0, 5, -1, 1, 2, 3, 4}));
        assertNull(service.getManufacturerData(new byte[]{2, 1, 6, 3}));
        assertNull(service.getManufacturerData(null));

        // The sensor's name and service, but only ten bytes of data and the checksum.
        byte[] shortRecord = {2, 1, 6, 3, 3, (byte) 0xF0, (byte) 0xFF,
                11, 9, 'F', 'E', 'N', 'L', 'E', 'B', 'E', 'X', ' ', '1',
                12, -1, 2, 0x15, 0x45, 0, 0x45, 2, 0x15, 0x45, 0, 0x45, 0};
        // The manufacturer field's length 12 is the type byte, ten data bytes and the checksum:
        // five bytes short of the 15 the decoder needs.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ScanResult result = new ScanResult(adapter.getRemoteDevice("C4:7C:8D:6A:00:09"),
                ScanRecord.parseFromBytes(shortRecord), -60, 0);
        // Delivered to every callback, bypassing any scan filter, so only the data length can keep
        // the device out.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        AndroidHost.idle(1);
        assertEquals(0, DeviceStore.getInstance().getDevices().size());
    }

    @Test
    public void savedAddressShowsTheSavedName() {
        defaultData().edit().putString("savedString", "[{\"deviceName\":\"Kitchen\",\"deviceUuid\":\"C4:7C:8D:6A:00:01\"},"
                + "{\"deviceName\":\"Garden\",\"deviceUuid\":\"C4:7C:8D:6A:00:02\"}]").commit();
        MainActivity activity = AndroidHost.start().get();
        // The titles at rows 0, 3 and 6 assume three rows per sensor in the order advertised; the
        // unsaved middle address keeps the default title.
        for (String address : new String[]{"C4:7C:8D:6A:00:01", "C4:7C:8D:6A:00:03", "C4:7C:8D:6A:00:02"}) {
            StandInSensor sensor = new StandInSensor(address);
            sensor.measure(20f, 40, 10f);
            sensor.advertise();
        }
        AndroidHost.idle(1);
        String[] rows = rows(activity);
        assertTrue(rows[0].startsWith("Kitchen Update time: "));
        assertTrue(rows[3].startsWith("Thermo-Hygrometer Update time: "));
        assertTrue(rows[6].startsWith("Garden Update time: "));
    }

    @Test
    public void fahrenheitConvertsReadingsAndLimits() {
        // cOrF 1 selects Fahrenheit, and both alerts are on with a high limit of 30; the low
        // limit, not set here, shows as -58.0, which is -50 °C.
        defaultData().edit().putInt("cOrF", 1).putInt("highAlertOnOff", 1).putInt("lowAlertOnOff", 1)
                .putInt("highAlertValue", 30).commit();
        MainActivity activity = AndroidHost.start().get();
        StandInSensor sensor = new StandInSensor("C4:7C:8D:6A:00:01");
        sensor.measure(21.5f, 45, 4.5f);
        StandInSensor noProbe = new StandInSensor("C4:7C:8D:6A:00:02");
        noProbe.measure(-3.2f, 78, 999f);
        sensor.advertise();
        noProbe.advertise();
        AndroidHost.idle(1);
        String[] rows = rows(activity);
        // 21.5 × 9 / 5 + 32 = 70.7; the probe's 4.5 °C gives 40.1 and the 30 °C limit 86.0, and
        // with alerts on the probe row shows both limits.
        assertEquals("70.7 °F 45 %", rows[1]);
        assertEquals("40.1 °F 86.0 -58.0", rows[2]);
        assertEquals("26.2 °F 78 %", rows[4]);
        // -3.2 °C gives 26.24, shown as 26.2; the no-probe marker 999 shows as --.- without a
        // unit, while the limits still show.
        assertEquals("--.- 86.0 -58.0", rows[5]);
    }

    @Test
    public void changedReadingsSetTheirFlagsAndEachCircleSweepsAgain() {
        MainActivity activity = AndroidHost.start().get();
        StandInSensor sensor = new StandInSensor("C4:7C:8D:6A:00:01");
        sensor.measure(21.5f, 45, 4.5f);
        sensor.advertise();
        AndroidHost.idle(1);
        SensorDevice device = DeviceStore.getInstance().getDevices().get(0);
        assertTrue(device.isTemperatureChanged() && device.isHumidityChanged() && device.isProbeTemperatureChanged());

        // The first sweep has ended and faded its arc; a later change sweeps it visibly again.
        ListView list = (ListView) activity.findViewById(R.id.main_listView);
        // Children 1 and 2 are the first sensor's reading and probe rows, as the list still shows
        // its top.
        ArcAngleView[] arcs = {
                ((TemperatureCircleLayout) list.getChildAt(1).findViewById(R.id.home_row0_data_tempCircleLayout)).circleView,
                ((HumidityCircleLayout) list.getChildAt(1).findViewById(R.id.home_row0_data_humCircleLayout)).circleView,
                ((ProbeCircleLayout) list.getChildAt(2).findViewById(R.id.home_row1_data_tempCircleLayout)).circleView};
        for (ArcAngleView arc : arcs) {
            assertEquals(0f, arc.getAlpha(), E);
        }
        ((TemperatureCircleLayout) arcs[0].getParent()).animateCircle();
        ((HumidityCircleLayout) arcs[1].getParent()).animateCircle();
        ((ProbeCircleLayout) arcs[2].getParent()).animateCircle();
        // animateCircle makes each arc opaque at once, before the looper runs the sweep.
        for (ArcAngleView arc : arcs) {
            assertEquals(1f, arc.getAlpha(), E);
        }

        // Repeating the same readings clears every flag; then only humidity moves, from 45 to 46,
        // and only its flag is set.
        sensor.advertise();
        AndroidHost.idle(1);
        assertFalse(device.isTemperatureChanged() || device.isHumidityChanged() || device.isProbeTemperatureChanged());
        sensor.measure(21.5f, 46, 4.5f);
        sensor.advertise();
        AndroidHost.idle(1);
        assertTrue(device.isHumidityChanged());
        assertFalse(device.isTemperatureChanged() || device.isProbeTemperatureChanged());
    }

    @Test
    @Config(qualifiers = "w360dp-h500dp")
    public void scrollDownButtonShowsUntilTheLastSensorIsReached() {
        // A finger on the button puts the window in touch mode, where the list keeps no selection.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        // The 500 dp high screen can't show the six rows of two sensors.
        MainActivity activity = AndroidHost.start().get();
        for (String address : new String[]{"C4:7C:8D:6A:00:01", "C4:7C:8D:6A:00:02"}) {
            StandInSensor sensor = new StandInSensor(address);
            sensor.measure(20f, 40, 10f);
            sensor.advertise();
        }
        AndroidHost.idle(1);
        ListView list = (ListView) activity.findViewById(R.id.main_listView);
        View button = activity.findViewById(R.id.main_scrolldownbutton);
        assertTrue(list.getLastVisiblePosition() < 4);
        assertEquals(View.VISIBLE, button.getVisibility());

        button.performClick();
        AndroidHost.idle(1);
        // One press and a second of scrolling bring the last row, index 5, into view, and the
        // button hides.
        assertEquals(5, list.getLastVisiblePosition());
        assertEquals(View.INVISIBLE, button.getVisibility());
    }
}
