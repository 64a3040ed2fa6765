/*
 * A shared AlertStatusManager, made on the first getInstance call, that returns the inherited code
 * field unchanged as the start-failure code.
 */
package app.com.lightwave.connected.utils;

public class StartFailedStatusManager extends AlertStatusManager {

    private static StartFailedStatusManager instance;

    public static StartFailedStatusManager getInstance() {
        if (instance == null) {
            instance = new StartFailedStatusManager();
        }
        return instance;
    }

    public int getStartFailedCode() {
        return code;
    }
}
