/*
 * A Volley JSON request that sends a string body and adds caller-supplied headers on top of
 * Volley's defaults. It delivers the reply body as a UTF-8 string rather than as parsed JSON.
 */
package com.beltenex.baby.network;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonRequest;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class JsonRequestHeader extends JsonRequest
{
	private Map<String, String> headers;
	
    public JsonRequestHeader(int method, String url,
                             Map<String, String> headers,
                             String requestBody,
                             Response.Listener listener,
                             Response.ErrorListener errorListener)
    {
        super(method, url, requestBody, listener, errorListener);
        this.headers = headers;
    }

    @Override
    protected Response parseNetworkResponse(NetworkResponse response)
    {
        if (response != null && response.data != null)
        {
            try
            {
                String jsonString = new String(response.data, "UTF-8");
                // Passing a null cache entry means Volley does not store this response in its
                // cache.
                return Response.success(jsonString, null);
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
        }
        // Reached when the response or its data is null, or when UTF-8 decoding fails; Volley then
        // calls the error listener.
        return Response.error(new VolleyError("Unable to parse response"));
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError
    {
        Map<String, String> baseHeaders = super.getHeaders();
        // Volley's default headers are an immutable empty map, so a fresh HashMap is needed before
        // putAll can add to it.
        if (baseHeaders == null || baseHeaders.equals(Collections.emptyMap()))
        {
        	baseHeaders = new HashMap<String, String>();
        }
        // Caller headers overwrite any default with the same name; null or empty caller headers
        // leave the defaults as they are.
        if (headers != null && !headers.isEmpty())
        {
        	baseHeaders.putAll(headers);
        }
        return baseHeaders;
    }

	@Override
	public int compareTo(Object another)
	{
		// The raw JsonRequest type forces this Object-typed override; it casts and defers to
		// Request's priority and sequence ordering, so a non-Request argument throws
		// ClassCastException.
		return super.compareTo((Request) another);
	}
}
