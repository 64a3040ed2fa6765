package app.com.lightwave.connected.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.models.BleSystem;
import app.com.lightwave.connected.ui.fragment.VehicleConfigurationFragment;

import java.io.Serializable;

/**
 * The vehicle's configuration screen, reached after the car settings are saved. Back hands the
 * system, as the car settings left it, to the caller.
 */
public class VehicleConfigurationActivity extends SmartControlActivity {

    private static final int CAR_CONTROL = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicle_configuration);
        if (savedInstanceState == null) {
            fragment = new VehicleConfigurationFragment();
            getFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        }
    }

    public void goToCarControl() {
        Intent intent = new Intent(this, CarControlActivity.class);
        intent.putExtra("system", system);
        startActivityForResult(intent, CAR_CONTROL);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CAR_CONTROL && data != null && data.hasExtra("system")) {
            system = (BleSystem) data.getSerializableExtra("system");
        }
    }

    @Override
    public void onBackPressed() {
        goBack(new String[]{"system"}, new Serializable[]{system}, RESULT_OK);
        super.onBackPressed();
    }
}
