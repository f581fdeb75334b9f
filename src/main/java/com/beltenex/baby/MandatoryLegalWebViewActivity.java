/*
 * Shows a full-screen privacy policy that the user must accept. onCreate records a page view,
 * hides both header buttons and loads a bundled HTML file into a WebView with JavaScript enabled.
 * The Back key is swallowed, so the screen closes only through onAgreeClick, which stores the
 * current legal version and finishes. A nested WebViewClient keeps all navigation inside the view,
 * hides the app-wide progress indicator when a load ends or fails, and then runs any script passed
 * in the intent extras.
 */
package com.beltenex.baby;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.beltenex.baby.utils.Settings;
import com.beltenex.core.Tracking;

import java.util.Hashtable;

public class MandatoryLegalWebViewActivity extends BaseActivity
{
	public void onCreate(Bundle savedInstanceState)
	{
		Hashtable<String,String> metrics = null;
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mandatory_legal_webview);
		metrics = new Hashtable<String,String>();
		metrics.put("pageName","beltenex.com/app-bby/update-bby");
		Tracking.getInstance(this).OmnitureTrackingPage(metrics);

		setHeaderColor();
		TextView header = (TextView) findViewById(R.id.baby_header_view_header_title);
		header.setText("Updated Privacy Policy");
		Button leftBtn = (Button) findViewById(R.id.baby_header_view_leftbutton);
		Button rightButton = (Button) findViewById(R.id.baby_header_view_rightbutton);
		leftBtn.setVisibility(View.GONE);
		rightButton.setVisibility(View.GONE);

		WebView webView = (WebView) findViewById(R.id.webview);
		WebSettings ws = webView.getSettings();
		ws.setJavaScriptEnabled(true);
		webView.setWebViewClient(new InsideWebViewClient());
		// The path is built by plain concatenation, so getApp_Directory must return a directory
		// ending in a separator for the file name to land inside it.
		webView.loadUrl("file:///"+ Application.get().getApp_Directory()+"legalcombined.html");

	}
	/**
	 * Appends the app marker to the WebView's user agent only when it is not already present, so
	 * repeated calls never stack it; returns the agent string now in effect.
	 */
	public static String addUserAgent(WebView webview)
	{
	    WebSettings settings = webview.getSettings();

	    String original_user_agent = settings.getUserAgentString();
	    if (original_user_agent.indexOf("webmdapp_bby") == -1) {
	        String new_user_agent = original_user_agent + " webmdapp_bby ";
	        settings.setUserAgentString(new_user_agent);
		    return new_user_agent;
	    }
	    else {
	    	return original_user_agent;
	    }
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true without calling super consumes Back, so the policy cannot be dismissed
		// without agreeing; every other key gets the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}else{
			return super.onKeyDown(keyCode, event);
		}

	}

 	private class InsideWebViewClient extends WebViewClient {
 		@Override
 	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
 	        view.loadUrl(url);
 	        return true;
 	    }
         @Override
         public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
         	Application.get().hideProgress();
         }

         @Override
         public void onPageFinished(WebView view, String url) {
         	Application.get().hideProgress();
         	// Extras may carry a script under "javascript"; it is run as a javascript: URL after
         	// each page finishes, so it runs again after every in-view navigation.
         	Bundle extras = getIntent().getExtras();
			if (extras != null) {
	        	String javascript = extras.getString("javascript");
	        	WebView web_view = (WebView) findViewById(R.id.webview);
	        	if(javascript != null){
	        		javascript = "javascript:"+javascript;
	        		web_view.loadUrl(javascript);
	        	}
	        }
         }
 	}
 	/**
 	 * Sends a separate ad-hoc tracking event, then saves the legal version from the app's update
 	 * data under "legalVersion" before finish(), so the value is stored even as the screen closes.
 	 */
 	public void onAgreeClick(View v)
 	{
 		Hashtable<String,String> metrics = new Hashtable<String,String>();
		metrics.put("prop20","beltenex.com/app-bby/update-bby_profileadd_success");
		Tracking.getInstance(this).OmnitureTrackingAdHoc(metrics);

 		Settings.singleton(MandatoryLegalWebViewActivity.this).saveSetting("legalVersion", Application.get().getUpdateData().getLegalVersion());
 	   	finish();
 	}

	/**
	 * Paints the header a fixed blue; if parsing or painting throws, the error is logged and the
	 * gradient drawable is used instead.
	 */
	private void setHeaderColor(){
		try{
			int color = Color.parseColor("#379fe3");
			View headerLayout = this.findViewById(R.id.baby_header_viewLayout);
			headerLayout.setBackgroundDrawable(new ColorDrawable(color));

		}catch(Exception e){
			e.printStackTrace();
			View headerLayout = this.findViewById(R.id.baby_header_viewLayout);
			headerLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.blue_gradient));
		}
	}
}
