/*
 * Builds a Gson-parsed request whose headers come from
 * CBAccountManager.getAuthenticatedHeadersForGeoIp and are taken once, when the request is built.
 * Its error listener is still wrapped by getAuthenticatedErrorListener, like those of the other
 * authorized requests.
 */
package com.elrito.request.volley;

import com.android.volley.Response;
import com.elrito.core.CBAccountManager;

/**
 * GET /geoip. It carries no Authorization, so it also works before sign-in.
 */
public class CBAuthorizedGeoIpJsonRequest<T> extends CBGsonRequest<T> {

    public CBAuthorizedGeoIpJsonRequest(int method, String url, Class<T> clazz, Response.Listener<T> listener,
                                        Response.ErrorListener errorListener) {
        super(method, url, clazz, CBAccountManager.getAuthenticatedHeadersForGeoIp(), listener,
                CBAccountManager.getAuthenticatedErrorListener(errorListener));
    }
}
