package app.com.lightwave.connected.ui.activity;

import android.os.Bundle;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.models.UserAccount;
import app.com.lightwave.connected.services.queries.LoginQuery;
import app.com.lightwave.connected.ui.fragment.ModifyUserInformationFragment;
import app.com.lightwave.connected.utils.AuthenticationManager;

/**
 * Shows the stored account at once, then again as the web service has it.
 */
public class ModifyUserInformationActivity extends SmartControlActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_user_information);
        UserAccount user = AuthenticationManager.getInstance().getCurrentUser();
        loadFragment(user);
        AuthenticationManager.getInstance().retrieveUserInfo(this, new LoginQuery(user));
    }

    public void loadFragment(UserAccount user) {
        fragment = new ModifyUserInformationFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable("user", user);
        fragment.setArguments(arguments);
        getFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }
}
