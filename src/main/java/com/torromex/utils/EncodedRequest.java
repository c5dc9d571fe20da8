package com.torromex.utils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends mParams form-url-encoded and parses the reply as a JSON object.
 */
public class EncodedRequest extends Request<JSONObject> {

    private static final String ENCODED_PROTOCOL_CONTENT_TYPE = "application/x-www-form-urlencoded";

    private final Response.Listener<JSONObject> mListener;
    private Map<String, String> mParams;

    private String userAgent;

    private Semaphore lock;

    /**
     * Makes a request with parameters and returns a JSON object.
     *
     * @param url URL of the request to make
     * @param mParams Map of request parameters
     */
    public EncodedRequest(int method, String url, Map<String, String> mParams, String userAgent,
                          Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
        this.mParams = mParams;
        this.userAgent = userAgent;
    }

    /**
     * Must be set before the request is delivered, since both deliverResponse and deliverError
     * call release on it.
     */
    public void setLock(Semaphore lock) {
        this.lock = lock;
    }

    /**
     * Passing some request headers
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = super.getHeaders();

        // The base map may not be modifiable. Anything other than a HashMap is copied, dropping
        // null keys and values, before the user agent is added.
        if (headers == null) {
            headers = new HashMap<>();
        } else if (!(headers instanceof HashMap)) {
            Map<String, String> temp = new HashMap<>();
            Set<String> keys = headers.keySet();

            for (String key : keys) {
                if (key == null)
                    continue;

                String value = headers.get(key);

                if (value == null)
                    continue;

                temp.put(key, value);
            }
            headers = temp;
        }

        if (userAgent != null) {
            headers.put("User-agent", userAgent);
        }

        return headers;
    }

    /**
     * Here we should return the parameters for our request.
     */
    @Override
    protected Map<String, String> getParams() {
        return mParams;
    }

    /**
     * Volley calls this method with a network response parameter, so we need to parse the
     * response data here and return a Response.
     */
    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // Decodes as UTF-8 whatever charset the response declares. A body that is not a JSON
            // object becomes a ParseError and goes to deliverError.
            String jsonString = new String(response.data, "UTF-8");
            return Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    /**
     * When we got a response or an error it will be came here and deliver to the listeners.
     */
    @Override
    protected void deliverResponse(JSONObject response) {
        // The permit is returned before the listener runs, so a waiting thread may proceed while
        // onResponse is still executing.
        lock.release();
        mListener.onResponse(response);
    }

    @Override
    public void deliverError(VolleyError error) {
        lock.release();
        super.deliverError(error);
    }

    /**
     * The request body is sent form-url-encoded.
     */
    @Override
    public String getBodyContentType() {
        return ENCODED_PROTOCOL_CONTENT_TYPE;
    }
}
