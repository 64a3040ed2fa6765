package app.com.lightwave.connected.ui;

import app.com.lightwave.connected.models.BleSystem;

public interface PinListener {
    void onCorrectPin();

    void onIncorrectPin();

    boolean shouldRequestPin(BleSystem system);

    void requestPin();

    void onPinInput(String pin);

    boolean hasPin();

    void onNewPin(String pin);

    void onPinRemoved();
}
