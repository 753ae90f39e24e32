package com.bravetra.faycelsghir;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/**
 * Network and cache-storage checks. The callers pass no Context, so the application is taken
 * from the running process.
 */
public class NetworkUtils {
    static Context appContext() {
        try {
            return (Context)Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }

    private static ConnectivityManager connectivity() {
        Context context = appContext();
        return (context != null) ? (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
    }

    public static boolean isOnline() {
        ConnectivityManager manager = connectivity();
        NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /** Downloads run on their own only over an unmetered network. */
    public static boolean isDownloadAllowed() {
        return isOnline() && !connectivity().isActiveNetworkMetered();
    }

    public static boolean isCacheAvailable() {
        File dir = new File(AudioCacheMap.EMPTY.getDirectory());
        return dir.isDirectory() || dir.mkdirs();
    }
}
