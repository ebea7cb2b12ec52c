/*
 * Runs each runnable on a fresh unnamed thread, not a pool, and returns without waiting for it.
 */
package ru.pelraro.mrgservice;

public final class MRGSThreadUtil {

    public static void invokeInBackground(Runnable runnable) {
        new Thread(runnable).start();
    }
}
