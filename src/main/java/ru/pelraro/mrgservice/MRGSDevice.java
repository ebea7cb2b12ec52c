/*
 * A single shared object that reports whether the device has a connected network, through the
 * system connectivity service reached via the context MRGService.start stored.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class MRGSDevice {
    private static final MRGSDevice _instance = new MRGSDevice();

    private MRGSDevice() {
    }

    public static MRGSDevice instance() {
        return _instance;
    }

    /**
     * @return 0 when offline, else 1
     */
    public int getReachability() {
        // Needs MRGService.start to have run; before that the context is null and this line throws
        // NullPointerException.
        ConnectivityManager manager = (ConnectivityManager) MRGSApplication.instance().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no active network, which counts as offline, as does a network that is
        // present but not connected.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected() ? 1 : 0;
    }
}
