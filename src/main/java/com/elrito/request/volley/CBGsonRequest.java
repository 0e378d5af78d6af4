package com.elrito.request.volley;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the request classes whose response Gson parses into a given class. The headers are
 * taken once, when the request is built: Volley reads getHeaders() later on one of its own
 * threads, and by then the caller may have changed the stored token (doLogout clears it right
 * after building its token delete). An empty body is delivered as null rather than as an error.
 */
public abstract class CBGsonRequest<T> extends Request<T> {

    private final Object mLock = new Object();
    private final Gson gson = new Gson();
    private final Class<T> clazz;
    private final Map<String, String> headers;
    private Response.Listener<T> listener;

    protected CBGsonRequest(int method, String url, Class<T> clazz, Map<String, String> headers,
                            Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.clazz = clazz;
        this.headers = new HashMap<String, String>();
        if (headers != null) {
            // A header without a value (e.g. a null people/me token) is left out, not sent empty.
            for (Map.Entry<String, String> header : headers.entrySet()) {
                if (header.getValue() != null) {
                    this.headers.put(header.getKey(), header.getValue());
                }
            }
        }
        this.listener = listener;
    }

    @Override
    public Map<String, String> getHeaders() {
        return new HashMap<String, String>(headers);
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            String json = bodyText(response);
            T result;
            if (json.trim().length() == 0) {
                result = null;
            } else if (clazz == JSONObject.class) {
                // org.json has no fields Gson could fill, so it parses its own type.
                result = clazz.cast(new JSONObject(json));
            } else {
                result = gson.fromJson(json, clazz);
            }
            return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException | RuntimeException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        synchronized (mLock) {
            listener = null;
        }
    }

    @Override
    protected void deliverResponse(T response) {
        Response.Listener<T> l;
        synchronized (mLock) {
            l = listener;
        }
        if (l != null) {
            l.onResponse(response);
        }
    }

    /**
     * The body as text in the charset of its Content-Type (UTF-8 when none is given); "" when the
     * response has no body, as for a 204.
     */
    static String bodyText(NetworkResponse response) throws UnsupportedEncodingException {
        if (response == null || response.data == null || response.data.length == 0) {
            return "";
        }
        return new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
    }

    /**
     * For the JsonObjectRequest subclasses: an empty 2xx body is delivered as an empty JSONObject,
     * since their callers read it with toString(); anything else returns null so that the caller
     * lets JsonObjectRequest parse it.
     */
    static Response<JSONObject> emptyJsonObjectResponse(NetworkResponse response) {
        try {
            if (bodyText(response).trim().length() == 0) {
                return Response.success(new JSONObject(), HttpHeaderParser.parseCacheHeaders(response));
            }
            return null;
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        }
    }
}
