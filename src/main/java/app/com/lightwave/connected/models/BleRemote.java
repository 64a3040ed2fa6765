/*
 * Serializable record of one paired remote, or of a system's antenna: name, ids, MAC address,
 * firmware version numbers, battery status and a default flag, all set and read through plain
 * getters and setters. BleSystem keeps these in a list and uses the MAC address to tell them
 * apart.
 */
package app.com.lightwave.connected.models;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.SmartControlApplication;

import java.io.Serializable;

public class BleRemote implements Serializable {

    /**
     * Fixed so that stored serialized remotes stay readable as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 6334747229841047896L;

    private String name;
    private String id;
    private String macAddress;
    private boolean defaultRemote;
    private String deviceName;
    /**
     * The array is stored and returned as it is, so a caller that changes it changes this remote
     * too.
     */
    private byte[] remoteId;
    private int versionMajor;
    private int versionMinor;
    private int batteryStatus;

    /**
     * Leaves every field unset, name included; BleSystem(String) uses it for the antenna and names
     * it afterwards.
     */
    public BleRemote() {

    }

    public BleRemote(String macAddress) {
        this.macAddress = macAddress;
        // Needs SmartControlApplication.onCreate to have run, since the default name comes through
        // getContext.
        name = SmartControlApplication.getContext().getString(R.string.default_remote_name);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public byte[] getRemoteId() {
        return remoteId;
    }

    public void setRemoteId(byte[] remoteId) {
        this.remoteId = remoteId;
    }

    public boolean isDefault() {
        return defaultRemote;
    }

    public void setAsDefault(boolean defaultRemote) {
        this.defaultRemote = defaultRemote;
    }

    public int getVersionMajor() {
        return versionMajor;
    }

    public void setVersionMajor(int versionMajor) {
        this.versionMajor = versionMajor;
    }

    public int getVersionMinor() {
        return versionMinor;
    }

    public void setVersionMinor(int versionMinor) {
        this.versionMinor = versionMinor;
    }

    public int getBatteryStatus() {
        return batteryStatus;
    }

    public void setBatteryStatus(int batteryStatus) {
        this.batteryStatus = batteryStatus;
    }
}
