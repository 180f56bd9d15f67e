/*
 * Static checks for whether the device has a connected network and whether external storage is
 * mounted. Downloads depend on connectivity alone.
 */
package com.mivorio.dev653868.app656727;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Network and storage checks. Callers on background threads have no Context, so the application
 * context is kept here from MivorioApplication.onCreate.
 */
public final class NetworkUtils {
    static Context appContext;

    private NetworkUtils() {
    }

    static void init(Context context) {
        appContext = context;
    }

    /**
     * init must run first, because appContext is used here without a null check. No active network
     * counts as offline.
     */
    static boolean isOnline() {
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return (info != null) && info.isConnected();
    }

    /**
     * Queued downloads start only while the device is online.
     */
    static boolean isDownloadAllowed() {
        return isOnline();
    }

    /**
     * Cached files are usable only while external storage is mounted.
     */
    static boolean isStorageReady() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
