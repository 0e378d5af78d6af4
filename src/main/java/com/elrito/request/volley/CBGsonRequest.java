/*
 * Parses each response body, on Volley's worker thread, into the requested class and hands the
 * result to the listener on delivery. parseNetworkResponse decodes the bytes with the response
 * charset, then chooses among empty, org.json and Gson. Any failure becomes a ParseError, which
 * Volley routes to the error listener. Subclasses only choose the header map and the error
 * listener they pass to the constructor.
 */
package com.elrito.request.volley;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;

import java.util.Map;

import org.json.JSONObject;

/**
 * Base of the request classes whose response Gson parses into a given class. The headers are
 * taken once, when the request is built: Volley reads getHeaders() later on one of its own
 * threads, and by then the caller may have changed the stored token (doLogout clears it right
 * after building its token delete). An empty body is delivered as null rather than as an error.
 */
public abstract class CBGsonRequest<T> extends Request<T> {

    private final Class<T> clazz;
    private final Map<String, String> headers;
    private final Response.Listener<T> listener;

    protected CBGsonRequest(int method, String url, Class<T> clazz, Map<String, String> headers,
                            Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.clazz = clazz;
        this.headers = headers;
        this.listener = listener;
    }

    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // Falls back to UTF-8 when Content-Type names no charset; "application/json;
            // charset=ISO-8859-1" decodes as Latin-1. An unknown charset name throws
            // UnsupportedEncodingException, caught below.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            T result;
            // Whitespace-only bodies count as empty too: "  \n" trims to length 0 and yields null.
            if (json.trim().length() == 0) {
                result = null;
            } else if (clazz == JSONObject.class) {
                // org.json has no fields Gson could fill, so it parses its own type.
                result = clazz.cast(new JSONObject(json));
            } else {
                // Gson returns null for the JSON literal null, and malformed JSON throws
                // JsonSyntaxException, which the catch below turns into a ParseError.
                result = new Gson().fromJson(json, clazz);
            }
            // parseCacheHeaders reads the response's cache headers so that Volley's cache can
            // store the response.
            return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            // Also catches the JSONException from the org.json branch.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        // Volley's default delivery runs this on the main thread. The response may be null, so
        // listeners must check for it.
        listener.onResponse(response);
    }
}
