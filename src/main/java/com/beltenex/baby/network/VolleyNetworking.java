/*
 * Holds one Volley RequestQueue and forwards requests to it. getInstance lazily creates a shared
 * instance whose queue is built from the application context.
 */
package com.beltenex.baby.network;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class VolleyNetworking
{

	private RequestQueue requestQueue;
	private static VolleyNetworking instance;
	
	/**
	 * Leaves the queue null, so setRequestQueue must be called before submitRequest.
	 */
	public VolleyNetworking() {}
	
	public VolleyNetworking(Context context)
	{
		// Uses the application context so the queue does not hold on to an Activity.
		this(Volley.newRequestQueue(context.getApplicationContext()));
	}
	
	private VolleyNetworking(RequestQueue queue)
	{
		this.requestQueue = queue;
	}
	
	public static VolleyNetworking getInstance(Context context)
	{
		// The first caller's context builds the queue; contexts passed on later calls are ignored.
		if (VolleyNetworking.instance == null)
		{
			VolleyNetworking.instance = new VolleyNetworking(context);
		}
		
		return VolleyNetworking.instance;
	}
	
	public RequestQueue getRequestQueue()
	{
		return this.requestQueue;
	}
	
	public void setRequestQueue(RequestQueue requestQueue)
	{
		this.requestQueue = requestQueue;
	}
	
	/**
	 * Sends the request to the RequestQueue to be executed
	 * @param request extends the Request class
	 */
	public void submitRequest(Request<?> request)
	{
		// Volley runs the request on its own threads and then calls the request's listeners.
		this.requestQueue.add(request);
	}
}
