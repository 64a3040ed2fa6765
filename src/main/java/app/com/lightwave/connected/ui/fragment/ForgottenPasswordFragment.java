/*
 * Requests a temporary password for an email address: the field may be pre-filled from the
 * "user_email" argument, the send button checks the address format and hands a
 * RequestTemporaryPasswordQuery to AuthenticationManager, and the return button goes back.
 */
package app.com.lightwave.connected.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.services.queries.RequestTemporaryPasswordQuery;
import app.com.lightwave.connected.utils.AuthenticationManager;
import app.com.lightwave.connected.utils.ConnectedRegex;
import app.com.lightwave.connected.utils.SnackBarFactory;

public class ForgottenPasswordFragment extends SmartControlFragment{
    private EditText emailEditText;
    private String email;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Arguments are optional; without them or the key, the email field starts empty.
        if (bundle != null) {
            email = bundle.getString("user_email", null);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_forgotten_password, container, false);
        emailEditText = (EditText) rootView.findViewById(R.id.account_email_edit_text);
        Button sendTempButton = (Button) rootView.findViewById(R.id.send_temp_password_button);
        Button returnButton = (Button) rootView.findViewById(R.id.return_button);

        if (email != null) {
            emailEditText.setText(email);
        }

        returnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts like the back button on the host activity.
                getActivity().onBackPressed();
            }
        });

        sendTempButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An invalid address shows a red snackbar and nothing is sent.
                if (!ConnectedRegex.checkEmailEntry(emailEditText.getText().toString())) {
                    SnackBarFactory.getInstance().createSnackbar(getView(), getResources().getString(R.string.invalid_email_format), Color.RED, Color.WHITE).show();
                } else {
                    requestTemporaryPassword(emailEditText.getText().toString());
                }
            }
        });

        return rootView;
    }

    private void requestTemporaryPassword(String email) {
        RequestTemporaryPasswordQuery requestTemporaryPasswordQuery = new RequestTemporaryPasswordQuery();
        requestTemporaryPasswordQuery.setEmail(email);
        AuthenticationManager.getInstance().onRequestTemporaryPassword(getSmartControlActivity(), requestTemporaryPasswordQuery);
    }
}
