/*
 * Process-wide holder for the app's device data, created lazily on the first getInstance call. It
 * keeps the current devices list, the saved devices list and a photos list that callers index in
 * step with devices. It also holds the selected index and the high and low alert thresholds with
 * their on/off flags. The getters return the live lists, which callers change in place.
 */
package com.fenlebex.alecto_thermo_hygro_hesdo;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class DeviceStore {


    private static DeviceStore instance = null;
    private boolean needsRefresh;
    private ArrayList<SensorDevice> devices;
    private ArrayList<SensorDevice> savedDevices;
    private ArrayList<Bitmap> photos;
    private int currentIndex;

    private int lowAlertValue;
    private int highAlertValue;
    private int highAlertOnOff;
    private int lowAlertOnOff;

    private DeviceStore() {

        // Defaults: low threshold -50, high threshold 120, and both alerts off (0).
        lowAlertValue = -50;
        highAlertValue = 120;
        highAlertOnOff = 0;
        lowAlertOnOff = 0;

        devices = new ArrayList<SensorDevice>();

        savedDevices = new ArrayList<SensorDevice>();

        photos = new ArrayList<Bitmap>();
    }

    public static DeviceStore getInstance() {
        if (instance == null) {
            instance = new DeviceStore();
        }
        return instance;
    }

    public void setCurrentIndex(int index) {
        this.currentIndex = index;
    }

    /**
     * Replaces the whole list with a new one-element list; setSavedDevice and setDevice do the
     * same for their own lists.
     */
    public void setPhoto(Bitmap photo) {
        photos = new ArrayList<Bitmap>();
        photos.add(photo);
    }



    public void setSavedDevice(SensorDevice device) {
        savedDevices = new ArrayList<SensorDevice>();
        savedDevices.add(device);
    }

    public void setSavedDevices(ArrayList<SensorDevice> devices) {
        // Keeps the caller's list object itself, so later changes made through either reference
        // are shared.
        savedDevices = devices;
    }

    public void setNeedsRefresh(boolean refresh) {
        needsRefresh = refresh;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setLowAlertValue(int value) {
        lowAlertValue = value;
    }

    public void setDevice(SensorDevice device) {
        devices = new ArrayList<SensorDevice>();
        devices.add(device);
    }

    public int getLowAlertValue() {
        return lowAlertValue;
    }

    public void setHighAlertValue(int value) {
        highAlertValue = value;
    }

    public int getHighAlertValue() {
        return highAlertValue;
    }

    public void setHighAlertOnOff(int onOff) {
        highAlertOnOff = onOff;
    }

    public int getHighAlertOnOff() {
        return highAlertOnOff;
    }

    public void setLowAlertOnOff(int onOff) {
        lowAlertOnOff = onOff;
    }

    public int getLowAlertOnOff() {
        return lowAlertOnOff;
    }

    public ArrayList<SensorDevice> getDevices() {
        return devices;
    }

    public ArrayList<SensorDevice> getSavedDevices() {
        return savedDevices;
    }

    public ArrayList<Bitmap> getPhotos() {
        return photos;
    }
}
