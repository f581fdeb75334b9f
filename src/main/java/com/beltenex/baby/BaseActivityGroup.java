/*
 * Gives each activity group in the app a shared set of behaviour: it routes child activity starts
 * and finishes through a parent MasterActivity when there is one, and it finishes itself when a
 * logout broadcast arrives. While resumed it is registered with the Application as a message
 * handler, and handleMessage turns message codes into managed dialogs or navigation.
 * onCreateDialog builds those dialogs: a mandatory or optional update prompt, legal notices, rate
 * and share prompts, and a baby book view chooser. Button handlers write flags to Settings that
 * the rate, share and update prompts read back.
 */
package com.beltenex.baby;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;

import com.beltenex.baby.appboy.BabyAppboyManager;
import com.beltenex.baby.tracker.BabyBookGridActivity;
import com.beltenex.baby.tracker.BabyBookListActivity;
import com.beltenex.baby.update.UpdateData;
import com.beltenex.baby.utils.BabyUtils;
import com.beltenex.baby.utils.Settings;
import com.beltenex.baby.utils.ViewUtil;
import com.beltenex.core.UpdateProcessUtil;

/**
 * Subclasses get the receiver registration from onCreate and the handler registration from
 * onResume/onPause, so overrides of those methods must call super.
 */
public class BaseActivityGroup extends ActivityGroup implements
		ApplicationMessageHandler {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registered once per instance here and unregistered in onDestroy, so the two calls stay
		// paired over the group's lifetime.
		registerFinishBroadCast();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onResume() {
		// While all activities but home are being finished, tell the
		// metric sender not to send metrics
		if (Application.get().getmBeacon() != null
				&& Application
						.get()
						.getmBeacon()
						.get("finishing_all_but_home") != null
				&& Application
						.get()
						.getmBeacon()
						.get("finishing_all_but_home")
						.equalsIgnoreCase("true")) {
			Application.get().getmBeacon()
					.put("dont_send_metric", "true");
		}

		// Added before BabyUtils.respondToResume runs and removed again in onPause, so only groups
		// that are resumed receive Application messages.
		Application.get().addHandler(this);
		BabyUtils.respondToResume(this);
		super.onResume();
	}


	@Override
	protected void onStop() {
		super.onStop();
		// Paired with the onStart call below, so the manager sees each visible start and stop of
		// this group.
		BabyAppboyManager.getInstance(this).onStop(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		BabyAppboyManager.getInstance(this).onStart(this);
	}


	/**
	 * If the parent is a MasterActivity, the intent goes to the parent with false as the second
	 * argument; if this group is itself a MasterActivity, it starts it directly; otherwise it
	 * falls back to a normal start.
	 */
	public void startSubordinateActivity(Intent intent) {
		if (getParent() instanceof MasterActivity)
			((MasterActivity) getParent()).startActivity(intent, false);
		else if (this instanceof MasterActivity) {
			((MasterActivity) this).startActivity(intent, false);
		} else
			super.startActivity(intent);
	}

	@Override
	public void finish() {
		// Inside a MasterActivity the parent removes the current child with (0, 0) instead of this
		// group finishing itself; the logout receiver and the message cases that call finish()
		// take this same route.
		if (getParent() instanceof MasterActivity) {
			((MasterActivity) getParent()).finishCurrentActivity(0, 0);
		} else {
			super.finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Application.get().removeHandler(this);
	}

	/**
	 * Static helper, so any Context can start ProcessService without an instance of this class.
	 */
	public static void startService(Context ctx) {
		ctx.startService(new Intent(ctx, ProcessService.class));
	}

	@Override
	public boolean handleMessage(Message msg) {

		// Returns true for codes that show a dialog or are fully handled; codes 3, 15 and 16 break
		// and return false, as does any code not listed.
		switch (msg.what) {
		case 3:
			finish();
			break;
		case 4:
			showDialog(2001);
			return true;
		case 5:
			// If no decline time is stored, the default is this same value, so the equality test
			// below shows the dialog; a decline stored at 1,000,000 allows it again once now
			// reaches 173,800,000.
			Long l = System.currentTimeMillis();
			String last_decline = Settings.singleton(this).getSetting(
					"preference_decline_update_time", l.toString());
			// Show if never declined, or declined at least two days ago
			if (Long.parseLong(last_decline) == l
					|| (Long.parseLong(last_decline) + 172800000) <= System
							.currentTimeMillis())
				showDialog(2002);
			return true;
		case 6:
			showDialog(2003);
			return true;
		case 7:
			showDialog(2004);
			return true;
		case 14:
		case 15:
			// Code 15 starts the Intent carried in msg.obj and removes this handler before
			// finishing, so this group gets no more messages while it closes.
			if (msg.what == 15) {
				startActivity((Intent) msg.obj);
				Application.get().removeHandler(this);
				finish();
				break;
			}
			// For code 14 a MasterActivity switches to the home tab, and any exception from that
			// is only printed; other groups go on to the legal update dialog of code 8.
			if (this instanceof MasterActivity) {
				try {
					((MasterActivity) this).onTabClicked(findViewById(R.id.menu_home));
				} catch (Exception e) {
					e.printStackTrace();
				}
				return true;
			}
			// otherwise falls through to the legal update dialog
		case 8:
			showDialog(2005);
			return true;
		case 9:
			showDialog(2006);
			return true;
		case 13:
			// The captured flag is stored per email by adding the stored email to the key; it is
			// only set to true when it reads "false", and any other stored value is left
			// unchanged.
			String email = Settings.singleton(this).getSetting(
					"preference_user_email", "");
			String has_captured = Settings.singleton(this).getSetting(
					"pref_has_captured_" + email, "false");

			if (has_captured.equalsIgnoreCase("false")) {
				Settings.singleton(this).saveSetting(
						"pref_has_captured_" + email, "true");
			}
			return true;
		case 11:
			showDialog(2007);
			return true;
		case 12:
			showDialog(2008);
			return true;
		case 16:
		// Removes the last prepared dialog so its next showDialog builds it again through
		// onCreateDialog; nothing happens if no dialog has been prepared yet.
		if(mLastDialogId != -1){
			removeDialog(mLastDialogId);
		}
		
		break;
		}
		return false;
	}

	/**
	 * Id of the dialog most recently passed to onPrepareDialog, or -1 if none has been; code 16
	 * reads it.
	 */
	private int mLastDialogId = -1;

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		// onPrepareDialog runs on every showDialog call, so this always holds the id most recently
		// shown.
		mLastDialogId = id;
	}

	private BroadcastReceiver mFinishReceiver;

	private void registerFinishBroadCast() {
		// Any logout broadcast finishes this group through the overridden finish(), so the
		// MasterActivity routing applies here too.
		mFinishReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				finish();
			}
		};

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.beltenex.baby.LOGOUT");
		// From API 33 the receiver is registered as not exported, so only broadcasts sent from
		// inside the app reach it.
		if (Build.VERSION.SDK_INT >= 33) { // Android 13
			registerReceiver(mFinishReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mFinishReceiver, filter);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mFinishReceiver);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// One builder is shared by all cases; a case that leaves dialog null, such as 2006, or an
		// id not listed, gives the caller no dialog.
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		Dialog dialog = null;

		switch (id) {
		case 2001:
			builder.setTitle("Mandatory Update");
			UpdateData updateData = Application.get().getUpdateData();
			String mandatoryUpdateText = "";
			if (updateData != null)
				mandatoryUpdateText = updateData.getMandatoryUpdateText()
						.trim();
			// The built-in text is used when there is no update data or when the update text is
			// blank after trimming.
			if (mandatoryUpdateText.length() > 0)
				builder.setMessage(mandatoryUpdateText);
			else
				builder.setMessage("There is a mandatory app update");
			// Not cancelable, so back cannot close it; the key listener below also consumes the
			// search and menu keys, which leaves Update as the only way out.
			builder.setCancelable(false);
			builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Updating resets the rate and share flags and the session count to zero, so
					// the rate and share prompts restart their counting after the update.
					Settings.singleton(BaseActivityGroup.this).saveSetting(
							"preference_rate_declined", "false");
					Settings.singleton(BaseActivityGroup.this).saveSetting(
							"preference_share_declined", "false");
					Settings.singleton(BaseActivityGroup.this).saveSetting(
							"preference_session_count", "0");
					Settings.singleton(BaseActivityGroup.this).saveSetting(
							"preference_has_rated", "false");
					Settings.singleton(BaseActivityGroup.this).saveSetting(
							"preference_has_shared", "false");
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri
							.parse("market://details?id=com.beltenex.baby"));
					startActivity(intent);
					dialog.cancel();
					finish();
				}
			});
			builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_SEARCH) {
						return true;
					}
					if (keyCode == KeyEvent.KEYCODE_MENU) {
						return true;
					}
					return false;
				}
			});
			dialog = builder.create();
			break;
		case 2002:
			builder.setTitle("Optional Update");
			UpdateData updateData_optional = Application.get()
					.getUpdateData();
			String updateText = "";
			if (updateData_optional != null)
				updateText = updateData_optional.getUpdateText().trim();
			if (updateText.length() > 0)
				builder.setMessage(updateText);
			else
				builder.setMessage("There is a optional app update");

			builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Settings.singleton(BaseActivityGroup.this).saveSetting(
							"preference_rate_declined", "false");
					Settings.singleton(BaseActivityGroup.this).saveSetting(
							"preference_share_declined", "false");
					Settings.singleton(BaseActivityGroup.this).saveSetting(
							"preference_session_count", "0");
					Settings.singleton(BaseActivityGroup.this).saveSetting(
							"preference_has_rated", "false");
					Settings.singleton(BaseActivityGroup.this).saveSetting(
							"preference_has_shared", "false");
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri
							.parse("market://details?id=com.beltenex.baby"));
					startActivity(intent);
					dialog.cancel();
					finish();
				}
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Stored in milliseconds as a string; message code 5 reads it to hold the
					// optional prompt back for two days.
					Settings.singleton(BaseActivityGroup.this).saveSetting(
							"preference_decline_update_time",
							Long.valueOf(System.currentTimeMillis())
									.toString());
					UpdateProcessUtil up = null;
					up = new UpdateProcessUtil(BaseActivityGroup.this);
					// The "%d" placeholder is replaced with "1" before the path is passed to the
					// legal flow.
					String completionPath = "https://203.0.113.10/baby/android/legal-%d.zip"
							.replace("%d", "1");
					up.set_updateData(Application.get().getUpdateData());
					up.performLegalFlow(completionPath, Application.get()
							.getApp_Directory());
					// The legal flow always runs on cancel, but the content and notification flows
					// need update data and are skipped when there is none.
					if (Application.get().getUpdateData() != null) {
						up.performContentFlow(Application.get().getUpdateData()
								.getContentUrl(), Application.get()
								.getApp_Directory());
						up.performNotificationFlow(Application.get()
								.getUpdateData().getNotificationUrl(),
								Application.get().getApp_Directory());
					}
					dialog.dismiss();
				}
			});
			dialog = builder.create();
			break;
		case 2003:
			builder.setTitle("Privacy Policy Update");
			builder.setMessage("The BelteNex Privacy Policy has been updated. Tap "
					+ "'Settings' to view the changes.");
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			dialog = builder.create();
			break;
		case 2004:
			builder.setTitle("Terms and Conditions Update");
			builder.setMessage("The BelteNex Terms and Conditions have been updated. Tap "
					+ "'Settings' to view the changes.");
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			dialog = builder.create();
			break;
		case 2005:
			builder.setTitle("Legal Update");
			builder.setMessage("The BelteNex Privacy Policy & Terms and Conditions have been updated. Tap "
					+ "'Settings' to view the changes.");
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			dialog = builder.create();
			break;
		case 2006:
			// No dialog is built for this id; the mandatory legal screen opens as its own activity
			// instead.
			Intent intent = new Intent(BaseActivityGroup.this,
					MandatoryLegalWebViewActivity.class);
			startActivity(intent);
			break;
		case 2007:

			builder.setTitle(getResources().getString(R.string.rate_title));
			builder.setMessage(getResources().getString(R.string.rate_message));
			builder.setPositiveButton(getResources().getString(R.string.rate_it), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				
					Settings.singleton(BaseActivityGroup.this).saveSetting(
							"preference_rate_declined", "false");
					Settings.singleton(BaseActivityGroup.this).saveSetting(
							"preference_has_rated", "true");
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
							+ getPackageName())));
				}
			});

			builder.setNegativeButton(getResources().getString(R.string.no_thanks), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				
					Settings.singleton(BaseActivityGroup.this).saveSetting(
							"preference_rate_declined", "true");
					// The next rate reminder is set to 50 sessions after the current count, for
					// example count 7 gives 57; if no count is stored, the default "1" gives 51.
					int session_count = Integer
							.parseInt(Settings.singleton(BaseActivityGroup.this)
									.getSetting("preference_session_count", "1"));
					Settings.singleton(BaseActivityGroup.this).saveSetting(
							"preference_count_for_remind",
							String.valueOf((session_count + 50)));
					dialog.dismiss();
				}
			});
			dialog = builder.create();
			break;
		case 2009:
			
			// The dialog comes from ViewUtil; the stored "preferenceis_list_view" setting, where
			// "1" means list, chooses between the list and grid baby book activities.
			dialog = ViewUtil.getViewBabyBookDialog(this,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							boolean isListView = Settings
									.singleton(BaseActivityGroup.this)
									.getSetting("preferenceis_list_view", "0")
									.equals("1");
							// The book activity is only started when this group is a
							// MasterActivity; in any other group the click starts nothing.
							if (BaseActivityGroup.this instanceof MasterActivity) {
								if (isListView) {
									((MasterActivity) BaseActivityGroup.this).startActivity(
											new Intent(
													BaseActivityGroup.this,
													BabyBookListActivity.class),
													false);
								} else {
									((MasterActivity) BaseActivityGroup.this).startActivity(
											new Intent(
													BaseActivityGroup.this,
													BabyBookGridActivity.class),
													false);
								}
							}
						}
					}, null);
			break;
		case 2008:
			builder.setTitle(getResources().getString(R.string.share_title));
			builder.setMessage(getResources().getString(R.string.share_message));
			builder.setPositiveButton(getResources().getString(R.string.share), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

					Settings.singleton(BaseActivityGroup.this).saveSetting(
							"preference_share_declined", "false");
					Settings.singleton(BaseActivityGroup.this).saveSetting(
							"preference_has_shared", "true");
					// The share options go into one Bundle with nested email, facebook and twitter
					// bundles under fixed keys, and "from_settings" set to true.
					Bundle args = new Bundle();

		            args.putBoolean("from_settings", true);

		            Bundle email = new Bundle();
		            Bundle facebook = new Bundle();
		            Bundle twitter = new Bundle();

		            email.putString("Subject","I Recommend the BelteNex Baby App!");
					email.putString("Body", getString(R.string.email_recommend_body));

		            facebook.putString("link", "https://play.google.com/store/apps/details?id="+ getPackageName());
		            String message = "Read reviews, get customer ratings, see screenshots, and learn more about BelteNex Baby on Google Play. Download BelteNex Baby and enjoy it on any Android device";
		            facebook.putString("description", message);
		            twitter.putString("embedded_status", "I use the BelteNex Baby Android app to keep my baby healthy. Click this link to download for free! http://play.google.com/store/apps/details?id=com.beltenex.baby");
		            twitter.putString("remote_url", "http://play.google.com/store/apps/details?id=com.beltenex.baby");

		            args.putBundle("bundle_email", email);
		            args.putBundle("bundle_facebook", facebook);
		            args.putBundle("bundle_twitter", twitter);

		            // Rather than opening a share screen here, the bundle is passed to the
		            // Application as a local message with what = 10 for a handler to pick up.
		            Application.get().sendLocalMessage(
		                    Message.obtain(null, 10, args));
				}
			});

			builder.setNegativeButton(getResources().getString(R.string.no_thanks), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Settings.singleton(BaseActivityGroup.this).saveSetting(
							"preference_share_declined", "true");
					// As with the rate prompt, the share reminder is set 50 sessions ahead, and an
					// unset count is read as 1.
					int session_count = Integer
							.parseInt(Settings.singleton(BaseActivityGroup.this)
									.getSetting("preference_session_count", "1"));
					Settings.singleton(BaseActivityGroup.this)
							.saveSetting("preference_count_share_remind",
									String.valueOf((session_count + 50)));
					dialog.dismiss();
					
				}
			});
			dialog = builder.create();
			break;

		}

		return dialog;
	}

}
