/*
 * Collects email, password, name and phone for a new account, checks the input locally and hands a
 * CreateAccountQuery to AuthenticationManager. The create button calls validateAndSubmit, which
 * reports the first failing check in a red snackbar and calls createAccount only when every check
 * passes.
 */
package app.com.lightwave.connected.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.services.queries.CreateAccountQuery;
import app.com.lightwave.connected.utils.AuthenticationManager;
import app.com.lightwave.connected.utils.ConnectedRegex;
import app.com.lightwave.connected.utils.SnackBarFactory;

public class CreateAccountFragment extends SmartControlFragment {
    private EditText emailEditText, emailConfirmEditText, passwordEditText, passwordConfirmEditText, firstNameEditText, lastNameEditText, phoneEditText;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_create_account, container, false);

        emailEditText = (EditText) rootView.findViewById(R.id.account_email_edit_text);
        emailConfirmEditText = (EditText) rootView.findViewById(R.id.account_email_edit_text_confirm);
        passwordEditText = (EditText) rootView.findViewById(R.id.account_password_edit_text);
        passwordConfirmEditText = (EditText) rootView.findViewById(R.id.account_password_edit_text_confirm);
        firstNameEditText = (EditText) rootView.findViewById(R.id.first_name_edit_text);
        lastNameEditText = (EditText) rootView.findViewById(R.id.last_name_edit_text);
        phoneEditText = (EditText) rootView.findViewById(R.id.account_phone_edit_text);
        // Formats the phone number as it is typed, following the device locale's conventions.
        phoneEditText.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

        Button createAccountButton = (Button) rootView.findViewById(R.id.create_account_button);
        createAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateAndSubmit();
            }
        });

        return rootView;
    }

    /**
     * Checks run in a fixed order and stop at the first failure: required fields, email format,
     * email confirmation, password confirmation. The required check looks only at the email and
     * first-name fields.
     */
    private void validateAndSubmit() {
        if (!emailEditText.getText().toString().equals("") && !firstNameEditText.getText().toString().equals("") && !firstNameEditText.getText().toString().equals("")) {
            if (!ConnectedRegex.checkEmailEntry(emailEditText.getText().toString())) {
                SnackBarFactory.getInstance().createSnackbar(getView(), getResources().getString(R.string.invalid_email_format), Color.RED, Color.WHITE).show();
            } else if (!emailEditText.getText().toString().equals(emailConfirmEditText.getText().toString())) {
                SnackBarFactory.getInstance().createSnackbar(getView(), getResources().getString(R.string.email_not_identical), Color.RED, Color.WHITE).show();
            } else if (!passwordEditText.getText().toString().equals(passwordConfirmEditText.getText().toString())) {
                SnackBarFactory.getInstance().createSnackbar(getView(), getResources().getString(R.string.password_not_identical), Color.RED, Color.WHITE).show();
            } else {
                createAccount();
            }
        } else {
            SnackBarFactory.getInstance().createSnackbar(getView(), getResources().getString(R.string.fields_required), Color.RED, Color.WHITE).show();
        }
    }

    /**
     * The phone number is sent as it appears in the field, including the formatting the watcher
     * added.
     */
    private void createAccount() {
        CreateAccountQuery createAccountQuery = new CreateAccountQuery();
        createAccountQuery.setCredentials(emailEditText.getText().toString(), passwordEditText.getText().toString());
        createAccountQuery.setFirstName(firstNameEditText.getText().toString());
        createAccountQuery.setLastName(lastNameEditText.getText().toString());
        createAccountQuery.setPhoneNumber(phoneEditText.getText().toString());

        // This fragment does no further work once the query is handed off with the activity.
        AuthenticationManager.getInstance().onCreateAccount(getSmartControlActivity(), createAccountQuery);
    }
}
