/*
 * Sends an HTTP PUT through an Apache HttpClient that is wrapped by Firebase Performance
 * monitoring, then hands the outcome to a ResponseDelegate. As an AsyncTask, doInBackground builds
 * and sends the request off the main thread, and onPostExecute reports the result on the main
 * thread. executeOnCaller runs the same two steps in order on the current thread instead. Any
 * exception during the request is caught, so the delegate is still called, with status -1.
 */
package com.beltenex.baby.network;

import android.os.AsyncTask;

import com.google.firebase.perf.network.FirebasePerfHttpClient;

import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class DoPut extends AsyncTask<Void, Void, HttpNetworkResponse>
{
	private ResponseDelegate responseDelegate;
	private Map<String, String> headers;
	private String url;
	private Object body;
	private HttpClient httpClient;
	
	public DoPut(String url, Object body, Map<String, String> headers, ResponseDelegate delegate)
	{
		this(url, body, headers, delegate, null);
	}
	
	public DoPut(String url, Object body, Map<String, String> headers, ResponseDelegate delegate, HttpClient client)
	{
		super();
		
		// Without a supplied client, each instance creates its own DefaultHttpClient.
		if (client == null)
		{
			client = new DefaultHttpClient();
		}
		
		this.url = url;
		this.body = body;
		this.headers = headers;
		this.responseDelegate = delegate;
		this.httpClient = client;
	}
	
	/**
	 * this will execute the request synchronously
	 * and call the response delegate on the caller's thread
	 */
	public void executeOnCaller()
	{
		this.onPostExecute(this.doInBackground());
	}

	@Override
	protected HttpNetworkResponse doInBackground(Void... params)
	{
        String responseString = null;
        HttpResponse response = null;
        
        int statusCode = -1;
		try
		{
			HttpPut request = new HttpPut(url);
			// Only String and byte[] bodies get an entity; any other body, null included, sends
			// the PUT with no body.
			if (body instanceof String)
			{
				request.setEntity(new StringEntity((String)body));
			}
			else if (body instanceof byte[])
			{
				request.setEntity(new ByteArrayEntity((byte[])body));
			}
			
			// A header with the same name replaces the earlier one, because setHeader is used
			// rather than addHeader.
			if (headers != null && headers.size() > 0)
			{
				for (Map.Entry<String, String> header : headers.entrySet())
				{
					request.setHeader(header.getKey(), header.getValue());
				}
			}

			response = FirebasePerfHttpClient.execute(this.httpClient, request);
			responseString = NetworkUtil.getStringResponse(response);
			statusCode = NetworkUtil.getStatusCode(response);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// The result is built even after an exception, so status stays -1 unless every step
		// finished.
		HttpNetworkResponse networkResponse = new HttpNetworkResponse();
		networkResponse.statusCode = statusCode;
		networkResponse.response = responseString;
		networkResponse.httpResponse = response;
		
		return networkResponse;
	}

	@Override
	protected void onPostExecute(HttpNetworkResponse result)
	{
		super.onPostExecute(result);
		
		if (this.responseDelegate != null)
		{
			// The exception argument is always null here; failures show up only as status -1 with
			// a null response.
			this.responseDelegate.onResponse(result.statusCode, result.response, result.httpResponse, null); 
		}

	}

}
