/*
 * Sets a handler on the given thread that logs any uncaught throwable at error level under
 * MRGSLog's tag, together with the thread's name.
 */
package ru.pelraro.mrgservice;

import android.util.Log;

public final class MRGSCrashReports {

    public static void subscribe(Thread thread) {
        thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                // Only logs: the handler it replaces is not called and nothing is rethrown, so the
                // thread simply ends.
                Log.e(MRGSLog.LOG_TAG, "crash in thread " + t.getName(), e);
            }
        });
    }
}
