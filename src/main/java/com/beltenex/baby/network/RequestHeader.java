/*
 * A Volley request that sends its string body as form-urlencoded content while adding
 * caller-supplied headers to Volley's defaults. The reply body comes back to the listener as a
 * UTF-8 string.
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

public class RequestHeader extends JsonRequest
{
	private Map<String, String> headers;
	
    public RequestHeader(int method, String url,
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
                String dataString = new String(response.data, "UTF-8");
                // A null cache entry keeps Volley from caching the reply.
                return Response.success(dataString, null);
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
        }
        // Used for a null response, null data or a failed decode, which routes the result to the
        // error listener.
        return Response.error(new VolleyError("Unable to parse response"));
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError
    {
        Map<String, String> baseHeaders = super.getHeaders();
        // The default header map is immutable when it is empty, so it is swapped for a HashMap
        // that putAll can change.
        if (baseHeaders == null || baseHeaders.equals(Collections.emptyMap()))
        {
        	baseHeaders = new HashMap<String, String>();
        }
        // Caller headers win over defaults with the same name.
        if (headers != null && !headers.isEmpty())
        {
        	baseHeaders.putAll(headers);
        }
        return baseHeaders;
    }

	@Override
	public int compareTo(Object another)
	{
		// The override is needed because of the raw supertype; a non-Request argument throws
		// ClassCastException.
		return super.compareTo((Request) another);
	}
	
	/**
	 * Overrides JsonRequest's JSON content type, so the string body is declared as form data.
	 */
	@Override
	public String getBodyContentType()
	{
		return "application/x-www-form-urlencoded";
	}
}
