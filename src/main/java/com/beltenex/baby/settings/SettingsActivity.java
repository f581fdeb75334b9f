/*
 * Builds and runs the settings screen: a list of rows from a string array resource, followed by a
 * sign-out footer, all drawn by the inner adapter. A tap is routed by the text shown in the tapped
 * row, so a handler fires only when the row's text equals its literal or string resource. Most
 * handlers push a new screen through the hosting MasterActivity parent, so the activity expects to
 * run inside that parent. Every resume rebuilds the list so the collaboration row reflects the
 * current invitation state. Debug paths build a diagnostics dialog and a thumbnail preview for the
 * baby book tool.
 */
package com.beltenex.baby.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.beltenex.baby.AppCompatSubordinateActivity;
import com.beltenex.baby.Application;
import com.beltenex.baby.MasterActivity;
import com.beltenex.baby.R;
import com.beltenex.baby.StartupManager;
import com.beltenex.baby.babyProfile.BabyProfilesActivity;
import com.beltenex.baby.database.TestingTools;
import com.beltenex.baby.database.managers.BabyDataManager;
import com.beltenex.baby.database.objects.Babies;
import com.beltenex.baby.database.objects.DiaperTracker;
import com.beltenex.baby.database.objects.FeedingTracker;
import com.beltenex.baby.database.objects.GrowthTracker;
import com.beltenex.baby.database.objects.Photos;
import com.beltenex.baby.database.objects.SleepTracker;
import com.beltenex.baby.database.objects.Videos;
import com.beltenex.baby.invite.WBCollaboratorsActivity;
import com.beltenex.baby.invite.WBInvitationManager;
import com.beltenex.baby.invite.WBInvitationSendInviteActivity;
import com.beltenex.baby.invite.api.WBInvitation;
import com.beltenex.baby.invite.api.WBInvitationService;
import com.beltenex.baby.invite.api.WBInvitationServiceHandler;
import com.beltenex.baby.onetrust.OneTrustHelper;
import com.beltenex.baby.photo.BulkUpload;
import com.beltenex.baby.push.PushToolsActivity;
import com.beltenex.baby.registration.LoginActivity;
import com.beltenex.baby.share.ShareActionProviderHelper;
import com.beltenex.baby.utils.BabyUtils;
import com.beltenex.baby.utils.RunBackgroundTask;
import com.beltenex.baby.utils.Settings;
import com.beltenex.core.CustomDialog;
import com.beltenex.core.Tracking;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

/**
 * Most handlers cast getParent() to MasterActivity without checking, so the activity must be
 * hosted by one. Only onResume and the baby book tool check the parent's type first.
 */
public class SettingsActivity extends AppCompatSubordinateActivity {
    /**
     * Both constants are sent as tracking parameters: PAGE_NAME as pageName and SUPER_CENTER_NAME
     * as prop37, both here and in the extras handed to the web view screens.
     */
    private static final String PAGE_NAME = "beltenex.com/app-bby-set/settings";
    private static final String SUPER_CENTER_NAME = "app-bby-set";

    /**
     * Id passed to showDialog by signoutuser and matched in onCreateDialog; any other id makes
     * onCreateDialog return null, so no dialog is shown.
     */
    private static final int DIALOG_SIGN_OUT = 0;
    private static final boolean SHOWRESTORE = false;
    private TextView mGDPRState;
    private ListView mListView;

    /**
     * The adapter is set here and set again through refreshListView in onResume, which always
     * follows onCreate, so the list the user first sees comes from the resume pass.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        mListView = findViewById(R.id.settings_list);
        mListView.setAdapter(new SettingsAdapter(this, getSettingsList()));
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            // Dispatch is by row text, not position: each check searches the tapped row's views
            // for a TextView whose text is exactly that string. The checks are separate ifs, so a
            // row matching two strings runs both handlers. An entry renamed in the settings array
            // without changing its literal here leaves that row without a handler. Header and
            // divider rows are disabled by the adapter, so they never reach this method.
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                if (hasTextEqualTo(v,"View, Edit & Add Baby")) {
                    handleEditClick();
                }
                if (hasTextEqualTo(v, "Account")) {
                    handleAccountClick();
                }
                // Both labels go to the same handler, because adjustCollaborationLine may have
                // replaced Invite Collaborators with Manage Collaborators.
                if (hasTextEqualTo(v,"Manage Collaborators") || hasTextEqualTo(v,"Invite Collaborators")) {
                    handleCollaborationClick();
                }
                if (hasTextEqualTo(v,"About BelteNex Baby")) {
                    handleAboutClick();
                }
                if (hasTextEqualTo(v, "Feedback")) {
                    handleFeedbackClick();
                }
                if (hasTextEqualTo(v, "Terms of Use")) {
                    handleTermsAndConditionsClick();
                }
                if (hasTextEqualTo(v, "Privacy Policy")) {
                    handlePrivacyPolicyClick();
                }
                // This label and the delete-account label come from string resources rather than
                // literals, so they match the text the adapter shows for the current locale.
                if (hasTextEqualTo(v, getString(R.string.manage_cookies))) {
                    handleManageCookies();
                }
                if (hasTextEqualTo(v, SettingsActivity.this.getString(R.string.delete_my_account))) {
                    handleDeleteMyAccount();
                }
                if (hasTextEqualTo(v,"Rate & Review")) {
                    handleRateClick();
                }
                if (hasTextEqualTo(v,"Tell a Friend")) {
                    handleShareClick();
                }
                if (hasTextEqualTo(v,"Other BelteNex Apps")) {
                    handleOtherAppsClick();
                }
                // Shows a toast at once, then hands RunBackgroundTask the database fill as the
                // background job and the completion dialog as onComplete; the toast tells the user
                // to expect that dialog.
                if (hasTextEqualTo(v,"Populate Database")) {
                    Toast.makeText(SettingsActivity.this, "Starting populate database. A pop up will notify you of completion...",
                            Toast.LENGTH_LONG).show();
                    Runnable onComplete = new Runnable() {

                        @Override
                        public void run() {

                            // Show a dialog that the data is complete
                            AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                            builder.setMessage("Populate database completed");
                            builder.setPositiveButton("OK", null);
                            builder.create().show();
                        }
                    };

                    new RunBackgroundTask(onComplete).execute(new RunBackgroundTask.RunBackground() {

                        @Override
                        public void runInBackground() {
                            TestingTools.populateDatabase(SettingsActivity.this);
                        }
                    });
                }

                // Acts only when hosted by MasterActivity. The returned view is kept in dialogView
                // so setPopulateBabyBookImagePreview can later fill in its preview image.
                if (hasTextEqualTo(v,"Populate Baby Book")) {
                    if (SettingsActivity.this.getParent() instanceof MasterActivity) {
                        dialogView = TestingTools.showBabyBookOptionsDialog((MasterActivity) SettingsActivity.this.getParent());
                    }
                }

                if (hasTextEqualTo(v, "Photo Options")) {
                    BabyUtils.showPhotoOptionsDialog(SettingsActivity.this);
                }

                if (hasTextEqualTo(v, "Push Tools")) {
                    SettingsActivity activity = SettingsActivity.this;
                    Intent intent = new Intent(SettingsActivity.this, PushToolsActivity.class);
                    activity.startActivity(intent);
                }

                if (hasTextEqualTo(v,"Crash App")) { 

                    throw new RuntimeException("Test");
                }

                // getDebugLine is rebuilt at click time, so this matches only if the email, server
                // id and current baby id are the same as when the row was drawn.
                if (hasTextEqualTo(v, getDebugLine())) {
                    handleDebugClick();
                }
            }

        });
    }

    /**
     * On each resume, asks a MasterActivity parent (if there is one) to show its camera, drop-down
     * and menu. It then logs the page view, starts a server sync and rebuilds the list so the
     * collaboration label is recomputed.
     */
    protected void onResume() {
        super.onResume();
        if (getParent() instanceof MasterActivity) {
            ((MasterActivity)getParent()).showCamera();
            ((MasterActivity)getParent()).showDropDown();
            ((MasterActivity)getParent()).showMenu(R.id.menu);
        }
        Hashtable<String, String> tagParam = new Hashtable<String, String>();
        tagParam.put("pageName", PAGE_NAME);
        tagParam.put("prop37", SUPER_CENTER_NAME);
        // Page tracking runs on every resume, so coming back from a pushed screen is logged as
        // another settings page view.
        Tracking.getInstance(this).OmnitureTrackingPage(tagParam);
        StartupManager.startServerSync(this);
        refreshListView();
    }

    /**
     * Depth-first search. A ViewGroup matches if any child matches, and a TextView matches when
     * its text equals text. Any other view, a null view or a null text gives false. Example: a row
     * holding a TextView reading Account returns true for Account and false for Account Settings,
     * because equality is exact.
     */
    private boolean hasTextEqualTo(View view, String text) {
        if (view != null && text != null) {

            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    if (hasTextEqualTo(((ViewGroup) view).getChildAt(i), text)) {
                        return true;
                    }
                }
            } else if (view instanceof TextView) {
                if (((TextView)view).getText().equals(text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Three lines: the stored email (empty if none), the server id and the current baby's
     * dependent id. The same string is used as row text and as the click match key, so both must
     * keep being built by this one method.
     */
    private String getDebugLine() {
        String email = "user email: " + Settings.singleton(this).getSetting("preference_user_email", "");
        String id = "user id: " + BabyUtils.getServerId(this);
        String currentBabyId = "current baby id:"+getCurrentBabyDependentId();

        return email+"\n"+id+"\n"+currentBabyId;
    }

    /**
     * Returns an empty string rather than null when there is no current baby or it has no
     * dependent id, so getDebugLine never shows the text null for it.
     */
    private String getCurrentBabyDependentId(){
        Babies baby = BabyDataManager.getCurrentBaby(this);
        if (baby != null && baby.getDependentId() != null){
            return baby.getDependentId();
        }
        return "";
    }

    /**
     * Builds a new adapter instead of notifying the old one, since getSettingsList may now return
     * a different collaboration label.
     */
    private void refreshListView() {
        mListView.setAdapter(new SettingsAdapter(this, getSettingsList()));
    }

    /**
     * The accounts screen
     *
     */
    private void handleAccountClick() {
        // Stores this tap's analytics value under prop20 in the application beacon before
        // navigating; each tracked handler reuses the prop20 key with its own value.
        Application.get().getmBeacon().put("prop20", "beltenex.com/app-bby-set/settings_bby-setting_acct");
        Intent intent = new Intent(this, AccountSettingsActivity.class);
        ((MasterActivity)getParent()).pushNewIntent(intent,-1);
    }

    /**
     * Go to the view edit screen
     *
     */
    private void handleEditClick() {
        Application.get().getmBeacon().put("prop20", "beltenex.com/app-bby-set/settings_bby-setting_bbdt");
        // The profiles screen is pushed with request code 1014, while the other screens pushed
        // here use -1.
        Intent intent = new Intent(this, BabyProfilesActivity.class);
        ((MasterActivity)getParent()).pushNewIntent(intent, 1014);
    }

    /**
     * Opens the about screen, passing the app and content versions to its page
     *
     */
    private void handleAboutClick() {

        Application.get().getmBeacon().put("prop20", "beltenex.com/app-bby-set/settings_bby-setting_abt");

        // The web view gets a relative page name instead of a full address, plus a javascript
        // snippet that calls changeVersion with the app version name and the content version, each
        // in double quotes. For version 2.0 and content version 15 the snippet reads
        // changeVersion("2.0","15");
        Intent intent = new Intent(this, SettingsWebViewActivity.class)
        .putExtra("com.beltenex.baby.EXTRA_BABY_ARTICLE_URL", "about.html")
        .putExtra("headertitle", "About")
        .putExtra("pageName", "beltenex.com/app-bby-settings/about")
        .putExtra("prop37",SUPER_CENTER_NAME)
        .putExtra("prop5", "web account")
        .putExtra("javascript", "changeVersion(\""+BabyUtils.getVersionName(this, getClass())+"\",\""+Application.get().getContentVersion()+"\");")
        .putExtra("showBabyColor",true);

        Log.e("Settings Activity", "handleAboutClick");
        
        ((MasterActivity)getParent()).pushNewIntent(intent,-1);
    }

    /**
     * Handles the Feedback item
     *
     */
    private void handleFeedbackClick() {

        // Logs the feedback page, then opens a mail chooser. Body and subject both carry the
        // version name and content version joined by a slash, for example 2.0/15. launchGmail
        // turns the body's HTML separator into line breaks.
        Application.get().getmBeacon().put("prop20", "beltenex.com/app-bby-set/settings_bby-settings_fdbk");

        Hashtable<String, String> tagParams = new Hashtable<String, String>();
        tagParams.put("pageName", "beltenex.com/app-bby-set/feedback");
        tagParams.put("prop37", SUPER_CENTER_NAME);
        Tracking.getInstance(this).OmnitureTrackingPage(tagParams);

        launchGmail("<br /><br /> -------------------------------------- <br />"
        + "Android > BelteNex Baby version "
        + BabyUtils.getVersionName(this, getClass()) + "/" + Application.get().getContentVersion(),
        "Android Feedback: BelteNex BabyApp v"
        + BabyUtils.getVersionName(this, getClass()) + "/" + Application.get().getContentVersion(),
        "feedback@baby-app.example", this);
    }

    /**
     * Unlike the other web pages here, no beacon value is set, and the showLogo extra is added.
     */
    private void handleOtherAppsClick() {
        Intent intent = new Intent(this, SettingsWebViewActivity.class)
        .putExtra("com.beltenex.baby.EXTRA_BABY_ARTICLE_URL", "https://www.baby-app.example/mobile")
        .putExtra("pageName", "beltenex.com/app-bby-settings/otherapps")
        .putExtra("prop37", SUPER_CENTER_NAME)
        .putExtra("showBabyColor",true)
        .putExtra("showLogo", true)
        .putExtra("headertitle", "Other");
        ((MasterActivity)getParent()).pushNewIntent(intent,-1);
    }

    /**
     * Handles the rate click item on the settings screen
     *
     */
    private void handleRateClick() {
        // Opens the store listing for this app's own package name. FLAG_ACTIVITY_NO_HISTORY keeps
        // the store view out of the back stack once the user leaves it.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()))
        .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET)
        .putExtra("showBabyColor", true);
        ((MasterActivity)getParent()).pushNewIntent(intent,-1);
    }

    /**
     * Handles the privacy item by opening the privacy policy page
     *
     */
    private void handlePrivacyPolicyClick() {

        // Same pattern as the terms page: a beacon value, then the web view with a Cancel left
        // button and prop5 set to web account.
        Application.get().getmBeacon().put("prop20", "beltenex.com/app-bby-set/settings_bby-setting_prvy");

        Intent intent = new Intent(this, SettingsWebViewActivity.class)
        .putExtra("com.beltenex.baby.EXTRA_BABY_ARTICLE_URL", "https://www.baby-app.example/policies/privacy-policy")
        .putExtra("headertitle", "Privacy Policy")
        .putExtra("leftbuttontitle", getString(R.string.cancel))
        .putExtra("pageName", "beltenex.com/app-bby-settings/privacy-policy")
        .putExtra("prop37",SUPER_CENTER_NAME)
        .putExtra("prop5", "web account")
        .putExtra("showBabyColor", true);

        Log.e("Settings Activity", "handlePrivacyPolicyClick");
        
        ((MasterActivity)getParent()).pushNewIntent(intent,-1);
    }

    /**
     * Handles the terms item by opening the terms and conditions page
     *
     */
    private void handleTermsAndConditionsClick() {

        Application.get().getmBeacon().put("prop20", "beltenex.com/app-bby-set/settings_bby-setting_term");

        // The left button text comes from the cancel string resource, and the header title is a
        // fixed literal.
        Intent intent = new Intent(this,SettingsWebViewActivity.class)
        .putExtra("com.beltenex.baby.EXTRA_BABY_ARTICLE_URL", "https://www.baby-app.example/policies/terms-of-use")
        .putExtra("headertitle", "Terms and Conditions")
        .putExtra("leftbuttontitle", getString(R.string.cancel))
        .putExtra("pageName", "beltenex.com/app-bby-settings/terms")
        .putExtra("prop37", SUPER_CENTER_NAME)
        .putExtra("prop5", "web account")
        .putExtra("showBabyColor", true);

        Log.e("Settings Activity", "handleTermsAndConditionsClick");
        ((MasterActivity)getParent()).pushNewIntent(intent,-1);
    }

    /**
     * Handles the manage cookies item by showing the OneTrust preference center
     *
     */
    private void handleManageCookies() {

        // Hands the whole cookie preference screen to the helper singleton. Nothing here is
        // tracked or pushed through the parent.
        OneTrustHelper.INSTANCE.showPreferenceCenter(this);
        Log.e("Settings Activity", "handleManageCookies");
    }


    /**
     * Handles deleting account, this should take the user to the website
     * to learn how they delete their account.
     *
     */
    private void handleDeleteMyAccount() {
        // Pushes a support article in the web view. The header and Cancel texts come from string
        // resources, and neither prop37 nor a beacon value is set.
        Intent intent = new Intent(this, SettingsWebViewActivity.class)
        .putExtra("com.beltenex.baby.EXTRA_BABY_ARTICLE_URL", "https://support.baby-app.example/articles/delete-account")
        .putExtra("headertitle", SettingsActivity.this.getString(R.string.delete_my_account))
        .putExtra("leftbuttontitle",SettingsActivity.this.getString(R.string.cancel))
        .putExtra("pageName", "beltenex.com/app-bby-settings/delete-my-account")
        .putExtra("prop5", "web account")
        .putExtra("showBabyColor", true);

        Log.e("Settings Activity", "handleDeleteMyAccount");
        ((MasterActivity)getParent()).pushNewIntent(intent,-1);
    }

    /**
     * Entry point method for the share app click
     *
     */
    private void handleShareClick() {
        // The delegate lets the helper shape the share: the payload is rewritten for sharing the
        // app, the final intent is reported for metrics, and each target's label may be replaced
        // through disambiguateTwitter. The target list and the icons are left unchanged.
        ShareActionProviderHelper.showShareDialogForText(this,
        new ShareActionProviderHelper.ShareDelegate() { 

            public void modifyLaunchIntent(Activity originatingActivity,
                                            Intent intent) {
                ShareActionProviderHelper.modifyPayloadForShareApp(originatingActivity, intent);
            }

            public void onIntentFinalized(Intent launchingIntent) {
                ShareActionProviderHelper.sendShareAppMetrics(SettingsActivity.this, launchingIntent);
            }

            public String modifyText(ResolveInfo resolveInfo) {
                return ShareActionProviderHelper.disambiguateTwitter(resolveInfo);
            }

            public void modifyActivityList(List<ResolveInfo> resolveList) {
            }

            public Drawable modifyIcon(ResolveInfo resolve) {
                // Don't need to make a change
                return null;
            }
        });
    }

    /**
     * Gets the settings list and adjusts the collaboration line
     *
     * @return The list of strings for the settings
     */
    private String[] getSettingsList() {
        // Copies the settings array into a list so adjustCollaborationLine can replace the
        // collaboration label before it is turned back into an array.
        String[] list = getResources().getStringArray(R.array.settings);
        List<String> nameList = new ArrayList<String>(Arrays.asList(list));

        // Sized before the adjustment. This works because adjustCollaborationLine only replaces an
        // entry and never changes the count, so toArray fills this array exactly.
        String[] returnList = new String[nameList.size()];

        adjustCollaborationLine(nameList);
        return nameList.toArray(returnList);
    }

    /**
     * If the device has already sent invitations, or it has already done the initial query to get invites from
     * the web service and found 1 or more, we hide the Invite Collaborators line and substitute Manage Collaborators
     *
     * @param nameList
     */
    private void adjustCollaborationLine(List<String> nameList) {
        // Either condition switches the label: a cached record of sent invites, or a flag from an
        // initial server query. The flag is cleared once it has been used, so later list builds
        // rely on the cached value alone.
        if (WBInvitationManager.getInstance(this).hasSentInvitesCachedValue() ||
                WBInvitationManager.getInstance(this).getInitialSettingsShouldShowManager()) {
            int row = findCollaborationRow(nameList);
            // findCollaborationRow returns -1 when the label is absent, and in that case nothing
            // is replaced.
            if (row >= 0 && row < nameList.size()) {
                nameList.set(row, "Manage Collaborators");
            }
            if (WBInvitationManager.getInstance(this).getInitialSettingsShouldShowManager()) {
                WBInvitationManager.getInstance(this).setInitialSettingsShouldShowManage(false);
            }
        }
    }

    /**
     * Find the row with the "Invite Collaborators" item within the list of names it's in
     *
     * @param nameList  List of row names in the list, which it uses to identify the row needed
     * @return      Row with the Invite Collaborators line
     */
    private int findCollaborationRow(List<String> nameList) {

        // Exact, case-sensitive match on the first occurrence; returns -1 for a null list or when
        // there is no match.
        int row = -1;
        if (nameList != null) {
            row = nameList.indexOf("Invite Collaborators");
        }
        return row;
    }

    /**
     * When user taps the Manage Collaborators line
     *
     */
    private void handleCollaborationClick() {
        // Fetches the sent invitations before opening anything, so the screen always starts with
        // fresh data. On failure a no-network toast is shown and no screen is pushed.
        WBInvitationService.getInstance(this).getSentInvitations(new WBInvitationServiceHandler() {
            @Override
            public void onResult(boolean success, List<WBInvitation> invites, String errorMessage, int errorCode) {
                if (success)  {
                    // The collaborators screen is pushed first. If the send-invite screen follows,
                    // it lands on top, so the user sees it first and goes back to the list.
                    Intent intent = new Intent(SettingsActivity.this, WBCollaboratorsActivity.class);
                    intent.putExtra("Invites", (ArrayList<WBInvitation>) invites);
                    ((MasterActivity)getParent()).pushNewIntent(intent, -1);

                    // Edge case on the server where they deleted all invites.
                    // With that one, and when there have been no invites, it goes straight to send
                    if (!WBInvitationManager.isAtLeastOneNonDeleted(invites)) {
                        ((MasterActivity)getParent()).pushNewIntent(new Intent(SettingsActivity.this, WBInvitationSendInviteActivity.class), -1);
                    }

                } else  {
                    Toast.makeText(SettingsActivity.this, SettingsActivity.this.getString(R.string.no_network), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Launches an intent for sending the diagnostics by email
     *
     * @param body
     *            The body of that text
     * @param details
     *            Additional text appended after the body
     */
    public void launchEmailIntent(String body, String details) {
        // Sends to one fixed address with the subject Diagnostics. The text is body, a blank line,
        // then details. Unlike launchGmail, it uses the text/html type and no chooser.
        String mailTo = "feedback@baby-app.example";

        Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
        sendIntent.setType("text/html");
        sendIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { mailTo });
        sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Diagnostics");
        sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, body + "\n\n" + details);
        startActivity(sendIntent);
    }

    /**
     * Shows the dialog for the sign out
     *
     * @param v
     *            The view clicked
     */
    public void signoutuser(View v) {
        // Uses the activity's managed dialog mechanism; the dialog itself is built in
        // onCreateDialog.
        showDialog(DIALOG_SIGN_OUT);
    }

    /**
     * Creates the dialog to show the sign out
     *
     * @return the dialog to be shown to the user
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        // Uses the platform AlertDialog builder, which is separate from the AppCompat AlertDialog
        // used for the populate completion dialog.
        android.app.AlertDialog.Builder temp = new android.app.AlertDialog.Builder(this);

        switch (id) {
            case DIALOG_SIGN_OUT:// Sign out

                temp.setTitle("Are you sure you want to Sign Out?");
                temp.setPositiveButton("Sign Out", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        // Sign-out order: bulk upload handles the sign-out first, the logout event
                        // is tracked, stored preferences are cleared, and only then is the login
                        // screen started with RunStartUp set to false.
                        BulkUpload.getInstance(SettingsActivity.this).handleSignOut();

                        Hashtable<String, String> tagParams = new Hashtable<String, String>();
                        tagParams.put("prop20", "beltenex.com/app-bby-set/settings_reg-logout_bby");
                        Tracking.getInstance(SettingsActivity.this).OmnitureTrackingAdHoc(tagParams);

                        Application.get().clearPreferencesBeforeSignout();

                        Intent intent = new Intent(SettingsActivity.this, LoginActivity.class);
                        intent.putExtra("RunStartUp", false);
                        startActivity(intent);
                    }
                });
                temp.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                    }
                });

                return temp.create();

            default:
                return null;
        }
    }

    /**
     * Launch a chooser for sending an email
     *
     * @param text
     *            The text of the message
     * @param subject
     *            The subject of the message
     * @param recipients
     *            The recipients of the email
     * @param baseContext
     *            The calling activity
     */
    public static void launchGmail(String text, String subject, String recipients, Context baseContext) {
        // Shown through a chooser titled Send mail..., so the user picks the mail app. The single
        // recipients string becomes a one-element address array.
        Intent email = new Intent(Intent.ACTION_SEND);
        email.setType("text/plain");
        email.putExtra(Intent.EXTRA_EMAIL, new String[] { recipients });
        email.putExtra(Intent.EXTRA_SUBJECT, subject);
        // text is parsed as HTML, so markup such as <br /> becomes line breaks and the extra holds
        // a styled CharSequence instead of the raw string.
        email.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(text));
        baseContext.startActivity(Intent.createChooser(email, "Send mail..."));
    }

    /**
     * Counts photos whose large file is missing on disk and gathers record counts from the
     * database. It shows them in a dialog whose Email button sends them through launchEmailIntent.
     */
    private void handleDebugClick() {
        // Get the number of photos that have been moved 
        int countPhotosMoved = 0;
        List<Photos> test = Photos.findAllObjects(
        Application.get().getDatabaseManager(), null);
        if (test.size() > 0) {

            for(Photos photo: test){

                String photoPath = photo.getLargeUrl();

                // getLargeUrl is treated as a local file path, and each photo whose file does not
                // exist counts as moved. Example: 10 photos with 3 missing files give Num moved
                // photos: 3.
                File file = new File(photoPath);
                boolean exists = file.exists();
                if (!exists) {
                    countPhotosMoved ++;
                }
            }
        }

        CustomDialog temp = new CustomDialog(this);
        temp.setTitle("Diagnostics");

        Settings settings = Settings.singleton(this);
        String username = settings.getSetting("preference_user_email", "");
        String line1 = username;
        String line2 = "Baby Count for User: " + Babies.getBabyCountForUser(Application.get().getDatabaseManager(), username, null);

        // The SQL filter selects babies whose username contains no @ sign.
        String line3 = "Earlier format usernames: " + Babies.findAllBabiesAsList(Application.get().getDatabaseManager(),
        "username not like \"%@%\"", null).size();
        String line4 = "Baby count in DB: " + Babies.getCount(Application.get().getDatabaseManager());
        String line5 = "Num photos in DB: " + Photos.getCount(Application.get().getDatabaseManager(), null);
        String line6 = "Num videos in DB: " + Videos.getCount(Application.get().getDatabaseManager(), null);
        String line7 = "Num feeding in DB: " + FeedingTracker.getCount(Application.get().getDatabaseManager());
        String line8 = "Num growth in DB: " + GrowthTracker.getCount(Application.get().getDatabaseManager());
        String line9 = "Num sleeping in DB: " + SleepTracker.getCount(Application.get().getDatabaseManager());
        String line10 = "Num diaper in DB: " + DiaperTracker.getCount(Application.get().getDatabaseManager());
        // Stays empty when no photo is missing, so both messages then end with a bare line break.
        String line11 = "";
        if (countPhotosMoved > 0) {
            line11 = "Num moved photos: " + countPhotosMoved;
        }
        final String messageTop = line1 + "\n\n" + line2 + "\n" + line3 + "\n" + line4 + "\n" + line5 + "\n" + line6 + "\n" + line7 + "\n" + line8 + "\n" + line9
        + "\n" + line10 + "\n" + line11;

        // The emailed text leaves out line1, the user's email, which appears only in the on-screen
        // message.
        final String emailMsg = line2 + "\n" + line3 + "\n" + line4 + "\n" + line5 + "\n" + line6 + "\n" + line7 + "\n" + line8 + "\n" + line9
        + "\n" + line10 + "\n" + line11;

        temp.setMessageTop(messageTop);

        // The bottom section lists every baby as username:screen name, one per line. The same text
        // becomes the details part of the email.
        List<Babies> babies = Babies.findAllObjects(Application.get().getDatabaseManager(), null);
        String line10final = "";
        for(Babies baby: babies){
            String diag = baby.getUsername()+":"+baby.getDisplayScreenName();
            line10final += diag+"\n";
        }

        final String diag = line10final;
        temp.setMessageBottom(line10final);
        temp.getLeftButton().setText("Email");
        // Only the left button is used, relabelled Email; the right button is hidden.
        temp.getRightButton().setVisibility(View.GONE);

        temp.getLeftButton().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                launchEmailIntent(emailMsg, diag);
            }
        });
        temp.show();
    }

    /**
     * Set only by the Populate Baby Book tap; while it is null, preview updates are ignored.
     */
    private View dialogView;
    /**
     * Last uri passed to setPopulateBabyBookImagePreview, kept even when its preview could not be
     * drawn.
     */
    public Uri imageUri;

    /**
     * Runs only after the baby book dialog has been opened. It clears the preview's background and
     * shows a thumbnail. On OutOfMemoryError it shows a toast and paints the background red. An
     * IOException from opening the uri is only printed. A null thumbnail leaves the preview with
     * no image.
     */
    public void setPopulateBabyBookImagePreview(Uri uri) {

        if (dialogView != null) {
            imageUri = uri;
            try {
                try {
                    ImageView image = dialogView.findViewById(R.id.preview); 
                    image.setBackgroundDrawable(null);
                    image.setImageBitmap(getThumbnail(imageUri));
                } catch (OutOfMemoryError ex) {

                    Toast.makeText(this, "Unable to show preview. The image still works however", Toast.LENGTH_LONG).show();

                    ImageView image = dialogView.findViewById(R.id.preview); 
                    image.setBackgroundDrawable( new ColorDrawable(0xFFFF0000) );
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Decodes in two passes. The first reads only the image bounds. The second decodes at a
     * power-of-two sample size, so an image larger than 100 pixels ends with its longer side at
     * about 100 to 200 pixels. Returns null when the bounds cannot be read.
     */
    public Bitmap getThumbnail(Uri uri) throws IOException {

        InputStream input = this.getContentResolver().openInputStream(uri);

        BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
        // inJustDecodeBounds fills outWidth and outHeight without allocating pixels. That read
        // uses up the stream, so a second stream is opened for the real decode.
        onlyBoundsOptions.inJustDecodeBounds = true;
        onlyBoundsOptions.inDither = true;
        onlyBoundsOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
        input.close();

        // The decoder leaves the dimensions at -1 when it cannot parse the stream.
        if ((onlyBoundsOptions.outWidth == -1) || (onlyBoundsOptions.outHeight == -1)) {
            return null;
        }

        // Example: a 1200x900 image gives originalSize 1200. originalSize / 100 is integer
        // division, so ratio is 12.0, the sample size becomes 8, and the decoded image is about
        // 150x112.
        int originalSize = (onlyBoundsOptions.outHeight > onlyBoundsOptions.outWidth) ? onlyBoundsOptions.outHeight : onlyBoundsOptions.outWidth;

        // Images of 100 pixels or less keep ratio 1.0 and decode at full size. Example: 150 gives
        // 150 / 100 = 1, also full size.
        double ratio = (originalSize > 100) ? (originalSize / 100) : 1.0;

        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inSampleSize = getPowerOfTwoForSampleRatio(ratio);
        bitmapOptions.inDither = true;
        bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        input = this.getContentResolver().openInputStream(uri);
        Bitmap bitmap;
        // The finally block closes the second stream even if decoding throws.
        try {
            bitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);
        } finally {
            input.close();
        }
        return bitmap;
    }

    /**
     * Floors ratio and keeps its highest power of two, because the bitmap decoder rounds sample
     * sizes to powers of two. Example: 12.0 gives 8 and 3.0 gives 2. A ratio below 1 floors to 0,
     * and then 1 is returned.
     */
    private static int getPowerOfTwoForSampleRatio(double ratio){
        int k = Integer.highestOneBit((int)Math.floor(ratio));
        if(k==0) return 1;
        else return k;
    }

    /**
     * Inner class, so getView can call the activity's getDebugLine and getString. Rows are the
     * names from the settings array followed by a single sign-out footer.
     */
    public class SettingsAdapter extends BaseAdapter {

        private Context mContext;
        private String[] mNames;

        public SettingsAdapter(Context context, String[] listData) {
            mContext = context;
            mNames = listData;
        }

        public int getCount() {
            // One more than the number of names, for the sign-out footer at position
            // mNames.length.
            return mNames.length + 1;
        }

        /**
         * The footer position returns the marker signout, and positions past it return null.
         */
        public Object getItem(int position) {
            if (position < mNames.length) {
                return mNames[position];
            } else if (position == mNames.length) {
                return "signout";
            } else {
                return null;
            }
        }

        /**
         * Every row reports id 0; clicks are told apart by their text instead.
         */
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Header and divider rows are disabled so they take no clicks; the footer and plain text
         * rows stay enabled.
         */
        @Override
        public boolean isEnabled(int position) {
            boolean result = !(isPositionHeader(position) || isPositionDivider(position));

            return result;
        }

        /**
         * Inflates a new view on every call and ignores convertView, so nothing carries over from
         * recycled rows. The footer is checked first, then header names, then DIVIDER, and
         * anything else becomes a plain text row.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View returnView;
            if (position == mNames.length) {
                returnView = View.inflate(mContext, R.layout.signout_footer, null);
                // The footer view is tagged 99.
                returnView.setTag("99");

                Button signout = returnView.findViewById(R.id.signout_footer_signout_button);

                // The default is all caps
                signout.setTransformationMethod(null);

                // Only when ENV is 1 are the version line and layout made visible and filled with
                // the version text.
                if(Application.get().ENV == 1) {
                    RelativeLayout versionLayout = returnView.findViewById(R.id.versionLayout);
                    View versionLineView = returnView.findViewById(R.id.versionLineView);
                    versionLineView.setVisibility(View.VISIBLE);
                    versionLayout.setVisibility(View.VISIBLE);

                    TextView versionTextView = returnView.findViewById(R.id.versionId);
                    versionTextView.setText("Version 3.4.1");
                }

            } else if (position == mNames.length + 1) {
                returnView = View.inflate(mContext, R.layout.settings_header, null);
                TextView textview = returnView.findViewById(R.id.settings_header_text);
                textview.setText("Populate Database");
                textview.setTextColor(Color.BLACK);
            } else if (position == mNames.length + 2) {
                returnView = View.inflate(mContext, R.layout.settings_header, null);
                TextView textview = returnView.findViewById(R.id.settings_header_text);
                textview.setText("Populate Baby Book");
                textview.setTextColor(Color.BLACK);
            } else if (position == mNames.length + 3) {
                returnView = View.inflate(mContext, R.layout.settings_header, null);
                TextView textview = returnView.findViewById(R.id.settings_header_text);
                textview.setText("Photo Options");
                textview.setTextColor(Color.BLACK);
            } else if (position == mNames.length + 4) {
                returnView = View.inflate(mContext, R.layout.settings_header, null);
                TextView textview = returnView.findViewById(R.id.settings_header_text);
                textview.setText("Push Tools");
                textview.setTextColor(Color.BLACK);
            } else if (position == mNames.length + 5) {
                returnView = View.inflate(mContext, R.layout.settings_header, null);
                TextView textview = returnView.findViewById(R.id.settings_header_text);
                textview.setText(getDebugLine());
                textview.setTextColor(Color.BLACK);
            } else if (position == mNames.length + 6) {
                returnView = View.inflate(mContext, R.layout.settings_header, null);
                TextView textview = returnView.findViewById(R.id.settings_header_text);
                textview.setText("Crash App");
                textview.setTextColor(Color.BLACK);
            } else if (isPositionHeader(position)) {
                returnView = View.inflate(mContext, R.layout.settings_header, null);
                TextView textview = returnView.findViewById(R.id.settings_header_text);
                textview.setText(mNames[position]);
                textview.setTextColor(Color.BLACK);
            } else if (isPositionDivider(position)) {
                returnView = View.inflate(mContext, R.layout.settings_divider, null);
            } else {

                returnView = View.inflate(mContext, R.layout.settings_text_row, null);

                TextView textview = returnView.findViewById(R.id.settings_text_row_text);

                String current = mNames[position];
                textview.setText(current);
                textview.setTextColor(Color.BLACK);
            }
            return returnView;
        }

        private boolean isPositionDivider(int position) {

            boolean result = false;

            if (position >= 0 && position < mNames.length) {
                String name = mNames[position];
                // Only the exact entry DIVIDER counts. Positions outside the names, such as the
                // footer, are never dividers.
                result = name.equals("DIVIDER");
            }

            return result;
        }

        /**
         * Headers are the fixed uppercase labels plus the localized privacy and legal heading from
         * resources. Positions outside the names and null entries are never headers.
         */
        private boolean isPositionHeader(int position) {

            boolean result = false;

            if (position >= 0 && position < mNames.length) {
                String name = mNames[position];
                if (name != null) {
                    result = name.equals("GENERAL") || name.equals("COLLABORATION") ||
                             name.equals(getString(R.string.privacy_legal)) ||
                             name.equals("SHARE") || name.equals("OTHER") || name.equals("ABOUT");
                }
            }

            return result;
        }
    }

}
