/*
 * Plain holder that carries the status code, body text and raw response from the background step
 * to the callback.
 */
package com.beltenex.baby.network;

import org.apache.http.HttpResponse;

public class HttpNetworkResponse
{
	public int statusCode;
	public String response;
	public HttpResponse httpResponse;
}
