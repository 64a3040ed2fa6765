package app.com.lightwave.connected.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.models.VehicleCommand;
import app.com.lightwave.connected.models.protocols.AntennaProtocol;
import app.com.lightwave.connected.services.bluetooth.SystemsListManager;
import app.com.lightwave.connected.ui.fragment.InstallerManualFragment;
import app.com.lightwave.connected.ui.fragment.StarterModelSelectionFragment;
import app.com.lightwave.connected.utils.AlertDialogHelper;
import app.com.lightwave.connected.utils.InstallerModeTimerManager;
import app.com.lightwave.connected.utils.VehicleCommandManager;

import java.io.Serializable;

/**
 * Installer mode: sends the protocol chosen in the fragment to the antenna. Once the antenna
 * echoes it, the protocol is kept on the system, the installer countdown starts and the system
 * goes back to the caller.
 */
public class StarterModelSelectionActivity extends SmartControlActivity {

    private static final String COMMAND_CHARACTERISTIC = "e7add780-b042-4876-aae1-112855353cc1";
    private boolean settingProtocol;
    private AntennaProtocol selectedProtocol;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_starter_model_selection);
        if (savedInstanceState == null) {
            fragment = new StarterModelSelectionFragment();
            Bundle arguments = new Bundle();
            arguments.putSerializable("system", system);
            fragment.setArguments(arguments);
            getFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        VehicleCommandManager.getInstance().setContext(this, true);
    }

    public void onProtocolSelected(AntennaProtocol protocol) {
        selectedProtocol = protocol;
        settingProtocol = true;
        // Lets BluetoothKillerService send the protocol again if the app is killed meanwhile.
        getSharedPreferencesEditor().putBoolean("changingProtocol", true).apply();
        VehicleCommandManager.getInstance().initProtocolFrame(protocol);
        VehicleCommandManager.getInstance().pushCommand(null, new VehicleCommand(VehicleCommand.CommandsTypes.SET_PROTOCOL), COMMAND_CHARACTERISTIC);
    }

    public void onCommandCompleted(VehicleCommand command) {
        if (command.getType() != VehicleCommand.CommandsTypes.SET_PROTOCOL) {
            return;
        }
        settingProtocol = false;
        getSharedPreferencesEditor().remove("changingProtocol").apply();
        if (command.getStatus() == VehicleCommand.Status.SUCCESS) {
            system.setManufacturer(selectedProtocol);
            system.setLastValidManufacturer(selectedProtocol);
            SystemsListManager.getInstance().updateSystem(this, system);
            InstallerModeTimerManager.getInstance().startCountdown(system);
            goBack(new String[]{"system"}, new Serializable[]{system}, RESULT_OK);
            finish();
        } else {
            AlertDialogHelper.displayAlertDialogWithImageForBrand(this, "unable_communicate", "ic_button_understand", null);
        }
    }

    public void onOpenInstallerManual() {
        getFragmentManager().beginTransaction().replace(R.id.container, new InstallerManualFragment()).addToBackStack(null).commit();
    }

    public void setButtonsEnabled(boolean enabled) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(enabled);
        }
    }

    public boolean isSettingProtocol() {
        return settingProtocol;
    }

    public void returnToSystemsList() {
        startActivity(new Intent(this, SystemsListActivity.class));
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            goBack(new String[]{"system"}, new Serializable[]{system}, RESULT_OK);
        }
        super.onBackPressed();
    }
}
