/*
 * Tells whether any of the app's activities is started by counting start callbacks minus stop
 * callbacks. The count moves only while an instance is registered as the application's activity
 * lifecycle callbacks.
 */
package app.com.lightwave.connected.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts the app's started activities: with none, the app is in the background.
 */
public class SmartControlLifecycleHelper implements Application.ActivityLifecycleCallbacks {

    /**
     * The count is static, so every instance shares it. Android starts the next activity before it
     * stops the previous one, so switching activities takes the count from 1 to 2 and back to 1,
     * never through 0.
     */
    private static int startedActivities = 0;

    public static boolean isApplicationInForeground() {
        return startedActivities > 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
