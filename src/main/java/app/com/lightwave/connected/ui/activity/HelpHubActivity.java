package app.com.lightwave.connected.ui.activity;

import android.os.Bundle;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.ui.fragment.AppHelpFragment;
import app.com.lightwave.connected.ui.fragment.HelpHubFragment;

public class HelpHubActivity extends SmartControlActivity {

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_help_hub);
		// A recreated activity gets its fragment back from the saved state.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().add(R.id.container, new HelpHubFragment(), "help-hub-fragment").commit();
		}
	}

	public void openAppHelp() {
		// Replaced without a back stack entry. onBackPressed handles the way back by its tag.
		getFragmentManager().beginTransaction().replace(R.id.container, new AppHelpFragment(), "app-help-fragment").commit();
	}

	@Override
	public void onBackPressed() {
		// instanceof is false when no fragment has this tag.
		if (getFragmentManager().findFragmentByTag("app-help-fragment") instanceof AppHelpFragment) {
			// We are already in "App Help" fragment, so it should be replaced to "Help Hub" fragment.
			getFragmentManager().beginTransaction().replace(R.id.container, new HelpHubFragment(), "help-hub-fragment").commit();
		} else {
			// We are in "Help Hub" fragment, so it should always redirect to the previous activity.
			super.onBackPressed();
		}
	}
}
