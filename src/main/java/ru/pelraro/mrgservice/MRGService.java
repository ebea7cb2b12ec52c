/*
 * start copies the caller's settings into MRGSApplication and into this object's host field, then
 * hands the delegate to TransferManager.run; the host is read back through getMRGSHost. Calling
 * start again overwrites every setting.
 */
package ru.pelraro.mrgservice;

import android.content.Context;

/**
 * The app's way in: start the request queue, and pause and resume it from the Activity.
 */
public final class MRGService {
    private static final MRGService _instance = new MRGService();

    /**
     * Null until start runs; each start puts a new MRGSHost here.
     */
    private volatile MRGSHost _host;
    /**
     * Package-private, so other classes in this package can read whether crash reports were asked
     * for.
     */
    volatile boolean _isCrashReports;

    private MRGService() {
    }

    public static MRGService instance() {
        return _instance;
    }

    public static MRGSHost getMRGSHost() {
        return _instance._host;
    }

    /**
     * @param host the server's URL
     */
    public static void start(Context context, String appId, String appSecret, String host, boolean crashReports,
                             MRGSTransferManager.MRGSTransferManagerDelegate delegate) {
        MRGSApplication app = MRGSApplication.instance();
        // Keeps the application context rather than the Activity passed in, so the stored context
        // outlives any Activity.
        app._context = context.getApplicationContext();
        app._appId = appId;
        app._appSecret = appSecret;
        _instance._host = new MRGSHost(host);
        _instance._isCrashReports = crashReports;
        // Comes last, so the context, id, secret and host are all in place before the queue starts
        // using them.
        TransferManager.run(delegate);
    }

    public static void onPause() {
        TransferManager.onPause();
    }

    public static void onResume() {
        TransferManager.onResume();
    }
}
