package app.com.lightwave.connected.ui.activity;

import android.os.Bundle;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.ui.fragment.CreateAccountFragment;

/**
 * A screen where the user can Sign Up for a new account.
 */
public class CreateAccountActivity extends SmartControlActivity {

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_account);
		// In case savedInstanceState is null we are fresh creating the activity.
		if (savedInstanceState == null) {
			// Initialize the activity with a CreateAccountFragment.
			getFragmentManager().beginTransaction().add(R.id.container, new CreateAccountFragment()).commit();
		}
	}

	@Override
	protected void onStart() {
		// Cleared before super.onStart() so that the base class sees false while it starts.
		shouldRegister = false;
		super.onStart();
	}
}
