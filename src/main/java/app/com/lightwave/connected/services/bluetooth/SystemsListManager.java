/*
 * Singleton that stores the current account's list of BLE systems in shared preferences. The list
 * is kept as a Java-serialized ArrayList encoded in Base64 under "devices-" plus the account id.
 * Every public method first reloads the list from preferences, and each change rewrites the whole
 * list. Systems are matched by MAC address. Deleting a system also closes the Bluetooth manager's
 * connection.
 */
package app.com.lightwave.connected.services.bluetooth;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.models.BleSystem;
import app.com.lightwave.connected.utils.AuthenticationManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class SystemsListManager {

    private static final String TAG = "SystemsListManager";
    private static SystemsListManager instance;
    private ArrayList<BleSystem> systemsList = new ArrayList<>();

    private SystemsListManager(){}

    public static SystemsListManager getInstance(){
        if (instance == null){
            instance = new SystemsListManager();
        }
        return instance;
    }

    /**
     * Returns 1 when saved, -1 when serialization fails, and 0 when a system with the same MAC is
     * already stored. The first system stored is marked default together with its antenna; later
     * ones are added unchanged.
     */
    public int addSystem(Context context, BleSystem systemToAdd){
        loadSystems(context);
        if (systemsList == null){
            systemsList = new ArrayList<>();
        }
        if (systemsList.size() == 0) {
            systemToAdd.setAsDefault(true);
            systemToAdd.getAntenna().setAsDefault(true);
            systemsList.add(systemToAdd);
            return saveSystems(context);
        }
        else {
            for (BleSystem system : systemsList) {
                if (system.getMacAddress().equals(systemToAdd.getMacAddress())){
                    return 0;
                }
            }
            systemsList.add(systemToAdd);
            return saveSystems(context);
        }
    }

    /**
     * Returns the internal list itself. Changes made to it are never saved, since every saving
     * method reloads from preferences first.
     */
    public ArrayList<BleSystem> getSystemsList (Context ctx){
        loadSystems(ctx);
        return systemsList;
    }

    /**
     * A missing key, or stored data that fails to deserialize, leaves an empty list. On failure
     * the stored string stays in preferences. The current user must be set, since its account id
     * forms the key.
     */
    @SuppressWarnings("unchecked")
    private void loadSystems(Context ctx) {
        SharedPreferences preferences = ctx.getSharedPreferences(ctx.getString(R.string.prefs_name), Context.MODE_PRIVATE);
        String encodedArrayList = preferences.getString("devices-" + AuthenticationManager.getInstance().getCurrentUser().getAccountId(), null);
        if (encodedArrayList != null) {
            byte[] bytes = Base64.decode(encodedArrayList.getBytes(), Base64.DEFAULT);

            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            ObjectInputStream ois;
            try {
                ois = new ObjectInputStream(bais);
                systemsList = (ArrayList<BleSystem>) ois.readObject();
            } catch (IOException | ClassNotFoundException e) {
                e.printStackTrace();
                systemsList = new ArrayList<>();
            }
        }
        else {
            systemsList = new ArrayList<>();
        }
    }

    /**
     * Removes the first stored system with the same MAC and saves. Breaking right after the
     * removal keeps the for-each loop from going on over the changed list. The connection is
     * closed whether or not a match was found.
     */
    public void deleteSystem(final Context ctx, BleSystem systemToDelete){
        loadSystems(ctx);
        for (BleSystem system : systemsList) {
            if (systemToDelete.getMacAddress().equals(system.getMacAddress())) {
                systemsList.remove(system);
                saveSystems(ctx);
                break;
            }
        }
        SmartControlBluetoothManager.getInstance().close();
    }

    /**
     * Writes with apply, so the value is stored asynchronously. The return value only tells
     * whether serialization succeeded (1) or threw (-1).
     */
    private int saveSystems(Context ctx){
        SharedPreferences.Editor editor = ctx.getSharedPreferences(ctx.getString(R.string.prefs_name), Context.MODE_PRIVATE).edit();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos;
        try {
            oos = new ObjectOutputStream(baos);
            oos.writeObject(systemsList);
            oos.flush();
            String encodedArrayList = new String(Base64.encode(baos.toByteArray(), Base64.DEFAULT));
            editor.putString("devices-" + AuthenticationManager.getInstance().getCurrentUser().getAccountId(), encodedArrayList);
            editor.apply();
            return 1;
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Replaces the first stored entry with the same MAC by the given object and saves. Returns
     * false, and writes nothing, when no entry matches.
     */
    public boolean updateSystem(Context ctx, BleSystem system){
        loadSystems(ctx);
        for (BleSystem s : systemsList) {
            if (system.getMacAddress().equals(s.getMacAddress())) {
                systemsList.set(systemsList.indexOf(s), system);
                saveSystems(ctx);
                return true;
            }
        }
        return false;
    }

    /**
     * Reads fresh from preferences, so the answer follows the current account's key.
     */
    public boolean hasSystemsInAccount(Context ctx) {
        loadSystems(ctx);
        return systemsList.size() > 0;
    }
}
