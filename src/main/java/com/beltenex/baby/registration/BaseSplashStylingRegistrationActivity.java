/*
 * Base activity for registration screens that hides the action bar and reacts to application-wide
 * messages with managed dialogs. These cover mandatory and optional updates, legal-document
 * changes, rating and sharing prompts, and forced re-login. It is registered as a handler with
 * Application only between onResume and onPause. handleMessage maps message codes to dialog ids,
 * onCreateDialog builds each dialog, and onPrepareDialog records the last one shown so message 16
 * can remove it. A logout broadcast receiver lives from onCreate to onDestroy and finishes the
 * screen, and dialog buttons write choices to Settings that handleMessage later reads back.
 */
package com.beltenex.baby.registration;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.beltenex.baby.Application;
import com.beltenex.baby.ApplicationMessageHandler;
import com.beltenex.baby.MandatoryLegalWebViewActivity;
import com.beltenex.baby.MasterActivity;
import com.beltenex.baby.R;
import com.beltenex.baby.appboy.BabyAppboyManager;
import com.beltenex.baby.tracker.BabyBookGridActivity;
import com.beltenex.baby.tracker.BabyBookListActivity;
import com.beltenex.baby.update.UpdateData;
import com.beltenex.baby.utils.BabyUtils;
import com.beltenex.baby.utils.Settings;
import com.beltenex.baby.utils.ViewUtil;
import com.beltenex.core.UpdateProcessUtil;

public class BaseSplashStylingRegistrationActivity extends AppCompatActivity implements ApplicationMessageHandler {
    //added for receiving broadcast in activity
    private BroadcastReceiver mFinishReceiver;
    /**
     * Id of the dialog most recently prepared for display, or -1 before any has been shown;
     * message 16 uses it to remove that dialog.
     */
    private int mLastDialogId = -1;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        // getSupportActionBar returns null when the theme supplies no action bar, hence the check
        // before hiding it.
        ActionBar mActionBar = getSupportActionBar ();
        if (mActionBar != null) {
            mActionBar.hide ();
        }
        //initialize the logout broadcast receiver
        registerFinishBroadCast();
    }

    @Override
    protected void onResume () {
        // BabyUtils.respondToResume runs before super.onResume, and its result overwrites the
        // on_upgrade_fire_start_all setting on every resume.
        boolean launched = BabyUtils.respondToResume (this);

        super.onResume ();

        // When the beacon map marks finishing_all_but_home as true, ignoring case,
        // dont_send_metric is set to true in the same map; a missing map or key skips this step.
        if (Application.get ().getmBeacon () != null && Application.get ().getmBeacon ().get ("finishing_all_but_home") != null
                && Application.get ().getmBeacon ().get ("finishing_all_but_home").equalsIgnoreCase ("true")) {
            Application.get ().getmBeacon ().put ("dont_send_metric", "true");
        }
        // Registering here and unregistering in onPause means only a resumed screen receives
        // application messages, so no dialog is requested while the activity is in the background.
        Application.get ().addHandler (this);
        Settings.singleton(this).saveBoolean("on_upgrade_fire_start_all", launched);
    }

    @Override
    protected void onPause () {
        super.onPause ();
        Application.get ().removeHandler (this);
    }

    @Override
    protected void onDestroy () {
        // Releases the receiver registered in onCreate; the two calls must stay paired, because
        // unregistering a receiver that was never registered throws IllegalArgumentException.
        super.onDestroy ();
        //unregistering the broadcast receiver
        unregisterReceiver(mFinishReceiver);
    }


    @Override
    protected void onStart() {
        super.onStart();
        // BabyAppboyManager is handed this activity on every start, and onStop passes it the
        // matching stop.
        BabyAppboyManager.getInstance(this).onStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        BabyAppboyManager.getInstance(this).onStop(this);

    }

    /*
     * Registers broadcast receiver to finish activity when the logout broadcast is sent
     */
    private void registerFinishBroadCast (){
        // The receiver only calls finish, so any screen built on this class closes when the logout
        // action is broadcast, going through the MasterActivity-aware finish below.
        mFinishReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.beltenex.baby.LOGOUT");
        // From Android 13 (API 33) runtime receivers must declare an export flag;
        // RECEIVER_NOT_EXPORTED stops other apps from delivering the logout action, while older
        // versions use the plain overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mFinishReceiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mFinishReceiver, filter);
        }
    }

    @Override
    public void finish () {
        // When this screen is embedded in a MasterActivity, getParent returns that host, and the
        // host is asked to close the child instead of the activity finishing itself; standalone
        // screens finish normally.
        if (getParent () instanceof MasterActivity) {
            ((MasterActivity) getParent ()).finishCurrentActivity (0, 0);
        } else {
            super.finish ();
        }
    }

    /**
     * Starts another screen inside the same MasterActivity host when there is one, passing false
     * to its startActivity, otherwise launches it as an ordinary activity.
     */
    public void startSubordinateActivity (Intent intent) {
        if (getParent () instanceof MasterActivity) {
            ((MasterActivity) getParent ()).startActivity (intent, false);
        } else {
            super.startActivity (intent);
        }
    }

    /*
     * Application Message Handler
     */
    @Override
    public boolean handleMessage (Message msg) {
        // The stored string is parsed ignoring case, and a missing setting counts as logged out. A
        // LoginActivity with this flag set leaves the update, legal and prompt messages unhandled.
        boolean mLoggedIn = Boolean.parseBoolean (Settings.singleton (this).getSetting ("preference_logged_in_status", "false"));
        // Stays false unless a case consumes the message; the return value tells the caller
        // whether this activity acted on it.
        boolean handled = false;

        switch (msg.what) {
            // Status 401 asks for a new sign-in through dialog 2012, whatever the login state.
            case 401:
                showDialog (2012);
                handled = true;
                break;
            // Message 3 finishes the screen but still returns false, so it is reported as not
            // handled.
            case 3:
                this.finish ();
                break;

            case 4:
                // A logged-in LoginActivity leaves the message unhandled and shows nothing; any
                // other screen shows the mandatory update dialog. Messages 6 to 12 follow the same
                // pattern with their own dialog ids.
                if ((this instanceof LoginActivity) && (mLoggedIn)) {

                } else {
                    showDialog (2001);
                    handled = true;
                }
                break;
            case 5:
                handled = true;
                // With no decline time saved, the default is the current time, so delayTime equals
                // now and the prompt appears at once. After a decline at time T, 172800000 ms is
                // 48 × 60 × 60 × 1000; with T at 1,000,000 ms the dialog returns once the clock
                // reaches 173,800,000 ms.
                Long now = System.currentTimeMillis ();
                String delayString = Settings.singleton (this).getSetting ("preference_decline_update_time", now.toString ());
                long delayTime = Long.parseLong (delayString);
                // Inside the waiting period no dialog is shown, yet handled stays true, so the
                // message still counts as consumed.
                if (delayTime != now) {
                    // remind again only after two days
                    if (Long.parseLong (delayString) + 172800000L <= System.currentTimeMillis ()) {
                        if ((this instanceof LoginActivity) && (mLoggedIn)) {
                            handled = false;
                        } else {
                            showDialog (2002);
                        }
                    }
                } else {
                    // The same rule applies on the first-time path: a logged-in LoginActivity
                    // returns false, and any other screen shows dialog 2002.
                    if ((this instanceof LoginActivity) && (mLoggedIn)) {
                        handled = false;
                    } else {
                        showDialog (2002);
                    }
                }
                break;
            case 6:
                if ((this instanceof LoginActivity) && (mLoggedIn)) {

                } else {
                    showDialog (2003);
                    handled = true;
                }
                break;
            case 7:
                if ((this instanceof LoginActivity) && (mLoggedIn)) {

                } else {
                    showDialog (2004);
                    handled = true;
                }
                break;
            case 8:
                if ((this instanceof LoginActivity) && (mLoggedIn)) {

                } else {
                    showDialog (2005);
                    handled = true;
                }
                break;
            // Dialog 2006 opens the mandatory legal screen rather than an alert.
            case 9:
                if ((this instanceof LoginActivity) && (mLoggedIn)) {

                } else {
                    showDialog (2006);
                    handled = true;
                }
                break;
            // Message 11 is the rating prompt and 12 the sharing prompt.
            case 11:
                if ((this instanceof LoginActivity) && (mLoggedIn)) {

                } else {
                    showDialog (2007);
                    handled = true;
                }
                break;
            case 12:
                if ((this instanceof LoginActivity) && (mLoggedIn)) {

                } else {
                    showDialog (2008);
                    handled = true;
                }
                break;
            case 13:
                // marks the current user's e-mail as captured
                if (!(this instanceof LoginActivity)) {
                    // The flag key is built from the stored e-mail, so each address has its own
                    // flag. It is written only while still false, and a LoginActivity leaves this
                    // message unhandled.
                    String email = Settings.singleton (this).getSetting ("preference_user_email", "");
                    if (Settings.singleton (this).getSetting ("pref_has_captured_" + email, "false").equalsIgnoreCase ("false")) {
                        Settings.singleton (this).saveSetting ("pref_has_captured_" + email, "true");
                    }
                    handled = true;
                }
                break;
            case 14:
            case 15:
                // Message 15 always removes this handler and finishes. Message 14 does the same on
                // any screen except LoginActivity, re-sending 14 only after removing itself, so
                // this activity is no longer registered when the relayed message goes out. A
                // LoginActivity ignores 14 and stays open; both cases return false.
                if (msg.what == 15) {
                    Application.get ().removeHandler (this);
                    finish ();
                } else if (!(this instanceof LoginActivity)) {
                    Application.get ().removeHandler (this);
                    Application.get ().sendLocalMessage (Message.obtain (null, 14));
                    finish ();

                }
                break;

            case 16:
                // removeDialog also drops the cached instance, so the next showDialog for that id
                // calls onCreateDialog again and picks up fresh update data. Nothing happens
                // before any dialog has been prepared.
                if (mLastDialogId != -1) {
                    removeDialog (mLastDialogId);
                }
                break;

        }

        return handled;
    }

    @Override
    protected void onPrepareDialog (int id, Dialog dialog, Bundle args) {
        // Runs every time a managed dialog is about to be shown, after onCreateDialog on its first
        // showing, so mLastDialogId holds the id most recently displayed.
        mLastDialogId = id;
    }

    @Override
    protected Dialog onCreateDialog (int id) {
        // The managed-dialog API calls this once per id and reuses the result until removeDialog.
        // One fresh builder is filled by the matching case.
        AlertDialog.Builder builder = new AlertDialog.Builder (this);
        switch (id) {
            case 2001:

                // The body is the trimmed mandatory update text of the current update data; with
                // no update data or blank text, a fixed sentence is used.
                UpdateData mUpdate = null;
                builder.setTitle ("Mandatory Update");
                mUpdate = Application.get ().getUpdateData ();
                String localMessage = "";
                if (mUpdate != null)
                    localMessage = mUpdate.getMandatoryUpdateText ().trim ();
                if (localMessage.length () > 0)
                    builder.setMessage (localMessage);
                else
                    builder.setMessage ("There is a mandatory app update");
                // Back cannot dismiss this dialog, and the key listener below consumes Search and
                // Menu, so Update is the only way out.
                builder.setCancelable (false);
                builder.setPositiveButton ("Update", new DialogInterface.OnClickListener () {
                    public void onClick (DialogInterface dialog, int id) {
                        // Before opening the store listing, the rating and sharing prompt state is
                        // reset, clearing the declines and setting the session count to 0, so
                        // those prompts start over. The dialog is then cancelled and the screen
                        // finishes.
                        Settings.singleton (BaseSplashStylingRegistrationActivity.this).saveSetting ("preference_rate_declined", "false");
                        Settings.singleton (BaseSplashStylingRegistrationActivity.this).saveSetting ("preference_share_declined", "false");
                        Settings.singleton (BaseSplashStylingRegistrationActivity.this).saveSetting ("preference_session_count", "0");
                        Settings.singleton (BaseSplashStylingRegistrationActivity.this).saveSetting ("preference_has_rated", "false");
                        Settings.singleton (BaseSplashStylingRegistrationActivity.this).saveSetting ("preference_has_shared", "false");
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.beltenex.baby"));
                        startActivity(i);
                        dialog.cancel ();
                        finish ();
                    }
                });
                builder.setOnKeyListener (new DialogInterface.OnKeyListener () {
                    @Override
                    public boolean onKey (DialogInterface dialog, int keyCode, KeyEvent event) {
                        if ((keyCode == KeyEvent.KEYCODE_SEARCH) || (keyCode == KeyEvent.KEYCODE_MENU)) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                });

                return builder.create ();

            case 2002:

                // Unlike 2001 this dialog can be cancelled and offers Cancel; its text falls back
                // the same way but uses the optional update text.
                builder.setTitle ("Optional Update");
                UpdateData mLUpdate = Application.get ().getUpdateData ();
                String localMessageO = "";
                if (mLUpdate != null)
                    localMessageO = mLUpdate.getUpdateText ().trim ();
                if (localMessageO.length () > 0)
                    builder.setMessage (localMessageO);
                else
                    builder.setMessage ("There is a optional app update");

                builder.setPositiveButton ("Update", new DialogInterface.OnClickListener () {


                    public void onClick (DialogInterface dialog, int id) {
                        // Same prompt reset and store launch as the mandatory Update button.
                        Settings.singleton (BaseSplashStylingRegistrationActivity.this).saveSetting ("preference_rate_declined", "false");
                        Settings.singleton (BaseSplashStylingRegistrationActivity.this).saveSetting ("preference_share_declined", "false");
                        Settings.singleton (BaseSplashStylingRegistrationActivity.this).saveSetting ("preference_session_count", "0");
                        Settings.singleton (BaseSplashStylingRegistrationActivity.this).saveSetting ("preference_has_rated", "false");
                        Settings.singleton (BaseSplashStylingRegistrationActivity.this).saveSetting ("preference_has_shared", "false");
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.beltenex.baby"));
                        startActivity(i);
                        dialog.cancel ();
                        finish ();

                    }
                });
                builder.setNegativeButton ("Cancel", new DialogInterface.OnClickListener () {


                    public void onClick (DialogInterface dialog, int id) {
                        // Declining records the current time, which message 5 compares against
                        // before asking again.
                        Long d = System.currentTimeMillis ();
                        Settings.singleton (BaseSplashStylingRegistrationActivity.this).saveSetting ("preference_decline_update_time", d.toString ());
                        // The legal archive address is completed by replacing its %d placeholder
                        // with 1. The legal, content and notification flows then run through one
                        // UpdateProcessUtil holding the current update data, all into the app
                        // directory; content and notification are skipped when there is no update
                        // data.
                        String mLegalUrl = "https://203.0.113.10/baby/android/legal-%d.zip";
                        mLegalUrl = mLegalUrl.replace ("%d", "1");
                        UpdateProcessUtil obj = new UpdateProcessUtil (BaseSplashStylingRegistrationActivity.this);
                        obj.set_updateData (Application.get ().getUpdateData ());
                        obj.performLegalFlow (mLegalUrl, Application.get ().getApp_Directory ());
                        UpdateData cancelUpdate = Application.get ().getUpdateData ();
                        if (cancelUpdate != null) {
                            obj.performContentFlow (cancelUpdate.getContentUrl (), Application.get ().getApp_Directory ());
                            obj.performNotificationFlow (cancelUpdate.getNotificationUrl (), Application.get ().getApp_Directory ());
                        }
                        dialog.dismiss ();
                    }
                });
                return builder.create ();

            case 2003:

                // Dialogs 2003 to 2005 only inform and close on OK; they differ only in title and
                // text.
                builder.setTitle ("Privacy Policy Update");
                builder.setMessage ("The BelteNex Privacy Policy has been updated. Tap 'Settings' to view the changes.");

                builder.setPositiveButton ("OK", new DialogInterface.OnClickListener () {
                    public void onClick (DialogInterface dialog, int id) {
                        dialog.dismiss ();
                    }
                });

                return builder.create ();


            case 2004:

                builder.setTitle ("Terms and Conditions Update");
                builder.setMessage ("The BelteNex Terms and Conditions have been updated. Tap 'Settings' to view the changes.");

                builder.setPositiveButton ("OK", new DialogInterface.OnClickListener () {


                    public void onClick (DialogInterface dialog, int id) {

                        dialog.dismiss ();
                    }
                });


                return builder.create ();


            case 2005:

                builder.setTitle ("Legal Update");
                builder.setMessage ("The BelteNex Privacy Policy & Terms and Conditions have been updated. Tap 'Settings' to view the changes.");

                builder.setPositiveButton ("OK", new DialogInterface.OnClickListener () {
                    public void onClick (DialogInterface dialog, int id) {

                        dialog.dismiss ();
                    }
                });

                return builder.create ();
            case 2006:
                // No dialog is built here: the mandatory legal screen is started and the method
                // reaches the null return. showDialog(2006) therefore has nothing to cache and
                // launches the screen again on every call.
                Intent j = new Intent (this, MandatoryLegalWebViewActivity.class);
                startActivity (j);
                break;
            case 2007:
                builder.setTitle (getResources ().getString (R.string.rate_title));
                builder.setMessage (getResources ().getString (R.string.rate_message));

                builder.setPositiveButton (getResources ().getString (R.string.rate_it), new DialogInterface.OnClickListener () {
                    public void onClick (DialogInterface dialog, int id) {
                        // Rate it clears the decline flag, marks the app as rated, calls
                        // setPinVisible(false) and opens this package's store listing.
                        Settings.singleton (BaseSplashStylingRegistrationActivity.this).saveSetting ("preference_rate_declined", "false");
                        Settings.singleton (BaseSplashStylingRegistrationActivity.this).saveSetting ("preference_has_rated", "true");
                        Application.get ().setPinVisible (false);
                        startActivity (new Intent (Intent.ACTION_VIEW, Uri.parse ("market://details?id=" + getPackageName ())));
                    }
                });

                builder.setNegativeButton (getResources ().getString (R.string.no_thanks), new DialogInterface.OnClickListener () {


                    public void onClick (DialogInterface dialog, int idc) {

                        // No thanks stores a reminder threshold 50 sessions past the current
                        // count, which defaults to 1 when unset; with a count of 12 the saved
                        // threshold is 62.
                        Settings.singleton (BaseSplashStylingRegistrationActivity.this).saveSetting ("preference_rate_declined", "true");
                        int count = Integer.parseInt (Settings.singleton (BaseSplashStylingRegistrationActivity.this).getSetting ("preference_session_count", "1"));
                        Settings.singleton (BaseSplashStylingRegistrationActivity.this).saveSetting ("preference_count_for_remind", String.valueOf (count + 50));
                        dialog.dismiss ();

                    }
                });

                return builder.create ();
            case 2008:


                builder.setTitle (getResources ().getString (R.string.share_title));
                builder.setMessage (getResources ().getString (R.string.share_message));

                builder.setPositiveButton (getResources ().getString (R.string.share), new DialogInterface.OnClickListener () {


                    public void onClick (DialogInterface dialog, int idc) {

                        // Share marks the prompt as accepted and sends local message 10 carrying a
                        // bundle. It has from_settings set and one nested bundle per channel:
                        // e-mail subject and body, a store link and description for Facebook, and
                        // a status text and link for Twitter.
                        Settings.singleton (BaseSplashStylingRegistrationActivity.this).saveSetting ("preference_share_declined", "false");
                        Settings.singleton (BaseSplashStylingRegistrationActivity.this).saveSetting ("preference_has_shared", "true");
                        Bundle data = new Bundle ();
                        data.putBoolean ("from_settings", true);
                        Bundle fb = new Bundle ();
                        Bundle twitter = new Bundle ();
                        Bundle email = new Bundle ();
                        email.putString ("Subject", "I Recommend the BelteNex Baby App!");
                        email.putString ("Body", getString (R.string.email_recommend_body));


                        fb.putString ("link", "https://play.google.com/store/apps/details?id=" + getPackageName ());
                        fb.putString ("description", "Read reviews, get customer ratings, see screenshots, and learn more about BelteNex Baby on Google Play. Download BelteNex Baby and enjoy it on any Android device");
                        twitter.putString ("embedded_status", "I use the BelteNex Baby Android app to keep my baby healthy. Click this link to download for free! http://play.google.com/store/apps/details?id=com.beltenex.baby");
                        twitter.putString ("remote_url", "http://play.google.com/store/apps/details?id=com.beltenex.baby");

                        data.putBundle ("bundle_email", email);
                        data.putBundle ("bundle_facebook", fb);
                        data.putBundle ("bundle_twitter", twitter);


                        Application.get ().sendLocalMessage (Message.obtain (null, 10, data));
                    }
                });

                builder.setNegativeButton (getResources ().getString (R.string.no_thanks), new DialogInterface.OnClickListener () {


                    public void onClick (DialogInterface dialog, int idc) {

                        // Same reminder arithmetic as the rating prompt, saved under
                        // preference_count_share_remind.
                        Settings.singleton (BaseSplashStylingRegistrationActivity.this).saveSetting ("preference_share_declined", "true");
                        int count = Integer.parseInt (Settings.singleton (BaseSplashStylingRegistrationActivity.this).getSetting ("preference_session_count", "1"));
                        Settings.singleton (BaseSplashStylingRegistrationActivity.this).saveSetting ("preference_count_share_remind", String.valueOf (count + 50));
                        dialog.dismiss ();

                    }

                });


                return builder.create ();

            case 2009:

                // ViewUtil builds this dialog. Its listener opens the baby book as a list when
                // preferenceis_list_view is 1, and as a grid for any other value including the
                // unset default 0. It goes through startSubordinateActivity, so the book opens
                // inside a MasterActivity host when there is one.
                return ViewUtil.getViewBabyBookDialog (this, new DialogInterface.OnClickListener () {
                            public void onClick (DialogInterface dialog, int id) {

                                if (Settings.singleton (BaseSplashStylingRegistrationActivity.this).getSetting ("preferenceis_list_view", "0").equals ("1")) {
                                    startSubordinateActivity (new Intent (BaseSplashStylingRegistrationActivity.this, BabyBookListActivity.class));
                                } else {
                                    startSubordinateActivity (new Intent (BaseSplashStylingRegistrationActivity.this, BabyBookGridActivity.class));
                                }

                            }
                        }
                        , null);
            // CTX ERROR
            case 2012:
                builder.setTitle (getResources ().getString (R.string.error_sigin_required));
                builder.setMessage (getResources ().getString (R.string.error_chages_to_your_account));
                builder.setPositiveButton (getResources ().getString (R.string.bttn_ok), new DialogInterface.OnClickListener () {
                    public void onClick (DialogInterface dialog, int id) {
                        // OK hides the progress indicator and finishes this screen; unless it is
                        // already a LoginActivity, the login screen is started so the user can
                        // sign in again.
                        Application.get ().hideProgress ();
                        finish ();
                        if (BaseSplashStylingRegistrationActivity.this instanceof LoginActivity) {
                            // do nothing
                        } else {
                            Intent intent = new Intent(BaseSplashStylingRegistrationActivity.this, LoginActivity.class);
                            startActivity(intent);
                        }
                    }
                });
                return builder.create ();

        }

        // Ids without a case reach here and get no dialog.
        return null;
    }

}
