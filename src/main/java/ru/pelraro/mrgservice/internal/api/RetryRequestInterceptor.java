/*
 * Works with AuthHeaderProvider through a shared AuthCenterImpl: clearing the token here makes the
 * next token() call fetch a new one from the auth endpoint.
 */
package ru.pelraro.mrgservice.internal.api;

import java.io.IOException;
import java.net.HttpURLConnection;

import ru.pelraro.mrgservice.internal.auth.AuthCenterImpl;

/**
 * On a 401, drops the token so that a new one is fetched, and sends the request once more.
 */
public final class RetryRequestInterceptor implements Interceptor {
    private final AuthCenterImpl _authCenter;

    public RetryRequestInterceptor(AuthCenterImpl authCenter) {
        _authCenter = authCenter;
    }

    @Override
    public HttpResponse intercept(HttpRequest request, Chain chain) throws IOException {
        // An IOException here propagates and is not retried.
        HttpResponse response = chain.proceed(request);
        if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            _authCenter.resetToken();
            // Retries once only, so a second 401 is returned as is. The retry reruns only the
            // steps added after this one, so the header carries the new token only when
            // AuthHeaderProvider comes later in the chain. The request passed in has no
            // Authorization header, because AuthHeaderProvider adds it to a copy.
            response = chain.proceed(request);
        }
        return response;
    }
}
