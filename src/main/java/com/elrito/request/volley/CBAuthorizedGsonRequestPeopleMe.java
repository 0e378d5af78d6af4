/*
 * Builds a Gson-parsed request whose headers come from getAuthenticatedHeadersPeopleMe with the
 * caller's token and are fixed at construction. Its error listener is wrapped like those of the
 * other authorized requests, so a failure passes through the account manager first.
 */
package com.elrito.request.volley;

import com.android.volley.Response;
import com.elrito.core.CBAccountManager;

/**
 * GET people/me with the given token as the whole Authorization value, so the caller includes the
 * scheme, for example "Bearer ya29...".
 */
public class CBAuthorizedGsonRequestPeopleMe<T> extends CBGsonRequest<T> {

    public CBAuthorizedGsonRequestPeopleMe(int method, String url, String authToken, Class<T> clazz,
                                           Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, clazz, CBAccountManager.getAuthenticatedHeadersPeopleMe(authToken), listener,
                CBAccountManager.getAuthenticatedErrorListener(errorListener));
    }
}
