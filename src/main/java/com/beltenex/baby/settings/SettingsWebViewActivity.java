/*
 * Shows a single page in a WebView, set up from the intent extras: the page URL, the header title
 * and color, the button titles and the analytics properties. onCreate styles the header and then
 * loads either a remote URL or a file under the app directory; it closes the activity at once when
 * no URL was supplied. InsideWebViewClient handles every link the page follows. The two policy
 * pages retitle the header, mailto links open a feedback email chooser, store links go to an
 * outside activity, and other links load in place. When a web link is hit while offline, the
 * target is kept in mUrl and the network error dialog offers Try Again, which runs tryAgain to
 * reload it, or OK, which shows the no-connection layout. onResume reports the page to tracking
 * using the stored extras.
 */
package com.beltenex.baby.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.beltenex.baby.Application;
import com.beltenex.baby.MasterActivity;
import com.beltenex.baby.R;
import com.beltenex.baby.SubordinateActivity;
import com.beltenex.baby.database.objects.Babies;
import com.beltenex.baby.utils.BabyUtils;
import com.beltenex.baby.utils.Settings;
import com.beltenex.core.Tracking;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

public class SettingsWebViewActivity extends SubordinateActivity {

    /**
     * Dialog id passed to showDialog and removeDialog and matched in onCreateDialog.
     */
    private static final int SHOW_NETWORK_ERROR_DIALOG = 1000;

    /**
     * Page to show. It starts as the URL extra, gets the mobile query parameters appended when it
     * is a web URL, and is replaced by any web link followed while offline, so that tryAgain
     * reloads the page the user asked for.
     */
    private String mUrl;
    private boolean mShowBabyColor = false;

    /**
     * These analytics values come from extras in onCreate and are read in onResume; they stay null
     * when the intent has no extras.
     */
    private String mPageName;
    private String mSuperCenterName;
    private String mPackageType;
    private String mContentGroupClass;
    private String mContentClass;


    /**
     * Stays null when onCreate finishes early because no URL was given.
     */
    private WebView wv;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_webview);


        // Hosted inside a MasterActivity the header takes the app's current header color; on its
        // own it gets the blue gradient.
        Activity activity = getParent();
        if (activity instanceof MasterActivity) {
            Application.get().setHeaderColor(this.findViewById(R.id.settings_webview_baby_header_root));
        } else {
            findViewById(R.id.settings_webview_baby_header_root).setBackgroundDrawable(getResources().getDrawable(R.drawable.blue_gradient));
        }

        Bundle extras = getIntent().getExtras();

        if (extras != null) {

            mUrl = extras.getString("com.beltenex.baby.EXTRA_BABY_ARTICLE_URL");
            String headerTitle = extras.getString("headertitle");

            mShowBabyColor = extras.getBoolean("showBabyColor");

            // A baby color, when asked for and found, overrides the background set above.
            if (mShowBabyColor) {

                Settings settings = Settings.singleton(getApplicationContext());
                // Falls back to id "1" when no baby has been selected.
                String selectedBabyId = settings.getSetting("preference_selected_baby", "1");

                Babies baby = Babies.findOneBy(Application.get().getDatabaseManager(), null, "_id", selectedBabyId);

                if (baby != null) {

                    Drawable d = BabyUtils.getHeaderBackgroundDrawableId(this, baby.getAndroidColor());

                    if (d != null) {
                        findViewById(R.id.settings_webview_baby_header_root).setBackgroundDrawable(d);
                    }
                }
            }

            mPageName = extras.getString("pageName");
            mSuperCenterName = extras.getString("prop37");
            mPackageType = extras.getString("prop30");
            mContentGroupClass = extras.getString("prop5");
            mContentClass = extras.getString("prop6");

            if (headerTitle != null) {
                TextView articleTitle = (TextView) findViewById(R.id.settings_webview_header_title);
                articleTitle.setText(headerTitle);
            }

            String leftButtonTitle = extras.getString("leftbuttontitle");
            String rightButtonTitle = extras.getString("rightbuttontitle");

            Button leftButton = (Button) findViewById(R.id.settings_webview_leftbutton);
            Button rightButton = (Button) findViewById(R.id.settings_webview_rightbutton);

            // The click listener below is attached whether or not a title was given; an invisible
            // button receives no clicks.
            if (leftButtonTitle == null) {

                leftButton.setVisibility(View.INVISIBLE);

            } else {

                leftButton.setText(leftButtonTitle);
            }


                // Closing destroys the WebView before finishing the activity.
                leftButton.setOnClickListener(view -> {
                    destroyWebViewWithActivity();
                });


            if (rightButtonTitle == null) {

                rightButton.setVisibility(View.INVISIBLE);

            } else {

                rightButton.setText(rightButtonTitle);
            }

        }

        // With no extras, or no URL extra, there is nothing to show. Returning here also keeps the
        // URL checks below from running on null.
        if (mUrl == null) {
            this.finish();
            return;
        }

        wv = (WebView)findViewById(R.id.webview);

        WebSettings settings = wv.getSettings();
        // JavaScript must be on for the "javascript" extra that onPageFinished injects.
        settings.setJavaScriptEnabled(true);
        wv.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        // The custom client keeps link handling inside this activity rather than passing it to a
        // browser.
        wv.setWebViewClient(new InsideWebViewClient());

        // need to check if the url is http or file URL
        if (mUrl.startsWith("http")) {
            // to force the mobile version of the html
            if (mUrl.contains("?")) {
                mUrl += "&ecd=mbl_refapp_nosp_0_android&force-mobile=1";
            } else {
                mUrl += "?ecd=mbl_refapp_nosp_0_android&force-mobile=1";
            }

            // Tags the user agent before the first request, so that request already carries the
            // app tag.
            SettingsWebViewActivity.addUserAgent(wv);

            // check if no network connections and display error about
            if (!BabyUtils.isOnline(this)) {
                // Offline: nothing is loaded and the error dialog takes over. Its buttons lead to
                // tryAgain or to the no-connection layout.
                Application.get().hideProgress();
                showDialog(SHOW_NETWORK_ERROR_DIALOG);
                return;
            }

            findViewById(R.id.no_connection_layout).setVisibility(View.GONE);

            wv.loadUrl(mUrl);
            // The progress shown here is hidden again by onPageFinished or onReceivedError.
            Application.get().showProgress(this, null, "Loading...");

        }
        else if (mUrl.endsWith("html")) {

            // Only "about.html", in any letter case, comes from the raw resource. The base URL
            // points into the app directory, so relative links in it resolve there.
            if (mUrl.equalsIgnoreCase("about.html")) {
                String contents = readRawTextFile(this, R.raw.about);
                wv.loadDataWithBaseURL("file:///" + Application.get().getApp_Directory() + mUrl, contents, "text/html", "UTF-8", null);
            } else {
                wv.loadUrl("file:///" + Application.get().getApp_Directory() + mUrl);
            }


        } else {
            wv.loadUrl("file:///" + Application.get().getApp_Directory() + mUrl);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        Hashtable<String, String> beaconData = new Hashtable<String, String>();

        // pageName is always added; each optional property below is added only when it is non-null
        // and non-empty.
        beaconData.put("pageName", mPageName);

        if(null != mSuperCenterName && mSuperCenterName.length() > 0) {
            beaconData.put("prop37", mSuperCenterName);
        }

        if(null != mContentGroupClass && mContentGroupClass.length() > 0) {
            beaconData.put("prop5", mContentGroupClass);
        }

        if(null != mContentClass && mContentClass.length() > 0) {
            beaconData.put("prop6", mContentClass);
        }

        if(null != mPackageType && mPackageType.length() > 0) {
            beaconData.put("prop30", mPackageType);
        }

        // Runs on every resume, so the page is reported again each time the activity returns to
        // the foreground.
        Tracking.getInstance(this).OmnitureTrackingPage(beaconData);
    }

    /**
     * Reads a raw resource line by line into one string. It returns null when reading fails, and
     * the reader is closed whatever happens.
     */
    public static String readRawTextFile(Context ctx, int resId)
    {
        InputStream inputStream = ctx.getResources().openRawResource(resId);

        InputStreamReader inputreader = new InputStreamReader(inputStream);
        BufferedReader buffreader = new BufferedReader(inputreader);
        String line;
        StringBuilder text = new StringBuilder();

        try {
            while (( line = buffreader.readLine()) != null) {
                // append the line; line breaks are dropped
                text.append(line);
            }
        } catch (IOException e) {
            return null;
        } finally {
            try {
                buffreader.close();
            } catch (IOException e) {
                // nothing more to do
            }
        }
        return text.toString();
    }


    /**
     * Appends " webmdapp_bby " to the WebView's user agent unless the tag is already present, so
     * repeated calls add it only once. Returns the user agent now in effect.
     */
    public static String addUserAgent(WebView wv) {
        WebSettings ws = wv.getSettings();
        String ua = ws.getUserAgentString();

        String target = "webmdapp_bby";
        if (ua.indexOf(target) == -1) {
            StringBuilder orig = new StringBuilder(ua).append(" ").append(target).append(" ");
            ua = orig.toString();
            ws.setUserAgentString(ua);
        }

        return ua;
    }

    /**
     * Builds an ACTION_SEND intent with the recipient, the subject and the HTML body converted by
     * Html.fromHtml. The chooser lets the user pick any app that handles the intent.
     */
    public void launchGmail(String msg, String subject, String address, Context context)
    {
        final Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
        sendIntent.setType("text/html");
        sendIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{address});
        sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        sendIntent.putExtra(android.content.Intent.EXTRA_TEXT,Html.fromHtml(msg));
        context.startActivity(Intent.createChooser(sendIntent, "Send mail..."));
    }

    private class InsideWebViewClient extends WebViewClient {

        /**
         * Every branch returns true, so the WebView never loads a link by itself. Branches that
         * want the page shown call view.loadUrl themselves.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Each of the two policy pages retitles the header before loading in place.
            if(url.equalsIgnoreCase("https://www.baby.example/policies/privacy-policy")) {
                Application.get().showProgress(SettingsWebViewActivity.this, null, "Loading...");
                TextView txtView = (TextView)findViewById(R.id.settings_webview_header_title);
                txtView.setText("Privacy Policy");
                view.loadUrl(url);
            }
            else if(url.equalsIgnoreCase("https://www.m.baby.example/policies/terms-of-use")) {
                Application.get().showProgress(SettingsWebViewActivity.this, null, "Loading...");
                TextView txtView = (TextView)findViewById(R.id.settings_webview_header_title);
                txtView.setText("Terms and Conditions");
                view.loadUrl(url);
            }
            else if (url.startsWith("mailto")) {

                // The link's own address is ignored and a feedback email is built instead. For
                // version name "2.0" and content version "15", pkgVersion is "2.0/15" and the
                // subject is "Android < BelteNex Baby version (v2.0/15)".
                String pkgVersion = BabyUtils.getVersionName(SettingsWebViewActivity.this, this.getClass()) + "/" + Application.get().getContentVersion();

                 final StringBuilder body = new StringBuilder("<br /><br /> -------------------------------------- <br />");
                 body.append("Android > BelteNex Baby version ").append(BabyUtils.getVersionName(SettingsWebViewActivity.this, this.getClass())).append("/").append(Application.get().getContentVersion());

                final StringBuilder subject = new StringBuilder("Android < BelteNex Baby version (v").append(pkgVersion).append(")");
                launchGmail(body.toString(), subject.toString(), "feedback@baby.example", SettingsWebViewActivity.this);


            } else if(url.startsWith("market://details?")){
                // Store links are handed to whatever activity handles ACTION_VIEW. If none exists,
                // the link is dropped quietly.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // no app available to open this link
                }
            }

            else {

                // check if no network connections and display error about
                if (url.startsWith("http") && !BabyUtils.isOnline(SettingsWebViewActivity.this)) {
                    // Keeps the link so Try Again loads it rather than the first page.
                    mUrl = url;
                    Application.get().hideProgress();
                    showDialog(SHOW_NETWORK_ERROR_DIALOG);

                    return true;
                }

                // Non-web links load without a connectivity check.
                Application.get().showProgress(SettingsWebViewActivity.this, null, "Loading...");
                view.loadUrl(url);

            }

            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
            // Hides the progress so a failed load doesn't leave it showing.
            Application.get().hideProgress();
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            Application.get().hideProgress();
            // The extras are read again on every page finish, so the "javascript" extra also runs
            // after each later navigation.
            Bundle extras = SettingsWebViewActivity.this.getIntent().getExtras();

            if ( extras != null )
            {
                String javascript = extras.getString("javascript");

                WebView wv = (WebView) findViewById(R.id.webview);
                if ( javascript != null )
                {
                    wv.loadUrl("javascript:" + javascript);
                }
            }

        }
    }

    /**
     * If still offline, shows the dialog again, so the user can keep retrying. A web mUrl is
     * reloaded as it stands; any other value is read from the app directory.
     */
    private void tryAgain() {

        if (!BabyUtils.isOnline(this)) {
            Application.get().hideProgress();
            showDialog(SHOW_NETWORK_ERROR_DIALOG);
            return;
        }

        findViewById(R.id.no_connection_layout).setVisibility(View.GONE);

        if (mUrl.startsWith("http")) {
            wv.loadUrl(mUrl);
        } else {
            wv.loadUrl("file:///" + Application.get().getApp_Directory() + mUrl);
        }
        Application.get().showProgress(this, null, "Loading...");

    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        // The parent class gets the first chance to build the dialog; only the network error id is
        // handled here.
        Dialog d = super.onCreateDialog(id);
        if (d != null) {
            return d;
        }
        switch (id) {
            case SHOW_NETWORK_ERROR_DIALOG: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Could not connect to the Internet.");
                builder.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int item) {
                                // Removing the dialog, rather than dismissing it, makes the next
                                // showDialog build it afresh.
                                removeDialog(SHOW_NETWORK_ERROR_DIALOG);

                                findViewById(R.id.no_connection_layout).setVisibility(View.VISIBLE);
                            }
                        });

                builder.setNegativeButton("Try Again", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeDialog(SHOW_NETWORK_ERROR_DIALOG);
                        tryAgain();
                    }
                });

                return builder.create();
            }
        }
        return null;
    }

     private void destroyWebViewWithActivity()
    {
        // Destroys the WebView before finishing so its resources are released along with the
        // activity.
        WebView wv = (WebView)findViewById(R.id.webview);
        wv.destroy();
        this.finish();
    }
}
