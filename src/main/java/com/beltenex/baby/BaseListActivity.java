/*
 * Serves as a list-screen base that ties each screen into the application's message bus and its
 * prompts for updates, legal notices, rating and sharing. While resumed, it registers itself as a
 * message handler with the Application singleton, and it unregisters on pause, so handleMessage
 * runs only for the foreground screen. handleMessage maps incoming message codes to managed dialog
 * ids. onCreateDialog builds each dialog, whose buttons write preferences through Settings and
 * then open the store, send a message back through Application, or run update flows. When the
 * screen is hosted inside a MasterActivity, starting and finishing screens go through that parent
 * instead of the framework.
 */
package com.beltenex.baby;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;

import com.comscore.Analytics;
import com.beltenex.baby.tracker.BabyBookGridActivity;
import com.beltenex.baby.tracker.BabyBookListActivity;
import com.beltenex.baby.utils.BabyUtils;
import com.beltenex.baby.utils.Settings;
import com.beltenex.baby.utils.ViewUtil;
import com.beltenex.core.UpdateProcessUtil;

public class BaseListActivity extends ListActivity implements ApplicationMessageHandler {

	/**
	 * Id of the most recently prepared managed dialog, recorded by onPrepareDialog; -1 means none
	 * has been prepared yet, and message code 16 uses it to remove that dialog.
	 */
	private int mLastDialogId = -1;
	
	private String TAG = this.getClass().getSimpleName();

	@Override
	protected void onResume() {
		super.onResume();
		
		// The foreground notification here is paired with the background notification to the
		// analytics library in onPause.
		Analytics.notifyEnterForeground();
		
		// Each null check guards the next lookup, because the beacon map or the flag may be
		// absent; only a case-insensitive "true" sets the dont_send_metric marker.
		if(Application.get().getmBeacon() != null)
			if(Application.get().getmBeacon().get("finishing_all_but_home") != null)
				if(Application.get().getmBeacon().get("finishing_all_but_home").equalsIgnoreCase("true"))
					Application.get().getmBeacon().put("dont_send_metric", "true");
		
		// Registering here and removing in onPause limits message handling to the time this screen
		// is in the foreground.
		Application.get().addHandler(this);
		BabyUtils.respondToResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		Analytics.notifyExitForeground();
		
		Application.get().removeHandler(this);
	}
	
	/**
	 * When hosted in a MasterActivity, the intent is started through that parent with its second
	 * argument false; otherwise it is an ordinary activity start. The baby-book dialog uses this
	 * path.
	 */
	public void startSubordinateActivity(Intent intent) {
		if (this.getParent() instanceof MasterActivity) {
			((MasterActivity)this.getParent()).startActivity(intent, false);
		} else {
			super.startActivity(intent);
		}
	}
	
	@Override
	public void finish() {
		// Inside a MasterActivity the parent closes its current child instead of this activity
		// finishing itself, so finish calls from dialogs and messages follow the same routing.
		if (this.getParent() instanceof MasterActivity) {
			((MasterActivity)this.getParent()).finishCurrentActivity(0, 0);
		} else {
			super.finish();
		}
	}
	
	/**
	 * Returns true for codes whose dialog or setting is handled here. Returns false for codes 3,
	 * 14, 15 and 16 after they act, and for any unlisted code.
	 */
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 3:
			this.finish();
			break;
		case 4:
			this.showDialog(2001);
			return true;
		case 5:
			Long current = System.currentTimeMillis();
			String lastDeclineUpdate = Settings.singleton(this).getSetting("preference_decline_update_time", current.toString());
			// The default passed in is the current time, so when the stored value equals current,
			// as the default does, the dialog shows at once; any other stored time is checked
			// against the 48-hour window below.
			if (Long.parseLong(lastDeclineUpdate) != current){
				// get hours since last decline
				// if greater than or equal to 48, then show dialog
				if ( (Long.parseLong(lastDeclineUpdate) + 172800000L) <= System.currentTimeMillis()){
					this.showDialog(2002);
				}
				
			}else {
				this.showDialog(2002);
			}
			return true;
		case 6:
			this.showDialog(2003);
			return true;
		case 7:
			this.showDialog(2004);
			return true;
		case 8:
			this.showDialog(2005);
			return true;
		case 9:
			this.showDialog(2006);
			return true;
		case 11:
			this.showDialog(2007);
			return true;
		case 12:
			this.showDialog(2008);
			return true;
		case 13:
			// The captured flag is keyed per saved email, so each address has its own flag, and
			// this code only ever sets it to true.
			String userMail = Settings.singleton(this).getSetting("preference_user_email", "");
			String hasCaptured = Settings.singleton(this).getSetting("pref_has_captured_"+userMail, "false");
			if (hasCaptured.equalsIgnoreCase("false")){
				Settings.singleton(this).saveSetting("pref_has_captured_"+userMail,"true");
			}	
			return true;
		case 14:
		case 15:
			// The handler is removed before the message is re-sent with the same code and payload,
			// so this screen is no longer registered when the copy goes out; the screen then
			// finishes, and returning false reports the message as not consumed.
			Application.get().removeHandler(this);
			Application.get().sendLocalMessage(Message.obtain(null, msg.what, msg.obj));
			this.finish();
			return false;
		case 16:
			// Skips removal when no dialog has been prepared yet.
			if(mLastDialogId != -1){
				removeDialog(mLastDialogId);
			}
			break;
		default:
			break;
		}
		
		return false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		// Records every prepared dialog id so code 16 can later remove whichever dialog was last
		// prepared.
		mLastDialogId = id;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Each case configures the shared builder and creates its dialog; ids with no case, and
		// 2006, return null.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		Dialog dialog = null;
		
		switch (id) {
			case 2008:
				builder.setTitle(getResources().getString(R.string.share_title));
				builder.setMessage(getResources().getString(R.string.share_message));
				// Accepting the share prompt clears the declined flag and marks the app as shared.
				// It then sends message 10 with a bundle holding separate email, Facebook and
				// Twitter payloads plus from_settings set to true.
				builder.setPositiveButton(getResources().getString(R.string.share), new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   Settings.singleton(BaseListActivity.this).saveSetting("preference_share_declined","false");
			        	   Settings.singleton(BaseListActivity.this).saveSetting("preference_has_shared","true");
			        	   
			        	   Bundle info = new Bundle();
			        	   info.putBoolean("from_settings", true);
			        	   Bundle bundleEmail = new Bundle();
			        	   Bundle bundleFacebook = new Bundle();
			        	   Bundle bundleTwitter = new Bundle();
			        	   bundleEmail.putString("Subject", "I Recommend the BelteNex Baby App!");
			        	   bundleEmail.putString("Body", getString(R.string.email_recommend_body));
			        	   bundleFacebook.putString("link", "https://play.google.com/store/apps/details?id=" + getPackageName());
			        	   bundleFacebook.putString("description", "Read reviews, get customer ratings, see screenshots, and learn more about BelteNex Baby on Google Play. Download BelteNex Baby and enjoy it on any Android device");
			        	   
			        	   bundleTwitter.putString("embedded_status", "I use the BelteNex Baby Android app to keep my baby healthy. Click this link to download for free! http://play.google.com/store/apps/details?id=com.beltenex.baby");
			        	   bundleTwitter.putString("remote_url", "http://play.google.com/store/apps/details?id=com.beltenex.baby");
			        	   info.putBundle("bundle_email", bundleEmail);
			        	   info.putBundle("bundle_facebook", bundleFacebook);
			        	   info.putBundle("bundle_twitter", bundleTwitter);
			        	   
			        	   Application.get().sendLocalMessage(Message.obtain(null, 10, info));	
			           }
			       });
				builder.setNegativeButton(getResources().getString(R.string.no_thanks), new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   Settings.singleton(BaseListActivity.this).saveSetting("preference_share_declined","true");
			        	   // Schedules the next share reminder 50 sessions ahead: a session count
			        	   // of 12 stores 62, and with no stored count the default 1 gives 51.
			        	   int sessionCount = Integer.parseInt(Settings.singleton(BaseListActivity.this).getSetting("preference_session_count", "1"));
			        	   Settings.singleton(BaseListActivity.this).saveSetting("preference_count_share_remind", String.valueOf(sessionCount+50));
			        	   dialog.dismiss();
			           }
			       });
				dialog = builder.create();
				break;
			case 2007:
				builder.setTitle(getResources().getString(R.string.rate_title));
				builder.setMessage(getResources().getString(R.string.rate_message));
				builder.setPositiveButton(getResources().getString(R.string.rate_it), new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   		Settings.singleton(BaseListActivity.this).saveSetting("preference_rate_declined","false");
			        	   		Settings.singleton(BaseListActivity.this).saveSetting("preference_has_rated","true");
			           			// Opens the store listing for this package name.
			           			startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=" + BaseListActivity.this.getPackageName())));
			           }
			       });
				builder.setNegativeButton(getResources().getString(R.string.no_thanks), new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   		Settings.singleton(BaseListActivity.this).saveSetting("preference_rate_declined","true");
			        	   		//get current session, add 50, save
			        	   		int sessionCount = Integer.parseInt(Settings.singleton(BaseListActivity.this).getSetting("preference_session_count", "1"));
			        	   		// Uses the same 50-session push as the share dialog but stores it
			        	   		// under preference_count_for_remind, so the rating and share
			        	   		// reminders are tracked apart.
			        	   		Settings.singleton(BaseListActivity.this).saveSetting("preference_count_for_remind", String.valueOf(sessionCount+50));
			                    dialog.dismiss();
			           }
			       });
				dialog = builder.create();
				break;
			case 2002:
			   builder.setTitle("Optional Update");
			   builder.setMessage("There is a optional app update");
			   builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   		// Accepting an update resets rating and sharing state and the session
		        	   		// count to 0, then opens the store page and finishes this screen.
		        	   		Settings.singleton(BaseListActivity.this).saveSetting("preference_rate_declined","false");
		        	   		Settings.singleton(BaseListActivity.this).saveSetting("preference_share_declined","false");
		        	   		Settings.singleton(BaseListActivity.this).saveSetting("preference_session_count", "0");
		        	   		Settings.singleton(BaseListActivity.this).saveSetting("preference_has_rated","false");
		        	   		Settings.singleton(BaseListActivity.this).saveSetting("preference_has_shared","false");
		        			String url= "market://details?id=com.beltenex.baby";
	            			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	            			BaseListActivity.this.startActivity(intent);
	                        dialog.cancel();	
	                        BaseListActivity.this.finish();
		           }
		       });
			   builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   // Message code 5 compares against the decline time saved here for its
		        	   // 48-hour wait.
		        	   Settings.singleton(BaseListActivity.this).saveSetting("preference_decline_update_time", Long.valueOf(System.currentTimeMillis()).toString());
		        	   
		        	   UpdateProcessUtil mUpdateUtil = new UpdateProcessUtil(BaseListActivity.this);
		        	   // Fills the placeholder in the legal URL template with 1.
		        	   String mLegalUrl = "https://203.0.113.10/baby/android/legal-%d.zip".replace("%d", "1");
		        	   // Update data is set on the util before the legal, content and notification
		        	   // flows run, and each flow receives the application's directory.
		        	   mUpdateUtil.set_updateData(Application.get().getUpdateData());
		        	   mUpdateUtil.performLegalFlow(mLegalUrl, Application.get().getApp_Directory());
		        	   mUpdateUtil.performContentFlow(Application.get().getUpdateData().getContentUrl(), Application.get().getApp_Directory());
		        	   mUpdateUtil.performNotificationFlow(Application.get().getUpdateData().getNotificationUrl(), Application.get().getApp_Directory());
		        	   dialog.dismiss();
		           }
		       });
			   dialog = builder.create();
			   break;
			case 2001:
				builder.setTitle("Mandatory Update");
				// Not cancelable, so back presses and outside taps cannot dismiss it; Update is
				// the only button.
				builder.setMessage("There is a mandatory app update").setCancelable(false);
				 builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   
			        	   		Settings.singleton(BaseListActivity.this).saveSetting("preference_rate_declined","false");
			        	   		Settings.singleton(BaseListActivity.this).saveSetting("preference_share_declined","false");
			        	   		Settings.singleton(BaseListActivity.this).saveSetting("preference_session_count", "0");
			        	   		Settings.singleton(BaseListActivity.this).saveSetting("preference_has_rated","false");
			        	   		Settings.singleton(BaseListActivity.this).saveSetting("preference_has_shared","false");
		            			String url= "market://details?id=com.beltenex.baby";
		            			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		            			BaseListActivity.this.startActivity(intent);
			                    dialog.cancel();
			                    BaseListActivity.this.finish();
			           }
			       });
				 
				 // Consumes search and menu key presses so they do nothing while this dialog is
				 // up; other keys get normal handling.
				 builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
				        @Override
				        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				            if(keyCode == KeyEvent.KEYCODE_SEARCH){
				                return true; //Do nothing!
				            }else if (keyCode == KeyEvent.KEYCODE_MENU) {
				                return true; //Do nothing!
				            }
				            return false;
				        }
				    });
				 dialog = builder.create();
				break;
			case 2003:
				builder.setTitle("Privacy Policy Update");
				builder.setMessage("The BelteNex Privacy Policy has been updated. Tap 'Settings' to view the changes.");
				// The three legal notices only inform the user; OK just dismisses them.
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
				dialog = builder.create();
				break;
			case 2004:
				builder.setTitle("Terms and Conditions Update");
				builder.setMessage("The BelteNex Terms and Conditions have been updated. Tap 'Settings' to view the changes.");
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
				dialog = builder.create();
				break;
			case 2005:
				builder.setTitle("Legal Update");
				builder.setMessage("The BelteNex Privacy Policy & Terms and Conditions have been updated. Tap 'Settings' to view the changes.");
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
				dialog = builder.create();
				break;
			case 2006:
				// Opens a full legal screen instead of a dialog, leaving dialog null.
				Intent toLegalView = new Intent(this, MandatoryLegalWebViewActivity.class);
				this.startActivity(toLegalView);
				break;
			case 2009:{
				dialog = ViewUtil.getViewBabyBookDialog(this,new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											// A preferenceis_list_view value of 1 picks the list
											// layout of the baby book; any other value, including
											// the default 0, picks the grid.
											if (Settings.singleton(BaseListActivity.this)
												.getSetting(
													"preferenceis_list_view","0").equals("1")) {
											startSubordinateActivity(new Intent(BaseListActivity.this,
													BabyBookListActivity.class));
										} else {
											startSubordinateActivity(new Intent(BaseListActivity.this,
													BabyBookGridActivity.class));
										}
										}
						}, null);
				}
			}

		return dialog;
	}

}
