package com.CalvoTra.Tembang.Terbaik.Pance.Pondaag;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The offline cache's switches and the network check. Its callers pass no Context, so the
 * application is looked up through ActivityThread.currentApplication().
 */
public class NetworkChecker {

    /** True while a network connection is up. */
    public static boolean isAvailable() {
        Context context = appContext();
        ConnectivityManager manager = context != null
                ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /** Downloaded files are used (offline cache on). */
    public static boolean isCacheEnabled() {
        return true;
    }

    /** Queued downloads are restarted by themselves (off). */
    public static boolean isAutoDownloadEnabled() {
        return false;
    }

    /** The running application, null outside an app process. */
    static Context appContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
