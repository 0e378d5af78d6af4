/*
 * Signs a Gson-parsed request with an HMAC over the method, the path and query and the current
 * time. The timestamp and signature are added to the same header map that getAuthenticatedHeaders
 * returns. signedHeaders runs inside the super() call, so signing happens once, at build time, and
 * a request that waits in the queue or is retried keeps that timestamp. methodName and
 * pathAndQuery build the signed text, and sign turns it into the header value.
 */
package com.elrito.request.volley;

import android.util.Base64;

import com.android.volley.Response;
import com.elrito.CBConfig;
import com.elrito.core.CBAccountManager;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * A call signed with the app's HMAC key (see CBConfig), which the service accepts before sign-in,
 * e.g. GET /settings/oauth. The signature covers the method, the path and query and a timestamp,
 * all taken when the request is built; the user's token goes along when there is one.
 */
public class CBAuthorizedGsonRequestHMAC<T> extends CBGsonRequest<T> {

    public CBAuthorizedGsonRequestHMAC(int method, String url, Class<T> clazz, Response.Listener<T> listener,
                                       Response.ErrorListener errorListener) {
        super(method, url, clazz, signedHeaders(method, url), listener,
                CBAccountManager.getAuthenticatedErrorListener(errorListener));
    }

    private static Map<String, String> signedHeaders(int method, String url) {
        // put() is called on the returned map, so getAuthenticatedHeaders must return a mutable
        // map; the token and the signature headers end up side by side.
        Map<String, String> headers = CBAccountManager.getAuthenticatedHeaders();
        // One timestamp string serves both the header and the signed text. Reading the clock twice
        // could make them differ by a millisecond, and the signature would not match.
        String timestamp = String.valueOf(System.currentTimeMillis());
        headers.put(CBConfig.HMAC_TIMESTAMP_HEADER, timestamp);
        // Example: Request.Method.POST on a path /v1_6/users/resume with no query, at
        // 1700000000000, signs "POST\n/v1_6/users/resume\n1700000000000".
        headers.put(CBConfig.HMAC_SIGNATURE_HEADER, sign(methodName(method) + "\n" + pathAndQuery(url) + "\n" + timestamp));
        return headers;
    }

    /**
     * Example: "https://svc.sigcap.example/v1_6/settings/oauth?isCbGmailApp=true" gives
     * "/v1_6/settings/oauth?isCbGmailApp=true". Raw forms are kept, as they go over the wire.
     */
    static String pathAndQuery(String url) {
        URI uri = URI.create(url);
        // Without a query only the path is signed, so no trailing "?" is added. A bare host with
        // no path gives "", and a fragment is never included.
        return uri.getRawQuery() != null ? uri.getRawPath() + "?" + uri.getRawQuery() : uri.getRawPath();
    }

    /**
     * Volley's Request.Method values 0 to 7 (GET … PATCH) as HTTP method names.
     */
    static String methodName(int method) {
        // A value outside 0..7, such as Volley's -1 for DEPRECATED_GET_OR_POST, throws
        // ArrayIndexOutOfBoundsException out of the constructor.
        return new String[] {"GET", "POST", "PUT", "DELETE", "HEAD", "OPTIONS", "TRACE", "PATCH"}[method];
    }

    private static String sign(String text) {
        try {
            // A new Mac is made on each call, so no instance is shared between threads that build
            // requests at the same time.
            Mac mac = Mac.getInstance(CBConfig.HMAC_ALGORITHM);
            mac.init(new SecretKeySpec(CBConfig.HMAC_KEY.getBytes(StandardCharsets.UTF_8), CBConfig.HMAC_ALGORITHM));
            // NO_WRAP keeps the Base64 on one line, because a header value cannot hold line
            // breaks. HmacSHA256 yields 32 bytes, which encode to 44 characters with padding.
            return Base64.encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            // Every Java and Android runtime provides HmacSHA256; an unsigned request gets a 401.
            e.printStackTrace();
            return "";
        }
    }
}
