/*
 * Shows the logged-in user's stored BleSystems and runs the flow for adding new ones. onResume
 * reloads the list from SystemsListManager when a user is logged in, and refreshSystemsList
 * switches between the list and an empty-state layout. SystemAdapter reports selection, favourite
 * toggles and deletions back through the SystemListener methods, each of which updates storage and
 * then refreshes. Adding uses a dialog where a MAC address is typed, with colons inserted
 * automatically, or a QR scan is launched. The dialog is refused while the installer timer is
 * still running.
 */
package app.com.lightwave.connected.ui.fragment;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.models.BleSystem;
import app.com.lightwave.connected.services.bluetooth.SmartControlBluetoothManager;
import app.com.lightwave.connected.services.bluetooth.SystemsListManager;
import app.com.lightwave.connected.ui.SystemListener;
import app.com.lightwave.connected.ui.activity.SystemsListActivity;
import app.com.lightwave.connected.ui.adapter.SystemAdapter;
import app.com.lightwave.connected.utils.AlertDialogHelper;
import app.com.lightwave.connected.utils.AuthenticationManager;
import app.com.lightwave.connected.utils.ConnectedRegex;
import app.com.lightwave.connected.utils.InstallerModeTimerManager;

import java.util.List;
import java.util.Locale;

public class SystemsListFragment extends SmartControlFragment implements SystemListener {

    private ListView systemsListView;
    private LinearLayout emptyListLayout;
    /**
     * Cached copy of the stored list. It is reassigned after every add or delete and stays null
     * until an onResume with a logged-in user.
     */
    private List<BleSystem> systems;

    @Override
    public void onResume() {
        super.onResume();
        // With no current user the list is not loaded and the views keep their layout defaults.
        if (AuthenticationManager.getInstance().getCurrentUser() != null) {
            systems = SystemsListManager.getInstance().getSystemsList(getSmartControlActivity());
            refreshSystemsList();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_systems_list, container, false);
        ((ImageView) v.findViewById(R.id.frame_header_image_view)).setColorFilter(ContextCompat.getColor(getActivity(), R.color.astronaut), PorterDuff.Mode.MULTIPLY);

        systemsListView = (ListView) v.findViewById(R.id.vehicles_list);
        emptyListLayout = (LinearLayout) v.findViewById(R.id.empty_list_layout);
        ((TextView) emptyListLayout.findViewById(R.id.empty_list_hint)).setText(getResources().getString(R.string.no_vehicle_hint));
        LinearLayout addVehicleLayout = (LinearLayout) v.findViewById(R.id.add_vehicle_linear_layout);
        addVehicleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A running installer timer blocks adding another system, and the user gets a
                // notice instead.
                if (!InstallerModeTimerManager.getInstance().isTimerStopped()) {
                    showAlreadyInInstallerModeDialog();
                } else {
                    startAddSystemFlow();
                }
            }
        });
        return v;
    }

    private void refreshSystemsList() {
        // Null covers a resume with no logged-in user before any load.
        if (systems == null || systems.size() == 0) {
            systemsListView.setVisibility(View.GONE);
            emptyListLayout.setVisibility(View.VISIBLE);
        } else {
            systemsListView.setVisibility(View.VISIBLE);
            emptyListLayout.setVisibility(View.GONE);
            // Each refresh builds a new adapter from the current list instead of updating the old
            // one, so favourite changes and reloads are always redrawn in full.
            SystemAdapter adapter = new SystemAdapter(this, systems, this);
            systemsListView.setAdapter(adapter);
        }
    }

    private void startAddSystemFlow() {
        showAddSystemDialog();
    }

    //region SystemListener

    @Override
    public void onSystemSelected(BleSystem system) {
        // Closes any open Bluetooth connection before the control screen opens for the chosen
        // system.
        SmartControlBluetoothManager.getInstance().close();
        ((SystemsListActivity)getSmartControlActivity()).openControlScreen(system);
    }

    @Override
    public void onSystemFavorite(BleSystem system) {
        // Toggles the tapped system and clears every other one, so at most one system stays
        // default. Example: with A default, tapping B gives B true and A false; tapping B again
        // leaves none default.
        system.setAsDefault(!system.isDefault());
        SystemsListManager.getInstance().updateSystem(getSmartControlActivity(), system);
        for (BleSystem otherSystem : systems) {
            if (system != otherSystem) {
                otherSystem.setAsDefault(false);
                SystemsListManager.getInstance().updateSystem(getSmartControlActivity(), otherSystem);
            }
        }
        refreshSystemsList();
    }

    @Override
    public void onSystemDeleted() {
        // Reloaded from storage rather than edited in place, so the deletion must already be
        // stored.
        systems = SystemsListManager.getInstance().getSystemsList(getSmartControlActivity());
        refreshSystemsList();
    }

    //endregion

    private void showAlreadyInInstallerModeDialog() {
        AlertDialogHelper.displayAlertDialogWithImage(getSmartControlActivity(), "already_in_installer_mode", "ic_button_understand", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialogHelper.dismiss();
            }
        });
    }

    /**
     * Builds a fresh dialog on every call, including from the error dialogs' OK buttons, so each
     * retry gets a new view and a new formatter.
     */
    @SuppressLint("InflateParams")
    private void showAddSystemDialog() {
        LayoutInflater inflater = getSmartControlActivity().getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.alert_add_system, null);
        final EditText macAddressEntry = (EditText) dialogView.findViewById(R.id.mac_address_edit_text);
        Button confirmMacAddressButton = (Button) dialogView.findViewById(R.id.confirm_mac_address_button);
        ImageView scanQrCodeImageView = (ImageView) dialogView.findViewById(R.id.scan_qr_code_imageview);
        ImageView scanQrCodeButton = (ImageView) dialogView.findViewById(R.id.scan_qr_code_button);
        // A French locale gets the French image; any other language gets the English one.
        int imageResource = Locale.getDefault().getLanguage().equals(Locale.FRENCH.getLanguage()) ? R.drawable.scan_qr_code_f : R.drawable.scan_qr_code_e;
        scanQrCodeImageView.setImageResource(imageResource);
        final AlertDialog alertDialog = new AlertDialog.Builder(getSmartControlActivity()).setView(dialogView).create();
        attachMacAddressFormatter(macAddressEntry);
        // A long press on the QR image reveals the layout for typing the MAC address by hand.
        scanQrCodeImageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                View layout = dialogView.findViewById(R.id.manual_mac_layout);
                layout.setVisibility(View.VISIBLE);
                layout.setBackgroundColor(getResources().getColor(R.color.white));
                return true;
            }
        });
        confirmMacAddressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Upper-cased before validation and before the system is built from it.
                String macAddress = macAddressEntry.getText().toString().toUpperCase();
                if (ConnectedRegex.checkMacAddressEntry(macAddress)) {
                    alertDialog.dismiss();
                    BleSystem tempSystem = new BleSystem(macAddress);
                    // The result picks the dialog: 0 shows the already-stored error, -1 the
                    // failure error. Either way the list is reloaded; the control screen opens
                    // only for a system that was added.
                    int result = SystemsListManager.getInstance().addSystem(getSmartControlActivity(), tempSystem);
                    if (result == 0) {
                        showAddSystemAlreadyStoredError();
                    } else if (result == -1) {
                        showAddSystemFailedError();
                    }
                    systems = SystemsListManager.getInstance().getSystemsList(getSmartControlActivity());
                    refreshSystemsList();
                    if (result != 0 && result != -1) {
                        ((SystemsListActivity) getSmartControlActivity()).openControlScreen(tempSystem);
                    }
                } else {
                    // An invalid entry keeps the dialog open and clears the field for another try.
                    Toast.makeText(getSmartControlActivity(), getString(R.string.alert_mac_address_invalid_toast), Toast.LENGTH_SHORT).show();
                    macAddressEntry.setText("");
                }
            }
        });
        // Shared by the QR image and the continue button; both close this dialog before the
        // activity opens the scanner.
        View.OnClickListener qrCodeScannerClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                ((SystemsListActivity) getSmartControlActivity()).openQrCodeScannerForSystem();
            }
        };
        scanQrCodeImageView.setOnClickListener(qrCodeScannerClickListener);
        scanQrCodeButton.setOnClickListener(qrCodeScannerClickListener);
        // Same locale choice as above, applied to the continue button.
        imageResource = Locale.getDefault().getLanguage().equals(Locale.FRENCH.getLanguage()) ? R.drawable.ic_button_continue_f : R.drawable.ic_button_continue_e;
        scanQrCodeButton.setImageResource(imageResource);
        if (alertDialog.getWindow() != null) {
            // A transparent window background lets only the inflated layout's own background show.
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        alertDialog.show();
    }

    /**
     * OK reopens the add dialog for another try; Cancel only closes this one.
     */
    private void showAddSystemAlreadyStoredError() {
        AlertDialog alertDialog = new AlertDialog.Builder(getSmartControlActivity()).setTitle(R.string.error_add_system_already_stored_title).setMessage(R.string.error_add_system_already_stored_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        showAddSystemDialog();
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).create();
        alertDialog.show();
    }

    /**
     * Same retry flow as the already-stored error, shown when addSystem returns -1.
     */
    private void showAddSystemFailedError() {
        AlertDialog alertDialog = new AlertDialog.Builder(getSmartControlActivity()).setTitle(R.string.error_add_system_fail_title).setMessage(R.string.error_add_device_fail_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        showAddSystemDialog();
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).create();
        alertDialog.show();
    }

    /**
     * Applies the standard XX:XX:XX:XX:XX:XX formatting to an EditText.
     *
     * @param editText the EditText to apply the formatting to.
     */
    private void attachMacAddressFormatter(final EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            // Set on each edit in onTextChanged and read in afterTextChanged.
            private boolean shouldAppendSeparator;
            // The field's text before the current edit, captured in beforeTextChanged.
            private String text;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                text = s.toString();
            }

            // Example: deleting the colon from "AB:" gives before 1 and count 0 with a colon in
            // the old text, so the flag is false and the colon is not added back.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only append separators when we are in the forward direction (not when deleting text)
                shouldAppendSeparator = !text.contains(":") || before <= count;
            }

            @Override
            public void afterTextChanged(Editable s) {
                int currentLength = s.length();
                // A colon follows each pair: "AB" (length 2) becomes "AB:", and likewise at 5, 8,
                // 11 and 14, which gives the 17-character form. The append fires the watcher again
                // at the new length, which is not one of these values, so it does not repeat.
                if ((currentLength == 2 || currentLength == 5 || currentLength == 8 || currentLength == 11 || currentLength == 14) && shouldAppendSeparator) {
                    s.append(":");
                }
            }
        });
    }
}
