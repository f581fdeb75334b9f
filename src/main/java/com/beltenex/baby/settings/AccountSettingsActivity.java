/*
 * Shows and edits the account settings screen: photo backup opt-in, Wi-Fi-only upload, saving
 * photos to the gallery, breastfeeding, and creating or resetting a PIN. Each toggle reads its
 * starting state from Settings or the Account record, writes changes back and sends a tracking
 * event. The backup toggle shows a spinner while the account is missing; a receiver registered in
 * onResume and removed in onPause hides the spinner and reloads the toggle when the
 * "action_defaulted_to_yes" broadcast arrives. setSelector and getSelectorValue are the shared way
 * every toggle is set and read.
 */
package com.beltenex.baby.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.beltenex.baby.Application;
import com.beltenex.baby.CreatePinActivity;
import com.beltenex.baby.R;
import com.beltenex.baby.database.objects.Account;
import com.beltenex.baby.photo.OptIn;
import com.beltenex.baby.registration.BaseStylingRegistrationActivity;
import com.beltenex.baby.utils.BabyUtils;
import com.beltenex.baby.utils.Settings;
import com.beltenex.core.Tracking;

import java.util.Hashtable;

public class AccountSettingsActivity extends BaseStylingRegistrationActivity {

	/**
	 * Dialog id passed to showDialog in onCreatePinClicked and matched in onCreateDialog.
	 */
	private static final int RESET_PIN = 1;
	private static final String mSuperCenterName = "app-bby-set";
	private static final String mPageName = "beltenex.com/app-bby-set/account";

	/**
	 * Set in onCreate and used for both Account lookups, in configureBackupPhotos and in the
	 * receiver.
	 */
	private String currentUserServerId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.accountsettings_layout);

		// This must run before configureBackupPhotos, which looks up the account with it.
		currentUserServerId = BabyUtils.getServerId(this);

		configureHeader();
		configureBackupPhotos();
		configureSyncWifi();

        configureSaveToPhotoLibrary();

        configureBreastFeeding();

		// When every baby of the current user comes from collaboration, the photo backup row and
		// its divider are hidden.
		if (BabyUtils.areAllCurrentUserBabiesFromCollaboration(this)){
			AccountSettingsActivity.this.findViewById(R.id.accountsettings_layout_photobackup_root).setVisibility(View.GONE);
			AccountSettingsActivity.this.findViewById(R.id.accountsettings_layout_photobackup_divider).setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("pageName",  mPageName);
		params.put("prop37", mSuperCenterName);
		Tracking.getInstance(this).OmnitureTrackingPage(params);

		// A non-empty stored PIN switches the row title to the reset text; it is rechecked on each
		// resume so a PIN created in CreatePinActivity shows on return.
		if (!Settings.singleton(AccountSettingsActivity.this).getSetting("pin", "")
				.equalsIgnoreCase(""))
			((TextView) findViewById(R.id.accountsettings_layout_pin_title)).setText(getResources().getString(R.string.acct_reset_pin));

		//register receiver
		IntentFilter filter = new IntentFilter();
		filter.addAction("action_defaulted_to_yes");
		// From API 33 on, the receiver is registered as not exported, so only broadcasts from
		// inside the app reach it.
		if(Build.VERSION.SDK_INT>=33) {
			registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
		}
		else{
			registerReceiver(receiver, filter);
		}

	}

	/* Clean up our receiver */
	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the registration in onResume; since each resume registers again, each pause
		// must unregister.
		unregisterReceiver(receiver);
	}

	private void configureSyncWifi() {
		setSelector(R.id.accountsettings_layout_wifi_toggle, 
				Settings.singleton(AccountSettingsActivity.this).getBoolean("preference_upload_wifi_only", false));
		// The switch itself ignores taps, so a tap anywhere on the row goes through the root
		// listener below.
		onlyRootHandlesClickNotButton(findViewById(R.id.accountsettings_layout_wifi_toggle));
		findViewById(R.id.accountsettings_layout_wifi_root).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				boolean value;

				// The new value is the inverse of the switch's current state; it is saved before
				// the switch is updated.
				value = !getSelectorValue(R.id.accountsettings_layout_wifi_toggle);

				Settings.singleton(AccountSettingsActivity.this).saveBoolean("preference_upload_wifi_only", value);
				setSelector(R.id.accountsettings_layout_wifi_toggle, value);

				AccountSettingsActivity.this.sendBroadcast(new Intent("ACTION_DID_CHANGE_WIFI_ONLY"));

				final Hashtable<String, String> params = new Hashtable<String, String>();
				// The flag is appended as a digit, giving for example "…_bby-accnt_wfionly1" when
				// Wi-Fi-only is turned on.
				params.put("prop20", mPageName + "_bby-accnt_wfionly" + (value ? '1' : '0'));
				Tracking.getInstance(AccountSettingsActivity.this).OmnitureTrackingAdHoc(params);
			}
		});
	}

	/**
	 * Shared by the photo-save and breastfeeding checkboxes; any id other than checkbox_photo_save
	 * is treated as the breastfeeding one for both tracking and the saved preference key.
	 */
	public CompoundButton.OnCheckedChangeListener mOnCheckChangedListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

			final Hashtable<String, String> params = new Hashtable<String, String>();
			if (buttonView.getId() == R.id.checkbox_photo_save) {
				if (isChecked) {
					params.put("prop20", mPageName + "_bby-accnt_apht1");
				} else {
					params.put("prop20", mPageName + "_bby-accnt_apht0");
				}
			} else {
				if (isChecked) {
					params.put("prop20", mPageName + "_bby-accnt_brfd1");
				} else {
					params.put("prop20", mPageName + "_bby-accnt_brfd0");
				}
			}
			Tracking.getInstance(AccountSettingsActivity.this).OmnitureTrackingAdHoc(params);

			// commit writes the preference synchronously on this thread.
			Settings.singleton(AccountSettingsActivity.this).getEditor().putBoolean(buttonView.getId() == R.id.checkbox_photo_save ?
					"pref_photo_gallery" : "pref_breastfeed", isChecked).commit();
		}
	};

	private void configureSaveToPhotoLibrary() {

		// Defaults to true when never saved; setSelector runs before the listener is attached, so
		// loading the start state neither saves nor tracks anything.
		boolean value = Settings.singleton(AccountSettingsActivity.this).getPreferences().getBoolean("pref_photo_gallery", true);
		setSelector(R.id.checkbox_photo_save, value);

		View v = findViewById(R.id.checkbox_photo_save);
		if (v instanceof CompoundButton) {
			CompoundButton cb = (CompoundButton) v;
			cb.setOnCheckedChangeListener(mOnCheckChangedListener);
		}
	}

    private void configureBreastFeeding() {

        boolean value = Settings.singleton(AccountSettingsActivity.this).getPreferences().getBoolean("pref_breastfeed", true);
        setSelector(R.id.checkbox_breastfeed, value);

        View v = findViewById(R.id.checkbox_breastfeed);
        if (v instanceof CompoundButton) {
            CompoundButton cb = (CompoundButton) v;
            cb.setOnCheckedChangeListener(mOnCheckChangedListener);
        }
    }

	private void configureBackupPhotos(){

		onlyRootHandlesClickNotButton(findViewById(R.id.accountsettings_layout_photo_backup));

		View psv = findViewById(R.id.accountsettings_layout_photobackup_root);
		psv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Taps are ignored while the loading spinner shows, since the account state is not
				// known yet.
				if (v.findViewById(R.id.accountsettings_backup_loading).getVisibility() == View.VISIBLE) {
					return;
				}

				// Turning backup off asks for confirmation first, and the switch only goes off in
				// that dialog's positive callback; turning it on takes effect at once through
				// OptIn.changeOptIn.
				if (getSelectorValue(R.id.accountsettings_layout_photo_backup)) {
                    Hashtable paramsPop0 = new Hashtable<String, String>();
					paramsPop0.put("prop20", Application.get().getLastPageViewed() + "_bby-accnt_popt0");
					Tracking.getInstance(AccountSettingsActivity.this).OmnitureTrackingAdHoc(paramsPop0);

					OptIn.showDisableConfirmation(AccountSettingsActivity.this, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							setSelector(R.id.accountsettings_layout_photo_backup, false);
						}
					}, null);
				} else {
					Hashtable paramsPop1 = new Hashtable<String, String>();
					paramsPop1.put("prop20", Application.get().getLastPageViewed() + "_bby-accnt_popt1");
					Tracking.getInstance(AccountSettingsActivity.this).OmnitureTrackingAdHoc(paramsPop1);

					setSelector(R.id.accountsettings_layout_photo_backup, true);
					OptIn.changeOptIn(AccountSettingsActivity.this, true);
				}

			}
		});

		Account a = Account.findOneWithUserId(Application.get().getDatabaseManager(), currentUserServerId);
		// With no account stored yet, the switch is hidden behind the spinner until the receiver
		// reloads it.
		if (null!=a)
			setSelector(R.id.accountsettings_layout_photo_backup, a.getPhotoOptInBool());
		else { // account not available yet, show loading
			psv.findViewById(R.id.accountsettings_backup_loading).setVisibility(View.VISIBLE);
			psv.findViewById(R.id.accountsettings_layout_photo_backup).setVisibility(View.INVISIBLE);
		}
	}

	private void onlyRootHandlesClickNotButton(View cb) {
		if (cb instanceof CompoundButton) {
			cb.setClickable(false);
		}
	}

	private void configureHeader() {
		TextView titleView = (TextView)findViewById(R.id.baby_header_view_header_title);
		titleView.setText("Account");
		findViewById(R.id.baby_header_view_leftbutton).setVisibility(View.GONE);
		findViewById(R.id.baby_header_view_rightbutton).setVisibility(View.GONE);
		View mainLayout = findViewById(R.id.accountsettings_layout_header);
		Application.get().setHeaderColor(mainLayout);
	}

	/**
	 * On API 14 and up only a SwitchCompat is updated, below that only a CheckBox; any other view,
	 * or a missing one, is left alone.
	 */
	private void setSelector(int resId, boolean value) {

		View v = findViewById(resId);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (v instanceof SwitchCompat) {
				((SwitchCompat)v).setChecked(value);
			}
		} else {
			if (v instanceof CheckBox) {
				((CheckBox)v).setChecked(value);
			}
		}

	}

	/**
	 * Returns false when the view is missing or not a CompoundButton.
	 */
	private boolean getSelectorValue(int resId) {
		View v = findViewById(resId);
		if (v instanceof CompoundButton) {
			return ((CompoundButton)v).isChecked();
		}
		return false;
	}

	/**
	 * Flipping the checkbox fires mOnCheckChangedListener, which saves the preference and sends
	 * the tracking event.
	 */
	public void onSavePhotoClick(View view) {
		setSelector(R.id.checkbox_photo_save, !getSelectorValue(R.id.checkbox_photo_save));
	}

	public void onBreastFeedClick(View view) {
		setSelector(R.id.checkbox_breastfeed, !getSelectorValue(R.id.checkbox_breastfeed));
	}

	public void onCreatePinClicked(View v) {

		// A stored non-empty PIN opens the reset dialog; otherwise the user is sent to
		// CreatePinActivity with the extra that returns them to this account screen.
		if (!Settings.singleton(AccountSettingsActivity.this).getSetting("pin", "")
				.equalsIgnoreCase("")) {
			// reset pin
			try {
				// Exceptions from showing the dialog are printed and otherwise ignored, so the tap
				// has no effect.
				showDialog(RESET_PIN);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// create pin
			Application.get().getmBeacon().put("prop20", "beltenex.com/app-bby-set/account_bby-accnt_pin");
			Intent i = new Intent(AccountSettingsActivity.this, CreatePinActivity.class);
			i.putExtra("com.beltenex.baby.settings.GO_TO_ACCOUNT", true);
			startSubordinateActivity(i);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Only RESET_PIN builds a dialog; any other id returns null.
		switch (id) {
		case RESET_PIN:
			final DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					Hashtable<String, String> params = new Hashtable<String, String>();
					params.put("prop20", mPageName + "_bby-accnt_rpin");
					Tracking.getInstance(AccountSettingsActivity.this).OmnitureTrackingAdHoc(params);
					dialog.dismiss();
					// An empty PIN is what onResume and onCreatePinClicked read as "no PIN", so
					// clearing it here also switches the row back to create mode.
					Settings.singleton(AccountSettingsActivity.this).saveSetting("pin", "");
					((TextView) findViewById(R.id.accountsettings_layout_pin_title)).setText(getResources().getString(R.string.acct_create_pin));
				}
			};

			final DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			};

			AlertDialog.Builder builder;
			builder = new AlertDialog.Builder(AccountSettingsActivity.this);
			builder.setTitle("Reset PIN?");
			builder.setPositiveButton("Reset", positiveListener);
			builder.setNegativeButton("Cancel", negativeListener);
			return builder.create();
		default:
			break;
		}
		return null;
	}

	private HideSpinnerAndEnableView receiver = new HideSpinnerAndEnableView();

	/* Refreshes the photo backup toggle and hides the loading spinner */
	private class HideSpinnerAndEnableView extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Account a = Account.findOneWithUserId(Application.get().getDatabaseManager(), currentUserServerId);
			if (null!=a) {
				setSelector(R.id.accountsettings_layout_photo_backup, a.getPhotoOptInBool());
			}
			findViewById(R.id.accountsettings_backup_loading).setVisibility(View.INVISIBLE);
			findViewById(R.id.accountsettings_layout_photo_backup).setVisibility(View.VISIBLE);
			return;
		}
	}
}
