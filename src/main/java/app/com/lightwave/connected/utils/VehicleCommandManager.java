/*
 * Builds, sends and tracks commands to a Bluetooth LE remote starter, one at a time, over a GATT
 * characteristic. Callers bind an activity with setContext, stamp the remote id into the static
 * frames with initCommandsFrame, then set the model byte with initProtocolFrame. pushCommand
 * either writes a frame at once through sendCommand or queues it while a reply is pending. Each
 * successful write arms a 5-second timeout on the main looper. onResponseReceived cancels that
 * timeout, decodes the reply into the status singletons and resolves a command through
 * completeCommand. completeCommand notifies the activity and sends the next queued command.
 */
package app.com.lightwave.connected.utils;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.util.Log;

import app.com.lightwave.connected.models.BleRemote;
import app.com.lightwave.connected.models.BleSystem;
import app.com.lightwave.connected.models.VehicleCommand;
import app.com.lightwave.connected.models.protocols.AntennaProtocol;
import app.com.lightwave.connected.services.bluetooth.SmartControlBluetoothManager;
import app.com.lightwave.connected.services.bluetooth.SystemsListManager;
import app.com.lightwave.connected.ui.VehicleCommandButton;
import app.com.lightwave.connected.ui.activity.RemoteControlScreenActivity;
import app.com.lightwave.connected.ui.activity.SmartControlActivity;
import app.com.lightwave.connected.ui.activity.StarterModelSelectionActivity;

import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

import org.apache.commons.lang3.tuple.MutableTriple;
import org.apache.commons.lang3.tuple.Triple;

import static app.com.lightwave.connected.models.VehicleCommand.CommandsTypes.ERASE_HHU_ID;
import static app.com.lightwave.connected.models.VehicleCommand.CommandsTypes.GET_HHU_ID;
import static app.com.lightwave.connected.models.VehicleCommand.CommandsTypes.PGM_ON;
import static app.com.lightwave.connected.models.VehicleCommand.CommandsTypes.QUERY;
import static app.com.lightwave.connected.models.VehicleCommand.CommandsTypes.REMAINING_TIME;
import static app.com.lightwave.connected.models.VehicleCommand.CommandsTypes.SECURITY;
import static app.com.lightwave.connected.models.VehicleCommand.CommandsTypes.SPECIAL_QUERY;
import static app.com.lightwave.connected.models.VehicleCommand.CommandsTypes.START_ENGINE;
import static app.com.lightwave.connected.models.VehicleCommand.CommandsTypes.STOP_ENGINE;
import static app.com.lightwave.connected.models.VehicleCommand.Status.ACCEPTED;
import static app.com.lightwave.connected.models.VehicleCommand.Status.FAILED;
import static app.com.lightwave.connected.models.VehicleCommand.Status.SUCCESS;
import static app.com.lightwave.connected.utils.BinaryOperationHelper.bytesToBitsString;
import static app.com.lightwave.connected.utils.BinaryOperationHelper.bytesToHex;

/**
 * Lazily created singleton: every caller shares one pending command, one queue and one set of
 * timers, so a flush or a reply from any screen affects all of them.
 */
public class VehicleCommandManager {

    private static final String TAG = "VehicleCommandManager";

    private static VehicleCommandManager instance;

    private SmartControlActivity activity;
    private VehicleCommand currentCommand;
    private VehicleCommandButton currentButton;
    /**
     * Set after a successful write and cleared by completeCommand and flushCommandsQueue;
     * pushCommand queues while it is true.
     */
    private boolean waitingForResponse = false;
    /**
     * Wall-clock milliseconds of the last successful write. Zero means none, and completeCommand
     * also sets zero on failure, so the next pushCommand sees a gap of at least 5000 ms and sends
     * at once.
     */
    private long lastWriteTime = 0;
    /**
     * Set when a stop confirmation arrives; sendCommand holds back a START_ENGINE until 5000 ms
     * have passed since then.
     */
    private long lastStopTime = 0;

    /**
     * Compared with bytes 0–2 of config replies through Arrays.equals, so only a three-byte id can
     * ever match.
     */
    private byte[] remoteId;
    /**
     * Chooses which activity type completeCommand casts the stored activity to.
     */
    private boolean starterModelMode;

    /**
     * Command frames
     **/
    private static final byte[] doorLockFrame = {0, 0, 0, 0x30, 0, 0, 0, 0, 0};
    /**
     * The frames are static and shared by all sends. initCommandsFrame overwrites bytes 0–2 with
     * the remote id. The short frames differ only at byte 3, while the 0x0B frames differ at bytes
     * 4 and 5.
     */
    private static final byte[] doorUnlockFrame = {0, 0, 0, 0x31, 0, 0, 0, 0, 0};
    private static final byte[] startEngineFrame = {0, 0, 0, (byte) 0xBA, 0, 0, 0, 0, 0};
    private static final byte[] stopEngineFrame = {0, 0, 0, 0x33, 0, 0, 0, 0, 0};
    private static final byte[] trunkReleaseFrame = {0, 0, 0, 0x34, 0, 0, 0, 0, 0};
    private static final byte[] findCarFrame = {0, 0, 0, 0x35, 0, 0, 0, 0, 0};
    private static final byte[] aux1Frame = {0, 0, 0, 0x39, 0, 0, 0, 0, 0};
    private static final byte[] aux2Frame = {0, 0, 0, 0x3A, 0, 0, 0, 0, 0};
    private static final byte[] aux3Frame = {0, 0, 0, 0x3B, 0, 0, 0, 0, 0};
    private static final byte[] aux4Frame = {0, 0, 0, 0x3C, 0, 0, 0, 0, 0};
    private static final byte[] queryFrame = {0, 0, 0, (byte) 0xAA, 0, 0, 0, 0, 0};
    private static final byte[] remainingTimeFrame = {0, 0, 0, (byte) 0xAE, 0, 0, 0, 0, 0};
    private static final byte[] specialQueryFrame = {0, 0, 0, (byte) 0xCC, 0, 0, 0, 0, 0};
    /**
     * Byte 5 of this frame is written by initProtocolFrame from the selected model, and its first
     * three bytes are filled only there.
     */
    private static final byte[] setProtocolFrame = {0, 0, 0, (byte) 0xEA, (byte) 0xE6, 0, 0x49, 0x56, 0x55};
    private static final byte[] pgmOnFrame = {0, 0, 0, 0x0B, (byte) 0xE8, 0x01, 0x49, 0x56, 0x55};
    private static final byte[] pgmOffFrame = {0, 0, 0, 0x0B, (byte) 0xE8, 0x00, 0x49, 0x56, 0x55};
    private static final byte[] getHhuIdFrame = {0, 0, 0, 0x0B, 0x02, 0x00, 0x49, 0x56, 0x55};
    private static final byte[] eraseHhuIdFrame = {0, 0, 0, 0x0B, 0x01, 0x00, 0x49, 0x56, 0x55};
    private static final byte[] resetSystemFrame = {0, 0, 0, 0x0B, 0x00, 0x00, 0x49, 0x56, 0x55};

    /**
     * FIFO of pending sends as (button, command, characteristic UUID string); completeCommand
     * takes one entry per completed command.
     */
    private Queue<Triple<VehicleCommandButton, VehicleCommand, String>> commandQueue = new LinkedList<>();

    /**
     * Recorded only after a successful write, so sendCommand can space any command that follows a
     * SET_PROTOCOL by 2500 ms.
     */
    private VehicleCommand.CommandsTypes lastCommandType;

    /**
     * Created on the first successful write and bound to the main looper, so timeouts run on the
     * UI thread whichever thread wrote.
     */
    private Handler handler;
    /**
     * Holds the most recently posted timeout; onResponseReceived and flushCommandsQueue remove
     * this one.
     */
    private Runnable timeoutRunnable;

    private VehicleCommandManager() {
    }

    /**
     * Creates the instance on first call with no locking; every later call returns the same
     * object.
     */
    public static VehicleCommandManager getInstance() {
        if (instance == null) {
            instance = new VehicleCommandManager();
        }
        return instance;
    }

    /**
     * completeCommand casts this activity to RemoteControlScreenActivity when starterModelMode is
     * false and to StarterModelSelectionActivity when it is true, so the pair must match or the
     * cast throws.
     */
    public void setContext(SmartControlActivity activity, boolean starterModelMode) {
        this.activity = activity;
        this.starterModelMode = starterModelMode;
    }

    /**
     * Must run before any send and before initProtocolFrame, which copies the stored id. The log
     * reads indexes 0–2, so the id needs at least three bytes. Every byte of the id is copied from
     * index 0, so a longer id would also overwrite byte 3 of each frame.
     */
    public void initCommandsFrame(byte[] remoteId) {
        Log.d(TAG, "[setRemoteId] - Remote id set : " + BinaryOperationHelper.formatByte(remoteId[0]) + " / " + BinaryOperationHelper.formatByte(remoteId[1]) + " / " + BinaryOperationHelper.formatByte(remoteId[2]));

        this.remoteId = remoteId;

        System.arraycopy(remoteId, 0, doorLockFrame, 0, remoteId.length);
        System.arraycopy(remoteId, 0, doorUnlockFrame, 0, remoteId.length);
        System.arraycopy(remoteId, 0, startEngineFrame, 0, remoteId.length);
        System.arraycopy(remoteId, 0, stopEngineFrame, 0, remoteId.length);
        System.arraycopy(remoteId, 0, trunkReleaseFrame, 0, remoteId.length);
        System.arraycopy(remoteId, 0, findCarFrame, 0, remoteId.length);
        System.arraycopy(remoteId, 0, aux1Frame, 0, remoteId.length);
        System.arraycopy(remoteId, 0, aux2Frame, 0, remoteId.length);
        System.arraycopy(remoteId, 0, aux3Frame, 0, remoteId.length);
        System.arraycopy(remoteId, 0, aux4Frame, 0, remoteId.length);
        System.arraycopy(remoteId, 0, queryFrame, 0, remoteId.length);
        System.arraycopy(remoteId, 0, remainingTimeFrame, 0, remoteId.length);
        System.arraycopy(remoteId, 0, specialQueryFrame, 0, remoteId.length);
        System.arraycopy(remoteId, 0, pgmOnFrame, 0, remoteId.length);
        System.arraycopy(remoteId, 0, pgmOffFrame, 0, remoteId.length);
        System.arraycopy(remoteId, 0, getHhuIdFrame, 0, remoteId.length);
        System.arraycopy(remoteId, 0, eraseHhuIdFrame, 0, remoteId.length);
        System.arraycopy(remoteId, 0, resetSystemFrame, 0, remoteId.length);
    }

    /**
     * With a protocol, it copies the remote id into bytes 0–2 and sets byte 5 from the model name;
     * without one, only byte 5 changes, to 0xFF. A non-null protocol needs initCommandsFrame to
     * have run first, since remoteId is read here.
     */
    public void initProtocolFrame(AntennaProtocol protocol) {

        if (protocol != null) {

            System.arraycopy(remoteId, 0, setProtocolFrame, 0, remoteId.length);

            String currentModel = protocol.getCurrentRemoteStarterModel();
            if (currentModel == null) {
                System.arraycopy(new byte[]{(byte) 0xFF}, 0, setProtocolFrame, 5, 1);
            } else {
                // Each known name writes one byte at index 5; for example "DB3" writes 0xA2. A
                // name matching no case leaves byte 5 with whatever an earlier call wrote.
                switch (currentModel) {
                    case "HC":
                        System.arraycopy(new byte[]{0}, 0, setProtocolFrame, 5, 1);
                        break;
                    case "AL-CA":
                        System.arraycopy(new byte[]{1}, 0, setProtocolFrame, 5, 1);
                        break;
                    case "AKX":
                        System.arraycopy(new byte[]{2}, 0, setProtocolFrame, 5, 1);
                        break;
                    case "BZ-BM":
                        System.arraycopy(new byte[]{3}, 0, setProtocolFrame, 5, 1);
                        break;
                    case "4X10 / 5X10":
                        System.arraycopy(new byte[]{(byte) 0xA0}, 0, setProtocolFrame, 5, 1);
                        break;
                    case "DBALL2":
                        System.arraycopy(new byte[]{(byte) 0xA1}, 0, setProtocolFrame, 5, 1);
                        break;
                    case "DB3":
                        System.arraycopy(new byte[]{(byte) 0xA2}, 0, setProtocolFrame, 5, 1);
                        break;
                    case "DS4 / DS4+":
                        System.arraycopy(new byte[]{(byte) 0xA3}, 0, setProtocolFrame, 5, 1);
                        break;
                    case "EVO-ALL":
                        System.arraycopy(new byte[]{(byte) 0xB0}, 0, setProtocolFrame, 5, 1);
                        break;
                    case "EVO-ONE":
                        System.arraycopy(new byte[]{(byte) 0xB1}, 0, setProtocolFrame, 5, 1);
                        break;
                    case "CM6200":
                        System.arraycopy(new byte[]{(byte) 0xC0}, 0, setProtocolFrame, 5, 1);
                        break;
                    case "CM7200":
                        System.arraycopy(new byte[]{(byte) 0xC1}, 0, setProtocolFrame, 5, 1);
                        break;
                    case "DC2":
                        System.arraycopy(new byte[]{(byte) 0xC2}, 0, setProtocolFrame, 5, 1);
                        break;
                    case "DC3":
                        System.arraycopy(new byte[]{(byte) 0xC3}, 0, setProtocolFrame, 5, 1);
                        break;
                    case "Code Systems":
                        // Only the two listed selections write a byte here; any other selection
                        // leaves byte 5 unchanged.
                        if (protocol.getProtocolSelection().equals("VOXX TEL"))
                            System.arraycopy(new byte[]{(byte) 0xD0}, 0, setProtocolFrame, 5, 1);
                        else if (protocol.getProtocolSelection().equals("ADS TEL"))
                            System.arraycopy(new byte[]{(byte) 0xD1}, 0, setProtocolFrame, 5, 1);
                        break;
                    case "Prestige":
                        System.arraycopy(new byte[]{(byte) 0xD2}, 0, setProtocolFrame, 5, 1);
                        break;
                    case "Pursuit":
                        System.arraycopy(new byte[]{(byte) 0xD3}, 0, setProtocolFrame, 5, 1);
                        break;
                    case "FL-CAN":
                        System.arraycopy(new byte[]{(byte) 0xD4}, 0, setProtocolFrame, 5, 1);
                        break;
                }
            }
        } else {
            System.arraycopy(new byte[]{(byte) 0xFF}, 0, setProtocolFrame, 5, 1);
        }
    }

    /**
     * Sends at once when nothing is pending and the queue is empty, or when 5000 ms have passed
     * since the last write. Otherwise the command is appended to the queue for completeCommand to
     * send later.
     */
    public void pushCommand(VehicleCommandButton button, @NonNull final VehicleCommand command, String characteristicUuid) {
        long diff = Calendar.getInstance().getTimeInMillis() - lastWriteTime;
        // && binds tighter than ||, so the time clause alone can force a send. For example, a
        // write 1200 ms ago with no reply queues the command, while one 6000 ms ago sends it even
        // though waitingForResponse is still true. With lastWriteTime at 0, the difference is the
        // current time, so the command always goes out.
        if (!waitingForResponse && commandQueue.isEmpty() || diff >= 5000) {
            waitingForResponse = false;
            sendCommand(button, command, characteristicUuid);
        } else {
            if (currentCommand != null)
                Log.d(TAG, "[pushCommand] - Still waiting for a response on command" + currentCommand.getType());
            commandQueue.add(new MutableTriple<VehicleCommandButton, VehicleCommand, String>(button, command, characteristicUuid) {
            });
        }
    }

    /**
     * Resets all pending state, including both timestamps. The next push therefore sends at once,
     * and a start is not delayed by an earlier stop. Any posted timeout is also cancelled, so it
     * cannot fail a discarded command.
     */
    public void flushCommandsQueue() {
        commandQueue.clear();
        currentCommand = null;
        waitingForResponse = false;
        lastWriteTime = 0;
        lastStopTime = 0;
        if (handler != null) {
            handler.removeCallbacks(timeoutRunnable);
        }
    }

    /**
     * Writes the frame for the command's type in chunks and arms the timeout. Its sleeps block the
     * calling thread. With no current remote it returns without completing the command, so nothing
     * is reported and the queue does not advance.
     */
    public void sendCommand(final VehicleCommandButton button, final VehicleCommand command, String characteristicUuid) {

        BleRemote bleRemote = SmartControlBluetoothManager.getInstance().getCurrentRemote();
        if (bleRemote == null) {
            return;
        }

        // For example, a stop confirmed 1200 ms ago makes a start sleep 3800 ms, so it goes out
        // 5000 ms after the stop.
        if (command.getType() == START_ENGINE) {
            long diff = Calendar.getInstance().getTimeInMillis() - lastStopTime;
            if (diff < 5000) {
                diff = 5000 - diff;
                if (diff > 0) {
                    SystemClock.sleep(diff);
                }
            }
        }

        // Same spacing rule after a SET_PROTOCOL write, with 2500 ms: a write 1000 ms ago means a
        // 1500 ms sleep.
        if (lastCommandType != null) {
            if (lastCommandType == VehicleCommand.CommandsTypes.SET_PROTOCOL) {
                long diff = Calendar.getInstance().getTimeInMillis() - lastWriteTime;
                if (diff < 2500) {
                    diff = 2500 - diff;
                    if (diff > 0) {
                        SystemClock.sleep(diff);
                    }
                }
            }
        }

        // getCommandFrame returns the shared static array itself, not a copy. The command keeps a
        // copy of its own, so a write into the command's data frame leaves later sends unchanged.
        byte[] dataToWrite = getCommandFrame(command.getType());

        currentButton = button;
        currentCommand = command;
        // handleEcho compares a reply with this copy and zeroes its byte 8, which the clone keeps
        // away from the shared frame.
        currentCommand.setDataFrame(dataToWrite.clone());
        // The chunks are read from this buffer, which has eight extra zero bytes after the frame.
        byte[] dataToWriteCopy = new byte[dataToWrite.length + 8];
        System.arraycopy(dataToWrite, 0, dataToWriteCopy, 0, dataToWrite.length);

        // Splits the frame into chunks of at most 16 bytes: a 9-byte frame goes as one chunk of 9,
        // and a 20-byte frame would go as 16 then 4.
        int offset = 0;
        while (offset < dataToWrite.length) {
            int length = 16;
            if (dataToWrite.length - offset <= 16) {
                length = dataToWrite.length - offset;
            }
            byte[] copied = new byte[length];
            System.arraycopy(dataToWriteCopy, offset, copied, 0, length);

            BluetoothGatt bluetoothGatt = SmartControlBluetoothManager.getInstance().getBluetoothGatt();
            if (bluetoothGatt != null) {

                // The address must split into at least six colon-separated parts, or reading
                // mac[5] throws.
                String[] mac = bleRemote.getMacAddress().split(":");
                StringBuilder res = new StringBuilder();
                for (int i = 5; i >= 0; i--) {
                    res.append(mac[i]);
                }

                // Service UUID ends with the remote's MAC address in reverse byte order
                BluetoothGattService vehicleControlService = bluetoothGatt.getService(
                        UUID.fromString("0bd51666-e7cb-469b-8e4d-" + res.toString().toLowerCase()));
                if (vehicleControlService != null) {

                    BluetoothGattCharacteristic serialCharacteristic = vehicleControlService.getCharacteristic(UUID.fromString(characteristicUuid));
                    if (serialCharacteristic != null) {
                        serialCharacteristic.setValue(copied);
                        // Android returns false when the write could not be started. In that case
                        // the command is reported as FAILED at once, without waiting for a
                        // timeout.
                        boolean hasWritten = bluetoothGatt.writeCharacteristic(serialCharacteristic);
                        if (!hasWritten) {
                            Log.d(TAG, "[sendCommand] - writeCharacteristic failed");
                            command.setStatus(FAILED);
                            completeCommand(command, button);
                        } else {
                            Log.d(TAG, "[sendCommand] - Wrote to characteristic command " + command.getType() + " /// " + bytesToHex(copied));
                            // From here the command counts as pending until a reply, the timeout
                            // or a flush completes it.
                            waitingForResponse = true;

                            lastWriteTime = Calendar.getInstance().getTimeInMillis();
                            if (handler == null) {
                                handler = new Handler(Looper.getMainLooper());
                            }
                            // Captures this command and button, so a timeout fails the command
                            // that was written even if currentCommand changes afterwards.
                            timeoutRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    command.setStatus(FAILED);
                                    completeCommand(command, button);
                                }
                            };
                            // Fails the command if no reply cancels this within 5000 ms, matching
                            // the window pushCommand uses to stop queuing.
                            handler.postDelayed(timeoutRunnable, 5000);
                            lastCommandType = command.getType();
                            // Waits 300 ms after each written chunk before the next chunk or the
                            // return to the caller.
                            SystemClock.sleep(300);
                        }
                        // Moves to the next chunk after either outcome of the write.
                        offset += length;
                        continue;
                    }
                }
            }
            // Without a connection, service or characteristic to write to, the command fails like
            // a refused write.
            command.setStatus(FAILED);
            completeCommand(command, button);
            return;
        }
    }

    /**
     * Returns the shared static array, not a copy. Types without a case get a new one-byte zero
     * frame, which sendCommand writes as a single chunk.
     */
    private byte[] getCommandFrame(VehicleCommand.CommandsTypes type) {
        switch (type) {
            case DOOR_LOCK:
                return doorLockFrame;
            case DOOR_UNLOCK:
                return doorUnlockFrame;
            case START_ENGINE:
                return startEngineFrame;
            case STOP_ENGINE:
                return stopEngineFrame;
            case TrunkRelease:
                return trunkReleaseFrame;
            case FindCar:
                return findCarFrame;
            case Aux1Activate:
                return aux1Frame;
            case Aux2Activate:
                return aux2Frame;
            case Aux3Activate:
                return aux3Frame;
            case Aux4Activate:
                return aux4Frame;
            case QUERY:
                return queryFrame;
            case REMAINING_TIME:
                return remainingTimeFrame;
            case SPECIAL_QUERY:
                return specialQueryFrame;
            case SET_PROTOCOL:
                return setProtocolFrame;
            case PGM_ON:
                return pgmOnFrame;
            case PGM_OFF:
                return pgmOffFrame;
            case GET_HHU_ID:
                return getHhuIdFrame;
            case ERASE_HHU_ID:
                return eraseHhuIdFrame;
            case RESET_SYSTEM:
                return resetSystemFrame;
            default:
                return new byte[]{0};
        }
    }

    // ============================================================
    // Command responses treatment functions below
    // ============================================================

    public void onResponseReceived(byte[] data) {
        // Cancels the pending timeout before anything else, so the reply, not the timeout, decides
        // the command's outcome.
        if (handler != null) {
            handler.removeCallbacks(timeoutRunnable);
        }

        if (currentCommand != null) {
            Log.d(TAG, "[onResponseReceived] - Receiving response, last command sent was: " + currentCommand.getType());
            // Ordinals of VehicleCommand.CommandsTypes
            switch (currentCommand.getType().ordinal()) {
                case 14:
                    handleEcho(data);
                    return;
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                    handleConfigResponse(data);
                    return;
            }
        }

        // The status update below reads up to data[5], so a reply needs at least six bytes. A
        // shorter reply fails the pending command.
        if (data.length < 6) {
            Log.w(TAG, "[onResponseReceived] - Response too short: " + data.length + " bytes");
            if (currentCommand != null) {
                currentCommand.setStatus(FAILED);
                completeCommand(currentCommand, currentButton);
            }
            return;
        }

        // For example, a byte 3 of 0x26 gives 6 and goes to onStartSuccess, while 0xE3 gives 3 and
        // is only logged.
        byte eventCode = decodeEventCode(data);

        // Runs before the dispatch, so the status managers already hold the new values when
        // completeCommand notifies the activity.
        updateVehicleStatus(data, eventCode);

        // Codes 3, 9 and 13 only log, and codes 10 and 14 only decode. None of them completes the
        // pending command, and the cancelled timeout is not posted again, so waitingForResponse
        // stays true until the 5000 ms rule in pushCommand or a flush.
        switch (eventCode) {
            case 0:
                onOutOfRange();
                break;
            case 1:
                onActivationAck();
                break;
            case 2:
                onDeactivationAck();
                break;
            case 3:
                Log.w(TAG, "[onResponseReceived] - Event 'Failed' (3) unimplemented!");
                break;
            case 4:
                onTrunkReleaseAck();
                break;
            case 6:
                onStartSuccess(data);
                break;
            case 7:
                onStartFailed(data);
                break;
            case 8:
                onTakeoverStopConfirm();
                break;
            case 9:
                Log.w(TAG, "[onResponseReceived] - Event 'Pit Stop' (9) unimplemented!");
                break;
            case 10:
                onShutdown(data);
                break;
            case 11:
                onQuery();
                break;
            case 12:
                onRemainingRuntime(data);
                break;
            case 13:
                Log.w(TAG, "[onResponseReceived] - Event 'Discharged Warning' (13) unimplemented!");
                break;
            case 14:
                onAlarm(data);
                break;
            case 16:
                onSpecialQuery(data);
                break;
            case 19:
                onSecurity(data);
                break;
            default:
                Log.w(TAG, "[decodeEventCode] - Got a reserved value: " + eventCode);
                // With no command waiting, for example after a flush, there is nothing to fail.
                if (currentCommand != null) {
                    currentCommand.setStatus(FAILED);
                    completeCommand(currentCommand, currentButton);
                }
                break;
        }
    }

    /**
     * Reports the result, clears the waiting flag and sends the next queued command.
     * currentCommand is left as it was.
     */
    private void completeCommand(VehicleCommand command, VehicleCommandButton currentButton) {
        Log.d(TAG, "[onCommandComplete] - Command " + command.getType() + " : " + command.getStatus());
        // A zero write time lets the next pushCommand send straight away after a failure, instead
        // of queuing.
        if (command.getStatus() == FAILED) {
            lastWriteTime = 0;
        }
        // The cast depends on the pairing made in setContext.
        if (!starterModelMode) {
            Log.d(TAG, "[onCommandComplete] - Notify RemoteControlScreenActivity for result");
            ((RemoteControlScreenActivity) activity).onCommandCompleted(currentButton, command);
        } else {
            Log.d(TAG, "[onCommandComplete] - Notify StarterModelSelectionActivity for result");
            ((StarterModelSelectionActivity) activity).onCommandCompleted(command);
        }

        // The parameter shadows the field. The field is cleared only when the completed button is
        // the one on record.
        if (this.currentButton == currentButton) {
            this.currentButton = null;
        }

        this.waitingForResponse = false;

        // Sends at most one queued entry here. If that send fails, sendCommand calls back into
        // this method, so failing sends drain the queue one after another through recursion.
        if (!commandQueue.isEmpty()) {
            Triple<VehicleCommandButton, VehicleCommand, String> triple = commandQueue.poll();
            sendCommand(triple.getLeft(), triple.getMiddle(), triple.getRight());
        }
    }

    /**
     * Reports a new OUT_OF_RANGE command as FAILED; the pending command's own status is not set.
     * The log line needs currentCommand to be non-null.
     */
    private void onOutOfRange() {
        Log.d(TAG, "[onOutOfRange] - Out of range (0) sent for command " + currentCommand.getType());
        VehicleCommand outOfRangeCommand = new VehicleCommand(VehicleCommand.CommandsTypes.OUT_OF_RANGE);
        outOfRangeCommand.setStatus(FAILED);
        completeCommand(outOfRangeCommand, currentButton);
    }

    /**
     * Does nothing when no button is recorded, so the command is not completed. With a button, the
     * command's ordinal decides between ACCEPTED, SUCCESS and FAILED.
     */
    private void onActivationAck() {
        Log.d(TAG, "[onActivationAckResponse] - Activation ACK (1) sent for command " + currentCommand.getType());
        if (currentButton != null) {
            // Ordinals of VehicleCommand.CommandsTypes
            switch (currentCommand.getType().ordinal()) {
                case 4:
                    currentCommand.setStatus(ACCEPTED);
                    break;
                case 6:
                case 8:
                case 9:
                case 10:
                case 11:
                case 13:
                    currentCommand.setStatus(SUCCESS);
                    break;
                default:
                    Log.w(TAG, "[onActivationAckResponse] - " + currentCommand.getType() + " should not get an Activation ACK");
                    currentCommand.setStatus(FAILED);
            }
            completeCommand(currentCommand, currentButton);
        }
    }

    private void onDeactivationAck() {
        Log.d(TAG, "[onDeactivationAckResponse] - Deactivation ACK (2) sent for command " + currentCommand.getType());
        if (currentButton != null) {
            // Only these two types count a deactivation acknowledgement as success; any other type
            // fails.
            switch (currentCommand.getType()) {
                case DOOR_UNLOCK:
                case STOP_ENGINE:
                    currentCommand.setStatus(SUCCESS);
                    break;
                default:
                    Log.w(TAG, "[onDeactivationAckResponse] - " + currentCommand.getType() + " should not get an Deactivation ACK");
                    currentCommand.setStatus(FAILED);
            }
            completeCommand(currentCommand, currentButton);
        }
    }

    private void onTrunkReleaseAck() {
        Log.d(TAG, "[onTrunkReleaseAckResponse] - Trunk Release ACK (4) sent for command " + currentCommand.getType());
        // The acknowledgement is honoured only for a TrunkRelease command; any other pending type
        // is failed.
        if (currentButton != null) {
            if (currentCommand.getType() == VehicleCommand.CommandsTypes.TrunkRelease) {
                currentCommand.setStatus(SUCCESS);
            } else {
                Log.w(TAG, "[onTrunkReleaseAckResponse] - " + currentCommand.getType() + " should not get an Trunk Release ACK");
                currentCommand.setStatus(FAILED);
            }
            completeCommand(currentCommand, currentButton);
        }
    }

    /**
     * Decodes the runtime, then reports a new START_ENGINE success. The activity sees that object,
     * whatever command is pending.
     */
    private void onStartSuccess(byte[] data) {
        Log.d(TAG, "[onStartSuccessResponse] - Start Success (6) received");
        decodeRuntime(data);
        VehicleCommand command = new VehicleCommand(START_ENGINE);
        command.setStatus(SUCCESS);
        completeCommand(command, currentButton);
    }

    /**
     * Stores the failure byte, then reports a new START_ENGINE as FAILED.
     */
    private void onStartFailed(byte[] data) {
        Log.d(TAG, "[onStartFailedResponse] - Start Failed (7) received");
        decodeStartFailedStatus(data);
        VehicleCommand command = new VehicleCommand(START_ENGINE);
        command.setStatus(FAILED);
        completeCommand(command, currentButton);
    }

    /**
     * Recording the stop time makes any START_ENGINE sent within the next 5000 ms wait in
     * sendCommand.
     */
    private void onTakeoverStopConfirm() {
        Log.d(TAG, "[onTakeoverStopConfirmResponse] - Takeover / Stop Confirmation (8) received");
        lastStopTime = Calendar.getInstance().getTimeInMillis();
        VehicleCommand command = new VehicleCommand(STOP_ENGINE);
        command.setStatus(SUCCESS);
        completeCommand(command, currentButton);
    }

    /**
     * Only updates the shutdown status; no command is completed.
     */
    private void onShutdown(byte[] data) {
        Log.d(TAG, "[onShutdownResponse] - Shutdown (10) received");
        decodeShutdownStatus(data);
    }

    private void onQuery() {
        Log.d(TAG, "[onQueryResponse] - Query (11) received");
        VehicleCommand command = new VehicleCommand(QUERY);
        command.setStatus(SUCCESS);
        completeCommand(command, currentButton);
    }

    /**
     * Runtime bytes are stored before the REMAINING_TIME success is reported.
     */
    private void onRemainingRuntime(byte[] data) {
        Log.d(TAG, "[onRemainingRuntimeResponse] - Remaining Runtime (12) received");
        decodeRuntime(data);
        VehicleCommand command = new VehicleCommand(REMAINING_TIME);
        command.setStatus(SUCCESS);
        completeCommand(command, currentButton);
    }

    /**
     * Only updates the alarm status; no command is completed.
     */
    private void onAlarm(byte[] data) {
        Log.d(TAG, "[onAlarmResponse] - Alarm (14) received");
        decodeAlarmStatus(data);
    }

    /**
     * Stores voltage and temperature before reporting SPECIAL_QUERY success.
     */
    private void onSpecialQuery(byte[] data) {
        Log.d(TAG, "[onSpecialQueryResponse] - Special Query (16) received");
        decodeVoltage(data);
        decodeTemperature(data);
        VehicleCommand command = new VehicleCommand(SPECIAL_QUERY);
        command.setStatus(SUCCESS);
        completeCommand(command, currentButton);
    }

    /**
     * Stores the security byte before reporting SECURITY success.
     */
    private void onSecurity(byte[] data) {
        Log.d(TAG, "[onSecurityResponse] - Security (19) received");
        decodeSecurity(data);
        VehicleCommand command = new VehicleCommand(SECURITY);
        command.setStatus(SUCCESS);
        completeCommand(command, currentButton);
    }

    /**
     * Succeeds when the reply equals the written frame in every byte except index 8. For example,
     * two 9-byte frames that differ only in their last byte match. Either side having 8 bytes or
     * fewer fails the command.
     */
    private void handleEcho(byte[] data) {
        byte[] writtenData = currentCommand.getDataFrame();
        if (data.length <= 8 || writtenData == null || writtenData.length <= 8) {
            currentCommand.setStatus(FAILED);
            completeCommand(currentCommand, currentButton);
            return;
        }
        // Zeroing byte 8 changes both the caller's reply array and the command's stored frame.
        data[8] = 0;
        writtenData[8] = 0;
        if (new String(bytesToBitsString(data)).equals(new String(bytesToBitsString(writtenData)))) {
            currentCommand.setStatus(SUCCESS);
        } else {
            currentCommand.setStatus(FAILED);
        }
        completeCommand(currentCommand, currentButton);
    }

    /* V2 commands handling */

    private boolean decodeConfigResponse(byte[] data) {

        if (isConfigResponseValid(data)) {
            BleSystem bleSystem = SmartControlBluetoothManager.getInstance().getCurrentSystem();
            byte option = data[4];
            switch (option) {
                // Option 1 marks the antenna as default, removes every learned remote and saves
                // the system.
                case 1: // erase config option
                    bleSystem.getAntenna().setAsDefault(true);
                    bleSystem.getBleRemotes().clear();
                    SystemsListManager.getInstance().updateSystem(activity, bleSystem);
                    return true;
                case 2: // (bleSystem config response)
                    // Validation has already forced this count to 6 and the reply to at least 12
                    // bytes, so the loop reads data[6] to data[11].
                    byte numRemotesConnected = data[5];

                    StringBuilder learnedRemoteStringBuilder = new StringBuilder();
                    // Six bytes become six upper-case two-digit hex groups joined by five colons;
                    // a seventh byte would get no separator.
                    for (int i = 0; i < numRemotesConnected; i++) {
                        learnedRemoteStringBuilder.append(String.format("%02x", data[6 + i]).toUpperCase());
                        if (i < 5) {
                            learnedRemoteStringBuilder.append(":");
                        }
                    }
                    String learnedRemote = learnedRemoteStringBuilder.toString();
                    Log.d(TAG, "[decodeConfigResponse] - learned remote: " + learnedRemoteStringBuilder);

                    // A result equal to the all-FF string adds no remote and saves nothing, but
                    // still counts as success.
                    if (!learnedRemote.equals("FF:FF:FF:FF:FF:FF")) {
                        bleSystem.addBleRemote(new BleRemote(learnedRemote));
                        SystemsListManager.getInstance().updateSystem(activity, bleSystem);
                    }
                    return true;
                default:
                    return true;
            }
        }
        return false;
    }

    /**
     * Accepts a reply whose first three bytes equal the remote id and whose byte 3 is 0x0B. For
     * option 2, byte 5 must also be 6 and the reply at least 12 bytes; an option-2 reply of 11
     * bytes is rejected.
     */
    private boolean isConfigResponseValid(byte[] data) {
        // Arrays.copyOfRange pads with zeros when the reply is shorter than three bytes, so the
        // log below can always read three entries.
        byte[] receivedId = Arrays.copyOfRange(data, 0, 3);
        Log.d(TAG, "[decodeConfigResponse] Response id : " + BinaryOperationHelper.formatByte(receivedId[0]) + " / " + BinaryOperationHelper.formatByte(receivedId[1]) + " / " + BinaryOperationHelper.formatByte(receivedId[2]));
        if (data.length < 6) {
            return false;
        }
        return Arrays.equals(receivedId, remoteId) && data[3] == 0x0B
                && (data[4] != 2 || (data[5] == 0x06 && data.length >= 6 + data[5]));
    }

    /**
     * Sets the reported command type from byte 4, then marks it SUCCESS or FAILED by the outcome
     * of decodeConfigResponse.
     */
    private void handleConfigResponse(byte[] data) {
        // A reply of four bytes or fewer is treated as option 0, keeps the pending command and
        // fails validation.
        byte configCommandOption = data.length > 4 ? data[4] : 0;
        switch (configCommandOption) {
            case 1:
                currentCommand = new VehicleCommand(ERASE_HHU_ID);
                break;
            case 2:
                currentCommand = new VehicleCommand(GET_HHU_ID);
                break;
            // -24 is the signed value of 0xE8, the byte 4 of both PGM frames, so a reply to either
            // is reported as PGM_ON.
            case -24:
                currentCommand = new VehicleCommand(PGM_ON);
                break;
            // Other options keep the pending command; the routing in onResponseReceived only
            // reaches this method when it is non-null.
            default:
        }

        if (decodeConfigResponse(data)) {
            currentCommand.setStatus(SUCCESS);
        } else {
            currentCommand.setStatus(FAILED);
        }

        completeCommand(currentCommand, currentButton);
    }

    /**
     * The event code is held in the lower 5 bits of the fourth byte
     */
    private byte decodeEventCode(byte[] data) {
        byte byteValue = data[3];
        return (byte) (byteValue & 0b00011111);
    }

    private void decodeStartFailedStatus(byte[] data) {
        // Needs byte 7; shorter replies change nothing.
        if (data.length < 8) {
            return;
        }
        byte key = data[7];
        Log.d(TAG, String.format("[decodeStartFailedStatus] - Start Failed byte: %02X", key));
        StartFailedStatusManager.getInstance().updateStatus(key);
    }

    private void decodeShutdownStatus(byte[] data) {
        // Needs byte 7; shorter replies leave the shutdown status untouched.
        if (data.length < 8) {
            return;
        }
        byte key = data[7];
        Log.d(TAG, String.format("[decodeShutdownStatus] - Shutdown byte: %02X", key));
        ShutdownStatusManager.getInstance().updateStatus(key);
    }

    private void decodeAlarmStatus(byte[] data) {
        // Needs byte 6; shorter replies leave the alarm status untouched.
        if (data.length < 7) {
            return;
        }
        byte key = data[6];
        Log.d(TAG, String.format("[decodeAlarmStatus] - Alarm byte: %02X", key));
        AlarmStatusManager.getInstance().updateStatus(key);
    }

    private void decodeVoltage(byte[] data) {
        if (data.length < 8) {
            return;
        }
        // The byte is passed signed, so values from 0x80 up reach the manager as negative numbers.
        byte byteValue = data[7]; // voltage value is at index 7
        Log.d(TAG, "[decodeVoltage] - Voltage : " + byteValue);
        VehicleStatusManager.getInstance().updateBatteryVoltage(byteValue);
    }

    /**
     * Builds a 10-bit value from the low two bits of byte 5 and all of byte 6, in the range
     * 0–1023. For example, byte 5 = 0x03 and byte 6 = 0x20 give (3 << 8) | 32 = 800.
     */
    private void decodeTemperature(byte[] data) {
        if (data.length < 7) {
            return;
        }
        int tempValue;
        byte tempByte5 = data[5];
        byte tempByte6 = data[6];
        byte tempMsbByte = (byte) (tempByte5 & 0b00000011);
        // Masking with 0xff stops a byte above 0x7F from sign-extending into the upper bits.
        tempValue = (0xff & tempByte6);
        tempValue = (tempMsbByte << 8) | tempValue;

        Log.d(TAG, "[decodeTemperature] - Temperature : " + tempValue);
        VehicleStatusManager.getInstance().updateTemperature(tempValue);
    }

    private void decodeRuntime(byte[] data) {
        // Needs bytes 6 and 7; they are passed raw, and the manager combines them.
        if (data.length < 8) {
            return;
        }
        byte byte6 = data[6];
        byte byte7 = data[7];

        VehicleStatusManager.getInstance().updateRuntime(byte6, byte7);

        Log.d(TAG, "[decodeRuntime] - Shutdown value : " + VehicleStatusManager.getInstance().getRuntime());
    }

    private void decodeSecurity(byte[] data) {
        // Safe without a length check, because onResponseReceived only gets here with at least six
        // bytes.
        byte byte4 = data[4];

        SecurityStatusManager.getInstance().updateSecurityStatus(byte4);
    }

    /**
     * Event 16 updates the special status from bytes 3 and 4, event 19 updates nothing here, and
     * every other code, reserved ones included, updates from bytes 3 to 5.
     */
    private void updateVehicleStatus(byte[] data, byte eventCode) {

        Byte byte3 = data[3];
        Byte byte4 = data[4];
        switch (eventCode) {
            case 16:
                VehicleStatusManager.getInstance().updateSpecialStatus(byte3, byte4);
                break;
            case 19:
                break;
            default:
                Byte byte5 = data[5];
                VehicleStatusManager.getInstance().updateStatus(byte3, byte4, byte5);
        }
    }
}
