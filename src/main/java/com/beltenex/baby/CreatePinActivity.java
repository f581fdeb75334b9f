/*
 * Collects a four-digit PIN through four single-character fields, then either passes it to
 * ConfirmPinActivity or, in sign-in mode, checks it against the stored encrypted PIN. configureUI
 * reads the launch extras to choose the mode and wires the fields. afterTextChanged then moves
 * focus through requestFocus and calls createPin once the fourth field fills; createPin checks the
 * entry with validKey and builds it with getPin. Lifecycle methods and the back key keep the
 * pin_creation_skipped, pin_signin_skipped and proceed_with_pin settings in step with the screen.
 * The app-wide pin-visible flag is set in onCreate and cleared in onDestroy or after a correct
 * sign-in.
 */
package com.beltenex.baby;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.beltenex.baby.babyProfile.AddOrEditBabyProfileActivity;
import com.beltenex.baby.database.objects.Babies;
import com.beltenex.baby.registration.LoginActivity;
import com.beltenex.baby.settings.AccountSettingsActivity;
import com.beltenex.baby.utils.BabyUtils;
import com.beltenex.baby.utils.Settings;
import com.beltenex.baby.utils.Trace;
import com.beltenex.baby.views.CustomEditText;
import com.beltenex.core.KeyEventForDeleteListener;
import com.beltenex.core.SimpleCrypto;
import com.beltenex.core.Tracking;

import java.util.Hashtable;

public class CreatePinActivity extends BaseActivity implements TextWatcher, OnClickListener {

	private static final String TAG = "CreatePinActivity";
	/**
	 * The four digit fields, read in order by getPin and validKey; each is treated as one position
	 * of the PIN.
	 */
	private CustomEditText firstDigit, secondDigit, thirdDigit, fourthDigit;
	private static final int SHOW_REG_SUCCESS = 1;
	/**
	 * Never reassigned, so onActivityResult only reacts to results that come back with request
	 * code 0.
	 */
	private int requestCode = 0;
	private boolean isAppUpgrade;
	/**
	 * Set when launched with the Show Sign In extra. It switches createPin from forwarding the PIN
	 * to checking it, and it lets onResume set proceed_with_pin back to true.
	 */
	private boolean isSigningIn = false;
	/**
	 * Counts wrong PINs for this instance only; reaching 5 wipes the stored credentials and
	 * returns to the login screen.
	 */
	private int signInErrorCount = 0;
	private Button skipButton;
	private TextView mForgotPin;
	private boolean goToAccount = false;
	/**
	 * Set by the skip_metric extra to suppress the page beacon on the next onResume only; onResume
	 * resets it, so later resumes are tracked.
	 */
	private boolean skipMetric = false;
	/**
	 * Values sent in the page-tracking beacon that onResume builds, keyed as pageName and numbered
	 * props.
	 */
	private static final String PAGE_NAME = "site.example/app-bby-registration/pin-add-bby";
	private static final String SUPER_CENTER_NAME = "app-bby-registration" ;
	private static final String PACKAGE_TYPE = "registration-nosp";
	private static final String CONTENT_GROUP_CLASS = "web account";
	private static final String CONTENT_CLASS = "registration";

	// ------------------------------------------------------------------
	/**
	 * This is an overridden method. This method will be called when the
	 * Activity initializes.
	 * 
	 * @param savedInstanceState
	 *            : Saved bundle of data.
	 */
	// ------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_pin);
		Application.get().setPinVisible(true);
		configureUI();
	}

	@Override
	protected void onResume() {
		// Each resume clears both skip flags and resets proceed_with_pin to false before the
		// sign-in check below may set it back to true.
		Settings.singleton(this).deleteSetting("pin_creation_skipped");
		boolean isDeleted = Settings.singleton(this).deleteSetting(
				"pin_signin_skipped");
		Log.d(TAG, "isDeleted:" + isDeleted);
		Settings.singleton(this).saveSetting("proceed_with_pin", "false");
		super.onResume();
		if (!skipMetric) {
			Hashtable<String, String> beacon = new Hashtable<String, String>();
			beacon.put("pageName", PAGE_NAME);
			beacon.put("prop37", SUPER_CENTER_NAME);
			beacon.put("prop30", PACKAGE_TYPE);
			beacon.put("prop5", CONTENT_GROUP_CLASS);
			beacon.put("prop6", CONTENT_CLASS);
			Tracking.getInstance(this).OmnitureTrackingPage(beacon);
		} else {
			skipMetric = false;
		}
		
		// In sign-in mode, a resumed screen that is not finishing marks proceed_with_pin as true
		// again, overriding the false written above.
		if (isSigningIn && !isFinishing()) {
			Settings.singleton(this).saveSetting("proceed_with_pin", "true");
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		Trace.d(TAG, "Test CreatePin onStop::");
		// When the app has gone to the background while a PIN is stored, sign-in is recorded as
		// skipped. An empty stored PIN leaves the flag untouched.
		String pin = Settings.singleton(this).getSetting("pin", "");
		if (BabyUtils.isApplicationRunningInBackground(CreatePinActivity.this)
				&& !pin.trim().equals("")) {
			Settings.singleton(this).saveBoolean("pin_signin_skipped", true);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Trace.d(TAG, "Test CreatePin onDestroy::");
		Application.get().setPinVisible(false);
	}

	/**
	 * Finds which field changed by matching the focused field's text against s. A non-empty field
	 * among the first three moves focus on through requestFocus, and focus is cleared when no
	 * later field is empty. A non-empty fourth field triggers createPin.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		if (firstDigit.isFocused()
				&& s.toString().equalsIgnoreCase(
						firstDigit.getEditableText().toString())) {
			if (!firstDigit.getText().toString().trim().equals(""))
				if (!requestFocus(R.id.pinDigit2))
					firstDigit.clearFocus();
		} else if (secondDigit.isFocused()
				&& s.toString().equalsIgnoreCase(
						secondDigit.getEditableText().toString())) {
			if (!secondDigit.getText().toString().trim().equals(""))
				if (!requestFocus(R.id.pinDigit3))
					secondDigit.clearFocus();
		} else if (thirdDigit.isFocused()
				&& s.toString().equalsIgnoreCase(
						thirdDigit.getEditableText().toString())) {
			if (!thirdDigit.getText().toString().trim().equals(""))
				if (!requestFocus(R.id.pinDigit4))
					thirdDigit.clearFocus();
		} else if (fourthDigit.isFocused()
				&& s.toString().equalsIgnoreCase(
						fourthDigit.getEditableText().toString())) {
			if (!fourthDigit.getText().toString().trim().equals("")) {
				fourthDigit.clearFocus();
				createPin();
			}
		}

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	/**
	 * Extras are read before the fields are bound because they decide which labels and buttons are
	 * visible and whether isSigningIn is set.
	 */
	private void configureUI() {
		skipButton = (Button) findViewById(R.id.skip_button);
		skipButton.setOnClickListener(this);
		Bundle extra = getIntent().getExtras();
		if (extra != null) {
			isAppUpgrade = extra.getBoolean("EXTRA_IS_APP_UPGRADE");
			goToAccount = extra.getBoolean("com.beltenex.baby.settings.GO_TO_ACCOUNT");
			// The registration-success dialog is built by onCreateDialog; any exception from
			// showing it is only printed.
			if (extra.getBoolean("com.beltenex.baby.SHOW_REG_SUCCESS")) {
				try {
					showDialog(SHOW_REG_SUCCESS);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if(extra.getBoolean("skip_metric"))
				skipMetric = true;

			// Show Error is checked first, so when both extras are true the sign-in layout is
			// never set up.
			if (extra.getBoolean("Show Error")) {
				findViewById(R.id.pin_error_text).setVisibility(View.VISIBLE);
			} else if (extra.getBoolean("Show Sign In")) {
				isSigningIn = true;
				findViewById(R.id.login_fast_text).setVisibility(View.INVISIBLE);
				findViewById(R.id.sign_in_w_text).setVisibility(View.VISIBLE);
				skipButton.setVisibility(View.INVISIBLE);
				mForgotPin = (TextView) findViewById(R.id.pin_forgot_text);
				mForgotPin.setVisibility(View.VISIBLE);
				// The Forgot PIN text is appended with an underline across its whole length, and
				// its clicks go to onClick, which clears the saved credentials.
				SpannableString str = SpannableString.valueOf("Forgot PIN?");
				str.setSpan(new UnderlineSpan(), 0, str.length(),
						Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				mForgotPin.setOnClickListener(this);
				mForgotPin.append(str);
			}
		}
		firstDigit = (CustomEditText) findViewById(R.id.pinDigit1);
		// Every field swallows touches, so focus moves only through the text watcher, validKey and
		// the delete listeners.
		firstDigit.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Consume touch events so the digit can't be selected by tapping.
				return true;
			}
		});
		secondDigit = (CustomEditText) findViewById(R.id.pinDigit2);
		secondDigit.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Consume touch events so the digit can't be selected by tapping.
				return true;
			}

		});
		// When this field reports a delete key event, the previous digit is emptied and focused,
		// so deleting walks backward through the PIN.
		secondDigit
				.setKeyEventForDeleteListener(new KeyEventForDeleteListener() {
					@Override
					public void sendKeyEvent(KeyEvent key) {
						firstDigit.setText("");
						firstDigit.requestFocus();
					}
				});
		thirdDigit = (CustomEditText) findViewById(R.id.pinDigit3);
		thirdDigit.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Consume touch events so the digit can't be selected by tapping.
				return true;
			}

		});
		thirdDigit
				.setKeyEventForDeleteListener(new KeyEventForDeleteListener() {
					@Override
					public void sendKeyEvent(KeyEvent key) {
						secondDigit.setText("");
						secondDigit.requestFocus();
					}
				});
		fourthDigit = (CustomEditText) findViewById(R.id.pinDigit4);
		fourthDigit.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Consume touch events so the digit can't be selected by tapping.
				return true;
			}

		});
		fourthDigit
				.setKeyEventForDeleteListener(new KeyEventForDeleteListener() {
					@Override
					public void sendKeyEvent(KeyEvent key) {
						thirdDigit.setText("");
						thirdDigit.requestFocus();
					}
				});
		// The keyboard is asked to show on entry because the fields only take typed input.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		// Watchers are attached last, after all four fields are assigned, because afterTextChanged
		// reads every one of them.
		firstDigit.addTextChangedListener(this);
		secondDigit.addTextChangedListener(this);
		thirdDigit.addTextChangedListener(this);
		fourthDigit.addTextChangedListener(this);
	}

	/**
	 * Stops at once unless validKey finds all four fields filled. In sign-in mode the entry is
	 * compared, ignoring case, with the decrypted pin setting. Otherwise the PIN goes to
	 * ConfirmPinActivity as First Pin, along with the go-home, upgrade and account extras.
	 */
	private void createPin() {
		if (validKey()) {
			if (isSigningIn) {
				try {
					// Any exception during decryption, or in the steps after a match, lands in the
					// catch below and is only logged, leaving the screen as it is.
					String oldPin = SimpleCrypto.decrypt("PIN_CRYPTO_KEY_PLACEHOLDER",
							Settings.singleton(this).getSetting("pin", ""));

					if (getPin().equalsIgnoreCase(oldPin)) {
						Settings.singleton(this).saveSetting(
								"proceed_with_pin", "false");
						// With Show Home, the metrics override is saved and the shared beacon is
						// marked before a local message is posted.
						if (getIntent().getBooleanExtra("Show Home", false)) {

							Settings.singleton(this).saveSetting(
									"override_metrics_beacon", "true");
							Application.get().getmBeacon()
									.put("finishing_all_but_home", "true");
							Application.get().sendLocalMessage(
									Message.obtain(null, 14));
						}
						// A pending show_share flag is consumed once: the message is sent, then
						// the flag is reset to false.
						if (Boolean
								.parseBoolean(Settings.singleton(this)
										.getSetting("show_share", "false"))) {
							Application.get().sendLocalMessage(
									Message.obtain(null, 12));
							Settings.singleton(this).saveSetting("show_share",
									"false");
						}

						if (getIntent().getBooleanExtra("Show HomeScreen",
								false)) {
							// Return to explicit activity.
							String email = Settings.singleton(this)
									.getSetting("preference_user_email",
											"");
							int count = Babies.getBabyCountForUser(Application
									.get().getDatabaseManager(), email, null);
							// With no saved babies for the stored email, the user goes to the
							// profile editor and a logout broadcast is sent. Otherwise
							// EXTRA_GO_HOME decides between posting a local message and starting
							// MasterActivity.
							if (count == 0) {
								Intent intent = new Intent(this,
										AddOrEditBabyProfileActivity.class);
								intent.putExtra(
										"com.beltenex.baby.NO_SAVED_BABIES", true);
								startActivity(intent);
								BabyUtils.sendLogoutBroadcast(this);
								finish();
							} else {
								if (getIntent().getBooleanExtra(
										"com.beltenex.baby.EXTRA_GO_HOME", false))
									Application.get().sendLocalMessage(
											Message.obtain(null, 14));
								else {
									startActivity(new Intent(this,
											MasterActivity.class));
									finish();
								}
							}

							Trace.d(TAG,
									"Launching Home Screen From PinScreenActivity");
						}

						Application.get().setPinVisible(false);

						setResult(RESULT_OK);

						// The keyboard is hidden before finishing; if hiding fails, the exception
						// is printed and the finish still happens.
						try {
							((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
									.hideSoftInputFromWindow(
											fourthDigit.getWindowToken(), 0);
						} catch (Exception exception) {
							exception.printStackTrace();
						}
						finish();
					} else {
						// For example, the fifth wrong PIN in this instance calls
						// clearCacheAndShowSignInPage, while the first four show the error texts
						// and empty the fields for another try.
						signInErrorCount++;
						if (signInErrorCount == 5) {
							// clear all cache and go back to Sign in
							clearCacheAndShowSignInPage();
						} else {
							findViewById(R.id.signin_w_pin_error_text)
									.setVisibility(View.VISIBLE);
							findViewById(R.id.try_again_text).setVisibility(
									View.VISIBLE);
							findViewById(R.id.sign_in_w_text).setVisibility(
									View.GONE);
							clearPin();
						}
					}
				} catch (Exception ex) {
					Log.e(TAG, "Failed to decrypt old pin");
				}
			} else {
				Intent intent = new Intent(this, ConfirmPinActivity.class)
						.putExtra("First Pin", getPin())
						.putExtra(
								"com.beltenex.baby.EXTRA_GO_HOME",
								getIntent().getBooleanExtra(
										"com.beltenex.baby.EXTRA_GO_HOME", false))
						.putExtra("EXTRA_IS_APP_UPGRADE", isAppUpgrade);
				if (goToAccount)
					intent.putExtra("com.beltenex.baby.settings.GO_TO_ACCOUNT", true);
				startActivity(intent);
				finish();
			}
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Backing out while a PIN is stored marks sign-in as skipped and broadcasts logout. The
		// key still goes on to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			String pin = Settings.singleton(this).getSetting("pin", "");
			if (!pin.trim().equals("")) {
				Settings.singleton(this).saveBoolean("pin_signin_skipped", true);
				BabyUtils.sendLogoutBroadcast(this);
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Checks the fields in order and focuses the first empty one, returning false. For example,
	 * with digits 1 and 2 filled and 3 empty, focus lands on the third and createPin stops.
	 */
	private boolean validKey() {
		if (firstDigit.getText().toString().trim().equals("")) {
			firstDigit.requestFocus();
			return false;
		}
		if (secondDigit.getText().toString().trim().equals("")) {

			secondDigit.requestFocus();
			return false;
		}
		if (thirdDigit.getText().toString().trim().equals("")) {

			thirdDigit.requestFocus();
			return false;
		}
		if (fourthDigit.getText().toString().trim().equals("")) {

			fourthDigit.requestFocus();
			return false;
		}
		return true;
	}

	private boolean requestFocus(int id) {
		// Moves focus to the next empty digit, starting at the given one.
		switch (id) {
		// Cases fall through: starting at pinDigit2 with the second field filled, the third is
		// checked and then the fourth. False means every later field is filled or the id is not a
		// digit field.
		case R.id.pinDigit1:
		case R.id.pinDigit2:
			if (secondDigit.getText().toString().trim().equals("")) {
				secondDigit.requestFocus();
				return true;
			}
		case R.id.pinDigit3:
			if (thirdDigit.getText().toString().trim().equals("")) {
				thirdDigit.requestFocus();
				return true;
			}
		case R.id.pinDigit4:
			if (fourthDigit.getText().toString().trim().equals("")) {
				fourthDigit.requestFocus();
				return true;
			}
			return false;
		default:
			return false;
		}
	}

	/**
	 * Concatenates the raw, untrimmed text of the four fields in order.
	 */
	private String getPin() {
		StringBuilder builder = new StringBuilder();
		builder.append(firstDigit.getText().toString());
		builder.append(secondDigit.getText().toString());
		builder.append(thirdDigit.getText().toString());
		builder.append(fourthDigit.getText().toString());
		return builder.toString();
	}

	/**
	 * Empties from last to first. Each setText fires afterTextChanged, which acts only on a
	 * non-empty focused field.
	 */
	private void clearPin() {
		fourthDigit.setText("");
		thirdDigit.setText("");
		secondDigit.setText("");
		firstDigit.setText("");
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The base class gets the first chance to build the dialog. Only SHOW_REG_SUCCESS is built
		// here; any other id returns whatever the base returned.
		Dialog dialog = super.onCreateDialog(id);
		if (dialog == null) {
			switch (id) {
			case SHOW_REG_SUCCESS:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Your ExampleHealth Account has been Created!");
				builder.setMessage("The next step, \"Create PIN\" is optional but recommended for signing in fast. Tap Skip to move on to the app.");
				builder.setNeutralButton("OK",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				dialog = builder.create();
				break;
			}

		}
		return dialog;
	}

	@Override
	public void onClick(View v) {
		// Skip stores pin_creation_skipped and goes to account settings when opened from there.
		// Otherwise it opens the profile editor if the user has no babies, or MasterActivity if
		// they do.
		if (skipButton.equals(v)) {
			Settings.singleton(this).saveBoolean("pin_creation_skipped", true);
			if (goToAccount) {
				startActivity(new Intent(this, AccountSettingsActivity.class));
			} else {
				String email = Settings.singleton(this).getSetting("preference_user_email",
						"");
				int count = Babies.getBabyCountForUser(Application
						.get().getDatabaseManager(), email, null);
				if (count == 0) {
					Intent intent = new Intent(this,
							AddOrEditBabyProfileActivity.class);
					intent.putExtra("com.beltenex.baby.NO_SAVED_BABIES", true);
					startActivity(intent);
				} else {
					startActivity(new Intent(this, MasterActivity.class));
				}
			}
			finish();
		} else if (mForgotPin.equals(v)) {
			clearCacheAndShowSignInPage();
		}
	}

	/**
	 * Wipes the stored PIN, login state, email, password, cookies and upgrade flag, and posts a
	 * local message. It then starts LoginActivity with Pin Reset in a new task, clearing the
	 * existing one.
	 */
	private void clearCacheAndShowSignInPage() {
		Settings.singleton(this).saveSetting("pin", "");
		Settings.singleton(this).saveSetting("proceed_with_pin", "false");
		Settings.singleton(this).saveSetting("preference_logged_in_status",
				"false");
		Settings.singleton(this).saveSetting("preference_user_email", "");
		Settings.singleton(this).saveSetting("preference_user_password", "");
		Settings.singleton(this).saveSetting("auth_cookies", "");
		Settings.singleton(this).saveSetting("preference_app_upgrade", "false");
		Settings.singleton(this).saveSetting(
				"com.beltenex.baby.EXTRA_PIN_SHOWING_SO_SHOW_LOCAL_URL_LATER",
				null);
		Intent i = new Intent(this, LoginActivity.class);
		i.putExtra("Pin Reset", true);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		Application.get().sendLocalMessage(
				Message.obtain(null, 15));
		startActivity(i);
	}

	/**
	 * Called by the handler for the unknown-error message. Cancel only closes the dialog; Contact
	 * Us opens a support page through an ACTION_VIEW intent.
	 */
	private void displayErrorMessage() {

		AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);

		alt_bld.setTitle("Sign In Error");

		alt_bld.setPositiveButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

					}
				});
		alt_bld.setNegativeButton("Contact Us",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Uri uri = Uri
								.parse("https://help.example/ics/support/default.asp?deptID=18003");
						startActivity(new Intent(Intent.ACTION_VIEW, uri));
					}
				});

		AlertDialog alert = alt_bld.create();
		alert.show();
	}

	
	@Override
	protected void onActivityResult(int arg0, int arg1, Intent arg2) {
		// Because requestCode stays 0, a RESULT_OK for request 0 is passed up and closes this
		// screen; other results are ignored.
		if (arg0 == requestCode) {
			if (arg1 == RESULT_OK) {
				setResult(RESULT_OK);
				finish();
			}
		}
	}
	
	/**
	 * Each case skips its dialog once the activity is finishing, so no dialog is attached to a
	 * closing window.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case R.id.SHOW_NETWORK_ERROR_DIALOG:
				if(!isFinishing())
					showDialog(R.id.SHOW_NETWORK_ERROR_DIALOG);
				break;
			case R.id.UNKNOWN_ERROR_CODE:
				if (!isFinishing()) {
					displayErrorMessage();
				}
				break;
			}

		}
	};

}
