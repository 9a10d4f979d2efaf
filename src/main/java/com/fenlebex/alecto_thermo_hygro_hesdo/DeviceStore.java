package com.fenlebex.alecto_thermo_hygro_hesdo;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * A single shared store for device lists, thumbnails and offset values.
 */
public class DeviceStore {


    private static DeviceStore instance = null;
    private boolean needsRefresh;
    private ArrayList<SensorDevice> devices;
    private ArrayList<SensorDevice> savedDevices;
    private ArrayList<Bitmap> photos;
    private int currentIndex;

    private int minOffset;
    private int maxOffset;
    private int startOffset;
    private int endOffset;

    private DeviceStore() {

        // These are defaults until the setters change them.
        minOffset = -50;
        maxOffset = 120;
        startOffset = 0;
        endOffset = 0;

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
     * setPhoto, setSavedDevice and setDevice each replace the whole list with a one-element list.
     * Earlier entries are dropped, and photos is indexed in parallel with devices.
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
        // Keeps the caller's list itself, so later changes made through either reference are
        // shared.
        savedDevices = devices;
    }

    public void setNeedsRefresh(boolean refresh) {
        needsRefresh = refresh;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setMinOffset(int min) {
        minOffset = min;
    }

    public void setDevice(SensorDevice device) {
        devices = new ArrayList<SensorDevice>();
        devices.add(device);
    }

    public int getMinOffset() {
        return minOffset;
    }

    public void setMaxOffset(int max) {
        maxOffset = max;
    }

    public int getMaxOffset() {
        return maxOffset;
    }

    public void setStartOffset(int start) {
        startOffset = start;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public void setEndOffset(int end) {
        endOffset = end;
    }

    public int getEndOffset() {
        return endOffset;
    }

    /**
     * The getters return the live lists, and callers change them in place.
     */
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
