/*
 * Thin wrappers over android.util.Log that put every message under one tag.
 */
package ru.pelraro.mrgservice;

import android.util.Log;

public final class MRGSLog {
    public static final String LOG_TAG = "MRGService";

    public static void d(String message) {
        Log.d(LOG_TAG, message);
    }

    public static void vp(String message) {
        Log.v(LOG_TAG, message);
    }

    public static void function() {
        // Frame 0 is this method, so frame 1 is its caller, and the caller's method name is what
        // gets logged.
        Log.v(LOG_TAG, new Throwable().getStackTrace()[1].getMethodName());
    }
}
