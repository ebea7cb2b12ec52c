/*
 * A single shared holder of what MRGService.start stored: the application context, app id and
 * secret, which MRGSDevice and others read from any thread. All three are null until start runs.
 * It also tracks the UTC day number, so dateChange logs only when the day moves on.
 */
package ru.pelraro.mrgservice;

import android.content.Context;

/**
 * What the app gave at start: its context, app id and secret.
 */
public final class MRGSApplication {
    private static final MRGSApplication _instance = new MRGSApplication();

    volatile Context _context;
    volatile String _appId;
    volatile String _appSecret;
    /**
     * Starts at 0, so the first dateChange call always logs; the method's lock guards it rather
     * than volatile.
     */
    private long _day;

    private MRGSApplication() {
    }

    public static MRGSApplication instance() {
        return _instance;
    }

    public Context getContext() {
        return _context;
    }

    public String getAppId() {
        return _appId;
    }

    public String getAppSecret() {
        return _appSecret;
    }

    /**
     * Notes a new day (UTC) since the last call.
     */
    public synchronized void dateChange() {
        // 86400 seconds per day, so 172800 s gives day 2, and the day turns at midnight UTC.
        long day = MRGS.timeUnix() / 86400;
        if (day != _day) {
            _day = day;
            MRGSLog.d("date changed, day " + day);
        }
    }
}
