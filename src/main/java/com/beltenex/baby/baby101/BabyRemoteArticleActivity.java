/*
 * Shows one article in a CustomWebView inside a MasterActivity parent, which owns the header,
 * share button and menu that this activity toggles. onCreate reads the article URL and the ad and
 * tracking values from the intent. It then loads either a remote https URL with fixed query
 * parameters appended or a file under the app directory, and onResume sends a page-tracking call
 * built from the stored Content or from the intent values. Each http link followed while online,
 * and each Try Again, starts a ConnectionTimeoutHandler that polls the volatile mHasPageFinished
 * flag from a worker thread and shows the network error dialog when no page has finished in more
 * than 30 seconds. InsideWebViewClient sets that flag in onPageFinished, updates the back and
 * forward arrows, hides sharing for hosts outside the domain list, and for video URLs simulates a
 * tap. onPause cancels the timeout and pauses the video and the web view, and onDestroy detaches
 * and destroys the web view.
 */
package com.beltenex.baby.baby101;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.VideoView;

import com.beltenex.baby.Application;
import com.beltenex.baby.BaseAdsActivity;
import com.beltenex.baby.MasterActivity;
import com.beltenex.baby.R;
import com.beltenex.baby.ads.AdType;
import com.beltenex.baby.appboy.BabyAppboyManager;
import com.beltenex.baby.database.managers.LibraryDataManager;
import com.beltenex.baby.database.objects.Content;
import com.beltenex.baby.utils.BabyUtils;
import com.beltenex.baby.utils.Settings;
import com.beltenex.baby.utils.Trace;
import com.beltenex.baby.views.CustomWebView;
import com.beltenex.core.Tracking;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class BabyRemoteArticleActivity extends BaseAdsActivity {
    /**
     * Read from the SHOULD_FINISH_ON_BACK extra in setVarsFromBundle; false when the extra is
     * absent, since Bundle.getBoolean defaults to false.
     */
    public boolean shouldFinishOnBack = false;
    /**
     * Ad section and subsection passed to updateAdLibrary; they stay "0" unless the intent carries
     * a non-empty value.
     */
    private String subSection = "0";
    private String sectionValue = "0";
    /**
     * Domains whose pages keep the share action; filled once in onCreate and matched by host in
     * checkWhiteList.
     */
    private List<String> whiteList = new ArrayList<String>();
    /**
     * True between a back tap and the next onPageFinished; while set, shouldOverrideUrlLoading
     * leaves the back arrow drawable alone.
     */
    private boolean onPreviousClick = false;
    /**
     * Cleared for remote twitter.com URLs and when a finished page's host fails checkWhiteList;
     * nothing in this class sets it back to true, so once false, every later page's title replaces
     * the header.
     */
    private boolean showShare = true;
    private boolean mStartOnLoad = true;
    /**
     * Set when a link is followed from a page that had already finished loading, right after
     * postOnPauseAdCall.
     */
    private boolean mShouldRestrictAds = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, "612", "0", "0", "1006", AdType.BANNER_AD, "252319", 0, 0);
        // Filled before any page can load, since onPageFinished checks each URL against it.
        createWhiteList();
        mHasPageFinished = false;
        mTitle = getIntent().getStringExtra("com.beltenex.baby.EXTRA_BABY_101_TITLE");
        mDctmId =  getIntent().getStringExtra("com.beltenex.baby.EXTRA_BABY_ARTICLE_DCTMID");

        // mIntentUrl keeps the URL as passed in, for the Content lookup in onResume; mUrl is
        // changed below with query parameters and https.
        mUrl = mIntentUrl = getIntent().getStringExtra("com.beltenex.baby.EXTRA_BABY_ARTICLE_URL");
        mXpg = getIntent().getStringExtra("com.beltenex.baby101.webview.EXTRA_GO_XPG_VALUE");
        mRemoteUrl = getIntent().getStringExtra("com.beltenex.baby.EXTRA_BABY_REMOTE_URL");

        // Checked before the null test below, so a null URL skips it; any URL containing "video"
        // locks the screen to portrait.
        if(mUrl != null && mUrl.contains("video"))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // With no URL there is nothing to show; returning here leaves wv unset, which the null
        // check in onDestroy allows for.
        if(mUrl == null) {
            finish();
            return;
        }

        // Must run before updateAdLibrary so the section and subsection from the extras replace
        // the "0" defaults.
        setVarsFromBundle(getIntent().getExtras());
        updateAdLibrary(sectionValue, subSection, mXpg + "", "");
        // The article id goes into the ad properties only when present and non-empty.
        if (mDctmId != null && !mDctmId.isEmpty()) {
            mAdProperties.put("art", mDctmId);
        }

		setContentView(R.layout.custom_webview);

        ((MasterActivity)getParent()).hideMenu();
        ((MasterActivity)getParent()).hideDropDown();

        // A remote twitter.com URL gets a text-only header with a Done button and no share; every
        // other case gets the standard header with the share utility.
        if(mRemoteUrl != null && mRemoteUrl.contains("twitter.com")) {
            showShare = false;
            ((MasterActivity)getParent()).setHeaderTextOnly(getResources().getString(R.string.header_twitter));
            ((MasterActivity)getParent()).showDoneOnly();
        } else {
            ((MasterActivity)getParent()).setHeaderText("Baby 101");
            ((MasterActivity)getParent()).showRightUtilityShare();
            ((MasterActivity)getParent()).centerHeader();
        }

        // Hides the layout's own header view; the parent's header configured above is used
        // instead.
        findViewById(R.id.baby_header_viewLayout).setVisibility(View.GONE);

		wv = (CustomWebView)findViewById(R.id.webView);
		// History, cache (disk files included) and form data are cleared so each article starts
		// with no back history; onPageFinished relies on canGoBack for the arrow state.
		wv.clearHistory();
		wv.clearCache(true);
		wv.clearFormData();

		wv.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setBuiltInZoomControls(false);
        wv.getSettings().setSupportZoom(false);
		// InsideWebViewClient handles link clicks, load errors and page completion for this view.
		wv.setWebViewClient(new InsideWebViewClient());

        if(mUrl.startsWith("http")){
            if(mUrl.indexOf("?") == -1) {
                mUrl = mUrl + "?ecd=mbl_refapp_nosp_0_android&force-mobile=1";
            } else {
				mUrl = mUrl + "&ecd=mbl_refapp_nosp_0_android&force-mobile=1";
			}
            // The user agent marker is added only on the http path; local files load with the
            // agent unchanged.
            addUserAgent(wv);

            // Offline, nothing is loaded and the network error dialog is shown; returning here
            // also skips the tip dialog and the article event.
            if(BabyUtils.isOnline(this)) {
                findViewById(R.id.no_connection_layout).setVisibility(View.GONE);
    			wv.getSettings().setDomStorageEnabled(true);

                // String.replace swaps every "http:" in the URL, not only the scheme, so a query
                // value holding "http:" is changed too.
                if(mUrl.startsWith("http:"))
                    mUrl = mUrl.replace("http:", "https:");


                // No ConnectionTimeoutHandler is started for this first load; only tryAgain and
                // followed http links start one.
                wv.loadUrl(mUrl);
                Application.get().showProgress(this, null, "Loading...");
            } else {
                Application.get().hideProgress();
				showDialog(SHOW_NETWORK_ERROR_DIALOG);
				return;
			}
        } else {
            // Non-http URLs are paths under the app directory, loaded as a file URL with no online
            // check.
            wv.loadUrl("file:///" + Application.get().getApp_Directory() + mUrl);
            Application.get().showProgress(this, null, "Loading...");
        }

        //If it hasnt been viewed yet
        String email = Settings.singleton(this).getSetting("preference_user_email", "");
        // The tip flag is stored per user email; only "No Thanks" in the tip dialog sets it to
        // "true", so until then the tip shows on each article opened.
        String hasViewedPref = Settings.singleton(this).getSetting("pref_has_viewed_article_" + email, "false");

        if (hasViewedPref.equalsIgnoreCase("false")) {
            mStartOnLoad = true;
            showDialog(DIALOG_ID_TIP);
        }
        handleAppBoyArticle();
    }

    @Override
    protected void onChildScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onResume() {
        super.onResume();

        // A non-null custom view callback means the web view is showing a custom view from its
        // chrome client, so the parent's header stays hidden.
        if(wv.getCustomViewCallBack() == null){
            (((MasterActivity)getParent())).showHeader();
        } else {
            (((MasterActivity)getParent())).hideHeader();
        }

           // Reapplies the hidden share state, since onPause always unhides share in the parent.
           if (!showShare) {
            ((MasterActivity) getParent()).hideShareForRemote(true);
        }
        // Tracking uses the stored Content for the original intent URL when one is given,
        // otherwise the values from the extras; with neither, no tracking call is sent.
        if(mIntentUrl != null && !mIntentUrl.equalsIgnoreCase("")) {
            Content c = null;
            // A failed lookup is printed and then treated like a missing row.
            try {
                c =  LibraryDataManager.findOneByUrl(Application.get().getContentDbManager(),mIntentUrl);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Without a stored row, a blank Content holding only the URL supplies the metric
            // names.
            if(c == null) {
                c = new Content();
                c.setUrl(mIntentUrl);
            }

            String pageName = c.getMetricsPageName();
            String superCenterName = c.getMetricsSuperCenterName();
            String healthCenterName = c.getMetricsHealthCenterName();

            // Only the last character of the intent URL is appended, e.g. "...html?7" gives "<pageName>-7".
            if(c.getType() != null && c.getType().equalsIgnoreCase("Milestones") && mIntentUrl.contains("?")) {
                pageName = pageName + "-" + mIntentUrl.charAt(mIntentUrl.length() - 1);
            }
            
            // Hashtable rejects null values, so pageName and superCenterName from Content must be
            // non-null; prop4, prop38 and prop6 are added only when non-empty.
            Hashtable<String,String> values = new Hashtable<String, String>();
            values.put("pageName", pageName);

           if(c.getXpg() != null && !c.getXpg().equalsIgnoreCase(""))
                values.put("prop4",c.getXpg());

            values.put("prop37", superCenterName);
            if(!healthCenterName.equalsIgnoreCase("")) values.put("prop38", healthCenterName);

            if(!c.getMetricsContentClass().equalsIgnoreCase(""))
                values.put("prop6",c.getMetricsContentClass());

            Tracking.getInstance(this).OmnitureTrackingPage(values);
        } else if (mPageName != null && mPageName.length() > 0) {
            // Each extra is checked for null before it is put, as Hashtable rejects null values.
            Hashtable<String,String> values = new Hashtable<String, String>();
            values.put("pageName", mPageName);

            if (mSuperCenterName != null)
                values.put("prop37", mSuperCenterName);
            if (mSearchTerms != null)
                values.put("prop10", mSearchTerms);
            if (mSearchFilterName != null)
                values.put("prop11", mSearchFilterName);
            if (mSearchResultsCount != null)
                values.put("prop12", mSearchResultsCount);
            if (mReferingQueryText != null)
                values.put("prop21", mReferingQueryText);
            if (mContentClassVar != null)
                values.put("prop6", mContentClassVar);

            Tracking.getInstance(this).OmnitureTrackingPage(values);

            // The page name is also kept in the application's beacon map under prop20.
            Application.get().getmBeacon().put("prop20", mPageName);
        }
    }

    @Override
    public void onPause() {
        // Restores the parent's header, which onResume may have hidden during a custom view.
        super.onPause();
        ((MasterActivity)getParent()).showHeader();

        // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so a pending timeout
        // cannot show the error dialog while paused.
        if(timeoutHandler != null) {
            timeoutHandler.cancel(true);
        }

        // Video playing inside the web view is paused only when it reports that it can be.
        VideoView mVideoView =  wv.getVideoView();

        if( mVideoView != null){
            if (mVideoView != null && mVideoView.isPlaying() && mVideoView.canPause()) {
                mVideoView.pause();
            }
            Trace.d(TAG, "Test VideoView");
        }

        Class<?> webViewClass;
        Method pauseTimers;
        try {
            // WebView.onPause is looked up and invoked by reflection; any failure in the lookup or
            // call is printed and ignored, so the rest of onPause still runs.
            webViewClass = Class.forName("android.webkit.WebView");
            pauseTimers = webViewClass.getMethod("onPause", (Class[])null);
            pauseTimers.invoke(wv, (Object[])null);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
			e.printStackTrace();
        }

        ((MasterActivity)getParent()).hideShareForRemote(false);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Fires the article event through the manager unless the intent sets EXTRA_SWALLOW_EVENT;
     * onCreate reaches this only when it did not return early.
     */
    private void handleAppBoyArticle() {
        if (getIntent().getBooleanExtra("com.beltenex.baby.EXTRA_SWALLOW_EVENT", false)) {
            return;
        }
        BabyAppboyManager.getInstance(this).fireArticleEvent();
    }

    /**
     * Copies the tracking props and flags from the extras; with null extras every field keeps its
     * prior value. Bundle.getString gives null for missing keys, which the fallback branch in
     * onResume checks.
     */
    private void setVarsFromBundle(Bundle extras) {
        if(extras != null) {
            mPageName = extras.getString("pageName");
            mSuperCenterName = extras.getString("prop37");
            mSearchTerms = extras.getString("prop10");
            mSearchFilterName = extras.getString("prop11");
            mSearchResultsCount = extras.getString("prop12");
            mReferingQueryText = extras.getString("prop21");
            mContentClassVar = extras.getString("prop6");
            shouldFinishOnBack = extras.getBoolean("com.beltenex.baby.baby101.SHOULD_FINISH_ON_BACK");

            String section = extras.getString("com.beltenex.baby.baby101.AD_SECTION");
            if(section != null && !section.isEmpty()) {
                sectionValue=section;
            }
            String subSect = extras.getString("com.beltenex.baby.baby101.AD_SUBSECTION");
            if(subSect != null && !subSect.isEmpty()) {
                subSection=subSect;
            }
        }
    }

    @Override
    protected void onAdsVisible() {

    }

    @Override
    protected void onAdsGone() {

    }

    /**
     * Back and forward act only when history allows; each shows the progress indicator, which
     * onPageFinished or onReceivedError hides.
     */
    public void onPreviousClick(View v) {
        if(wv.canGoBack()){
            onPreviousClick = true;
            Application.get().showProgress(this, null, "Loading...");
            wv.goBack();
        }
    }

    public void onForwardClick(View v) {
        if(wv.canGoForward()){
            Application.get().showProgress(this, null, "Loading...");
            wv.goForward();
        }
    }

    /**
     * Retries mUrl, which may by now be a link that was refused offline in
     * shouldOverrideUrlLoading rather than the first article.
     */
    private void tryAgain() {

        if(BabyUtils.isOnline(this)) {
            findViewById(R.id.no_connection_layout).setVisibility(View.GONE);
            // Cleared before loading so the new timeout task does not see the previous page's
            // finished state and stop at once.
            mHasPageFinished = false;
            if(wv != null) {
                 wv.stopLoading();
                 if(mUrl.startsWith("http")) {
                    this.wv.loadUrl(mUrl);
                } else  {
                    this.wv.loadUrl("file:///" + Application.get().getApp_Directory() + mUrl);
                }
            }

            // Have to cancel the previous connection timeout handler if it exists
            if(timeoutHandler != null) {
                if (!timeoutHandler.isCancelled()) {
                    timeoutHandler.cancel(true);
                }
                timeoutHandler = null;
            }

            // Started after loadUrl; onPageFinished of this load ends its polling.
            timeoutHandler = new ConnectionTimeoutHandler(wv);
            timeoutHandler.execute();

            Application.get().showProgress(this, null, "Loading...");

        } else {
            Application.get().hideProgress();
            showDialog(SHOW_NETWORK_ERROR_DIALOG);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {

        // Dialogs built by the base class take precedence; only ids it returns null for are
        // handled here.
        Dialog dialog = super.onCreateDialog(id);
        if (dialog != null) {
            return dialog;
        }

        switch (id) {
            case SHOW_NETWORK_ERROR_DIALOG:
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                dialogBuilder.setTitle("Could not connect to the Internet.");
                dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // removeDialog drops the cached instance so the next showDialog builds a
                        // fresh one; OK then leaves the no-connection layout on screen with share
                        // hidden.
                        removeDialog(SHOW_NETWORK_ERROR_DIALOG);
                        findViewById(R.id.no_connection_layout).setVisibility(View.VISIBLE);
                        ((MasterActivity)getParent()).hideRightUtilityShare();
                    }
                });
                dialogBuilder.setNegativeButton("Try Again", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Try Again also removes the dialog first, so a repeated failure in
                        // tryAgain can show it anew.
                        removeDialog(SHOW_NETWORK_ERROR_DIALOG);
                        tryAgain();
                    }
                });
                return dialogBuilder.create();
            case DIALOG_ID_TIP:
                dialogBuilder = new AlertDialog.Builder(this);
                dialogBuilder.setTitle("Quick Tip")
                        .setMessage("Add a Note to this Article by tapping the action icon in the upper right.\n\nShould we remind you again?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            // Yes stores nothing, so the tip appears again on the next article.
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setNegativeButton("No Thanks", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Stores "true" under the same per-email key that onCreate reads,
                                // which stops the tip.
                                String email = Settings.singleton(BabyRemoteArticleActivity.this)
                                        .getSetting("preference_user_email", "");
                                Settings.singleton(BabyRemoteArticleActivity.this)
                                        .saveSetting("pref_has_viewed_article_" + email, "true");
                            }
                        });
                return  dialogBuilder.create();
            }

        return null;
    }

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Back first pauses playing video and leaves any custom view, then always passes the key
    	// to the base class, so normal back handling still runs.
    	if (keyCode == KeyEvent.KEYCODE_BACK) {

    		if(wv.getVideoView() != null && wv.getVideoView().isPlaying() && wv.getVideoView().canPause()) {
	        	wv.getVideoView().pause();
	        }
    		
    		WebChromeClient.CustomViewCallback callback = wv.getCustomViewCallBack();

    		if(callback != null){
	    		try {
	    			// Errors thrown by the callback are printed and ignored.
	    			callback.onCustomViewHidden();
				} catch (Exception e) {
					e.printStackTrace();
				}
    		}
        }

    	return super.onKeyDown(keyCode, event);
    }

    private void createWhiteList(){
        whiteList.add("beltenex.com");
        whiteList.add("medicinenet.com");
        whiteList.add("emedicinehealth.com");
        whiteList.add("rxlist.com");
        whiteList.add("medscape.com");
        whiteList.add("emedicine.com");
        whiteList.add("theheart.org");
        whiteList.add("about-arthritis.com");
        whiteList.add("about-chronicpain.com");
        whiteList.add("about-digestion.com");
        whiteList.add("about-hearing.com");
        whiteList.add("about-heartdisease.com");
        whiteList.add("aboutcancertherapies.com");
        whiteList.add("aboutchildhealth.com");
        whiteList.add("aboutdepressiontherapies.com");
        whiteList.add("aboutdigestion.com");
        whiteList.add("abouteyesight.com");
        whiteList.add("abouthivtherapies.com");
        whiteList.add("aboutlungtherapies.com");
        whiteList.add("aboutmedication.com");
        whiteList.add("doctorsviews.com");
        whiteList.add("focusonalzheimers.com");
        whiteList.add("focusonchronicpain.com");
        whiteList.add("focusondiet.com");
        whiteList.add("focusondiseasesandconditions.com");
        whiteList.add("focusoneyesight.com");
        whiteList.add("focusonfirstaid.com");
        whiteList.add("focusonhearing.com");
        whiteList.add("focusonheart.com");
    }

    /**
     * Sets share visibility from the host of the loaded URL; an entry matches itself or any
     * subdomain, case-insensitively, e.g. entry b.com matches b.com and m.B.com but not ab.com. A
     * null host matches nothing, so share is hidden.
     */
    public void checkWhiteList(String url, String title){
        String domain = Uri.parse(url).getHost();

        boolean contains = false;
        for(String white : whiteList){
            // Host match, so an entry or any of its subdomains counts.
            if(domain != null && (domain.equalsIgnoreCase(white)
                    || domain.toLowerCase().endsWith("." + white))){
                contains = true;
            }
        }

        if(!contains){
            ((MasterActivity) getParent()).hideShareForRemote(true);
            showShare = false;
        } else {
            ((MasterActivity)getParent()).hideShareForRemote(false);
        }
    }


    /**
     * Routes link clicks by scheme, keeps the timeout task in step with each load, and updates
     * arrows, share and header when a page finishes.
     */
    private class InsideWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Following a link creates history, so the back arrow turns white unless the
            // navigation came from a back tap.
            if(onPreviousClick == false)
                findViewById(R.id.custom_screen_prev).setBackgroundResource(R.drawable.arrow_collapsed_rotated_white);

            // tel: links are handed to the system as ACTION_VIEW and are not loaded in the web
            // view.
            if(url.startsWith("tel:"))
            {
                Uri number = Uri.parse(url);
                Intent callIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(callIntent);
                return true;
            } else if(url.startsWith("http")) {
                Application.get().showProgress(BabyRemoteArticleActivity.this, null, "Loading...");

                // Only links followed after a page had finished trigger postOnPauseAdCall; a URL
                // reached before the current page finished does not.
                if(mHasPageFinished) {
                    postOnPauseAdCall();
                    mShouldRestrictAds = true;
                }

                //Could not connect to the internet.
                if(!BabyUtils.isOnline(BabyRemoteArticleActivity.this)) {
                    // The refused URL becomes mUrl so Try Again retries it, and returning true
                    // stops the web view from loading it.
                    mUrl = url;
                    Application.get().hideProgress();
                    showDialog(SHOW_NETWORK_ERROR_DIALOG);
                    return true;
                }

                // A new timeout task measures this load; the previous one is cancelled and the
                // finished flag reset first.
                if(timeoutHandler != null) {
                    timeoutHandler.cancel(true);
                }
                mHasPageFinished = false;
                timeoutHandler = new ConnectionTimeoutHandler(view);
                timeoutHandler.execute();
            }

            // URLs with this app scheme prefix go to BabyUtils.handleAppUrls; http URLs fall
            // through to return false, which lets the web view load them.
            if(url.startsWith("webmdbby")){
                BabyUtils.handleAppUrls(url,BabyRemoteArticleActivity.this,"");
                return true;
            }

            return false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            // A load error ends the timeout watch and the spinner; mHasPageFinished is left as it
            // was.
            if(timeoutHandler != null) {
                timeoutHandler.cancel(true);
            }
            Application.get().hideProgress();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
        	// Setting the flag ends the polling loop in any running ConnectionTimeoutHandler.
        	mHasPageFinished = true;
            if(timeoutHandler != null) {
                timeoutHandler.cancel(true);
            }
            // While share is hidden, the page title replaces the header text; a null title becomes
            // empty.
            if(!showShare){
                String title = view.getTitle();
                new MyJavaScriptInterface().processHTML(title != null ? title : "");
            }

            onPreviousClick = false;
            // Falls back to the callback's view if wv is unset.
            if(wv == null) wv = (CustomWebView) view;

            // White arrows mark directions that have history, plain ones directions that do not.
            if(wv.canGoBack()){
                  findViewById(R.id.custom_screen_prev).setBackgroundResource(R.drawable.arrow_collapsed_rotated_white);
            } else {
                findViewById(R.id.custom_screen_prev).setBackgroundResource(R.drawable.arrow_collapsed_rotated);
            }

            if(wv.canGoForward()){
                findViewById(R.id.custom_screen_next).setBackgroundResource(R.drawable.arrow_collapsed_white);
            } else {
                findViewById(R.id.custom_screen_next).setBackgroundResource(R.drawable.arrow_collapsed);
            }

            // Share visibility is decided again on every finished page from that page's own URL.
            checkWhiteList(url, view.getTitle());
            Application.get().hideProgress();

            // Video URLs get a simulated tap once the page is done.
            if(mUrl.contains("video") && mStartOnLoad) {
                clickVideo();
            }
        }
    }

    /**
     * Sets the parent's header text on the UI thread; onPageFinished passes the page title as the
     * html argument.
     */
    public class MyJavaScriptInterface  {
        public void processHTML(final String html)   {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((MasterActivity) getParent()).setHeaderTextOnly(html);
                }
            });
        }
    }

    /**
     * The one active timeout task; replaced for each watched load and cancelled on error, page
     * finish and pause.
     */
    private ConnectionTimeoutHandler timeoutHandler = null;

    //Simulates a tap on the web view to start the video
    public void clickVideo() {
        // Posted to the web view so the tap runs on the UI thread after pending work; skipped if
        // the activity is finishing.
        wv.post(new Runnable() {
            public void run() {
                if (isFinishing()) {
                    return;
                }

                int[] location = new int[2];

                wv.getLocationOnScreen(location);

                long downTime = SystemClock.uptimeMillis();

                // A down event and an up event at one point, 150 pixels right of and below the web
                // view's on-screen position; the up time is the down time plus the tap timeout, so
                // the pair reads as one tap.
                MotionEvent myEvent = MotionEvent.obtain(
                        downTime,
                        downTime,
                        MotionEvent.ACTION_DOWN,
                        location[0] + 150,
                        location[1] + 150,
                        0
                );

                MotionEvent myEvent2 = MotionEvent.obtain(
                        downTime,
                        downTime + ViewConfiguration.getTapTimeout(),
                        MotionEvent.ACTION_UP,
                        location[0] + 150,
                        location[1] + 150,
                        0
                );

                // Dispatch the event to the web view
                wv.dispatchTouchEvent(myEvent);

                wv.dispatchTouchEvent(myEvent2);
            }
        });
    }

    /**
     * Watches one page load from a worker thread and returns CONNECTION_TIMEOUT when
     * mHasPageFinished stays false past the limit, otherwise PAGE_LOADED.
     */
    public class ConnectionTimeoutHandler extends AsyncTask<Void, Void, String> {

        private final static long CONNECTION_TIMEOUT_UNIT = 30000; // 30 seconds

        private final static String CONNECTION_TIMEOUT = "CONNECTION_TIMEOUT";

        private final static String PAGE_LOADED = "PAGE_LOADED";

        private WebView webView;

        /**
         * Time holds whole seconds, so elapsed time is measured in steps of 1000 ms.
         */
        private Time startTime = new Time();

        private Time currentTime = new Time();

        /**
         * Set once the page finishes, which ends the loop.
         */
        private Boolean loaded = false;

        public ConnectionTimeoutHandler(WebView webView) {
            this.webView = webView;
        }

        protected void onPreExecute(){
            super.onPreExecute();

            // Runs on the UI thread before the worker starts, so the clock starts when execute is
            // called.
            startTime.setToNow();
            // Resets the shared static value, whichever instance runs.
            PAGE_LOAD_PROGRESS = 0;
        }

        protected void onPostExecute(String result) {

            // The page did not finish loading in time
            if (CONNECTION_TIMEOUT.equalsIgnoreCase(result)) {

                showDialog(SHOW_NETWORK_ERROR_DIALOG);
                if (webView != null)
                    webView.stopLoading();
            }
        }

        @Override
        protected String doInBackground(Void... arg0) {
            String retVal = null;
            // Checks repeatedly until the flag is seen or the limit passes; since the difference
            // is a multiple of 1000, 30 whole seconds gives 30000, not over the limit, and the
            // timeout fires at 31000.
            while(!loaded) {
                currentTime.setToNow();

                if (!mHasPageFinished
                        && (currentTime.toMillis(true) - startTime.toMillis(true) > CONNECTION_TIMEOUT_UNIT)) {
                    retVal = CONNECTION_TIMEOUT;
                    break;
                } else if (mHasPageFinished) {
                    loaded = true;
                }
            }

            // retVal is still null only when the loop ended through the flag.
            if (retVal == null)
                retVal = PAGE_LOADED;

            return retVal;
        }
    }
    private CustomWebView wv;

    /**
     * Volatile, since the flag is read by ConnectionTimeoutHandler on its worker thread. Each
     * instance of this activity has its own flag. onCreate, tryAgain and shouldOverrideUrlLoading
     * reset it before a load.
     */
    private volatile boolean mHasPageFinished = false;
    /**
     * Static, so shared by all instances of the activity; reset only in onPreExecute here.
     */
    public static int PAGE_LOAD_PROGRESS = 0;

    public String mDctmId;
    public String mUrl;

    private String mPageName;
    private String mSuperCenterName;

    private String mSearchTerms;
    private String mSearchFilterName;
    private String mSearchResultsCount;
    private String mReferingQueryText;
    private String mContentClassVar;
    private String mXpg;
    public String mIntentUrl;
    public String mTitle;
    public String mRemoteUrl;

    private static final String TAG = BabyRemoteArticleActivity.class.getSimpleName();
    
    /**
     * Ids passed to showDialog and handled in onCreateDialog.
     */
    private static final int SHOW_NETWORK_ERROR_DIALOG = 1000;
    private static final int DIALOG_ID_TIP = 2010;

    /**
     * Appends the marker to the web view's user agent once and returns the resulting string; e.g.
     * agent A becomes A followed by the space-padded marker, and a second call finds the marker
     * and returns the agent unchanged.
     */
    public static String addUserAgent(WebView wv){
        final String CUSTOM_USER_AGENT = " webmdapp_bby ";
        WebSettings settings = wv.getSettings();

        String normalUserAgent = settings.getUserAgentString();
        String customUserAgent;

        int index = normalUserAgent.indexOf("webmdapp_bby");
        if (index == -1) {
            customUserAgent = normalUserAgent + CUSTOM_USER_AGENT;
            settings.setUserAgentString(customUserAgent);
        } else {
            customUserAgent = normalUserAgent;
        }
        return customUserAgent;
    }
    
    @Override
    protected void onDestroy() { 
    	// wv is null when onCreate finished early for a missing URL; otherwise the view is removed
    	// from its parent before it is destroyed, and the field is cleared.
    	if(wv!=null)
    	{
    		ViewGroup vg = (ViewGroup)wv.getParent();
    		vg.removeView(wv);
    		destroyWebView(wv);
    		wv=null;
    	}
    	super.onDestroy();
    }
    /**
     * Stops loading and clears state before destroy comes last, since a destroyed WebView must not
     * be called again.
     */
    private void destroyWebView(WebView v)
	{
		v.stopLoading();
		v.clearFormData();
        v.clearAnimation();
        v.clearDisappearingChildren();
        v.clearView();
        v.clearHistory();
        v.destroyDrawingCache();
        v.freeMemory();
        v.destroy();
	}
}
