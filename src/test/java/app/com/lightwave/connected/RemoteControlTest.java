/*
 * Holds the setup the other screen tests share. storedVehicle prepares a logged-in user,
 * Bluetooth, the location permission and one stored system, matched to a vehicle by a shared
 * antenna address. connected opens the remote control screen and waits until it is connected, and
 * every caller runs storedVehicle first. The tests in this file then check the connection icon,
 * the button colors and status texts that follow each vehicle reply, and the outside temperature
 * in either unit.
 */
package app.com.lightwave.connected;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.widget.ImageView;

import app.com.lightwave.connected.models.BleSystem;
import app.com.lightwave.connected.services.bluetooth.SystemsListManager;
import app.com.lightwave.connected.ui.VehicleCommandButton;
import app.com.lightwave.connected.ui.activity.RemoteControlScreenActivity;
import app.com.lightwave.connected.utils.AlertDialogHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.VehicleStandIn;

public class RemoteControlTest extends AppTestCase {

    /**
     * The stored BleSystem and the vehicle lookup both use this address, which is how the screen's
     * system is matched to the recorded vehicle.
     */
    static final String ANTENNA = "AA:BB:CC:DD:EE:01";

    /** A logged-in user with one stored vehicle whose antenna is in range and set up. */
    static VehicleStandIn.Vehicle storedVehicle() throws Exception {
        logIn();
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().enable();
        SystemsListManager.getInstance().addSystem(app, new BleSystem(ANTENNA));
        VehicleStandIn.Vehicle vehicle = VehicleStandIn.vehicle(ANTENNA);
        // Code 0xA1 is a known protocol, so the screen connects without the protocol selection
        // that InstallerModeTest triggers with 0xFF.
        vehicle.protocolCode = 0xA1;
        return vehicle;
    }

    static RemoteControlScreenActivity connected() throws Exception {
        RemoteControlScreenActivity activity = Robolectric.setupActivity(RemoteControlScreenActivity.class);
        VehicleCommandButton start = activity.findViewById(R.id.start_engine_button);
        // The start button turning enabled marks a finished connection; any dialog is then closed
        // so that clicks reach the screen.
        waitFor(start::isEnabled);
        AlertDialogHelper.dismiss();
        return activity;
    }

    @Test
    public void connectsToTheAntennaAndEnablesTheButtons() throws Exception {
        storedVehicle();
        RemoteControlScreenActivity activity = connected();
        ImageView icon = activity.findViewById(R.id.bluetooth_icon);
        assertEquals(R.drawable.ic_connected_antenna_icon, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertTrue(activity.findViewById(R.id.lock_doors_button).isEnabled());
    }

    private static int background(android.view.View button) {
        return ((android.graphics.drawable.ColorDrawable) button.getBackground()).getColor();
    }

    private static int color(int id) {
        return RuntimeEnvironment.getApplication().getColor(id);
    }

    @Test
    public void commandsFollowTheVehicleReplies() throws Exception {
        VehicleStandIn.Vehicle vehicle = storedVehicle();
        RemoteControlScreenActivity activity = connected();
        android.view.View lock = activity.findViewById(R.id.lock_doors_button);
        android.widget.TextView doors = activity.findViewById(R.id.doors_status_textview);
        android.widget.TextView timer = activity.findViewById(R.id.timer_status_textview);

        lock.performClick();
        // Right after the click the button shows the forest green, and it changes to the apple
        // green once the vehicle answers.
        assertEquals(color(R.color.greenForestWithAlpha), background(lock));
        waitFor(() -> background(lock) == color(R.color.greenAppleWithAlpha));
        assertTrue(vehicle.doorsLocked);
        assertEquals("Doors locked", doors.getText().toString());

        android.view.View unlock = activity.findViewById(R.id.unlock_doors_button);
        unlock.performClick();
        waitFor(() -> "Doors unlocked".equals(doors.getText().toString()));
        assertEquals(color(R.color.greenAppleWithAlpha), background(unlock));

        activity.findViewById(R.id.start_engine_button).performClick();
        // Either text passes, because a second of the fifteen-minute run time may tick away before
        // the check.
        waitFor(() -> "00:15:00".equals(timer.getText().toString()) || timer.getText().toString().startsWith("00:14"));
        assertTrue(vehicle.engineRunning);
        assertEquals(color(R.color.greenAppleWithAlpha), background(activity.findViewById(R.id.start_engine_button)));

        activity.findViewById(R.id.stop_engine_button).performClick();
        // Stopping the engine sets the timer back to dashes.
        waitFor(() -> "--:--".equals(timer.getText().toString()));
        assertTrue(!vehicle.engineRunning);
        assertEquals(color(R.color.greenAppleWithAlpha), background(activity.findViewById(R.id.stop_engine_button)));
    }

    /**
     * The fr-rCA qualifier gives a Canadian French locale, and under it the screen shows Celsius
     * first.
     */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "fr-rCA")
    public void outsideTemperatureOfTheLastKnownLocationInTheChosenUnit() throws Exception {
        storedVehicle();
        android.location.LocationManager locations = (android.location.LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        android.location.Location montreal = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        montreal.setLatitude(45.5);
        montreal.setLongitude(-73.6);
        // The temperature is looked up for this last known location.
        shadowOf(locations).simulateLocation(montreal);

        RemoteControlScreenActivity celsius = Robolectric.setupActivity(RemoteControlScreenActivity.class);
        waitFor(() -> "-5°C".equals(((android.widget.TextView) celsius.findViewById(R.id.temperature_text_view)).getText().toString()));

        // Writes the unit to preferences and builds a new screen to read it; -5°C then shows as
        // 23°F, since -5 × 9/5 + 32 = 23.
        celsius.getSharedPreferencesEditor().putString("TemperatureUnit", "Fahrenheit").commit();
        RemoteControlScreenActivity fahrenheit = Robolectric.setupActivity(RemoteControlScreenActivity.class);
        waitFor(() -> "23°F".equals(((android.widget.TextView) fahrenheit.findViewById(R.id.temperature_text_view)).getText().toString()));
    }
}
