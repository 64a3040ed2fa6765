/*
 * Lets the user edit an AuxConfiguration received in the "auxConfig" extra through an
 * AuxiliaryPickerFragment. Validation returns the edited configuration to the caller with
 * RESULT_OK under the same extra. Back and cancel both go through goBack with RESULT_GO_BACK
 * instead. On opening, an informational dialog is shown unless the system is in INSTALLER mode.
 */
package app.com.lightwave.connected.ui.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.models.AuxConfiguration;
import app.com.lightwave.connected.models.BleSystem;
import app.com.lightwave.connected.ui.fragment.AuxiliaryPickerFragment;

public class AuxiliaryPickerActivity extends SmartControlActivity {
    private AuxConfiguration auxConfig;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auxiliary_picker);
        auxConfig = (AuxConfiguration) getIntent().getSerializableExtra("auxConfig");
        if (savedInstanceState == null) {
            fragment = new AuxiliaryPickerFragment();
            getFragmentManager().beginTransaction()
                    .add(R.id.container, fragment)
                    .commit();
        }
        // INSTALLER_FIRST_TIME already differs from INSTALLER, so the dialog appears for every
        // mode except INSTALLER.
        if (system.getCurrentMode() != BleSystem.SYSTEM_MODES.INSTALLER || system.getCurrentMode() == BleSystem.SYSTEM_MODES.INSTALLER_FIRST_TIME) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.alert_aux_config_user_title)
                    .setMessage(R.string.alert_aux_config_user_message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create()
                    .show();
        }
    }

    @Override protected void onStart() {
        // Cleared before super.onStart, so it is already false while the base onStart runs.
        shouldRegister = false;
        super.onStart();
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // goBack runs with RESULT_GO_BACK before the default back handling finishes the activity.
        goBack(null, null, RESULT_GO_BACK);
        super.onBackPressed();
    }

    public void validateAuxConfig(View view) {
        // The edited configuration is read from the fragment at this moment and replaces the one
        // from the intent.
        auxConfig = ((AuxiliaryPickerFragment) fragment).getAuxConfig();
        Intent intent = new Intent();
        intent.putExtra("auxConfig", auxConfig);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Cancel takes the same route as the back key, through goBack.
     */
    public void cancelAuxConfig(View view) {
        onBackPressed();
    }

    /**
     * Returns the intent's configuration until validateAuxConfig replaces it.
     */
    public AuxConfiguration getConfig() {
        return auxConfig;
    }
}
