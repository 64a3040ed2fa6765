/*
 * Base activity for the app's screens. It applies the theme, a portrait lock and a custom action
 * bar before the framework's onCreate runs, clears the backgroundMode preference, and reads the
 * BleSystem passed under the "system" extra. While resumed, it forwards Bluetooth adapter on/off
 * changes to the screen's fragment, colours the action bar and status bar red for a system in
 * installer mode, and shows a floating installer chat head. From creation to destruction it
 * observes InstallerModeTimerManager. When that timer stops, or the chat head is tapped, a dialog
 * either restarts the countdown or leaves installer mode and goes to the remote control screen.
 */
package app.com.lightwave.connected.ui.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.View;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.SmartControlApplication;
import app.com.lightwave.connected.models.BleRemote;
import app.com.lightwave.connected.models.BleSystem;
import app.com.lightwave.connected.models.VehicleCommand;
import app.com.lightwave.connected.services.bluetooth.SmartControlBluetoothManager;
import app.com.lightwave.connected.services.bluetooth.SystemsListManager;
import app.com.lightwave.connected.ui.fragment.SmartControlFragment;
import app.com.lightwave.connected.utils.AlertDialogHelper;
import app.com.lightwave.connected.utils.InstallerModeTimerManager;
import app.com.lightwave.connected.utils.SmartControlChatHeadConfig;
import app.com.lightwave.connected.utils.VehicleCommandManager;

import com.flipkart.chatheads.ui.ChatHead;
import com.flipkart.chatheads.ui.ChatHeadArrangement;
import com.flipkart.chatheads.ui.ChatHeadContainer;
import com.flipkart.chatheads.ui.ChatHeadListener;
import com.flipkart.chatheads.ui.ChatHeadViewAdapter;
import com.flipkart.chatheads.ui.MinimizedArrangement;

import java.io.Serializable;
import java.util.Observable;
import java.util.Observer;

/**
 * A common parent class to all the SmartControl's application activities
 *
 */
public abstract class SmartControlActivity extends AppCompatActivity implements Observer {
    //Used to identify bluetooth request response
    protected static final int REQUEST_ENABLE_BT = 873;
    /**
     * Result code distinct from the platform's RESULT_OK (-1) and RESULT_CANCELED (0), so a caller
     * can tell a plain back navigation apart from both.
     */
    public static final int RESULT_GO_BACK = -2;
    /**
     * Filled in onCreate from the launching intent and null when that extra is absent; a null
     * system means normal colours and no chat head.
     */
    protected BleSystem system;
    /**
     * Read in onCreate before super.onCreate, so a subclass must set it in a field initializer or
     * before calling super.onCreate for it to take effect.
     */
    protected boolean requestForTheme = true;
    /**
     * Read at the same point as requestForTheme, so the same timing rule applies.
     */
    protected boolean requestForCustomActionBar = true;
    /**
     * When false, onStart leaves the previously registered current activity in place.
     */
    protected boolean shouldRegister = true;
    /**
     * Looked up again on every resume and stays null for layouts that have no
     * R.id.chat_head_container view.
     */
    private ChatHeadContainer chatHeadContainer;
    /**
     * A reference to the screen's fragment, which has all the information about the current screen
     */
    protected SmartControlFragment fragment;
    /**
     * Registered in onResume and unregistered in onPause, so it only reacts while this screen is
     * in the foreground; the two calls must stay paired because unregistering a receiver that was
     * never registered throws IllegalArgumentException.
     */
    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // ERROR is the fallback when the extra is missing, and it matches neither branch
            // below, so such broadcasts are ignored.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            if (state == BluetoothAdapter.STATE_OFF) {
                if (fragment != null) {
                    fragment.bluetoothStateHasChanged(false);
                }
                // Bluetooth that the app turned off to retry a connection comes back on at once.
                SmartControlBluetoothManager bluetoothManager = SmartControlBluetoothManager.getInstance();
                // The flag is cleared before enabling, so each disable made by the app triggers
                // exactly one re-enable.
                if (bluetoothManager.getBluetoothDisabledByApp()) {
                    bluetoothManager.setBluetoothDisabledByApp(false);
                    ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().enable();
                }
            } else if (state == BluetoothAdapter.STATE_ON && fragment != null) {
                fragment.bluetoothStateHasChanged(true);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setTheme must run before super.onCreate and before any view is inflated, or the theme
        // does not apply to this window.
        if (requestForTheme) {
            setTheme(R.style.AutomobilityTheme);
        }
        //Make sure the application's orientation is always portrait, and not landscape, since we will not support landscape mode.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (requestForCustomActionBar) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                // display the custom ActionBar
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowCustomEnabled(true);
                actionBar.setCustomView(R.layout.custom_action_bar);
            }
        }
        // Each new screen resets backgroundMode to false; commit writes synchronously, so the
        // value is stored before the rest of onCreate runs.
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.putBoolean("backgroundMode",false);
        editor.commit();
        // The cast gives null when no "system" extra was sent, and every later use of system
        // checks for that.
        system = (BleSystem) getIntent().getSerializableExtra("system");
        // java.util.Observable ignores an observer that is already added, and onDestroy removes
        // it, so each live activity receives timer updates exactly once.
        InstallerModeTimerManager.getInstance().addObserver(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The PIN callbacks of SmartControlApplication act on the registered activity.
        if (shouldRegister) {
            getSmartControlApplication().setCurrentActivity(this);
        }
    }

    @Override
    protected void onPause() {
        unregisterReceiver(bluetoothStateReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Colours and chat heads are rebuilt on every resume because installer mode may have
        // started or ended while another screen was in front.
        registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        applyActionBarColors(getSupportActionBar(), system);
        setupChatHeads();
    }

    @Override
    protected void onDestroy() {
        InstallerModeTimerManager.getInstance().deleteObserver(this);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The colours are applied again once the menu is created, alongside the pass made in
        // onResume.
        applyActionBarColors(getSupportActionBar(), system);
        return super.onCreateOptionsMenu(menu);
    }

    public SmartControlApplication getSmartControlApplication() {
        return (SmartControlApplication) getApplication();
    }

    /**
     * A no-argument overload that always opens the app's private preferences file named by
     * R.string.prefs_name.
     */
    public SharedPreferences getSharedPreferences() {
        return getSharedPreferences(getResources().getString(R.string.prefs_name), Context.MODE_PRIVATE);
    }

    public SharedPreferences.Editor getSharedPreferencesEditor() {
        // Each call returns a new editor for the same file, so the caller must call commit or
        // apply on that same editor for changes to persist.
        return getSharedPreferences(getResources().getString(R.string.prefs_name), Context.MODE_PRIVATE).edit();
    }


    /**
     * Set the result of the current activity
     *
     * @param extras     the return values to places in this Intent, or null.
     * @param extrasTags tags to be used when getting the extras values, or null
     * @param resultCode the result
     */
    public void goBack(String[] extrasTags, Serializable[] extras, int resultCode) {
        // The loop runs over extrasTags, so extras must be at least as long or an
        // ArrayIndexOutOfBoundsException is thrown. For example, tags {"mac"} with extras {"AA"}
        // and RESULT_GO_BACK give an intent holding mac=AA and result code -2. setResult does not
        // close the screen; the caller still has to call finish.
        Intent intent = new Intent();
        if (extrasTags != null && extras != null) {
            for (int i = 0; i < extrasTags.length; i++) {
                intent.putExtra(extrasTags[i], extras[i]);
            }
            setResult(resultCode, intent);
        } else {
            // If either array is null, no intent is attached and only the code is returned.
            setResult(resultCode);
        }
    }

    /**
     * Get the {@link SmartControlFragment} (a reference to the screen's fragment, which has all the information about the current screen)
     *
     * @return a fragment
     */
    public SmartControlFragment getFragment() {
        // May be null until a subclass assigns it, which is why the Bluetooth receiver checks it
        // before use.
        return fragment;
    }

    //Normal: the app's action bar and status bar colors
    //Installer mode: Red
    void applyActionBarColors(ActionBar actionBar, BleSystem system) {
        // A screen without an action bar keeps its current colours, including the status bar.
        if (actionBar != null) {
            // Both the action bar and the status bar turn red whenever the screen's own system is
            // in installer mode.
            if (system != null && system.isInInstallerMode()) {
                actionBar.setBackgroundDrawable(new ColorDrawable(Color.RED));
                getWindow().setStatusBarColor(Color.RED);
            } else {
                actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.action_bar_background_automobility)));
                getWindow().setStatusBarColor(getResources().getColor(R.color.status_bar_background_automobility));
            }
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Only the stopped state of the installer timer opens the dialog; any other notification,
        // or one from a different Observable, is ignored.
        if (observable instanceof InstallerModeTimerManager && ((InstallerModeTimerManager) observable).isTimerStopped()) {
            showExitInstallerDialog();
        }
    }

    private void setupChatHeads() {
        chatHeadContainer = (ChatHeadContainer) findViewById(R.id.chat_head_container);
        //The installer mode chat head is shown only while the system is in installer mode.
        if (chatHeadContainer != null && system != null && system.isInInstallerMode()) {
            // The adapter supplies just the installer icon and this activity's fragment manager;
            // the title view, pointer and fragment are all null, so the head shows no popup
            // content.
            chatHeadContainer.setViewAdapter(new ChatHeadViewAdapter() {
                @Override
                public FragmentManager getFragmentManager() {
                    return SmartControlActivity.this.getSupportFragmentManager();
                }

                @Override
                public Drawable getChatHeadDrawable(Object key) {
                    return getResources().getDrawable(R.drawable.ic_installer_mode_circled);
                }

                //We override this method to return the view which will be displayed on the popup tab of the chat
                @Override
                public View getTitleView(Object key, ChatHead chatHead) {
                    return null;
                }


                //We override this method to return the drawable which will be displayed arrow tip of the popup tab for the chatheader
                @Override
                public Drawable getPointerDrawable() {
                    return null;
                }

                @Override
                public Fragment instantiateFragment(Object key, ChatHead chatHead) {
                    return null;
                }
            });

            //We define the config of the chat head.
            chatHeadContainer.setConfig(new SmartControlChatHeadConfig(SmartControlActivity.this));

            chatHeadContainer.addChatHead("installerIcon",false , true);

            //Show the chat head in the minimized arrangement
            chatHeadContainer.setArrangement(MinimizedArrangement.class, null);

            //We add callbacks to listen to various events
            chatHeadContainer.setListener(new ChatHeadListener() {

                @Override
                public void onChatHeadAdded(Object key) {
                }

                @Override
                public void onChatHeadRemoved(Object key, boolean reAdd) {
                    // When the library removes the head but asks for it to be re-added, it is
                    // added back under the same key so the installer icon stays visible.
                    if (reAdd) {
                        chatHeadContainer.addChatHead((Serializable) key, false, true);
                    }
                }

                @Override
                public void onChatHeadAnimateStart(ChatHead chatHead) {

                }

                @Override
                public void onChatHeadAnimateEnd(ChatHead chatHead) {

                }

                @Override
                public void onChatHeadArrangementChanged(ChatHeadArrangement oldArrangement, ChatHeadArrangement newArrangement) {

                }
            });
            chatHeadContainer.setOnItemSelectedListener(new ChatHeadContainer.OnItemSelectedListener() {
                @Override
                public void onChatHeadRollOver(Object key, ChatHead chatHead) {

                }

                @Override
                public boolean onChatHeadSelected(Object key, ChatHead chatHead) {
                    // Tapping the head opens the same exit dialog that a stopped timer triggers,
                    // and returning true reports the tap as handled.
                    showExitInstallerDialog();
                    return true;
                }

                @Override
                public void onChatHeadRollOut(Object key, ChatHead chatHead) {

                }
            });
        }
    }

    private void showExitInstallerDialog() {
        // The dialog acts on the timer manager's system, not on this screen's system field; if no
        // system is in installer mode, nothing is shown.
        final BleSystem systemInInstallerMode = InstallerModeTimerManager.getInstance().getSystemInInstallerMode();
        if (systemInInstallerMode != null) {
            // First-time installer mode labels the confirm button with the remove-system image;
            // any other installer mode uses the plain done image.
            String positiveImageDrawable = (systemInInstallerMode.getCurrentMode() == BleSystem.SYSTEM_MODES.INSTALLER_FIRST_TIME) ?
                    "ic_button_done_remove_system": "ic_button_done";
            final Activity activity = this;
            AlertDialogHelper.displayAlertDialogWithTwoButtons(this,
                    "exit_installer",
                    "ic_button_not_done",
                    positiveImageDrawable,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialogHelper.dismiss();
                            // The countdown is restarted only if it had stopped, so dismissing the
                            // dialog opened from the chat head while the timer is running leaves
                            // it as it is.
                            if (InstallerModeTimerManager.getInstance().isTimerStopped()) {
                                InstallerModeTimerManager.getInstance().startCountdown(systemInInstallerMode);
                            }
                        }
                    },
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialogHelper.dismiss();
                            //If it is a specific installer mode, removed the registered system. Else, exit the installer mode.
                            if(systemInInstallerMode.getCurrentMode() == BleSystem.SYSTEM_MODES.INSTALLER_FIRST_TIME){
                                BleRemote currentConnectedRemote = SmartControlBluetoothManager.getInstance().getCurrentRemote();
                                // The reset command is only sent when the connected remote's MAC
                                // address matches the system; otherwise the system is just deleted
                                // from the stored list.
                                if(currentConnectedRemote != null && currentConnectedRemote.getMacAddress().equals(systemInInstallerMode.getMacAddress())){
                                    // the reset system command is sent only for first time installer mode.
                                    VehicleCommand cmd = new VehicleCommand(VehicleCommand.CommandsTypes.RESET_SYSTEM);
                                    VehicleCommandManager.getInstance().pushCommand(null,cmd, "e8add780-b042-4876-aae1-112855353cc1");
                                }
                                //Remove the system
                                SystemsListManager.getInstance().deleteSystem(activity, systemInInstallerMode);
                             }else {
                                // Any other installer mode returns to NORMAL, and updateSystem
                                // persists that change in the systems list.
                                systemInInstallerMode.setCurrentMode(BleSystem.SYSTEM_MODES.NORMAL);
                                SystemsListManager.getInstance().updateSystem(activity, systemInInstallerMode);
                            }

                            // The countdown is stopped on both paths, so the timer no longer
                            // tracks the system that was deleted or restored.
                            InstallerModeTimerManager.getInstance().stopCountdown();
                            // The remote control screen opens its systems list in place; any other
                            // screen starts it with SINGLE_TOP, which reuses an existing instance
                            // only when it is already on top of the task.
                            if (activity instanceof RemoteControlScreenActivity) {
                                ((RemoteControlScreenActivity) activity).openSystemsList(true);
                            } else {
                                Intent intent = new Intent(activity, RemoteControlScreenActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(intent);
                            }
                        }
                    }
            );
        }
    }

    /**
     * Check if bluetooth is enabled
     */
    public boolean isBluetoothEnabled() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // A missing BluetoothManager service, or a null adapter on a device without Bluetooth,
        // both count as disabled.
        if (bluetoothManager == null) {
            return false;
        }
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    /**
     * Ask for bluetooth access
     */
    public void requestForBluetooth() {
        Intent enableBluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // The user's answer comes back to onActivityResult with request code REQUEST_ENABLE_BT.
        startActivityForResult(enableBluetoothIntent, REQUEST_ENABLE_BT);
    }
}
