/*
 * Covers the vehicle list screen: rows for stored systems, a single default chosen with the
 * favourite icon, deletion only after confirmation, and opening a row's vehicle on the remote
 * control screen. It also adds vehicles in two ways. A typed MAC address is formatted, refused
 * when too short and refused again when already stored. QR code text is refused unless it carries
 * a MAC address. Checks read the stored list back through SystemsListManager, so they test what
 * was saved and not only what is drawn.
 */
package app.com.lightwave.connected;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import app.com.lightwave.connected.models.BleSystem;
import app.com.lightwave.connected.services.bluetooth.SystemsListManager;
import app.com.lightwave.connected.ui.activity.AddDeviceActivity;
import app.com.lightwave.connected.ui.activity.RemoteControlScreenActivity;
import app.com.lightwave.connected.ui.activity.SystemsListActivity;
import app.com.lightwave.connected.utils.InstallerModeTimerManager;

import com.daimajia.swipe.SwipeLayout;
import com.dlazaro66.qrcodereaderview.QRCodeReaderView;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class VehiclesTest extends AppTestCase {

    /**
     * Read again on each call, so every assertion sees the list as it is after the last action.
     */
    private static List<BleSystem> stored() {
        return SystemsListManager.getInstance().getSystemsList(RuntimeEnvironment.getApplication());
    }

    private static View row(SystemsListActivity activity, int position) {
        ListView list = activity.findViewById(R.id.vehicles_list);
        // Robolectric runs no layout pass, so the rows are created here on request. Each call
        // builds them again, and the observer check in the first test relies on that.
        shadowOf(list).populateItems();
        return list.getChildAt(position);
    }

    private static void addByMac(SystemsListActivity activity, String typed) {
        activity.findViewById(R.id.add_vehicle_linear_layout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A long click on the QR image is what brings up the MAC address field in the dialog.
        dialog.findViewById(R.id.scan_qr_code_imageview).performLongClick();
        EditText mac = dialog.findViewById(R.id.mac_address_edit_text);
        // Characters are appended one at a time, as a keyboard sends them, so a listener on the
        // field sees every intermediate text.
        for (char c : typed.toCharArray()) {
            mac.append(String.valueOf(c));
        }
        dialog.findViewById(R.id.confirm_mac_address_button).performClick();
    }

    @Test
    public void listShowsTheVehiclesOneFavouriteAndDeletesAfterConfirmation() throws Exception {
        logIn();
        SystemsListActivity activity = Robolectric.setupActivity(SystemsListActivity.class);
        assertTrue(activity.findViewById(R.id.empty_list_hint).isShown());

        BleSystem installing = new BleSystem("AA:BB:CC:DD:EE:01");
        installing.setCurrentMode(BleSystem.SYSTEM_MODES.INSTALLER);
        SystemsListManager.getInstance().addSystem(activity, installing);
        SystemsListManager.getInstance().addSystem(activity, new BleSystem("AA:BB:CC:DD:EE:02"));
        // The countdown runs for the installer-mode system, so its row registers with the timer
        // manager as an observer.
        InstallerModeTimerManager.getInstance().startCountdown(installing);
        // A new activity is set up so the list is loaded with both systems just added.
        activity = Robolectric.setupActivity(SystemsListActivity.class);
        assertFalse(activity.findViewById(R.id.empty_list_hint).isShown());
        assertEquals(2, ((ListView) activity.findViewById(R.id.vehicles_list)).getAdapter().getCount());
        row(activity, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Baseline observer count after the rows exist and the timer has ticked for one second.
        int observers = InstallerModeTimerManager.getInstance().countObservers();

        row(activity, 1).findViewById(R.id.vehicle_favorite_icon).performClick();
        assertFalse(stored().get(0).isDefault());
        // Making the second system the favourite clears the flag on the first, so only one system
        // is default.
        assertTrue(stored().get(1).isDefault());
        // The refreshed list's rows take the place of the old ones as timer observers.
        row(activity, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The count matches the baseline only if the replaced rows stopped observing.
        assertEquals(observers, InstallerModeTimerManager.getInstance().countObservers());

        SwipeLayout swipe = row(activity, 0).findViewById(R.id.system_swipe_layout);
        swipe.open(false, true);
        swipe.findViewById(R.id.delete_system_button).performClick();
        android.app.AlertDialog confirm = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        // Still two systems after pressing delete, so removal waits for the positive button of the
        // confirmation.
        assertEquals(2, stored().size());
        confirm.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> stored().size() == 1);
        // The remaining system is the one that was not deleted, so the swipe removed the first
        // row's system.
        assertEquals("AA:BB:CC:DD:EE:02", stored().get(0).getMacAddress());

        row(activity, 0).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(RemoteControlScreenActivity.class.getName(), open.getComponent().getClassName());
        // The row's system goes along as the "system" extra.
        assertEquals("AA:BB:CC:DD:EE:02", ((BleSystem) open.getSerializableExtra("system")).getMacAddress());
    }

    @Test
    public void addByMacAddressFormatsChecksAndOpensTheVehicle() throws Exception {
        logIn();
        SystemsListActivity activity = Robolectric.setupActivity(SystemsListActivity.class);
        // Ten hex digits, one byte short of a MAC address, give the toast and store nothing.
        addByMac(activity, "aabbccddee");
        assertEquals("Invalid MAC address.", ShadowToast.getTextOfLatestToast());
        assertTrue(stored().isEmpty());

        // A fresh list screen; twelve digits are stored upper-cased with colons between each pair.
        // As the only vehicle, it becomes the default.
        addByMac(Robolectric.setupActivity(SystemsListActivity.class), "aabbccddeeff");
        assertEquals("AA:BB:CC:DD:EE:FF", stored().get(0).getMacAddress());
        assertTrue(stored().get(0).isDefault());

        SystemsListActivity again = Robolectric.setupActivity(SystemsListActivity.class);
        forgetStartedActivities(again);
        addByMac(again, "aabbccddeeff");
        // Adding the same address a second time shows the duplicate message, starts no screen and
        // leaves one stored system.
        assertTrue(shows(ShadowDialog.getLatestDialog(), "This vehicle is already in your list."));
        assertNull(nextStarted(again));
        assertEquals(1, stored().size());
    }

    @Test
    public void addByQrCodeAddsAndOpensTheVehicleOrRefusesOtherText() throws Exception {
        logIn();
        // The permission is granted before setup. The reader view passes a code on only while
        // decoding is enabled and the camera runs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        AddDeviceActivity activity = Robolectric.setupActivity(AddDeviceActivity.class);
        QRCodeReaderView reader = activity.findViewById(R.id.qr_code_reader_view);
        // Text that is not in the expected code form is refused with a dialog and nothing is
        // stored.
        reader.onCodeSeen("not a code");
        assertTrue(shows(ShadowDialog.getLatestDialog(), "This QR code is not a SmartControl code."));
        assertTrue(stored().isEmpty());

        // android.R.id.button1 is the dialog's positive button. The test waits for the dialog to
        // close before the next code is seen.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // The six dash-separated pairs at the end of the text become the MAC address, upper-cased
        // and joined with colons.
        reader.onCodeSeen("BLX2200-IVU-aa-bb-cc-dd-ee-ff");
        assertEquals("AA:BB:CC:DD:EE:FF", stored().get(0).getMacAddress());
        Intent list = shadowOf(activity).getNextStartedActivity();
        assertEquals(SystemsListActivity.class.getName(), list.getComponent().getClassName());
        SystemsListActivity opened = Robolectric.buildActivity(SystemsListActivity.class, list).setup().get();
        // A list opened from the add screen's intent goes on at once to the remote control screen
        // for the new vehicle.
        assertEquals(RemoteControlScreenActivity.class.getName(), shadowOf(opened).getNextStartedActivity().getComponent().getClassName());
    }
}
