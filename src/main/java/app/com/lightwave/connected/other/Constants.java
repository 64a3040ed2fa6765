/*
 * Gives the relative paths of the account and vehicle-list web services. A static block fills
 * lookup tables once, from the code the vehicle reports to drawable and string resources for
 * failed starts, shutdowns and alarms, with images in English and French. putTexts gives every
 * code from 0 to 255 a text and falls back to the generic one. The image tables hold only the
 * codes that have a picture, so looking up any other code returns SparseIntArray's default of 0.
 */
package app.com.lightwave.connected.other;

import android.util.SparseArray;
import android.util.SparseIntArray;

import app.com.lightwave.connected.R;

/**
 * Paths of the web services, and the images and texts of the vehicle's alerts by the code the
 * vehicle reports.
 */
public class Constants {

    /**
     * Each path has no leading slash. Only the make list takes a parameter.
     */
    public static String buildCreateAccount() {
        return "account/create";
    }

    public static String buildLogin() {
        return "account/login";
    }

    public static String buildUserInfo() {
        return "account/user";
    }

    public static String buildChangePassword() {
        return "account/password";
    }

    public static String buildRequestTemporaryPassword() {
        return "account/temporary-password";
    }

    public static String buildUpdateUser() {
        return "account/update";
    }

    /**
     * The year goes into the path itself, for example 2020 gives "makes/2020".
     */
    public static String buildVehicleMakeList(int year) {
        return "makes/" + year;
    }

    public static String buildVehicleModelList() {
        return "models";
    }

    public static String buildVehicleTrimList() {
        return "trims";
    }

    public static String buildVehicleColorList() {
        return "colors";
    }

    /**
     * Keyed by the code the vehicle reports, with resource ids as values. Only the string tables
     * cover every byte value.
     */
    public static final SparseIntArray StartFailedImagesEn = new SparseIntArray();
    public static final SparseIntArray StartFailedImagesFr = new SparseIntArray();
    public static final SparseIntArray StartFailedStrings = new SparseIntArray();
    public static final SparseIntArray ShutdownImagesEn = new SparseIntArray();
    public static final SparseIntArray ShutdownImagesFr = new SparseIntArray();
    public static final SparseIntArray ShutdownStrings = new SparseIntArray();
    public static final SparseIntArray AlarmImagesEn = new SparseIntArray();
    public static final SparseIntArray AlarmImagesFr = new SparseIntArray();
    public static final SparseIntArray AlarmStrings = new SparseIntArray();
    /**
     * Headers of the Bluetooth log entries by response code; a %s takes the command type.
     */
    public static final SparseArray<String> LOG_HEADER_BLE = new SparseArray<>();

    /**
     * Maps every code the vehicle's byte can carry to its text; codes without a text of their own
     * take the generic one, the text of code 0.
     */
    private static void putTexts(SparseIntArray table, int[] texts) {
        // Walks all 256 values a byte can hold, so no reported code is left without a text. With
        // the 11-entry start table, code 4 gets start_failed_ignition, code 10 gets
        // start_failed_timeout, and codes 11 and 200 get start_failed_generic.
        for (int code = 0; code <= 0xFF; code++) {
            table.put(code, code < texts.length ? texts[code] : texts[0]);
        }
    }

    static {
        // Only codes 1 and 2 have pictures, and they match the hood and brake texts at the same
        // index. Every other code returns 0 from these tables.
        StartFailedImagesEn.put(1, R.drawable.start_failed_hood_e);
        StartFailedImagesFr.put(1, R.drawable.start_failed_hood_f);
        StartFailedImagesEn.put(2, R.drawable.start_failed_brake_e);
        StartFailedImagesFr.put(2, R.drawable.start_failed_brake_f);
        // The array index is the code. Entries 8 and 9 repeat the generic text, so code 10 can
        // have its own timeout text.
        int[] startFailed = {R.string.start_failed_generic, R.string.start_failed_hood, R.string.start_failed_brake,
                R.string.start_failed_door, R.string.start_failed_ignition, R.string.start_failed_engine_running,
                R.string.start_failed_no_tach, R.string.start_failed_low_battery, R.string.start_failed_generic,
                R.string.start_failed_generic, R.string.start_failed_timeout};
        putTexts(StartFailedStrings, startFailed);

        // Only code 1, brake, has a shutdown picture. In the text array, code 4 repeats the
        // generic text.
        ShutdownImagesEn.put(1, R.drawable.shutdown_brake_e);
        ShutdownImagesFr.put(1, R.drawable.shutdown_brake_f);
        int[] shutdown = {R.string.shutdown_generic, R.string.shutdown_brake, R.string.shutdown_hood,
                R.string.shutdown_runtime, R.string.shutdown_generic, R.string.shutdown_low_battery};
        putTexts(ShutdownStrings, shutdown);

        AlarmImagesEn.put(1, R.drawable.alarm_door_e);
        AlarmImagesFr.put(1, R.drawable.alarm_door_f);
        // Code 4 repeats the generic text. Codes 5 and 6 are shock and panic, and only code 1, the
        // door, has a picture.
        int[] alarm = {R.string.alarm_generic, R.string.alarm_door, R.string.alarm_trunk, R.string.alarm_hood,
                R.string.alarm_generic, R.string.alarm_shock, R.string.alarm_panic};
        putTexts(AlarmStrings, alarm);

        // The headers for 200 and 205 are format strings that take the command type through %s.
        // The headers for 300 and 400 take no argument.
        LOG_HEADER_BLE.put(200, "----------- Bluetooth command %s -----------");
        LOG_HEADER_BLE.put(205, "----------- Bluetooth command %s failed -----------");
        LOG_HEADER_BLE.put(300, "----------- Bluetooth GATT state -----------");
        LOG_HEADER_BLE.put(400, "----------- Bluetooth device -----------");
    }
}
