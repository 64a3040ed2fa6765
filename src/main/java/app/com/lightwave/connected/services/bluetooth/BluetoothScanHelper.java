/*
 * Callbacks the Bluetooth manager uses to report scan start, errors, disconnection and readiness.
 */
package app.com.lightwave.connected.services.bluetooth;

public interface BluetoothScanHelper {
    void scanWillBegin(boolean isAntennaScan);
    void onConnectionError(int error);
    void onNoneRemoteFound();
    void onRemoteDisconnected();
    void onRemoteReady();
}
