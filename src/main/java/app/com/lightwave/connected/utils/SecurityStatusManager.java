package app.com.lightwave.connected.utils;

import java.util.Observable;

/**
 * The security report of the vehicle: bit 0 tells the ignition is on, bit 1 that the alarm is
 * armed.
 */
public class SecurityStatusManager extends Observable {

    private static SecurityStatusManager instance;
    private boolean ignition;
    private boolean arming;

    public static SecurityStatusManager getInstance() {
        if (instance == null) {
            instance = new SecurityStatusManager();
        }
        return instance;
    }

    public void updateSecurityStatus(byte status) {
        ignition = (status & 0x01) != 0;
        arming = (status & 0x02) != 0;
        setChanged();
        notifyObservers();
    }

    public boolean isIgnition() {
        return ignition;
    }

    public boolean isArming() {
        return arming;
    }
}
