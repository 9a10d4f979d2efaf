/*
 * Holds the sensor's GATT service, characteristic and descriptor UUIDs as constant strings in full
 * 128-bit form, each ending in the Bluetooth base UUID's tail.
 */
package com.fenlebex.alecto_thermo_hygro_hesdo;

/**
 * UUIDs of the sensor's GATT data service and its characteristics, as strings.
 */
public class GattUuids {

    /** The Bluetooth base UUID that 16-bit UUIDs are placed in. */
    public static final String BASE_UUID = "00000000-0000-1000-8000-00805f9b34fb";
    public static final String DATA_SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb";
    public static final String NOTIFY_CHARACTERISTIC = "0000fff1-0000-1000-8000-00805f9b34fb";
    public static final String WRITE_CHARACTERISTIC = "0000fff2-0000-1000-8000-00805f9b34fb";
    /** The standard client characteristic configuration descriptor, 0x2902. */
    public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
}
