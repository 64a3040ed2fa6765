/*
 * Checks that a PIN is created, changed and removed through PinManagementActivity and the
 * UserPinActivity screens it starts, reading each result from the app's own preferences file. Also
 * checks that a stored PIN is asked for before a car command is sent, and is not asked for again
 * right after. Digits are typed by clicking the views that show them, and each UserPinActivity is
 * built from the intent its caller started.
 */
package app.com.lightwave.connected;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import app.com.lightwave.connected.ui.activity.PinManagementActivity;
import app.com.lightwave.connected.ui.activity.RemoteControlScreenActivity;
import app.com.lightwave.connected.ui.activity.UserPinActivity;

import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.VehicleStandIn;

public class PinTest extends AppTestCase {

    /**
     * Uses the same preferences file and keys the app writes, so the assertions see what the PIN
     * screens saved.
     */
    private static SharedPreferences pins() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("smart_control_pin", Context.MODE_PRIVATE);
    }

    /**
     * Makes one click per character on the view found by that digit's text, so "1234" makes four
     * clicks.
     */
    private static void enter(Activity activity, String pin) {
        for (char digit : pin.toCharArray()) {
            find(activity.getWindow().getDecorView(), String.valueOf(digit)).performClick();
        }
    }

    private static UserPinActivity pinScreen(Intent intent) {
        return Robolectric.buildActivity(UserPinActivity.class, intent).setup().get();
    }

    @Test
    public void pinIsCreatedModifiedAndRemoved() throws Exception {
        logIn();
        PinManagementActivity management = Robolectric.setupActivity(PinManagementActivity.class);
        management.findViewById(R.id.set_pin_linear_layout).performClick();
        UserPinActivity create = pinScreen(shadowOf(management).getNextStartedActivity());
        enter(create, "1234");
        // A wrong confirmation sends the screen back to the confirm step, not to the first entry,
        // so the next four digits only confirm.
        assertTrue(shows(create, "Confirm the PIN"));
        enter(create, "1243");
        waitFor(() -> shows(create, "The PINs do not match."));
        assertTrue(shows(create, "Confirm the PIN"));
        enter(create, "1234");
        assertTrue(create.isFinishing());
        assertEquals("1234", pins().getString("userPin", null));

        management = Robolectric.setupActivity(PinManagementActivity.class);
        assertTrue(management.findViewById(R.id.modify_pin_linear_layout).isShown());
        management.findViewById(R.id.modify_pin_linear_layout).performClick();
        UserPinActivity modify = pinScreen(shadowOf(management).getNextStartedActivity());
        // Modifying asks for the current PIN first: 9999 is rejected and 1234 passes, then 5678 is
        // typed twice, once as the new PIN and once as its confirmation.
        enter(modify, "9999");
        waitFor(() -> shows(modify, "Invalid PIN."));
        enter(modify, "1234");
        enter(modify, "5678");
        enter(modify, "5678");
        assertTrue(modify.isFinishing());
        assertEquals("5678", pins().getString("userPin", null));

        // Reuses the management screen from the modify step; removal deletes the key rather than
        // storing an empty value.
        management.findViewById(R.id.remove_pin_linear_layout).performClick();
        UserPinActivity remove = pinScreen(shadowOf(management).getNextStartedActivity());
        enter(remove, "5678");
        assertTrue(remove.isFinishing());
        assertFalse(pins().contains("userPin"));
    }

    @Test
    public void pinIsAskedBeforeTheCarIsControlled() throws Exception {
        // A zone whose short name only the PIN date's own pattern reads back.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
        try {
            pinIsAskedInTheZone();
        } finally {
            // Restores the default zone even when the test fails, because the setting applies to
            // the whole JVM and would leak into later tests.
            TimeZone.setDefault(zone);
        }
    }

    private void pinIsAskedInTheZone() throws Exception {
        VehicleStandIn.Vehicle vehicle = RemoteControlTest.storedVehicle();
        // Writes the last PIN date two minutes back (120,000 ms) in Date.toString form, and commit
        // stores it before the screen starts.
        pins().edit().putString("userPin", "2468").putString("lastPinDate", new Date(System.currentTimeMillis() - 120_000).toString()).commit();
        RemoteControlScreenActivity remote = RemoteControlTest.connected();
        remote.findViewById(R.id.lock_doors_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(remote).peekNextStartedActivityForResult() != null);
        Intent ask = shadowOf(remote).getNextStartedActivityForResult().intent;
        assertEquals(PinManagementActivity.ActionPin.ENTER_PIN.toString(), ask.getAction());
        // The lock command is held back until the PIN is entered.
        assertFalse(vehicle.doorsLocked);

        UserPinActivity enterPin = pinScreen(ask);
        enter(enterPin, "1111");
        waitFor(() -> shows(enterPin, "The PINs do not match."));
        enter(enterPin, "2468");
        assertTrue(enterPin.isFinishing());

        // Clears the started-activity queue so that the check below sees only what the second
        // click starts.
        forgetStartedActivities(remote);
        remote.findViewById(R.id.lock_doors_button).performClick();
        waitFor(() -> vehicle.doorsLocked);
        // Right after a correct PIN, the same command locks the doors without asking again.
        assertNull(shadowOf(remote).getNextStartedActivityForResult());
    }
}
