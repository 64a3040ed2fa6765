/*
 * Login screen: it shows a LoginFragment, joins the entered e-mail and password into a Base64
 * credential and hands it in a LoginQuery to AuthenticationManager. It also opens account creation
 * and password recovery, passing along any e-mail already typed.
 */
package app.com.lightwave.connected.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.models.UserAccount;
import app.com.lightwave.connected.services.queries.LoginQuery;
import app.com.lightwave.connected.ui.fragment.LoginFragment;
import app.com.lightwave.connected.ui.fragment.SmartControlFragment;
import app.com.lightwave.connected.utils.AuthenticationManager;

public class AuthenticationActivity extends SmartControlActivity {
    @Override public void onCreate(Bundle savedInstanceState) {
        requestForTheme = false;
        // setTheme comes before setContentView so the layout inflates with this theme; the
        // fragment is replaced on every creation, so a recreated screen gets a fresh
        // LoginFragment.
        setTheme(R.style.AutomobilityTheme_NoActionBar);
        setContentView(R.layout.activity_authentication);
        super.onCreate(savedInstanceState);
        fragment = new LoginFragment();
        getFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    /**
     * Back sends the user to the home screen without finishing this activity.
     */
    @Override public void onBackPressed() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Finishes only for request code -1 combined with result code RESULT_GO_BACK.
        if (requestCode == -1 && resultCode == RESULT_GO_BACK) finish();
    }

    public void createAccount(View view) {
        startActivity(new Intent(this, CreateAccountActivity.class));
    }

    public void login(View view) {
        String[] credentialsTmp = ((LoginFragment) fragment).getCredentials();
        UserAccount userAccountTmp = new UserAccount();
        // Base64 DEFAULT appends a line break: "a:b" encodes to YTpi followed by a newline.
        userAccountTmp.setCredentials(Base64.encodeToString((credentialsTmp[0] + ":" + credentialsTmp[1]).getBytes(), Base64.DEFAULT));
        LoginQuery query = new LoginQuery(userAccountTmp);
        AuthenticationManager.getInstance().onLogin(this, query);
    }

    public void forgotPassword(View view) {
        String[] credentialsTmp = ((LoginFragment) fragment).getCredentials();
        // An empty e-mail field opens recovery with no extra; otherwise the e-mail travels under
        // "user_email".
        if (credentialsTmp[0].equals("")) {
            startActivity(new Intent(this, ForgottenPasswordActivity.class));
        } else {
            Intent intent = new Intent(this, ForgottenPasswordActivity.class);
            intent.putExtra("user_email", credentialsTmp[0]);
            startActivity(intent);
        }
    }

    @Override public SmartControlFragment getFragment() {
        return fragment;
    }
}
