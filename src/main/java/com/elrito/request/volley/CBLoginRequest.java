/*
 * Builds a Basic-auth GET of the login endpoint. The GeoIp header set is copied into a fresh
 * HashMap and an Authorization header is added to it, then CBGsonRequest parses the reply into
 * CBLoginBean.
 */
package com.elrito.request.volley;

import android.util.Base64;

import com.android.volley.Request;
import com.android.volley.Response;
import com.elrito.bean.CBLoginBean;
import com.elrito.core.CBAccountManager;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * GET /users/login with the user name and password as HTTP Basic credentials; no CB-API token.
 * A null user name or password is sent as "", which the service refuses with a 401. Its error
 * listener is not wrapped: resume() logs in again with this request, and a 401 here must end in
 * a logout, not in another resume.
 */
public class CBLoginRequest extends CBGsonRequest<CBLoginBean> {

    /**
     * A full URL, so the path /v1_6/users/login is fixed here rather than joined to a base.
     */
    public static final String URL = "https://svc.sigcap.example/v1_6/users/login";

    public CBLoginRequest(String username, String password, Response.Listener<CBLoginBean> listener,
                          Response.ErrorListener errorListener) {
        super(Request.Method.GET, URL, CBLoginBean.class, basicHeaders(username, password), listener, errorListener);
    }

    private static Map<String, String> basicHeaders(String username, String password) {
        // Copied into a new HashMap before put(), so the map returned by
        // getAuthenticatedHeadersForGeoIp is never changed.
        Map<String, String> headers = new HashMap<String, String>(CBAccountManager.getAuthenticatedHeadersForGeoIp());
        // Example: user "ann" and password "pw" give "ann:pw"; a null password gives "ann:".
        String credentials = (username != null ? username : "") + ":" + (password != null ? password : "");
        // "ann:pw" encodes to "YW5uOnB3", sent as "Basic YW5uOnB3"; NO_WRAP keeps the value on one
        // line.
        headers.put("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        return headers;
    }
}
