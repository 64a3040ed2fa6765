/*
 * Lazily created single holder of the shutdown code, which the inherited updateStatus sets before
 * it notifies the observers.
 */
package app.com.lightwave.connected.utils;

public class ShutdownStatusManager extends AlertStatusManager {

    private static ShutdownStatusManager instance;

    public static ShutdownStatusManager getInstance() {
        if (instance == null) {
            instance = new ShutdownStatusManager();
        }
        return instance;
    }

    public int getShutdownCode() {
        return code;
    }
}
