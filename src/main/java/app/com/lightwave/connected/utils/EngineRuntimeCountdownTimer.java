/*
 * A CountDownTimer that shows the remaining engine runtime in a TextView, fires a callback once
 * when a minute or less remains, and fires another at the end. setTimerTextView and
 * setFinishCallback must be called before the timer runs, since onTick and onFinish use them
 * without null checks.
 */
package app.com.lightwave.connected.utils;

import android.os.CountDownTimer;
import android.widget.TextView;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.SmartControlApplication;
import app.com.lightwave.connected.services.callbacks.ICallback;

public class EngineRuntimeCountdownTimer extends CountDownTimer {
    private TextView timerText;
    private ICallback<?> oneMinuteCallback;
    private ICallback<?> finishCallback;
    /**
     * Rebuilt from whole seconds on each tick, so the sub-second part is dropped. It stays 0 until
     * the first tick.
     */
    private long remainingTime;
    private long startTime;
    private boolean oneMinuteWarningShown = false;

    public EngineRuntimeCountdownTimer(long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        startTime = millisInFuture;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getRemainingTime() {
        return remainingTime;
    }

    public void setTimerTextView(TextView textView) {
        this.timerText = textView;
    }

    public boolean getOneMinuteWarningShown() {
        return oneMinuteWarningShown;
    }

    public void setOneMinuteWarningShown() {
        oneMinuteWarningShown = true;
    }

    public void setOneMinuteCallback(ICallback<?> callback) {
        oneMinuteCallback = callback;
        oneMinuteWarningShown = false;
    }

    public void setFinishCallback(ICallback<?> callback) {
        finishCallback = callback;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        long[] components = ConnectedDateManager.getInstance().getTimeComponents(millisUntilFinished);
        long seconds = components[0];
        long minutes = components[1];
        long hours = components[2];

        // getTimeComponents returns seconds, minutes and hours in that order. Any time of an hour
        // or more shows "--:--:--" instead of digits.
        if (hours > 0) {
            timerText.setText("--:--:--");
        } else {
            timerText.setText(String.format(
                    SmartControlApplication.getContext().getResources().getString(R.string.timer_format_units),
                    hours,
                    minutes,
                    seconds));
        }

        // For example, 0 h 1 min 5 s gives (0 + 60 + 5) * 1000 = 65,000 ms.
        remainingTime = (hours * 3600 + minutes * 60 + seconds) * 1000;

        if (oneMinuteCallback != null && remainingTime <= 60 * 1000) {
            oneMinuteCallback.onResult(null);
            // Cleared after firing so the warning fires once. setOneMinuteCallback arms it again
            // and resets the shown flag.
            oneMinuteCallback = null;
        }
    }

    @Override
    public void onFinish() {
        timerText.setText(R.string.default_timer);

        // The finish callback runs only if the last tick left at most one second. If no tick ran,
        // remainingTime is still 0, so it fires as well.
        if (remainingTime <= 1000) {
            finishCallback.onResult(null);
        }
    }
}
