package com.elrito.request.volley;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.elrito.core.CBAccountManager;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A JSON call with the signed-in user's token whose headers also give the body's length:
 * CBAccountManager.getAuthenticatedHeadersMultiPart is handed the exact byte count of the body
 * this request sends (the object's JSON text in UTF-8). A 401 goes through
 * CBAccountManager.getAuthenticatedErrorListener. An empty 2xx body reaches the listener as an
 * empty JSONObject.
 */
public class CBAuthorizedJsonObjRequestMultiPart extends JsonObjectRequest {

    private final byte[] body;
    private final Map<String, String> headers;

    public CBAuthorizedJsonObjRequestMultiPart(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener,
                                               Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, CBAccountManager.getAuthenticatedErrorListener(errorListener));
        body = jsonRequest != null ? jsonRequest.toString().getBytes(StandardCharsets.UTF_8) : new byte[0];
        headers = new HashMap<String, String>(CBAccountManager.getAuthenticatedHeadersMultiPart(body.length));
    }

    @Override
    public byte[] getBody() {
        return body.clone();
    }

    @Override
    public Map<String, String> getHeaders() {
        return new HashMap<String, String>(headers);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        Response<JSONObject> empty = CBGsonRequest.emptyJsonObjectResponse(response);
        return empty != null ? empty : super.parseNetworkResponse(response);
    }
}
