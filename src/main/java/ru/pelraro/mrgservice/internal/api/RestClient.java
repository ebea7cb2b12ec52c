/*
 * A Builder collects timeouts and interceptors, and build wraps it. newCall wraps a request in a
 * Call, and Call.execute starts proceed at index 0. proceed walks the interceptor list
 * recursively, each step handing on through a Chain. After the last step, send opens an
 * HttpURLConnection, posts the body and headers, and reads back the code and body as an
 * HttpResponse. Failures reach the caller of execute as IOException.
 */
package ru.pelraro.mrgservice.internal.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Posts requests over HttpURLConnection, through its interceptors.
 */
public final class RestClient {
    /**
     * Kept by reference, not copied, so interceptors added to the Builder after build() still take
     * part.
     */
    private final Builder _settings;

    private RestClient(Builder settings) {
        _settings = settings;
    }

    public Call newCall(HttpRequest request) {
        return new Call(request);
    }

    /**
     * With interceptors [A, B], proceed(0) runs A, A's chain runs proceed(1) for B, and B's chain
     * runs proceed(2), which equals the size and sends. With no interceptors, proceed(0) sends at
     * once, as for AuthCenterImpl's client.
     */
    private HttpResponse proceed(final int index, HttpRequest request) throws IOException {
        if (index == _settings._interceptors.size()) {
            return send(request);
        }
        // index is final so that the anonymous Chain can capture it; each step gets its own Chain
        // bound to the next index.
        return _settings._interceptors.get(index).intercept(request, new Interceptor.Chain() {
            @Override
            public HttpResponse proceed(HttpRequest next) throws IOException {
                return RestClient.this.proceed(index + 1, next);
            }
        });
    }

    private HttpResponse send(HttpRequest request) throws IOException {
        // Opening does not connect yet; the exchange starts when the output stream is taken.
        HttpURLConnection connection = (HttpURLConnection) new URL(request.url()).openConnection();
        try {
            // Both are 0 unless the Builder set them, and HttpURLConnection treats 0 as no time
            // limit.
            connection.setConnectTimeout(_settings._connectTimeoutMs);
            connection.setReadTimeout(_settings._readTimeoutMs);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Headers must be set before getOutputStream connects, because HttpURLConnection
            // rejects request properties once it is connected.
            for (Map.Entry<String, String> header : request.headers().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // Closed in finally, so a failure while writing still releases the stream.
            OutputStream out = connection.getOutputStream();
            try {
                out.write(request.body().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            // Blocks until the status line arrives.
            int code = connection.getResponseCode();
            // For codes of 400 and up, getInputStream throws, so the error body is read instead,
            // such as a 404's text. getErrorStream can be null when there is no body, and that
            // becomes "".
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            return new HttpResponse(code, in == null ? "" : read(in));
        } finally {
            // Runs even when writing or reading throws; the exception then reaches the caller as
            // IOException.
            connection.disconnect();
        }
    }

    /**
     * Collects all the bytes first and decodes once at the end, so a UTF-8 character split across
     * two 4096-byte reads still decodes whole; the stream is closed either way.
     */
    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * An inner class bound to its client's settings. execute can run more than once, and each run
     * sends again from the first interceptor.
     */
    public final class Call {
        private final HttpRequest _request;

        private Call(HttpRequest request) {
            _request = request;
        }

        public HttpResponse execute() throws IOException {
            return proceed(0, _request);
        }
    }

    /**
     * Timeouts default to 0 and the interceptor list to empty.
     */
    public static final class Builder {
        private int _connectTimeoutMs;
        private int _readTimeoutMs;
        private final List<Interceptor> _interceptors = new ArrayList<Interceptor>();

        public Builder connectTimeout(long timeout, TimeUnit unit) {
            // Converted to whole milliseconds, so 30 seconds gives 30000; a value beyond the int
            // range wraps when cast.
            _connectTimeoutMs = (int) unit.toMillis(timeout);
            return this;
        }

        public Builder readTimeout(long timeout, TimeUnit unit) {
            _readTimeoutMs = (int) unit.toMillis(timeout);
            return this;
        }

        /**
         * The order of adding is the run order: the first step added sees the request first and
         * the response last.
         */
        public Builder addInterceptor(Interceptor interceptor) {
            _interceptors.add(interceptor);
            return this;
        }

        public RestClient build() {
            return new RestClient(this);
        }
    }
}
