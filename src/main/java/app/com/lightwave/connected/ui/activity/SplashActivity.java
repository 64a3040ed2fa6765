package app.com.lightwave.connected.ui.activity;

import android.content.Context;
import android.os.Bundle;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.models.UserAccount;
import app.com.lightwave.connected.services.queries.LoginQuery;
import app.com.lightwave.connected.utils.AuthenticationManager;

/**
 * The launcher: the login screen, which logs the last user in again when one is saved. A failed
 * login leaves its message on the login form.
 */
public class SplashActivity extends AuthenticationActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UserAccount savedUser = AuthenticationManager.getInstance().getCurrentUser();
        boolean hasLastUser = getSharedPreferences(getString(R.string.prefs_users), Context.MODE_PRIVATE).contains("lastLoggedUser");
        // Read once: each read decrypts the stored credentials.
        String credentials = savedUser == null ? null : AuthenticationManager.getInstance().getCredentials();
        if (savedInstanceState == null && hasLastUser && credentials != null) {
            savedUser.setCredentials(credentials);
            AuthenticationManager.getInstance().onLogin(this, new LoginQuery(savedUser));
        }
    }
}
