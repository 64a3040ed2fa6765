/*
 * Runs the main vehicle remote-control screen. It binds the engine, door and auxiliary command
 * buttons, shows battery, temperature, runtime and door state, and raises in-screen alert images
 * plus system notifications for warnings and errors. Status arrives through update() from six
 * singleton status managers, which are registered in onCreate and removed in onDestroy. Bluetooth
 * progress arrives through the scan-helper callbacks, and command results through the
 * command-listener callbacks. onResume starts the connection through bluetoothStateHasChanged,
 * checkApplicationKill and launchConnectionProcess, which ends in onRemoteReady. A shared
 * main-thread Handler schedules alert auto-hide, runtime polling and the remote-learning timeout,
 * and the learning flow runs as a chain of dialogs that share counters and flags.
 */
package app.com.lightwave.connected.ui.fragment;

import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.com.lightwave.connected.BuildConfig;
import app.com.lightwave.connected.R;
import app.com.lightwave.connected.models.AuxConfiguration;
import app.com.lightwave.connected.models.BleRemote;
import app.com.lightwave.connected.models.BleSystem;
import app.com.lightwave.connected.models.VehicleCommand;
import app.com.lightwave.connected.other.Constants;
import app.com.lightwave.connected.services.BluetoothKillerService;
import app.com.lightwave.connected.services.WebProxy;
import app.com.lightwave.connected.services.bluetooth.BluetoothScanHelper;
import app.com.lightwave.connected.services.bluetooth.SmartControlBluetoothManager;
import app.com.lightwave.connected.services.bluetooth.SystemsListManager;
import app.com.lightwave.connected.services.callbacks.ICallback;
import app.com.lightwave.connected.services.callbacks.IResponse;
import app.com.lightwave.connected.services.callbacks.VoidResponse;
import app.com.lightwave.connected.ui.VehicleCommandButton;
import app.com.lightwave.connected.ui.VehicleCommandListener;
import app.com.lightwave.connected.ui.activity.RemoteControlScreenActivity;
import app.com.lightwave.connected.ui.adapter.DetailsRemoteListAdapter;
import app.com.lightwave.connected.utils.AlarmStatusManager;
import app.com.lightwave.connected.utils.AlertDialogHelper;
import app.com.lightwave.connected.utils.ConnectedImageManager;
import app.com.lightwave.connected.utils.ConnectedSoundManager;
import app.com.lightwave.connected.utils.EngineRuntimeCountdownTimer;
import app.com.lightwave.connected.utils.InstallerModeTimerManager;
import app.com.lightwave.connected.utils.NotificationHelper;
import app.com.lightwave.connected.utils.SecurityStatusManager;
import app.com.lightwave.connected.utils.ShutdownStatusManager;
import app.com.lightwave.connected.utils.SmartControlLifecycleHelper;
import app.com.lightwave.connected.utils.StartFailedStatusManager;
import app.com.lightwave.connected.utils.VehicleCommandManager;
import app.com.lightwave.connected.utils.VehicleStatusManager;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;

import static app.com.lightwave.connected.ui.VehicleCommandButton.ButtonState.ACCEPTED;
import static app.com.lightwave.connected.ui.VehicleCommandButton.ButtonState.DISABLED;
import static app.com.lightwave.connected.ui.VehicleCommandButton.ButtonState.ERROR;
import static app.com.lightwave.connected.ui.VehicleCommandButton.ButtonState.NEUTRAL;
import static app.com.lightwave.connected.ui.VehicleCommandButton.ButtonState.SUCCESS;

public class RemoteControlScreenFragment extends SmartControlFragment implements BluetoothScanHelper, VehicleCommandListener, Observer {

	private static final String TAG = RemoteControlScreenFragment.class.getSimpleName();
	/**
	 * Vehicle system taken from the "system" argument in onCreate. onProtocolChanged and
	 * onDeviceUpdate replace it, and it is saved through SystemsListManager after a connection or
	 * after the add-remotes prompt.
	 */
	private BleSystem system;
	/**
	 * Null when no countdown runs. Only startRuntimeCountdown creates it, and both a zero runtime
	 * and the finish callback set it back to null, so a non-null value means a live countdown.
	 */
	private EngineRuntimeCountdownTimer runtimeTimer;
	private SlidingUpPanelLayout auxPanel;
	private ImageView bluetoothIcon, vehicleImage, batteryIcon, warningImage, errorImage;
	private VehicleCommandButton startEngineButton, stopEngineButton, lockDoorsButton, unlockDoorsButton;
	private LinearLayout auxiliariesLayout, noAuxiliariesLayout;
	/**
	 * Holds the buttons in the same order as the auxiliary configuration list, so index y in both
	 * lists refers to the same auxiliary. It is rebuilt on each onResume.
	 */
	private List<VehicleCommandButton> auxButtonList = new ArrayList<>();
	private VehicleCommandButton firstAuxButton, secondAuxButton, thirdAuxButton, fourthAuxButton;
	/**
	 * Fixed slots indexed by AuxConfiguration.getPosition(): position 0 selects the first button
	 * and 3 the fourth, so positions must stay within 0 to 3.
	 */
	private VehicleCommandButton[] auxButtons;
	/**
	 * antennaScan is replayed by launchConnectionProcess while a connection is pending.
	 * ignitionDialogPending is set by onSecurity and consumed by onSpecialQueryEngine.
	 * learningRemotes is true between learnRemotes and endRemoteLearning and gates onLearnedHHU.
	 */
	private boolean antennaScan, deviceSwitcherOpen, ignitionDialogPending, deviceSwitcherTutorialShown,
			hhuLearnPending, pgmModeSucceeded, learningRemotes;
	private TextView timerStatusText, voltageText, temperatureText, doorsStatusText;
	/**
	 * UI runnable of the latest alert, kept so onResume can replay it once after the app comes
	 * back from the background.
	 */
	private Runnable pendingDialogUpdate;
	/**
	 * remotesToAdd is 1 or 2 as chosen in the count dialog. remotesPending counts down as each
	 * remote is confirmed. remotesLearned is compared with the system's remote count to detect a
	 * new remote.
	 */
	private int remotesToAdd, remotesPending, remotesLearned;
	/**
	 * Throttles the stop sound: onEngineStopped plays it only when more than 6000 ms have passed
	 * since the last one, so two stop reports 4 s apart give a single sound.
	 */
	private long stopSoundIntervalMs = 6000, lastStopSoundTime = 0;
	/**
	 * Bound to the main looper so posted runnables can touch views. Removal must go through this
	 * same handler for removeCallbacks to find the posted runnables.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Fades the warning image out over one second, then restores full alpha so the next warning
	 * appears opaque, and shows again the timer and temperature texts that showWarningAlert hid.
	 */
	private final Runnable hideWarningRunnable = new Runnable() {

		@Override
		public void run() {
			warningImage.animate()
					.alpha(0.0f)
					.setDuration(1000)
					.withEndAction(new Runnable() {

						@Override
						public void run() {
							warningImage.setAlpha(1.0f);
							warningImage.setVisibility(View.GONE);
							timerStatusText.setVisibility(View.VISIBLE);
							temperatureText.setVisibility(View.VISIBLE);
						}
					})
					.start();
		}
	};
	/**
	 * Same fade as the warning runnable, for the error image, restoring the door status text that
	 * showErrorAlert hid.
	 */
	private final Runnable hideErrorRunnable = new Runnable() {

		@Override
		public void run() {
			errorImage.animate()
					.alpha(0.0f)
					.setDuration(1000)
					.withEndAction(new Runnable() {

						@Override
						public void run() {
							errorImage.setAlpha(1.0f);
							errorImage.setVisibility(View.GONE);
							doorsStatusText.setVisibility(View.VISIBLE);
						}
					})
					.start();
		}
	};
	/**
	 * Asks the activity for the remaining runtime, then reposts itself every 5 s while the
	 * fragment is added. Polling stops when the fragment detaches or when stopRefreshRunnable
	 * removes it.
	 */
	final Runnable refreshRuntimeRunnable = new Runnable() {

		@Override
		public void run() {
			if (isAdded()) {
				RemoteControlScreenActivity activity = (RemoteControlScreenActivity) getSmartControlActivity();
				activity.retrieveRemainingRuntime();
				mainHandler.postDelayed(this, 5000);
			}
		}
	};
	/**
	 * Posted 30 s after polling starts, so the runtime is refreshed only for about the first half
	 * minute.
	 */
	final Runnable stopRefreshRunnable = new Runnable() {

		@Override
		public void run() {
			mainHandler.removeCallbacks(refreshRuntimeRunnable);
		}
	};

	/**
	 * Read by showRemoteDetectedDialog and onLearnedHHU. While it is false, a learned-remote
	 * report only marks hhuLearnPending and shows no dialog.
	 */
	public void setHasPgmModeSucceeded(boolean pgmModeSucceeded) {

		this.pgmModeSucceeded = pgmModeSucceeded;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The arguments must carry a serializable BleSystem under "system"; every later use of the
		// system field dereferences it.
		this.system = (BleSystem) getArguments().getSerializable("system");
		// Observers live from creation to destruction rather than only while resumed, so status
		// updates can arrive with no view attached; most handlers therefore check isAdded before
		// touching views.
		registerStatusObservers();
		getSmartControlActivity().startService(new Intent(getSmartControlActivity(), BluetoothKillerService.class));
	}

	@Override
	public void onStart() {

		super.onStart();
		// The explanation dialog appears only when both fine and coarse location are denied.
		// Holding either one skips it. The check repeats on every onStart.
		if (ActivityCompat.checkSelfPermission(getSmartControlActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(getSmartControlActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			showLocationPermissionDialog();
		}
	}

	@Override
	public void onResume() {

		super.onResume();

		// Setup auxiliary buttons
		setupAuxiliaries(system.getAuxConfigurations());

		// Init lock status
		initDoorLockStatus();

		// Update Bluetooth status
		bluetoothStateHasChanged(isBluetoothEnabled());

		// Register fragment as the scan helper.
		SmartControlBluetoothManager.getInstance().setScanHelper(this);
		// Replays an alert raised while the app was in the background, then clears it so it shows
		// only once.
		if (pendingDialogUpdate != null) {
			pendingDialogUpdate.run();
			pendingDialogUpdate = null;
		}

		// Temperature and installer mode
		updateTemperature();
		// The installer timer view belongs to the activity layout, so this updates it on each
		// resume and not only when the timer manager notifies.
		updateInstallerTimer(InstallerModeTimerManager.getInstance());

	}

	@Override
	public void onDestroy() {

		super.onDestroy();
		// Removing the observers keeps the singleton managers from holding this fragment and
		// calling into it after destruction.
		unregisterStatusObservers();
		// A remote-learning timeout still pending must not fire for a screen that is gone.
		mainHandler.removeCallbacks(learnTimeoutRunnable);
	}

	private void registerStatusObservers() {

		VehicleStatusManager.getInstance().addObserver(this);
		StartFailedStatusManager.getInstance().addObserver(this);
		ShutdownStatusManager.getInstance().addObserver(this);
		AlarmStatusManager.getInstance().addObserver(this);
		SecurityStatusManager.getInstance().addObserver(this);
		InstallerModeTimerManager.getInstance().addObserver(this);
	}

	private void unregisterStatusObservers() {

		VehicleStatusManager.getInstance().deleteObserver(this);
		StartFailedStatusManager.getInstance().deleteObserver(this);
		ShutdownStatusManager.getInstance().deleteObserver(this);
		AlarmStatusManager.getInstance().deleteObserver(this);
		SecurityStatusManager.getInstance().deleteObserver(this);
		InstallerModeTimerManager.getInstance().deleteObserver(this);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @Nullable Bundle savedInstanceState) {

		// getWidgets must run first, because setCommandIcons, the vehicle image load and the panel
		// listener all use the fields it fills.
		View view = layoutInflater.inflate(R.layout.fragment_remote_control_screen, viewGroup, false);
		getWidgets(view);
		setCommandIcons();
		ConnectedImageManager.getInstance().getVehicleImage(getSmartControlActivity(), this.system, this.vehicleImage, true);
		setupPanelListener(this.auxPanel, view);
		this.bluetoothIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The switcher dialog is not opened again while it is flagged as open.
				if (!deviceSwitcherOpen) {
					if (isBluetoothEnabled()) {
						// While connecting, the pending connection is closed and reconnect is
						// cancelled, so the user can pick a device without a background attempt
						// taking over.
						if (SmartControlBluetoothManager.getInstance().getConnectionState() == BluetoothProfile.STATE_CONNECTING) {
							SmartControlBluetoothManager.getInstance().close();
							SmartControlBluetoothManager.getInstance().cancelReconnect();
						}
						showDeviceSwitcherDialog();
					} else {
						// With Bluetooth off, the icon asks the activity to enable Bluetooth
						// instead of opening the device list.
						getSmartControlActivity().requestForBluetooth();
					}
				}
			}
		});
		return view;
	}

	@Override
	protected void getWidgets(View view) {

		// The gradient layout is passed to setDealerLogo, which may repaint it white.
		LinearLayout gradientBackground = view.findViewById(R.id.gradient_background_layout);
		this.auxPanel = view.findViewById(R.id.sliding_aux_layout);
		setDealerLogo(system.getImageUrl(), view, gradientBackground);
		this.startEngineButton = view.findViewById(R.id.start_engine_button);
		this.stopEngineButton = view.findViewById(R.id.stop_engine_button);
		this.timerStatusText = view.findViewById(R.id.timer_status_textview);
		this.lockDoorsButton = view.findViewById(R.id.lock_doors_button);
		this.unlockDoorsButton = view.findViewById(R.id.unlock_doors_button);
		this.doorsStatusText = view.findViewById(R.id.doors_status_textview);
		this.warningImage = view.findViewById(R.id.warning_image_view);
		this.errorImage = view.findViewById(R.id.error_image_view);
		this.batteryIcon = view.findViewById(R.id.battery_life_icon);
		this.voltageText = view.findViewById(R.id.voltage_text_view);
		this.temperatureText = view.findViewById(R.id.temperature_text_view);
		this.bluetoothIcon = view.findViewById(R.id.bluetooth_icon);
		this.vehicleImage = view.findViewById(R.id.vehicle_image);
		this.auxiliariesLayout = view.findViewById(R.id.auxiliaries_layout);
		this.noAuxiliariesLayout = view.findViewById(R.id.no_auxiliaries_layout);
		this.firstAuxButton = view.findViewById(R.id.first_aux_button);
		this.secondAuxButton = view.findViewById(R.id.second_aux_button);
		this.thirdAuxButton = view.findViewById(R.id.third_aux_button);
		this.fourthAuxButton = view.findViewById(R.id.fourth_aux_button);
		// Slot order here defines the meaning of AuxConfiguration positions 0 to 3 used by
		// setupAuxiliaries.
		this.auxButtons = new VehicleCommandButton[]{this.firstAuxButton, this.secondAuxButton, this.thirdAuxButton, this.fourthAuxButton};
	}

	private void setCommandIcons() {

		// Only the start icon depends on the build flavor; the stop, lock and unlock icons and all
		// four names are shared.
		if (BuildConfig.FLAVOR.equals("carlink")) {
			startEngineButton.setIcon(ContextCompat.getDrawable(getSmartControlActivity(), R.drawable.ic_start_engine_carlink));
		} else {
			startEngineButton.setIcon(ContextCompat.getDrawable(getSmartControlActivity(), R.drawable.ic_start_engine));
		}
		stopEngineButton.setIcon(ContextCompat.getDrawable(getSmartControlActivity(), R.drawable.ic_stop_engine));
		lockDoorsButton.setIcon(ContextCompat.getDrawable(getSmartControlActivity(), R.drawable.lock_icon));
		unlockDoorsButton.setIcon(ContextCompat.getDrawable(getSmartControlActivity(), R.drawable.unlock_icon));
		startEngineButton.setName(getString(R.string.start_text_view));
		stopEngineButton.setName(getString(R.string.stop_text_view));
		lockDoorsButton.setName(getString(R.string.lock_text_view));
		unlockDoorsButton.setName(getString(R.string.unlock_text_view));
	}

	private void setupAuxiliaries(ArrayList<AuxConfiguration> auxConfigurationList) {

		// Null and empty lists are treated the same: the auxiliary row is hidden and a button
		// leading to the car control screen is shown instead. The listener is attached only when
		// the fragment view exists.
		if (auxConfigurationList == null || auxConfigurationList.size() == 0) {
			this.auxiliariesLayout.setVisibility(View.GONE);
			this.noAuxiliariesLayout.setVisibility(View.VISIBLE);
			if (getView() != null) {
				Button settingClickButton = getView().findViewById(R.id.redirect_to_settings_button);
				settingClickButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						((RemoteControlScreenActivity) getSmartControlActivity()).goToCarControl();
					}
				});
			}
		} else {
			this.auxiliariesLayout.setVisibility(View.VISIBLE);
			this.noAuxiliariesLayout.setVisibility(View.GONE);
			// Clearing keeps the list the same length as the configuration list across repeated
			// onResume calls, so index y keeps matching configuration y.
			if (auxButtonList.size() > 0) {
				auxButtonList.clear();
			}

			// First pass maps each configuration to the button slot at its position. For example,
			// positions [2, 0] give the third button and then the first.
			for (int x = 0; x < auxConfigurationList.size(); x++) {
				int index = auxConfigurationList.get(x).getPosition();
				auxButtonList.add(auxButtons[index]);
			}

			for (int y = 0; y < auxConfigurationList.size(); y++) {
				AuxConfiguration auxConfig = auxConfigurationList.get(y);
				// A configuration with an empty label leaves its button untouched: no icon, no
				// name and no click listener. The label is also looked up as a string resource
				// name, so it must name an existing string.
				if (auxConfig != null && !auxConfig.getAuxLabel().equals("")) {
					auxButtonList.get(y).setIcon(ContextCompat.getDrawable(getSmartControlActivity(), auxConfig.getDrawable(getSmartControlActivity())));
					auxButtonList.get(y).setName(getString(getResources().getIdentifier(auxConfig.getAuxLabel(), "string", getSmartControlActivity().getPackageName())));
					auxButtonList.get(y).setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
					auxButtonList.get(y).setOnClickListener(createAuxClickListener(auxButtonList.get(y), auxConfig));
				}
			}
		}
	}

	/**
	 * Clears both the door text and its left icon. onResume and disableCommandsButtons call it, so
	 * the state stays blank until a lock report arrives.
	 */
	public void initDoorLockStatus() {

		doorsStatusText.setText("");
		doorsStatusText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
	}

	private void setDealerLogo(String imageUrl, View view, LinearLayout gradientBackground) {

		ImageView dealerIcon = view.findViewById(R.id.dealer_icon);
		// A null or empty URL falls through to the default white logo. A URL whose extension is
		// exactly "png" also keeps the default background with the white logo. Any other
		// extension, such as "jpg", paints both backgrounds white and switches to the dark logo.
		if (imageUrl != null && !imageUrl.equals("")) {
			String imageExtension = ConnectedImageManager.getInstance().getFileExtension(imageUrl);
			if (imageExtension.equals("png")) {
				if (BuildConfig.FLAVOR.equals("carlink")) {
					dealerIcon.setImageDrawable(ContextCompat.getDrawable(getSmartControlActivity(), R.drawable.carlink_logo));
				} else {
					dealerIcon.setImageDrawable(ContextCompat.getDrawable(getSmartControlActivity(), R.drawable.connected_logo_white));
				}
			} else {
				view.setBackgroundColor(Color.WHITE);
				gradientBackground.setBackgroundColor(Color.WHITE);
				if (BuildConfig.FLAVOR.equals("carlink")) {
					dealerIcon.setImageDrawable(ContextCompat.getDrawable(getSmartControlActivity(), R.drawable.carlink_logo_inverted));
				} else {
					dealerIcon.setImageDrawable(ContextCompat.getDrawable(getSmartControlActivity(), R.drawable.connected_logo_black));
				}
			}
		} else {
			if (BuildConfig.FLAVOR.equals("carlink")) {
				dealerIcon.setImageDrawable(ContextCompat.getDrawable(getSmartControlActivity(), R.drawable.carlink_logo));
			} else {
				dealerIcon.setImageDrawable(ContextCompat.getDrawable(getSmartControlActivity(), R.drawable.connected_logo_white));
			}
		}
	}

	public boolean isAuxPanelExpanded() {

		// Only the EXPANDED state counts; collapsed, anchored or dragging states all return false.
		return this.auxPanel.getPanelState().equals(SlidingUpPanelLayout.PanelState.EXPANDED);
	}

	public void collapseAuxPanel() {

		this.auxPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
	}

	/**
	 * Applies a runtime in seconds on the UI thread. Zero ends any live countdown by calling
	 * onFinish directly before cancelling it. A non-zero value while a timer already exists is
	 * ignored, so a later runtime report does not retime a running countdown.
	 */
	private void startRuntimeCountdown(final int secondsUntilExpiration) {

		if (isAdded()) {
			getSmartControlActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {

					if (secondsUntilExpiration == 0) {
						if (runtimeTimer != null) {
							runtimeTimer.onFinish();
							runtimeTimer.cancel();
							runtimeTimer = null;
						}
						return;
					}

					// The end time is set that many seconds ahead and then measured back to now,
					// giving about secondsUntilExpiration × 1000 ms; for example, 900 s gives
					// roughly 900000 ms.
					Calendar calendar = Calendar.getInstance();
					calendar.add(Calendar.SECOND, secondsUntilExpiration);
					final Date endTime = calendar.getTime();
					long timeLeft = endTime.getTime() - new Date().getTime();

					if (runtimeTimer == null) {
						runtimeTimer = new EngineRuntimeCountdownTimer(timeLeft, 1000);
						runtimeTimer.setTimerTextView(timerStatusText);
						runtimeTimer.setOneMinuteCallback(new ICallback<Void>() {

							@Override
							public void onResult(IResponse<Void> response) {

								// The one-minute warning shows once per timer, because the timer
								// records that it was shown.
								if (!runtimeTimer.getOneMinuteWarningShown()) {
									showWarningAlert(Locale.getDefault().getLanguage().equals(Locale.FRENCH.getLanguage())
											? R.drawable.runtime_min_left_f :
											R.drawable.runtime_min_left_e, BuildConfig.FLAVOR.equals("carlink") ? R.drawable.carlink_logo : R.drawable.connected_logo_black,
											R.string.alert_runtime_one_minute_left, true);
									runtimeTimer.setOneMinuteWarningShown();
								}
							}

							@Override
							public void onError(int errorCode) {

							}
						});
						runtimeTimer.setFinishCallback(new ICallback<Void>() {

							@Override
							public void onResult(IResponse<Void> response) {

								// Cancelling and clearing the field here lets the next non-zero
								// runtime report build a fresh timer.
								runtimeTimer.cancel();
								runtimeTimer = null;
								showWarningAlert(Locale.getDefault().getLanguage().equals(Locale.FRENCH.getLanguage())
										? R.drawable.run_time_f :
										R.drawable.run_time_e, BuildConfig.FLAVOR.equals("carlink") ? R.drawable.carlink_logo : R.drawable.connected_logo_black, R.string.alert_runtime_expired, true);

							}

							@Override
							public void onError(int errorCode) {

							}
						});
						runtimeTimer.start();
						// Polling starts only when at least one hour (3600000 ms) remains. A
						// runtime of 5400 s triggers the 30 s refresh window, while 1800 s does
						// not.
						if (timeLeft >= 1000 * 60 * 60) {
							startRuntimeRefresh();
						}
					}
				}
			});
		}
	}

	private void startRuntimeRefresh() {

		// Removing both runnables before posting restarts the 5 s and 30 s schedule instead of
		// stacking a second poller on top of the first.
		this.mainHandler.removeCallbacks(refreshRuntimeRunnable);
		this.mainHandler.removeCallbacks(stopRefreshRunnable);
		this.mainHandler.postDelayed(refreshRuntimeRunnable, 5000);
		this.mainHandler.postDelayed(stopRefreshRunnable, 30000);
	}

	private void updateBatteryVoltage(final double voltage) {

		if (isAdded()) {
			getSmartControlActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {

					// The size resets to 12 sp on each update, because the too-high case shrinks
					// it to 10 sp and that size would otherwise carry over to normal readings.
					voltageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
					if (voltage == VehicleStatusManager.VOLTAGE_TOO_HIGH) {
						voltageText.setText(getString(R.string.default_voltage_value_high));
						voltageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
					} else if (voltage == -1.0) {
						voltageText.setText(R.string.NA);
					} else {
						// The English locale keeps a decimal point whatever the device language,
						// and the reading is rounded to one decimal: 12.46 shows as "12.5".
						voltageText.setText(String.format(Locale.ENGLISH, "%.1f", (float) voltage));
					}

					final int highLogo = BuildConfig.FLAVOR.equals("carlink") ? R.drawable.carlink_logo : R.drawable.connected_logo_black;

					// Thresholds are inclusive at the top: ≤ 10.5 is red with an error alert,
					// above 10.5 up to 11.5 is yellow with a warning, and above 11.5 is green with
					// no alert. -1.0, no reading, leaves the icon and alerts alone.
					if (voltage != -1.0 && voltage <= 10.5) {
						batteryIcon.setColorFilter(getResources().getColor(R.color.battery_red_level), PorterDuff.Mode.SRC_IN);
						showErrorAlert(Locale.getDefault().getLanguage().equals(Locale.FRENCH.getLanguage())
								? R.drawable.critical_low_level_f :
								R.drawable.critical_low_level_e, highLogo, R.string.alert_low_battery_critical, true);
					} else if (voltage > 10.5
							&& voltage <= 11.5) {
						batteryIcon.setColorFilter(getResources().getColor(R.color.battery_yellow_level), PorterDuff.Mode.SRC_IN);
						showWarningAlert(Locale.getDefault().getLanguage().equals(Locale.FRENCH.getLanguage())
										? R.drawable.low_batt_f :
										R.drawable.low_batt_e, highLogo, R.string.alert_low_battery,
								true);
					} else if (voltage > 11.5) {
						batteryIcon.setColorFilter(getResources().getColor(R.color.battery_green_level), PorterDuff.Mode.SRC_IN);
					}
				}
			});
		}
	}

	/**
	 * Shows a placeholder at once, then fetches the current temperature for the last known
	 * location when location permission is held. The text updates only if the reply carries a
	 * temperature.
	 */
	private void updateTemperature() {

		if (isAdded()) {

			SharedPreferences sharedPreferences = getSmartControlActivity().getSharedPreferences();
			// The default unit depends on the build flavor. An unknown stored value keeps the "F"
			// symbol set before the switch.
			String temperatureUnit = sharedPreferences.getString("TemperatureUnit", BuildConfig.FLAVOR.equals("carlink") ? "Fahrenheit" : "Celsius");
			String unitSymbol = "F";
			switch (temperatureUnit) {
				case "Celsius":
					unitSymbol = "C";
					break;
				case "Fahrenheit":
					unitSymbol = "F";
					break;
				default:
					break;
			}
			this.temperatureText.setText(String.format(Locale.getDefault(), "%s°%s", getString(R.string.NA), unitSymbol));
			if (ActivityCompat.checkSelfPermission(getSmartControlActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
					|| ActivityCompat.checkSelfPermission(getSmartControlActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				LocationManager locationManager = (LocationManager) getSmartControlActivity().getSystemService(Context.LOCATION_SERVICE);
				if (locationManager != null) {
					Criteria criteria = new Criteria();
					String bestProvider = locationManager.getBestProvider(criteria, true);
					// Uses only the last known location of the best enabled provider and never
					// requests a fresh fix. With no enabled provider, or no location, the
					// placeholder remains.
					Location location = bestProvider == null ? null : locationManager.getLastKnownLocation(bestProvider);
					if (location != null) {
						// Latitude and longitude are formatted in the US locale so the query
						// always uses decimal points, with six decimals from %f.
						final String getTemperatureURL = String.format("%s%s%s", "http://api.openweathermap.org/data/2.5/weather?",
								String.format(Locale.US, "lat=%f&lon=%f&APPID=", location.getLatitude(), location.getLongitude()),
								"YOUR_OPENWEATHERMAP_APP_ID");
						final WebProxy<Void> webProxy = new WebProxy<>(getSmartControlActivity(), getTemperatureURL);
						// Only a successful reply is handled; onError is empty, so a failed
						// request leaves the placeholder in place.
						webProxy.Get(new ICallback<Void>() {

							@Override
							public void onResult(IResponse<Void> response) {

								// The reply can arrive after the fragment detaches, so nothing is
								// drawn unless it is still added.
								if (isAdded()) {
									// -500 marks a reply without a temperature: the placeholder stays.
									long temp = -500;
									// The reply gives Kelvin, so 293.15 K rounds to 20 °C. A
									// missing "main" or "temp" field throws JSONException and
									// leaves temp at -500.
									try {
										// Kelvin to Celsius
										temp = Math.round(response.getJsonData().getJSONObject("main").getDouble("temp") - 273.15);
									} catch (JSONException e) {
										e.printStackTrace();
									}
									if (temp != -500) {
										final long temperatureValue = temp;
										getSmartControlActivity().runOnUiThread(new Runnable() {

											@Override
											public void run() {

												// Fahrenheit is derived from the already rounded
												// Celsius value: 20 °C gives round(20 × 1.8 + 32) =
												// 68 °F.
												long temperatureRetrieved = 0;
												String newSymbol = "F";
												switch (temperatureUnit) {
													case "Celsius":
														newSymbol = "C";
														temperatureRetrieved = temperatureValue;
														break;
													case "Fahrenheit":
														newSymbol = "F";
														temperatureRetrieved = Math.round((temperatureValue * 1.8) + 32);
														break;
													default:
														break;
												}
												temperatureText.setText(String.format(Locale.getDefault(), "%d°%s", temperatureRetrieved, newSymbol));
											}
										});
									}
								}
							}

							@Override
							public void onError(int errorCode) {

							}
						}, new VoidResponse());
					}
				}
			}
		}
	}

	/**
	 * Explains the need for location first. The runtime request runs on dismiss, so both the OK
	 * button and backing out lead to the system prompt.
	 */
	private void showLocationPermissionDialog() {

		if (isAdded()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getSmartControlActivity());
			builder.setTitle(R.string.alert_location_access_title);
			builder.setMessage(R.string.alert_location_access_message);
			builder.setPositiveButton(android.R.string.ok, null);
			builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {

					// The runtime request exists only on Android M and up. Request code 1 is the one
					// onRequestPermissionsResult matches.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 1);
					}
				}
			});
			builder.show();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

		// A grant is only logged. Temperature is fetched again on the next onResume, when
		// updateTemperature rechecks the permission, and a denial changes nothing here.
		if (requestCode == 1) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Log.d(TAG, "[onRequestPermissionsResult] Fine location permission granted");
			}
		}
	}

	private void updateInstallerTimer(InstallerModeTimerManager installerModeTimerManager) {

		// Update installer mode time indicator.
		TextView installerModeTimer = getSmartControlActivity().findViewById(R.id.installer_mode_timer);
		// The timer is shown only while the system reports installer mode; otherwise the view is
		// removed from layout with GONE.
		if (system.isInInstallerMode()) {
			installerModeTimer.setText(installerModeTimerManager.getTimeRemainingFormatted(getSmartControlActivity()));
			installerModeTimer.setVisibility(View.VISIBLE);
		} else {
			installerModeTimer.setVisibility(View.GONE);
		}
	}

	/**
	 * Disables all eight command buttons, including the four auxiliary slots, and clears the
	 * voltage, battery colour and door state. Scan start, disconnection and Bluetooth turning off
	 * all call it.
	 */
	public void disableCommandsButtons() {

		startEngineButton.changeState(DISABLED);
		stopEngineButton.changeState(DISABLED);
		lockDoorsButton.changeState(DISABLED);
		unlockDoorsButton.changeState(DISABLED);
		firstAuxButton.changeState(DISABLED);
		secondAuxButton.changeState(DISABLED);
		thirdAuxButton.changeState(DISABLED);
		fourthAuxButton.changeState(DISABLED);
		voltageText.setText("");
		batteryIcon.setColorFilter(getResources().getColor(R.color.friarGrayColor), PorterDuff.Mode.SRC_IN);
		initDoorLockStatus();
	}

	/**
	 * Sets all eight buttons, including auxiliary slots with no configuration, back to NEUTRAL.
	 * Battery and door state are left for later status reports to fill in.
	 */
	public void enableCommandsButtons() {

		startEngineButton.changeState(NEUTRAL);
		stopEngineButton.changeState(NEUTRAL);
		lockDoorsButton.changeState(NEUTRAL);
		unlockDoorsButton.changeState(NEUTRAL);
		firstAuxButton.changeState(NEUTRAL);
		secondAuxButton.changeState(NEUTRAL);
		thirdAuxButton.changeState(NEUTRAL);
		fourthAuxButton.changeState(NEUTRAL);
	}

	private void startBluetoothAnimation() {

		// The fading connected icon marks a pending connection until updateBluetoothIcon or
		// onNoneRemoteFound clears the animation.
		Animation connectionAnimation = AnimationUtils.loadAnimation(getSmartControlActivity(), R.anim.animation_fade);
		this.bluetoothIcon.setImageDrawable(ContextCompat.getDrawable(getSmartControlActivity(), R.drawable.ic_connected_bt_icon));
		bluetoothIcon.startAnimation(connectionAnimation);
	}

	private void updateBluetoothIcon(boolean updateIcon) {

		// A connected state with no current remote stops the animation but leaves the previous
		// icon in place. Otherwise the icon shows whether the link goes through the antenna, by
		// MAC address match, or through a remote.
		if (updateIcon) {
			bluetoothIcon.clearAnimation();
			BleRemote currentRemote = SmartControlBluetoothManager.getInstance().getCurrentRemote();
			if (currentRemote != null) {
				boolean isCurrentRemoteTheAntenna = currentRemote.getMacAddress().equals(system.getAntenna().getMacAddress());
				int drawable = isCurrentRemoteTheAntenna ? R.drawable.ic_connected_antenna_icon
						: BuildConfig.FLAVOR.equals("carlink") ? R.drawable.ic_carlink_connected_remote_icon : R.drawable.ic_connected_remote_icon;
				bluetoothIcon.setImageDrawable(ContextCompat.getDrawable(getSmartControlActivity(), drawable));
				((RemoteControlScreenActivity) getSmartControlActivity()).setSettingsMenuButtonVisibility(true);
			}
		} else {
			bluetoothIcon.clearAnimation();
			this.bluetoothIcon.setImageDrawable(ContextCompat.getDrawable(getSmartControlActivity(), R.drawable.ic_not_connected_icon));
		}
	}

	public void onProtocolChanged(BleSystem updatedSystem) {

		// Only the reference is replaced; no view is refreshed here.
		this.system = updatedSystem;
	}

	private void setupPanelListener(SlidingUpPanelLayout slidingUpPanelLayout, final View view) {

		slidingUpPanelLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {

			@Override
			public void onPanelSlide(View panel, float slideOffset) {

			}

			@Override
			public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {

				ImageView arrowIcon = view.findViewById(R.id.arrow_state_icon);
				// Only the collapsed and expanded states change the arrow, so intermediate states
				// keep whichever arrow was last set.
				if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
					arrowIcon.setImageResource(R.drawable.arrow_up_icon);
				} else if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
					arrowIcon.setImageResource(R.drawable.arrow_down_icon);
				}
			}
		});
	}

	private View.OnClickListener createAuxClickListener(final VehicleCommandButton button, final AuxConfiguration auxConfig) {

		// The activity sends the auxiliary command with this button, and the result returns
		// through onAuxiliaryActivated or onError carrying the same button.
		return new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				((RemoteControlScreenActivity) getSmartControlActivity()).activateAuxiliary(button, auxConfig.getAuxCommand());
			}
		};
	}

	@Override
	public void update(Observable o, Object arg) {

		// Dispatches on the type of manager that notified. Handlers that touch views post to the
		// UI thread, because notifications can come from other threads. A VehicleStatusManager
		// must pass a VehicleStatusUpdate as arg, or the cast fails.
		if (o instanceof VehicleStatusManager) {
			VehicleStatusManager manager = (VehicleStatusManager) o;
			switch ((VehicleStatusManager.VehicleStatusUpdate) arg) {
				case DOORS_LOCKED_UPDATE:
					updateDoorsLockState(manager.areDoorsLocked());
					break;
				case RUNTIME_UPDATE:
					startRuntimeCountdown(manager.getRuntime());
					break;
				case BATTERY_UPDATE:
					updateBatteryVoltage(manager.getBatteryVoltage());
					break;
				default:
					break;
			}
		} else if (o instanceof StartFailedStatusManager) {
			StartFailedStatusManager startFailedStatusManager = (StartFailedStatusManager) o;
			showStartFailedAlert(startFailedStatusManager.isAlarmTriggered(), startFailedStatusManager.getStartFailedCode());
		} else if (o instanceof ShutdownStatusManager) {
			ShutdownStatusManager shutdownStatusManager = (ShutdownStatusManager) o;
			showShutdownAlert(shutdownStatusManager.isAlarmTriggered(), shutdownStatusManager.getShutdownCode());
			// A shutdown also ends any running countdown, the same way a zero runtime does.
			startRuntimeCountdown(0);
		} else if (o instanceof AlarmStatusManager) {
			AlarmStatusManager alarmStatusManager = (AlarmStatusManager) o;
			showAlarmAlert(alarmStatusManager.isAlarmTriggered(), alarmStatusManager.getAlarmCode());
		} else if (o instanceof SecurityStatusManager) {
			onSecurity((SecurityStatusManager) o);
		} else if (o instanceof InstallerModeTimerManager) {
			onInstallerModeTimerUpdate((InstallerModeTimerManager) o);
		}
	}

	private void updateDoorsLockState(final boolean isLocked) {

		if (isAdded()) {
			getSmartControlActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {

					// Any lock state report also stops both alarm sounds, so locking or unlocking
					// silences a running alarm.
					int drawable = isLocked ? R.drawable.ic_lock_small : R.drawable.ic_unlock_small;
					int text = isLocked ? R.string.doors_lock_text_view : R.string.doors_unlock_text_view;
					doorsStatusText.setCompoundDrawablesWithIntrinsicBounds(drawable, 0, 0, 0);
					// Index 0 is the left drawable set just above; it is tinted in place.
					doorsStatusText.getCompoundDrawables()[0].setColorFilter(getResources().getColor(R.color.jumbo), PorterDuff.Mode.SRC_IN);
					doorsStatusText.setText(text);
					ConnectedSoundManager.getInstance().stop(ConnectedSoundManager.CommandSound.ALARM_PRESTIGE);
					ConnectedSoundManager.getInstance().stop(ConnectedSoundManager.CommandSound.ALARM_SIREN);
				}
			});
		}
	}

	private void showStartFailedAlert(boolean autoStart, int startFailedCode) {

		// Smart Start specific override
		if (startFailedCode == 6 && system.getManufacturer().getCurrentRemoteStarterModel().equals("SmartStart")) {
			return;
		}

		// Show and signal failure
		showWarningAlert(Locale.getDefault().getLanguage().equals(Locale.FRENCH.getLanguage())
						? (Constants.StartFailedImagesFr.indexOfKey(startFailedCode) > -1 ? Constants.StartFailedImagesFr.get(startFailedCode) : R.drawable.start_failed_generic_f) :
						(Constants.StartFailedImagesEn.indexOfKey(startFailedCode) > -1 ? Constants.StartFailedImagesEn.get(startFailedCode) : R.drawable.start_failed_generic_e),
				BuildConfig.FLAVOR.equals("carlink") ? R.drawable.carlink_logo : R.drawable.connected_logo_black, Constants.StartFailedStrings.get(startFailedCode), startFailedCode != 10);
		if (isAdded()) {
			getSmartControlActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {

					startEngineButton.changeState(ERROR);
				}
			});
		}
		playCommandSound(ConnectedSoundManager.CommandSound.STOP_ENGINE);
	}

	private void showShutdownAlert(boolean autoStart, int shutdownCode) {

		// Smart Start specific override
		if (shutdownCode == 4 && system.getManufacturer().getCurrentRemoteStarterModel().equals("SmartStart")) {
			return;
		}
		// Shutdown code 3 is suppressed once the live timer shows at least 30000 ms between its
		// start time and remaining time. For example, start 900000 and remaining 850000 give
		// 50000, so nothing is shown. With no live timer it always shows.
		if (shutdownCode == 3 && runtimeTimer != null) {
			if (runtimeTimer.getStartTime() - runtimeTimer.getRemainingTime() >= 30000) {
				return;
			}
		}

		// Show and signal shut down
		showWarningAlert(Locale.getDefault().getLanguage().equals(Locale.FRENCH.getLanguage()) ? (Constants.ShutdownImagesFr.indexOfKey(shutdownCode) > -1 ? Constants.ShutdownImagesFr.get(shutdownCode) : R.drawable.shutdown_generic_f)
						: (Constants.ShutdownImagesEn.indexOfKey(shutdownCode) > -1 ? Constants.ShutdownImagesEn.get(shutdownCode) : R.drawable.shutdown_generic_e),
				BuildConfig.FLAVOR.equals("carlink") ? R.drawable.carlink_logo : R.drawable.connected_logo_black, Constants.ShutdownStrings.get(shutdownCode), true);
		playCommandSound(ConnectedSoundManager.CommandSound.STOP_ENGINE);
	}

	private void showAlarmAlert(boolean autoStart, int alarmCode) {

		// Smart Start specific override
		if (alarmCode == 4 && system.getManufacturer().getCurrentRemoteStarterModel().equals("SmartStart")) {
			return;
		}

		// Show and signal alarm
		showErrorAlert(Locale.getDefault().getLanguage().equals(Locale.FRENCH.getLanguage())
						? (Constants.AlarmImagesFr.indexOfKey(alarmCode) > -1 ? Constants.AlarmImagesFr.get(alarmCode) : R.drawable.alarm_detection_f) :
						(Constants.AlarmImagesEn.indexOfKey(alarmCode) > -1 ? Constants.AlarmImagesEn.get(alarmCode) : R.drawable.alarm_detection_e),
				BuildConfig.FLAVOR.equals("carlink") ? R.drawable.carlink_logo : R.drawable.connected_logo_black, Constants.AlarmStrings.get(alarmCode), false);
		// Two remote starter models get their own alarm sound, and every other model gets the
		// siren.
		if (system.getManufacturer().getCurrentRemoteStarterModel().equals("Prestige") || system.getManufacturer().getCurrentRemoteStarterModel().equals("Pursuit")) {
			playCommandSound(ConnectedSoundManager.CommandSound.ALARM_PRESTIGE);
		} else {
			playCommandSound(ConnectedSoundManager.CommandSound.ALARM_SIREN);
		}
	}

	private void showWarningAlert(@DrawableRes final int image, @DrawableRes final int icon, @StringRes final int title,
			final boolean autoHide) {

		// Hides the timer and temperature text while the warning image shows. With autoHide false,
		// the image stays until something else posts hideWarningRunnable, such as onEngineStarted.
		Runnable warningRunnable = new Runnable() {

			@Override
			public void run() {

				warningImage.setImageResource(image);
				timerStatusText.setVisibility(View.GONE);
				temperatureText.setVisibility(View.GONE);
				warningImage.setVisibility(View.VISIBLE);
				// Dropping the pending hide before reposting restarts the 10 s window, so a second
				// warning 8 s after the first still stays for a full 10 s.
				mainHandler.removeCallbacks(hideWarningRunnable);
				if (autoHide) {
					mainHandler.postDelayed(hideWarningRunnable, 1000 * 10);
				}
			}
		};
		if (isAdded()) {
			getSmartControlActivity().runOnUiThread(warningRunnable);
		}
		// Only while the app is in the background is the warning stored for replay in onResume and
		// sent as a notification without lights but with sound.
		if (!SmartControlLifecycleHelper.isApplicationInForeground()) {
			pendingDialogUpdate = warningRunnable;
			showNotification(icon, title, String.format(getString(R.string.alert_notification_title_warning),
					getString(getApplicationContext().getApplicationInfo().labelRes)), false, true);
		}
	}

	private void showErrorAlert(@DrawableRes int image, @DrawableRes final int icon, @StringRes final int title,
			final boolean withSound) {

		Runnable errorRunnable = new Runnable() {

			@Override
			public void run() {

				// Hides the door status text behind the error image for 10 s, restarting the
				// window if an error is already showing.
				errorImage.setImageResource(image);
				doorsStatusText.setVisibility(View.GONE);
				errorImage.setVisibility(View.VISIBLE);
				mainHandler.removeCallbacks(hideErrorRunnable);
				mainHandler.postDelayed(hideErrorRunnable, 1000 * 10);
			}
		};
		if (isAdded()) {
			getSmartControlActivity().runOnUiThread(errorRunnable);
		}
		// Unlike warnings, every error is stored for replay and raises a notification even in the
		// foreground. It always hides itself after 10 s; withSound is passed only to the
		// notification.
		pendingDialogUpdate = errorRunnable;
		showNotification(icon, title, String.format(getString(R.string.alert_notification_title_alarm),
				getString(getApplicationContext().getApplicationInfo().labelRes)), true, withSound);
	}

	private void showNotification(@DrawableRes final int icon, @StringRes final int title, String contentTitle, boolean withLights, boolean withSound) {

		// The application context lets the notification be built without depending on the
		// activity.
		final Context context = getApplicationContext();
		NotificationHelper.createNotification(context, icon, contentTitle, getString(title), withLights, withSound);
	}

	@Override
	public void onDoorsLocked() {

		if (isAdded()) {
			getSmartControlActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {

					lockDoorsButton.changeState(SUCCESS);
					playCommandSound(ConnectedSoundManager.CommandSound.LOCK_DOORS);
					// Clearing the opposite door button leaves only the latest door action
					// highlighted.
					resetDoorButton(true);
				}
			});
		}
	}

	@Override
	public void onDoorsUnlocked() {

		if (isAdded()) {
			getSmartControlActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {

					unlockDoorsButton.changeState(SUCCESS);
					playCommandSound(ConnectedSoundManager.CommandSound.UNLOCK_DOORS);
					resetDoorButton(false);
				}
			});
		}
	}

	@Override
	public void engineWillStart() {

		if (isAdded()) {
			getSmartControlActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {

					startEngineButton.changeState(ACCEPTED);
					playCommandSound(ConnectedSoundManager.CommandSound.START_ENGINE_ACCEPTED);
					// An accepted start clears the stop button; the start button turns to SUCCESS
					// later in onEngineStarted.
					resetEngineButton(true);
				}
			});
		}
	}

	@Override
	public void onEngineStarted() {

		if (isAdded()) {
			getSmartControlActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {

					startEngineButton.changeState(SUCCESS);
					playCommandSound(ConnectedSoundManager.CommandSound.START_ENGINE_SUCCESS);
				}
			});
		}
		// Posted even when the fragment is detached, so a start-failed or runtime warning still
		// fades out once the engine runs.
		this.mainHandler.post(this.hideWarningRunnable);
	}

	@Override
	public void onEngineStopped() {

		if (isAdded()) {
			getSmartControlActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {

					stopEngineButton.changeState(SUCCESS);
					long currentTime = Calendar.getInstance().getTimeInMillis();
					if (currentTime - lastStopSoundTime > stopSoundIntervalMs) {
						playCommandSound(ConnectedSoundManager.CommandSound.STOP_ENGINE);
						lastStopSoundTime = currentTime;
					}
					// The start button returns to NEUTRAL, and the zero runtime ends any live
					// countdown.
					resetEngineButton(false);
					startRuntimeCountdown(0);
				}
			});
		}
	}

	@Override
	public void onAuxiliaryActivated(final VehicleCommandButton currentButton, VehicleCommand.CommandsTypes commandsTypes) {

		// Every auxiliary result is marked SUCCESS and plays the same trunk sound. This callback
		// does not check isAdded before using the activity.
		getSmartControlActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {

				currentButton.changeState(SUCCESS);
				playCommandSound(ConnectedSoundManager.CommandSound.TRUNK_OPEN);
			}
		});
	}

	private void playCommandSound(ConnectedSoundManager.CommandSound soundToPlay) {

		ConnectedSoundManager.CommandSound currentlyPlayingSound = ConnectedSoundManager.getInstance().getCurrentlyPlayingSound();
		ConnectedSoundManager.CommandSound lastPlayedSound = ConnectedSoundManager.getInstance().getLastPlayedSound();
		// Plays only when nothing is playing or only the button-press sound is playing, so a
		// command sound never cuts off another command sound.
		if (currentlyPlayingSound == null || currentlyPlayingSound == ConnectedSoundManager.CommandSound.BUTTON_PRESSED) {
			// The two inner checks skip only an immediate repeat of START_ENGINE_SUCCESS or
			// STOP_ENGINE. If the last sound was STOP_ENGINE, another STOP_ENGINE is skipped,
			// while LOCK_DOORS still plays.
			if (lastPlayedSound != ConnectedSoundManager.CommandSound.START_ENGINE_SUCCESS || lastPlayedSound != soundToPlay) {
				if (lastPlayedSound != ConnectedSoundManager.CommandSound.STOP_ENGINE || lastPlayedSound != soundToPlay) {
					ConnectedSoundManager.getInstance().play(soundToPlay);
				}
			}
		}
	}

	@Override
	public void onSpecialQueryEngine() {

		// Show the ignition-off notice once after a security alert.
		if (isAdded() && ignitionDialogPending) {
			// The flag is cleared before the dialog opens, so a second engine query before
			// dismissal does not show it again. finishSpecialQuery runs only after the user
			// continues.
			ignitionDialogPending = false;
			AlertDialogHelper.displayAlertDialogWithImage(getSmartControlActivity(), "ic_ignition_off", "ic_button_continue", new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					AlertDialogHelper.dismiss();
					finishSpecialQuery();
				}
			});
		} else {
			finishSpecialQuery();
		}
	}

	public void onSecurity(final SecurityStatusManager securityStatusManager) {

		if (isAdded()) {
			getSmartControlActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {

					// Marks the ignition notice for the next special engine query. The image
					// depends on ignition and arming: ignition alone and arming alone get their
					// own images, while both or neither share one.
					ignitionDialogPending = true;
					String drawableName;
					if (securityStatusManager.isIgnition() && securityStatusManager.isArming()) {
						drawableName = "first_time_connect_error";
					} else if (securityStatusManager.isIgnition()) {
						drawableName = "security_ignition";
					} else if (securityStatusManager.isArming()) {
						drawableName = "security_disarm";
					} else {
						drawableName = "first_time_connect_error";
					}

					AlertDialogHelper.displayAlertDialogWithImage(getSmartControlActivity(), drawableName, "ic_button_understand", new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							AlertDialogHelper.dismiss();
							((RemoteControlScreenActivity) getSmartControlActivity()).retrieveVehicleTemperatureVoltageStatus();
						}
					});
				}
			});
		}
	}

	public void onInstallerModeTimerUpdate(InstallerModeTimerManager manager) {

		// The installer timer view is found through the activity, so updates are skipped while the
		// fragment is detached.
		if (isAdded()) {
			updateInstallerTimer(manager);
		}
	}

	@Override
	public void onError(final VehicleCommandButton currentButton, final VehicleCommand.CommandsTypes commandsTypes) {

		if (isAdded()) {
			getSmartControlActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {

					// A failed status query resets the voltage display to the N/A text through the
					// -1.0 no-reading value and leaves the battery icon alone. Other failures mark
					// their button ERROR only when both button and command type are known.
					if (commandsTypes == VehicleCommand.CommandsTypes.QUERY) {
						updateBatteryVoltage(-1.0);
					} else {
						if (currentButton != null && commandsTypes != null) {
							currentButton.changeState(ERROR);
						}
					}
				}
			});
		}
	}

	/**
	 * Resets the door button opposite to the one just used.
	 */
	private void resetDoorButton(boolean locked) {

		if (locked) {
			unlockDoorsButton.changeState(NEUTRAL);
		} else {
			lockDoorsButton.changeState(NEUTRAL);
		}
	}

	/**
	 * Resets the engine button opposite to the one just used.
	 */
	private void resetEngineButton(boolean started) {

		if (started) {
			stopEngineButton.changeState(NEUTRAL);
		} else {
			startEngineButton.changeState(NEUTRAL);
		}
	}

	private void finishSpecialQuery() {

		// Offer to add remotes once when connected through the antenna
		final BleRemote currentRemote = SmartControlBluetoothManager.getInstance().getCurrentRemote();
		// The add-remotes offer needs the fragment added, a current remote whose MAC address
		// matches the antenna, and no earlier offer. Any other case goes straight to the device
		// switcher tutorial.
		if (!isAdded() || currentRemote == null || !system.getAntenna().getMacAddress().equals(currentRemote.getMacAddress()) || system.getAskedToAddRemotes()) {
			showDeviceSwitcherTutorial();
		} else {
			// The asked flag is saved before the dialog appears, so the offer is never repeated
			// even if the user leaves without answering.
			system.setAskedToAddRemotes(true);
			SystemsListManager.getInstance().updateSystem(getSmartControlActivity(), system);
			AlertDialogHelper.displayAlertDialogWithTwoButtonsForBrand(getSmartControlActivity(), "device_add", "ic_button_yes", "ic_button_no_rounded",
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							AlertDialogHelper.dismiss();
							showRemoteCountDialog();
						}
					}, new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							AlertDialogHelper.dismiss();
							showDeviceSwitcherTutorial();
						}
					});
		}

		((RemoteControlScreenActivity) getSmartControlActivity()).retrieveRemainingRuntime();
		// Runtime retrieval and button enabling run whichever dialog was shown, so commands become
		// usable as soon as the query finishes.
		enableCommandsButtons();
	}

	@Override
	public void scanWillBegin(boolean isAntennaScan) {

		Log.d(TAG, "[scanWillBegin] - Refresh UI for pending connection");
		if (isAdded()) {
			// Remembered so launchConnectionProcess can replay this call with the same value while
			// the connection is still pending.
			this.antennaScan = isAntennaScan;
			startBluetoothAnimation();
			disableCommandsButtons();
		}
	}

	@Override
	public void onNoneRemoteFound() {

		Log.d(TAG, "[onNoneRemoteFound] - None remote found. Stop animating bluetooth icon.");
		// The try covers a null activity when the fragment has detached before the scan ends.
		try {
			getSmartControlActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {

					bluetoothIcon.clearAnimation();
					bluetoothIcon.setImageDrawable(ContextCompat.getDrawable(getSmartControlActivity(), R.drawable.ic_unconnected_refresh_icon));
					((RemoteControlScreenActivity) getSmartControlActivity()).setSettingsMenuButtonVisibility(false);
					// Offers three choices. Retry closes the link, cancels reconnect and connects
					// again with this fragment as helper. Switch opens the device list. Cancel
					// leaves the disconnected icon.
					AlertDialogHelper.displayAlertDialogWithImageAndThreeButtonsForBrand(getSmartControlActivity(), "ic_ble_connection_fail", "ic_button_retry_connection", "ic_button_switch_device", "ic_button_cancel",
							new View.OnClickListener() {

								@Override
								public void onClick(View v) {

									AlertDialogHelper.dismiss();
									SmartControlBluetoothManager.getInstance().close();
									SmartControlBluetoothManager.getInstance().cancelReconnect();
									SmartControlBluetoothManager.getInstance().connect(RemoteControlScreenFragment.this);
								}
							}, new View.OnClickListener() {

								@Override
								public void onClick(View v) {

									AlertDialogHelper.dismiss();
									SmartControlBluetoothManager.getInstance().close();
									SmartControlBluetoothManager.getInstance().cancelReconnect();
									showDeviceSwitcherDialog();
								}
							}, new View.OnClickListener() {

								@Override
								public void onClick(View v) {

									SmartControlBluetoothManager.getInstance().close();
									SmartControlBluetoothManager.getInstance().cancelReconnect();
									updateBluetoothIcon(false);
									AlertDialogHelper.dismiss();
								}
							});
				}
			});
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onRemoteReady() {

		// Only the icon and button updates go to the UI thread; the rest of this method runs on
		// the calling thread.
		try {
			getSmartControlActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {

					updateBluetoothIcon(true);
					((RemoteControlScreenActivity) getSmartControlActivity()).setSettingsMenuButtonVisibility(true);
					enableCommandsButtons();
				}
			});
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		// A current remote must exist here, since its MAC address, name and id are read without a
		// null check.
		final BleRemote currentRemote = SmartControlBluetoothManager.getInstance().getCurrentRemote();
		boolean isCurrentRemoteAntenna = currentRemote.getMacAddress().equals(this.system.getAntenna().getMacAddress());
		SmartControlBluetoothManager.getInstance().setSystem(system);
		Log.d(TAG, "[onRemoteReady] Current remote: " + currentRemote.getDeviceName());
		// Only a handheld remote is written into the system's remote list; an antenna connection
		// leaves the list unchanged.
		if (!isCurrentRemoteAntenna) {
			this.system.updateBleRemote(currentRemote);
		}

		// Save current system
		SystemsListManager.getInstance().updateSystem(getSmartControlActivity(), this.system);
		// Command frames need the remote id and protocol frames the manufacturer, so both are
		// prepared before any status query is sent.
		VehicleCommandManager.getInstance().initCommandsFrame(currentRemote.getRemoteId());
		VehicleCommandManager.getInstance().initProtocolFrame(system.getManufacturer());
		// When the protocol still has to be chosen and the system lists supported protocols, model
		// selection replaces the status query and the low-battery check.
		if (SmartControlBluetoothManager.getInstance().shouldAskToSetProtocol(system) && system.getSupportedProtocols() != null) {

			// Show the protocol/model selection.
			((RemoteControlScreenActivity) getSmartControlActivity()).openStarterModelSelection();
		} else {

			// Retrieve battery and temperature status
			((RemoteControlScreenActivity) getSmartControlActivity()).retrieveVehicleTemperatureVoltageStatus();
			// The low-battery remote dialog applies only to handheld remotes whose reported
			// battery status is 445 or less.
			if (isAdded() && !isCurrentRemoteAntenna && currentRemote.getBatteryStatus() <= 445) {
				getSmartControlActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {

						AlertDialogHelper.displayAlertDialogWithImageForBrand(getSmartControlActivity(), "ic_low_batt_remote", "ic_button_understand", null);
					}
				});
			}
		}
	}

	@Override
	public void onRemoteDisconnected() {

		// Not guarded by isAdded. It closes the old link, then reconnects to the same system when
		// Bluetooth is on, or asks for Bluetooth otherwise.
		getSmartControlActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {

				disableCommandsButtons();
				// Hide settings menu button when remote disconnected
				((RemoteControlScreenActivity) getSmartControlActivity()).setSettingsMenuButtonVisibility(false);

				SmartControlBluetoothManager.getInstance().close();
				if (getSmartControlActivity().isBluetoothEnabled()) {
					SmartControlBluetoothManager.getInstance().initConnectionForSystem(system);
					SmartControlBluetoothManager.getInstance().connect(RemoteControlScreenFragment.this);
				} else {
					getSmartControlActivity().requestForBluetooth();
				}
			}
		});
	}

	@Override
	public void onConnectionError(final int connectionError) {

		if (isAdded()) {
			getSmartControlActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {

					// Checked again inside the runnable, because the fragment may detach between
					// posting and running.
					if (isAdded()) {
						Toast.makeText(getSmartControlActivity(), String.format(getString(R.string.error_bluetooth_connection), connectionError), Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	}

	public void onDeviceUpdate(BleSystem updatedSystem) {

		this.system = updatedSystem;
		// Reloads the vehicle image for the updated system into the existing view.
		ConnectedImageManager.getInstance().getVehicleImage(getSmartControlActivity(), this.system, this.vehicleImage, false);
	}

	private boolean shouldShowDeviceSwitcherTutorial() {

		boolean option = getSmartControlActivity().getSharedPreferences().getBoolean("deviceSwitcherDialog", false);
		// The tutorial shows at most once per fragment instance and never again after the "do not
		// show" preference is saved.
		return !deviceSwitcherTutorialShown && !option;
	}

	private void showDeviceSwitcherTutorial() {

		if (isAdded() && shouldShowDeviceSwitcherTutorial()) {
			deviceSwitcherTutorialShown = true;
			// The first button saves the "do not show" preference; the second only closes the
			// dialog.
			AlertDialogHelper.displayAlertDialogWithTwoButtonsForBrand(getSmartControlActivity(), "device_switch_tuto", "ic_button_do_not_show", "ic_button_understand", new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					AlertDialogHelper.dismiss();
					SharedPreferences.Editor editor = getSmartControlActivity().getSharedPreferences(getSmartControlActivity().getResources().getString(R.string.prefs_name), Context.MODE_PRIVATE).edit();
					editor.putBoolean("deviceSwitcherDialog", true);
					editor.apply();
				}
			}, new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					AlertDialogHelper.dismiss();
				}
			});
		}
	}

	private void showDeviceSwitcherDialog() {

		this.deviceSwitcherOpen = true;

		View view = LayoutInflater.from(getSmartControlActivity()).inflate(R.layout.alert_device_switcher, null);
		final AlertDialog dialog = new AlertDialog.Builder(getSmartControlActivity()).setView(view).create();

		// The adapter receives the dialog, this fragment and the system to build the list of
		// remotes.
		DetailsRemoteListAdapter adapter = new DetailsRemoteListAdapter(dialog, this, this.system);
		((ListView) view.findViewById(R.id.alert_remotes_list)).setAdapter(adapter);

		View addRemoteButton = view.findViewById(R.id.add_remote_button);
		View deleteRemotesButton = view.findViewById(R.id.delete_remotes_button);
		final BleRemote currentRemote = SmartControlBluetoothManager.getInstance().getCurrentRemote();
		// Adding and deleting remotes are enabled only while connected through the antenna,
		// matched by MAC address. Otherwise both buttons are disabled and get no listeners.
		if (currentRemote == null || !currentRemote.getMacAddress().equals(this.system.getAntenna().getMacAddress())) {
			addRemoteButton.setEnabled(false);
			deleteRemotesButton.setEnabled(false);
		} else {
			addRemoteButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					dismissAndShowRemoteCount(dialog);
				}
			});

			deleteRemotesButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Confirm before erasing the learned remotes.
					AlertDialogHelper.displayAlertDialogWithTwoButtonsForBrand(getSmartControlActivity(), "ic_delete_remotes", "ic_button_yes", "ic_button_no_rounded", new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							AlertDialogHelper.dismiss();
							dialog.dismiss();
							// After confirmation, both the confirmation and the switcher close
							// before the erase command is queued.
							unlearnRemotes();
						}
					}, new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							AlertDialogHelper.dismiss();
						}
					});
				}
			});
		}
		dialog.show();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {

				deviceSwitcherOpen = false;
			}
		});
		// Only cancelling, by back or an outside tap, leads on to the tutorial; other dismissals
		// just clear the flag.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {

				deviceSwitcherOpen = false;
				showDeviceSwitcherTutorial();
			}
		});
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {

				deviceSwitcherOpen = false;
			}
		});
	}

	public void connectToNewRemote(BleRemote remote) {

		// The current link is closed before targeting the new remote, so the old connection does
		// not stay open beside the new attempt.
		SmartControlBluetoothManager.getInstance().close();
		SmartControlBluetoothManager.getInstance().initConnectionForRemote(remote);
		SmartControlBluetoothManager.getInstance().connect(this);
	}

	private void dismissAndShowRemoteCount(@Nullable AlertDialog toDismiss) {

		if (toDismiss != null) {
			toDismiss.dismiss();
		}
		showRemoteCountDialog();
	}

	/**
	 * Both count buttons set remotesToAdd and remotesPending to the same value before the ready
	 * dialog. Cancel moves on to the tutorial.
	 */
	private void showRemoteCountDialog() {

		AlertDialogHelper.displayAlertDialogWithImageAndThreeButtonsForBrand(getSmartControlActivity(), "ic_remotes_number", "ic_button_one_remote", "ic_button_two_remotes", "ic_button_cancel", new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				remotesToAdd = 1;
				remotesPending = remotesToAdd;
				AlertDialogHelper.dismiss();
				showLearnReadyDialog();
			}
		}, new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				remotesToAdd = 2;
				remotesPending = remotesToAdd;
				AlertDialogHelper.dismiss();
				showLearnReadyDialog();
			}
		}, new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				AlertDialogHelper.dismiss();
				showDeviceSwitcherTutorial();
			}
		});
	}

	private void showLearnReadyDialog() {

		// Resets the detection baseline for a new learning round.
		remotesLearned = 0;
		AlertDialogHelper.displayAlertDialogWithTwoButtonsForBrand(getSmartControlActivity(), "ic_get_ready", "ic_button_ready", "ic_button_cancel", new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Call learn remotes
				learnRemotes();
				hhuLearnPending = false;
				startLearnProgress();
			}
		}, new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				AlertDialogHelper.dismiss();
				showDeviceSwitcherTutorial();
			}
		});
	}

	/**
	 * Fires when no remote is learned within the progress window. onLearnedHHU and onDestroy
	 * remove it.
	 */
	Runnable learnTimeoutRunnable = new Runnable() {

		@Override
		public void run() {

			showNoRemoteLearnedDialog();
		}
	};

	private void startLearnProgress() {

		// Hands the current system to the Bluetooth manager before learning starts.
		SmartControlBluetoothManager.getInstance().setSystem(this.system);
		final int maxProgress = 15000;
		AlertDialogHelper.dismiss();
		AlertDialogHelper.displayAlertDialogWithProgressBar(getSmartControlActivity(), "ic_press_remote", new Runnable() {

			@Override
			public void run() {

				AlertDialogHelper.updateProgress(maxProgress);
			}
		}, maxProgress);
		// The timeout uses the same 15000 ms as the progress bar, so the no-remote dialog appears
		// when the bar would end.
		mainHandler.postDelayed(learnTimeoutRunnable, maxProgress);
	}

	public void showRemoteDetectedDialog() {

		// A new remote counts as detected when the system holds more remotes than remotesLearned.
		// With no increase, the no-remote dialog shows instead.
		if (system.getBleRemotes().size() > remotesLearned) {
			// While adding two remotes, the first detection shows "continue" and the last shows
			// "done".
			AlertDialogHelper.displayAlertDialogWithImageForBrand(getSmartControlActivity(), "ic_remote_added", (remotesToAdd == 2 && remotesPending == 2)
					? "ic_button_continue" : "ic_button_done", new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// For two remotes with programming mode confirmed, the first click drops
					// remotesPending from 2 to 1, raises remotesLearned to 1 and restarts the 15 s
					// progress. The next detection then needs at least two remotes in the system.
					if (pgmModeSucceeded && remotesToAdd == 2 && remotesPending - 1 > 0) {
						remotesPending--;
						remotesLearned++;
						startLearnProgress();
						Log.d(TAG, "[onLearnedHHU] - Calling showDeviceLearningProgressDialog()");
					} else {
						AlertDialogHelper.dismiss();
						List<BleRemote> remotes = system.getBleRemotes();
						if (remotes.size() > 0) {
							endRemoteLearning();
							// Learning ends whenever at least one remote exists, but the newest
							// remote, the last in the list, is connected only in normal mode.
							if (system.getCurrentMode() == BleSystem.SYSTEM_MODES.NORMAL) {
								connectToNewRemote(remotes.get(remotes.size() - 1));
							}
						} else {
							showNoRemoteLearnedDialog();
						}
						remotesPending = 0;
					}
				}
			});
		} else {
			showNoRemoteLearnedDialog();
		}
	}

	public void onLearnedHHU() {

		// Any report cancels the timeout, even outside learning.
		mainHandler.removeCallbacks(this.learnTimeoutRunnable);
		// Reports outside a learning round are ignored. Without confirmed programming mode, the
		// report only sets hhuLearnPending.
		if (learningRemotes) {
			if (pgmModeSucceeded) showRemoteDetectedDialog();
			else if (!hhuLearnPending) hhuLearnPending = true;
		}
	}

	private void showNoRemoteLearnedDialog() {

		Log.d(TAG, "[onLearnedHHU] - Showing no remote learned");
		// Retry returns to the count dialog; cancel moves on to the tutorial.
		AlertDialogHelper.displayAlertDialogWithTwoButtonsForBrand(getSmartControlActivity(), "ic_no_remote_added", "ic_button_retry", "ic_button_cancel", new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				AlertDialogHelper.dismiss();
				showRemoteCountDialog();
			}
		}, new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				AlertDialogHelper.dismiss();
				showDeviceSwitcherTutorial();
			}
		});
	}

	public void learnRemotes() {

		// Erase HHU ID, to provide clean starting point
		unlearnRemotes();

		// Enter programming mode to learn remotes.
		VehicleCommand pgmOnCommand = new VehicleCommand(VehicleCommand.CommandsTypes.PGM_ON);
		VehicleCommandManager.getInstance().pushCommand(null, pgmOnCommand, "YOUR_COMMAND_KEY");
		// Set after queuing, so onLearnedHHU accepts reports from here until endRemoteLearning.
		learningRemotes = true;
	}

	public void endRemoteLearning() {

		// Stop remote learning
		VehicleCommand pgmOffCommand = new VehicleCommand(VehicleCommand.CommandsTypes.PGM_OFF);
		// Clearing the flag makes later learned-remote reports be ignored.
		VehicleCommandManager.getInstance().pushCommand(null, pgmOffCommand, "YOUR_COMMAND_KEY");
		learningRemotes = false;
	}

	public void retrieveRemotes() {

		// Queues a request for the stored remote ids with no button attached.
		VehicleCommand commandToSend = new VehicleCommand(VehicleCommand.CommandsTypes.GET_HHU_ID);
		VehicleCommandManager.getInstance().pushCommand(null, commandToSend, "YOUR_COMMAND_KEY");
	}

	public void unlearnRemotes() {

		// Queues the erase with no button attached, so its result updates no command button.
		VehicleCommand eraseCommand = new VehicleCommand(VehicleCommand.CommandsTypes.ERASE_HHU_ID);
		VehicleCommandManager.getInstance().pushCommand(null, eraseCommand, "YOUR_COMMAND_KEY");
	}

	public void launchConnectionProcess() {

		// Scan for bluetooth connection if not connected.
		if (SmartControlBluetoothManager.getInstance().getConnectionState() == BluetoothProfile.STATE_DISCONNECTED) {
			Log.d(TAG, "[launchConnectionProcess] - Not connected yet. Will connect to the system");
			startConnection();
		} else if (SmartControlBluetoothManager.getInstance().getConnectionState() == BluetoothProfile.STATE_CONNECTING) {
			scanWillBegin(antennaScan);
		} else if (SmartControlBluetoothManager.getInstance().isConnectedToSystem(system)) {
			onRemoteReady();
		} else {
			Log.d(TAG, "[launchConnectionProcess] - Connected to another system. Will connect to the new system");
			startConnection();
		}
	}

	public void checkApplicationKill() {

		if (isAdded()) {
			SharedPreferences sharedPreferences = getSmartControlActivity().getSharedPreferences();
			// The warning needs the kill flag set and "do not show" not chosen. Either button closes
			// it and launches the connection, and the early return keeps it from launching twice.
			if (sharedPreferences.getBoolean("appKilled", false) && !sharedPreferences.getBoolean("appKilledDialog", false)) {
				AlertDialogHelper.displayAlertDialogWithTwoButtons(getSmartControlActivity(), "app_killed_warning", "ic_button_do_not_show", "ic_button_understand",
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {

								AlertDialogHelper.dismiss();
								launchConnectionProcess();
								SharedPreferences.Editor editor = getSmartControlActivity().getSharedPreferences(getSmartControlActivity().getResources().getString(R.string.prefs_name), Context.MODE_PRIVATE).edit();
								editor.putBoolean("appKilledDialog", true);
								editor.apply();
							}
						}, new View.OnClickListener() {

							@Override
							public void onClick(View v) {

								AlertDialogHelper.dismiss();
								launchConnectionProcess();
							}
						});
				// The kill flag is removed while the dialog is still open, so the warning appears
				// once per recorded kill even if neither button is tapped.
				sharedPreferences.edit()
						.remove("appKilled")
						.apply();
				return;
			}
		}
		launchConnectionProcess();
	}

	private void startConnection() {

		SmartControlBluetoothManager.getInstance().initConnectionForSystem(this.system);
		// In both installer modes, the antenna is also set as the target remote before connecting.
		if (this.system.getCurrentMode() == BleSystem.SYSTEM_MODES.INSTALLER || this.system.getCurrentMode() == BleSystem.SYSTEM_MODES.INSTALLER_FIRST_TIME) {
			SmartControlBluetoothManager.getInstance().initConnectionForRemote(this.system.getAntenna());
		}
		SmartControlBluetoothManager.getInstance().connect(this);
	}

	/**
	 * Turning Bluetooth on runs the kill check and the connection. Turning it off closes the link
	 * and disables all commands.
	 */
	public void bluetoothStateHasChanged(boolean enabled) {

		if (enabled) {
			checkApplicationKill();
		} else {
			SmartControlBluetoothManager.getInstance().close();
			disableCommandsButtons();
		}
	}
}
