package app.com.lightwave.connected.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.models.BleSystem;
import app.com.lightwave.connected.ui.fragment.SystemsListFragment;

/**
 * The account's vehicles. With "openSystem", the system given opens at once.
 */
public class SystemsListActivity extends SmartControlActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_systems_list);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(!getIntent().getBooleanExtra("hideBackButton", false));
        }
        if (savedInstanceState == null) {
            fragment = new SystemsListFragment();
            getFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
            if (system != null && getIntent().getBooleanExtra("openSystem", false)) {
                openControlScreen(system);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void openControlScreen(BleSystem system) {
        Intent intent = new Intent(this, RemoteControlScreenActivity.class);
        intent.putExtra("system", system);
        startActivity(intent);
        finish();
    }

    public void openQrCodeScannerForSystem() {
        startActivity(new Intent(this, AddDeviceActivity.class));
    }
}
