package com.welmevan.babyfunny.collections.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.welmevan.babyfunny.collections.R;

/**
 * Whether the device is online.
 */
public class NetworkChecker {

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) return false;
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isConnected(Context context) {
        return isNetworkAvailable(context);
    }

    /**
     * Same as isConnected, and when offline, shows the "connect to the network" toast if asked.
     * The toast is posted to the main thread, as the player calls this from its worker thread.
     */
    public static boolean checkConnection(final Context context, boolean showToast) {
        boolean connected = isNetworkAvailable(context);
        if (!connected && showToast) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context.getApplicationContext(), R.string.msg_toast_connect_network, Toast.LENGTH_SHORT).show();
                }
            });
        }
        return connected;
    }
}
