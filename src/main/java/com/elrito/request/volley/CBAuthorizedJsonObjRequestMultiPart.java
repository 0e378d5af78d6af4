/*
 * Works like CBAuthorizedJsonObjRequest, but builds its header map only after super() has stored
 * the body, so the body can be measured first and its length handed to the account manager.
 */
package com.elrito.request.volley;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.elrito.core.CBAccountManager;

import java.util.Map;

import org.json.JSONObject;

/**
 * A JSON call with the signed-in user's token whose headers also give the body's length:
 * CBAccountManager.getAuthenticatedHeadersMultiPart is handed the exact byte count of the body
 * this request sends (the object's JSON text in UTF-8). A 401 goes through
 * CBAccountManager.getAuthenticatedErrorListener.
 */
public class CBAuthorizedJsonObjRequestMultiPart extends JsonObjectRequest {

    private final Map<String, String> headers;

    public CBAuthorizedJsonObjRequestMultiPart(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener,
                                               Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, CBAccountManager.getAuthenticatedErrorListener(errorListener));
        // jsonRequest must not be null: JsonObjectRequest then has no body, getBody() returns null
        // and .length throws NullPointerException. Example: the body {"a":"é"} is 9 characters but
        // 10 UTF-8 bytes, so 10 is passed.
        headers = CBAccountManager.getAuthenticatedHeadersMultiPart(getBody().length);
    }

    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }
}
