/*
 * Extends Volley's Request. The constructor serializes the body once with Gson, and Volley reads
 * the headers, content type and body when sending. parseNetworkResponse runs on Volley's network
 * thread, records the status code and parses the model. deliverResponse then hands that status and
 * the model to the ResponseListener. The status code is kept in a field between those two calls,
 * so one instance serves one exchange.
 */
package io.alderix.sdk.network.library;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * A Volley request with a JSON body that parses the response with Gson into T and hands on the
 * HTTP status.
 */
public class GsonRequest<T> extends Request<T> {
    /**
     * Gson is thread-safe, so one shared instance serves every request.
     */
    private static final Gson GSON = new Gson();

    private final Class<T> mType;
    private final Map<String, String> mHeaders;
    private final String mBody;
    private final ResponseListener<T> mListener;
    /**
     * Set during parsing and read at delivery. It isn't final because it is only known once the
     * reply arrives.
     */
    private int mStatusCode;

    public GsonRequest(int method, String url, Map<String, String> headers, Object body, Class<T> type,
                       ResponseListener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mHeaders = headers;
        // A null body sends no request body. Otherwise the object becomes JSON text here, so later
        // changes to the object aren't sent.
        mBody = body == null ? null : GSON.toJson(body);
        mType = type;
        mListener = listener;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return mHeaders;
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // Encoded as UTF-8, to match the charset declared in the content type.
        return mBody == null ? null : mBody.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        mStatusCode = response.statusCode;
        String json = new String(response.data, StandardCharsets.UTF_8);
        try {
            // Void requests and blank replies give a null model. For example, an empty 200 reply
            // succeeds with null instead of failing to parse.
            T model = mType == Void.class || json.trim().isEmpty() ? null : GSON.fromJson(json, mType);
            // The cache entry is derived from the response headers, for Volley's cache.
            return Response.success(model, HttpHeaderParser.parseCacheHeaders(response));
        } catch (JsonSyntaxException e) {
            // Malformed JSON goes to the error listener as a ParseError instead of reaching the
            // listener.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        mListener.onResponse(mStatusCode, response);
    }
}
