/*
 * Lets the user pick a remote starter manufacturer, model and protocol selection for the BleSystem
 * passed in the fragment arguments, then hands the matching AntennaProtocol to
 * StarterModelSelectionActivity. onCreate moves the system into one of the installer modes, saves
 * it and stops the installer countdown. onCreateView builds three cascading NumberPickers from the
 * system's supported protocols: a manufacturer change repopulates the models, and a model change
 * repopulates the protocol selections. The confirm button stays disabled until the Bluetooth
 * connection reports the remote ready through the BluetoothScanHelper callbacks registered in
 * onResume. The selected* string fields mirror the pickers and are matched back against
 * supportedProtocols on confirm.
 */
package app.com.lightwave.connected.ui.fragment;

import android.bluetooth.BluetoothProfile;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.models.BleSystem;
import app.com.lightwave.connected.models.protocols.AntennaProtocol;
import app.com.lightwave.connected.services.bluetooth.BluetoothScanHelper;
import app.com.lightwave.connected.services.bluetooth.SmartControlBluetoothManager;
import app.com.lightwave.connected.services.bluetooth.SystemsListManager;
import app.com.lightwave.connected.ui.activity.StarterModelSelectionActivity;
import app.com.lightwave.connected.utils.AlertDialogHelper;
import app.com.lightwave.connected.utils.InstallerModeTimerManager;

import java.util.ArrayList;
import java.util.Arrays;

public class StarterModelSelectionFragment extends SmartControlFragment implements BluetoothScanHelper {

    /**
     * Read from the "system" argument in onCreate. populateManufacturerPicker and
     * launchConnectionProcess use it without a null check, so the argument is required before the
     * view is built.
     */
    private BleSystem system;
    /**
     * All the AntennaProtocols the system supports; the source for all three pickers and for the
     * lookup in confirmSelection.
     */
    private ArrayList<AntennaProtocol> supportedProtocols;
    /**
     * Starts as the system's stored protocol or the first supported one. confirmSelection replaces
     * it with the protocol that matches all three picker values.
     */
    private AntennaProtocol selectedProtocol;
    private NumberPicker manufacturerPicker;
    private NumberPicker modelPicker;
    private NumberPicker protocolPicker;
    private Button confirmButton;
    /**
     * Current picker values as display strings. The change listeners and the populate methods keep
     * them in step, and the populate methods reset model and protocol to their first entry.
     */
    private String selectedManufacturer;
    private String selectedModel;
    private String selectedProtocolSelection;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        system = (BleSystem) getArguments().getSerializable("system");

        // The installer mode warning is only shown when the system is not already
        // in installer mode (first time or regular).
        if (system != null) {
            // Checked before the mode is changed on the next line, so the warning appears only
            // when coming from a mode other than INSTALLER_FIRST_TIME or INSTALLER.
            if(!(system.getCurrentMode() == BleSystem.SYSTEM_MODES.INSTALLER_FIRST_TIME || system.getCurrentMode() == BleSystem.SYSTEM_MODES.INSTALLER)) {
                showInstallerModeWarning();
            }
            // A system with no stored manufacturer enters INSTALLER_FIRST_TIME, any other enters
            // INSTALLER. The new mode is saved through SystemsListManager before the timer manager
            // is given the system.
            system.setCurrentMode(system.getManufacturer() == null ? BleSystem.SYSTEM_MODES.INSTALLER_FIRST_TIME : BleSystem.SYSTEM_MODES.INSTALLER);
            SystemsListManager.getInstance().updateSystem(getSmartControlActivity(), system);
            InstallerModeTimerManager.getInstance().setSystemInInstallerMode(system);
            // Stops any running installer countdown while the user chooses a model.
            InstallerModeTimerManager.getInstance().stopCountdown();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_starter_model_selection, container, false);
        manufacturerPicker = (NumberPicker) v.findViewById(R.id.manufacturer_picker);
        modelPicker = (NumberPicker) v.findViewById(R.id.model_picker);
        protocolPicker = (NumberPicker) v.findViewById(R.id.protocol_picker);
        confirmButton = (Button) v.findViewById(R.id.confirm_button);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmSelection();
            }
        });
        // Filled before the listeners are attached, so the populate methods set the selected*
        // fields themselves instead of relying on the listeners.
        populateManufacturerPicker();
        manufacturerPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // newVal indexes the displayed values directly because the minimum is always 0.
                // The change cascades to the models and, through populateModelPicker, to the
                // protocols.
                selectedManufacturer = picker.getDisplayedValues()[newVal];
                populateModelPicker(selectedManufacturer);
            }
        });
        modelPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                selectedModel = picker.getDisplayedValues()[newVal];
                // Uses the manufacturer cached in selectedManufacturer; the protocol picker is
                // reset to its first entry for the new model.
                populateProtocolPicker(selectedManufacturer, selectedModel);

            }
        });
        protocolPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Only the string is kept; the matching AntennaProtocol is resolved in
                // confirmSelection.
                selectedProtocolSelection = picker.getDisplayedValues()[newVal];

            }
        });
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers this fragment for the manager's connection callbacks on every resume.
        SmartControlBluetoothManager.getInstance().setScanHelper(this);
        // The button starts each resume disabled and only onRemoteReady enables it; with Bluetooth
        // off it stays disabled until bluetoothStateHasChanged(true).
        disableConfirmButton();
        if (isBluetoothEnabled()) {
            launchConnectionProcess();
        }
    }

    private void populateManufacturerPicker() {
        supportedProtocols = system.getSupportedProtocols();
        // Anonymous ArrayList whose initializer drops duplicate manufacturer names with contains,
        // a linear scan per protocol.
        ArrayList<String> manufacturers = new ArrayList<String>() {{
            for (AntennaProtocol protocol : supportedProtocols) {
                if (!contains(protocol.getManufacturerName())) {
                    add(protocol.getManufacturerName());
                }
            }
        }};
        String[] values = manufacturers.toArray(new String[manufacturers.size()]);
        // Sorted for display, so picker indexes do not follow the order of supportedProtocols.
        Arrays.sort(values);
        manufacturerPicker.setDisplayedValues(values);
        manufacturerPicker.setMinValue(0);
        // Needs at least one supported protocol: the default branch reads values[0] and
        // supportedProtocols.get(0).
        manufacturerPicker.setMaxValue(values.length - 1);
        // If the system already has a manufacturer/models configured, pick that as default.
        if (system.getManufacturer() != null) {
            // If the stored manufacturer name is not among values, no picker index is set and
            // selectedManufacturer keeps its earlier value, which is null on the first build.
            selectedProtocol = system.getManufacturer();
            for (int i = 0, length = values.length; i < length; i++) {
                if (selectedProtocol.getManufacturerName().equals(values[i])) {
                    manufacturerPicker.setValue(i);
                    selectedManufacturer = selectedProtocol.getManufacturerName();
                    break;
                }
            }
        }
        // Pick the first manufacturer as selected by default.
        else {
            manufacturerPicker.setValue(0);
            // Taken from the unsorted supportedProtocols, so its manufacturer need not be
            // values[0]; confirmSelection looks up the final protocol in any case.
            selectedProtocol = supportedProtocols.get(0);
            selectedManufacturer = values[0];
        }
        populateModelPicker(selectedManufacturer);
    }

    /**
     * Collects the distinct starter models of every protocol from the given manufacturer, sorts
     * them, resets the picker to the first model and cascades into the protocol picker.
     */
    private void populateModelPicker(final String manufacturerName) {
        ArrayList<String> models = new ArrayList<String>() {{
            for (AntennaProtocol protocol : supportedProtocols) {
                if (protocol.getManufacturerName().equals(manufacturerName)) {
                    for (String model : protocol.getRemoteStarterModels()) {
                        if (!contains(model)) {
                            add(model);
                        }
                    }
                }
            }
        }};
        String[] values = models.toArray(new String[models.size()]);
        Arrays.sort(values);
        // Order the calls so the max value never exceeds the displayed values array.
        // At this point, values[0] will be the displayed selection in the spinner.
        int currentMax = modelPicker.getMaxValue();
        // Example: shrinking from 5 models (max 4) to 2 sets max 1 first and then the 2-entry
        // array; growing from 2 to 5 sets the 5-entry array first and then max 4.
        int newMax = values.length - 1;
        if (newMax > currentMax) {
            modelPicker.setDisplayedValues(values);
            modelPicker.setMaxValue(newMax);
        } else {
            modelPicker.setMaxValue(newMax);
            modelPicker.setDisplayedValues(values);
        }
        modelPicker.setValue(0);
        // Reads back the sorted values array that was just set on the picker.
        selectedModel = (modelPicker.getDisplayedValues())[0];
        populateProtocolPicker(manufacturerName, selectedModel);
    }

    /**
     * Lists the distinct protocol selection strings of protocols that belong to the given
     * manufacturer and whose model list contains modelName, sorted, using the same max and
     * displayed-values ordering as the model picker.
     */
    private void populateProtocolPicker(final String manufacturerName, final String modelName) {
        ArrayList<String> protocols = new ArrayList<String>() {{
            for (AntennaProtocol protocol : supportedProtocols) {
                if (protocol.getManufacturerName().equals(manufacturerName) && protocol.getRemoteStarterModels().contains(modelName)) {
                    if (!contains(protocol.getProtocolSelection())) {
                        add(protocol.getProtocolSelection());
                    }
                }
            }
        }};
        String[] values = protocols.toArray(new String[protocols.size()]);
        Arrays.sort(values);
        // Order the calls so the max value never exceeds the displayed values array.
        // At this point, values[0] will be the displayed selection in the spinner.
        int currentMax = protocolPicker.getMaxValue();
        int newMax = values.length - 1;
        if (newMax > currentMax) {
            protocolPicker.setDisplayedValues(values);
            protocolPicker.setMaxValue(newMax);
        } else {
            protocolPicker.setMaxValue(newMax);
            protocolPicker.setDisplayedValues(values);
        }
        protocolPicker.setValue(0);
        // Protocol selection is the last level, so nothing cascades from here.
        selectedProtocolSelection = (protocolPicker.getDisplayedValues())[0];
    }

    /**
     * Picks the first protocol whose manufacturer, model list and selection string all match the
     * pickers. If none matches, selectedProtocol keeps the value set in
     * populateManufacturerPicker.
     */
    private void confirmSelection() {
        for (AntennaProtocol protocol : supportedProtocols) {
            if (protocol.getManufacturerName().equals(selectedManufacturer) && protocol.getRemoteStarterModels().contains(selectedModel) && protocol.getProtocolSelection().equals(selectedProtocolSelection)) {
                selectedProtocol = protocol;
                break;
            }
        }
        // Records which of the protocol's models was chosen, since one protocol can list several
        // models.
        selectedProtocol.setCurrentRemoteStarterModel(selectedModel);
        // Guards the activity cast against a click that arrives after the fragment is detached.
        if (isAdded()) {
            ((StarterModelSelectionActivity)getSmartControlActivity()).onProtocolSelected(selectedProtocol);
        }
    }

    /**
     * Chains three dialogs. Each dismissal opens the next only while the fragment is still added,
     * and the last dialog either opens the installer manual through the activity or just closes.
     */
    private void showInstallerModeWarning() {
        AlertDialogHelper.displayAlertDialogWithImage(getSmartControlActivity(), "enter_installer_mode", "ic_button_understand", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialogHelper.dismiss();
                if (isAdded()) {
                    // Under the installer warning, display the protocol reset notice (allow user the choice to go to installer instruction sheet).
                    AlertDialogHelper.displayAlertDialogWithImage(getSmartControlActivity(), "reset_protocol", "ic_button_understand", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialogHelper.dismiss();
                            if (isAdded()) {
                                AlertDialogHelper.displayAlertDialogWithTwoButtons(getSmartControlActivity(), "installer_manual", "ic_button_yes", "ic_button_no_rounded", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        AlertDialogHelper.dismiss();
                                        ((StarterModelSelectionActivity) getSmartControlActivity()).onOpenInstallerManual();
                                    }
                                }, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        AlertDialogHelper.dismiss();
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Bluetooth on starts or resumes the connection. Bluetooth off goes through
     * disableConfirmButton, which may return to the systems list instead of disabling the button.
     */
    public void bluetoothStateHasChanged(boolean isEnabled) {
        if (isEnabled) {
            launchConnectionProcess();
        } else {
            disableConfirmButton();
        }
    }

    private void enableConfirmButton() {
        if (isAdded()) {
            // Posted through runOnUiThread so callers on other threads can use it, because views
            // may only be changed on the UI thread.
            getSmartControlActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((StarterModelSelectionActivity)getSmartControlActivity()).setButtonsEnabled(true);
                    confirmButton.setBackgroundColor(ContextCompat.getColor(getSmartControlActivity(),R.color.astronaut));
                    confirmButton.setEnabled(true);
                }
            });
        }
    }

    private void disableConfirmButton() {
        if (isAdded()) {
            // While the activity is setting a protocol, this path leaves for the systems list
            // instead of only disabling the button.
            if (!((StarterModelSelectionActivity) getSmartControlActivity()).isSettingProtocol()) {
                getSmartControlActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((StarterModelSelectionActivity) getSmartControlActivity()).setButtonsEnabled(false);
                        confirmButton.setBackgroundColor(ContextCompat.getColor(getSmartControlActivity(), R.color.jumboWithAlpha));
                        confirmButton.setEnabled(false);
                    }
                });
            } else {
                ((StarterModelSelectionActivity) getSmartControlActivity()).returnToSystemsList();
            }
        }
    }

    /**
     * Maps the manager's connection state to an action. Disconnected starts a new connection for
     * this system, connecting only signals scan start, and connected goes straight to
     * onRemoteReady; any other state does nothing.
     */
    public void launchConnectionProcess() {
        // Start or resume the connection depending on the current connection state
        if (SmartControlBluetoothManager.getInstance().getConnectionState() == BluetoothProfile.STATE_DISCONNECTED) {
            Log.d("StarterModelSelectionFr","[onResume] - Will connect to the system");
            scanWillBegin(true);
            // The system is set on the manager before connect, which reports back through this
            // fragment's BluetoothScanHelper methods.
            SmartControlBluetoothManager.getInstance().initConnectionForSystem(system);
            SmartControlBluetoothManager.getInstance().connect(this);
        } else if (SmartControlBluetoothManager.getInstance().getConnectionState() == BluetoothProfile.STATE_CONNECTING) {
            scanWillBegin(true);
        } else if (SmartControlBluetoothManager.getInstance().getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
            onRemoteReady();
        }
    }

    //region BluetoothScanHelper

    @Override
    public void scanWillBegin(boolean isAntennaScan) {
    }

    @Override
    public void onConnectionError(int errorType) {
    }

    /**
     * No remote answered: the button is disabled and the brand-specific communication error is
     * shown with no click handler.
     */
    @Override
    public void onNoneRemoteFound() {
        disableConfirmButton();
        AlertDialogHelper.displayAlertDialogWithImageForBrand(getSmartControlActivity(), "unable_communicate", "ic_button_understand", null);
    }

    @Override
    public void onRemoteReady() {
        enableConfirmButton();
    }

    /**
     * Handled the same way as onNoneRemoteFound.
     */
    @Override
    public void onRemoteDisconnected() {
        disableConfirmButton();
        AlertDialogHelper.displayAlertDialogWithImageForBrand(getSmartControlActivity(), "unable_communicate", "ic_button_understand", null);
    }
}
