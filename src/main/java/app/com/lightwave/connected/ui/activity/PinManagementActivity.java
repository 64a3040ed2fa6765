/*
 * Hosts PinManagementFragment and launches UserPinActivity for creating, changing or removing a
 * PIN; the intent action is what distinguishes the three cases. A RESULT_OK under REQUEST_PIN
 * replaces the fragment with a fresh one. Back and up return RESULT_GO_BACK with no extras.
 */
package app.com.lightwave.connected.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.SmartControlApplication;
import app.com.lightwave.connected.ui.fragment.PinManagementFragment;

public class PinManagementActivity extends SmartControlActivity {
	/**
	 * toString on a constant gives its name, e.g. "MODIFY_PIN", which is sent as the intent
	 * action.
	 */
	public enum ActionPin {
		CREATE_PIN, MODIFY_PIN, REMOVE_PIN, ENTER_PIN
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pin_management);
		// The custom action bar view must contain action_bar_title.
		TextView titleTextView = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.action_bar_title);
		titleTextView.setText(getResources().getString(R.string.title_activity_pin_management));
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().add(R.id.container, new PinManagementFragment()).commit();
		}
	}

	@Override
	protected void onStart() {
		// shouldRegister is cleared before super.onStart runs.
		shouldRegister = false;
		super.onStart();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// All PIN flows share request code REQUEST_PIN, so any OK result reloads the fragment.
		if (requestCode == SmartControlApplication.REQUEST_PIN && resultCode == RESULT_OK) {
			// Reload the fragment since there has been a change in the PIN.
			getFragmentManager().beginTransaction().replace(R.id.container, new PinManagementFragment()).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Returns RESULT_GO_BACK with no extras, not RESULT_OK or RESULT_CANCELED.
		super.goBack(null, null, RESULT_GO_BACK);
		super.onBackPressed();
	}

	public void openCreatePin() {
		final Intent intent = new Intent(this, UserPinActivity.class);
		// No action is set here, so UserPinActivity receives a null action for the create flow.
		startActivityForResult(intent, SmartControlApplication.REQUEST_PIN);
	}

	public void openModifyPin() {
		final Intent intent = new Intent(this, UserPinActivity.class);
		startActivityForResult(intent.setAction(ActionPin.MODIFY_PIN.toString()), SmartControlApplication.REQUEST_PIN);
	}

	public void openRemovePin() {
		final Intent intent = new Intent(this, UserPinActivity.class);
		startActivityForResult(intent.setAction(ActionPin.REMOVE_PIN.toString()), SmartControlApplication.REQUEST_PIN);
	}
}
