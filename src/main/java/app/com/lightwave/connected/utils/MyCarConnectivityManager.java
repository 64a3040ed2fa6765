/*
 * Reports whether the device has an active Wi-Fi or mobile data network, through one shared
 * instance that holds the system ConnectivityManager.
 */
package app.com.lightwave.connected.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells you about your connection status.
 */
public class MyCarConnectivityManager {
    private static MyCarConnectivityManager instance;
    private ConnectivityManager connectivityManager;

    private MyCarConnectivityManager(Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * The context is used only on the first call. Later calls return the same instance whatever
     * context they pass.
     */
    public static MyCarConnectivityManager getConnectivityManager(Context context) {
        if (instance == null) {
            instance = new MyCarConnectivityManager(context);
        }

        return instance;
    }

    /**
     * Returns true while a network is still connecting too. Network types other than Wi-Fi and
     * mobile, such as Ethernet, count as not connected.
     */
    public boolean isConnected() {
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting() &&
                (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI
                        || activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE);
    }
}
