/*
 * Stand-in for the com.andrognito.pinlockview library (not served by any registry): what the PIN
 * pad reports.
 */
package com.andrognito.pinlockview;

public interface PinLockListener {
    void onComplete(String pin);

    void onEmpty();

    void onPinChange(int pinLength, String intermediatePin);
}
