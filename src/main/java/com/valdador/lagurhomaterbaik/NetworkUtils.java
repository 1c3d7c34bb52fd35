package com.valdador.lagurhomaterbaik;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state of the device.
 */
public class NetworkUtils {
    private static Context appContext;

    /**
     * Keeps the application context through which {@link #isOnline()} asks for the network.
     */
    static void init(Context context) {
        // The application context is kept instead of the given one, so this static field holds no
        // activity.
        appContext = context.getApplicationContext();
    }

    /**
     * Returns whether the device has a connected network.
     */
    public static boolean isOnline() {
        return appContext != null && isOnline(appContext);
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        // A network that exists but is not connected, such as one still connecting, counts as
        // offline.
        return info != null && info.isConnected();
    }
}
