/*
 * Stand-in for the devices the app drives over Bluetooth LE, which are not rebuilt: a vehicle's
 * antenna and its handheld remotes. Through Robolectric's Bluetooth shadows (registered in
 * src/test/resources/robolectric.properties) a device "in range" connects, offers the vehicle
 * control service named after its reversed MAC address, answers the read of e8add780-... with its
 * battery, protocol, supported protocols, temperature calibration and version, and answers each
 * frame written with a notification computed from that frame and the vehicle's state. The
 * phone's Bluetooth adapter announces being turned on and off, as a phone does.
 */
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Keeps one static map from MAC address to Vehicle, which the three shadows read. Each reply a
 * Vehicle makes goes through notifyApp onto the main-looper handler, so it arrives only once that
 * looper runs past its delay. reset clears the map but leaves any replies already posted.
 */
public class VehicleStandIn {

    public static final String STATUS = "e8add780-b042-4876-aae1-112855353cc1";
    public static final String COMMANDS = "e7add780-b042-4876-aae1-112855353cc1";
    private static final Map<String, Vehicle> inRange = new HashMap<>();
    private static final Handler handler = new Handler(Looper.getMainLooper());

    /** A vehicle with its antenna; its handheld remotes reach the same vehicle. */
    public static class Vehicle {
        public final String antenna;
        public int protocolCode = 0xFF;
        public int supportedProtocols = 0x3F;
        public int remoteBattery = 500;
        public int voltage = 126;
        public int temperatureReading = 0x21C;
        public int startFailureCode;
        /** False once the vehicle gets out of the antenna's reach: frames are taken, nothing answers. */
        public boolean answering = true;
        public boolean doorsLocked;
        public boolean engineRunning;
        public long runtimeEnd;
        public final List<byte[]> written = new ArrayList<>();
        private BluetoothGatt connection;

        Vehicle(String antenna) {
            this.antenna = antenna;
        }

        public void addRemote(String mac) {
            inRange.put(mac, this);
        }

        byte[] read(String mac) {
            int battery = mac.equals(antenna) ? 500 : remoteBattery;
            return new byte[]{0, 0, 0, 0, (byte) (battery >> 8), (byte) battery, 0, 0, 0,
                    (byte) protocolCode, 0, (byte) supportedProtocols, 0x40, (byte) 0x80, 2, 5};
        }

        private int runtimeLeft() {
            return engineRunning ? (int) Math.max(0, (runtimeEnd - SystemClock.uptimeMillis()) / 1000) : 0;
        }

        private byte[] event(byte[] frame, int event, int byte6, int byte7) {
            int status = (doorsLocked ? 1 : 0) | (engineRunning ? 2 : 0);
            return new byte[]{frame[0], frame[1], frame[2], (byte) event, (byte) status, 0, (byte) byte6, (byte) byte7, 0};
        }

        /** The notifications a written frame brings, each with its delay in milliseconds. */
        List<Object[]> answer(byte[] frame) {
            written.add(frame.clone());
            List<Object[]> replies = new ArrayList<>();
            if (!answering || frame.length < 6) {
                return replies;
            }
            int command = frame[3] & 0xFF;
            switch (command) {
                case 0x0B:
                    replies.add(new Object[]{new byte[]{frame[0], frame[1], frame[2], 0x0B, frame[4], frame[5]}, 50});
                    break;
                case 0xEA:
                    protocolCode = frame[5] & 0xFF;
                    replies.add(new Object[]{frame.clone(), 50});
                    break;
                case 0x30:
                    doorsLocked = true;
                    replies.add(new Object[]{event(frame, 1, 0, 0), 50});
                    break;
                case 0x31:
                    doorsLocked = false;
                    replies.add(new Object[]{event(frame, 2, 0, 0), 50});
                    break;
                case 0xBA:
                    replies.add(new Object[]{event(frame, 1, 0, 0), 50});
                    if (startFailureCode != 0) {
                        replies.add(new Object[]{event(frame, 7, 0, startFailureCode), 1500});
                    } else {
                        engineRunning = true;
                        runtimeEnd = SystemClock.uptimeMillis() + 900_000;
                        replies.add(new Object[]{event(frame, 6, 900 >> 8, 900 & 0xFF), 1500});
                    }
                    break;
                case 0x33:
                    engineRunning = false;
                    replies.add(new Object[]{event(frame, 8, 0, 0), 50});
                    break;
                case 0x34:
                    replies.add(new Object[]{event(frame, 4, 0, 0), 50});
                    break;
                case 0x35:
                case 0x39:
                case 0x3A:
                case 0x3B:
                case 0x3C:
                    replies.add(new Object[]{event(frame, 1, 0, 0), 50});
                    break;
                case 0xAA:
                    replies.add(new Object[]{event(frame, 11, 0, 0), 50});
                    break;
                case 0xAE:
                    replies.add(new Object[]{event(frame, 12, runtimeLeft() >> 8, runtimeLeft() & 0xFF), 50});
                    break;
                case 0xCC: {
                    byte[] reply = event(frame, 16, temperatureReading & 0xFF, voltage);
                    reply[5] = (byte) (temperatureReading >> 8);
                    replies.add(new Object[]{reply, 50});
                    break;
                }
                default:
                    break;
            }
            return replies;
        }

        /** An event the vehicle sends by itself: 7 start failed, 10 shutdown, 14 alarm with a code; 19 security with flags. */
        public void report(int event, int code) {
            byte[] id = written.isEmpty() ? new byte[3] : written.get(written.size() - 1);
            byte[] frame = event(id, event, code, code);
            if (event == 19) {
                frame[4] = (byte) code;
            }
            if (event == 10) {
                engineRunning = false;
            }
            notifyApp(connection, frame, 0);
        }
    }

    /** Puts a vehicle's antenna in range. */
    public static Vehicle vehicle(String antennaMac) {
        Vehicle vehicle = new Vehicle(antennaMac);
        inRange.put(antennaMac, vehicle);
        return vehicle;
    }

    public static void reset() {
        inRange.clear();
    }

    private static UUID service(String mac) {
        String[] parts = mac.toLowerCase().split(":");
        StringBuilder reversed = new StringBuilder();
        for (int i = parts.length - 1; i >= 0; i--) {
            reversed.append(parts[i]);
        }
        return UUID.fromString("0bd51666-e7cb-469b-8e4d-" + reversed);
    }

    private static void notifyApp(final BluetoothGatt gatt, final byte[] value, long delay) {
        if (gatt == null) {
            return;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AntennaGatt shadow = Shadow.extract(gatt);
                if (!shadow.isClosed() && shadow.getGattCallback() != null) {
                    BluetoothGattCharacteristic characteristic = gatt.getService(service(gatt.getDevice().getAddress()))
                            .getCharacteristic(UUID.fromString(STATUS));
                    characteristic.setValue(value);
                    shadow.getGattCallback().onCharacteristicChanged(gatt, characteristic);
                }
            }
        }, delay);
    }

    @Implements(BluetoothDevice.class)
    public static class AntennaDevice extends ShadowBluetoothDevice {
        @RealObject
        private BluetoothDevice device;

        @Implementation
        @Override
        protected BluetoothGatt connectGatt(Context context, boolean autoConnect, final BluetoothGattCallback callback) {
            final BluetoothGatt gatt = ShadowBluetoothGatt.newInstance(device);
            final AntennaGatt shadow = Shadow.extract(gatt);
            shadow.setGattCallback(callback);
            final Vehicle vehicle = inRange.get(device.getAddress());
            // autoConnect is ignored. A device not in range gets a gatt whose callback is never
            // called, whereas Android with autoConnect false reports the failed attempt through
            // onConnectionStateChange.
            if (vehicle == null) {
                return gatt;
            }
            BluetoothGattService service = new BluetoothGattService(service(device.getAddress()), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            int properties = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY;
            for (String uuid : new String[]{STATUS, COMMANDS}) {
                BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
                service.addCharacteristic(characteristic);
                shadow.allowCharacteristicNotification(characteristic);
            }
            shadow.addDiscoverableService(service);
            vehicle.connection = gatt;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!shadow.isClosed()) {
                        callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
                    }
                }
            }, 100);
            return gatt;
        }
    }

    @Implements(BluetoothGatt.class)
    public static class AntennaGatt extends ShadowBluetoothGatt {
        @RealObject
        private BluetoothGatt gatt;

        @Implementation
        @Override
        protected boolean readCharacteristic(final BluetoothGattCharacteristic characteristic) {
            Vehicle vehicle = inRange.get(gatt.getDevice().getAddress());
            if (vehicle == null || isClosed()) {
                return false;
            }
            // The value is set on the characteristic at once, before the callback, and the same
            // bytes come whichever characteristic is read; Android fills the value only when the
            // read answer arrives.
            characteristic.setValue(vehicle.read(gatt.getDevice().getAddress()));
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isClosed()) {
                        getGattCallback().onCharacteristicRead(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
                    }
                }
            }, 50);
            return true;
        }

        @Implementation
        @Override
        protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
            Vehicle vehicle = inRange.get(gatt.getDevice().getAddress());
            if (vehicle == null || isClosed()) {
                return false;
            }
            // Android reports each write through onCharacteristicWrite, but this stub never calls
            // that callback. Only the notifications that answer computes arrive, and a write to
            // either characteristic is handled the same way.
            for (Object[] reply : vehicle.answer(characteristic.getValue())) {
                notifyApp(gatt, (byte[]) reply[0], (Integer) reply[1]);
            }
            return true;
        }
    }

    @Implements(BluetoothAdapter.class)
    public static class PhoneAdapter extends ShadowBluetoothAdapter {
        @Implementation
        @Override
        protected boolean enable() {
            super.enable();
            // Android first broadcasts STATE_TURNING_ON and adds EXTRA_PREVIOUS_STATE. This stub
            // sends only STATE_ON straight away, with no previous state, and always returns true.
            announce(BluetoothAdapter.STATE_ON);
            return true;
        }

        @Implementation
        @Override
        protected boolean disable() {
            super.disable();
            // As with enable, this skips STATE_TURNING_OFF and EXTRA_PREVIOUS_STATE, announces
            // STATE_OFF at once and always returns true.
            announce(BluetoothAdapter.STATE_OFF);
            return true;
        }

        private static void announce(int state) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        }
    }
}
