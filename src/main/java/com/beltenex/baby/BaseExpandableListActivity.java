/*
 * Base screen for the baby app's list views, running as a resumed-only message receiver for
 * application-wide events. onResume registers the activity with the Application's handler list and
 * onPause removes it, so handleMessage only runs between those calls. handleMessage maps message
 * codes to dialog ids, and onCreateDialog builds each dialog the first time showDialog asks for
 * it. onPrepareDialog records the last shown id so a later message can remove it. Navigation and
 * finishing go through a MasterActivity parent when there is one, and through the normal Activity
 * calls otherwise.
 */
package com.beltenex.baby;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;

import com.beltenex.baby.ads.AdType;
import com.beltenex.baby.database.objects.Photos;
import com.beltenex.baby.memoryBrowser.MemoryBrowserActivity;
import com.beltenex.baby.tracker.BabyBookGridActivity;
import com.beltenex.baby.tracker.BabyBookListActivity;
import com.beltenex.baby.utils.BabyUtils;
import com.beltenex.baby.utils.Settings;
import com.beltenex.baby.utils.ViewUtil;
import com.beltenex.core.UpdateProcessUtil;

import java.util.ArrayList;

public class BaseExpandableListActivity extends BaseAdsActivity implements
		ApplicationMessageHandler {
	
	/**
	 * Passes all ad and page-tracking arguments unchanged to BaseAdsActivity; this class adds no
	 * setup of its own.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState, String channel, String contentZone, String portalRank, 
			String specialty, AdType adType, String topic, int vertPerc, int prodLinkUnits) {
		super.onCreate(savedInstanceState, channel, contentZone, portalRank, specialty, 
					   adType, topic, vertPerc, prodLinkUnits);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The beacon may be absent, so it is null-checked before it is read; when
		// "finishing_all_but_home" is "true", metrics are suppressed for this resume.
		if(Application.get().getmBeacon() != null)
		{
			String finishOtherActs = Application.get().getmBeacon().get("finishing_all_but_home");
			if(finishOtherActs != null && finishOtherActs.equalsIgnoreCase("true"))
			{
				Application.get().getmBeacon().put("dont_send_metric", "true");
				
			}
		}
		
		// Registering here and unregistering in onPause keeps application messages from reaching a
		// paused screen.
		Application.get().addHandler(this);
		BabyUtils.respondToResume(this);
		
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void startSubordinateActivity(Intent intent) {
		// When this activity is embedded in a MasterActivity, the parent starts the child so it
		// stays inside the host's container; the false flag is passed through as MasterActivity
		// expects.
		if (getParent() instanceof MasterActivity) {
			((MasterActivity) getParent()).startActivity(intent, false);
		} else {
			super.startActivity(intent);
		}
	}

	@Override
	public void finish() {
		// An embedded activity asks its MasterActivity host to close the current child, with 0, 0
		// passed for both arguments; a standalone activity finishes normally.
		if (getParent() instanceof MasterActivity) {
			((MasterActivity) getParent()).finishCurrentActivity(0, 0);
		} else {
			super.finish();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Application.get().removeHandler(this);
	}
	

	/**
	 * Callback for the view-all click; opens the memory browser with the
	 * selected baby's photos.
	 */
	public void onViewAllClicked(View v) {

		// get data to bring to gallerybrowser

		Cursor browsercursor = Photos.getPhotosWithBabyId(Application.get()
				.getDatabaseManager(), Integer.parseInt(Settings
				.singleton(this).getSetting("preference_selected_baby", "1")));
		// The three lists are parallel: index i in each holds the URL, the media flag and the id
		// of the same photo row.
		ArrayList<String> BrowserUrls = new ArrayList<String>();
		ArrayList<Boolean> BrowserMedia = new ArrayList<Boolean>();
		ArrayList<Integer> BrowserIds = new ArrayList<Integer>();

		try {
			// On an empty cursor, moveToFirst leaves it after the last row, so the loop is skipped
			// and the browser gets empty lists.
			browsercursor.moveToFirst();
			while (browsercursor.isAfterLast() == false) {

				BrowserUrls.add(browsercursor.getString(browsercursor
						.getColumnIndex("large_url")));
				BrowserIds.add(browsercursor.getInt(browsercursor
						.getColumnIndex("_id")));
				// Every row from the photo query is flagged true as its media type.
				BrowserMedia.add(true);
				browsercursor.moveToNext();
			}

		} finally {
			// Closing in finally releases the cursor even if a column lookup throws partway
			// through the rows.
			browsercursor.close();
		}

		Intent browserintent = new Intent(this, MemoryBrowserActivity.class);
		browserintent
				.putExtra("com.beltenex.baby.BROWSER_PHOTOS", BrowserUrls)
				.putExtra("com.beltenex.baby.MEDIA_TYPE", BrowserMedia)
				.putExtra("com.beltenex.baby.ASSOCIATION_MASK", 1)
				.putExtra("com.beltenex.baby.BROWSER_IDS", BrowserIds);

		// Request code 1009 identifies this launch when the memory browser returns a result.
		startActivityForResult(browserintent, 1009);

	}
	
	/**
	 * Starts ProcessService with an explicit intent built on the caller's context, so any Context
	 * can trigger it without an instance of this activity.
	 */
	public static void startService(Context context){
		context.startService(new Intent(context,
	            ProcessService.class));
		
	}


	@Override
	public boolean handleMessage(Message message) {
		
		// Codes that open a dialog return true. Case 3 breaks and case 16 falls through to the
		// final return false, as does any code not listed.
		switch (message.what) {
		
		case 3:
			
			// quit activities
			finish();
			break;
			
		case 4:
			
			// mandatory app update
			showDialog(2001);
			
			return true;
			
		case 5:
			
			// optional app update
			Long currMillis = System.currentTimeMillis();
			// The default is the current time, so a missing decline time parses back to
			// currMillis. The equality branch then treats "never declined" as a reason to show the
			// dialog at once.
			String millis = Settings.singleton(this).getSetting(
					"preference_decline_update_time",currMillis.toString());
			//ensure that user clicked on decline
			
			if(Long.parseLong(millis) != currMillis )
			{
				//check that 2 days elapsed
				if( ( Long.parseLong(millis) + 172800000L ) <= System.currentTimeMillis() )
					showDialog(2002);	
			}
			else
				showDialog(2002);
			
			return true;
			
		case 6:
			
			showDialog(2003);
			
			return true;
			
		case 7:
			
			showDialog(2004);
			
			return true;
			
		case 8:
			
			showDialog(2005);
			
			return true;
			
		case 9:
			
			showDialog(2006);
			
			return true;
			
		case 11:
			
			// rate us
			showDialog(2007);
			return true;
			
		case 12:
			
			// share
			showDialog(2008);
			return true;
			
		case 13:
			
			 // The captured flag is kept per user by adding the stored email to the key; it is
			 // only ever switched from "false" to "true" here.
			 String current_user = Settings.singleton(this).getSetting(
						"preference_user_email","");
			String hasCaptured = Settings.singleton(this).getSetting(
					"pref_has_captured_"+current_user,"false");
			
			if(hasCaptured.equalsIgnoreCase("false"))
			{
				Settings.singleton(this).saveSetting("pref_has_captured_"+current_user, "true");
			}
			
			return true;
	
		// Codes 14 and 15 share one path.
		case 14:
		case 15:
			
			// pass the message along and close this activity
			Application.get().removeHandler(this);
			// A fresh Message carrying the same what and obj is resent rather than the one being
			// handled, after this activity has unregistered itself.
			Application.get().sendLocalMessage(
					Message.obtain(null, message.what, message.obj));
			finish();
			// Returns false although the message was acted on.
			return false;
			
		case 16:
			
			// dismiss the last shown dialog
			if(mLastDialogId != -1)
				removeDialog(mLastDialogId);
		}
		return false;
		
		
	}
	
	/**
	 * Holds the id of the most recently prepared dialog, written by onPrepareDialog and read by
	 * case 16 of handleMessage.
	 */
	private int mLastDialogId = -1;
	
	@Override
	protected void onPrepareDialog (int id, Dialog dialog, Bundle args)
	{
		// Runs on every showDialog, including reuse of a cached dialog, so this always tracks the
		// id shown last.
		mLastDialogId = id;
	}
	
	/**
	 * Left empty, so changes in ad visibility cause no action in this class.
	 */
	@Override
	protected void onAdsGone() {
	}

	@Override
	protected void onAdsVisible() {
	}


	@Override
	protected Dialog onCreateDialog(int id) {
        // onCreateDialog runs once per id until that dialog is removed, so the settings reads
        // inside the click listeners happen at click time, not at build time.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
       
        switch(id)
        {
        case 2001:
        	 builder.setTitle("Mandatory Update");
             // Not cancelable, so Back cannot dismiss it; the only way out is the Update button.
             builder.setMessage("There is a mandatory app update")
                    .setCancelable(false);
                        
            String positiveText = "Update";
           
            builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                	
                	//reset values of eligibility and send user to market
                	Settings.singleton(BaseExpandableListActivity.this).saveSetting(
            				"preference_rate_declined", "false");
                	Settings.singleton(BaseExpandableListActivity.this).saveSetting(
                			"preference_share_declined", "false");
                	Settings.singleton(BaseExpandableListActivity.this).saveSetting(
                			"preference_session_count", "0");
                	Settings.singleton(BaseExpandableListActivity.this).saveSetting(
            				"preference_has_rated", "false");
                	Settings.singleton(BaseExpandableListActivity.this).saveSetting(
                			"preference_has_shared", "false");
                	// The store page is opened for the fixed package name written here, not for
                	// getPackageName().
                	Intent intent = new Intent(Intent.ACTION_VIEW, 
                			Uri.parse("market://details?id="+"com.beltenex.baby"));
            		startActivity(intent);
                	
                	dialog.cancel();
                	// Finishing after sending the user to the store keeps the outdated screen from
                	// staying in use.
                	BaseExpandableListActivity.this.finish();
                }
            });
            
            // Every other key, Back included, is returned unhandled to the default dialog
            // handling.
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
				
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					//swallow search and menu key presses while the dialog is shown
					if(keyCode == KeyEvent.KEYCODE_SEARCH)
						return true;
					else if(keyCode == KeyEvent.KEYCODE_MENU)
						return true;
					else
						return false;
				}
			});
            
            return builder.create();	
            
        case 2002:
        	
        	builder.setTitle("Optional Update");
            // Unlike 2001 this dialog is cancelable, and its Update button repeats the same
            // eligibility reset, store launch and finish.
            builder.setMessage("There is a optional app update");
                       
            String posText = "Update";
            String negText = "Cancel";
           
            builder.setPositiveButton(posText, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                	
                	//reset values of eligibility and send user to market
                	Settings.singleton(BaseExpandableListActivity.this).saveSetting(
            				"preference_rate_declined", "false");
                	Settings.singleton(BaseExpandableListActivity.this).saveSetting(
                			"preference_share_declined", "false");
                	Settings.singleton(BaseExpandableListActivity.this).saveSetting(
                			"preference_session_count", "0");
                	Settings.singleton(BaseExpandableListActivity.this).saveSetting(
            				"preference_has_rated", "false");
                	Settings.singleton(BaseExpandableListActivity.this).saveSetting(
                			"preference_has_shared", "false");
                	Intent intent = new Intent(Intent.ACTION_VIEW, 
                			Uri.parse("market://details?id="+"com.beltenex.baby"));
            		startActivity(intent);
                	
                	dialog.cancel();
                	BaseExpandableListActivity.this.finish();
                }
            });
            
           builder.setNegativeButton(negText, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                	
                	//save time of decline
                	Settings.singleton(BaseExpandableListActivity.this).saveSetting(
            				"preference_decline_update_time", 
            				Long.valueOf(System.currentTimeMillis()).toString());
                	//set default urls and run flow to download content
                	 UpdateProcessUtil helper = new UpdateProcessUtil(BaseExpandableListActivity.this);
           			  
                	  // The "%d" placeholder is replaced with "1" before the URL is passed to the
                	  // legal flow.
                	  String legalUrl = "https://203.0.113.10/baby/android/legal-%d.zip".replace("%d", "1");
		              helper.set_updateData(Application.get().getUpdateData());
		              helper.performLegalFlow(legalUrl, Application.get().getApp_Directory());
		              helper.performContentFlow(Application.get().getUpdateData().getContentUrl(), 
		            		  Application.get().getApp_Directory());
		              
		              helper.performNotificationFlow(Application.get().getUpdateData().getNotificationUrl(), 
		            		  Application.get().getApp_Directory());
                	
                    dialog.dismiss();
                }
            });
           
           return builder.create();
            
        // Cases 2003 to 2005 are informational dialogs that differ only in title and message; OK
        // simply dismisses them.
        case 2003:
            
            builder.setTitle("Privacy Policy Update");
            builder.setMessage("The BelteNex Privacy Policy has been updated. Tap "+ "'Settings' "+"to view the changes.");
                       
            positiveText = "OK";
            builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                    dialog.dismiss();
                }
            });
            return builder.create();
            
        case 2004:
            
            builder.setTitle("Terms and Conditions Update");
            builder.setMessage("The BelteNex Terms and Conditions have been updated. Tap "+ "'Settings' "+"to view the changes.");
                       
            positiveText = "OK";
            builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                    dialog.dismiss();
                }
            });
            return builder.create();
            
        case 2005:
            
            builder.setTitle("Legal Update");
            builder.setMessage("The BelteNex Privacy Policy & Terms and Conditions have been updated. Tap "+ "'Settings' "+"to view the changes.");
                       
            positiveText = "OK";
            builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                    dialog.dismiss();
                }
            });
            return builder.create();
            
        case 2006:
            
        	// Starts the mandatory legal screen, then breaks out to return null, so no dialog is
        	// created or cached for this id.
        	startActivity(new Intent(this, MandatoryLegalWebViewActivity.class));           
            
            break;
            
        case 2007:
            
            builder.setTitle(getResources().getString(R.string.rate_title));
            builder.setMessage(getResources().getString(R.string.rate_message));
                       
            String ratePositiveText = getResources().getString(R.string.rate_it);
            builder.setPositiveButton(ratePositiveText, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                	
                	Settings.singleton(BaseExpandableListActivity.this).saveSetting(
            				"preference_rate_declined", "false");
                	Settings.singleton(BaseExpandableListActivity.this).saveSetting(
            				"preference_has_rated", "true");
                    // Unlike the update dialogs, the rate link uses getPackageName() for the store
                    // page.
                    Intent intent = new Intent(Intent.ACTION_VIEW, 
                    			Uri.parse("market://details?id="+getPackageName()));
            		startActivity(intent);
                }
            });
            
           builder.setNegativeButton(getResources().getString(R.string.no_thanks), new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                    //save to settings that it was declined
                	
                	Settings.singleton(BaseExpandableListActivity.this).saveSetting(
                			"preference_rate_declined", "true");
                	
                	// The session count defaults to "1" if never saved; Integer.parseInt throws if
                	// the stored value is not numeric.
                	int currentSessionCount = Integer.parseInt(Settings.singleton(BaseExpandableListActivity.this).getSetting("preference_session_count",
            				"1"));
                	
                	// The rate prompt is deferred by 50 sessions: a decline at session 7 stores 57
                	// as the remind count, and with no saved count the result is 51.
                	Settings.singleton(BaseExpandableListActivity.this).saveSetting(
                			"preference_count_for_remind", 
                			String.valueOf((50 + currentSessionCount)));
                	
                    dialog.dismiss();
                }
            });
           
           return builder.create();
           
        case 2008:
            
            builder.setTitle(getResources().getString(R.string.share_title));
            builder.setMessage(getResources().getString(R.string.share_message));
                       
            String sharePositiveText = getResources().getString(R.string.share);
            builder.setPositiveButton(sharePositiveText, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                	
                	// Accepting clears the share decline and marks the app as shared before the
                	// share options are sent out.
                	Settings.singleton(BaseExpandableListActivity.this).saveSetting(
            				"preference_share_declined", "false");
                	Settings.singleton(BaseExpandableListActivity.this).saveSetting(
            				"preference_has_shared", "true");
                	
                	// The outer bundle marks the request with from_settings true and nests
                	// separate email, social-post and status-update payloads under fixed keys.
                	Bundle bundle = new Bundle();
                	bundle.putBoolean("from_settings", true);
                	
                	Bundle bundleEmail = new Bundle();
                	Bundle bundleFB = new Bundle();
                	Bundle bundleTwitt = new Bundle();
                	
                	//build email bundle
                	bundleEmail.putString("Subject", "I Recommend the BelteNex Baby App!");
                	bundleEmail.putString("Body", getString(R.string.email_recommend_body));
                	
                	//build fb bundle
                	bundleFB.putString("link", "https://play.google.com/store/apps/details?id="+ getPackageName());
                	bundleFB.putString("description", "Read reviews, get customer ratings, see screenshots, and learn more about BelteNex Baby on Google Play. " + "Download BelteNex Baby and enjoy it on any Android device");
                	
                	// build twitt bundle
                	bundleTwitt.putString("embedded_status", "I use the BelteNex Baby Android app to keep my baby healthy. Click this link to download for free! http://play.google.com/store/apps/details?id=com.beltenex.baby");
                	bundleTwitt.putString("remote_url", "http://play.google.com/store/apps/details?id=com.beltenex.baby");
     
                	
                	bundle.putBundle("bundle_email", bundleEmail);
                	bundle.putBundle("bundle_facebook", bundleFB);
                	bundle.putBundle("bundle_twitter", bundleTwitt);
                	
                	// The share bundle goes out as an application message with what = 10, so
                	// whichever registered handler processes code 10 presents the share options.
                	Message msg = Message.obtain(null, 10, bundle);
                	
                	Application.get().sendLocalMessage(msg);
                	
                }
            });
            
           builder.setNegativeButton(getResources().getString(R.string.no_thanks), new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                    //save to settings that it was declined
                	Settings.singleton(BaseExpandableListActivity.this).saveSetting(
                			"preference_share_declined", "true");
                	// Same deferral as the rate prompt, stored under a separate key: a session
                	// count of 12 gives 62 as the share remind count.
                	int currentSessionCount = Integer.parseInt(Settings.singleton(BaseExpandableListActivity.this).getSetting("preference_session_count",
            				"1"));
                	
                	Settings.singleton(BaseExpandableListActivity.this).saveSetting(
                			"preference_count_share_remind", 
                			String.valueOf((50 + currentSessionCount)));
                	
                    dialog.dismiss();
                }
            });
           
           return builder.create();
            
        case 2009:
        	
        	// The baby-book dialog comes from ViewUtil; only its click listener is supplied here,
        	// and null is passed as the third argument.
        	return ViewUtil.getViewBabyBookDialog(this, new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					
						// The view setting is read at click time and the chosen button index is
						// ignored: "1" opens the list view, and any other value, including the
						// default "0", opens the grid.
						String viewsetting = Settings.singleton(BaseExpandableListActivity.this).getSetting("preferenceis_list_view","0");
						Intent intent;
						if(viewsetting.equals("1"))
						{
							//change to list
							intent = new Intent(BaseExpandableListActivity.this, BabyBookListActivity.class);
							// Going through startSubordinateActivity keeps the new baby-book
							// screen inside a MasterActivity host when there is one.
							startSubordinateActivity(intent);
						}
						else
						{
							//change to grid
							intent = new Intent(BaseExpandableListActivity.this, BabyBookGridActivity.class);
							startSubordinateActivity(intent);
						}
				}
			}, null);
        	
        }
        
     
        // Ids not matched above, and 2006 after its break, return null, so showDialog shows
        // nothing for them.
        return null;
    
	}


	/**
	 * Empty override, so scroll events of child lists cause no action in this class.
	 */
	@Override
	protected void onChildScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
	}

}
