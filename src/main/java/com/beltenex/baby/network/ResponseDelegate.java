/*
 * Callback that receives a finished HTTP call's status, body text, raw response and exception.
 */
package com.beltenex.baby.network;

import org.apache.http.HttpResponse;

public interface ResponseDelegate
{
	public void onResponse(int statusCode, String response, HttpResponse httpResponse, Exception e);
}
