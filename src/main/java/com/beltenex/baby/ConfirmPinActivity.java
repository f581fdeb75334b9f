/*
 * Runs the second step of creating a four-digit PIN: the user types the PIN again, one digit per
 * box, and it is compared with the PIN passed in from the first step. A shared TextWatcher moves
 * focus from box to box as digits arrive, and a delete key on a later box clears the box before
 * it. Filling the fourth box triggers the check. On a match, the PIN is saved encrypted and a
 * success dialog routes the user onward. On a mismatch, the user goes back to the creation screen
 * with an error flag.
 */
package com.beltenex.baby;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.beltenex.baby.babyProfile.AddOrEditBabyProfileActivity;
import com.beltenex.baby.database.objects.Babies;
import com.beltenex.baby.settings.AccountSettingsActivity;
import com.beltenex.baby.utils.Settings;
import com.beltenex.baby.views.CustomEditText;
import com.beltenex.core.KeyEventForDeleteListener;
import com.beltenex.core.SimpleCrypto;
import com.beltenex.core.Tracking;

import java.util.Hashtable;

public class ConfirmPinActivity extends BaseActivity implements TextWatcher, android.view.View.OnClickListener
{

	/**
	 * An instance constant, but it counts as a compile-time constant because it is final and set
	 * from a literal, so it can serve as a case label in onCreateDialog.
	 */
	public final int PIN_SUCCESS = 1;
	private CustomEditText firstDigit;
	private CustomEditText secondDigit;
	private CustomEditText thirdDigit;
	private CustomEditText fourthDigit;
	/**
	 * PIN entered on the previous screen, read from the "First Pin" extra; it may be null if that
	 * extra is absent, and confirmPin then treats the entry as a mismatch.
	 */
	private String firstPin = "";
	private boolean goToAccount;
	private boolean isAppUpgrade;
	private Button skipButton;


	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_pin);

		skipButton = (Button)findViewById( R.id.skip_button );
		skipButton.setOnClickListener(this);

		Bundle extras = getIntent().getExtras();
		isAppUpgrade = extras.getBoolean( "EXTRA_IS_APP_UPGRADE");
		goToAccount = extras.getBoolean("com.beltenex.baby.settings.GO_TO_ACCOUNT");

		// No null check here; the null case is handled later in confirmPin.
		firstPin = extras.getString("First Pin");

		/*
		 * Disabling touch screen
		 */
		firstDigit = (CustomEditText) findViewById(R.id.pinDigit1);
		// Each digit box consumes every touch, so the user cannot tap between boxes; focus moves
		// only through the code in this class.
		firstDigit.setOnTouchListener(new View.OnTouchListener()
		{

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				return true;
			}
		});

		secondDigit = (CustomEditText) findViewById(R.id.pinDigit2);
		secondDigit.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				return true;
			}
		});

		// Backspace on a box clears the previous box and moves focus back to it. For example,
		// deleting on the third box empties the second box and focuses it.
		secondDigit.setKeyEventForDeleteListener(new KeyEventForDeleteListener()
		{
			@Override
			public void sendKeyEvent(KeyEvent event)
			{
				firstDigit.setText("");
				firstDigit.requestFocus();
			}
		});
		thirdDigit = (CustomEditText) findViewById(R.id.pinDigit3);
		thirdDigit.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				return true;
			}
		});

		thirdDigit.setKeyEventForDeleteListener(new KeyEventForDeleteListener()
		{
			@Override
			public void sendKeyEvent(KeyEvent event)
			{
				secondDigit.setText("");
				secondDigit.requestFocus();
			}
		});
		fourthDigit = (CustomEditText) findViewById(R.id.pinDigit4);
		fourthDigit.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				return true;
			}
		});

		fourthDigit.setKeyEventForDeleteListener(new KeyEventForDeleteListener()
		{
			@Override
			public void sendKeyEvent(KeyEvent event)
			{
				thirdDigit.setText("");
				thirdDigit.requestFocus();
			}
		});

		//to show the soft keypad
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		// One watcher serves all four boxes; afterTextChanged works out which box changed from
		// focus and content.
		firstDigit.addTextChangedListener(this);
		secondDigit.addTextChangedListener(this);
		thirdDigit.addTextChangedListener(this);
		fourthDigit.addTextChangedListener(this);

		// run after firstDigit has been laid out
		firstDigit.post(new Runnable()
		{
			@Override
			public void run()
			{
				// send a simulated tap to firstDigit
				final int[] position = new int[2];
				firstDigit.getLocationOnScreen(position);
				long downTime = SystemClock.uptimeMillis();
				long upTime = downTime;
				final MotionEvent evtDown = MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, position[0] + 10, position[1] + 10, 0);
				final MotionEvent evtUp = MotionEvent.obtain(downTime, upTime + 250, MotionEvent.ACTION_UP, position[0] + 10, position[1] + 10, 0);
				firstDigit.dispatchTouchEvent(evtDown);

				// dispatch the ACTION_UP event 250 milliseconds later
				firstDigit.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						firstDigit.dispatchTouchEvent(evtUp);
					}
				}, 250);
			}
		});

		setUpView();
		firstDigit.requestFocus();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Paired with onResume to keep the application-wide active flag in step with this screen's
		// visibility.
		Application.get().setIsAppActive(false);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Clears any earlier skip record each time this screen is shown; onClick sets it again if
		// the user skips.
		Settings.singleton(this).deleteSetting( "pin_creation_skipped");
		Application.get().setIsAppActive(true);

		Hashtable<String, String> omnitureParams = new Hashtable<String, String>();
		omnitureParams.put("pageName", "babyapp.example/app-bby-registration/pin-add-confirm-bby");
		omnitureParams.put("prop37", "app-bby-registration");
		omnitureParams.put("prop30", "registration-nosp");
		omnitureParams.put("prop5", "web account");
		omnitureParams.put("prop6", "registration");
		omnitureParams.put("prop20", "babyapp.example/app-bby-registration/pin-add-confirm-bby_reg-pin_bby");
		Tracking.getInstance(this).OmnitureTrackingPage(omnitureParams);
	}

	/**
	 * Switches the shared PIN layout to its confirm wording by showing the confirm text and hiding
	 * the entry and fast-login texts.
	 */
	private void setUpView()
	{
		findViewById(R.id.confirm_pin_text).setVisibility(View.VISIBLE);
		findViewById(R.id.enter_pin_text).setVisibility(View.GONE);
		findViewById(R.id.login_fast_text).setVisibility(View.GONE);
	}

	/**
	 * The cases fall through on purpose: starting from the given box, each later box is checked in
	 * order, and the first empty one gets focus. Returns false when every later box is filled.
	 * Calling it with pinDigit1 behaves the same as pinDigit2, because no case checks the first
	 * box.
	 */
	private boolean requestFocus(int id)
	{
		switch (id)
		{
			case R.id.pinDigit1:
			case R.id.pinDigit2:
				if (secondDigit.getText().toString().trim().equals(""))
				{
					secondDigit.requestFocus();
					return true;
				}

			case R.id.pinDigit3:
				if (thirdDigit.getText().toString().trim().equals(""))
				{
					thirdDigit.requestFocus();
					return true;
				}

			case R.id.pinDigit4:
				if (fourthDigit.getText().toString().trim().equals(""))
				{
					fourthDigit.requestFocus();
					return true;
				}

			default:
				return false;
		}
	}

	/**
	 * Focuses the first empty box, searching from the first to the fourth, and returns false. It
	 * returns true only when all four boxes hold non-blank text.
	 */
	private boolean validKey()
	{
		if (firstDigit.getText().toString().trim().equals(""))
		{
			firstDigit.requestFocus();
			return false;
		}
		else if (secondDigit.getText().toString().trim().equals(""))
		{
			secondDigit.requestFocus();
			return false;
		}
		else if (thirdDigit.getText().toString().trim().equals(""))
		{
			thirdDigit.requestFocus();
			return false;
		}
		else if (fourthDigit.getText().toString().trim().equals(""))
		{
			fourthDigit.requestFocus();
			return false;
		}
		else
			return true;

	}

	public void afterTextChanged(Editable editable)
	{
		// The content comparison makes sure the Editable passed in belongs to the focused box
		// before any focus is moved.
		if (firstDigit.isFocused() && editable.toString().equalsIgnoreCase(firstDigit.getEditableText().toString()))
		{
			if (!firstDigit.getText().toString().trim().equals(""))
			{
				// If no later box is empty, focus is dropped from this box rather than moved.
				if (!requestFocus(R.id.pinDigit2))
					firstDigit.clearFocus();
			}

		}
		else if (secondDigit.isFocused() && editable.toString().equalsIgnoreCase(secondDigit.getEditableText().toString()))
		{
			if (!secondDigit.getText().toString().trim().equals(""))
			{
				if (!requestFocus(R.id.pinDigit3))
					secondDigit.clearFocus();
			}
		}
		else if (thirdDigit.isFocused() && editable.toString().equalsIgnoreCase(thirdDigit.getEditableText().toString()))
		{
			if (!thirdDigit.getText().toString().trim().equals(""))
			{
				if (!requestFocus(R.id.pinDigit4))
					thirdDigit.clearFocus();
			}
		}
		else if (fourthDigit.isFocused() && editable.toString().equalsIgnoreCase(fourthDigit.getEditableText().toString()))
		{
			if (!fourthDigit.getText().toString().trim().equals(""))
			{
				fourthDigit.clearFocus();
				// Focus is cleared before the check so that no box keeps focus while the dialog
				// shows or the activity changes.
				confirmPin();// Verify pin
			}
		}
	}

	private void confirmPin()
	{
		Hashtable<String, String> omnitureParams = new Hashtable<String, String>();
		omnitureParams.put("prop20", "babyapp.example/app-bby-registration/pin-add-bby_reg-pin-cnfrm_bby");
		Tracking.getInstance(this).OmnitureTrackingAdHoc(omnitureParams);

		// Guards against a blank box. If validKey fails, it focuses that box and nothing is saved.
		if (validKey())
		{
			try
			{

				// Sets the preference that it is created pin
				if (firstPin != null && getPin().equalsIgnoreCase(firstPin))
				{
					Settings.singleton(this).saveSetting("PinCreated", "true");

					// Only the encrypted form is stored under "pin"; "PinCreated" records that
					// creation finished.
					String encrypted = SimpleCrypto.encrypt("PIN_CRYPTO_KEY_PLACEHOLDER", firstPin);
					Settings.singleton(this).saveSetting("pin", encrypted);

					try
					{
						showDialog(PIN_SUCCESS);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				else
				{

					Intent i = new Intent(this, CreatePinActivity.class);
					i.putExtra("Show Error", true);
					i.putExtra("skip_metric", true);

					if (goToAccount)
					{
						i.putExtra("com.beltenex.baby.settings.GO_TO_ACCOUNT", true);
					}
					// Forwards any pending result request to CreatePinActivity, so whatever
					// started this flow receives the result from that screen instead.
					i.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
					startActivity(i);
					finish();
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	/**
	 * @return Pin
	 */
	private String getPin()
	{
		return firstDigit.getText().toString() + secondDigit.getText().toString() + thirdDigit.getText().toString() + fourthDigit.getText().toString();
	}

	/**
	 * Creates the dialog telling the user that the PIN has been created.
	 *
	 * @param id
	 *            dialog id.
	 * @return dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// check first in the base class for common dialogs
		Dialog dialog = super.onCreateDialog(id);

		if (dialog != null)
			return dialog;

		switch (id)
		{
			case PIN_SUCCESS:
			{
				Hashtable<String, String> omnitureParams = new Hashtable<String, String>();
				omnitureParams.put("prop20", "babyapp.example/app-bby-registration/pin-add-bby_reg-pin-cnfrm_bby");
				Tracking.getInstance(this).OmnitureTrackingAdHoc(omnitureParams);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Success");
				builder.setMessage("Your PIN  has been Created!");
				// Not cancelable, so the user can leave only through OK, which carries out the
				// routing.
				builder.setCancelable(false);
				builder.setNeutralButton("OK", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();

						if (goToAccount)
						{
							startActivity(new Intent(ConfirmPinActivity.this, AccountSettingsActivity.class));
							finish();
						}
						else
						{
							String email = Settings.singleton(ConfirmPinActivity.this).getSetting("preference_user_email", "");
							int babyCount = Babies.getBabyCountForUser(Application.get().getDatabaseManager(), email, null);

							// With no babies stored for the saved email, an initial server sync
							// starts behind a progress dialog. This branch does not finish the
							// activity.
							if (babyCount == 0)
							{
								// Show a progress dialog and start the initial server sync
								Application.get().showProgress(ConfirmPinActivity.this, null, "Loading...");
								StartupManager.startInitialServerSync(ConfirmPinActivity.this, isAppUpgrade, email, true);
							}
							else
							{
								// With EXTRA_GO_HOME set, the activity sends a local message
								// instead of opening MasterActivity, and stays open.
								if( getIntent().getBooleanExtra("com.beltenex.baby.EXTRA_GO_HOME", false) )
								{
									Application.get().sendLocalMessage(Message.obtain(null, 14));
								}
								else
								{
									startActivity(new Intent(ConfirmPinActivity.this, MasterActivity.class));
									finish();
								}
							}
						}
					}
				});

				return builder.create();
			}
		}

		return null;
	}

	@Override
	public void onClick(View v)
	{
		if(skipButton.equals(v))
		{
			// Stays set until this screen's onResume runs again and deletes it.
			Settings.singleton(this).saveBoolean("pin_creation_skipped", true);

			if( goToAccount )
			{
				startActivity(new Intent(ConfirmPinActivity.this, AccountSettingsActivity.class) );
			}
			else
			{
				String email = Settings.singleton(ConfirmPinActivity.this).getSetting("preference_user_email", "");
				int babyCount = Babies.getBabyCountForUser(Application.get().getDatabaseManager(), email, null);

				// When the user has no babies, the skip path opens baby profile creation, whereas
				// the success path starts a server sync.
				if (babyCount == 0)
				{
					Intent intent = new Intent(ConfirmPinActivity.this, AddOrEditBabyProfileActivity.class);
					intent.putExtra("com.beltenex.baby.NO_SAVED_BABIES", true);
					startActivity(intent);
				}
				else
				{
					startActivity(new Intent(ConfirmPinActivity.this, MasterActivity.class) );
				}
			}
			// Runs on every skip route, so this screen never stays on the back stack after a skip.
			finish();
		}
	}

	/**
	 * Required by TextWatcher; all handling happens in afterTextChanged.
	 */
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}
}
