/*
 * Gives the wall clock as whole Unix seconds; integer division drops the milliseconds, so 1999 ms
 * gives 1.
 */
package ru.pelraro.mrgservice;

public final class MRGS {

    /**
     * @return the current time in seconds since the epoch
     */
    public static long timeUnix() {
        return System.currentTimeMillis() / 1000;
    }
}
