/*
 * Counts 600 seconds down in one-second steps on a Handler, notifies Observers after each step,
 * and remembers the BLE system the countdown is for. startCountdown resets the count, stores the
 * system and posts the first tick. Each tick reposts itself while time remains and stops at zero.
 * The Handler is created on the first reset, so it binds to the thread that first calls
 * startCountdown, and that thread needs a Looper.
 */
package app.com.lightwave.connected.utils;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.models.BleSystem;

import java.util.Observable;

public class InstallerModeTimerManager extends Observable {
    private static final int COUNT_SECONDS = 600;

    private Handler handler;
    private Runnable tickRunnable;
    private int millisRemaining;

    private BleSystem installerSystem;

    private static InstallerModeTimerManager instance;

    private InstallerModeTimerManager() {
    }

    public static InstallerModeTimerManager getInstance() {
        if (instance == null) {
            instance = new InstallerModeTimerManager();
        }

        return instance;
    }

    /**
     * Lets tests swap in their own shared instance.
     */
    @VisibleForTesting
    public static void setInstance(InstallerModeTimerManager instance) {
        InstallerModeTimerManager.instance = instance;
    }

    /**
     * Removes any pending tick before the count is set back to 600,000 ms, so two countdowns never
     * run at once.
     */
    private void resetCountdown() {
        if (handler == null) {
            handler = new Handler();
        }

        if (tickRunnable != null) {
            stopCountdown();
        }

        millisRemaining = COUNT_SECONDS * 1000;
    }

    public void startCountdown(BleSystem system) {
        resetCountdown();

        installerSystem = system;

        tickRunnable = new Runnable() {
            @Override
            public void run() {
                // Only a negative value returns without notifying. At zero, observers still get a
                // notice.
                if (millisRemaining < 0) return;

                // With 1000 ms left, the tick reposts and drops to 0. stopCountdown then removes
                // that repost, and observers get a final notice at 0.
                if (millisRemaining > 0) {
                    handler.postDelayed(tickRunnable, 1000);
                    millisRemaining = millisRemaining - 1000;
                }

                if (millisRemaining <= 0) stopCountdown();

                setChanged();
                notifyObservers();
            }
        };

        handler.postDelayed(tickRunnable, 1000);
    }

    public void stopCountdown() {
        if (handler != null) handler.removeCallbacks(tickRunnable);
        millisRemaining = 0;
    }

    public boolean isTimerStopped() {
        return millisRemaining <= 0;
    }

    public int getTimeRemaining() {
        return millisRemaining;
    }

    /**
     * Returns an empty string once time is up. For example, 125,000 ms gives 125 s, which passes 2
     * minutes and 5 seconds to installer_timer_format.
     */
    public String getTimeRemainingFormatted(Context context) {
        String timeFormat = "";

        int totalSeconds = millisRemaining / 1000;
        int minutesRemaining = totalSeconds / 60;
        int secondsRemaining = totalSeconds % 60;

        if (totalSeconds > 0) {
            timeFormat = context.getString(R.string.installer_timer_format, minutesRemaining, secondsRemaining);
        }

        return timeFormat;
    }

    public void setSystemInInstallerMode(BleSystem system) {
        installerSystem = system;
    }

    @Nullable
    public BleSystem getSystemInInstallerMode() {
        return installerSystem;
    }
}
