/*
 * An immutable pair of a status code and body text, with "" when the server sent no body. The
 * constructor is package-private, and RestClient.send makes them.
 */
package ru.pelraro.mrgservice.internal.api;

public final class HttpResponse {
    private final int _code;
    private final String _body;

    HttpResponse(int code, String body) {
        _code = code;
        _body = body;
    }

    public int code() {
        return _code;
    }

    public String body() {
        return _body;
    }
}
