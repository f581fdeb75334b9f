/*
 * Shows the updated privacy policy in a WebView under a fixed title and swallows the back key, so
 * onAgreeClick is the only exit here. onResume and onPause report entering and leaving the
 * foreground to Analytics. After each page finishes, any script passed in the Intent's
 * "javascript" extra is run on the page.
 */
package com.beltenex.baby.registration;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.comscore.Analytics;
import com.beltenex.baby.R;

public class LegalWebViewActivity extends Activity {

    private int newVersion;
    private String file;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.legal_webview);

        extractIntentData();
        configureUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.notifyEnterForeground();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Analytics.notifyExitForeground();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed, so the user cannot leave without agreeing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Has the public (View) signature that an android:onClick layout attribute requires.
     */
    public void onAgreeClick(View v) {
        finish();
    }

    private void extractIntentData() {

    }

    private void configureUi() {
        TextView title = (TextView) findViewById(R.id.header_title);
        title.setText("Updated Privacy Policy");

        WebView wv = (WebView) findViewById(R.id.webview);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.setWebViewClient(new InsideWebViewClient());
        wv.loadUrl(file);

    }

    private class InsideWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every link is loaded into this same view rather than handed to another app.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Runs the "javascript" extra, if present, by loading it as a javascript: URL into the
            // page that just finished.
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                String javascript = extras.getString("javascript");
                WebView wv = (WebView) findViewById(R.id.webview);
                if (javascript != null)
                    wv.loadUrl("javascript:" + javascript);
            }

        }

    }

}
