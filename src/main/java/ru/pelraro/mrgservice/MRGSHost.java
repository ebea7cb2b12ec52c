/*
 * Immutable holder of the server's base URL; callers append paths such as "/auth" to it.
 */
package ru.pelraro.mrgservice;

public final class MRGSHost {
    private final String _url;

    public MRGSHost(String url) {
        _url = url;
    }

    public String url() {
        return _url;
    }
}
