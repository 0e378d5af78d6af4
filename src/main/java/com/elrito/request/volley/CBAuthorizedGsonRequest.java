/*
 * Binds CBGsonRequest to the account manager. Headers come from getAuthenticatedHeaders at
 * construction, so a request built before a token change still sends the old token, and the
 * caller's error listener is wrapped.
 */
package com.elrito.request.volley;

import com.android.volley.Response;
import com.elrito.core.CBAccountManager;

/**
 * A call with the signed-in user's token. A 401 goes through
 * CBAccountManager.getAuthenticatedErrorListener, which resumes the session, before the caller's
 * error listener. An empty body (a 204 after a DELETE) reaches the listener as null.
 */
public class CBAuthorizedGsonRequest<T> extends CBGsonRequest<T> {

    /**
     * The response class goes to CBGsonRequest, which parses it either as a JSONObject or with
     * Gson.
     */
    public CBAuthorizedGsonRequest(int method, String url, Class<T> clazz, Response.Listener<T> listener,
                                   Response.ErrorListener errorListener) {
        super(method, url, clazz, CBAccountManager.getAuthenticatedHeaders(), listener,
                CBAccountManager.getAuthenticatedErrorListener(errorListener));
    }
}
