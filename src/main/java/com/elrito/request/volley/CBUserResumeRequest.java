/*
 * Extends JsonObjectRequest, captures headers from getAuthenticatedHeaders at construction and
 * intercepts parsing so that an empty body succeeds. Any other body falls through to
 * JsonObjectRequest, which yields a JSONObject or a ParseError.
 */
package com.elrito.request.volley;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.elrito.core.CBAccountManager;

import java.util.Map;

import org.json.JSONObject;

/**
 * POST /users/resume with the current token. An empty 2xx body counts as success and reaches the
 * listener as an empty JSONObject. Its error listener is not wrapped by
 * CBAccountManager.getAuthenticatedErrorListener: resume() itself issues this request.
 */
public class CBUserResumeRequest extends JsonObjectRequest {

    private final Map<String, String> headers;

    public CBUserResumeRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener,
                               Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
        // Set after super() and returned unchanged by getHeaders on each attempt.
        headers = CBAccountManager.getAuthenticatedHeaders();
    }

    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        // JsonObjectRequest would fail on empty bytes with a ParseError, since "" is not valid
        // JSON. A whitespace-only body is not caught here and still becomes a ParseError.
        if (response.data == null || response.data.length == 0) {
            // A fresh empty object on each call, so listeners can use the opt methods and get
            // their defaults.
            return Response.success(new JSONObject(), HttpHeaderParser.parseCacheHeaders(response));
        }
        return super.parseNetworkResponse(response);
    }
}
