/*
 * Sends an HTTP POST with an optional String or byte[] body through Apache HttpClient under
 * Firebase performance monitoring, and reports the status, body text and raw response to a
 * ResponseDelegate. It can run as an AsyncTask or synchronously on the caller's thread through
 * executeOnCaller.
 */
package com.beltenex.baby.network;

import android.os.AsyncTask;

import com.google.firebase.perf.network.FirebasePerfHttpClient;

import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class DoPost extends AsyncTask<Void, Void, HttpNetworkResponse>{

	private String url;
	private Object body;
	private Map<String, String> headers;
	private ResponseDelegate responseDelegate;
	private HttpClient httpClient;



	public DoPost(String url, Object body, Map<String, String> headers, ResponseDelegate responseDelegate){		
		// Zero timeouts give a DefaultHttpClient with default parameters, unlike the 15 s and 20 s
		// defaults in DoGet.
		this(url,body, headers, responseDelegate, null,  0, 0);
	}


	public DoPost(String url, Object body, Map<String, String> headers, ResponseDelegate responseDelegate, int connectionTimeout, int soTimeout){		
		this(url,body, headers, responseDelegate, null,  connectionTimeout, soTimeout);
	}



	public DoPost(String url, Object body, Map<String, String> headers, ResponseDelegate responseDelegate, HttpClient httpClient, int connectionTimeout, int soTimeout){

		// A supplied client is kept as is, and both timeouts are ignored; otherwise negative
		// values clamp to 0 and only positive values, in milliseconds, are set.
		if (httpClient == null){
			connectionTimeout = connectionTimeout >= 0 ? connectionTimeout : 0;
			soTimeout = soTimeout >= 0 ? soTimeout : 0;
			if (connectionTimeout > 0 || soTimeout > 0){
				HttpParams httpParameters = new BasicHttpParams();

				if (connectionTimeout > 0){
					HttpConnectionParams.setConnectionTimeout(httpParameters, connectionTimeout);
				}

				if (soTimeout > 0){
					HttpConnectionParams.setSoTimeout(httpParameters, soTimeout);
				}

				httpClient = new DefaultHttpClient(httpParameters);		
			}
			else{
				httpClient = new DefaultHttpClient();
			}	
		} 

		this.url = url;
		this.body = body;
		this.headers = headers;
		this.responseDelegate = responseDelegate;
		this.httpClient = httpClient;
	}


	public void executeOnCaller(){
		// Blocks the caller for the network round trip before the delegate runs on that same
		// thread.
		this.onPostExecute(this.doInBackground());
	}


	@Override
	protected HttpNetworkResponse doInBackground(Void... params) {

		HttpResponse httpResponse = null;
		String response = null;
		int statusCode = -1;


		try {

			HttpPost request = new HttpPost(url);


			// A body of any other type, or null, sends the POST with no entity.
			if (body instanceof String){
				// StringEntity uses its default charset and content type; an encoding failure
				// lands in the catch below.
				request.setEntity(new StringEntity( (String) body));					
			}
			else if (body instanceof byte[]){
				request.setEntity(new ByteArrayEntity( (byte[]) body));					
			}

			if (headers != null && headers.size() > 0){					
				for(Map.Entry<String, String> header : headers.entrySet()){
					request.setHeader(header.getKey(), header.getValue());
				}				
			}	


			// Any exception while building or sending leaves statusCode at -1 and response null
			// for the delegate.
			httpResponse = FirebasePerfHttpClient.execute(httpClient, request);							
			response = null;
			response = NetworkUtil.getStringResponse(httpResponse);
			statusCode = NetworkUtil.getStatusCode(httpResponse);	


		} catch (Exception e) {
			e.printStackTrace();
		}

		HttpNetworkResponse networkResponse = new HttpNetworkResponse();
		networkResponse.statusCode = statusCode;
		networkResponse.response = response;
		networkResponse.httpResponse = httpResponse;

		return networkResponse;
	}



	@Override
	protected void onPostExecute(HttpNetworkResponse httpNetworkResponse) {
		super.onPostExecute(httpNetworkResponse);

		if (responseDelegate != null){
			// The exception argument is always null.
			responseDelegate.onResponse(httpNetworkResponse.statusCode, httpNetworkResponse.response,
					httpNetworkResponse.httpResponse, null);
		}
	}



}
