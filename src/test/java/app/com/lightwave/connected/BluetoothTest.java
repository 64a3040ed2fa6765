/*
 * Exercises the remote control screen's Bluetooth link. It covers failed connections and their
 * dialog, reconnection after a drop, Bluetooth turned off, switching remotes or vehicles, and
 * recovery after the app's task is removed. Tests set up a vehicle through
 * RemoteControlTest.storedVehicle and RemoteControlTest.connected, then drive the screen or call
 * the GATT callback and services directly. Outcomes are read from the images in the latest dialog,
 * the start engine button's enabled state, SmartControlBluetoothManager's current remote, and the
 * packets VehicleStandIn records as written.
 */
package app.com.lightwave.connected;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;

import app.com.lightwave.connected.models.BleRemote;
import app.com.lightwave.connected.models.BleSystem;
import app.com.lightwave.connected.services.BluetoothKillerService;
import app.com.lightwave.connected.services.bluetooth.SmartControlBluetoothManager;
import app.com.lightwave.connected.services.bluetooth.SystemsListManager;
import app.com.lightwave.connected.ui.activity.RemoteControlScreenActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowDialog;

import standin.VehicleStandIn;

public class BluetoothTest extends AppTestCase {

    /**
     * Reached through BluetoothManager, the same system service the timeout test adds a connected
     * device to.
     */
    private static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    @Test
    public void noAnswerOffersRetrySwitchOrCancel() throws Exception {
        RemoteControlTest.storedVehicle();
        // VehicleStandIn is reset after the vehicle is stored, and the test then expects the
        // screen to end in the connection-failure dialog.
        VehicleStandIn.reset();
        RemoteControlScreenActivity activity = Robolectric.setupActivity(RemoteControlScreenActivity.class);
        waitFor(() -> "ic_ble_connection_fail_connected_e".equals(dialogImage(R.id.alert_image_view)));
        assertEquals("ic_button_retry_connection_e", dialogImage(R.id.alert_button_image_top));
        assertEquals("ic_button_switch_device_e", dialogImage(R.id.alert_button_middle));
        assertEquals("ic_button_cancel_e", dialogImage(R.id.alert_button_image_bottom));
        // The failure dialog leaves the adapter enabled.
        assertTrue(adapter().isEnabled());

        // Retry, now that the vehicle is in range.
        VehicleStandIn.vehicle(RemoteControlTest.ANTENNA).protocolCode = 0xA1;
        // Retry is the top button. Once the vehicle's protocolCode is set to 0xA1, the start
        // engine button becoming enabled marks the new connection.
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_button_image_top).performClick();
        waitFor(() -> activity.findViewById(R.id.start_engine_button).isEnabled());
    }

    @Test
    public void droppedConnectionIsMadeAgain() throws Exception {
        RemoteControlTest.storedVehicle();
        RemoteControlScreenActivity activity = RemoteControlTest.connected();
        // This is the GATT object the manager holds, so the callback below reaches the app's own
        // connection handling.
        BluetoothGatt gatt = SmartControlBluetoothManager.getInstance().getBluetoothGatt();
        ((ShadowBluetoothGatt) Shadow.extract(gatt)).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        // The disconnect is delivered on the test thread, so the button must already be disabled
        // before any looper turn.
        assertFalse(activity.findViewById(R.id.start_engine_button).isEnabled());
        waitFor(() -> activity.findViewById(R.id.start_engine_button).isEnabled());
        // dialogImage may give null here, and that passes too; only the failure image is ruled
        // out.
        assertNotEquals("ic_ble_connection_fail_connected_e", dialogImage(R.id.alert_image_view));
    }

    @Test
    public void timeoutBesideAnotherConnectedDeviceOnlyReportsIt() throws Exception {
        RemoteControlTest.storedVehicle();
        VehicleStandIn.reset();
        BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
        // A second GATT device reported as connected is what this test adds to the plain timeout
        // case.
        shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, adapter().getRemoteDevice("11:22:33:44:55:66"));
        Robolectric.setupActivity(RemoteControlScreenActivity.class);
        waitFor(() -> "ic_ble_connection_fail_connected_e".equals(dialogImage(R.id.alert_image_view)));
        // Waits for at least one broadcast, then checks that none carries STATE_OFF (10). A
        // broadcast without the extra reads as 0 and so passes.
        waitFor(() -> false == shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            assertFalse(sent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0) == BluetoothAdapter.STATE_OFF);
        }
    }

    @Test
    public void anotherVehicleIsReachedThroughItsOwnRemote() throws Exception {
        RemoteControlTest.storedVehicle();
        VehicleStandIn.reset();
        Robolectric.setupActivity(RemoteControlScreenActivity.class);
        waitFor(() -> "ic_ble_connection_fail_connected_e".equals(dialogImage(R.id.alert_image_view)));

        // The second vehicle and its remote are registered on VehicleStandIn and in
        // SystemsListManager alike, so the app can find the remote to connect through.
        VehicleStandIn.vehicle("AA:BB:CC:DD:EE:02").addRemote("AA:BB:CC:DD:EE:78");
        BleSystem other = new BleSystem("AA:BB:CC:DD:EE:02");
        other.addBleRemote(new BleRemote("AA:BB:CC:DD:EE:78"));
        other.setAskedToAddRemotes(true);
        SystemsListManager.getInstance().addSystem(RuntimeEnvironment.getApplication(), other);
        // The new system is passed as the system extra, and the wait below checks that the
        // connection uses that system's remote.
        Robolectric.buildActivity(RemoteControlScreenActivity.class, new Intent().putExtra("system", other)).setup();
        waitFor(() -> SmartControlBluetoothManager.getInstance().getCurrentRemote() != null
                && "AA:BB:CC:DD:EE:78".equals(SmartControlBluetoothManager.getInstance().getCurrentRemote().getMacAddress()));
    }

    @Test
    public void bluetoothOffAsksToEnableIt() throws Exception {
        RemoteControlTest.storedVehicle();
        adapter().disable();
        RemoteControlScreenActivity activity = Robolectric.setupActivity(RemoteControlScreenActivity.class);
        assertFalse(activity.findViewById(R.id.start_engine_button).isEnabled());
        activity.findViewById(R.id.bluetooth_icon).performClick();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());

        adapter().enable();
        waitFor(() -> activity.findViewById(R.id.start_engine_button).isEnabled());
    }

    @Test
    public void deviceSwitcherConnectsToAnotherRemote() throws Exception {
        VehicleStandIn.Vehicle vehicle = RemoteControlTest.storedVehicle();
        // The extra remote must exist on the vehicle and in the stored system, and updateSystem
        // saves the changed system before the screen is built.
        vehicle.addRemote("AA:BB:CC:DD:EE:77");
        BleSystem system = SystemsListManager.getInstance().getSystemsList(RuntimeEnvironment.getApplication()).get(0);
        system.addBleRemote(new BleRemote("AA:BB:CC:DD:EE:77"));
        system.setAskedToAddRemotes(true);
        SystemsListManager.getInstance().updateSystem(RuntimeEnvironment.getApplication(), system);
        RemoteControlScreenActivity activity = RemoteControlTest.connected();

        activity.findViewById(R.id.bluetooth_icon).performClick();
        android.app.Dialog switcher = ShadowDialog.getLatestDialog();
        android.widget.ListView remotes = switcher.findViewById(R.id.alert_remotes_list);
        // populateItems lays out the list's rows so getChildAt can return them; row 1 must be the
        // added remote.
        shadowOf(remotes).populateItems();
        assertEquals(2, remotes.getAdapter().getCount());
        android.view.View remoteRow = remotes.getChildAt(1);
        assertEquals("AA:BB:CC:DD:EE:77", ((android.widget.TextView) remoteRow.findViewById(R.id.remote_mac_address)).getText().toString());
        remoteRow.findViewById(R.id.remote_connection_button).performClick();

        waitFor(() -> SmartControlBluetoothManager.getInstance().getCurrentRemote() != null
                && "AA:BB:CC:DD:EE:77".equals(SmartControlBluetoothManager.getInstance().getCurrentRemote().getMacAddress()));
        ImageView icon = activity.findViewById(R.id.bluetooth_icon);
        // The connected-remote icon, and then the lock command reaching the vehicle, show that the
        // switched remote carries commands.
        waitFor(() -> shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.ic_connected_remote_icon);
        activity.findViewById(R.id.lock_doors_button).performClick();
        waitFor(() -> vehicle.doorsLocked);
    }

    @Test
    public void appKilledWhileChangingProtocolResendsItAndWarnsAtTheNextConnection() throws Exception {
        VehicleStandIn.Vehicle vehicle = RemoteControlTest.storedVehicle();
        RemoteControlScreenActivity activity = RemoteControlTest.connected();
        // The flags are written straight into the screen's preferences; the service below must
        // clear changingProtocol.
        activity.getSharedPreferencesEditor().putBoolean("changingProtocol", true).putBoolean("deviceSwitcherDialog", true).commit();

        BluetoothKillerService service = Robolectric.setupService(BluetoothKillerService.class);
        service.onTaskRemoved(new Intent());
        // The last packet written to the vehicle must hold 0xEA at index 3.
        assertEquals((byte) 0xEA, vehicle.written.get(vehicle.written.size() - 1)[3]);
        assertTrue(activity.getSharedPreferences().getBoolean("appKilled", false));
        assertFalse(activity.getSharedPreferences().contains("changingProtocol"));

        // Still connected and the tutorial turned off: only the warning's own button can close it.
        RemoteControlScreenActivity next = Robolectric.setupActivity(RemoteControlScreenActivity.class);
        waitFor(() -> "app_killed_warning_e".equals(dialogImage(R.id.alert_image_view)));
        // The bottom button closes the warning. After that the connection completes, the dialog is
        // hidden and appKilled is cleared.
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_button_image_bottom).performClick();
        waitFor(() -> next.findViewById(R.id.start_engine_button).isEnabled());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(next.getSharedPreferences().getBoolean("appKilled", false));
    }
}
