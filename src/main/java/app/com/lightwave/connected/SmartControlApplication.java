/*
 * Holds app-wide state and runs the PIN flow for the whole app. onCreate stores the single
 * instance that getContext returns, sets up and trims the log file, grants the redirect flag and
 * registers the lifecycle helper. PIN data lives in the prefs_pin preferences: hasPin checks for a
 * stored userPin, shouldRequestPin compares lastPinDate with the current time, requestPin shows a
 * dialog that opens the PIN entry screen, and onPinInput sends the answer to onCorrectPin or
 * onIncorrectPin. The PIN callbacks that touch the screen use the static current activity, so
 * setCurrentActivity must have been called before they run.
 */
package app.com.lightwave.connected;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;

import app.com.lightwave.connected.models.BleSystem;
import app.com.lightwave.connected.ui.PinListener;
import app.com.lightwave.connected.ui.activity.PinManagementActivity;
import app.com.lightwave.connected.ui.activity.SmartControlActivity;
import app.com.lightwave.connected.ui.activity.UserPinActivity;
import app.com.lightwave.connected.utils.ConnectedDateManager;
import app.com.lightwave.connected.utils.ConnectedLogs;
import app.com.lightwave.connected.utils.SmartControlLifecycleHelper;
import app.com.lightwave.connected.utils.SnackBarFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SmartControlApplication extends Application implements PinListener {

    /**
     * Request code sent with the PIN entry screen in requestPin, so the activity can match the
     * result it gets back.
     */
    public static final int REQUEST_PIN = 1;
    private static SmartControlApplication instance;
    private final static String tag = "SmartControlApplication";
    /**
     * Static and shared by every callback below; it is null until setCurrentActivity is first
     * called and changes only when that is called again.
     */
    private static SmartControlActivity currentActivity;

    /**
     * Returns null before onCreate has run; model constructors such as BleRemote(String) and
     * BleSystem(String) read their default strings through it.
     */
    public static SmartControlApplication getContext() {
        return instance;
    }

    public void setCurrentActivity(SmartControlActivity activity) {
        currentActivity = activity;
    }

    public static SmartControlActivity getCurrentActivity() {
        return currentActivity;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first so that getContext already works for anything that onCreate or later code
        // creates.
        instance = this;
        // init must come before getFolderName and getFileName, which build the path of the log
        // file trimmed below.
        ConnectedLogs.getInstance().init("connected_logs", "debug_logs");
        String path = getApplicationContext().getExternalCacheDir() + "/" + ConnectedLogs.getInstance().getFolderName() + "/" + ConnectedLogs.getInstance().getFileName();
        File file = new File(path);
        try {
            // A missing log file is only printed, and startup goes on.
            ConnectedLogs.getInstance().clearOldLogs(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // The phone gets the permission to redirect to the control activity automatically
        SharedPreferences.Editor phoneEditor = getSharedPreferences(getResources().getString(R.string.prefs_name), MODE_PRIVATE).edit();
        phoneEditor.putBoolean("canRedirectToControlScreen", true);
        phoneEditor.apply();
        registerActivityLifecycleCallbacks(new SmartControlLifecycleHelper());

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.d(tag, "[onLowMemory] - Low memory, be careful!");
    }

    @Override
    public void onCorrectPin() {
        Log.d(tag, "[onCorrectPin] - PIN correct");
        // Saving the time of a correct entry restarts the window that shouldRequestPin measures.
        SharedPreferences.Editor phoneEditor = getSharedPreferences(getString(R.string.prefs_pin), MODE_PRIVATE).edit();
        // Stored with Date.toString(); shouldRequestPin reads it back with the same pattern, so
        // both sides must keep this format.
        String date = new Date().toString();
        phoneEditor.putString("lastPinDate", date);
        phoneEditor.apply();
        // Closes the PIN screen that requestPin opened.
        currentActivity.finish();
    }

    @Override
    public void onIncorrectPin() {
        Log.d(tag, "[onIncorrectPin] - PIN incorrect");
        // The snackbar is attached to the current activity's fragment view, so that activity must
        // have a fragment with a view.
        SnackBarFactory.getInstance().createSnackbar(currentActivity.getFragment().getView(), "PIN incorrect. Please try again.",
                Color.RED, Color.WHITE).show();
    }

    /**
     * No stored PIN gives false; a PIN with a missing or unreadable lastPinDate gives true;
     * otherwise true once element 1 of the difference reaches 1. The system argument is not read.
     */
    @Override
    public boolean shouldRequestPin(BleSystem system) {
        SharedPreferences phoneDataStatus = getSharedPreferences(getString(R.string.prefs_pin), MODE_PRIVATE);
        boolean shouldRequestPin = false;

        boolean hasPin = hasPin();
        if (!hasPin) {
            return shouldRequestPin;
        }

        String stringDate = phoneDataStatus.getString("lastPinDate", null);
        if (stringDate == null) {
            return true;
        }

        // The pattern of Date.toString(), which knows every zone name that toString writes.
        Date date;
        try {
            date = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(stringDate);
        } catch (ParseException e) {
            return true;
        }
        Date currentDate = new Date();

        // Asks again once the minutes (element 1 of seconds, minutes, hours) reach 1.
        long[] timeComponents = ConnectedDateManager.getInstance().getDiffDataFromDates(currentDate, date);
        if (timeComponents[1] >= 1) {
            shouldRequestPin = true;
        }
        return shouldRequestPin;
    }

    @Override
    public void requestPin() {
        // The cancel button has no listener, so tapping it only closes the dialog and no PIN
        // screen opens.
        AlertDialog dialog = new AlertDialog.Builder(currentActivity)
                .setTitle("PIN requested")
                .setMessage("You need to provide your PIN")
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intentPin = new Intent(currentActivity, UserPinActivity.class);
                        intentPin.setAction(PinManagementActivity.ActionPin.ENTER_PIN.toString());
                        // The result comes back to the current activity's onActivityResult under
                        // REQUEST_PIN.
                        currentActivity.startActivityForResult(intentPin, REQUEST_PIN);
                        dialogInterface.dismiss();
                    }
                }).setNegativeButton(getString(android.R.string.cancel), null).create();
        dialog.show();
    }

    @Override
    public void onPinInput(String pin) {
        // Let's check if the pin is correct...
        String userPin = getSharedPreferences(getString(R.string.prefs_pin),
                MODE_PRIVATE).getString("userPin", null);
        // When no PIN is stored, every input counts as incorrect.
        if (userPin != null && pin.equals(userPin)) {
            onCorrectPin();
        } else {
            onIncorrectPin();
        }
    }

    @Override
    public boolean hasPin() {
        // Checks only that the key exists, not what it holds.
        return getSharedPreferences(getString(R.string.prefs_pin), MODE_PRIVATE).contains("userPin");
    }

    @Override
    public void onNewPin(String pin) {
        SharedPreferences.Editor phoneEditor = getSharedPreferences(getString(R.string.prefs_pin), MODE_PRIVATE).edit();
        phoneEditor.putString("userPin", pin);
        String date = new Date().toString();
        // Saving the date with the new PIN keeps shouldRequestPin from asking again right after
        // the PIN is set.
        phoneEditor.putString("lastPinDate", date);
        phoneEditor.apply();
        currentActivity.onBackPressed();
    }

    @Override
    public void onPinRemoved() {
        SharedPreferences.Editor phoneEditor = getSharedPreferences(getString(R.string.prefs_pin), MODE_PRIVATE).edit();
        // Removing both keys makes hasPin false, so shouldRequestPin returns false from then on.
        phoneEditor.remove("userPin");
        phoneEditor.remove("lastPinDate");
        phoneEditor.apply();
        currentActivity.onBackPressed();
    }
}
