package com.torvevio.mayada.elhanawi.zrikaphone;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/**
 * network checks that need no Context from the caller: the first component that starts hands in
 * the application context once through init. It also keeps the folder of the audio cache, which
 * depends on that context.
 */
public final class ConnectivityUtils
{
    private static volatile Context appContext;
    private static volatile String cacheDirectory;

    private ConnectivityUtils()
    {
    }

    /**
     * store the application context of the given context. Later calls with the same application
     * change nothing; only a different application (a new process image, as in tests) replaces it.
     */
    public static synchronized void init(Context context)
    {
        if (context == null)
            return;
        Context app = context.getApplicationContext();
        if (app == null)
            app = context;
        if (app == appContext)
            return;
        appContext = app;
        // the cache folder belongs to the context; it is worked out again on first use.
        cacheDirectory = null;
    }

    /**
     * @return true once a context has been handed in.
     */
    public static boolean isValid()
    {
        return appContext != null;
    }

    /**
     * @return true if a context has been handed in and the system reports a connected network.
     */
    @SuppressWarnings("deprecation")
    public static boolean canDownload()
    {
        final Context context = appContext;
        if (context == null)
            return false;
        final ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null)
            return false;
        final NetworkInfo info = manager.getActiveNetworkInfo();
        return (info != null) && info.isConnected();
    }

    /**
     * the folder of downloaded audio: "audio" in the app's external files folder, which needs no
     * permission and is what the player checks the storage state of, or "audio" in the internal
     * files folder when there is no external storage.
     * @return the absolute path, or an empty string before init.
     */
    static synchronized String getCacheDirectory()
    {
        if (cacheDirectory != null)
            return cacheDirectory;
        final Context context = appContext;
        if (context == null)
            return "";
        File base = context.getExternalFilesDir(null);
        if (base == null)
            base = context.getFilesDir();
        cacheDirectory = new File(base, "audio").getAbsolutePath();
        return cacheDirectory;
    }
}
