package app.com.lightwave.connected.ui.activity;

import android.os.Bundle;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.ui.fragment.UserPinFragment;

/**
 * The PIN pad. The intent's action names the PinManagementActivity.ActionPin to do; none means
 * creating a PIN.
 */
public class UserPinActivity extends SmartControlActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_pin);
        if (savedInstanceState == null) {
            String action = getIntent().getAction();
            Bundle arguments = new Bundle();
            arguments.putSerializable("actionPin", action == null ? PinManagementActivity.ActionPin.CREATE_PIN : PinManagementActivity.ActionPin.valueOf(action));
            fragment = new UserPinFragment();
            fragment.setArguments(arguments);
            getFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        }
    }

    /**
     * SmartControlApplication closes this screen this way once a PIN is set or removed.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        super.onBackPressed();
    }
}
