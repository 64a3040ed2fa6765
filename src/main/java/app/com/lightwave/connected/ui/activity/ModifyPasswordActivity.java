package app.com.lightwave.connected.ui.activity;

import android.os.Bundle;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.ui.fragment.ModifyPasswordFragment;
import app.com.lightwave.connected.utils.AuthenticationManager;

public class ModifyPasswordActivity extends SmartControlActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_password);
        if (savedInstanceState == null) {
            Bundle arguments = new Bundle();
            arguments.putSerializable("user", AuthenticationManager.getInstance().getCurrentUser());
            arguments.putString("temporaryPassword", getIntent().getStringExtra("temporaryPassword"));
            fragment = new ModifyPasswordFragment();
            fragment.setArguments(arguments);
            getFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        }
    }
}
