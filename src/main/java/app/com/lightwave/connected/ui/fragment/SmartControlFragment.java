package app.com.lightwave.connected.ui.fragment;

import android.app.Fragment;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.view.View;

import app.com.lightwave.connected.ui.activity.SmartControlActivity;

/**
 * Base for the app's fragments. It assumes the host is a SmartControlActivity.
 */
public class SmartControlFragment extends Fragment {

    private Context appContext;

    public SmartControlFragment() {
    }

    @Override
    public void onAttach(Context context) {
        // Keeps the application context, which outlives the activity. It is null until the first
        // attach.
        appContext = context.getApplicationContext();
        super.onAttach(context);
    }

    public SmartControlActivity getSmartControlActivity() {
        return (SmartControlActivity) getActivity();
    }

    public Context getApplicationContext() {
        return appContext;
    }

    protected boolean isBluetoothEnabled() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSmartControlActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        // Returns false when the Bluetooth service or its adapter is unavailable.
        return bluetoothManager != null && bluetoothManager.getAdapter() != null && bluetoothManager.getAdapter().isEnabled();
    }

    /**
     * Empty hook; subclasses override it to look up their views.
     */
    protected void getWidgets(View view) {
    }

    /**
     * Empty hook; the screens that talk to the vehicle override it to follow Bluetooth being
     * turned on or off.
     */
    public void bluetoothStateHasChanged(boolean enabled) {
    }

}
