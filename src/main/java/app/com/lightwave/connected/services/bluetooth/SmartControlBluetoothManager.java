/*
 * Singleton that manages one BLE GATT link to a vehicle system's antenna or to one of its remotes.
 * initConnectionForSystem or initConnectionForRemote picks targetRemote. connect opens GATT on the
 * main looper with a 5 s timeout, and the callback discovers services, enables notifications and
 * reads one characteristic whose bytes fill the remote's id, version and battery. The remote then
 * becomes currentRemote and the helper hears onRemoteReady. Notifications go to
 * VehicleCommandManager, and failures are retried by reconnecting or by turning the adapter off,
 * counted in connectionTries.
 */
package app.com.lightwave.connected.services.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.util.Log;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.SmartControlApplication;
import app.com.lightwave.connected.models.BleRemote;
import app.com.lightwave.connected.models.BleSystem;
import app.com.lightwave.connected.models.VehicleCommand;
import app.com.lightwave.connected.ui.fragment.SmartControlFragment;
import app.com.lightwave.connected.utils.AlertDialogHelper;
import app.com.lightwave.connected.utils.AuthenticationManager;
import app.com.lightwave.connected.utils.BinaryOperationHelper;
import app.com.lightwave.connected.utils.VehicleCommandManager;

import java.util.List;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class SmartControlBluetoothManager {

    private final static String TAG = "SmartControlBluetooth";

    /**
     * Assigned on the main looper when connect's posted runnable calls connectGatt; set back to
     * null by close.
     */
    private BluetoothGatt bluetoothGatt;
    /**
     * Created lazily by connect and bound to the main looper; delayed reconnects and the connect
     * timeout run on it.
     */
    private Handler handler;
    /**
     * Both runnables are created once and reused, so removeCallbacks with the same object cancels
     * a pending run.
     */
    private Runnable reconnectRunnable;
    private Runnable connectTimeoutRunnable;

    private BluetoothAdapter bluetoothAdapter;
    /**
     * Set only after the identity characteristic is read; null before that and after close or
     * disconnect.
     */
    private BleRemote currentRemote;
    private BleSystem currentSystem;
    /**
     * Remote the next connect goes to; cleared once it is promoted to currentRemote.
     */
    private BleRemote targetRemote;
    private static SmartControlBluetoothManager instance;
    /**
     * Holds BluetoothProfile state constants; it reaches STATE_CONNECTED only after the identity
     * read, not when GATT connects.
     */
    private int connectionState;
    private BluetoothScanHelper scanHelper;
    /**
     * Shared by the timeout and retry paths, counting up to 3; both reset it to 0 when they give
     * up.
     */
    private int connectionTries = 0;
    private boolean bluetoothDisabledByApp = false;
    /**
     * True from when connectGatt runs until the link connects, disconnects or is closed; a delayed
     * reconnect is skipped while it is true.
     */
    private boolean connecting = false;
    /**
     * Set when a timeout turns the adapter off; while true and a target exists,
     * initConnectionForSystem keeps that target and its try count. connect clears it.
     */
    private boolean bluetoothDisabledForRetry = false;

    /**
     * The adapter stays null if the Bluetooth system service is unavailable.
     */
    private SmartControlBluetoothManager() {
        BluetoothManager bluetoothManager = (BluetoothManager) SmartControlApplication.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
    }

    @VisibleForTesting
    public static void setInstance(SmartControlBluetoothManager smartControlBluetoothManager) {
        instance = smartControlBluetoothManager;
    }

    /**
     * Creates the instance on first use; setInstance can replace it.
     */
    public static SmartControlBluetoothManager getInstance() {
        if (instance == null) {
            instance = new SmartControlBluetoothManager();
        }
        return instance;
    }

    public void setScanHelper(BluetoothScanHelper helper) {
        scanHelper =  helper;
    }

    public @Nullable BleRemote getCurrentRemote() {
        return currentRemote;
    }

    public BleSystem getCurrentSystem() {
        return currentSystem;
    }

    public BluetoothGatt getBluetoothGatt() {
        return bluetoothGatt;
    }

    /**
     * Chooses the target: the antenna when the system has no remotes, otherwise the remote marked
     * default (the last one if several are), otherwise the first remote. Example: remotes [A,
     * B(default)] give B, and [A, B] give A.
     */
    public void initConnectionForSystem(BleSystem system) {
        currentSystem = system;
        connectionState = BluetoothProfile.STATE_DISCONNECTED;

        // Skipped while a timeout retry is pending with a target, so the retry keeps the same
        // target and its connectionTries.
        if (!bluetoothDisabledForRetry || targetRemote == null) {
            if (system.getBleRemotes().size() == 0) {
                targetRemote = system.getAntenna();
            }else {
                // A target left by another system does not count.
                targetRemote = null;
                for (BleRemote remote : system.getBleRemotes()) {
                    if (remote.isDefault()) {
                        targetRemote = remote;
                    }
                }
                if (targetRemote == null) {
                    targetRemote = system.getBleRemotes().get(0);
                }
            }
            connectionTries = 0;
        }
    }

    public void initConnectionForRemote(BleRemote remote) {
        targetRemote = remote;
        connectionTries = 0;
    }

    /**
     * Closing first means an earlier link or pending attempt is torn down, including the
     * RESET_SYSTEM command and command flush in close. With no target, nothing more happens.
     */
    public void connect(BluetoothScanHelper helper) {
        scanHelper = helper;
        if (currentRemote != null || connecting) {
            close();
        }
        bluetoothDisabledForRetry = false;

        if (targetRemote != null) {
            // currentSystem must already be set, since its antenna address tells the helper
            // whether this is an antenna scan.
            scanHelper.scanWillBegin(targetRemote.getMacAddress().equals(currentSystem.getAntenna().getMacAddress()));

            final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(targetRemote.getMacAddress());
            if (handler == null) {
                handler = new Handler(Looper.getMainLooper());
            }
            // connecting becomes true only when this posted runnable runs, not when connect
            // returns.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    bluetoothGatt = device.connectGatt(SmartControlApplication.getContext(), false, gattCallback);
                    connecting = true;
                }
            });
            Log.d(TAG, "Trying to create a new connection with " + device.getAddress());
            connectionState = BluetoothProfile.STATE_CONNECTING;
            if (connectTimeoutRunnable == null) {
                connectTimeoutRunnable = new Runnable() {
                    @Override
                    public void run() {
                        handleConnectTimeout();
                    }
                };
            }
            // Arms the timeout for 5 * 1000 ms = 5 s. close, disconnect and the connected and
            // services-discovered callbacks remove it.
            handler.postDelayed(connectTimeoutRunnable, 5 * 1000);
            Log.d(TAG, "[connect] - Scan started");
        }
    }

    /**
     * On the handler, closes the link, then after 1 s reconnects with the current helper unless an
     * attempt is already under way. The handler exists here because these paths only run after
     * connect.
     */
    private void scheduleReconnect() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                close();
                if (reconnectRunnable == null) {
                    reconnectRunnable = new Runnable() {
                        @Override
                        public void run() {
                            if (!connecting) {
                                connect(scanHelper);
                            }
                        }
                    };
                }
                handler.postDelayed(reconnectRunnable, 1000);
            }
        });
    }

    /**
     * Cancels a pending delayed reconnect and timeout but leaves any open link alone.
     */
    public void cancelReconnect(){
        handler.removeCallbacks(reconnectRunnable);
        handler.removeCallbacks(connectTimeoutRunnable);
    }

    /**
     * Asks the remote to disconnect but keeps the GATT object; the STATE_DISCONNECTED callback
     * then runs close. Because currentRemote is cleared here, that callback reports
     * onNoneRemoteFound rather than onRemoteDisconnected.
     */
    public void disconnect() {
        connecting = false;
        connectionState = BluetoothProfile.STATE_DISCONNECTED;
        if (handler != null) {
            handler.removeCallbacks(connectTimeoutRunnable);
        }
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        bluetoothGatt.disconnect();
        currentRemote = null;
    }

    /**
     * Full teardown. RESET_SYSTEM is sent before the GATT is closed. Then the timeout is
     * cancelled, the remote and state are cleared, the GATT is closed and dropped, and queued
     * commands are flushed.
     */
    public void close() {
        VehicleCommand resetSystemCommand = new VehicleCommand(VehicleCommand.CommandsTypes.RESET_SYSTEM);
        VehicleCommandManager.getInstance().sendCommand(null, resetSystemCommand, "e8add780-b042-4876-aae1-112855353cc1");
        connecting = false;
        Log.d(TAG, "[close] - Closing the current connection");
        if (handler != null) {
            handler.removeCallbacks(connectTimeoutRunnable);
        }
        currentRemote = null;
        connectionState = BluetoothProfile.STATE_DISCONNECTED;
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
        }
        bluetoothGatt = null;
        VehicleCommandManager.getInstance().flushCommandsQueue();
    }

    /**
     * Implements callback methods for GATT events that the app cares about.  For example,
     * connection change and services discovered.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        // retryCount starts again at each connection, so each one gets 10 reads.
        private int retryCount = 0;
        private final int maxRetries = 10;

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.d(TAG, "[onConnectionStateChange] - State : " + newState);
            // Every non-success status reaches the helper, after a Looper is prepared on the
            // callback thread if it has none. Status 133 stops there without changing state, while
            // other error statuses still go through the newState switch.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                if (Looper.myLooper() == null) {
                    Looper.prepare();
                }
                scanHelper.onConnectionError(status);
                if (status == 133) {
                    return;
                }
            }
            switch (newState) {
                // close() runs before the helper is notified and clears currentRemote, so the
                // remote that was ready is taken first.
                case BluetoothGatt.STATE_DISCONNECTED:
                    connecting = false;
                    Log.d(TAG, "[onConnectionStateChange] - STATE_DISCONNECTED");
                    connectionState = BluetoothProfile.STATE_DISCONNECTED;
                    BleRemote disconnectedRemote = currentRemote;
                    SmartControlBluetoothManager.this.close();
                    if (disconnectedRemote == null) {
                        scanHelper.onNoneRemoteFound();
                    } else {
                        scanHelper.onRemoteDisconnected();
                    }
                    break;
                // Connected: cancel the timeout, restart the read retry count for this link, then
                // discover services. The remote is not ready until the identity read succeeds.
                case BluetoothGatt.STATE_CONNECTED:
                    if (handler != null) {
                        handler.removeCallbacks(connectTimeoutRunnable);
                    }
                    connecting = false;
                    retryCount = 0;
                    Log.d(TAG, "[onConnectionStateChange] - STATE_CONNECTED");
                    gatt.discoverServices();
                    break;
                default:
                    Log.d(TAG, "STATE_OTHER / State: " + newState);
                    break;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (handler != null) {
                handler.removeCallbacks(connectTimeoutRunnable);
            }
            List<BluetoothGattService> gattServices = gatt.getServices();
            if (gattServices.size() > 0) {
                for (BluetoothGattService service : gattServices) {
                    UUID serviceUUID = service.getUuid();
                    String serviceString = serviceUUID.toString();
                    // Drops the last 12 characters of the UUID string, which are its final group,
                    // so any service whose UUID starts with this prefix matches.
                    serviceString = serviceString.substring(0, serviceString.length() - 12);
                    if (serviceString.equals("0bd51666-e7cb-469b-8e4d-")) {
                        Log.d(TAG, "[onServicesDiscovered] - Discovered service UUID: " + serviceUUID);
                        List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                        for (BluetoothGattCharacteristic ch : characteristics) {
                            Log.d(TAG, "[onServicesDiscovered] - Discovered characteristic UUID: " + ch.getUuid());
                            // Notifications are enabled on every characteristic of the matching
                            // service; their updates arrive in onCharacteristicChanged.
                            gatt.setCharacteristicNotification(ch, true);
                            // Only this characteristic is read, and its result completes the
                            // connection in onCharacteristicRead.
                            if (ch.getUuid().toString().equals("e8add780-b042-4876-aae1-112855353cc1")) {
                                //Read value
                                gatt.readCharacteristic(ch);
                            }
                        }
                    }
                }
            }else if (status == 129) {
                // A retry runs only when discovery found no services with status 129. The timeout
                // was already cancelled above, so other empty results start nothing further.
                retryConnection();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(TAG, "[onCharacteristicRead] - Did read data");
                // A successful read of any other characteristic, or one with no pending target, is
                // ignored.
                if (characteristic.getUuid().toString().equals("e8add780-b042-4876-aae1-112855353cc1") && targetRemote != null) {
                    byte[] data = characteristic.getValue();
                    String remoteID = AuthenticationManager.getInstance().getCurrentUser().getAccountId();
                    // The last six characters of the account id become three bytes read as hex.
                    // Example: an id ending "0A1B2C" gives 0x0A, 0x1B, 0x2C. An id shorter than
                    // six characters, or one whose last six are not hex digits, makes this throw.
                    remoteID = remoteID.substring(remoteID.length() - 6);
                    Log.d(TAG, "[onCharacteristicRead] - User ID: " + remoteID);
                    byte[] remoteIDBytes = new byte[3];
                    remoteIDBytes[0] = (byte) Integer.parseInt(remoteID.substring(0,2), 16);
                    remoteIDBytes[1] = (byte) Integer.parseInt(remoteID.substring(2,4), 16);
                    remoteIDBytes[2] = (byte) Integer.parseInt(remoteID.substring(4), 16);
                    Log.d(TAG, String.format("[onCharacteristicRead] - User ID: 0x%02X 0x%02X 0x%02X ", remoteIDBytes[0], remoteIDBytes[1], remoteIDBytes[2]));

                    targetRemote.setRemoteId(remoteIDBytes);
                    targetRemote.setVersionMajor(SmartControlBluetoothManager.this.parseVersionMajor(data));
                    targetRemote.setVersionMinor(SmartControlBluetoothManager.this.parseVersionMinor(data));
                    targetRemote.setBatteryStatus(SmartControlBluetoothManager.this.parseBatteryStatus(data));
                    targetRemote.setMacAddress(gatt.getDevice().getAddress());
                    targetRemote.setDeviceName(gatt.getDevice().getName());

                    // When the connected device is the system's antenna, the same bytes also set
                    // the system's protocol and temperature threshold, and the antenna default
                    // name is used. Any other device gets the remote default name.
                    if (gatt.getDevice().getAddress().equals(currentSystem.getAntenna().getMacAddress())) {
                        currentSystem.initCommunicationProtocol(characteristic.getValue());
                        currentSystem.initTemperatureThreshold(characteristic.getValue());
                        targetRemote.setName(SmartControlApplication.getContext().getString(R.string.default_antenna_name));
                    }else {
                        targetRemote.setName(SmartControlApplication.getContext().getString(R.string.default_remote_name));
                    }
                    // Promotion to currentRemote and STATE_CONNECTED happens only here, so
                    // connectionState stays CONNECTING through discovery and reading.
                    currentRemote = targetRemote;
                    targetRemote = null;
                    connectionState = BluetoothProfile.STATE_CONNECTED;
                    AlertDialogHelper.dismiss();
                    scanHelper.onRemoteReady();
                }
            }else {
                // Each failed read repeats the same characteristic; once retryCount reaches
                // maxRetries, a full reconnect is scheduled instead.
                retryCount ++;
                Log.d(TAG, "[onCharacteristicRead] - Retry " + retryCount + " for " + characteristic.getUuid());
                if (retryCount < maxRetries) {
                    gatt.readCharacteristic(characteristic);
                }else {
                    Log.d(TAG, "[onCharacteristicRead] - Max retries reached, giving up");
                    scheduleReconnect();
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Log.d(TAG, "[onCharacteristicChanged] - Did receive data");
            try {
                // Each notification's raw bytes go to the command manager. A NullPointerException
                // from it is caught and only logged.
                VehicleCommandManager.getInstance().onResponseReceived(characteristic.getValue());
            }catch (NullPointerException e) {
                e.printStackTrace();
                Log.d(TAG, "[onCharacteristicChanged] - Command already completed");
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.d(TAG, "[onDescriptorWrite] - Descriptor write status : " + status);
        }
    };

    /**
     * Runs 5 s after connect if no connection arrived. scanHelper must be a SmartControlFragment
     * or the cast throws. If any GATT device is already connected, it reports no remote found and
     * stops there.
     */
    private void handleConnectTimeout() {
        BluetoothManager manager =  (BluetoothManager) ((SmartControlFragment) scanHelper).getSmartControlActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager != null) {
            List<BluetoothDevice> devices = manager.getConnectedDevices(BluetoothGatt.GATT);
            if (devices.size() > 0) {
                close();
                connectionTries = 0;
                Log.d(TAG, "[onNoneDeviceFound] - No remote available for connection.");
                connectionState = BluetoothProfile.STATE_DISCONNECTED;
                scanHelper.onNoneRemoteFound();
                return;
            }
        }
        // The first three timeouts each turn the adapter off and set bluetoothDisabledForRetry so
        // the target is kept. A fourth, with the count already at 3, closes, resets the count and
        // reports no remote found. Example: counts 0, 1, 2 become 1, 2, 3, then the next timeout
        // gives up.
        if (connectionTries < 3) {
            connectionTries ++;
            Log.d(TAG, String.format("[onConnectionStateChange] - Connection tries: %d", connectionTries));
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The flags are set only if the adapter accepts the request to turn off.
                    if (bluetoothAdapter.disable()) {
                        bluetoothDisabledByApp = true;
                        bluetoothDisabledForRetry = true;
                        Log.d(TAG, "[onConnectionStateChange] - Disabling Bluetooth");
                    }
                }
            });
        }
        else if (connectionTries == 3) {
            close();
            connectionTries = 0;
            Log.d(TAG, "[onNoneDeviceFound] - No remote available for connection.");
            connectionState = BluetoothProfile.STATE_DISCONNECTED;
            scanHelper.onNoneRemoteFound();
        }
    }

    /**
     * Called after service discovery returns status 129 with no services, and shares
     * connectionTries with the timeout path. The first three calls reconnect after 1 s each. At 3
     * the count resets and the adapter is turned off, without setting bluetoothDisabledForRetry
     * and without notifying the helper.
     */
    private void retryConnection(){
        if (connectionTries < 3) {
            Log.d(TAG, "[retryConnection] retrying connection");
            connectionTries ++;
            Log.d(TAG, String.format("[retryConnection] - Connection tries: %d", connectionTries));
            scheduleReconnect();
        }
        else if (connectionTries == 3) {
            connectionTries = 0;
            if (bluetoothAdapter.disable()) {
                bluetoothDisabledByApp = true;
                Log.d(TAG, "[retryConnection] - Disabling Bluetooth");
            }
        }
    }

    /**
     * Reads hex characters 28–29 of the value's hex form as one number, e.g. "0A" gives 10. A
     * value too short for that range makes substring throw.
     */
    private int parseVersionMajor(byte[] data){
        String hexData = BinaryOperationHelper.bytesToHex(data);
        String hexMajor = hexData.substring(28,30);
        return Integer.valueOf(hexMajor, 16);
    }

    /**
     * Same scheme as the major version, using hex characters 30–31.
     */
    private int parseVersionMinor(byte[] data){
        String hexData = BinaryOperationHelper.bytesToHex(data);
        String hexMinor = hexData.substring(30, 32);
        return Integer.valueOf(hexMinor,16);
    }

    /**
     * Reads hex characters 8–11 as a single number from 0 to 65535, e.g. "01F4" gives 500.
     */
    private int parseBatteryStatus (byte[] data) {
        String hexData = BinaryOperationHelper.bytesToHex(data);
        String hexBatteryStatus = hexData.substring(8, 12);
        return Integer.valueOf(hexBatteryStatus, 16);
    }

    public int getConnectionState() {
        return connectionState;
    }

    public boolean getBluetoothDisabledByApp() {
        return bluetoothDisabledByApp;
    }

    public void setBluetoothDisabledByApp(boolean bluetoothDisabledByApp) {
        this.bluetoothDisabledByApp = bluetoothDisabledByApp;
    }

    /**
     * True only when the link is fully ready and the current and requested systems have antennas
     * with the same MAC address. False if either system is null.
     */
    public boolean isConnectedToSystem(BleSystem system) {
        if (system != null && currentSystem != null) {
            BleRemote currentAntenna = currentSystem.getAntenna();
            BleRemote requestedAntenna = system.getAntenna();
            return connectionState == BluetoothProfile.STATE_CONNECTED && currentAntenna.getMacAddress().equals(requestedAntenna.getMacAddress());
        }
        return false;
    }

    /**
     * True when the connected remote is the system's antenna and the system has no manufacturer or
     * an uninitialized one. Requires a current remote, since its MAC is read directly.
     */
    public boolean shouldAskToSetProtocol(BleSystem system) {
        return system.getAntenna().getMacAddress().equals(currentRemote.getMacAddress()) && (system.getManufacturer() == null || !system.getManufacturer().isInitialized());
    }

    /**
     * Replaces the system without touching the target or try count, unlike
     * initConnectionForSystem.
     */
    public void setSystem(BleSystem system) {
        currentSystem = system;
    }
}
