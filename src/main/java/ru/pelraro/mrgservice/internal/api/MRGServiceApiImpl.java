/*
 * Keeps the app id and host it was built with and has no methods beyond its constructor.
 */
package ru.pelraro.mrgservice.internal.api;

import ru.pelraro.mrgservice.MRGSHost;

public final class MRGServiceApiImpl implements MRGServiceApi {
    private final String _appId;
    private final MRGSHost _host;

    public MRGServiceApiImpl(String appId, MRGSHost host) {
        _appId = appId;
        _host = host;
    }
}
