/*
 * Sends an HTTP DELETE through Apache HttpClient, wrapped by Firebase performance monitoring, and
 * hands the status, body text and raw response to a ResponseDelegate. The request runs on an
 * AsyncTask thread when executed normally, or wholly on the caller's thread through
 * executeOnCaller. A String or byte[] body is sent with the DELETE; any other body sends none.
 */
package com.beltenex.baby.network;

import android.os.AsyncTask;

import com.google.firebase.perf.network.FirebasePerfHttpClient;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class DoDelete extends AsyncTask<Void, Void, HttpNetworkResponse>{

	private String url;
	private Object body;
	private Map<String, String> headers;
	private ResponseDelegate responseDelegate;
	private HttpClient httpClient;


	/**
	 * Builds a request without a body; the timeouts apply only when client is null.
	 */
	public DoDelete(String url, Map<String, String> headers, ResponseDelegate responseDelegate, HttpClient client, int connectionTimeout, int soTimeout){		
		this(url,null, headers, responseDelegate, client, connectionTimeout, soTimeout);
	}


	/**
	 * Zero timeouts give a DefaultHttpClient with its default parameters.
	 */
	public DoDelete(String url, Map<String, String> headers, ResponseDelegate responseDelegate){		
		this(url,headers, responseDelegate, null, 0, 0);
	}


	public DoDelete(String url, Object body, Map<String, String> headers, ResponseDelegate responseDelegate, HttpClient client, int connectionTimeout, int soTimeout){

		// A supplied client is used as is and both timeouts are ignored. Negative timeouts are
		// clamped to 0 and only positive ones are set, in milliseconds; for example, 0 and 5000
		// set just the socket timeout.
		if (client == null){
			connectionTimeout = connectionTimeout >= 0 ? connectionTimeout : 0;
			soTimeout = soTimeout >= 0 ? soTimeout : 0;
			if (connectionTimeout > 0 || soTimeout > 0 ){
				HttpParams httpParameters = new BasicHttpParams();

				if (connectionTimeout > 0)
					HttpConnectionParams.setConnectionTimeout(httpParameters, connectionTimeout);

				if (soTimeout > 0)
					HttpConnectionParams.setSoTimeout(httpParameters, soTimeout);

				client = new DefaultHttpClient(httpParameters);		
			}
			else{
				client = new DefaultHttpClient();
			}	
		} 

		this.url = url;
		this.body = body;
		this.headers = headers;
		this.responseDelegate = responseDelegate;
		this.httpClient = client;

	}


	@Override
	protected HttpNetworkResponse doInBackground(Void... params) {
		HttpResponse httpResponse = null;
		String response = null;
		int statusCode = -1;


		// Any exception, including a malformed URL from getRequest, leaves statusCode at -1 and
		// response null; httpResponse stays set if the failure came after execute returned.
		try {
			httpResponse = FirebasePerfHttpClient.execute(httpClient, getRequest());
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
			// The exception argument is always null, so failures show only as status -1.
			responseDelegate.onResponse(httpNetworkResponse.statusCode, httpNetworkResponse.response,
					httpNetworkResponse.httpResponse, null);
		}
	}



	public void executeOnCaller(){
		// Blocks the calling thread for the whole request, then calls the delegate on that same
		// thread.
		this.onPostExecute(this.doInBackground());
	}



	private HttpRequestBase getRequest(){
		HttpRequestBase httpRequestBase;


		// Apache's HttpDelete cannot carry an entity, so a body needs the subclass below.
		if (body instanceof String){
			httpRequestBase = new HttpDeleteWithBody(url);			
			// An encoding failure is only logged, and the DELETE then goes out without a body.
			try {				
				((HttpDeleteWithBody) httpRequestBase).setEntity(new StringEntity( (String) body));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}				
		}
		else if (body instanceof byte[]){
			httpRequestBase = new HttpDeleteWithBody(url);
			((HttpDeleteWithBody) httpRequestBase).setEntity(new ByteArrayEntity( (byte[]) body));				
		}
		else{
			httpRequestBase = new HttpDelete(url);			
		}

		if (headers != null && headers.size() > 0){					
			for(Map.Entry<String, String> header : headers.entrySet()){
				httpRequestBase.setHeader(header.getKey(), header.getValue());
			}				
		}	


		return httpRequestBase;
	}






	/**
	 * An entity-enclosing request that reports DELETE as its method, so a body can be attached.
	 */
	private class HttpDeleteWithBody extends HttpEntityEnclosingRequestBase {
		public static final String METHOD_NAME = "DELETE";
		@Override
		public String getMethod() { return METHOD_NAME; }

		public HttpDeleteWithBody(final String uri) {
			super();
			setURI(URI.create(uri));
		}
		public HttpDeleteWithBody(final URI uri) {
			super();
			setURI(uri);
		}
		public HttpDeleteWithBody() { super(); }
	}

}
