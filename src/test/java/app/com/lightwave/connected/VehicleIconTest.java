/*
 * Walks the vehicle picture editor from start to finish. The settings screen opens the editor, the
 * year and trim pickers are turned, and once the colour pager shows, the update button closes the
 * editor with a result. That result is handed back to settings, which shows the downloaded picture
 * and its colour name. Saving writes the picture file, stores its URL and make with the system,
 * and lets a fresh remote control screen show the same picture. Reopening the editor keeps the
 * saved trim. Native graphics mode decodes real pictures, which lets the tests check bitmap
 * widths.
 */
package app.com.lightwave.connected;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TableRow;

import app.com.lightwave.connected.models.BleSystem;
import app.com.lightwave.connected.services.bluetooth.SystemsListManager;
import app.com.lightwave.connected.ui.activity.CarControlActivity;
import app.com.lightwave.connected.ui.activity.RemoteControlScreenActivity;
import app.com.lightwave.connected.ui.activity.VehicleIconActivity;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Pictures are decoded from their files as on a device. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VehicleIconTest extends AppTestCase {

    /** Turns the picker to the value as a user's scroll does, telling its listener. */
    private static void pick(NumberPicker picker, String value) throws Exception {
        // The public setValue does not tell the change listener, so the private method is called
        // with its notify flag set to true.
        Method set = NumberPicker.class.getDeclaredMethod("setValueInternal", int.class, boolean.class);
        set.setAccessible(true);
        // The position in the displayed values is used as the picker value, which matches only
        // when the picker's minimum is 0. Callers first wait until offers() finds the value;
        // otherwise the index would be -1.
        set.invoke(picker, Arrays.asList(picker.getDisplayedValues()).indexOf(value), true);
    }

    private static boolean offers(Activity activity, int picker, String value) {
        // Displayed values stay null until the editor fills the picker, and offers() then answers
        // false.
        String[] values = ((NumberPicker) activity.findViewById(picker)).getDisplayedValues();
        return values != null && Arrays.asList(values).contains(value);
    }

    @Test
    public void chosenColourImageIsDownloadedSavedAndShown() throws Exception {
        RemoteControlTest.storedVehicle();
        // The first stored system is the one storedVehicle put in place, and it is passed to
        // settings as the "system" extra.
        BleSystem system = SystemsListManager.getInstance().getSystemsList(RuntimeEnvironment.getApplication()).get(0);
        Intent settings = new Intent(RuntimeEnvironment.getApplication(), CarControlActivity.class).putExtra("system", system);
        CarControlActivity carControl = Robolectric.buildActivity(CarControlActivity.class, settings).setup().get();
        carControl.findViewById(R.id.vehicle_icon_table_row).performClick();
        // Clicking the icon row starts the editor. The intent it used is captured here so each
        // editor below is built from it, as if settings had opened it.
        Intent iconIntent = shadowOf(carControl).getNextStartedActivity();

        // A trim the service has no colours for still saves.
        VehicleIconActivity bare = Robolectric.buildActivity(VehicleIconActivity.class, iconIntent).setup().get();
        pick(bare.findViewById(R.id.vehicle_year_number_picker), "2025");
        // In this run only the trim is awaited before picking, with no wait on the make.
        waitFor(() -> offers(bare, R.id.vehicle_trim_number_picker, "Shell"));
        pick(bare.findViewById(R.id.vehicle_trim_number_picker), "Shell");
        waitFor(() -> ((android.view.View) bare.findViewById(R.id.vehicle_color_vertical_pager)).getVisibility() == android.view.View.VISIBLE);
        bare.findViewById(R.id.update_vehicle_icon_button).performClick();
        // The editor finishes even though this trim offers no colours.
        assertTrue(bare.isFinishing());

        VehicleIconActivity icon = Robolectric.buildActivity(VehicleIconActivity.class, iconIntent).setup().get();
        pick(icon.findViewById(R.id.vehicle_year_number_picker), "2025");
        waitFor(() -> offers(icon, R.id.vehicle_make_number_picker, "Acme") && offers(icon, R.id.vehicle_trim_number_picker, "Base"));
        pick(icon.findViewById(R.id.vehicle_trim_number_picker), "Base");
        waitFor(() -> ((android.view.View) icon.findViewById(R.id.vehicle_color_vertical_pager)).getVisibility() == android.view.View.VISIBLE);
        icon.findViewById(R.id.update_vehicle_icon_button).performClick();
        assertTrue(icon.isFinishing());

        // Only the second editor's result intent is fed back to settings as its activity result,
        // so the first editor's choice is never applied.
        shadowOf(carControl).receiveResult(iconIntent, Activity.RESULT_OK, shadowOf(icon).getResultIntent());
        ImageView vehicleImage = (ImageView) ((TableRow) carControl.findViewById(R.id.vehicle_icon_table_row)).getChildAt(0);
        // The row holds the picture as its first child and the colour name as its second. The wait
        // ends once a decoded bitmap 600 pixels wide is shown.
        waitFor(() -> vehicleImage.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) vehicleImage.getDrawable()).getBitmap().getWidth() == 600);
        assertEquals("Silver", ((android.widget.TextView) ((TableRow) carControl.findViewById(R.id.vehicle_icon_table_row)).getChildAt(1)).getText().toString());

        shadowOf(carControl).clickMenuItem(R.id.save_car_control);
        // The saved file name equals the last path segment of the image URL asserted below.
        assertTrue(new File(carControl.getExternalFilesDir(null), "1001-silver.jpg").exists());
        BleSystem saved = SystemsListManager.getInstance().getSystemsList(carControl).get(0);
        assertEquals("http://vehicle-list.example/images/1001-silver.jpg", saved.getImageUrl());
        assertNotNull(saved.getMake());
        // A newly started remote control screen reads the saved system and is expected to show the
        // same 600-pixel picture.
        ImageView remoteImage = Robolectric.setupActivity(RemoteControlScreenActivity.class).findViewById(R.id.vehicle_image);
        assertEquals(600, ((BitmapDrawable) remoteImage.getDrawable()).getBitmap().getWidth());

        // Opened again, the editor keeps the saved trim and shows its colours.
        VehicleIconActivity reopened = Robolectric.buildActivity(VehicleIconActivity.class, new Intent(carControl, VehicleIconActivity.class).putExtra("system", saved)).setup().get();
        waitFor(() -> ((android.view.View) reopened.findViewById(R.id.vehicle_color_vertical_pager)).getVisibility() == android.view.View.VISIBLE);
        NumberPicker trim = reopened.findViewById(R.id.vehicle_trim_number_picker);
        // The picker value indexes the displayed values, so the trim shown is read back as a
        // string.
        assertEquals("Base", trim.getDisplayedValues()[trim.getValue()]);

        // With no active network, an editor is set up, paused and stopped, and the test passes if
        // none of these steps throws.
        shadowOf((ConnectivityManager) carControl.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Robolectric.buildActivity(VehicleIconActivity.class, iconIntent).setup().pause().stop();
    }
}
