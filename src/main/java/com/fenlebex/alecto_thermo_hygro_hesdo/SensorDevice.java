/*
 * Mutable holder for one sensor's identity, its nine latest readings with their time, and display
 * state kept between updates. The constructor sets the name, photo path and UUID, then passes the
 * readings to update, so a new object and a refresh store the readings the same way. Later
 * readings go through update alone. That leaves the identity, the previous values, the change and
 * alert flags and the ordering fields untouched. Those flags and previous values are only ever set
 * from outside through their setters.
 */
package com.fenlebex.alecto_thermo_hygro_hesdo;

import java.util.Date;

/**
 * One sensor and its latest readings: the indoor temperature and humidity and the probe
 * temperature, each with its 24-hour maximum and minimum. Temperatures are Celsius, humidities
 * percent; 999 / 999.9 mean no sensor, 500 and -500 over and under range. The saved list is
 * written and read with Gson, so this holds no Bitmap.
 */
public class SensorDevice {

    private String deviceName;
    private String devicePhotoPath;
    /**
     * The photo path and UUID have no setters, so only the constructor sets them.
     */
    private String deviceUuid;

    /**
     * update stores every reading as given, sentinel values included; no range check is made here.
     */
    private float indoorTemperatureMax;
    private float indoorTemperature;
    private float indoorTemperatureMin;
    private int indoorHumidityMax;
    private int indoorHumidity;
    private int indoorHumidityMin;
    private float probeTemperatureMax;
    private float probeTemperature;
    private float probeTemperatureMin;
    /**
     * The Date reference is stored, not copied, and getUpdateTime hands back the same object, so a
     * caller's later change to it shows here.
     */
    private Date updateTime;

    /**
     * These start at 0 and false, and nothing in this class compares readings; callers must set
     * them to record a change.
     */
    private float previousTemperature;
    private int previousHumidity;
    private float previousProbeTemperature;
    private boolean temperatureChanged;
    private boolean humidityChanged;
    private boolean probeTemperatureChanged;
    /**
     * Both alert flags default to false and change only through their setters.
     */
    private boolean highAlertActive;
    private boolean lowAlertActive;

    /**
     * These have setters but no getters here; they default to 0 and false, and Gson, which reads
     * fields directly, still writes them into the saved list.
     */
    private int displayOrder;
    private int groupOrder;
    private int sectionOrder;
    private boolean animating;

    public SensorDevice(String deviceName, String devicePhotoPath, String deviceUuid,
                        float indoorTemperatureMax, float indoorTemperature, float indoorTemperatureMin,
                        int indoorHumidityMax, int indoorHumidity, int indoorHumidityMin,
                        float probeTemperatureMax, float probeTemperature, float probeTemperatureMin,
                        Date updateTime) {
        this.deviceName = deviceName;
        this.devicePhotoPath = devicePhotoPath;
        this.deviceUuid = deviceUuid;
        // Routing the constructor through update gives the readings a single assignment path.
        update(indoorTemperatureMax, indoorTemperature, indoorTemperatureMin,
                indoorHumidityMax, indoorHumidity, indoorHumidityMin,
                probeTemperatureMax, probeTemperature, probeTemperatureMin, updateTime);
    }

    /**
     * Takes the nine readings in the constructor's order; the name, photo and orders stay.
     */
    public void update(float indoorTemperatureMax, float indoorTemperature, float indoorTemperatureMin,
                       int indoorHumidityMax, int indoorHumidity, int indoorHumidityMin,
                       float probeTemperatureMax, float probeTemperature, float probeTemperatureMin,
                       Date updateTime) {
        this.indoorTemperatureMax = indoorTemperatureMax;
        this.indoorTemperature = indoorTemperature;
        this.indoorTemperatureMin = indoorTemperatureMin;
        this.indoorHumidityMax = indoorHumidityMax;
        this.indoorHumidity = indoorHumidity;
        this.indoorHumidityMin = indoorHumidityMin;
        this.probeTemperatureMax = probeTemperatureMax;
        this.probeTemperature = probeTemperature;
        this.probeTemperatureMin = probeTemperatureMin;
        this.updateTime = updateTime;
    }

    public String getDeviceName() {
        return deviceName;
    }

    /**
     * The name is the only identity field that can change after construction.
     */
    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDevicePhotoPath() {
        return devicePhotoPath;
    }

    public String getDeviceUuid() {
        return deviceUuid;
    }

    public float getIndoorTemperatureMax() {
        return indoorTemperatureMax;
    }

    public float getIndoorTemperature() {
        return indoorTemperature;
    }

    public float getIndoorTemperatureMin() {
        return indoorTemperatureMin;
    }

    public int getIndoorHumidityMax() {
        return indoorHumidityMax;
    }

    public int getIndoorHumidity() {
        return indoorHumidity;
    }

    public int getIndoorHumidityMin() {
        return indoorHumidityMin;
    }

    public float getProbeTemperatureMax() {
        return probeTemperatureMax;
    }

    public float getProbeTemperature() {
        return probeTemperature;
    }

    public float getProbeTemperatureMin() {
        return probeTemperatureMin;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public float getPreviousTemperature() {
        return previousTemperature;
    }

    public void setPreviousTemperature(float previousTemperature) {
        this.previousTemperature = previousTemperature;
    }

    public int getPreviousHumidity() {
        return previousHumidity;
    }

    public void setPreviousHumidity(int previousHumidity) {
        this.previousHumidity = previousHumidity;
    }

    public float getPreviousProbeTemperature() {
        return previousProbeTemperature;
    }

    public void setPreviousProbeTemperature(float previousProbeTemperature) {
        this.previousProbeTemperature = previousProbeTemperature;
    }

    public boolean isTemperatureChanged() {
        return temperatureChanged;
    }

    public void setTemperatureChanged(boolean temperatureChanged) {
        this.temperatureChanged = temperatureChanged;
    }

    public boolean isHumidityChanged() {
        return humidityChanged;
    }

    public void setHumidityChanged(boolean humidityChanged) {
        this.humidityChanged = humidityChanged;
    }

    public boolean isProbeTemperatureChanged() {
        return probeTemperatureChanged;
    }

    public void setProbeTemperatureChanged(boolean probeTemperatureChanged) {
        this.probeTemperatureChanged = probeTemperatureChanged;
    }

    public boolean isHighAlertActive() {
        return highAlertActive;
    }

    public void setHighAlertActive(boolean highAlertActive) {
        this.highAlertActive = highAlertActive;
    }

    public boolean isLowAlertActive() {
        return lowAlertActive;
    }

    public void setLowAlertActive(boolean lowAlertActive) {
        this.lowAlertActive = lowAlertActive;
    }

    public void setDisplayOrder(int displayOrder) {
        this.displayOrder = displayOrder;
    }

    public void setGroupOrder(int groupOrder) {
        this.groupOrder = groupOrder;
    }

    public void setSectionOrder(int sectionOrder) {
        this.sectionOrder = sectionOrder;
    }

    public void setAnimating(boolean animating) {
        this.animating = animating;
    }
}
