/*
 * Hosts a fragment for writing a new collaboration invite or editing an existing one, and turns
 * the fragment's events into invitation service calls with a progress indicator and a result
 * dialog. When the intent carries an invitation to edit, it is converted to invite info for the
 * fragment. Two parallel name and email lists from the intent let a send be rejected as a
 * duplicate. A send whose baby has no dependent id is handed to a background task that waits up to
 * 120 seconds for a broadcast before sending. That broadcast is only received between onResume and
 * onPause. A contact picker, gated by the contacts permission, fills in the email, and a blocking
 * dialog closes the screen when the user owns no non-deleted babies.
 */
package com.beltenex.baby.invite;

import android.Manifest;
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
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.KeyEvent;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.beltenex.baby.Application;
import com.beltenex.baby.BaseActivity;
import com.beltenex.baby.R;
import com.beltenex.baby.appboy.BabyAppboyManager;
import com.beltenex.baby.database.managers.BabyDataManager;
import com.beltenex.baby.database.objects.Babies;
import com.beltenex.baby.invite.api.WBInvitation;
import com.beltenex.baby.invite.api.WBInvitationService;
import com.beltenex.baby.invite.api.WBInvitationServiceHandler;
import com.beltenex.baby.utils.BabyUtils;
import com.beltenex.baby.utils.Settings;
import com.beltenex.core.Tracking;

import java.util.Hashtable;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class WBInvitationSendInviteActivity extends BaseActivity implements WBInvitationSendInviteFragment.WBInviteSendFragmentEvents {
    /**
     * Key for a string ArrayList of baby display names from invites already sent; it is paired by
     * index with the list stored under EXISTING_INVITE_TO_EMAIL_LIST.
     */
    public static final String EXISTING_INVITE_DEPENDENT_NAME = "existing_invite_dependent_name";
    public static final String EXISTING_INVITE_TO_EMAIL_LIST = "existing_invite_to_email";
    /**
     * Key for a serializable WBInvitation; when it is absent, invitation stays null and the
     * fragment gets no invite to edit.
     */
    public static final String INVITE_TO_EDIT = "invite_to_edit";

    /**
     * Serves as both the permission request code and the picker's activity request code, and both
     * result callbacks switch on it.
     */
    public static final int REQUEST_CONTACTS_CODE = 10000;
    private WBInvitationSendInviteFragment frag;
    private WBInvitation invitation;
    /**
     * The most recent waiting task; the receiver counts down its latch, and each send without a
     * dependent id replaces it.
     */
    private WaitForSignal waitForSignal;
    /**
     * Set to a fresh UUID on every send that passes the duplicate check; a WaitForSignal sends
     * only if its own guid still equals this, so an older task finishing after a newer send has
     * started does nothing.
     */
    private String lastGuid;
    private List<String> existingInviteDependentName;
    private List<String> existingInviteToEmail;

    /**
     * Releases the current task's latch early so it sends as soon as the action arrives instead of
     * waiting out the timeout.
     */
    private BroadcastReceiver waitForDependentId = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both checks are needed because the broadcast can arrive before any send has created
            // a task.
            if (waitForSignal != null && waitForSignal.latch != null){
                waitForSignal.latch.countDown();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.send_invite_activity);

        int bannerId = R.id.add_baby_header;
        Application.get().setHeaderColor(findViewById(bannerId));

        WBInviteInfo info = null;

        // Starts from null so that an intent without the extra leaves the screen in new-invite
        // mode.
        invitation = null;

        if (getIntent() != null){
            invitation = (WBInvitation) getIntent().getSerializableExtra(INVITE_TO_EDIT);
            info = WBCollaboratorManager.getInstance().convertWBInviteToWBInviteInfo(invitation);
            extractExistingInviteData(getIntent());
        }

        // The fragment is fully configured before the commit and reports its events back to this
        // activity.
        frag = getFragment(invitation, info);

        getSupportFragmentManager().beginTransaction().replace(R.id.root, frag).commit();

        // Runs after the fragment commit, so the blocking dialog appears over the form.
        handleRoadBlock();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so coming back from the contact picker or the permission prompt
        // fires the page view again.
        fireMetrics(invitation != null);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.beltenex.baby.DEPENDENT_ID_READY");

        // From API 33 a context-registered receiver must declare whether it is exported;
        // RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
        if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.TIRAMISU){
            registerReceiver(waitForDependentId,intentFilter, RECEIVER_NOT_EXPORTED);
        }
        else {
            registerReceiver(waitForDependentId, intentFilter);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Balances the registration in onResume; a broadcast sent while paused is missed, and the
        // waiting task then runs until its timeout.
        unregisterReceiver(waitForDependentId);
    }

    private void extractExistingInviteData(Intent intent){
        // Either list is null when its extra is missing, and isInviteAlreadySent then skips the
        // duplicate check.
        existingInviteDependentName = intent.getStringArrayListExtra(EXISTING_INVITE_DEPENDENT_NAME);
        existingInviteToEmail = intent.getStringArrayListExtra(EXISTING_INVITE_TO_EMAIL_LIST);
    }

    /**
     * isEdit only picks the page name. On a new invite, the one-time start marker is put into the
     * beacon when the settings flag is true, and the flag is then cleared so the marker fires once
     * until the flag is set again.
     */
    private void fireMetrics(boolean isEdit){

        Hashtable<String,String> omniDetails = new Hashtable<>();

        if (isEdit){
            omniDetails.put("prop37", "app-bby-set");
            omniDetails.put("pageName", "beltenex.com/app-bby-set/edit-invite");

        }
        else {
            omniDetails.put("prop37", "app-bby-set");

            boolean shouldFireNewInviteStart = Settings.singleton(this).getBoolean("should_force_new_invite_mpage",false);

            if (shouldFireNewInviteStart){
                Application.get().getmBeacon().put("prop20", "beltenex.com/app-bby-invite/new-feature_start");
                Settings.singleton(this).saveBoolean("should_force_new_invite_mpage",false);
            }

            omniDetails.put("pageName", "beltenex.com/app-bby-set/invite");
        }

        Tracking.getInstance(this).OmnitureTrackingPage(omniDetails);
    }

    private void handleRoadBlock(){
        // Zero owned, non-deleted babies means there is nothing this user can invite someone to,
        // so the roadblock is shown.
        int count = BabyDataManager.getCurrentUserBabiesThatAreOwnedAndNotDeleted(this).size();
        if (count == 0){
            showRoadBlock();
        }
    }

    /**
     * Runs the same owned-babies query as handleRoadBlock, so with zero babies the fragment gets
     * an empty list under the dialog.
     */
    private WBInvitationSendInviteFragment getFragment(WBInvitation wbInvitation, WBInviteInfo wbInviteInfo){
        WBInvitationSendInviteFragment frag = new WBInvitationSendInviteFragment();
        frag.setEditInvite(wbInvitation);
        frag.setInviteInfo(wbInviteInfo);
        frag.setBabies(BabyDataManager.getCurrentUserBabiesThatAreOwnedAndNotDeleted(this));
        frag.setFragmentEvents(this);
        return frag;
    }

    private void showRoadBlock(){
        // Skips the dialog when the activity is already being finished, since a dialog cannot be
        // shown on a closing activity.
        if (!isFinishing()){
            Dialog dialog = new AlertDialog.Builder(this)
                    .setTitle("Collaboration")
                    .setMessage("You can only collaborate with the original parent or care provider who first started tracking information for this child.\n \n To invite another collaborator, please ask the original parent or caregiver to send an invite to that person.")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK and the back key both set RESULT_OK and finish.
                            setResult(RESULT_OK);
                            finish();
                        }
                    })
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_BACK){
                                setResult(RESULT_OK);
                                finish();
                            }

                            // Returning true for every key consumes all keys. Together with
                            // setCanceledOnTouchOutside(false), the only ways out of the dialog
                            // close the activity.
                            return true;
                        }
                    })
                    .create();

            dialog.setCanceledOnTouchOutside(false);

            dialog.show();
        }
    }

    /**
     * A null info gives an empty invitation with no dependent id. Otherwise only the first
     * selected baby is used, so the list must not be empty. The dependent id comes from that baby,
     * or failing that from the stored record with the same local id: a baby with id 42 and an
     * empty dependent id leads to getBabyWithId("42"). The owner id is set only when the server id
     * is non-empty.
     */
    private WBInvitation convertToInvitation(WBInviteInfo info){
        WBInvitation  invitation = new WBInvitation();

        if (info != null){
            Babies baby = info.getSelectedBabies().get(0);

            if (baby.getDependentId() != null && !baby.getDependentId().isEmpty()){
                invitation.setDependentId(baby.getDependentId());
            }
            else {
                Babies firstTimeBaby = BabyDataManager.getBabyWithId("" + baby.getId());
                if (firstTimeBaby != null){
                    invitation.setDependentId(firstTimeBaby.getDependentId());
                }
            }

            invitation.setInvitationId(info.getInvitationId());
            invitation.setToEmailAddress(info.getEmail());
            invitation.setRole(info.getPermissions());
            invitation.setComment(info.getPersonalMessage());
            invitation.setFromName(info.getInviterName());
            invitation.setRecipientName(info.getInviteeName());

            String srvId = BabyUtils.getServerId(this);
            if (!srvId.isEmpty()){
                invitation.setOwnerId(srvId);
            }
        }

        return invitation;
    }

    /**
     * Compares the first selected baby's display name and the entered email against the two lists
     * index by index, and only when both lists exist and are the same size. Both values must match
     * exactly at the same index: with names [Ava, Ben] and emails [e1, e2], Ben with e2 matches at
     * index 1, but Ben with e1 does not. Null entries never match.
     */
    private boolean isInviteAlreadySent(WBInviteInfo info){
        boolean isSent = false;
        if (existingInviteDependentName != null && existingInviteToEmail != null){
            if (existingInviteDependentName.size() == existingInviteToEmail.size()){
                List<Babies> babies = info.getSelectedBabies();

                if (babies != null){
                    String name = babies.get(0).getDisplayScreenName();
                    String email = info.getEmail();

                    for (int i=0; i < existingInviteToEmail.size(); i++){
                        String batchName = existingInviteDependentName.get(i);
                        String batchEmail = existingInviteToEmail.get(i);

                        if (batchName != null && name != null &&
                            batchEmail != null && email != null){
                            if (batchName.equals(name) &&
                                batchEmail.equals(email)){
                                isSent = true;
                                break;
                            }
                        }
                    }
                }
            }
        }

        return isSent;
    }

    //region WBInviteSendFragmentEvents
    @Override
    public void sendInvite(WBInviteInfo info) {
        // The duplicate check runs before any progress, tracking or GUID change, so a rejected
        // send leaves any pending wait untouched.
        boolean isSent = isInviteAlreadySent(info);

        if (isSent){
            if (!isFinishing()){
                new AlertDialog.Builder(this)
                        .setTitle("Error")
                        .setMessage("Duplicate invite already sent")
                        .setPositiveButton("OK", null)
                        .create()
                        .show();
            }
            return;
        }

        // A new GUID is assigned before the branch, so an earlier waiting task becomes obsolete
        // even when this send goes straight to the service.
        lastGuid = UUID.randomUUID().toString();

        Application.get().showProgress(this, "", "Sending Invitation...");

        Hashtable<String,String> omniDetails = new Hashtable<>();
        omniDetails.put("prop37", "app-bby-set");
        omniDetails.put("prop20", "beltenex.com/app-bby-set/invite_sent-invite");
        Tracking.getInstance(this).OmnitureTrackingAdHoc(omniDetails);

        WBInvitation wbInvitation = convertToInvitation(info);

        // Without a dependent id, the progress stays on screen while the task waits. The task
        // converts info again afterwards, so the stored-record lookup gets a second chance.
        if (wbInvitation.getDependentId() == null || wbInvitation.getDependentId().isEmpty()){
            CountDownLatch countDownLatch = new CountDownLatch(1);

            waitForSignal = new WaitForSignal(lastGuid, countDownLatch, info);
            // The thread pool executor keeps the blocking await off AsyncTask's serial executor,
            // so it does not hold up other tasks queued there.
            waitForSignal.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else {
            sendInvite(wbInvitation);
        }
    }

    /**
     * Both outcomes hide the progress first. On success, the user is tagged with the owner and
     * dependent ids and the collaborator event fires before the dialog. On failure, a generic
     * error is shown and the screen stays open for another try.
     */
    private void sendInvite(WBInvitation wbInvitation){
        WBInvitationService.getInstance(this).sendInvite(wbInvitation, new WBInvitationServiceHandler() {
            @Override
            public void onResult(boolean isSuccess, List<WBInvitation> invitations, String message, int statusCode) {

                Application.get().hideProgress();

                if (isSuccess){
                    CollaborationMessenger.getInstance(WBInvitationSendInviteActivity.this)
                                          .tagUser(wbInvitation.getOwnerId(), wbInvitation.getDependentId(), null);

                    BabyAppboyManager.getInstance(WBInvitationSendInviteActivity.this).fireNewCollaboratorEvent();

                    if (!isFinishing()){
                        AlertDialog dialog = new AlertDialog.Builder(WBInvitationSendInviteActivity.this)
                                .setTitle("Success")
                                .setMessage("Invitation sent successfully!!!")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Set only when OK is tapped, just before the activity
                                        // closes.
                                        WBInvitationManager.getInstance(WBInvitationSendInviteActivity.this).setInitialSettingsShouldShowManage(true);

                                        finish();
                                    }
                                })
                                .create();
                        dialog.show();
                    }
                }
                else {
                    if (!isFinishing()){
                        AlertDialog dialog = new AlertDialog.Builder(WBInvitationSendInviteActivity.this)
                                .setTitle("Error")
                                .setMessage("Network connection error")
                                .setPositiveButton("OK", null)
                                .create();
                        dialog.show();
                    }
                }
            }
        });
    }

    /**
     * Unlike sendInvite, there is no duplicate check and no wait for a dependent id; the converted
     * invitation goes straight to updateInvite.
     */
    @Override
    public void updateInvite(WBInviteInfo info) {
        Hashtable<String,String> omniDetails = new Hashtable<>();
        omniDetails.put("prop20", "beltenex.com/app-bby-set/edit-invite_resend-invite");
        Tracking.getInstance(this).OmnitureTrackingAdHoc(omniDetails);

        Application.get().showProgress(this, "", "Updating Invitation...");

        WBInvitation wbInvitation = convertToInvitation(info);

        WBInvitationService.getInstance(this).updateInvite(wbInvitation, new WBInvitationServiceHandler() {
            @Override
            public void onResult(boolean isSuccess, List<WBInvitation> invitations, String message, int statusCode) {
                Application.get().hideProgress();

                if (isSuccess){
                    if (!isFinishing()){
                        AlertDialog dialog = new AlertDialog.Builder(WBInvitationSendInviteActivity.this)
                                .setTitle("Success")
                                .setMessage("Invitation edited successfully!!!")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                })
                                .create();
                        dialog.show();
                    }
                }
                else {
                    if (!isFinishing()){
                        AlertDialog dialog = new AlertDialog.Builder(WBInvitationSendInviteActivity.this)
                                .setTitle("Error")
                                .setMessage("Network connection error")
                                .setPositiveButton("OK", null)
                                .create();
                        dialog.show();
                    }
                }
            }
        });
    }

    /**
     * Same flow as updateInvite, except for the tracking value and the service call, which changes
     * only the role.
     */
    @Override
    public void updateInvitationRole(WBInviteInfo info) {
        Hashtable<String,String> omniDetails = new Hashtable<>();
        omniDetails.put("prop20", "beltenex.com/app-bby-set/edit-invite_change-permission-level");
        Tracking.getInstance(this).OmnitureTrackingAdHoc(omniDetails);

        Application.get().showProgress(this, "", "Updating Invitation...");

        WBInvitation wbInvitation = convertToInvitation(info);

        WBInvitationService.getInstance(this).updateInvitationRole(wbInvitation, new WBInvitationServiceHandler() {
            @Override
            public void onResult(boolean isSuccess, List<WBInvitation> invitations, String message, int statusCode) {

                Application.get().hideProgress();

                if (isSuccess){
                    if (!isFinishing()){
                        AlertDialog dialog = new AlertDialog.Builder(WBInvitationSendInviteActivity.this)
                                .setTitle("Success")
                                .setMessage("Invitation edited successfully!!!")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                })
                                .create();
                        dialog.show();
                    }
                }
                else {
                    if (!isFinishing()){
                        AlertDialog dialog = new AlertDialog.Builder(WBInvitationSendInviteActivity.this)
                                .setTitle("Error")
                                .setMessage("Network connection error")
                                .setPositiveButton("OK", null)
                                .create();
                        dialog.show();
                    }
                }
            }
        });
    }

    @Override
    public void requestContacts() {
        // The tracking call runs right after the picker request, whether or not a permission
        // prompt appears first.
        doLaunchContactPicker();

        Hashtable<String,String> omniDetails = new Hashtable<>();
        omniDetails.put("prop37", "app-bby-set");
        omniDetails.put("prop20", "beltenex.com/app-bby-set/invite_contacts-pressed");
        Tracking.getInstance(this).OmnitureTrackingAdHoc(omniDetails);
    }
    //endregion

    public void doLaunchContactPicker() {
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_CONTACTS);
        // Without the permission, the picker is started later from onRequestPermissionsResult, and
        // only if access is granted.
        if(permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_CONTACTS},REQUEST_CONTACTS_CODE);
        } else {
            launchContactPickerWithPermissions();
        }
    }

    private void launchContactPickerWithPermissions(){
        Intent contactPickerIntent = new Intent(Intent.ACTION_PICK,
                ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(contactPickerIntent, REQUEST_CONTACTS_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick or any other request code is ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CONTACTS_CODE:
                    String email = getEmailWithData(data);
                    // A contact with no email address leaves the fragment's email field unchanged.
                    if (email != null && !email.isEmpty()){
                        if (frag != null) {
                            frag.setEmail(email);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * The last path segment of the picked contact's URI is used as the contact id, so a URI ending
     * in /contacts/57 queries email rows with CONTACT_ID 57. Only the first returned row is read,
     * and no sort order is given, so for a contact with several addresses the one returned is not
     * fixed.
     */
    private String getEmailWithData(Intent data){
        String email = null;

        if (data != null){
            Uri uri = data.getData();

            if (uri != null && uri.getLastPathSegment() != null && !uri.getLastPathSegment().isEmpty()){
                Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                        ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?", new String[] { uri.getLastPathSegment() }, null);

                try {
                    if (cursor != null && cursor.moveToFirst()) {
                        email = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                    }
                } finally {
                    if (cursor != null) {
                        // Closed in finally so the cursor is released even if reading the column
                        // throws.
                        cursor.close();
                    }
                }
            }
        }

        return email;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        boolean canLaunch = false;

        // An empty results array, as with an interrupted request, leaves canLaunch false. The
        // first result must be granted, and the second too when it exists; only one permission is
        // requested here.
        if (grantResults.length > 0) {
            canLaunch = grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && (grantResults.length <= 1 || grantResults[1] == PackageManager.PERMISSION_GRANTED);
        }

        switch (requestCode) {
            case REQUEST_CONTACTS_CODE:
                if (canLaunch) {
                    launchContactPickerWithPermissions();
                }
                break;
        }
    }

    // Waits (up to two minutes) for the dependent id broadcast, then sends the invite if it is still the latest one
    private class WaitForSignal extends AsyncTask<Void, Void, Void>{

        /**
         * Created with a count of 1, so a single countDown from the receiver releases the wait.
         */
        public CountDownLatch latch;
        public String guid;
        public WBInviteInfo invitation;

        public WaitForSignal(String guid, CountDownLatch cdl, WBInviteInfo invitation){
            this.guid = guid;
            this.latch = cdl;
            this.invitation = invitation;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            try {
                // Returns after the countDown or after 120 seconds, whichever comes first. The
                // return value is ignored, so on a timeout or an interruption onPostExecute still
                // runs and tries to send.
                this.latch.await(120L, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // onPostExecute runs on the main thread and reads the activity's current lastGuid, so
            // only the newest send attempt goes through.
            if (guid != null && lastGuid != null && guid.equals(lastGuid)){
                sendInvite(convertToInvitation(this.invitation));
            }
        }
    }
}
