/*
 * Edit screen for the first name, last name and phone of the account passed in the arguments under
 * "user". The view is built once and pre-filled from that account. The save button copies the
 * fields into accountToSave and hands it to AuthenticationManager.
 */
package app.com.lightwave.connected.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.models.UserAccount;
import app.com.lightwave.connected.utils.AuthenticationManager;

public class ModifyUserInformationFragment extends SmartControlFragment {

    private EditText firstNameEditText;
    private EditText lastNameEditText;
    private EditText phoneEditText;
    private View rootView;

    private UserAccount userAccount;
    /**
     * Same reference as userAccount, so saving writes the edits into the object read from the
     * arguments.
     */
    private UserAccount accountToSave;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        userAccount = (UserAccount) getArguments().getSerializable("user");
        accountToSave = userAccount;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Later calls return the kept view with the user's edits intact instead of refilling it
        // from userAccount.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_modify_user_information, container, false);

            firstNameEditText = (EditText) rootView.findViewById(R.id.first_name_edit_text);
            lastNameEditText = (EditText) rootView.findViewById(R.id.last_name_edit_text);
            phoneEditText = (EditText) rootView.findViewById(R.id.account_phone_edit_text);

            firstNameEditText.setText(userAccount.getFirstName());
            lastNameEditText.setText(userAccount.getLastName());
            phoneEditText.setText(userAccount.getPhone());
            // Added after the initial setText, so the stored number is not reformatted until the
            // user edits it.
            phoneEditText.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

            Button saveModificationsButton = (Button) rootView.findViewById(R.id.save_modifications_button);

            saveModificationsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    saveUserInformation();
                }
            });
        }

        return rootView;
    }

    /**
     * Copies the three fields as typed, empty strings included, then passes the same account
     * object to AuthenticationManager with the activity.
     */
    private void saveUserInformation() {
        accountToSave.setFirstName(firstNameEditText.getText().toString());
        accountToSave.setLastName(lastNameEditText.getText().toString());
        accountToSave.setPhone(phoneEditText.getText().toString());

        AuthenticationManager.getInstance().updateUser(getSmartControlActivity(), accountToSave);
    }
}
