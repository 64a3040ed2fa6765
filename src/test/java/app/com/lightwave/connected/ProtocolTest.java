/*
 * Checks how BleSystem reads an antenna data frame into its protocol, its supported protocols and
 * its temperature figures. Also checks how commands are framed, queued and failed on their way to
 * the vehicle. The frame tests run on the connected remote control screen from RemoteControlTest
 * and read back the bytes the vehicle recorded in its written list, with each index counted from
 * the start of a frame.
 */
package app.com.lightwave.connected;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;

import app.com.lightwave.connected.models.BleSystem;
import app.com.lightwave.connected.models.VehicleCommand;
import app.com.lightwave.connected.models.protocols.AdsTelematicsVoxxProtocol;
import app.com.lightwave.connected.models.protocols.AntennaProtocol;
import app.com.lightwave.connected.models.protocols.PosseProtocol;
import app.com.lightwave.connected.ui.activity.RemoteControlScreenActivity;
import app.com.lightwave.connected.utils.AuthenticationManager;
import app.com.lightwave.connected.utils.VehicleCommandManager;

import java.time.Duration;

import org.junit.Test;

import standin.VehicleStandIn;

public class ProtocolTest extends AppTestCase {

    /**
     * Builds a sixteen-byte antenna frame with the protocol code at index 9 and the
     * supported-protocols mask at index 11; the other bytes are the same in every call.
     */
    private static byte[] antennaData(int protocolCode, int supported) {
        return new byte[]{0, 0, 0, 0, 1, (byte) 0xF4, 0, 0, 0, (byte) protocolCode, 0, (byte) supported, 0x40, (byte) 0x80, 2, 5};
    }

    @Test
    public void antennaDataGivesProtocolSupportedProtocolsAndTemperatureScale() {
        BleSystem system = new BleSystem();
        // Code 0xA1 gives Directed DBALL2, and mask 0x24 gives two supported protocols, Voxx then
        // Directed.
        system.initCommunicationProtocol(antennaData(0xA1, 0x24));
        assertEquals("Directed DBALL2", system.getManufacturer().getManufacturerName() + " " + system.getManufacturer().getCurrentRemoteStarterModel());
        assertEquals(2, system.getSupportedProtocols().size());
        assertEquals("Voxx Directed", system.getSupportedProtocols().get(0).getManufacturerName() + " " + system.getSupportedProtocols().get(1).getManufacturerName());

        AntennaProtocol kept = system.getManufacturer();
        // The reference taken before this call now reports Compustar DC2, so reading a new frame
        // updates that same protocol object.
        system.initCommunicationProtocol(antennaData(0xC2, 0x24));
        assertEquals("Compustar DC2", kept.getManufacturerName() + " " + kept.getCurrentRemoteStarterModel());

        // Code 0xFF clears the manufacturer that the earlier frames set.
        system.initCommunicationProtocol(antennaData(0xFF, 0x24));
        assertNull(system.getManufacturer());
        // A code no protocol has leaves the system without one.
        system.initCommunicationProtocol(antennaData(0x77, 0x24));
        assertNull(system.getManufacturer());

        system.initTemperatureThreshold(antennaData(0xFF, 0));
        assertEquals(0.9375, system.getSensorVoltageSensitivityInverse(), 1e-9);
        assertEquals(-510, system.getTempOffset(), 1e-9);
    }

    @Test
    public void framesCarryTheAccountIdAndTheChosenProtocol() throws Exception {
        VehicleStandIn.Vehicle vehicle = RemoteControlTest.storedVehicle();
        RemoteControlScreenActivity activity = RemoteControlTest.connected();
        activity.findViewById(R.id.lock_doors_button).performClick();
        waitFor(() -> vehicle.doorsLocked);
        // The last six hex digits of the account id are the remote id.
        int id = Integer.parseInt(AuthenticationManager.getInstance().getCurrentUser().getAccountId(), 16);
        // The lock frame holds the remote id in three bytes, high byte first, then command byte
        // 0x30 and five zeros. For example, an account id of 1A2B3C gives 0x1A, 0x2B, 0x3C.
        assertArrayEquals(new byte[]{(byte) (id >> 16), (byte) (id >> 8), (byte) id, 0x30, 0, 0, 0, 0, 0}, vehicle.written.get(vehicle.written.size() - 1));

        AntennaProtocol ads = new AdsTelematicsVoxxProtocol();
        ads.setCurrentRemoteStarterModel("Code Systems");
        AntennaProtocol voxx = new PosseProtocol();
        voxx.setCurrentRemoteStarterModel("Code Systems");
        // Sets up each protocol's frame before its SET_PROTOCOL command, and waits for a frame
        // whose byte 3 is 0xEA before moving on, so the two sends do not overlap.
        for (AntennaProtocol protocol : new AntennaProtocol[]{ads, voxx}) {
            VehicleCommandManager.getInstance().initProtocolFrame(protocol);
            VehicleCommandManager.getInstance().pushCommand(null, new VehicleCommand(VehicleCommand.CommandsTypes.SET_PROTOCOL), VehicleStandIn.COMMANDS);
            waitFor(() -> vehicle.written.get(vehicle.written.size() - 1)[3] == (byte) 0xEA);
        }
        // The vehicle keeps only the last protocol, PosseProtocol, as 0xD0; the checks on the
        // final two frames cover its bytes 5 and 8.
        assertEquals(0xD0, vehicle.protocolCode);
        assertEquals((byte) 0xD1, vehicle.written.get(vehicle.written.size() - 2)[5]);
        assertEquals(0x55, vehicle.written.get(vehicle.written.size() - 1)[8]);
    }

    @Test
    public void commandsWaitTheirTurnAndAnUnansweredOneFails() throws Exception {
        VehicleStandIn.Vehicle vehicle = RemoteControlTest.storedVehicle();
        RemoteControlScreenActivity activity = RemoteControlTest.connected();
        int before = vehicle.written.size();
        activity.findViewById(R.id.lock_doors_button).performClick();
        activity.findViewById(R.id.unlock_doors_button).performClick();
        // The unlock click waits in the queue behind the unanswered lock, so only one frame has
        // been written so far.
        assertEquals(before + 1, vehicle.written.size());
        waitFor(() -> vehicle.written.size() == before + 2 && !vehicle.doorsLocked);
        // The queued unlock goes out once the lock is answered, with command byte 0x31 where lock
        // had 0x30.
        assertEquals(0x31, vehicle.written.get(before + 1)[3]);

        // With answering off, the lock gets no reply and the button turns the failure color.
        vehicle.answering = false;
        View lock = activity.findViewById(R.id.lock_doors_button);
        lock.performClick();
        waitFor(() -> ((ColorDrawable) lock.getBackground()).getColor() == activity.getColor(R.color.tamarilloWithAlpha));
        // A characteristic the vehicle does not offer fails the command instead of blocking.
        Thread send = new Thread(() -> VehicleCommandManager.getInstance().sendCommand(null, new VehicleCommand(VehicleCommand.CommandsTypes.QUERY), "00002a00-0000-1000-8000-00805f9b34fb"));
        // Uses a daemon thread and a five-second join so that a blocked send fails the test
        // instead of hanging it.
        send.setDaemon(true);
        send.start();
        send.join(5000);
        assertFalse(send.isAlive());

        // Bluetooth turned off before the failure's ten seconds are up keeps the button disabled.
        ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().disable();
        // Eleven seconds of main-looper time take the test past the ten-second failure period.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertFalse(lock.isEnabled());
    }
}
