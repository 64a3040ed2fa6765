/*
 * Checks the car settings screen and the setup of an auxiliary button for a connected vehicle. The
 * first test edits the name, unit, start sound and volume, saves through the menu, and follows the
 * returned result to VehicleConfigurationActivity and back. The second test configures the first
 * auxiliary button through AuxiliaryPickerActivity and sends its command from the remote control
 * screen. Results are passed between screens by hand with receiveResult, each time with the intent
 * the caller started.
 */
package app.com.lightwave.connected;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import app.com.lightwave.connected.models.AuxConfiguration;
import app.com.lightwave.connected.models.BleSystem;
import app.com.lightwave.connected.services.bluetooth.SystemsListManager;
import app.com.lightwave.connected.ui.VehicleCommandButton;
import app.com.lightwave.connected.ui.activity.AuxiliaryPickerActivity;
import app.com.lightwave.connected.ui.activity.CarControlActivity;
import app.com.lightwave.connected.ui.activity.RemoteControlScreenActivity;
import app.com.lightwave.connected.ui.activity.VehicleConfigurationActivity;

import java.lang.reflect.Method;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import fr.castorflex.android.verticalviewpager.VerticalViewPager;
import standin.VehicleStandIn;

public class SettingsTest extends AppTestCase {

    /**
     * Returns the first system in the stored list, which storedVehicle filled with the system
     * these tests use.
     */
    private static BleSystem storedSystem() {
        return SystemsListManager.getInstance().getSystemsList(RuntimeEnvironment.getApplication()).get(0);
    }

    @Test
    public void carSettingsAreSavedThenTheConfigurationScreenLeadsBack() throws Exception {
        RemoteControlTest.storedVehicle();
        RemoteControlScreenActivity remote = RemoteControlTest.connected();
        assertTrue(shadowOf(remote).clickMenuItem(R.id.action_car_settings));
        // Keeps the settings intent, because the remote screen's result at the end is matched to
        // it.
        Intent settings = shadowOf(remote).getNextStartedActivity();
        CarControlActivity car = Robolectric.buildActivity(CarControlActivity.class, settings).setup().get();

        // A positive width shows that the name field was laid out and visible.
        assertTrue(car.findViewById(R.id.car_name_edit_text).getWidth() > 0);
        ((EditText) car.findViewById(R.id.car_name_edit_text)).setText("Family car");
        car.findViewById(R.id.radio_fahrenheit).performClick();
        car.findViewById(R.id.start_sound_switch).performClick();
        SeekBar volume = car.findViewById(R.id.volume_control_seekbar);
        volume.setProgress(30);
        // setProgress alone does not count as a finished drag. Calling SeekBar's package-private
        // onStopTrackingTouch informs the listener the way releasing the thumb would, and progress
        // 30 is then stored as 0.3f.
        Method stopTracking = SeekBar.class.getDeclaredMethod("onStopTrackingTouch");
        stopTracking.setAccessible(true);
        stopTracking.invoke(volume);
        // Saving writes the name to the stored system and writes the unit, start sound and volume
        // to the screen's preferences, then finishes the screen.
        assertTrue(shadowOf(car).clickMenuItem(R.id.save_car_control));

        assertEquals("Family car", storedSystem().getName());
        assertEquals("Fahrenheit", car.getSharedPreferences().getString("TemperatureUnit", null));
        assertTrue(car.getSharedPreferences().getBoolean("realEngineSound", false));
        assertEquals(0.3f, car.getSharedPreferences().getFloat("volumeControl", 0), 0.001);
        assertTrue(car.isFinishing());

        shadowOf(remote).receiveResult(settings, shadowOf(car).getResultCode(), shadowOf(car).getResultIntent());
        // Giving the car screen's result to the remote screen makes it start
        // VehicleConfigurationActivity.
        Intent configuration = shadowOf(remote).getNextStartedActivity();
        assertEquals(VehicleConfigurationActivity.class.getName(), configuration.getComponent().getClassName());
        VehicleConfigurationActivity activity = Robolectric.buildActivity(VehicleConfigurationActivity.class, configuration).setup().get();
        activity.findViewById(R.id.car_control_table_row).performClick();
        Intent back = shadowOf(activity).getNextStartedActivity();
        assertEquals(CarControlActivity.class.getName(), back.getComponent().getClassName());
        // The intent back to the car screen carries the renamed system under the "system" extra.
        assertEquals("Family car", ((BleSystem) back.getSerializableExtra("system")).getName());
    }

    @Test
    public void auxiliaryButtonIsConfiguredThenShownAndSendsItsCommand() throws Exception {
        VehicleStandIn.Vehicle vehicle = RemoteControlTest.storedVehicle();
        Intent settings = new Intent(RuntimeEnvironment.getApplication(), CarControlActivity.class).putExtra("system", storedSystem());
        ActivityController<CarControlActivity> carScreen = Robolectric.buildActivity(CarControlActivity.class, settings).setup();
        CarControlActivity car = carScreen.get();
        // The protocol row waits for the antenna, and opens once it is connected.
        assertFalse(car.findViewById(R.id.device_protocol_table_row).isEnabled());
        RemoteControlTest.connected();
        // Pausing and resuming makes the screen check the connection again, which enables the
        // protocol row.
        carScreen.pause().resume();
        assertTrue(car.findViewById(R.id.device_protocol_table_row).isEnabled());
        car.findViewById(R.id.first_aux_table_row).performClick();
        Intent pickerIntent = shadowOf(car).getNextStartedActivity();
        assertEquals(AuxiliaryPickerActivity.class.getName(), pickerIntent.getComponent().getClassName());

        // Turned, the picker still shows its labels.
        AuxiliaryPickerActivity turned = Robolectric.buildActivity(AuxiliaryPickerActivity.class, pickerIntent).setup().recreate().get();
        assertFalse(((TextView) turned.findViewById(R.id.aux_command)).getText().toString().isEmpty());
        AuxiliaryPickerActivity picker = Robolectric.buildActivity(AuxiliaryPickerActivity.class, pickerIntent).setup().get();
        ((VerticalViewPager) picker.findViewById(R.id.vertical_view_pager)).setCurrentItem(9);
        ((NumberPicker) picker.findViewById(R.id.aux_command_picker)).setValue(1);
        // With page 9 and command value 1 chosen, validating gives the defrost aux on AUX 2 at
        // position 0.
        picker.findViewById(R.id.validate_aux_config_button).performClick();
        // The car screen stores the aux configuration when it receives the picker's result.
        shadowOf(car).receiveResult(pickerIntent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        AuxConfiguration aux = storedSystem().getAuxConfigurations().get(0);
        assertEquals("config_aux_defrost AUX 2 0", aux.getAuxName() + " " + aux.getAuxCommand() + " " + aux.getPosition());

        // A new remote screen shows the configured aux as its first aux button, and clicking it
        // writes command byte 0x3A.
        RemoteControlScreenActivity remote = RemoteControlTest.connected();
        VehicleCommandButton first = remote.findViewById(R.id.first_aux_button);
        assertEquals("Defrost", first.getName());
        first.performClick();
        waitFor(() -> ((ColorDrawable) first.getBackground()).getColor() == remote.getColor(R.color.greenAppleWithAlpha));
        assertEquals(0x3A, vehicle.written.get(vehicle.written.size() - 1)[3]);
    }
}
