/*
 * Shows the account settings menu and passes each row tap to the hosting
 * AccountConfigurationActivity. onCreateView wires three table rows to onRowSelected through the
 * listener field and tints their icons. onRowSelected maps the tapped row's view id to the
 * activity method that opens the matching screen. When the fragment's arguments set
 * mustChangePassword, onResume first sends the user to ModifyPasswordActivity, passing the
 * password read from the stored credentials.
 */
package app.com.lightwave.connected.ui.fragment;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableRow;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.models.UserAccount;
import app.com.lightwave.connected.ui.TableRowListener;
import app.com.lightwave.connected.ui.activity.AccountConfigurationActivity;
import app.com.lightwave.connected.ui.activity.ModifyPasswordActivity;
import app.com.lightwave.connected.utils.AuthenticationManager;

public class AccountConfigurationFragment extends SmartControlFragment implements TableRowListener {

    /**
     * Points to this fragment once onCreate has run; the row click handlers call through it, so
     * they rely on onCreate running before onCreateView.
     */
    private TableRowListener listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Save listener
        listener = this;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Check if user must change password
        Bundle args = getArguments();
        // Because this check is in onResume, it runs each time the fragment returns to the
        // foreground while the argument is true, not only on first display. When there are no
        // arguments, the check is skipped.
        if (args != null && args.getBoolean("mustChangePassword")) {
            // Build change password intent with the temporary password
            Intent i = new Intent(getActivity(), ModifyPasswordActivity.class);

            UserAccount userAccount = AuthenticationManager.getInstance().getCurrentUser();
            // The credentials are Base64 text "user:password", split at the first colon only, so a
            // password may hold colons: "a:b:c" gives "b:c". Text with no colon throws
            // ArrayIndexOutOfBoundsException, and a null user or credentials throws
            // NullPointerException.
            String temporaryPassword = new String(Base64.decode(userAccount.getCredentials().getBytes(), Base64.DEFAULT)).split(":", 2)[1];

            i.putExtra("temporaryPassword", temporaryPassword);
            startActivity(i);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_configuration, container, false);

        // Set modify account information button behavior
        TableRow modifyInformationTableRow = (TableRow) view.findViewById(R.id.modify_information_table_row);
        modifyInformationTableRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The second argument (0, 2 or 3 in these handlers) is passed along, but
                // onRowSelected picks its action from the view id alone.
                listener.onRowSelected(v.getId(), 0);
            }
        });

        // Set change password button behavior
        TableRow modifyPasswordTableRow = (TableRow) view.findViewById(R.id.modify_password_table_row);
        modifyPasswordTableRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRowSelected(v.getId(), 2);
            }
        });

        // Set pin management button behavior
        TableRow pinManagementTableRow = (TableRow) view.findViewById(R.id.pin_management_table_row);
        pinManagementTableRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRowSelected(v.getId(), 3);
            }
        });

        // Tint each table row
        tintRowIcons(modifyInformationTableRow);
        tintRowIcons(modifyPasswordTableRow);
        tintRowIcons(pinManagementTableRow);

        return view;
    }

    /**
     * Expects the row's children at index 0 and 2 to be ImageViews, or the casts throw
     * ClassCastException. Both icons are tinted with the astronaut colour in SRC_IN mode, which
     * keeps each icon's shape and replaces its colours.
     */
    private void tintRowIcons(TableRow row) {
        ImageView icon1 = (ImageView) row.getChildAt(0);
        ImageView icon2 = (ImageView) row.getChildAt(2);

        icon1.setColorFilter(ContextCompat.getColor(getActivity(), R.color.astronaut), PorterDuff.Mode.SRC_IN);
        icon2.setColorFilter(ContextCompat.getColor(getActivity(), R.color.astronaut), PorterDuff.Mode.SRC_IN);
    }


    @Override
    public void onRowSelected(int rowId, int position) {
        // The host must be an AccountConfigurationActivity, since each branch casts to it; an id
        // that matches none of the three rows does nothing.
        switch (rowId) {
            case R.id.modify_information_table_row:
                ((AccountConfigurationActivity) getSmartControlActivity()).openUserInformationModification();
                break;

            case R.id.pin_management_table_row:
                ((AccountConfigurationActivity) getSmartControlActivity()).openUserPinManagement();
                break;

            case R.id.modify_password_table_row:
                ((AccountConfigurationActivity) getSmartControlActivity()).openUserPasswordModification();
                break;
        }
    }

}
