/*
 * Fetches article XML, or takes XML handed in beforehand, and runs it through a caller-supplied
 * SAX handler on a background thread. It then reports to the callback on the main thread. The
 * handler gathers its own results as parse events arrive; the callback gets only the raw XML
 * string on success, or a Failure value otherwise. useRawNetWorkData must be called before execute
 * for the network step to be skipped.
 */
package com.beltenex.baby.native_article;

import android.os.AsyncTask;

import com.beltenex.baby.Application;
import com.beltenex.baby.network.DoGet;
import com.beltenex.baby.utils.Settings;
import com.beltenex.baby.network.ResponseDelegate;

import java.io.IOException;
import java.io.StringReader;
import java.util.concurrent.CountDownLatch;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DownloadParseXmlWithSax extends AsyncTask<String, Void, Boolean> {
	
	/**
	 * getUrl fills the %s with the chronicle id.
	 */
	public final static String URL_BASE = "https://www.health-publisher.example/api/repository/RepositoryService.asmx/GetAssetXml?chronicleID=%s";
	
	private DownloadAndParseResults callback;
	private DefaultHandler handler;
	private String networkData;
	
	public enum Failure {CONNECTION_ISSUE, PARSE_ISSUE}
	/**
	 * Stays null when doInBackground returns early for missing params or handler, so onFailure can
	 * receive null.
	 */
	private Failure failure = null;



	public DownloadParseXmlWithSax(DefaultHandler handler, DownloadAndParseResults callback) {
		this.handler = handler;
		this.callback = callback;
	}



	/**
	 * A non-null value skips the network call, is parsed directly, and is also what onSuccess
	 * receives.
	 */
	public void useRawNetWorkData(String networkData){
		this.networkData = networkData;	
	}

	public static String getUrl(String id){
		// A null id is replaced by an empty string, so String.format does not insert the text
		// null.
		if (id != null){
			return Settings.serverUrl(Application.get(), String.format(URL_BASE, id));
		}
		else {
			// just in case so that we don't have null pointer exceptions
			return Settings.serverUrl(Application.get(), String.format(URL_BASE, ""));
		}
	}


	@Override
	protected Boolean doInBackground(String... params) {

		// if we don't have a handler or parameters, then do nothing
		if (params == null || params.length <= 0 || handler == null){
			return false;
		}

		// not raw data then perform the network call
		if (networkData == null){

			// Get network response, block until network response is received
			final CountDownLatch latch = new CountDownLatch(1);
			// executeOnCaller runs the request and this delegate on the current thread, so the
			// latch is already released when await is reached. A response counts only with status
			// 200, a non-empty body and the content_section marker. The timeouts are 10 s to
			// connect and 15 s per read.
			DoGet doGet = new DoGet(params[0], null, new ResponseDelegate() {

				@Override
				public void onResponse(int statusCode, String networkResponse, HttpResponse httpResponse, Exception ex) {

					if (statusCode != 200 || networkResponse == null || networkResponse.equalsIgnoreCase("") || !networkResponse.contains("content_section")){	
						failure = Failure.CONNECTION_ISSUE;
					}
					else {
						networkData = networkResponse;
					}

					latch.countDown();
				}
			}, 10000, 15000);

			doGet.executeOnCaller();

			// continue once the response has been received
			try {
				latch.await();
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			if (failure == Failure.CONNECTION_ISSUE){				
				return false;
			}

		}



		try {

			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true); // the handlers match localName
			// do not resolve external entities from downloaded xml
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser parser = factory.newSAXParser();
			// The handler is fed from the string already in memory, so no further network access
			// happens here.
			parser.parse(new InputSource(new StringReader(networkData)), handler);
			return true;

		} catch (SAXException e) {
			e.printStackTrace();
			failure = Failure.PARSE_ISSUE;
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			failure = Failure.PARSE_ISSUE;
		} catch (IOException e) {
			failure = Failure.PARSE_ISSUE;
			e.printStackTrace();
		}					


		return false;
	}



	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);

		// A null result is handled the same way as false.
		if (result != null && result){

			if (callback != null){ 
				callback.onSuccess(networkData);
			}

		}
		else if (result != null){

			if (callback != null){ 
				callback.onFailure(failure);
			}
		}
		else {

			if (callback != null){ 
				callback.onFailure(failure);
			}
		}
	}





	public interface DownloadAndParseResults{
		void onSuccess(String networkXml);
		void onFailure(Failure failure);
	}






}
