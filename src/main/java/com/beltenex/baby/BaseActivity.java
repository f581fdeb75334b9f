/*
 * Base screen for the app's activities: it joins the app-wide message bus while resumed, closes
 * itself on the logout broadcast, and turns bus messages into managed dialogs such as update,
 * legal, rating, sharing and sign-in prompts. onResume registers the activity as a message handler
 * and onPause removes it, so only resumed screens react to messages. handleMessage maps each
 * message code to a dialog id, showDialog builds it through onCreateDialog, and onPrepareDialog
 * records the last shown id so message 16 can remove it. Starting and finishing go through a
 * MasterActivity parent when the screen is hosted in one.
 */
package com.beltenex.baby;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;

import androidx.fragment.app.FragmentActivity;

import com.beltenex.baby.appboy.BabyAppboyManager;
import com.beltenex.baby.babyProfile.AddOrEditBabyProfileActivity;
import com.beltenex.baby.capture.ShareMemoryActivity;
import com.beltenex.baby.database.objects.Babies;
import com.beltenex.baby.registration.LoginActivity;
import com.beltenex.baby.tracker.BabyBookGridActivity;
import com.beltenex.baby.tracker.BabyBookListActivity;
import com.beltenex.baby.update.UpdateData;
import com.beltenex.baby.utils.BabyUtils;
import com.beltenex.baby.utils.Settings;
import com.beltenex.baby.utils.ViewUtil;
import com.beltenex.core.SimpleCrypto;
import com.beltenex.core.UpdateProcessUtil;

public class BaseActivity extends FragmentActivity implements
		ApplicationMessageHandler {

	/**
	 * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired, or the
	 * receiver leaks or the unregister call fails.
	 */
	private BroadcastReceiver mFinishReceiver;
	/**
	 * Id of the dialog prepared most recently, or -1 if none has been shown yet; message 16 uses
	 * it to remove that dialog.
	 */
	private int mLastDialogId = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered here rather than in onResume, so a paused screen that is still on the back
		// stack also closes when the logout broadcast arrives.
		registerFinishBroadCast();
	}

	@Override
	protected void onResume() {
		// Called before super.onResume; its result is saved at the end of this method under
		// "on_upgrade_fire_start_all".
		boolean isSameVersion = BabyUtils.respondToResume(this);
		super.onResume();
				
		// Each lookup is null-checked because the beacon map or the key may be absent; only a
		// case-insensitive "true" sets the no-metric flag.
		if (Application.get().getmBeacon() != null
				&& Application.get().getmBeacon()
						.get("finishing_all_but_home") != null
				&& Application
						.get()
						.getmBeacon()
						.get("finishing_all_but_home")
						.equalsIgnoreCase("true")) {
			Application.get().getmBeacon()
					.put("dont_send_metric", "true");

		}


		
		// Paired with removeHandler in onPause, so bus messages reach this screen only while it is
		// resumed.
		Application.get().addHandler(this);
		
		 Settings.singleton(this).saveBoolean("on_upgrade_fire_start_all", isSameVersion);
	}

	@Override
	protected void onPause() {
		super.onPause();

		Application.get().removeHandler(this);
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Matches the onStart call on the same manager, so each start of this activity is followed
		// by a stop.
		BabyAppboyManager.getInstance(this).onStop(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		BabyAppboyManager.getInstance(this).onStart(this);
	}

	/**
	 * The receiver just calls this class's finish(), so a hosted screen closes through its
	 * MasterActivity parent.
	 */
	private void registerFinishBroadCast() {
		mFinishReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				finish();
			}
		};
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.beltenex.baby.LOGOUT");
		// From API 33 (TIRAMISU) the receiver is registered as not exported, so only broadcasts
		// from inside the app can close the screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mFinishReceiver,
					intentFilter, Context.RECEIVER_NOT_EXPORTED);
		}  else {
			registerReceiver(mFinishReceiver,
					intentFilter);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mFinishReceiver);
	}

	/**
	 * Inside a MasterActivity parent the intent goes to the parent's two-argument startActivity;
	 * on its own, the activity starts it normally.
	 */
	public void startSubordinateActivity(Intent intent) {
		if (getParent() instanceof MasterActivity) {
			((MasterActivity) getParent()).startActivity(intent, false);
		} else {
			super.startActivity(intent);
		}
	}

	/**
	 * A hosted screen asks its parent to finish it with 0, 0 as the animation arguments, instead
	 * of finishing itself.
	 */
	@Override
	public void finish() {
		if (getParent() instanceof MasterActivity) {
			((MasterActivity) getParent()).finishCurrentActivity(0, 0);
		} else {
			super.finish();
		}
	}

	/**
	 * Without a parent the two animation resources are applied with overridePendingTransition
	 * right after finishing; with a parent both values are passed on to finishCurrentActivity.
	 */
	public void finish(int enterAnim, int exitAnim) {
		if (getParent() instanceof MasterActivity) {
			((MasterActivity) getParent()).finishCurrentActivity(exitAnim, enterAnim);
		} else {
			super.finish();
			overridePendingTransition(enterAnim, exitAnim);
		}
	}

	/**
	 * Returns whether this screen consumed the message; the codes that finish the screen (3, 15,
	 * and 14 when it exits) return false.
	 */
	@Override
	public boolean handleMessage(Message message) {

		boolean hasConsumedMessage = false;

		String loginStatus = Settings.singleton(this).getSetting(
				"preference_logged_in_status", "false");
		boolean isLoggedIn = Boolean.parseBoolean(loginStatus);

		switch (message.what) {
		// Code 3 closes the screen without consuming the message.
		case 3: {

			finish();
			return false;
		}

		case 4: {

			showDialog(2001);
			hasConsumedMessage = true;

			break;
		}

		case 5: {

			// Reads the saved decline time; when none is stored, the default is the current time,
			// so the two values match and the dialog is shown at once.
			Long now = System.currentTimeMillis();
			String updateString = Settings.singleton(this).getSetting("preference_decline_update_time", now.toString());
			long updateCount = Long.parseLong(updateString);
			// Otherwise the dialog shows again only after 172800000 ms (48 h); for example, a
			// decline stored at time T brings the prompt back from T + 172800000 onward.
			if (updateCount == now) {
				showDialog(2002);
			} else {
				//more than 48 hours since last update
				if ((updateCount + 172800000L) <= System.currentTimeMillis())
					showDialog(2002);
			}
			// The message counts as consumed even when the 48-hour window has not passed and no
			// dialog was shown.
			hasConsumedMessage = true;
			break;
		}

		case 6: {

			showDialog(2003);
			hasConsumedMessage = true;

			break;
		}	case 7: {

			showDialog(2004);
			hasConsumedMessage = true;

			break;
		}
		case 8: {

			showDialog(2005);
			hasConsumedMessage = true;

			break;
		}
		case 9: {
			
			showDialog(2006);
			hasConsumedMessage = true;
			
			break;
		}
		// Codes 11 and 12 open the rate and share prompts (2007 and 2008).
		case 11: {

			showDialog(2007);
			hasConsumedMessage = true;

			break;
		}
		case 12: {

			showDialog(2008);
			hasConsumedMessage = true;

			break;
		}
		// Sets a per-user capture flag keyed by the saved email; ShareMemoryActivity is skipped
		// and leaves the message unconsumed.
		case 13: {

			if (!(this instanceof ShareMemoryActivity)) {
				
				String userEmail = Settings.singleton(BaseActivity.this).getSetting(
						"preference_user_email", "");
				String prefKey = "pref_has_captured_"+userEmail;
				// The flag is written only while it still reads "false", so later captures change
				// nothing.
				if(Settings.singleton(this).getSetting( prefKey, "false").equalsIgnoreCase("false")){
					Settings.singleton(BaseActivity.this).saveSetting(prefKey, "true");
				}
				hasConsumedMessage = true;
			}

			break;
		}

		// Code 15 always closes the screen; code 14 closes it too, except on the add-baby screen
		// when the user has no babies yet.
		case 14:
		case 15: {
			if (message.what == 15) {
				Application.get().removeHandler(this);
				finish();
				return false;
			}

			if (this instanceof AddOrEditBabyProfileActivity) {//don't exit from add baby screen if no existing babies
				String userEmail = Settings.singleton(this).getSetting("preference_user_email", "");
				// Counts babies stored under the plain email, with each double quote doubled so it
				// can sit inside the quoted SQL literal.
				long recordCount = Babies.getCount(Application.get().getDatabaseManager(), "username = \""+userEmail.replace("\"", "\"\"")+"\" COLLATE NOCASE");
				try {
					// Also counts rows whose username holds the encrypted email; if encryption
					// throws, only the plain-email count is used.
					String encryptedEmail = SimpleCrypto.encrypt(
							"ENCRYPTION_SEED_PLACEHOLDER", userEmail);
					recordCount += Babies.getCount(
							Application.get().getDatabaseManager(),
							"username = \"" + encryptedEmail + "\" COLLATE NOCASE");
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// With zero babies under either form of the email, the message is consumed and the
				// add-baby screen stays open.
				if(recordCount<1)
					return true;
			}

			// The handler is removed before code 14 is posted again, so this screen is no longer
			// registered when that message goes out to the other handlers.
			Application.get().removeHandler(this);
			Application.get().sendLocalMessage(
					Message.obtain(null, 14));
			finish();
			return false;
		}

		// Closes the dialog recorded by onPrepareDialog; the message is never marked consumed
		// here.
		case 16:
			if (mLastDialogId != -1)
				removeDialog(mLastDialogId);
			return hasConsumedMessage;

		// With no break this falls into default, which returns the true just set.
		case 401: {
			showDialog(2012);
			hasConsumedMessage = true;
		}
		default: {

			return hasConsumedMessage;

		}
		}
		// Reached after any case that ends with break; returns the consumed flag that case set.
		return hasConsumedMessage;
	}

	/**
	 * showDialog calls this before each display, so mLastDialogId always holds the id of the
	 * dialog shown most recently.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		mLastDialogId = id;
	}

	/**
	 * Built once per id by the managed-dialog mechanism and then reused by later showDialog calls;
	 * ids with no dialog return null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id) {
		case 2001: {
			// Uses the server's mandatory-update text when present and non-blank, or a fixed
			// message otherwise.
			builder.setTitle("Mandatory Update");
			UpdateData updateData = Application.get().getUpdateData();
			String mandatoryText = "";
			if (updateData != null)
				mandatoryText = updateData.getMandatoryUpdateText().trim();
			if (mandatoryText.length() > 0)
				builder.setMessage(mandatoryText);
			else
				builder.setMessage("There is a mandatory app update");
			// The dialog cannot be cancelled, and the key listener below swallows the search and
			// menu keys, so the only way out is the Update button.
			builder.setCancelable(false);
			builder.setPositiveButton("Update",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {

							// Clears the declined and done flags for rating and sharing and resets
							// the session count to 0, then opens the store listing and finishes.
							Settings.singleton(BaseActivity.this).saveSetting(
									"preference_rate_declined", "false");
							Settings.singleton(BaseActivity.this).saveSetting(
									"preference_share_declined", "false");
							Settings.singleton(BaseActivity.this).saveSetting(
									"preference_session_count", "0");
							Settings.singleton(BaseActivity.this).saveSetting(
									"preference_has_rated", "false");
							Settings.singleton(BaseActivity.this).saveSetting(
									"preference_has_shared", "false");

							Intent browserIntent = new Intent(
									Intent.ACTION_VIEW,
									Uri.parse("market://details?id=com.beltenex.baby"));
							startActivity(browserIntent);
							dialog.cancel();
							finish();
						}
					});
			builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {

					if (keyCode == KeyEvent.KEYCODE_SEARCH)

						return true;

					if (keyCode == KeyEvent.KEYCODE_MENU) {

						return true;
					}

					return false;
				}
			});
			return builder.create();
		}
		// Unlike 2001, this dialog can be cancelled and has a Cancel button.
		case 2002: {
			builder.setTitle("Optional Update");
			UpdateData updateData = Application.get().getUpdateData();
			String optionalText = "";
			if (updateData != null)
				optionalText = updateData.getUpdateText().trim();
			if (optionalText.length() > 0)
				builder.setMessage(optionalText);
			else
				builder.setMessage("There is a optional app update");
			builder.setPositiveButton("Update",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {

							Settings.singleton(BaseActivity.this).saveSetting(
									"preference_rate_declined", "false");
							Settings.singleton(BaseActivity.this).saveSetting(
									"preference_share_declined", "false");
							Settings.singleton(BaseActivity.this).saveSetting(
									"preference_session_count", "0");
							Settings.singleton(BaseActivity.this).saveSetting(
									"preference_has_rated", "false");
							Settings.singleton(BaseActivity.this).saveSetting(
									"preference_has_shared", "false");

							Intent browserIntent = new Intent(
									Intent.ACTION_VIEW,
									Uri.parse("market://details?id=com.beltenex.baby"));
							startActivity(browserIntent);
							dialog.cancel();
							finish();
						}
					});
			builder.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {

							// Stores the decline time that message 5 checks before it shows this
							// dialog again within 48 hours.
							Settings.singleton(BaseActivity.this).saveSetting(
									"preference_decline_update_time",
									 Long.valueOf(System.currentTimeMillis()).toString());


							
							// The legal flow always runs; the content and notification flows run
							// only when update data exists, because their URLs come from it.
							final UpdateProcessUtil updateProcessUtil = new UpdateProcessUtil(BaseActivity.this);

							//download/update & extract the content, legal, notifications assets
							String legalUrl = "https://203.0.113.10/baby/android/legal-%d.zip".replace("%d","1");
							updateProcessUtil.set_updateData(Application.get().getUpdateData());
							updateProcessUtil.performLegalFlow(legalUrl, Application.get().getApp_Directory());
							if (Application.get().getUpdateData() != null) {
								updateProcessUtil.performContentFlow(Application.get().getUpdateData().getContentUrl(),Application.get().getApp_Directory());
								updateProcessUtil.performNotificationFlow(Application.get().getUpdateData().getNotificationUrl(),Application.get().getApp_Directory());
							}
							dialog.dismiss();
						}
					});
			return builder.create();
		}
		case 2003: {
			builder.setTitle("Privacy Policy Update");
			builder.setMessage("The BelteNex Privacy Policy has been updated. Tap 'Settings' to view the changes.");
			builder.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {

							dialog.dismiss();
						}
					});
			return builder.create();
		}
		case 2004: {
			builder.setTitle("Terms and Conditions Update");
			builder.setMessage("The BelteNex Terms and Conditions have been updated. Tap 'Settings' to view the changes.");
			builder.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {

							dialog.dismiss();
						}
					});
			return builder.create();
		}
		case 2005: {
			builder.setTitle("Legal Update");
			builder.setMessage("The BelteNex Privacy Policy & Terms and Conditions have been updated. Tap 'Settings' to view the changes.");
			builder.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {

							dialog.dismiss();
						}
					});
			return builder.create();
		}

		// Opens the legal web view as a separate screen; no break is needed for a dialog, so this
		// id returns null and no dialog is shown.
		case 2006:
			Intent intent = new Intent(this, MandatoryLegalWebViewActivity.class);
			startActivity(intent);
			break;

		case 2012: {

			builder.setTitle(getResources().getString(
					R.string.error_sigin_required));
			builder.setMessage(getResources().getString(
					R.string.error_chages_to_your_account));
			builder.setPositiveButton(
					getResources().getString(R.string.bttn_ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// Hides any progress indicator, finishes this screen and opens
							// LoginActivity.
							Application.get().hideProgress();
							finish();
							Intent intent = new Intent(BaseActivity.this, LoginActivity.class);
							startActivity(intent);
						}
					});
			return builder.create();
		}
		case 2007: {

			builder.setTitle(getResources().getString(R.string.rate_title));
			builder.setMessage(getResources().getString(R.string.rate_message));
			builder.setPositiveButton(
					getResources().getString(R.string.rate_it),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {

							// Marks the app as rated and clears the declined flag, turns off the
							// PIN screen with setPinVisible(false), then opens the store page for
							// this package.
							Settings.singleton(BaseActivity.this).saveSetting(
									"preference_rate_declined", "false");
							Settings.singleton(BaseActivity.this).saveSetting(
									"preference_has_rated", "true");
							Application.get().setPinVisible(false);
							Intent browserIntent = new Intent(
									Intent.ACTION_VIEW,
									Uri.parse("market://details?id="
											+ getPackageName()));
							startActivity(browserIntent);
						}
					});
			builder.setNegativeButton(
					getResources().getString(R.string.no_thanks),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {

							Settings.singleton(BaseActivity.this).saveSetting(
									"preference_rate_declined", "true");
							// Schedules the next reminder 50 sessions after the current count;
							// with a stored count of 12 it saves 62, and with no stored count the
							// default "1" gives 51.
							int sessionCount = Integer.parseInt(Settings
									.singleton(BaseActivity.this).getSetting(
											"preference_session_count",
											"1"));
							Settings.singleton(BaseActivity.this).saveSetting(
									"preference_count_for_remind",
									String.valueOf(sessionCount + 50));
							dialog.dismiss();
						}
					});
			return builder.create();
		}

		case 2008: {

			builder.setTitle(getResources().getString(R.string.share_title));
			builder.setMessage(getResources().getString(R.string.share_message));
			builder.setPositiveButton(
					getResources().getString(R.string.share),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {

							Settings.singleton(BaseActivity.this).saveSetting(
									"preference_share_declined", "false");
							Settings.singleton(BaseActivity.this).saveSetting(
									"preference_has_shared", "true");

							// Packs text for each share channel into nested email, Facebook and
							// Twitter bundles under one bundle, with from_settings set to true.
							Bundle socialBundle = new Bundle();
							socialBundle.putBoolean(
									"from_settings", true);
							Bundle mailBundle = new Bundle();
							Bundle facebookBundle = new Bundle();
							Bundle twittBundle = new Bundle();
							mailBundle
									.putString("Subject",
											"I Recommend the BelteNex Baby App!");
							mailBundle.putString("Body",
									getString(R.string.email_recommend_body));
							facebookBundle
									.putString(
											"link",
											"https://play.google.com/store/apps/details?id="
													+ getPackageName());
							facebookBundle
									.putString(
											"description",
											"Read reviews, get customer ratings, see screenshots, and learn more about BelteNex Baby on Google Play. Download BelteNex Baby and enjoy it on any Android device");
							twittBundle
									.putString(
											"embedded_status",
											"I use the BelteNex Baby Android app to keep my baby healthy. Click this link to download for free! http://play.google.com/store/apps/details?id=com.beltenex.baby");
							twittBundle
									.putString(
											"remote_url",
											"http://play.google.com/store/apps/details?id=com.beltenex.baby");

							socialBundle.putBundle("bundle_email",
									mailBundle);
							socialBundle.putBundle("bundle_facebook",
									facebookBundle);
							socialBundle.putBundle("bundle_twitter",
									twittBundle);
							// The share itself is not done here; code 10 carries the bundle to
							// whichever handler on the bus acts on it.
							Application
									.get()
									.sendLocalMessage(
											Message.obtain(
													null,
													10,
													socialBundle));
						}
					});
			builder.setNegativeButton(
					getResources().getString(R.string.no_thanks),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {

							Settings.singleton(BaseActivity.this).saveSetting(
									"preference_share_declined", "true");
							// Same reminder rule as the rate prompt, saved under its own key: the
							// session count plus 50.
							int sessionCount = Integer.parseInt(Settings
									.singleton(BaseActivity.this).getSetting(
											"preference_session_count",
											"1"));
							Settings.singleton(BaseActivity.this).saveSetting(
									"preference_count_share_remind",
									String.valueOf(sessionCount + 50));
							dialog.dismiss();
						}
					});
			return builder.create();
		}

		// The click handler reads the saved view choice: "1" opens the list view and any other
		// value, including the default "0", opens the grid, both through startSubordinateActivity.
		case 2009: {
			return ViewUtil.getViewBabyBookDialog(this,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							String selectedView = Settings
									.singleton(BaseActivity.this).getSetting(
											"preferenceis_list_view",
											"0");
							if (selectedView.equals("1")) {
								BaseActivity.this.startSubordinateActivity(new Intent(BaseActivity.this, BabyBookListActivity.class));
							} else {
								BaseActivity.this.startSubordinateActivity(new Intent(BaseActivity.this, BabyBookGridActivity.class));
							}
						}
					}, null);
		}
		}
		// Reached by id 2006 and by any id not listed above.
		return null;
	}

	/**
	 * Resolves the file Uri of the media returned in the Intent, or falls
	 * back to a newly generated media name when the Intent carries no data.
	 * 
	 * @param data
	 * @return Uri
	 */
	public Uri pictureSnapRecorder(Intent data) {

		// Stays null when a video query returns no cursor or no row, or when the DATA column is
		// missing.
		Uri recoredUrl = null;

		if (data != null && data.getData() != null) {
			Uri contentUri = data.getData();
			String[] fileColumn = { MediaStore.Images.Media.DATA };

			// The image DATA column is queried first for every content URI; a video URI closes
			// that cursor and queries again for the video DATA column.
			Cursor cursor = getContentResolver().query(contentUri, fileColumn,
					null, null, null);
			if (contentUri.toString().contains(
					"content://media/external/video")) {

				if (cursor != null)
					cursor.close();

				String[] vidRecord;

				vidRecord = new String[] { MediaStore.Video.Media.DATA };

				Cursor vC = getContentResolver().query(contentUri, vidRecord, null,
						null, null);

				if (vC != null) {
					int fieldIndex = vC.getColumnIndex(vidRecord[0]);
					if (vC.moveToFirst() && fieldIndex >= 0) {
						String str = vC.getString(fieldIndex);
						recoredUrl = Uri.parse(str);
					}
					vC.close();
				} else
					recoredUrl = null;
			} else {
				if (cursor != null) {
					int fieldIndex = cursor.getColumnIndex(fileColumn[0]);
					if (cursor.moveToFirst() && fieldIndex >= 0) {
						String str = cursor.getString(fieldIndex);
						recoredUrl = Uri.parse(str);
					}

					cursor.close();
				}

				else {
					// With no cursor for a non-video URI, the URI's own path is used as a
					// fallback.
					recoredUrl = Uri.parse(contentUri.getPath());
				}
			}

		} else {			
			// With no intent or no data URI, a new name is taken from the media name factory.
			recoredUrl = Application.get().getMediaNameFactory()
					.getMediaNameAsUri();
		}

		return recoredUrl;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] requestPermissions, int[] grantResults) {

		super.onRequestPermissionsResult(requestCode, requestPermissions,
				grantResults);

		// The first result must be granted, and the second too when there is one; any results
		// after the second are not checked.
		if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED
				&& (grantResults.length > 1 ? (grantResults[1] == PackageManager.PERMISSION_GRANTED)
						: true)) {
			// Request code 1017 opens the app's photo-or-video chooser for this activity once the
			// permissions are granted.
			if (requestCode == 1017) {
				Application.get().onChoosePhotoOrVideoClick(
						this);
			}
		}
	}
}
