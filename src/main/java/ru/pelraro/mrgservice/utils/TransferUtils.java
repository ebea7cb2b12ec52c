/*
 * Turns a request into a plain MRGSMap holding its URL and params.
 */
package ru.pelraro.mrgservice.utils;

import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.internal.api.HttpRequest;

public final class TransferUtils {

    /**
     * @return the request as a map: its "url" and its "params"
     */
    public static MRGSMap toMRGSMap(HttpRequest request) {
        MRGSMap map = new MRGSMap();
        map.put("url", request.url());
        // The request's own params map goes in, not a copy, so a change made through either map
        // shows in both.
        map.put("params", request.params());
        return map;
    }
}
