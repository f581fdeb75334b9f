/*
 * Shows one article in a web view hosted inside a parent MasterActivity, taking the article
 * address, title, ad section and tracking properties from the launching intent. onCreate loads the
 * address in one of three ways: as a remote page with fixed query parameters and a user-agent
 * marker, as a file URL, or as a path under the app directory. When the device is offline it shows
 * a network error dialog instead, and tryAgain repeats the load from that dialog.
 * InsideWebViewClient routes link taps and sends page-view tracking events on navigation, on page
 * finish and on certain load errors. mPageName and canClearPageName carry state between page
 * loads, so the first finished page is tracked with the intent's values and later pages are
 * tracked with values looked up in the content database.
 */
package com.beltenex.baby.baby101;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.FrameLayout;

import com.beltenex.baby.Application;
import com.beltenex.baby.BaseAdsActivity;
import com.beltenex.baby.MasterActivity;
import com.beltenex.baby.R;
import com.beltenex.baby.ads.AdType;
import com.beltenex.baby.database.managers.LibraryDataManager;
import com.beltenex.baby.database.objects.Content;
import com.beltenex.baby.utils.BabyUtils;
import com.beltenex.baby.utils.MemoryUtil;
import com.beltenex.baby.utils.Settings;
import com.beltenex.baby.views.CustomWebView;
import com.beltenex.core.CustomDialog;
import com.beltenex.core.Tracking;

import java.util.Hashtable;

public class BabyArticleActivity extends BaseAdsActivity {

	/**
	 * mUrl holds the address to load. It is rewritten in onCreate with query parameters, replaced
	 * by a tapped link when offline, and set to each finished page's URL.
	 */
	public String mUrl;
	public String mTitle;
	public String mRemoteUrl;
	
	public boolean shouldFinishOnBack = false;
	
	/**
	 * Tracking values read from intent extras. They are sent once, on the first finished page,
	 * before canClearPageName allows mPageName to be cleared.
	 */
	private String mSuperCenterName;
	private String mPageName;
	private String mSearchTerms;
	private String mSearchFilterName;
	private String mSearchResultsCount;
	private String mReferingQueryText;
	private String mContentClassVar;
	private String mTopicId;
	private String mXpg;

	protected FrameLayout mCustomViewContainer;
    protected FrameLayout mContentView;
    public View mCustomView;
    
	private CustomWebView wv;
	
	/**
	 * Dialog id for the offline alert; 2010 is the id of the note tip dialog.
	 */
	private static final int SHOW_NETWORK_ERROR_DIALOG = 1000;

	/**
	 * Both default to "0" and are replaced only by non-empty extras. They go to the ad library and
	 * are forwarded to every remote article opened from a link.
	 */
	private String subSection = "0";
	private String sectionValue = "0";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, "612", "0", "0", "1006", AdType.BANNER_AD, "252319", 0, 0);
			
		this.mTitle = getIntent().getStringExtra("com.beltenex.baby.EXTRA_BABY_101_TITLE");
		this.mUrl = getIntent().getStringExtra("com.beltenex.baby.EXTRA_BABY_ARTICLE_URL");
		this.mXpg = getIntent().getStringExtra("com.beltenex.baby101.webview.EXTRA_GO_XPG_VALUE");

		this.mRemoteUrl = getIntent().getStringExtra("com.beltenex.baby.EXTRA_BABY_REMOTE_URL");
		
		// Video pages may rotate freely; onPause forces portrait again.
		if(this.mUrl != null && this.mUrl.contains("video")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		
		// With no article address there is nothing to load, so the activity closes at once.
		if (this.mUrl == null) {
			finish();
			return;
		}
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			this.mPageName = extras.getString("pageName");
			this.mSuperCenterName = extras.getString("prop37");
			this.mSearchTerms = extras.getString("prop10");
			this.mSearchFilterName = extras.getString("prop11");
			this.mSearchResultsCount = extras.getString("prop12");
			this.mReferingQueryText = extras.getString("prop21");
			this.mContentClassVar = extras.getString("prop6");
			this.mTopicId = extras.getString("prop4");
			this.shouldFinishOnBack = extras.getBoolean("com.beltenex.baby.baby101.SHOULD_FINISH_ON_BACK");
			
			String adSection = extras.getString("com.beltenex.baby.baby101.AD_SECTION");
			if(adSection != null && !adSection.isEmpty()){
				sectionValue = adSection;
			}
			
			String subSect = extras.getString("com.beltenex.baby.baby101.AD_SUBSECTION");
			if(subSect != null && !subSect.isEmpty()){
				subSection = subSect;
			}
		}

		// String concatenation turns a missing xpg extra into the text "null" instead of passing
		// null.
		updateAdLibrary(sectionValue, subSection, ""+mXpg, "");
				
		setContentView(R.layout.webview);

		((MasterActivity)getParent()).hideMenu();
		((MasterActivity) getParent()).hideDropDown();
		
		// Twitter remote pages get a plain header with only a Done button; everything else gets
		// the article header and a share button. onResume repeats this choice.
		if (mRemoteUrl != null && mRemoteUrl.contains("twitter.com")) {
			((MasterActivity)getParent()).setHeaderTextOnly(getResources().getString(R.string.header_twitter));
			((MasterActivity)getParent()).showDoneOnly();
		} else {
			((MasterActivity)getParent()).setHeaderText(getResources().getString(R.string.header_baby101));
			((MasterActivity)getParent()).showShareButton();
		}
		
		findViewById(R.id.baby_header_viewLayout).setVisibility(View.GONE);
		
		wv = (CustomWebView) findViewById(R.id.webView);
		// Clearing history, cache and form data means back navigation and content start fresh for
		// each article.
		wv.clearHistory();
		wv.clearCache(true);
		wv.clearFormData();
		
		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setBuiltInZoomControls(true);
		wv.setWebViewClient(new InsideWebViewClient());
		
		if (mUrl.startsWith("http")) {
			if (mUrl.indexOf("?") == -1) {
				mUrl = mUrl + "?ecd=mbl_refapp_nosp_0_android&force-mobile=1";
			} else {
				mUrl = mUrl + "&ecd=mbl_refapp_nosp_0_android&force-mobile=1";				
			}
			
			addUserAgent(wv);			
			
			// Returning here also skips the tip dialog check below, so the tip is never shown on
			// an offline launch.
			if (!BabyUtils.isOnline(BabyArticleActivity.this)) {
				Application.get().hideProgress();
				showDialog(SHOW_NETWORK_ERROR_DIALOG);
				return;
			} else {
				findViewById(R.id.no_connection_layout).setVisibility(View.GONE);
				wv.loadUrl(mUrl);
				Application.get().showProgress(this, null, "Loading...");
			}
		} else if (mUrl.startsWith("file:///")) {
			wv.loadUrl(mUrl);
			Application.get().showProgress(this, null, "Loading...");
		} else {
			wv.loadUrl("file:///" + MemoryUtil.getAppDirectoryPath(this) + mUrl);
			Application.get().showProgress(this, null, "Loading...");
		}
		
		//auto-show the notepad alert if has not previously 
		String email = Settings.singleton(this).getSetting("preference_user_email", "");
		// The flag is stored per user email, so each account keeps seeing the tip until it chooses
		// No Thanks.
		String hasSeenArticle = Settings.singleton(this).getSetting("pref_has_viewed_article_" + email, "false");
		if (hasSeenArticle.equalsIgnoreCase("false")) {
			showDialog(2010);
		}
	}
	
	@Override
	protected void onAdsGone() {
		
	}
	
	@Override
	protected void onAdsVisible() {
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Leaving the activity always restores portrait, undoing the free rotation allowed for
		// video pages.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	/**
	 * Retries the last load after the offline dialog. For http addresses, mUrl already carries the
	 * query parameters from onCreate, or is the link saved by shouldOverrideUrlLoading, so it is
	 * loaded as is.
	 */
	private void tryAgain() {
		if (!BabyUtils.isOnline(BabyArticleActivity.this)) {
			Application.get().hideProgress();
			showDialog(SHOW_NETWORK_ERROR_DIALOG);
		} else {
			findViewById(R.id.no_connection_layout).setVisibility(View.GONE);
			
			if (mUrl.startsWith("http")) {
				wv.loadUrl(mUrl);
			} else {
				wv.loadUrl("file:///" + Application.get().getApp_Directory() + mUrl);
			}
			
			Application.get().showProgress(this, null, "Loading...");
		}

	}
	
	/**
	 * Kept as a field so the button listeners can dismiss the dialog they belong to.
	 */
	private CustomDialog mCd;
	
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		
		// The base class gets the first chance to build the dialog; only ids it does not handle
		// fall through to the switch.
		Dialog d = super.onCreateDialog(id);
		
		if (d != null) {
			return d;
		}
		
		switch (id) {
		// OK reveals the no-connection layout and Try Again calls tryAgain. Both remove the dialog
		// so the next showDialog builds it fresh.
		case SHOW_NETWORK_ERROR_DIALOG: {
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setTitle("Could not connect to the Internet.");
	        b.setPositiveButton("OK",
	                new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                    	removeDialog(SHOW_NETWORK_ERROR_DIALOG);
	                    	findViewById(R.id.no_connection_layout).setVisibility(View.VISIBLE);
	                    }
	                });
	        b.setNegativeButton("Try Again", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
                	removeDialog(SHOW_NETWORK_ERROR_DIALOG);
                	tryAgain();					
				}
			});
	        return b.create();
		}
		// No Thanks saves the per-email flag, so onCreate stops showing the tip. Yes only
		// dismisses, so the tip appears again on the next article.
		case 2010: {
			mCd = new CustomDialog(this);
	    	mCd.setTitle("Quick Tip");
	    	mCd.setMessageTopHeight(180);
	    	mCd.setMessageTop("Add a Note to this Article by tapping the action icon in the upper right.");
	    	mCd.setImageView(R.drawable.notepad_alert);
	    	mCd.setMessageBottom("Should we remind you again?");
	    	mCd.getLeftButton().setText("No Thanks");
	    	mCd.getRightButton().setText("Yes");
	    	mCd.getLeftButton().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String email = Settings.singleton(BabyArticleActivity.this).getSetting("preference_user_email", "");
					Settings.singleton(BabyArticleActivity.this).saveSetting("pref_has_viewed_article_" + email, "true");
					mCd.dismiss();
				}
			});
	    	mCd.getRightButton().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mCd.dismiss();
				}
			});
	    	
	    	return mCd;
		}
		}
		
		return null;
	}
	
	/**
	 * Restores the header each time the activity returns to the front, because the parent's header
	 * may have been changed by another child.
	 */
	public void onResume() {
		super.onResume();
		
		((MasterActivity)getParent()).showHeader();
				
		if (mRemoteUrl != null && mRemoteUrl.contains("twitter.com")) {
			((MasterActivity)getParent()).setHeaderTextOnly(getResources().getString(R.string.header_twitter));
			((MasterActivity)getParent()).showDoneOnly();
		} else {
			((MasterActivity)getParent()).setHeaderText(getResources().getString(R.string.header_baby101));
			((MasterActivity)getParent()).showShareButton();
		}
	}
	
	public void hideCustomView(){
		if(wv.inCustomView()){
			wv.hideCustomView();
		}
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through web history unless the current page is a tips, askDrTips or summary
        // page. An exception, such as from a null current URL, is logged and treated as unhandled.
        // Every other case returns false without handling the key here.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	try {
        		if (wv != null && !wv.getUrl().contains("_tips") && !wv.getUrl().contains("askDrTips") && !wv.getUrl().contains("_summary")) {
        			if (wv.canGoBack()) {
        				wv.goBack();
        				return true;
        			}            				
        		}
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        }
        
        return false;
    }
	
	private class InsideWebViewClient extends WebViewClient {
	
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			// Each link tap first sends a tracking event for the content found by this activity's
			// title, whatever kind of link it is.
			if (mTitle != null) {
				Content c = LibraryDataManager.findOneByTitle(Application.get().getContentDbManager(), mTitle);
				if (c != null) {

					String pageName = c.getMetricsPageName();
					String superCenterName = c.getMetricsSuperCenterName();
					String healthCenterName = c.getMetricsHealthCenterName();
					
					//milestone pages get the last character of the url appended to their page name
					if (c.getCategory() != null && c.getCategory().equalsIgnoreCase("Milestones") && url.contains("?")) {
						// Only the last character of the link is appended, so "...?day=12" adds
						// "-2".
						pageName += "-" + url.charAt((url.length()-1));
					}

					Hashtable<String, String> data = new Hashtable<String, String>();
					data.put("pageName", pageName);
					
					if (c.getXpg() != null) {
						data.put("prop4", c.getXpg());
					}
					data.put("prop37", superCenterName);
					
					// Empty health center names and content classes are left out of the event.
					if (!healthCenterName.equalsIgnoreCase("")) {
						data.put("prop38", healthCenterName);
					}
					
					if (!c.getMetricsContentClass().equalsIgnoreCase("")) {
						data.put("prop6", c.getMetricsContentClass());
					}
					
					Tracking.getInstance(BabyArticleActivity.this).OmnitureTrackingPage(data);
				}
			}
			
	        // Returning true keeps tel: links out of the web view; they go to the system as a view
	        // intent.
	        if (url.startsWith("tel:")) {
	            Intent intent = new Intent(Intent.ACTION_VIEW,
	                    Uri.parse(url));
	            startActivity(intent);
	            return true;
	        }
	        else if (url.startsWith("http")) {
				
				// The tapped link replaces mUrl so that Try Again loads it rather than the
				// original article.
				if (!BabyUtils.isOnline(BabyArticleActivity.this)) {
					mUrl = url;
					Application.get().hideProgress();
					showDialog(SHOW_NETWORK_ERROR_DIALOG);
					return true;
				}
				
				// http links open in a separate BabyRemoteArticleActivity, with the link as both
				// article and remote URL and the current page title as the title. The xpg value
				// and ad section travel with it.
				Intent intent = new Intent(BabyArticleActivity.this, BabyRemoteArticleActivity.class);
				intent.putExtra("com.beltenex.baby.EXTRA_BABY_ARTICLE_URL", url);
				intent.putExtra("com.beltenex.baby.EXTRA_BABY_101_TITLE", view.getTitle());
				intent.putExtra("com.beltenex.baby.EXTRA_BABY_REMOTE_URL", url);
				intent.putExtra("com.beltenex.baby101.webview.EXTRA_GO_XPG_VALUE", mXpg);
				intent.putExtra("com.beltenex.baby.baby101.AD_SECTION", sectionValue);
		        intent.putExtra("com.beltenex.baby.baby101.AD_SUBSECTION", subSection);
				startSubordinateActivity(intent);
	        return true;
	        }
	        else {
	        	// Any other scheme, such as file:, loads in this web view.
	        	return false;
	        }	
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			String day = "";
			
			// Only failing URLs containing "o.gif" are handled; their last character is read as a
			// day number to rename the current tracking page.
			if (failingUrl.contains("o.gif")) {
				Hashtable<String, String> params = new Hashtable<String, String>();
				int newDay;
				try {
					// prop20 is set before parsing, so it is updated even when parsing fails and
					// the exception is caught.
					Application.get().getmBeacon().put("prop20", mPageName + "_bby-nvswipe");
					newDay = Integer.parseInt(failingUrl.substring(failingUrl.length() - 1, failingUrl.length()));
					
					if (mUrl.contains("_summary")) {
						// Summary cards advance by one. If mPageName is "x-card-1" and the digit
						// is 2, the new name is "x-card-3". A page name without a hyphen makes
						// substring throw, and that is caught below.
						mPageName = mPageName.substring(0, mPageName.lastIndexOf("-")) + "-" + ++newDay; 
					} else {
						// Tips cards map 1 to 6 onto mon to sat. Any other number, such as 0 or 7,
						// gives sun, so "x-card-sun" with digit 3 becomes "x-card-wed".
						switch (newDay) {
						case 1:
							day = "mon";
							break;
						case 2:
							day = "tue";
							break;
						case 3:
							day = "wed";
							break;
						case 4:
							day = "thu";
							break;
						case 5:
							day = "fri";
							break;
						case 6:
							day = "sat";
							break;
						default:
							day = "sun";
							break;
						}
						mPageName = mPageName.substring(0, mPageName.lastIndexOf("-")) + "-" + day; 
					}
					
					params.put("pageName", mPageName);
					params.put("prop37", "app-bby-101tips");
					Tracking.getInstance(BabyArticleActivity.this).OmnitureTrackingPage(params);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		}
		
		/**
		 * Milestone pages only hide the progress indicator; they send no event and leave mUrl
		 * unchanged.
		 */
		public void onPageFinished(WebView view, String url) {
			String pageName = url;
			
			if (url.contains("milestone")) {
				Application.get().hideProgress();
				return;
			}
			
			// After the first intent-based event, mPageName is cleared so that every later page is
			// looked up by its URL.
			if (canClearPageName) {
				mPageName = null;
			}
			
			mUrl = url;
			Hashtable<String, String> params = new Hashtable<String, String>();
			
			if (url.endsWith("html")) {
				// An address ending in html is reduced to its file name, so
				// ".../topics/sleep.html" becomes "sleep.html"; that name is the content lookup
				// key. Other addresses are used whole.
				pageName = url.substring((url.lastIndexOf("/") + 1), url.length());
			}
			
			if (mPageName == null) {
				Content c = LibraryDataManager.findOneByContentUrl(Application.get().getContentDbManager(), pageName);
				
				if (c != null) {
					mPageName = c.getMetricsPageName();
					
					String superCenterName = c.getMetricsSuperCenterName();
					String healthCenterName = c.getMetricsHealthCenterName();
					
					//milestone pages get the last character of the url appended to their page name
					if (c.getCategory() != null && c.getCategory().equalsIgnoreCase("Milestones") && mUrl.contains("?")) {
						mPageName += "-" + mUrl.charAt((mUrl.length()-1));
					}
					
					params.put("pageName", mPageName);
					
					if (c.getXpg() != null) {
						params.put("prop4", c.getXpg());
					}
					
					params.put("prop37", superCenterName);
					
					if (!healthCenterName.equalsIgnoreCase("")) {
						params.put("prop38", healthCenterName);
					}
					
					if (!c.getMetricsContentClass().equalsIgnoreCase("")) {
						params.put("prop6", c.getMetricsContentClass());
					}
					
					Tracking.getInstance(BabyArticleActivity.this).OmnitureTrackingPage(params);
					
					// Tips and summary pages send a second event for their first card: "-card-1"
					// for summaries and "-card-sun" for tips. onReceivedError later rewrites the
					// part after the last hyphen of this name.
					if (mUrl.contains("_tips") || mUrl.contains("_summary")) {
						params.clear();
						
						if (mUrl.contains("_summary")) {
							mPageName = mPageName + "-card-1";
						}
						else {
							mPageName = mPageName + "-card-sun";
						}
						
						params.put("pageName", mPageName);
						if (c.getXpg() != null) {
							params.put("prop4", c.getXpg());
						}
						params.put("prop37", "app-bby-101tips");
						Tracking.getInstance(BabyArticleActivity.this).OmnitureTrackingPage(params);
					}
				}
			}
			else {
				// The intent's values are used only when the page name is non-empty; an empty name
				// sends nothing and leaves canClearPageName false.
				if (mPageName != null && mPageName.length() > 0) {
					params.put("pageName", mPageName);
					
					if (mSuperCenterName != null) {
						params.put("prop37", mSuperCenterName);
					}
					if (mSearchTerms != null) {
						params.put("prop10", mSearchTerms);
					}
					if (mSearchFilterName != null) {
						params.put("prop11", mSearchFilterName);
					}
					if (mSearchResultsCount != null) {
						params.put("prop12", mSearchResultsCount);
					}
					if (mReferingQueryText != null) {
						params.put("prop21", mReferingQueryText);
					}
					if (mContentClassVar != null) {
						params.put("prop6", mContentClassVar);
					}
					if (mTopicId != null) {
						params.put("prop4", mTopicId);
					}
					
					Tracking.getInstance(BabyArticleActivity.this).OmnitureTrackingPage(params);
					Application.get().getmBeacon().put("prop20", mPageName);
					
					canClearPageName = true;
				}
				
				if (mUrl.contains("_tips") || mUrl.contains("_summary")) {
					// Here the lookup only checks that the page is known content and supplies its
					// xpg; the card name builds on the intent's page name.
					Content c = LibraryDataManager.findOneByContentUrl(Application.get().getContentDbManager(), pageName);
					
					if (c != null) {
						params.clear();
						
						if (mUrl.contains("_summary")) {
							mPageName = mPageName + "-card-1";
						}
						else {
							mPageName = mPageName + "-card-sun";
						}
						
						if (mSuperCenterName != null) {
							params.put("prop37", mSuperCenterName );
						}
						
						params.put("pageName", mPageName);
						
						if (c.getXpg() != null) {
							params.put("prop4", c.getXpg());
						}
						
						Tracking.getInstance(BabyArticleActivity.this).OmnitureTrackingPage(params);
					}
				}
			}
			
			Application.get().hideProgress();
		}
		
	}
	
    /**
     * Appends the marker, padded with spaces, to the web view's user agent. The indexOf check
     * keeps repeated calls from adding it twice. The resulting user-agent string is returned.
     */
    public static String addUserAgent(WebView web) {
        final WebSettings settings = web.getSettings();
        String ua = settings.getUserAgentString();
        String idString = "webmdapp_bby";
        if (ua.indexOf(idString) == -1) {
                ua = ua + " " + idString + " ";
                settings.setUserAgentString(ua);
         }
        
        return ua;
    }
    
	/**
	 * Stays false until the first intent-based tracking event in onPageFinished.
	 */
	private boolean canClearPageName = false;
	
	@Override
	protected void onChildScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
