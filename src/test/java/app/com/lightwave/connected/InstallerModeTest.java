/*
 * Drives what happens when the stored vehicle has no protocol: the remote control screen starts
 * StarterModelSelectionActivity for a result, and that screen's warning dialogs lead to an
 * installer manual web view while its manufacturer and model pickers send and store a protocol.
 * The result is then handed back to the remote control screen, which shows the installer mode
 * timer, a red toolbar and one chat head. That chat head's exit dialog removes the system and
 * stops the timer. In both tests the selection screen is built from the intent that the remote
 * screen started.
 */
package app.com.lightwave.connected;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import app.com.lightwave.connected.models.BleSystem;
import app.com.lightwave.connected.services.bluetooth.SystemsListManager;
import app.com.lightwave.connected.ui.activity.RemoteControlScreenActivity;
import app.com.lightwave.connected.ui.activity.StarterModelSelectionActivity;
import app.com.lightwave.connected.ui.activity.SystemsListActivity;
import app.com.lightwave.connected.utils.AlertDialogHelper;
import app.com.lightwave.connected.utils.InstallerModeTimerManager;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.VehicleStandIn;

public class InstallerModeTest extends AppTestCase {

    /**
     * Calls NumberPicker's private setValueInternal with notify set to true, because the public
     * setValue does not notify the value-change listener and the screen would not react to the
     * choice. The index is the label's position among the displayed values, so "Directed" is index
     * 1 in the manufacturer list checked below.
     */
    private static void pick(NumberPicker picker, String value) throws Exception {
        Method set = NumberPicker.class.getDeclaredMethod("setValueInternal", int.class, boolean.class);
        set.setAccessible(true);
        set.invoke(picker, Arrays.asList(picker.getDisplayedValues()).indexOf(value), true);
    }

    /** Connects to an antenna with no protocol set: the remote control screen asks for one. */
    private static Intent protocolSelection(ActivityController<RemoteControlScreenActivity> remote) throws Exception {
        // Waits until the remote screen starts an activity for a result, then takes that intent
        // off the queue so that later checks see only newer starts.
        waitFor(() -> shadowOf(remote.get()).peekNextStartedActivityForResult() != null);
        Intent selection = shadowOf(remote.get()).getNextStartedActivityForResult().intent;
        assertEquals(StarterModelSelectionActivity.class.getName(), selection.getComponent().getClassName());
        return selection;
    }

    @Test
    public void warningsOfferTheInstallerManual() throws Exception {
        // Code 0xFF leaves a system without a manufacturer (see ProtocolTest), and that sends the
        // remote screen to protocol selection.
        RemoteControlTest.storedVehicle().protocolCode = 0xFF;
        Intent selection = protocolSelection(Robolectric.buildActivity(RemoteControlScreenActivity.class).setup());
        StarterModelSelectionActivity activity = Robolectric.buildActivity(StarterModelSelectionActivity.class, selection).setup().get();
        // Each press of the middle image button moves the warning dialog on one step, and the top
        // button of the last step opens the manual.
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_button_image).performClick();
        assertEquals("reset_protocol_e", dialogImage(R.id.alert_image_view));
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_button_image).performClick();
        assertEquals("installer_manual_e", dialogImage(R.id.alert_image_view));
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_button_image_top).performClick();
        waitFor(() -> activity.findViewById(R.id.installer_manual_web_view) != null);
        assertEquals("http://www.remote-service.example/installer-manual",
                shadowOf((android.webkit.WebView) activity.findViewById(R.id.installer_manual_web_view)).getLastLoadedUrl());
    }

    @Test
    public void protocolIsChosenSentKeptAndInstallerModeLeft() throws Exception {
        VehicleStandIn.Vehicle vehicle = RemoteControlTest.storedVehicle();
        vehicle.protocolCode = 0xFF;
        ActivityController<RemoteControlScreenActivity> remote = Robolectric.buildActivity(RemoteControlScreenActivity.class).setup();
        Intent selection = protocolSelection(remote);

        StarterModelSelectionActivity activity = Robolectric.buildActivity(StarterModelSelectionActivity.class, selection).setup().get();
        // The selection screen opens on the enter-installer-mode warning, which is dismissed
        // before the pickers are touched.
        assertEquals("enter_installer_mode_e", dialogImage(R.id.alert_image_view));
        AlertDialogHelper.dismiss();
        waitFor(() -> activity.findViewById(R.id.confirm_button).isEnabled());
        NumberPicker manufacturers = activity.findViewById(R.id.manufacturer_picker);
        assertEquals("[Compustar, Directed, Fortin, Voxx, iDatalink]", Arrays.toString(manufacturers.getDisplayedValues()));
        pick(manufacturers, "Directed");
        pick(activity.findViewById(R.id.model_picker), "DBALL2");
        activity.findViewById(R.id.confirm_button).performClick();
        waitFor(activity::isFinishing);
        // Confirming wrote code 0xA1 to the vehicle (the code ProtocolTest reads back as Directed
        // DBALL2), started the installer mode timer, and stored the model with the first-time
        // installer mode.
        assertEquals(0xA1, vehicle.protocolCode);
        assertFalse(InstallerModeTimerManager.getInstance().isTimerStopped());
        BleSystem stored = SystemsListManager.getInstance().getSystemsList(activity).get(0);
        assertEquals("DBALL2", stored.getManufacturer().getCurrentRemoteStarterModel());
        assertEquals(BleSystem.SYSTEM_MODES.INSTALLER_FIRST_TIME, stored.getCurrentMode());

        // Pausing before receiveResult and resuming after it follows the order Android uses when a
        // result returns to an activity that another activity covered.
        remote.pause();
        shadowOf(remote.get()).receiveResult(selection, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
        remote.resume();
        // The prefix matches any remaining time from 9:50 to 9:59, so a few seconds spent waiting
        // do not fail the check.
        waitFor(() -> ((TextView) remote.get().findViewById(R.id.installer_mode_timer)).getText().toString().startsWith("Installer mode 9:5"));
        assertEquals(Color.RED, ((ColorDrawable) remote.get().findViewById(R.id.toolbar).getBackground()).getColor());
        ViewGroup chatHeads = remote.get().findViewById(R.id.chat_head_container);
        assertEquals(1, chatHeads.getChildCount());

        // The bottom button of the exit dialog removes the system, goes back to the systems list
        // and stops the timer.
        chatHeads.getChildAt(0).performClick();
        waitFor(() -> "exit_installer_e".equals(dialogImage(R.id.alert_image_view)));
        assertEquals("ic_button_done_remove_system_e", dialogImage(R.id.alert_button_image_bottom));
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_button_image_bottom).performClick();
        assertEquals(SystemsListActivity.class.getName(), shadowOf(remote.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(SystemsListManager.getInstance().getSystemsList(activity).isEmpty());
        assertTrue(InstallerModeTimerManager.getInstance().isTimerStopped());
    }
}
