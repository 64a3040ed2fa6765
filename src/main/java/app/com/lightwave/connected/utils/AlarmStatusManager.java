/*
 * Lazily created single holder of the alarm code; the inherited updateStatus sets the code and
 * notifies the observers.
 */
package app.com.lightwave.connected.utils;

public class AlarmStatusManager extends AlertStatusManager {

    private static AlarmStatusManager instance;

    public static AlarmStatusManager getInstance() {
        if (instance == null) {
            instance = new AlarmStatusManager();
        }
        return instance;
    }

    public int getAlarmCode() {
        return code;
    }
}
