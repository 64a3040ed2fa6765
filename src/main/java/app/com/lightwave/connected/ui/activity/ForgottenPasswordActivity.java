package app.com.lightwave.connected.ui.activity;

import android.os.Bundle;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.ui.fragment.ForgottenPasswordFragment;

/**
 * An activity that represents the "Forgotten Password" feature.
 */
public class ForgottenPasswordActivity extends SmartControlActivity {

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// The theme is set before setContentView and super.onCreate so the inflated views use it.
		requestForTheme = false;
		setTheme(R.style.AutomobilityTheme_NoActionBar);
		setContentView(R.layout.activity_forgotten_password);
		super.onCreate(savedInstanceState);
		// In case savedInstanceState is null we are fresh creating the activity.
		if (savedInstanceState == null) {
			final String userEmail = getIntent().getStringExtra("user_email");
			// Initialize the activity with a ForgottenPasswordFragment.
			fragment = new ForgottenPasswordFragment();
			// Arguments are set only when an email was passed, so the fragment must also work
			// without arguments.
			if (userEmail != null) {
				final Bundle bundle = new Bundle();
				bundle.putString("user_email", userEmail);
				fragment.setArguments(bundle);
			}
			getFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
		}
	}

	@Override
	protected void onStart() {
		shouldRegister = false;
		super.onStart();
	}
}
