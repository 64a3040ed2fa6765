/*
 * Hosts a CarControlFragment for one BleSystem, held in the inherited system field, and routes its
 * configuration sub-screens through request codes. The open methods start the aux, icon or
 * protocol picker for a result, with the system as an extra. onActivityResult matches the request
 * code, passes the returned aux config or replacement system to the fragment, and for aux and icon
 * results also saves the system through SystemsListManager. Back and up both return the current
 * system with RESULT_OK. The temperature radio buttons store the chosen unit in shared
 * preferences.
 */
package app.com.lightwave.connected.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.models.AuxConfiguration;
import app.com.lightwave.connected.models.BleSystem;
import app.com.lightwave.connected.services.bluetooth.SystemsListManager;
import app.com.lightwave.connected.ui.fragment.CarControlFragment;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * An activity that represents the vehicle control for a certain system in the application.
 */
public class CarControlActivity extends SmartControlActivity {
	private static final String logTag = CarControlActivity.class.getSimpleName();

	/**
	 * Results are told apart only by request code, so these three values must stay distinct from
	 * each other.
	 */
	public static final int CONFIG_AUX = 1;
	public static final int CONFIG_ICON = 2;
	public static final int CONFIG_PROTOCOL = 3;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_car_control);
		if (getSupportActionBar() != null) {
			// The title sits in a custom action bar view, so that view must contain
			// action_bar_title.
			TextView titleTextView = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.action_bar_title);
			titleTextView.setText(getResources().getString(R.string.title_activity_vehicle_control));
		}
		// In case savedInstanceState is null we are fresh creating the activity.
		if (savedInstanceState == null) {
			// Initialize the activity with a CarControlFragment.
			fragment = new CarControlFragment();
			// The fragment reads the system under the key "system". On recreation this block is
			// skipped and the fragment manager restores the existing fragment with its arguments.
			final Bundle arguments = new Bundle();
			arguments.putSerializable("system", system);
			fragment.setArguments(arguments);
			getFragmentManager().beginTransaction().add(R.id.container, fragment, "car-control-fragment").commit();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Android delivers onActivityResult before onResume, so the colors follow a system that a
		// picker has just replaced.
		applyActionBarColors(getSupportActionBar(), system);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// The up arrow goes through onBackPressed, so it also returns the system to the caller.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// With no attached fragment, every result is dropped and system is left unchanged.
		if (fragment != null && !fragment.isDetached()) {
			if (requestCode == CONFIG_AUX && resultCode == RESULT_OK) {
				Log.d(logTag, "[onActivityResult] - Received new aux config");
				// saveSelectedAuxConfig runs before updateSystem, so any change it makes to system
				// is included in the save.
				AuxConfiguration selectedAux = (AuxConfiguration) data.getSerializableExtra("auxConfig");
				((CarControlFragment) fragment).saveSelectedAuxConfig(selectedAux);
				SystemsListManager.getInstance().updateSystem(this, system);

			}
			if (requestCode == CONFIG_ICON && resultCode == RESULT_OK) {
				// The icon picker returns a whole BleSystem, which replaces the field before it
				// reaches the fragment and is saved.
				system = (BleSystem) data.getSerializableExtra("system");
				((CarControlFragment) fragment).setVehicleIconConfig(system);
				SystemsListManager.getInstance().updateSystem(this, system);
			}
			if (requestCode == CONFIG_PROTOCOL && resultCode == RESULT_OK) {
				// This result replaces system and updates the manufacturer, but it is not passed
				// to updateSystem here.
				system = (BleSystem) data.getSerializableExtra("system");
				((CarControlFragment) fragment).setCurrentManufacturer(system);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Keys and values are paired by index. goBack runs before the default back handling
		// finishes the activity.
		super.goBack(new String[]{"system"}, new Serializable[]{system}, RESULT_OK);
		super.onBackPressed();
	}

	public void openAuxConfig(final int position) {
		final Intent intent = new Intent(this, AuxiliaryPickerActivity.class);
		final ArrayList<AuxConfiguration> auxConfigs = system.getAuxConfigurations();
		AuxConfiguration auxFromPosition = null;
		// Example: with configs at positions 1 and 3, a request for position 2 finds no match and
		// gets new AuxConfiguration(2). A null or empty list also gets a fresh config.
		if (auxConfigs != null && auxConfigs.size() > 0) {
			for (final AuxConfiguration aux : auxConfigs) {
				if (aux.getPosition() == position) {
					auxFromPosition = aux;
					break;
				}
			}
			if (auxFromPosition == null) {
				auxFromPosition = new AuxConfiguration(position);
			}
		} else {
			auxFromPosition = new AuxConfiguration(position);
		}
		intent.putExtra("auxConfig", auxFromPosition);
		intent.putExtra("system", system);
		startActivityForResult(intent, CONFIG_AUX);
	}

	public void openIconConfig() {
		final Intent intent = new Intent(this, VehicleIconActivity.class);
		intent.putExtra("system", system);
		startActivityForResult(intent, CONFIG_ICON);
	}

	public void openDeviceProtocolConfig() {
		// Inside the anonymous listener this means the listener, so the activity is captured here
		// for the Intent.
		final CarControlActivity activity = this;

		// Shows a confirmation first. Only OK opens the model picker; cancel just closes the
		// dialog.
		final AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.alert_bypassprotocol_alreadyset_title))
				.setMessage(getString(R.string.alert_bypassprotocol_alreadyset_message))
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int which) {
						final Intent intent = new Intent(activity, StarterModelSelectionActivity.class);
						intent.putExtra("system", system);
						startActivityForResult(intent, CONFIG_PROTOCOL);
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int which) {
						dialog.dismiss();
					}
				})
				.create();
		dialog.show();
	}

	/**
	 * The parameter shadows the field, so the system passed in is returned, not the field.
	 */
	public void goToVehicleConfiguration(final BleSystem system) {
		// RESULT_GO_BACK is neither RESULT_OK nor RESULT_CANCELED, so the caller can tell this
		// route apart from a plain back.
		super.goBack(new String[]{"system"}, new Serializable[]{system}, RESULT_GO_BACK);
		super.onBackPressed();
	}

	public void onTemperatureRadioButtonClicked(final View view) {
		// The method only acts on the button being checked. A matching id other than these two
		// adds nothing to the editor.
		final boolean checked = ((RadioButton) view).isChecked();
		if (checked) {
			final SharedPreferences.Editor editor = getSharedPreferences().edit();
			switch (view.getId()) {
				case R.id.radio_celsius:
					editor.putString("TemperatureUnit", "Celsius");
					break;
				case R.id.radio_fahrenheit:
					editor.putString("TemperatureUnit", "Fahrenheit");
					break;
			}
			// apply writes asynchronously and does not report failure.
			editor.apply();
		}
	}
}
