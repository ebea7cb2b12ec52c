/*
 * AuthHeaderProvider calls token() for each request, and RetryRequestInterceptor calls
 * resetToken() after a 401; both share one instance. Both methods lock on the instance, so a reset
 * and a fetch never interleave.
 */
package ru.pelraro.mrgservice.internal.auth;

import java.io.IOException;

import ru.pelraro.mrgservice.MRGSHost;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.internal.api.HttpRequest;
import ru.pelraro.mrgservice.internal.api.HttpResponse;
import ru.pelraro.mrgservice.internal.api.RestClient;

/**
 * Gets a token from the host's auth endpoint with the app id and secret, and keeps it until
 * resetToken.
 */
public final class AuthCenterImpl {
    private final String _appId;
    private final String _appSecret;
    private final MRGSHost _host;
    /**
     * Has no interceptors, so the auth call carries no Authorization header and does not re-enter
     * token(). It also sets no timeouts.
     */
    private final RestClient _client = new RestClient.Builder().build();
    private String _token;

    public AuthCenterImpl(String appId, String appSecret, MRGSHost host) {
        _appId = appId;
        _appSecret = appSecret;
        _host = host;
    }

    /**
     * Synchronized, so concurrent callers wait while one of them fetches, and a token is requested
     * only while none is held.
     */
    synchronized String token() throws IOException {
        if (_token == null) {
            MRGSMap params = new MRGSMap();
            // These form the body, such as app_id=app&app_secret=secret, in no fixed order.
            params.put("app_id", _appId);
            params.put("app_secret", _appSecret);
            HttpResponse response = _client.newCall(new HttpRequest(_host.url() + "/auth", params)).execute();
            // Anything but 200, or a 200 with an empty body, throws, and _token stays null so the
            // next call tries again. A wrong secret answered with 401 gives "auth failed, code
            // 401".
            if (response.code() != 200 || response.body().isEmpty()) {
                throw new IOException("auth failed, code " + response.code());
            }
            // The whole body, untrimmed, is the token.
            _token = response.body();
        }
        return _token;
    }

    /**
     * Drops the cached token; the next token() call fetches a new one.
     */
    public synchronized void resetToken() {
        _token = null;
    }
}
