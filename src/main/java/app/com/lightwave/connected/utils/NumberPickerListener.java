package app.com.lightwave.connected.utils;

import android.widget.NumberPicker;

/**
 * Reports a picker's new value once: when a tap changes it, or when a scroll comes to rest.
 */
public abstract class NumberPickerListener implements NumberPicker.OnScrollListener, NumberPicker.OnValueChangeListener {

    private int scrollState = SCROLL_STATE_IDLE;

    public abstract void onChange(NumberPicker picker);

    @Override
    public void onScrollStateChange(NumberPicker view, int scrollState) {
        this.scrollState = scrollState;
        if (scrollState == SCROLL_STATE_IDLE) {
            onChange(view);
        }
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        if (scrollState == SCROLL_STATE_IDLE) {
            onChange(picker);
        }
    }
}
