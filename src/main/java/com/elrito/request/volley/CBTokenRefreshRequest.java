/*
 * Passes getAuthenticatedHeaders and the caller's error listener, unchanged, to CBGsonRequest,
 * which parses the reply into the given class. The headers are read when the request is built, so
 * the token sent is the one stored at that moment.
 */
package com.elrito.request.volley;

import com.android.volley.Response;
import com.elrito.core.CBAccountManager;

/**
 * POST /users/token with the current token, answered with a new one. Its error listener is not
 * wrapped by CBAccountManager.getAuthenticatedErrorListener: resume() itself issues this request,
 * and a 401 here must not start another resume.
 */
public class CBTokenRefreshRequest<T> extends CBGsonRequest<T> {

    public CBTokenRefreshRequest(int method, String url, Class<T> clazz, Response.Listener<T> listener,
                                 Response.ErrorListener errorListener) {
        super(method, url, clazz, CBAccountManager.getAuthenticatedHeaders(), listener, errorListener);
    }
}
