/*
 * Shows one web page in a WebView and handles the links, back key and accept button around it.
 * onCreate takes the URL from the launching Intent's data and reads a "header" extra. That extra
 * sets the action bar title. When it starts with "Updated Privacy", it also shows a footer accept
 * button and stops the back key from closing the screen. InsideWebViewClient keeps navigation
 * inside the view, sends two policy links to local HTML copies, turns mailto links into a
 * send-mail chooser, and hides the progress bar once a page finishes. Accepting stores a setting
 * and finishes; the back key walks the page history before closing.
 */
package com.beltenex.baby.registration;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.beltenex.baby.R;
import com.beltenex.baby.utils.MemoryUtil;
import com.beltenex.baby.utils.Settings;

@SuppressWarnings("deprecation")
public class InformationWebViewActivity extends AppCompatActivity implements View.OnClickListener {

    private Bundle mSavedInstance;

    private ProgressBar mProgressBar;
    private ImageButton acceptButton;
    private String header;
    private String mPageName = "";
    private String mSection;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mSavedInstance = savedInstanceState;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_information_webview);

        // url stays empty when the Intent carries no data URI.
        String url = "";
        if (getIntent().getData() != null)
            url = getIntent().getData().toString();

        mProgressBar = findViewById(R.id.progress_bar);
        // Stays visible until InsideWebViewClient.onPageFinished hides it.
        mProgressBar.setVisibility(View.VISIBLE);

        acceptButton = findViewById(R.id.footerImageButton);
        acceptButton.setOnClickListener(this);

        header = getIntent().getStringExtra("header");

        if (getIntent().hasExtra("section"))
            mSection = getIntent().getStringExtra("section");

        // This check is case-sensitive, unlike the title matching below, so "updated privacy…"
        // would not show the footer.
        if (header != null && header.startsWith("Updated Privacy")) {
            findViewById(R.id.footerLayout).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.footerLayout).setVisibility(View.GONE);
        }

        // The up arrow enabled here is handled in onOptionsItemSelected, which finishes the
        // activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setIcon(R.drawable.beltenex_icon);
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

        if ((header != null) && !header.equalsIgnoreCase("")) {

            // Known headers map to short keys, ignoring case; for example "terms of use" gives
            // "terms". Any other non-empty header becomes the key as written.
            if (header.equalsIgnoreCase("About Baby BelteNex"))
                mPageName = "about";
            else if (header.equalsIgnoreCase("Terms of Use"))
                mPageName = "terms";
            else if (header.equalsIgnoreCase("Privacy Policy"))
                mPageName = "privacy";
            else if (header.equalsIgnoreCase("BelteNex Apps"))
                mPageName = "mobile";
            else
                mPageName = header;

            getSupportActionBar().setTitle(header);
        } else
            getSupportActionBar().setTitle(R.string.app_name);

        WebView wv = findViewById(R.id.wv1);
        wv.setWebViewClient(new InsideWebViewClient());
        wv.getSettings().setJavaScriptEnabled(true);
        // A colour value of 0 is fully transparent, so the layout behind shows through the page.
        wv.setBackgroundColor(0);
        wv.loadUrl(url);

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mSavedInstance = null;
    }


    /**
     * A non-static inner class, so it can reach mProgressBar, launchGmail and the activity's
     * context.
     */
    final class InsideWebViewClient extends WebViewClient {
        private static final String TAG = "InsideWebViewClient";

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d(TAG, "Url = " + url);
            // Policy links are served from the local copies in the app directory
            if (url.equalsIgnoreCase("http://www.site.example/policies/about-terms-and-conditions-of-use?ss=ftr")) {
                view.loadUrl("file://" + MemoryUtil.getAppDirectoryPath(getApplicationContext()) + "termsandconditions.html");
                return true;
            } else if (url.equalsIgnoreCase("http://www.site.example/policies/about-privacy-policy?ss=ftr")) {
                view.loadUrl("file://" + MemoryUtil.getAppDirectoryPath(getApplicationContext()) + "privacypolicy.html");
                return true;
            } else if (url.toString().startsWith("mailto:")) {
                launchGmail(InformationWebViewActivity.this, "feedback@mail.example");
            } else {
                view.loadUrl(url);
            }
            // Returning true for every URL means the client handles all navigation itself, loading
            // other links in this same view.
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.GONE);
            }
        }

    }

    public void onClick(View v) {
        // Only the footer accept button is handled: it stores "0" under "legalSettings", then
        // closes the screen.
        if (acceptButton.equals(v)) {
            Settings.singleton(this).saveSetting("legalSettings", "0");
            finish();
        }
    }

    /**
     * Returns the package versionName, or null if the lookup throws. A null result is formatted by
     * %s as the text "null", for example "V-null".
     */
    public static String getSoftwareVersion(Context context) {
        String version = null;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return version;
    }

    /**
     * Builds an ACTION_SEND text/plain Intent and shows it through a chooser, so the user picks
     * the app. The recipient extra is added only for a non-null email. Subject and body both carry
     * the app version.
     */
    private void launchGmail(Context context, String email) {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        if (email != null) {
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                    new String[]{email});
        }
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, String.format("Android Feedback: BelteNex V-%s", getSoftwareVersion(this)));
        // Html.fromHtml turns each <br/> into a line break and &gt; into ">", so the body starts
        // with blank lines above a separator line.
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(String.format("<br/><br/><br/><br/>--------------------------------------<br/>Android &gt; BelteNex version %s", getSoftwareVersion(this))));
        context.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar up/home button closes this screen.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On back, if a page is loaded, the WebView steps back through its history. At the first
        // page the activity finishes, except on an "Updated Privacy" page, where back is swallowed
        // so only accept can leave. Other keys, and back with no loaded page, return false without
        // calling super.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            WebView wv = findViewById(R.id.wv1);
            if (wv != null && wv.getUrl() != null) {
                if (wv.canGoBack()) {
                    wv.goBack();
                } else {
                    if (header != null && header.startsWith("Updated Privacy")) {
                        return true;
                    }
                    finish();
                }
                return true;
            }

        }
        return false;
    }
}
