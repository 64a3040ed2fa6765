/*
 * Drives the remote control screen through a vehicle object whose fields the tests set, and checks
 * what the screen shows: voltage, battery colour, engine runtime, alert images and a system
 * notification for an alert that arrives while the screen is stopped.
 * RemoteControlTest.storedVehicle supplies the vehicle and RemoteControlTest.connected supplies a
 * connected screen. Each test changes the vehicle and then waits on a condition instead of
 * asserting at once, because the screen updates some time after a reading. image() lets alerts be
 * compared by resource name.
 */
package app.com.lightwave.connected;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.com.lightwave.connected.models.VehicleCommand;
import app.com.lightwave.connected.ui.activity.RemoteControlScreenActivity;
import app.com.lightwave.connected.utils.VehicleCommandManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.VehicleStandIn;

public class StatusTest extends AppTestCase {

    /**
     * Gives the entry name of the resource the drawable was created from, which Robolectric's
     * shadow records. A view that is not VISIBLE or has no drawable gives null, so a hidden alert
     * and a missing alert compare the same.
     */
    private static String image(ImageView view) {
        return view.getVisibility() == View.VISIBLE && view.getDrawable() != null
                ? view.getResources().getResourceEntryName(shadowOf(view.getDrawable()).getCreatedFromResId()) : null;
    }

    @Test
    public void voltageBatteryAndRuntimeComeFromTheVehicle() throws Exception {
        VehicleStandIn.Vehicle vehicle = RemoteControlTest.storedVehicle();
        vehicle.engineRunning = true;
        // Ten minutes on the uptime clock. The timer may read 00:10:00, or 00:09:xx once a second
        // has passed before it is read, and the wait below accepts both.
        vehicle.runtimeEnd = SystemClock.uptimeMillis() + 600_000;
        RemoteControlScreenActivity activity = RemoteControlTest.connected();
        TextView timer = activity.findViewById(R.id.timer_status_textview);
        waitFor(() -> timer.getText().toString().startsWith("00:09") || timer.getText().toString().equals("00:10:00"));
        assertEquals("12.6", ((TextView) activity.findViewById(R.id.voltage_text_view)).getText().toString());
        // A 12.6 reading is expected to tint the battery icon with the green level colour in
        // SRC_IN mode.
        int green = activity.getColor(R.color.battery_green_level);
        assertEquals(new PorterDuffColorFilter(green, PorterDuff.Mode.SRC_IN), ((ImageView) activity.findViewById(R.id.battery_life_icon)).getColorFilter());

        // The value 110 is expected on screen as 11.0, that is, divided by ten and shown with one
        // decimal place. It is also expected to bring up the low-battery warning image.
        vehicle.voltage = 110;
        // Asks the screen to query temperature and voltage again, so the changed value is read
        // now.
        activity.retrieveVehicleTemperatureVoltageStatus();
        waitFor(() -> "11.0".equals(((TextView) activity.findViewById(R.id.voltage_text_view)).getText().toString()));
        assertEquals("low_batt_e", image(activity.findViewById(R.id.warning_image_view)));

        // An unanswered query gives no reading: N/A, and no alert.
        vehicle.answering = false;
        VehicleCommandManager.getInstance().pushCommand(null, new VehicleCommand(VehicleCommand.CommandsTypes.QUERY), VehicleStandIn.COMMANDS);
        waitFor(() -> "N/A".equals(((TextView) activity.findViewById(R.id.voltage_text_view)).getText().toString()));
        assertEquals(null, image(activity.findViewById(R.id.error_image_view)));
    }

    @Test
    public void vehicleAlertsShowTheirImages() throws Exception {
        VehicleStandIn.Vehicle vehicle = RemoteControlTest.storedVehicle();
        RemoteControlScreenActivity activity = RemoteControlTest.connected();
        ImageView warning = activity.findViewById(R.id.warning_image_view);
        ImageView error = activity.findViewById(R.id.error_image_view);

        // Each report is followed by a wait for its named image. A later report in the same view
        // replaces the earlier image. The first two pairs show in the warning view, the next two
        // in the error view, and the last in an alert dialog.
        vehicle.report(7, 1);
        waitFor(() -> "start_failed_hood_e".equals(image(warning)));
        vehicle.report(10, 4);
        waitFor(() -> "shutdown_generic_e".equals(image(warning)));
        vehicle.report(14, 1);
        waitFor(() -> "alarm_door_e".equals(image(error)));
        vehicle.report(14, 9);
        waitFor(() -> "alarm_detection_e".equals(image(error)));
        vehicle.report(19, 1);
        waitFor(() -> "security_ignition_e".equals(dialogImage(R.id.alert_image_view)));
    }

    @Test
    public void alertInTheBackgroundRaisesANotification() throws Exception {
        VehicleStandIn.Vehicle vehicle = RemoteControlTest.storedVehicle();
        // Built through a controller instead of RemoteControlTest.connected, so the test can pause
        // and stop the screen before the alert arrives.
        ActivityController<RemoteControlScreenActivity> controller = Robolectric.buildActivity(RemoteControlScreenActivity.class).setup();
        waitFor(() -> controller.get().findViewById(R.id.start_engine_button).isEnabled());
        controller.pause().stop();
        vehicle.report(10, 2);
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The count must be exactly one, so a second notification for the same alert fails the
        // test.
        waitFor(() -> shadowOf(notifications).getAllNotifications().size() == 1);
        assertEquals("Engine shut down: hood opened", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText());
    }
}
