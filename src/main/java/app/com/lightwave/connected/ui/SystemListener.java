package app.com.lightwave.connected.ui;

import app.com.lightwave.connected.models.BleSystem;

public interface SystemListener {
    void onSystemSelected(BleSystem system);

    void onSystemFavorite(BleSystem system);

    void onSystemDeleted();
}
