/*
 * Builds plain-text log entries for account, vehicle-command and Bluetooth events and writes them
 * through the Debug logger, which init points at a file under the app's external cache directory.
 * A single shared instance holds the folder name, the file name and the account ID that each entry
 * prints. init must run before any log call so that the file output is in place. setAccountId may
 * come later, and entries written before it show "Account ID : null". Each entry has a "LOG_DATE :
 * " line, and clearOldLogs reads that line back to keep only entries less than a day old.
 */
package app.com.lightwave.connected.utils;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import app.com.lightwave.connected.SmartControlApplication;
import app.com.lightwave.connected.models.VehicleCommand;
import app.com.lightwave.connected.other.Constants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import ru.noties.debug.Debug;
import ru.noties.debug.out.DebugOutput;
import ru.noties.debug.out.DebugOutputFacade;
import ru.noties.debug.out.FileDebugOutput;
import ru.noties.debug.out.SimpleFileStrategy;

public class ConnectedLogs {
    private static ConnectedLogs instance;
    /**
     * The file-name strategy returns this field each time it is asked, so writes go to whatever
     * name init last stored.
     */
    private String fileName;
    /**
     * Subfolder of the external cache directory that holds the log file.
     */
    private String folderName;

    /**
     * Selects which private formatter the three-argument log uses. VEHICLE_COMMAND goes to the BLE
     * response formatter, not to the vehicle command creation overload.
     */
    public enum LogType {
        VEHICLE_COMMAND,
        CREATE_ACCOUNT,
        LOGIN,
        RETRIEVE_USER_INFO,
        UPDATE_USER,
        LOGOUT,
        CHANGE_PASSWORD,
        TEMPORARY_PASSWORD,
        BLE_DEVICE,
        BLE_GATT_STATE,
        VEHICLE_UPDATE,
        VEHICLE_REMOVE
    }

    /**
     * Printed in every entry and stays null until setAccountId is called.
     */
    private String accountId;

    private ConnectedLogs() {

    }

    public static ConnectedLogs getInstance() {
        if (instance == null) {
            instance = new ConnectedLogs();
        }

        return instance;
    }

    /**
     * The names are stored before initLogging because the file strategy reads them when the output
     * is built. Calling init again replaces the Debug output with one that uses the new names.
     */
    public void init(String folderName, String fileName) {
        this.fileName = fileName;
        this.folderName = folderName;
        initLogging();
    }

    public String getFileName() {
        return this.fileName;
    }

    public String getFolderName() {
        return this.folderName;
    }

    /**
     * The account the entries name, set when the user's information arrives at log in.
     */
    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    private void initLogging() {
        // Uses the application context, so the output does not depend on any caller's context.
        Debug.init(DebugOutputFacade.newInstance(createDebugOutput(SmartControlApplication.getContext(), true)));
    }

    /**
     * Returns null when the cache directory or the log file cannot be set up; the exception is
     * printed and not rethrown. initLogging passes true for testOnly, which is handed unchanged to
     * FileDebugOutput as its first argument.
     */
    private DebugOutput createDebugOutput(Context context, boolean testOnly) {
        try {
            return FileDebugOutput.newInstance(
                    testOnly,
                    true,
                    SimpleFileStrategy.newInstance(
                            context.getExternalCacheDir(),
                            folderName,
                            new SimpleFileStrategy.LogFileNameStrategy() {
                                // The anonymous strategy reads the field at call time, not at
                                // construction, so it reflects the current fileName.
                                @Override
                                public String create() {
                                    return fileName;
                                }
                            }));
        } catch (FileDebugOutput.UnableToObtainFileException
                | SimpleFileStrategy.InitializationException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads the file on a background thread, keeps only the lines of entries whose LOG_DATE is
     * within 24 hours, deletes the file and writes the kept text back as one Debug entry. The
     * reader is opened in the Runnable's field initializer, on the caller's thread, so a missing
     * file throws FileNotFoundException here before the thread starts.
     */
    public void clearOldLogs(final File logsFile) throws FileNotFoundException {
        new Thread(new Runnable() {
            BufferedReader br = new BufferedReader(new FileReader(logsFile));
            String line;
            StringBuilder sb = new StringBuilder();
            // valid carries from line to line. Each LOG_DATE line sets it, and every following
            // line up to the next LOG_DATE line inherits that value. Lines before the first
            // LOG_DATE line are dropped because it starts false.
            boolean valid = false;

            @Override
            public void run() {
                try {
                    while ((line = br.readLine()) != null) {
                        if (line.contains("LOG_DATE")) {
                            // Takes the text after "LOG_DATE : ", which must be in the format
                            // parseDate reads, the same manager whose formatCurrentDate writes it.
                            String dateString = line.split("LOG_DATE : ")[1];
                            Date today = new Date();
                            Date logDate = ConnectedDateManager.getInstance().parseDate(dateString);

                            long diff = today.getTime() - logDate.getTime();

                            // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. An entry 23 hours old
                            // is kept, and one 25 hours old is dropped with all its lines.
                            valid = diff < 24 * 60 * 60 * 1000;
                        }

                        if (valid) {
                            sb.append(line);
                            sb.append('\n');
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        br.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // The file is removed only after the reader is closed, and the kept text is logged
                // after removal, so surviving entries go back out through Debug.
                logsFile.delete();
                Debug.i(sb.toString());
            }
        }).start();
    }

    /**
     * Logs a vehicle command creation. vehicleId is printed under the "Vehicle ID" label, and
     * resultCode appears inside the json block.
     */
    public void log(int resultCode, int vehicleId, int httpResponseCode) {
        // Unlike the other formatters, this entry has no leading newline and uses single newlines
        // between its lines.
        String resultFormat =
                "LOG_DATE : " + ConnectedDateManager.getInstance().formatCurrentDate()
                        + "\n\n" +
                        "----------- Vehicle command creation -----------"
                        + "\n" +
                        "http " + httpResponseCode
                        + "\n" +
                        "Account ID : " + accountId
                        + "\n" +
                        "Vehicle ID : " + vehicleId
                        + "\n" +
                        "json = (" + "\n" + resultCode + "\n" + ")";
        Debug.i(resultFormat);
    }

    public void log(VehicleCommand command, int httpResponseCode) {
        String resultFormat = "LOG_DATE : " + ConnectedDateManager.getInstance().formatCurrentDate()
                + "\n\n" +
                "----------- Vehicle command " + command.getType() + " -----------"
                + "\n" +
                "http " + httpResponseCode
                + "\n" +
                "Account ID : " + accountId
                + "\n" +
                "Command ID : " + command.getId()
                + "\n" +
                "json = (" + "\n" + command.toString() + "\n" + ")";
        Debug.i(resultFormat);
    }

    /**
     * Dispatches on the log type. LOGOUT ignores both result and code, and CHANGE_PASSWORD and
     * TEMPORARY_PASSWORD use only code.
     */
    public void log(JSONObject result, int code, LogType logType) {
        switch (logType) {
            case BLE_DEVICE:
                this.logBleDevice(result, code);
                break;
            case CREATE_ACCOUNT:
                this.logCreateAccount(result, code);
                break;
            case LOGIN:
                this.logLogin(result, code);
                break;
            case RETRIEVE_USER_INFO:
                this.logRetrieveUserInfo(result, code);
                break;
            case UPDATE_USER:
                this.logUserUpdate(result, code);
                break;
            case LOGOUT:
                this.logLogout();
                break;
            case CHANGE_PASSWORD:
                this.logPasswordChanged(code);
                break;
            case TEMPORARY_PASSWORD:
                this.logTemporaryPassword(code);
                break;
            case VEHICLE_COMMAND:
                this.logBleResponse(result, code);
                break;
            case BLE_GATT_STATE:
                this.logGattState(result, code);
                break;
            case VEHICLE_REMOVE:
                this.logVehicleRemoved(result, code);
                break;
            case VEHICLE_UPDATE:
                this.logVehicleUpdated(result, code);
                break;
        }
    }

    private void logBleResponse(final JSONObject result, final int code) {
        // For code 205 the entry prints the whole result JSON and needs only "Type". Every other
        // code reads "Type" and "ID" and prints just those two. A missing key throws
        // JSONException, which is caught and printed, and then nothing is logged.
        if (code != 205) {
            try {
                String resultType = result.getString("Type");
                int id = result.getInt("ID");
                // LOG_HEADER_BLE maps the code to a header format whose placeholder is filled with
                // the Type value.
                String resultFormat = String.format(
                        Constants.LOG_HEADER_BLE.get(code),
                        resultType
                );
                resultFormat = "\nLOG_DATE : " + ConnectedDateManager.getInstance().formatCurrentDate()
                        + "\n\n"
                        + resultFormat
                        + "\n\n"
                        + "Response code = " + code + "\n\n" +
                        "Account ID : " + accountId + "\n\n" +
                        " json = {" + "\n" + "ID = " + id + "\n" +
                        "Type = " + resultType + "\n" +
                        "}";
                Debug.i(resultFormat);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            try {
                String resultType = result.getString("Type");
                String resultFormat = String.format(
                        Constants.LOG_HEADER_BLE.get(code),
                        resultType
                );
                resultFormat = "\nLOG_DATE : " + ConnectedDateManager.getInstance().formatCurrentDate()
                        + "\n\n"
                        + resultFormat
                        + "\n\n"
                        + "Response code = " + code + "\n\n" +
                        "Account ID : " + accountId + "\n\n" +
                        " json = {" + "\n" + result.toString() + "\n" +
                        "}";
                Debug.i(resultFormat);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the gattStatus and connectionState ints, prefixes each with its number, and appends a
     * description. For example, connectionState 2 (STATE_CONNECTED) gives "2 : The gatt is
     * connected", and gattStatus 0 (GATT_SUCCESS) gives "0 : The GATT operation is successfully
     * completed.". Any value not listed leaves just "N : ".
     */
    private void logGattState(JSONObject result, int code) {
        String resultFormat;
        try {
            int gattStatus = result.getInt("gattStatus");

            int gattState = result.getInt("connectionState");
            String connectionState = "";

            String connectionStateValue = String.format(
                    "%d : ",
                    gattState
            );

            String gattStatusValue = String.format(
                    "%d : ",
                    gattStatus
            );

            switch (gattState) {
                case BluetoothProfile.STATE_DISCONNECTED:
                    connectionState = "The gatt is disconnected.";
                    break;
                case BluetoothProfile.STATE_CONNECTED:
                    connectionState = "The gatt is connected";
                    break;
            }

            connectionStateValue += connectionState;

            String status;

            switch (gattStatus) {
                case BluetoothGatt.GATT_SUCCESS:
                    status = "The GATT operation is successfully completed.";
                    break;
                case BluetoothGatt.GATT_READ_NOT_PERMITTED:
                    status = "GATT read operation is not permitted.";
                    break;
                case BluetoothGatt.GATT_WRITE_NOT_PERMITTED:
                    status = "GATT write operation is not permitted.";
                    break;
                case BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION:
                    status = "Insufficient authentication.";
                    break;
                case BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED:
                    status = "The given request is not supported.";
                    break;
                case BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION:
                    status = "Insufficient encryption.";
                    break;
                case BluetoothGatt.GATT_INVALID_OFFSET:
                    status = "A read or write operation was requested with an invalid offset.";
                    break;
                case BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH:
                    status = "A write operation exceeds the maximum length of the attribute.";
                    break;
                case BluetoothGatt.GATT_CONNECTION_CONGESTED:
                    status = "A remote device connection is congested.";
                    break;
                case BluetoothGatt.GATT_FAILURE:
                    status = "A GATT operation failed.";
                    break;
                default:
                    status = "";
                    break;
            }

            gattStatusValue += status;

            // Here the header is used as is, without String.format, unlike in logBleResponse.
            resultFormat = "\nLOG_DATE : " + ConnectedDateManager.getInstance().formatCurrentDate()
                    + "\n\n"
                    + Constants.LOG_HEADER_BLE.get(code)
                    + "\n\n"
                    + "Response code = " + code + "\n\n" +
                    "Account ID : " + accountId + "\n\n" +
                    "GATT connection state : " + connectionStateValue + "\n\n" +
                    "GATT status : " + gattStatusValue;
            Debug.i(resultFormat);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Prints the whole result JSON under the header that LOG_HEADER_BLE maps to the code.
     */
    private void logBleDevice(final JSONObject result, final int code) {
        String resultFormat = "\nLOG_DATE : " + ConnectedDateManager.getInstance().formatCurrentDate()
                + "\n\n"
                + Constants.LOG_HEADER_BLE.get(code)
                + "\n\n"
                + "Response code = " + code + "\n\n" +
                "Account ID : " + accountId + "\n\n" +
                " json = {" + "\n" + result.toString() + "\n" +
                "}";
        Debug.i(resultFormat);
    }

    private void logCreateAccount(JSONObject result, int code) {
        String resultFormat = "\nLOG_DATE : " + ConnectedDateManager.getInstance().formatCurrentDate()
                + "\n\n"
                + "----------- ACCOUNT CREATION -----------"
                + "\n\n"
                + "HTTP response code = " + code + "\n\n" +
                "Account ID : " + accountId + "\n\n" +
                " json = {" + "\n" + result.toString() + "\n" +
                "}";
        Debug.i(resultFormat);
    }

    private void logLogin(JSONObject result, int code) {
        String resultFormat = "\nLOG_DATE : " + ConnectedDateManager.getInstance().formatCurrentDate()
                + "\n\n"
                + "----------- LOGIN -----------"
                + "\n\n"
                + "HTTP response code = " + code + "\n\n" +
                "Account ID : " + accountId + "\n\n" +
                " json = {" + "\n" + result.toString() + "\n" +
                "}";
        Debug.i(resultFormat);
    }

    private void logRetrieveUserInfo(JSONObject result, int code) {
        String resultFormat = "\nLOG_DATE : " + ConnectedDateManager.getInstance().formatCurrentDate()
                + "\n\n"
                + "----------- RETRIEVE USER INFORMATION -----------"
                + "\n\n"
                + "HTTP response code = " + code + "\n\n" +
                "Account ID : " + accountId + "\n\n" +
                " json = {" + "\n" + result.toString() + "\n" +
                "}";
        Debug.i(resultFormat);
    }

    private void logUserUpdate(JSONObject result, int code) {
        String resultFormat = "\nLOG_DATE : " + ConnectedDateManager.getInstance().formatCurrentDate()
                + "\n\n"
                + "----------- USER UPDATE -----------"
                + "\n\n"
                + "HTTP response code = " + code + "\n\n" +
                "Account ID : " + accountId + "\n\n" +
                " json = {" + "\n" + result.toString() + "\n" +
                "}";
        Debug.i(resultFormat);
    }

    /**
     * The only entry with neither a response code nor JSON.
     */
    private void logLogout() {
        String resultFormat = "\nLOG_DATE : " + ConnectedDateManager.getInstance().formatCurrentDate()
                + "\n\n"
                + "----------- USER LOGGED OUT -----------"
                + "\n\n"
                + "Account ID : " + accountId;
        Debug.i(resultFormat);
    }

    /**
     * Logs only the response code and the account, not the request body.
     */
    private void logPasswordChanged(int code) {
        String resultFormat = "\nLOG_DATE : " + ConnectedDateManager.getInstance().formatCurrentDate()
                + "\n\n"
                + "----------- PASSWORD CHANGED -----------"
                + "\n\n"
                + "HTTP response code = " + code + "\n\n" +
                "Account ID : " + accountId;
        Debug.i(resultFormat);
    }

    private void logTemporaryPassword(int code) {
        String resultFormat = "\nLOG_DATE : " + ConnectedDateManager.getInstance().formatCurrentDate()
                + "\n\n"
                + "----------- TEMPORARY PASSWORD REQUESTED -----------"
                + "\n\n"
                + "HTTP response code = " + code + "\n\n" +
                "Account ID : " + accountId;
        Debug.i(resultFormat);
    }

    /**
     * Unlike the login and user entries, "json" has no leading space here.
     */
    private void logVehicleRemoved(JSONObject result, int code) {
        String resultFormat = "\nLOG_DATE : " + ConnectedDateManager.getInstance().formatCurrentDate()
                + "\n\n"
                + "----------- VEHICLE REMOVED -----------"
                + "\n\n"
                + "HTTP response code = " + code + "\n\n" +
                "Account ID : " + accountId
                + "\n\n"
                + "json = {" + "\n" + result.toString() + "\n" +
                "}";
        Debug.i(resultFormat);
    }

    private void logVehicleUpdated(JSONObject result, int code) {
        String resultFormat = "\nLOG_DATE : " + ConnectedDateManager.getInstance().formatCurrentDate()
                + "\n\n"
                + "----------- VEHICLE UPDATED -----------"
                + "\n\n"
                + "HTTP response code = " + code + "\n\n" +
                "Account ID : " + accountId
                + "\n\n"
                + "json = {" + "\n" + result.toString() + "\n" +
                "}";
        Debug.i(resultFormat);
    }
}
