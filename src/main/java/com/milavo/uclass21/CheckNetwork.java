package com.milavo.uclass21;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reads the active network from ConnectivityManager.
 */
public class CheckNetwork {

    public boolean isConnectedToWifi(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * The type name of the active network ("WIFI", "MOBILE", ...), or "NONE" without one.
     */
    public String getNetworkType(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null ? info.getTypeName() : "NONE";
    }

    private NetworkInfo activeNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }
}
