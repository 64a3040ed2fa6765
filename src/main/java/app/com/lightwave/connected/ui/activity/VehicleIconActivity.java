/*
 * Hosts the vehicle icon screen. The BleSystem in the "system" intent extra is passed to a
 * VehicleIconFragment as an argument, and a system goes back to the caller under the same key with
 * RESULT_OK. updateVehicleIcon returns the system the fragment holds, while back and cancel pass
 * the activity's own field to goBack.
 */
package app.com.lightwave.connected.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.models.BleSystem;
import app.com.lightwave.connected.ui.fragment.VehicleIconFragment;

import java.io.Serializable;

public class VehicleIconActivity extends SmartControlActivity {

    private BleSystem system;

    /**
     * Prepares the vehicle icon screen's UI.
     * @param savedInstanceState saved state; the fragment is only added when it is null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestForTheme = false;
        // The theme is applied before super.onCreate so that the views inflated afterwards use it.
        setTheme(R.style.AutomobilityTheme_NoActionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicle_icon);

        system = (BleSystem) getIntent().getSerializableExtra("system");
        // On recreation the FragmentManager restores the fragment that was already added, so
        // adding one here again would stack a second one.
        if (savedInstanceState == null) {
            fragment = new VehicleIconFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable("system", system);
            fragment.setArguments(bundle);
            getFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_vehicle_icon, menu);
        return true;
    }

    @Override
    public void onBackPressed() {
        goBack(new String[]{"system"}, new Serializable[]{system}, RESULT_OK);
        super.onBackPressed();
    }

    public void cancel(View view) {
        onBackPressed();
    }

    public void updateVehicleIcon(View view) {
        // The system is read from the fragment rather than the intent, so the changes made there
        // reach the caller.
        system = ((VehicleIconFragment) fragment).getSystem();
        Intent i = new Intent();
        i.putExtra("system", system);
        setResult(RESULT_OK, i);
        finish();
    }
}
