/*
 * Password change screen for the account passed in the arguments under "user". The user types the
 * old password, a new one and a confirmation. On click, passwordsMatch checks the old password
 * against the account's stored credentials and the new one against the confirmation, and only then
 * does changePassword send both to AuthenticationManager. An optional "temporaryPassword" argument
 * pre-fills the old password and shows a warning dialog on resume.
 */
package app.com.lightwave.connected.ui.fragment;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.models.UserAccount;
import app.com.lightwave.connected.services.queries.UpdatePasswordQuery;
import app.com.lightwave.connected.utils.AuthenticationManager;
import app.com.lightwave.connected.utils.SnackBarFactory;

public class ModifyPasswordFragment extends SmartControlFragment {

    private static final String LOG_TAG = "ModifyPasswordFragment";

    private UserAccount userAccount;

    private EditText oldPasswordEditText;
    private EditText newPasswordEditText;
    private EditText confirmationPasswordEditText;

    private String encodedOldPassword;
    private String encodedNewPassword;
    private String encodedConfirmationPassword;

    /**
     * Null unless the arguments carry "temporaryPassword".
     */
    private String temporaryPassword;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        userAccount = (UserAccount) getArguments().getSerializable("user");
        temporaryPassword = getArguments().getString("temporaryPassword", null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume runs after onCreateView, so the field already exists; the dialog appears again
        // on every resume while temporaryPassword is set.
        if(temporaryPassword != null) {
            oldPasswordEditText.setText(temporaryPassword);
            final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle("Temporary password")
                    .setMessage("You are connected with a temporary password. You must change it.")
                    .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create();
            dialog.show();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_modify_password, container, false);

        oldPasswordEditText = (EditText) rootView.findViewById(R.id.old_password_edit_text);
        newPasswordEditText = (EditText) rootView.findViewById(R.id.new_password_edit_text);
        confirmationPasswordEditText = (EditText) rootView.findViewById(R.id.confirmation_password_edit_text);

        Button changePasswordButton = (Button) rootView.findViewById(R.id.change_password_button);

        changePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A wrong old password and a differing confirmation both lead to this same
                // message.
                if (passwordsMatch()) {
                    changePassword();
                } else {
                    SnackBarFactory.getInstance().createSnackbar(getView(), "Passwords don't match.", Color.RED, Color.WHITE).show();
                }

            }
        });

        return rootView;
    }

    /**
     * Both checks compare Base64 forms. The typed old password must equal the password part of the
     * account's Base64 "user:password" credentials, and the new password must equal the
     * confirmation. Base64.DEFAULT ends each string with a line break, which is the same on both
     * sides, so equal strings mean equal bytes. The method returns false at the first failed check
     * and fills the encoded fields as it goes.
     */
    private boolean passwordsMatch() {
        encodedOldPassword = Base64.encodeToString(oldPasswordEditText.getText().toString().getBytes(), Base64.DEFAULT);
        // The decoded credentials have the form "user:password". Index 1 is all that follows the
        // first colon, so a password may hold colons.
        String decodedCredentials = new String(Base64.decode(userAccount.getCredentials(), Base64.DEFAULT));
        String oldPasswordFromAuthentication = Base64.encodeToString(decodedCredentials.split(":", 2)[1].getBytes(), Base64.DEFAULT);
        if (encodedOldPassword.equals(oldPasswordFromAuthentication)) {
            encodedNewPassword = Base64.encodeToString(newPasswordEditText.getText().toString().getBytes(), Base64.DEFAULT);
            encodedConfirmationPassword = Base64.encodeToString(confirmationPasswordEditText.getText().toString().getBytes(), Base64.DEFAULT);
            if (encodedNewPassword.equals(encodedConfirmationPassword)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Re-reads the fields instead of using the values stored by passwordsMatch; the encoding is
     * identical, so the query holds the same strings that were just compared.
     */
    private void changePassword() {
        Log.d(LOG_TAG, "[changePassword] - Passwords are correct, updating");

        UpdatePasswordQuery query = new UpdatePasswordQuery();
        query.setOldPassword(Base64.encodeToString(oldPasswordEditText.getText().toString().getBytes(), Base64.DEFAULT));
        query.setNewPassword(Base64.encodeToString(newPasswordEditText.getText().toString().getBytes(), Base64.DEFAULT));

        AuthenticationManager.getInstance().onChangePassword(getSmartControlActivity(), query);
    }

}
