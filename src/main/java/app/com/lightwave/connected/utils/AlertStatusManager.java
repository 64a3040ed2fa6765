package app.com.lightwave.connected.utils;

import java.util.Observable;

/**
 * An alert the vehicle reports with one code byte; each report notifies the observers.
 */
public abstract class AlertStatusManager extends Observable {

    private boolean alarmTriggered;
    protected int code;

    public void updateStatus(byte key) {
        code = key & 0xFF;
        alarmTriggered = true;
        setChanged();
        notifyObservers();
    }

    public boolean isAlarmTriggered() {
        return alarmTriggered;
    }
}
