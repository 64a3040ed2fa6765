/*
 * Login screen that inflates its layout, shows the app version and, in the carlink flavor only,
 * swaps in the carlink dealer logo. It keeps the two credential fields so the hosting code can
 * read them through getCredentials.
 */
package app.com.lightwave.connected.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.com.lightwave.connected.BuildConfig;
import app.com.lightwave.connected.R;

public class LoginFragment extends SmartControlFragment {

    private EditText accountEmailEditText;
    private EditText accountPasswordEditText;

    public LoginFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_login, container, false);
        // Must run before anything reads the edit texts, since this is where they are assigned.
        getWidgets(rootView);

        ((TextView)rootView.findViewById(R.id.app_version_text_view)).setText(String.format("Version %s", BuildConfig.VERSION_NAME));

        return rootView;
    }

    @Override
    protected void getWidgets(View rootView) {
        super.getWidgets(rootView);

        ImageView dealerLogoImageView = (ImageView) rootView.findViewById(R.id.dealer_logo_image_view);

        // Build flavor check: the carlink logo is only shown in the carlink build
        if (BuildConfig.FLAVOR.equals("carlink")) {
            // In every other flavor the image view keeps whatever the layout gives it.
            dealerLogoImageView.setImageDrawable(ContextCompat.getDrawable(getSmartControlActivity(), R.drawable.carlink_logo));
        }

        accountEmailEditText = (EditText) rootView.findViewById(R.id.account_email_edit_text);
        accountPasswordEditText = (EditText) rootView.findViewById(R.id.account_password_edit_text);
    }

    /**
     * Returns a two-element array with the email at index 0 and the password at index 1, exactly
     * as typed; it works only after onCreateView has assigned the fields.
     */
    public String[] getCredentials() {
        return new String[]{accountEmailEditText.getText().toString(), accountPasswordEditText.getText().toString()};
    }
}
