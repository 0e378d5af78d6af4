/*
 * Extends Volley's JsonObjectRequest so responses arrive as a JSONObject. Only getHeaders is
 * overridden, and it returns a map captured once in the constructor.
 */
package com.elrito.request.volley;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.elrito.core.CBAccountManager;

import java.util.Map;

import org.json.JSONObject;

/**
 * A JSON call with the signed-in user's token, taken when the request is built. The body is the
 * given object (not sent on GET). A 401 goes through
 * CBAccountManager.getAuthenticatedErrorListener before the caller's error listener.
 */
public class CBAuthorizedJsonObjRequest extends JsonObjectRequest {

    /**
     * Held in a field rather than fetched inside getHeaders, which Volley calls later on its
     * network thread.
     */
    private final Map<String, String> headers;

    public CBAuthorizedJsonObjRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener,
                                      Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, CBAccountManager.getAuthenticatedErrorListener(errorListener));
        // Assigned after super(), because a field cannot be set before the superclass constructor
        // returns; the token is read at this moment.
        headers = CBAccountManager.getAuthenticatedHeaders();
    }

    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }
}
