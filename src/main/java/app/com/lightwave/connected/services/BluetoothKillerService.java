/*
 * Android service that acts only when the app's task is removed. If shared preferences mark a
 * protocol change as in progress, it rebuilds the protocol frame, queues a SET_PROTOCOL command
 * and clears the mark. It then records that the app was killed and stops itself. It offers no
 * binding.
 */
package app.com.lightwave.connected.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.annotation.Nullable;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.models.VehicleCommand;
import app.com.lightwave.connected.utils.VehicleCommandManager;

public class BluetoothKillerService extends Service {

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        SharedPreferences preferences = getSharedPreferences(getResources().getString(R.string.prefs_name), Context.MODE_PRIVATE);

        if (preferences.getBoolean("changingProtocol", false)) {
            VehicleCommandManager.getInstance().initProtocolFrame(null);
            VehicleCommand setProtocolCommand = new VehicleCommand(VehicleCommand.CommandsTypes.SET_PROTOCOL);
            VehicleCommandManager.getInstance().pushCommand(null, setProtocolCommand, "e7add780-b042-4876-aae1-112855353cc1");

            SharedPreferences.Editor editor = preferences.edit();
            editor.remove("changingProtocol");
            editor.apply();
        }
        // Set on every task removal, whether or not the protocol branch ran.
        preferences.edit().putBoolean("appKilled",true).apply();

        stopSelf();
    }
}
