/*
 * Adds "Authorization: Bearer <token>" to a copy of each request and passes the copy on, taking
 * the token from the shared AuthCenterImpl.
 */
package ru.pelraro.mrgservice.internal.auth;

import java.io.IOException;

import ru.pelraro.mrgservice.internal.api.HttpRequest;
import ru.pelraro.mrgservice.internal.api.HttpResponse;
import ru.pelraro.mrgservice.internal.api.Interceptor;

public final class AuthHeaderProvider implements Interceptor {
    private final AuthCenterImpl _authCenter;

    public AuthHeaderProvider(AuthCenterImpl authCenter) {
        _authCenter = authCenter;
    }

    @Override
    public HttpResponse intercept(HttpRequest request, Chain chain) throws IOException {
        // token() may make a network call and can throw IOException, which ends the call before
        // anything is sent.
        return chain.proceed(request.header("Authorization", "Bearer " + _authCenter.token()));
    }
}
