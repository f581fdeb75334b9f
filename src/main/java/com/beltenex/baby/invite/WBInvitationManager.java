/*
 * Coordinates collaboration invitations for babies. It keeps flags, a comma-joined list of newly
 * added dependent ids and cached recipient names in Settings. Revocation runs in two asynchronous
 * stages: accepted invitations are untagged through CollaborationMessaging, then each untagged one
 * is revoked through WBInvitationService, with results counted until the last callback arrives.
 * Fetched accepted invites are sorted into new, updated and deleted groups by whether a local
 * Babies row has their dependent id. New invites create rows and updated ones rewrite matching
 * rows. The singleton holds the application context plus optional injected messaging and service
 * objects.
 */
package com.beltenex.baby.invite;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.beltenex.baby.Application;
import com.beltenex.baby.database.managers.BabyDataManager;
import com.beltenex.baby.database.objects.Babies;
import com.beltenex.baby.invite.api.WBInvitation;
import com.beltenex.baby.invite.api.WBInvitationService;
import com.beltenex.baby.invite.api.WBInvitationServiceHandler;
import com.beltenex.baby.utils.BabyUtils;
import com.beltenex.baby.utils.Operation;
import com.beltenex.baby.utils.OperationCallback;
import com.beltenex.baby.utils.DependentIdCheck;
import com.beltenex.baby.utils.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class WBInvitationManager {


    /**
     * Holds the comma-joined dependent ids written by saveNewlyAddedDependentIds; a non-empty
     * value makes shouldShowNewConnection true.
     */
    private static final String NEWLY_ADDED_CONNECTION_KEY =  "newly_added_connection_key";
    private static final String SHOULD_GOTO_INVITE_KEY = "should_goto_invite_key";
    private static final String SHOULD_GOTO_JOURNAL_KEY= "should_goto_journal_key";
    private static final String SHOULD_SHOW_NEW_FEATURE_SETTINGS_KEY = "should_show_new_feature_settings_key";
    private static final String HAS_PENDING_INVITES = "has_pending_invites";
    private static final String SHOULD_SHOW_MANAGER_COLLABORATORS="should_show_manage_collabs";
    public static final String USER_ID_INVITE_NAME_KEY ="per_user_id_invite_name";
    /**
     * Separates dependent id from recipient name in each cached set entry; String.split reads it
     * as a regular expression, and it holds no regex metacharacters, so it matches literally.
     */
    private static final String DELIMITER ="@comwebmdbaby@";

    /**
     * Created lazily by getInstance and then reused; once it exists, the context passed to later
     * getInstance calls is not used.
     */
    private static WBInvitationManager instance;
    private Context context;
    private CollaborationMessaging collaborationMessaging;
    private WBInvitationService inviteService;


    /**
     * Prefers the application context so the long-lived singleton keeps that rather than the
     * caller's context; falls back to the given context when it has none, and returns null for
     * null.
     */
    private static Context getAppContext(Context anyContext) {
        return anyContext != null && anyContext.getApplicationContext() != null
                ? anyContext.getApplicationContext() : anyContext;
    }

    public static WBInvitationManager getInstance(Context someContext) {
        someContext = getAppContext(someContext);

        if (instance == null) {
            instance = new WBInvitationManager(someContext);
        }

        return instance;
    }

    private WBInvitationManager(Context someContext) {
        context = someContext;
    }

    public boolean shouldGotoInvite() {
        return Settings.singleton(context).getBoolean(SHOULD_GOTO_INVITE_KEY, false);
    }

    public void setShouldGotoInvite(boolean value) {
        Settings.singleton(context).saveBoolean(SHOULD_GOTO_INVITE_KEY, value);
    }

    public boolean shouldShowNewFeature() {
        // Defaults to true, so the new-feature prompt reads as wanted until false is saved.
        return Settings.singleton(context).getBoolean(SHOULD_SHOW_NEW_FEATURE_SETTINGS_KEY, true);
    }

    public void setShouldShowNewFeature(boolean value) {
        Settings.singleton(context).saveBoolean(SHOULD_SHOW_NEW_FEATURE_SETTINGS_KEY, value);
    }

    public boolean shouldShowNewConnection() {
        // Becomes false once saveNewlyAddedDependentIds(null) clears the stored ids.
        return !getNewlyAddedDependentIds().isEmpty();
    }

    public boolean hasSentInvitesCachedValue() {
        // Written by handleCachedInviteFlag from the last fetched invite list; defaults to false.
        return Settings.singleton(context).getBoolean(HAS_PENDING_INVITES, false);
    }

    public void setHasSentInvitesCachedValue(boolean value) {
        Settings.singleton(context).saveBoolean(HAS_PENDING_INVITES, value);
    }

    public void revokeInvitations(List<WBInvitation> invitationsToRevoke, final RevokeInvitationEvents callback) {
        // Null entries are dropped because both stages compare callback counts with list sizes,
        // and every entry is dereferenced.
        invitationsToRevoke = BabyUtils.getListWithNonNullObjects(invitationsToRevoke);
        untagUsersFirst(invitationsToRevoke, callback);
    }

    /**
     * First stage: each invitation lands exactly once in untagSuccesses or untagFailures, either
     * from the messaging callback or at once when it was never accepted. The second stage starts
     * when both lists together reach the input size. Example: with three invitations, one of them
     * unaccepted, one success is added immediately and two results arrive later; only the third
     * result starts revoking. An empty list reports onCompleted with two empty lists and makes no
     * calls.
     */
    private void untagUsersFirst(final List<WBInvitation> revokeInvitations, final RevokeInvitationEvents callback) {
        if (!revokeInvitations.isEmpty()) {
            final List<WBInvitation> untagSuccesses = new ArrayList<>();
            final List<WBInvitation> untagFailures = new ArrayList<>();

            for (final WBInvitation invitation : revokeInvitations) {
                String ownerUserId = invitation.getCollaboratorOwnerId();
                String dependentId = invitation.getDependentId();
                String toUserId = invitation.getToUserId();

                // If the invitation hasn't been accepted, don't try to untag.
                // An invitation has not been accepted if the toUserId / userId is blank
                if (toUserId != null && !toUserId.isEmpty()) {
                    getCollaborationMessaging().untagUser(ownerUserId, toUserId, dependentId, new OperationCallback<Object>() {
                        @Override
                        public void onSuccess(Object param) {
                            untagSuccesses.add(invitation);
                            checkAllUntagCallbacksReceived(untagSuccesses, untagFailures, revokeInvitations, callback);
                        }

                        @Override
                        public void onFailure(Object param) {
                            untagFailures.add(invitation);
                            checkAllUntagCallbacksReceived(untagSuccesses, untagFailures, revokeInvitations, callback);
                        }
                    });
                } else {
                    // Unaccepted invitations count as untag successes so they still go on to the
                    // revoke stage.
                    untagSuccesses.add(invitation);
                    checkAllUntagCallbacksReceived(untagSuccesses, untagFailures, revokeInvitations, callback);
                }
            }
        } else {
            if (callback != null) {
                callback.onCompleted(new ArrayList<WBInvitation>(), new ArrayList<WBInvitation>());
            }
        }
    }

    /**
     * Fires the revoke stage only when the response count equals the original size, so it runs
     * once as long as each invitation reports once.
     */
    private void checkAllUntagCallbacksReceived(List<WBInvitation> successes, List<WBInvitation> failures, List<WBInvitation> originalInvites, final RevokeInvitationEvents callback) {
        int totalResponses = successes.size() + failures.size();
        if (totalResponses == originalInvites.size()) {
            revokeSuccessfullyUnTaggedInvites(successes, failures, callback);
        }
    }

    private void revokeSuccessfullyUnTaggedInvites(List<WBInvitation> untagSuccesses, List<WBInvitation> untagFailures, final RevokeInvitationEvents callback) {
        final List<WBInvitation> revokeTransactionSuccesses = new ArrayList<>();
        final List<WBInvitation> revokeTransactionFailures = new ArrayList<>();

        // untag failures never make it attempt revoking a transaction
        // however, the callback needs those objects
        // so add them directly to the failures list
        revokeTransactionFailures.addAll(untagFailures);

        if (!untagSuccesses.isEmpty()) {
            final List<String> listCounter = new ArrayList<>();

            for (final WBInvitation invitation : untagSuccesses) {
                getInviteService().revokeInvite(invitation, new WBInvitationServiceHandler() {
                    @Override
                    public void onResult(boolean success, List<WBInvitation> invitationList, String errorMessage, int responseCode) {

                        if (success) {
                            if (callback != null) {
                                // The per-invitation event is sent before the outcome is recorded;
                                // onCompleted follows after the last response.
                                callback.onInvitationRevokedSuccess(invitation.getInvitationId());
                            }

                            revokeTransactionSuccesses.add(invitation);
                        } else {
                            if (callback != null) {
                                callback.onInvitationRevokedFailure(invitation.getInvitationId());
                            }

                            revokeTransactionFailures.add(invitation);
                        }

                        // fill up this list to know how many callbacks were received.
                        listCounter.add(errorMessage);

                        // Example: two untag successes and one untag failure; onCompleted fires
                        // after the second revoke response, with the untag failure already in the
                        // failures list.
                        if (listCounter.size() == untagSuccesses.size()) {

                            if (callback != null) {
                                callback.onCompleted(revokeTransactionSuccesses, revokeTransactionFailures);
                            }
                        }
                    }
                });
            }
        } else {
            // All untags failed, so no revoke call is made and onCompleted reports those failures
            // alone.
            if (callback != null) {
                callback.onCompleted(revokeTransactionSuccesses, revokeTransactionFailures);
            }
        }
    }


    /**
     * Matches each invite to a local baby by name and DOB. If there is no match, or the match
     * carries a non-empty dependent id that DependentIdCheck.hasDifferentDependentId reports as different,
     * the baby is looked up by the invite's dependent id instead.
     */
    public void handleUpdateInviteBabies(Context someContext, List<WBInvitation> updateInvites) {
        if(someContext != null && updateInvites != null) {
            // Read once before the loop, so the DOB check below compares against the selected
            // baby's value from before these updates.
            Babies selectedBaby = BabyDataManager.getCurrentBaby(someContext);

            for (WBInvitation invite : updateInvites) {
                if (invite != null) {
                    // Matches on name and DOB in milliseconds; the invite's DOB must be non-null
                    // here.
                    Babies baby = BabyDataManager.getBaby(someContext, invite.getDependentName(), invite.getBabyDOB().getTime());
                    boolean shouldGotoTimeline = false;

                    if (baby == null || (baby != null && baby.getDependentId() != null && !baby.getDependentId().isEmpty()
                            && DependentIdCheck.hasDifferentDependentId(invite.getDependentId(), baby.getDependentId()))) {
                        baby = BabyDataManager.getCurrentUserBaby(someContext, invite.getDependentId());

                        if (baby != null) {
                            // A placeholder name, matched case-insensitively, keeps the local
                            // screen name and DOB; only the id, access level and flags come from
                            // the invite.
                            final boolean hasPersonDeleted = invite.getDependentName().toLowerCase().contains("person deleted");

                            if(!hasPersonDeleted)
                            {
                                baby.setScreenName(invite.getDependentName());
                                baby.setDob(invite.getBabyDOB().getTime());
                            }

                            baby.setDependentId(invite.getDependentId());
                            baby.setAccessLevel(invite.getRoleToInt());
                            baby.setDirty(0);
                            // Runs after the access level is set from the invite role, so an owned
                            // baby gets owner Y and level -1 instead.
                            reassignOwnedBabies(someContext, baby);
                            baby.save();

                            // A dob-changed broadcast goes out only when this baby is the selected
                            // one and its stored DOB differs from the invite's; placeholder-named
                            // invites never send it.
                            if(selectedBaby != null && selectedBaby.getDependentId() != null
                                    && selectedBaby.getDependentId().equals(invite.getDependentId()))
                            {
                                shouldGotoTimeline = selectedBaby.getDob() != invite.getBabyDOB().getTime() && !hasPersonDeleted;

                                if(shouldGotoTimeline)
                                {
                                    someContext.sendBroadcast(new Intent("baby_dob_changed"));
                                }
                            }
                        }

                    }else{
                        // Name and DOB already match, so only the dependent id, role and ownership
                        // are refreshed.
                        baby.setDependentId(invite.getDependentId());
                        baby.setAccessLevel(invite.getRoleToInt());
                        baby.setDirty(0);
                        reassignOwnedBabies(someContext, baby);
                        baby.save();
                    }
                }
            }
        }
    }

    /**
     * Creates one non-owned Babies row per invite and saves each as the selected baby in turn, so
     * after the loop the last created one is selected. Each invite needs a non-null dependent
     * name, gender and role; a null or empty list does nothing.
     */
    public void handleNewInviteBabies(Context someContext, List<WBInvitation> newInvites) {
        if (newInvites != null && !newInvites.isEmpty()) {
            for (WBInvitation invite : newInvites) {
                // skip creating a baby from an invite whose dependentName is "Person Deleted"
                // and whose dobString is missing
                boolean shouldRejectNullInviteDOB = invite.getDependentName().equalsIgnoreCase("Person Deleted") && invite.getBabyDOBString() == null;

                if (!shouldRejectNullInviteDOB) {
                    Babies baby = new Babies(Application.get().getDatabaseManager());
                    baby.setDob(invite.getBabyDOB());
                    baby.setGender(invite.getBabyGender());
                    baby.setRelationship(invite.getBabyRelationship());

                    // Any gender other than MALE, compared case-insensitively, gets the second
                    // color.
                    if (invite.getBabyGender().equalsIgnoreCase("MALE")) {
                        baby.setColor("#379fe3");
                    } else {
                        baby.setColor("#fb9ea6");
                    }

                    // Read is 2, read-write is 1, read-write-delete is 0; any other role leaves
                    // the new row's default. Level -1 is set only by reassignOwnedBabies, for
                    // owned babies.
                    switch (invite.getRole()) {
                        case WBInvitationRoleRead:
                            baby.setAccessLevel(2);
                            break;
                        case WBInvitationRoleReadWrite:
                            baby.setAccessLevel(1);
                            break;
                        case WBInvitationRoleReadWriteDelete:
                            baby.setAccessLevel(0);
                            break;
                    }

                    baby.setOwner("N");
                    baby.setScreenName(invite.getDependentName());
                    // Prebirth when the invite DOB is later than now.
                    baby.setPrebirth(isDatePreBirth(invite.getBabyDOB()));
                    baby.setDependentId(invite.getDependentId());
                    baby.setAuthCode(invite.getAuthCode());
                    baby.setCollaboratorOwnerId(invite.getCollaboratorOwnerId());
                    baby.setUsername(Settings.singleton(someContext).getSetting("preference_user_email", ""));

                    // Can turn the row back into an owned baby when its collaborator owner id
                    // equals this account's server id.
                    reassignOwnedBabies(someContext, baby);

                    baby.save();

                    Settings.singleton(someContext).saveSetting("preference_selected_baby", "" + baby.getId());
                }
            }
        }
    }

    /**
     * A null date counts as already born, and a date equal to now is not after it, so neither is
     * prebirth.
     */
    private boolean isDatePreBirth(Date someDate) {
        if (someDate != null) {
            Date currentDate = new Date();

            return someDate.after(currentDate);
        }

        return false;
    }

    /**
     * Null clears the key; an empty list stores an empty string. getNewlyAddedDependentIds reads
     * both as no ids.
     */
    public void saveNewlyAddedDependentIds(List<WBInvitation> invitations) {
        if (invitations != null) {
            List<String> idsList = new ArrayList<>();

            for (WBInvitation invitation : invitations) {
                idsList.add(invitation.getDependentId());
            }

            String idsArray = TextUtils.join(",", idsList);

            Settings.singleton(context).saveSetting(NEWLY_ADDED_CONNECTION_KEY, idsArray);
        } else {
            Settings.singleton(context).saveSetting(NEWLY_ADDED_CONNECTION_KEY, null);
        }
    }

    /**
     * Splits the stored string on commas, so "a,b" gives [a, b]. An empty value gives an empty
     * list, and String.split drops trailing empty pieces.
     */
    public List<String> getNewlyAddedDependentIds() {
        List<String> ids = new ArrayList<>();
        String json = Settings.singleton(context).getSetting(NEWLY_ADDED_CONNECTION_KEY, "");

        if (json != null && !json.isEmpty()) {
            String[] idsArray = json.split(",");

            ids.addAll(Arrays.asList(idsArray));
        }

        return ids;
    }

    /**
     * Returns on the first invite not flagged deleted; a null list, or one where every invite is
     * deleted, gives false. Entries must be non-null.
     */
    public static boolean isAtLeastOneNonDeleted(List<WBInvitation> invites) {
        if (invites != null) {
            for (final WBInvitation invite : invites) {
                if (!invite.isDeleted()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * True only when at least one fetched invite is not deleted; null or empty input stores false.
     */
    public static void handleCachedInviteFlag(Context context, List<WBInvitation> invites) {
        if (invites != null && !invites.isEmpty() && isAtLeastOneNonDeleted(invites)) {
            getInstance(context).setHasSentInvitesCachedValue(true);
        } else {
            getInstance(context).setHasSentInvitesCachedValue(false);
        }
    }

    public void setInitialSettingsShouldShowManage(final boolean show) {
        if(context != null)
        {
            Settings.singleton(context).saveBoolean(SHOULD_SHOW_MANAGER_COLLABORATORS, show);
        }
    }

    public boolean getInitialSettingsShouldShowManager()
    {
        if(context != null)
        {
            return Settings.singleton(context).getBoolean(SHOULD_SHOW_MANAGER_COLLABORATORS, false);
        }

        return false;
    }

    /**
     * Used only for revokeInvite calls; null falls back to the shared WBInvitationService.
     */
    public void setInviteService(WBInvitationService wbInvitationService) {
        this.inviteService = wbInvitationService;
    }

    /**
     * Fetches accepted invites, then, through Operation.runSerialInBackground, caches recipient
     * names and rewrites local babies for invites that already have a matching row. New and
     * deleted invites, and failed fetches, change nothing here.
     */
    public void checkBabyInviteDataChanged() {

        WBInvitationService.getInstance(context).getAcceptedInvites(new WBInvitationServiceHandler() {
            @Override
            public void onResult(final boolean success, final List<WBInvitation> invitationList, String errorMessage, int responseCode) {

                Operation.runSerialInBackground(new Runnable() {
                    @Override
                    public void run() {
                        if(success)
                        {
                            saveRecipientNames(invitationList);
                            List<WBInvitation> updateInvites = sortInvites(invitationList).updatedInvites;

                            if(updateInvites != null && updateInvites.size() > 0)
                            {
                                getInstance(context.getApplicationContext()).handleUpdateInviteBabies(context.getApplicationContext(), updateInvites);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * For each invite with a non-empty user id, dependent id and recipient name, adds "dependentId
     * + DELIMITER + name" to a set kept under that user's key.
     */
    public void saveRecipientNames(List<WBInvitation> invites)
    {
        if(context != null && invites != null && !invites.isEmpty())
        {
            for ( WBInvitation invite : invites )
            {
                if(invite != null)
                {
                    String toUserId = invite.getToUserId();
                    String dependentId = invite.getDependentId();
                    String recipientName = invite.getRecipientName();

                    if(toUserId != null && !toUserId.isEmpty()
                            && dependentId != null && !dependentId.isEmpty()
                                && recipientName != null && !recipientName.isEmpty() )
                    {
                        Settings.singleton(context).addToSet(getUserNameKey(toUserId), dependentId + DELIMITER + recipientName );
                    }
                }
            }
        }
    }

    /**
     * Returns the name from the first entry in the user's set whose id part equals dependentId.
     * Entries that do not split into exactly two parts are skipped, and null means no match or
     * missing input.
     */
    public String getRecipientName(String toUserId, String dependentId)
    {
        if(context != null && toUserId != null  && dependentId != null )
        {
            Set<String> stringSet = Settings.singleton(context).getSet(getUserNameKey(toUserId));

            if(stringSet != null)
            {
                for ( String value : stringSet )
                {
                    if(value != null)
                    {
                        String[] data = value.split(DELIMITER);

                        if(data.length == 2)
                        {
                            String key = data[0];
                            String name = data[1];

                            if(key != null && name != null && key.equals(dependentId))
                            {
                                return name;
                            }
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Example: user id u1 gives the key per_user_id_invite_name_u1.
     */
    public String getUserNameKey(String toUserId)
    {
        return USER_ID_INVITE_NAME_KEY+ "_" + toUserId;
    }

    /**
     * Like checkBabyInviteDataChanged, but hands the sorted groups to the callback and changes no
     * babies. sortInvites' database lookups run on the service callback's thread. A failed fetch
     * reports three empty lists.
     */
    public void checkNewBabyFromInvites(final WBInvitationManagerNewConnections callback) {
        WBInvitationService.getInstance(context).getAcceptedInvites(new WBInvitationServiceHandler() {
            @Override
            public void onResult(boolean success, List<WBInvitation> invitationList, String errorMessage, int responseCode) {
                if (success) {
                    saveRecipientNames(invitationList);

                    Invites sortedInvites = sortInvites(invitationList);

                    if (callback != null) {
                        callback.onResult(true, sortedInvites.newInvites, sortedInvites.updatedInvites, sortedInvites.deletedInvites);
                    }
                } else {
                    if (callback != null) {
                        callback.onResult(false, new ArrayList<WBInvitation>(), new ArrayList<WBInvitation>(), new ArrayList<WBInvitation>());
                    }
                }
            }
        });
    }

    public void setCollaborationMessaging(CollaborationMessaging collaborationMessaging) {
        this.collaborationMessaging = collaborationMessaging;
    }

    /**
     * Marks a baby as this account's own when the server id is non-empty and either its
     * collaborator owner id equals that id, or it has no collaborator owner id, its owner flag is
     * Y and its level is not -1. Then owner N becomes Y and the level becomes -1. Example: owner
     * id equal to the server id, owner N and level 1 end as owner Y and level -1.
     */
    private void reassignOwnedBabies(Context context, Babies baby)
    {
        String serverId = BabyUtils.getServerId(context);

        if(!serverId.isEmpty())
        {
            boolean belongsToAccountInvite = baby.getCollaboratorOwnerId() != null
                    && !baby.getCollaboratorOwnerId().isEmpty()
                        && serverId.equals(baby.getCollaboratorOwnerId());

            boolean isOwnerLegacyInvite = baby.getCollaboratorOwnerId() == null
                    && baby.getOwner() != null && baby.getOwner().toLowerCase().equals("y") // marked as owned, without a collaborator owner id
                        && baby.getAccessLevel() != -1; // was not explicitly access level -1 owner.


            if( belongsToAccountInvite || isOwnerLegacyInvite )
            {
                if(baby.getOwner() != null && baby.getOwner().toLowerCase().equals("n"))
                {
                    baby.setOwner("Y");
                }

                if(baby.getAccessLevel() != -1)
                {
                    baby.setAccessLevel(-1);
                }
            }
        }
    }

    /**
     * An injected instance wins; otherwise the shared CollaborationMessenger is used.
     */
    private CollaborationMessaging getCollaborationMessaging() {
        return  collaborationMessaging == null ? CollaborationMessenger.getInstance(context) : collaborationMessaging;
    }

    private WBInvitationService getInviteService() {
        return inviteService == null ? WBInvitationService.getInstance(context) : inviteService;
    }

    /**
     * Deleted invites are grouped without a database lookup. Others are new when no local baby has
     * their dependent id, and updated otherwise. The list must be non-null.
     */
    private Invites sortInvites(List<WBInvitation> invitationList) {
        List<WBInvitation> newInvites = new ArrayList<>();
        List<WBInvitation> updatedInvites = new ArrayList<>();
        List<WBInvitation> deletedInvites = new ArrayList<>();

        for (WBInvitation invite : invitationList) {
            if (invite.isDeleted()) {

                deletedInvites.add(invite);

            } else {
                Babies baby = Babies.findOneByDependentId(Application.get().getDatabaseManager(), invite.getDependentId());

                if (baby == null) {
                    newInvites.add(invite);
                } else {
                    updatedInvites.add(invite);
                }
            }
        }

        return new Invites(newInvites, updatedInvites, deletedInvites);
    }

    public boolean shouldGotoJournal() {
        return Settings.singleton(context).getBoolean(SHOULD_GOTO_JOURNAL_KEY, false);
    }

    public void setShouldGotoJournal(boolean value) {
        Settings.singleton(context).saveBoolean(SHOULD_GOTO_JOURNAL_KEY, value);
    }

    /**
     * The success and failure events fire once per revoke attempt. onCompleted fires once, with
     * untag failures included among the failures.
     */
    public interface RevokeInvitationEvents {
        void onInvitationRevokedSuccess(String invitationId);
        void onInvitationRevokedFailure(String invitationId);
        void onCompleted(List<WBInvitation> revokeTransactionSuccesses, List<WBInvitation> revokeTransactionFailures);
    }

    /**
     * Holds the three groups built by sortInvites.
     */
    private class Invites {
        public List<WBInvitation> newInvites;
        public List<WBInvitation> updatedInvites;
        public List<WBInvitation> deletedInvites;

        public Invites(List<WBInvitation> newInvites, List<WBInvitation> updatedInvites, List<WBInvitation> deletedInvites) {
            this.newInvites = newInvites;
            this.updatedInvites = updatedInvites;
            this.deletedInvites = deletedInvites;
        }
    }

    /**
     * Receives sortInvites' groups from checkNewBabyFromInvites; on failure the three lists are
     * empty.
     */
    public interface WBInvitationManagerNewConnections{
        void onResult(boolean success, List<WBInvitation> newInvites, List<WBInvitation> updatedInvites, List<WBInvitation> deletedInvites);
    }
}
