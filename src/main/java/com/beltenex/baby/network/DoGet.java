/*
 * Runs an HTTP GET through Apache HttpClient with Firebase performance monitoring, and passes the
 * status, body text and raw response to a ResponseDelegate. It runs either from an AsyncTask or
 * synchronously through executeOnCaller. Every constructor leads into the last one, which builds a
 * client with the requested timeouts unless a client is supplied.
 */
package com.beltenex.baby.network;

import android.os.AsyncTask;

import com.google.firebase.perf.network.FirebasePerfHttpClient;

import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class DoGet extends AsyncTask<Void, Void, HttpNetworkResponse>{

	private String url;
	private Map<String, String> headers;
	private ResponseDelegate responseDelegate;
	private HttpClient httpClient;


	public DoGet(String url, Map<String, String> headers, ResponseDelegate responseDelegate){		
		// Defaults to a 15 s connect timeout and a 20 s socket timeout.
		this(url,headers, responseDelegate, null,  15000, 20000);
	}
	
	
	public DoGet(String url, Map<String, String> headers, ResponseDelegate responseDelegate, int connectionTimeout, int soTimeout){		
		this(url,headers, responseDelegate, null,  connectionTimeout, soTimeout);
	}

	
	public DoGet(String url, Map<String, String> headers, ResponseDelegate responseDelegate, HttpClient client){		
		this(url,headers, responseDelegate, client,  15000, 20000);
	}


	public DoGet(String url, Map<String, String> headers, ResponseDelegate responseDelegate, HttpClient client, int connectionTimeout, int soTimeout){		

		// Timeouts only shape a newly built client; negative values become 0, and 0 leaves that
		// timeout at the client default.
		if (client == null){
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

				client = new DefaultHttpClient(httpParameters);		
			}
			else{
				client = new DefaultHttpClient();
			}	
		} 
		
		
		this.url = url;
		this.headers = headers;
		this.responseDelegate = responseDelegate;
		this.httpClient = client;

	}



	@Override
	protected HttpNetworkResponse doInBackground(Void... params) {

		HttpResponse httpResponse = null;
		String response = null;
		int statusCode = -1;


		// On any exception statusCode stays -1 and response stays null, and the delegate is still
		// called with these values.
		try {

			HttpGet httpRequest = new HttpGet(url);
			setHeaders(httpRequest);
			httpResponse = FirebasePerfHttpClient.execute(httpClient, httpRequest);			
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



	private HttpGet setHeaders(HttpGet request){

		// A null or empty map adds nothing; setHeader replaces any header already set under the
		// same name.
		if (headers != null && headers.size() > 0){

			for(Map.Entry<String, String> header : headers.entrySet()){
				request.setHeader(header.getKey(), header.getValue());
			}				
		}	

		return request;
	}



	@Override
	protected void onPostExecute(HttpNetworkResponse httpNetworkResponse) {
		super.onPostExecute(httpNetworkResponse);

		if (responseDelegate != null){
			// The exception argument is always null here.
			responseDelegate.onResponse(httpNetworkResponse.statusCode, httpNetworkResponse.response,
					httpNetworkResponse.httpResponse, null);
		}
	}



	public void executeOnCaller(){
		// Performs the request and the callback on the current thread; DownloadParseXmlWithSax
		// calls it from its own background thread.
		this.onPostExecute(this.doInBackground());
	}
}
