package app.com.lightwave.connected.ui;

import app.com.lightwave.connected.models.VehicleCommand;

/**
 * What the remote control screen does with the result of each vehicle command.
 */
public interface VehicleCommandListener {
    void onDoorsLocked();

    void onDoorsUnlocked();

    void engineWillStart();

    void onEngineStarted();

    void onEngineStopped();

    void onAuxiliaryActivated(VehicleCommandButton currentButton, VehicleCommand.CommandsTypes commandsTypes);

    void onSpecialQueryEngine();

    void onError(VehicleCommandButton currentButton, VehicleCommand.CommandsTypes commandsTypes);
}
