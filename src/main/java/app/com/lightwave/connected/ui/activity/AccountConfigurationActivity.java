/*
 * Shows the account configuration fragment and provides three navigation methods that start the
 * screens for editing user information, changing the password and managing the PIN.
 */
package app.com.lightwave.connected.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.ui.fragment.AccountConfigurationFragment;

public class AccountConfigurationActivity extends SmartControlActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_configuration);
        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.container, new AccountConfigurationFragment(), "account-configuration-fragment").commit();
        }
    }

    /**
     * These take no View parameter, so they suit calls from code rather than a layout onClick
     * attribute; this activity stays on the stack, and back returns here.
     */
    public void openUserInformationModification() {
        startActivity(new Intent(this, ModifyUserInformationActivity.class));
    }

    public void openUserPasswordModification() {
        startActivity(new Intent(this, ModifyPasswordActivity.class));
    }

    public void openUserPinManagement() {
        startActivity(new Intent(this, PinManagementActivity.class));
    }
}
