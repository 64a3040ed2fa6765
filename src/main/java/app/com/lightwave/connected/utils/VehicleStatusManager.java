package app.com.lightwave.connected.utils;

import java.util.Observable;

/**
 * The state the vehicle reports in its replies. Each change notifies the observers with what
 * changed.
 */
public class VehicleStatusManager extends Observable {

    public enum VehicleStatusUpdate {
        DOORS_LOCKED_UPDATE,
        RUNTIME_UPDATE,
        BATTERY_UPDATE,
        TEMPERATURE_UPDATE
    }

    /**
     * The voltage given for a reading over 12.7 V, which the signed byte cannot hold.
     */
    public static final double VOLTAGE_TOO_HIGH = 1000.0;

    private static VehicleStatusManager instance;
    private Boolean doorsLocked;
    private int runtime;
    private double batteryVoltage;
    private int temperature;

    public static VehicleStatusManager getInstance() {
        if (instance == null) {
            instance = new VehicleStatusManager();
        }
        return instance;
    }

    /**
     * Bit 0 of the status byte (byte 4 of the reply) tells the doors are locked.
     */
    public void updateStatus(Byte byte3, Byte byte4, Byte byte5) {
        updateDoors((byte4 & 0x01) != 0);
    }

    public void updateSpecialStatus(Byte byte3, Byte byte4) {
        updateDoors((byte4 & 0x01) != 0);
    }

    private void updateDoors(boolean locked) {
        if (doorsLocked == null || doorsLocked != locked) {
            doorsLocked = locked;
            notify(VehicleStatusUpdate.DOORS_LOCKED_UPDATE);
        }
    }

    public boolean areDoorsLocked() {
        return doorsLocked != null && doorsLocked;
    }

    /**
     * Tenths of a volt: 126 is 12.6 V.
     */
    public void updateBatteryVoltage(byte value) {
        batteryVoltage = value < 0 ? VOLTAGE_TOO_HIGH : value / 10.0;
        notify(VehicleStatusUpdate.BATTERY_UPDATE);
    }

    public double getBatteryVoltage() {
        return batteryVoltage;
    }

    /**
     * The raw 10-bit reading of the vehicle's temperature sensor.
     */
    public void updateTemperature(int reading) {
        temperature = reading;
        notify(VehicleStatusUpdate.TEMPERATURE_UPDATE);
    }

    /**
     * Seconds of engine runtime left, big-endian over the two bytes.
     */
    public void updateRuntime(byte high, byte low) {
        runtime = ((high & 0xFF) << 8) | (low & 0xFF);
        notify(VehicleStatusUpdate.RUNTIME_UPDATE);
    }

    public int getRuntime() {
        return runtime;
    }

    private void notify(VehicleStatusUpdate update) {
        setChanged();
        notifyObservers(update);
    }
}
