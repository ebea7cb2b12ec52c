/*
 * RestClient sends it: body() turns the params into the POST body, and send sets the entries of
 * headers() as request properties. Interceptors such as AuthHeaderProvider add headers through
 * header(), so the request the caller queued never carries them.
 */
package ru.pelraro.mrgservice.internal.api;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import ru.pelraro.mrgservice.MRGSMap;

/**
 * A request: its URL, the caller's params, posted form-encoded, and headers. Saved with the queue,
 * and never changed: header() makes a copy.
 */
public final class HttpRequest implements Serializable {
    /**
     * A fixed id keeps saved queues readable as long as the field layout stays compatible.
     */
    private static final long serialVersionUID = 1L;

    private final String _url;
    /**
     * The caller's map is stored as given, not copied, so later changes to it show up in this
     * request.
     */
    private final MRGSMap _params;
    private final HashMap<String, String> _headers;

    public HttpRequest(String url, MRGSMap params) {
        // Starts with an empty header map of its own.
        this(url, params, new HashMap<String, String>());
    }

    private HttpRequest(String url, MRGSMap params, HashMap<String, String> headers) {
        _url = url;
        _params = params;
        _headers = headers;
    }

    public String url() {
        return _url;
    }

    public MRGSMap params() {
        return _params;
    }

    public Map<String, String> headers() {
        // Returns the request's own map, not a copy.
        return _headers;
    }

    /**
     * For example, r.header("Authorization", "Bearer t") gives a new request with that header
     * while r keeps none, so a retry that starts from r gets its header set afresh; a repeated
     * name replaces the value in the copy.
     */
    public HttpRequest header(String name, String value) {
        HashMap<String, String> headers = new HashMap<String, String>(_headers);
        headers.put(name, value);
        return new HttpRequest(_url, _params, headers);
    }

    /**
     * Package-private: RestClient.send calls it to build the bytes it writes.
     */
    String body() throws UnsupportedEncodingException {
        StringBuilder body = new StringBuilder();
        // HashMap order, so the order of pairs in the body is not fixed; an empty map gives "".
        for (Map.Entry<String, Object> param : _params.entrySet()) {
            if (body.length() > 0) {
                body.append('&');
            }
            // Key and value are each form-encoded, so data="a b&c" gives data=a+b%26c, and a null
            // value becomes the text "null". Every Java platform supports UTF-8, so the declared
            // exception does not arise here.
            body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
        }
        return body.toString();
    }
}
