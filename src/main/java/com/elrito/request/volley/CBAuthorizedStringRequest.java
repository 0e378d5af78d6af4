/*
 * Wraps Volley's StringRequest with a header map captured in the constructor from
 * getAuthenticatedHeaders. The response arrives as text decoded by StringRequest.
 */
package com.elrito.request.volley;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.elrito.core.CBAccountManager;

import java.util.Map;

/**
 * A call with the signed-in user's token, taken when the request is built, answered with text. The
 * body is left to StringRequest, so a subclass that overrides getParams() posts them as a form. A
 * 401 goes through CBAccountManager.getAuthenticatedErrorListener before the caller's error
 * listener.
 */
public class CBAuthorizedStringRequest extends StringRequest {

    private final Map<String, String> headers;

    public CBAuthorizedStringRequest(int method, String url, Response.Listener<String> listener,
                                     Response.ErrorListener errorListener) {
        super(method, url, listener, CBAccountManager.getAuthenticatedErrorListener(errorListener));
        // Set after super(); getHeaders() returns this same map on every send or retry, so a token
        // changed later is not picked up.
        headers = CBAccountManager.getAuthenticatedHeaders();
    }

    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }
}
