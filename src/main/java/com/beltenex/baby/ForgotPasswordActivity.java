/*
 * Shows a password-recovery web page, taken from the URL extra, in a WebView under a recolored
 * header. onResume sends a page beacon and then calls init each time. init checks connectivity,
 * appends tracking query parameters, tags the user agent and loads the page. InsideWebViewClient
 * keeps link navigation inside the view and hides the progress indicator when a page finishes.
 * When offline, the network error dialog offers Try Again, which runs init again.
 */
package com.beltenex.baby;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.beltenex.baby.utils.BabyUtils;
import com.beltenex.core.Tracking;

import java.util.Hashtable;

public class ForgotPasswordActivity extends BaseActivity {

	private String url = null;
	private static final int SHOW_NETWORK_ERROR_DIALOG = 0;
	private WebView webview;
	private final String mPageName = "site.example/app-bby-registration/forgot-password";
	private final String mSuperCenterName = "app-bby-registration" ;
	private final String mPackageType = "registration-nosp";
	private final String mContentGroupClass = "web account";
	private final String mContentClass = "registration";
	// ------------------------------------------------------------------
	/**
	 * This is an overridden method. This method will be called when the
	 * Activity initializes.
	 * 
	 * @param savedInstanceState
	 *            : Saved bundle of data.
	 */
	// ------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);

	}

	/**
	 * Starts the progress indicator before loading; onPageFinished or the offline branch hides it.
	 */
	private void init() {
		findViewById(R.id.baby_header_view_leftbutton).setVisibility(View.GONE);
		findViewById(R.id.baby_header_view_rightbutton).setVisibility(
				View.GONE);
		Application.get().showProgress(this, null, "Loading...");
		try {
			// Gets a int value for the color
			int color = Color.parseColor("#379fe3");
			// If parsing the header color throws, the blue gradient drawable is used instead.
			findViewById(R.id.baby_header_viewLayout).setBackgroundDrawable(new ColorDrawable(color));
		} catch (Exception e) {
			e.printStackTrace();
			findViewById(R.id.baby_header_viewLayout).setBackgroundDrawable(getResources().getDrawable(R.drawable.blue_gradient));
		}
		if (BabyUtils.isOnline(this)) {
			findViewById(R.id.no_connection_layout).setVisibility(View.GONE);
			TextView header = (TextView) findViewById(R.id.baby_header_view_header_title);
			header.setText("Recover Password");
			webview = (WebView) findViewById(R.id.webView);
			webview.getSettings().setJavaScriptEnabled(true);
			InsideWebViewClient client = new InsideWebViewClient();
			webview.setWebViewClient(client);
			Bundle extra = getIntent().getExtras();
			if (extra != null) {
				url = extra.getString("URL");
				// Only URLs starting with http are loaded. A URL without a query gets the
				// parameters after a ?, and one that already has a query gets them after an &, so
				// its existing parameters are kept.
				if (url != null && url.startsWith("http")) {
					if (url.indexOf("?") == -1) {
						url = url
								+ "?ecd=mbl_refapp_nosp_0_android&force-mobile=1";
					} else {
						url = url
								+ "&ecd=mbl_refapp_nosp_0_android&force-mobile=1";
					}
					addUserAgent(webview);
					webview.loadUrl(url);
				}
			}
		} else {
			Application.get().hideProgress();
			showDialog(SHOW_NETWORK_ERROR_DIALOG);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Hashtable<String, String> beacon = new Hashtable<String, String>();
		beacon.put("pageName", mPageName);
		beacon.put("prop37", mSuperCenterName);
		beacon.put("prop30", mPackageType);
		beacon.put("prop5", mContentGroupClass);
		beacon.put("prop6", mContentClass);
		Tracking.getInstance(this).OmnitureTrackingPage(beacon);
		// Because init runs on every resume, returning to this screen reloads the page.
		init();
	}

	private class InsideWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// Only this exact description shows the no-connection layout; any other error leaves
			// the page as it is.
			if (description.equalsIgnoreCase("The connection to the server was unsuccessful.")) {
				findViewById(R.id.no_connection_layout).setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Application.get().hideProgress();
		}
	}

	/**
	 * The tag is appended only when it is missing, so repeated calls never stack it. Returns the
	 * resulting user-agent string.
	 */
	public static String addUserAgent(WebView view) {
		WebSettings wSetting = view.getSettings();
		String userAgent = wSetting.getUserAgentString();
		if (userAgent.indexOf("webmdapp_bby") == -1) {
			userAgent = userAgent + " webmdapp_bby ";
			wSetting.setUserAgentString(userAgent);
		}

		return userAgent;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Only the network error id builds a dialog. Both buttons call removeDialog, so the next
		// showDialog builds a fresh one.
		AlertDialog.Builder builder;
		switch (id) {
		case SHOW_NETWORK_ERROR_DIALOG:
			builder = new AlertDialog.Builder(this);
			builder.setTitle("Could not connect to the Internet.");
			builder.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							removeDialog(SHOW_NETWORK_ERROR_DIALOG);
							findViewById(R.id.no_connection_layout).setVisibility(View.VISIBLE);
						}
					});
			builder.setNegativeButton("Try Again",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							removeDialog(SHOW_NETWORK_ERROR_DIALOG);
							init();
						}
					});
			return builder.create();
		}
		return null;
	}
}
