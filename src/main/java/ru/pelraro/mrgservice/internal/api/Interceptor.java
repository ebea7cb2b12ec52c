/*
 * Each step gets the request and a Chain; calling chain.proceed passes a request, which may be a
 * changed copy, to the next step or, after the last step, onto the network.
 */
package ru.pelraro.mrgservice.internal.api;

import java.io.IOException;

/**
 * A step that a RestClient runs around each call, in the order the steps were added.
 */
public interface Interceptor {
    HttpResponse intercept(HttpRequest request, Chain chain) throws IOException;

    interface Chain {
        /**
         * May be called more than once, as RetryRequestInterceptor does; each call reruns every
         * later step.
         */
        HttpResponse proceed(HttpRequest request) throws IOException;
    }
}
