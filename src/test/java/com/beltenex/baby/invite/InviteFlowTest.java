/*
 * Drives the invitation features end to end under Robolectric, running the app's screens against
 * stub servers and checking both what the screens show and what the servers recorded. Each test
 * sets up accounts and invitations partly on the server directly and partly through the UI. The
 * static helpers put a member into the signed-in state, start the app to its home screen, open
 * Settings rows and follow the activities the app asks to start. Draining the started-activity
 * queue before an action means each follow sees only the starts that action caused. One server set
 * serves every test in the class, so each test uses its own owner and recipient emails.
 */
package com.beltenex.baby.invite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.app.AlertDialog;
import android.content.DialogInterface;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.beltenex.baby.R;

import com.beltenex.baby.AppHost;
import com.beltenex.baby.Application;
import com.beltenex.baby.MasterActivity;
import com.beltenex.baby.capture.SignedInBaby;
import com.beltenex.baby.database.managers.BabyDataManager;
import com.beltenex.baby.database.objects.Babies;
import com.beltenex.baby.photo.service.UploadPhotoService;
import com.beltenex.baby.utils.BabyUtils;
import com.beltenex.baby.utils.Settings;
import com.beltenex.stubserver.AccountService;
import com.beltenex.stubserver.InviteService;
import com.beltenex.stubserver.StubServers;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;


import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class InviteFlowTest {

    /**
     * There is one owner email per test because the accounts on the shared servers persist from
     * test to test, and inviteTo expects exactly one invitation per recipient.
     */
    static final String OWNER = "owner@example.com";
    static final String OWNER2 = "owner2@example.com";
    static final String OWNER3 = "owner3@example.com";

    /**
     * One set of servers for the class, as for one run of the app's process (SubscribeService, for
     * one, keeps the address it first read). Each test uses its own members.
     */
    private static StubServers servers;

    /**
     * The first test starts the servers; later tests get a new app process state pointed back at
     * the same servers.
     */
    @Before
    public void setUp() {
        servers = serversFor(servers);
    }

    /**
     * Stops the shared servers once, after every test in the class has run.
     */
    @AfterClass
    public static void tearDown() {
        servers.stop();
    }

    /** The running servers (started on first use), with the app pointed at them. */
    public static StubServers serversFor(StubServers running) {
        // On the first call there are no servers yet, so AppHost starts them and returns them.
        if (running == null) {
            return AppHost.startServers();
        }
        // Later calls reset to a fresh process state first, then write the running address into
        // the default shared preferences under local_server.
        AppHost.newProcess();
        // commit() writes synchronously, so the address is in place before the app next reads its
        // preferences.
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("local_server", running.baseUrl()).commit();
        return running;
    }

    /** A member signed in as LoginActivity leaves it, with one owned baby known to the server. */
    public static Babies signIn(StubServers servers, String email, String babyName) {
        // The password and birth date are fixed; the returned account carries the server's userId
        // and its persons map, both used below.
        AccountService.Account account = servers.accounts.createAccount(email, "secret12", "01/01/1990");
        // The server's cookie string becomes the app's auth_cookies and also feeds the
        // registration id saved from it.
        String cookies = servers.accounts.signIn(email);
        Settings settings = Settings.singleton(RuntimeEnvironment.getApplication());
        settings.saveSetting("auth_cookies", cookies);
        BabyUtils.updateRegIDinSP(RuntimeEnvironment.getApplication(), cookies);
        settings.saveSetting("preference_user_email", email);
        settings.saveSetting("preference_logged_in_status", "true");
        settings.saveSetting("proceed_with_pin", "false");
        // This is the server's user id for the member, the same value the tests later use as
        // ownerId in invitations and tag keys.
        BabyUtils.saveServerId(RuntimeEnvironment.getApplication(), account.userId);
        // With no baby name the member is signed in with no baby, locally or on the server; the
        // acceptance test relies on this for the recipient.
        if (babyName == null) {
            return null;
        }
        // The baby is three months old: today's date with three taken off its month field.
        Calendar dob = Calendar.getInstance();
        dob.add(Calendar.MONTH, -3);
        // The person id is the user id with a leading 5, so each account's baby gets its own id;
        // the local row below uses the same value as its dependent id.
        String personId = "5" + account.userId;
        Map<String, Object> person = new LinkedHashMap<>();
        person.put("firstNameField", babyName);
        person.put("dOBField", dob.get(Calendar.DAY_OF_MONTH));
        // Calendar months count from zero, so a March birth date (MONTH 2) is stored as 3.
        person.put("mOBField", dob.get(Calendar.MONTH) + 1);
        person.put("yOBField", dob.get(Calendar.YEAR));
        person.put("genderField", 2);
        person.put("relationshipField", 4);
        // This registers the baby as the account's person on the server, and invitations then name
        // it by dependantId.
        account.persons.put(personId, person);

        // The matching local row is owned (Y), has access level 0 and has its dirty flag cleared.
        Babies baby = new Babies(Application.get().getDatabaseManager());
        baby.setUsername(email);
        baby.setScreenName(babyName);
        baby.setDob(dob.getTime());
        baby.setGender("Female");
        baby.setRelationship("Mother");
        baby.setColor("Pink");
        baby.setOwner("Y");
        baby.setAccessLevel(0);
        baby.setDependentId(personId);
        baby.setDirty(0);
        baby.save();
        // Made current so the home screen opens on this baby.
        BabyDataManager.setCurrentBaby(RuntimeEnvironment.getApplication(), baby);
        return baby;
    }

    /** Starts the app from its launcher and follows its screens to the home screen. */
    public static MasterActivity startHome() {
        // Follows each next activity the app asks to start, for up to 40 rounds of
        // AppHost.run(500), until the top one is the home screen; the assertion message names the
        // activity where it stopped.
        Activity top = AppHost.launch();
        for (int i = 0; i < 40 && !(top instanceof MasterActivity); i++) {
            AppHost.run(500);
            Activity next = AppHost.followNextStart();
            if (next != null) {
                top = next;
            }
        }
        assertTrue(String.valueOf(top), top instanceof MasterActivity);
        return (MasterActivity) top;
    }

    /**
     * The home screen hosts its tabs as child activities; this returns the one its
     * LocalActivityManager shows now.
     */
    public static Activity current(MasterActivity master) {
        return master.getLocalActivityManager().getCurrentActivity();
    }

    /** Opens the Settings tab and taps the row with that label. */
    public static Activity tapSettingsRow(MasterActivity master, String label) {
        // Switches to the Settings tab as a tap on its menu item would, then waits for the tab's
        // activity to build its list.
        master.onTabClicked(master.findViewById(R.id.menu_settings));
        AppHost.run(500);
        Activity settings = current(master);
        ListView list = settings.findViewById(R.id.settings_list);
        ListAdapter adapter = list.getAdapter();
        // Builds each row view from the adapter and matches the label as a whole bracketed text,
        // so a label matches only a TextView holding exactly those words.
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            if (AppHost.screen(settings).length() > 0 && texts(row).contains("[" + label + "]")) {
                // Clicks through the list so its item listener runs with this row's position and
                // id.
                list.performItemClick(row, i, adapter.getItemId(i));
                AppHost.run(1500);
                return settings;
            }
        }
        // When no row has that label, the test fails here.
        throw new AssertionError("no row " + label);
    }

    /** Every activity the app asked to start since the last call. */
    public static List<Intent> drainStarted() {
        // Each getNextStartedActivity call removes one intent from the application's record, so
        // the loop empties it.
        List<Intent> all = new java.util.ArrayList<>();
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            all.add(next);
        }
        return all;
    }

    /** Starts the activity of that class the app asked for since the last call. */
    public static Activity follow(Class<? extends Activity> type) {
        // Takes the first intent whose component is that class and starts it through AppHost;
        // intents with no component are skipped and the other drained intents are dropped.
        for (Intent intent : drainStarted()) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                return AppHost.start(intent);
            }
        }
        throw new AssertionError("not started: " + type.getSimpleName());
    }

    /** The home screen comes back to the front (after a screen it started has closed). */
    public static void resume(Activity master) {
        // Pausing and then resuming through the instrumentation makes whatever the home screen
        // does in onResume run again, which the shared-baby test relies on to pick up server
        // changes.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(master);
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(master);
        AppHost.run(1000);
    }

    /**
     * Builds the depth-first text of a view tree, with each TextView's text in brackets: a row
     * holding TextViews "Lily" and "Owner" gives "[Lily][Owner]". Buttons and edit fields count
     * too, as TextView subclasses.
     */
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) {
            out.append('[').append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    /**
     * Replaces the text of the EditText with that id, with no wait afterwards.
     */
    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Clicks the view with that id, then lets the app run for 1500 so the requests and dialogs the
     * click starts can finish.
     */
    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        AppHost.run(1500);
    }

    /** The message of the dialog showing last, answered with its positive button. */
    static String answerDialog() {
        // Casts the latest shown dialog, so a non-alert dialog fails here; the message is read
        // before the click, which may dismiss the dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = String.valueOf(shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.run(500);
        return message;
    }

    /**
     * Collects the server's invitations to that email and fails unless there is exactly one, so an
     * edit must change the invitation rather than add another.
     */
    static InviteService.Invite inviteTo(StubServers servers, String email) {
        List<InviteService.Invite> invites = new java.util.ArrayList<>();
        for (InviteService.Invite invite : servers.invites.invites()) {
            if (invite.toEmail.equals(email)) {
                invites.add(invite);
            }
        }
        assertEquals(1, invites.size());
        return invites.get(0);
    }

    @Test
    public void invitationIsSentEditedAndItsRoleChanged() {
        // Lily is owned by OWNER on both server and device, and grandma has an account, so the
        // invitation goes to an existing member.
        Babies lily = signIn(servers, OWNER, "Lily");
        servers.accounts.createAccount("grandma@example.com", "secret12", "01/01/1950");
        MasterActivity master = startHome();

        // no invitation yet: the row opens the send form
        drainStarted();
        // Earlier starts were drained just above, so follow finds the form this tap opened.
        tapSettingsRow(master, "Invite Collaborators");
        Activity form = follow(WBInvitationSendInviteActivity.class);
        // On failure the message shows the form's screen and the server's request log.
        assertTrue(AppHost.screen(form) + servers.requests(), form instanceof WBInvitationSendInviteActivity);

        // an invalid email and no recipient name: the form's errors, nothing sent
        int invitesBefore = servers.invites.invites().size();
        // The count taken just above must be unchanged after this failed submit.
        type(form, R.id.send_invite_to_email, "grandma@example");
        click(form, R.id.send_invite_button);
        assertEquals(View.VISIBLE, form.findViewById(R.id.send_invite_to_email_error_message_root).getVisibility());
        assertEquals(View.VISIBLE, form.findViewById(R.id.send_invite_to_name_error_message_root).getVisibility());
        assertEquals(invitesBefore, servers.invites.invites().size());

        type(form, R.id.send_invite_to_email, "grandma@example.com");
        type(form, R.id.send_invite_to_name, "Grandma");
        type(form, R.id.send_invite_your_name, "Mom");
        ((ViewGroup) form.findViewById(R.id.send_invite_select_baby_horizontal_scroll_root)).getChildAt(0).performClick();
        // The first child of the baby strip was tapped above to pick Lily; the read-and-edit role
        // reaches the server as ReadWrite.
        click(form, R.id.send_invite_read_edit_button);
        click(form, R.id.send_invite_button);
        // A further wait after the click's own lets the send's answer and its dialog arrive.
        AppHost.run(1500);
        assertEquals("Invitation sent successfully!!!", answerDialog());
        // Answering the success dialog closes the form, and resume then brings the home screen
        // back.
        assertTrue(form.isFinishing());
        resume(master);
        InviteService.Invite sent = inviteTo(servers, "grandma@example.com");
        // The invitation names the baby by the person id that signIn made.
        assertEquals(lily.getDependentId(), sent.dependantId);
        assertEquals("ReadWrite", sent.role);
        assertEquals("Grandma", sent.recipientName);

        // the sent invitation is listed; tapping it edits it
        tapSettingsRow(master, "Manage Collaborators");
        Activity list = follow(WBCollaboratorsActivity.class);
        assertTrue(AppHost.screen(list), list instanceof WBCollaboratorsActivity);
        // An invitation not yet accepted is listed as "connection pending".
        assertTrue(AppHost.screen(list), AppHost.screen(list).contains("[connection pending]"));
        // The sticky-header list wraps a plain ListView, which gets the click; row 0 is this
        // owner's only invitation.
        ListView rows = ((StickyListHeadersListView) list.findViewById(R.id.sent_invite_list)).getWrappedList();
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        AppHost.run(500);
        Activity edit = follow(WBInvitationSendInviteActivity.class);
        type(edit, R.id.send_invite_to_name, "Granny");
        // Choosing read only changes the server role to Read.
        click(edit, R.id.send_invite_read_button);
        click(edit, R.id.send_invite_button);
        AppHost.run(1500);
        assertEquals("Invitation edited successfully!!!", answerDialog());
        assertEquals("Granny", inviteTo(servers, "grandma@example.com").recipientName);
        assertEquals("Read", inviteTo(servers, "grandma@example.com").role);
        resume(master);

        // once accepted, only its role changes
        servers.invites.accept("grandma@example.com");
        // After the recipient accepts on the server, reopening the list fetches it anew, now shown
        // as accepted.
        tapSettingsRow(master, "Manage Collaborators");
        list = follow(WBCollaboratorsActivity.class);
        assertTrue(AppHost.screen(list), AppHost.screen(list).contains("[connection accepted]"));
        rows = ((StickyListHeadersListView) list.findViewById(R.id.sent_invite_list)).getWrappedList();
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        AppHost.run(500);
        edit = follow(WBInvitationSendInviteActivity.class);
        // For an accepted invitation the form offers Update; only the role changes here, to read,
        // edit and delete.
        assertTrue(AppHost.screen(edit), AppHost.screen(edit).contains("[Update]"));
        click(edit, R.id.send_invite_read_edit_delete_button);
        click(edit, R.id.send_invite_button);
        AppHost.run(1500);
        assertEquals("Invitation edited successfully!!!", answerDialog());
        assertEquals("ReadWriteDelete", inviteTo(servers, "grandma@example.com").role);
    }

    @Test
    public void collaboratorIsRevokedAndItsTagRemoved() throws Exception {
        // Everything before the UI happens on the server: OWNER2 invites grandma2, she accepts,
        // and with her own cookie she posts a tag for the owner's baby.
        signIn(servers, OWNER2, "Lily");
        servers.accounts.createAccount("grandma2@example.com", "secret12", "01/01/1950");
        String grandma = servers.accounts.signIn("grandma2@example.com");
        sendAsOwner(servers, OWNER2, "grandma2@example.com", "ReadWrite");
        servers.invites.accept("grandma2@example.com");
        String owner = servers.accounts.account(OWNER2).userId;
        // The invitation's dependantId is the owner's person id, which the tag body names as
        // personid.
        String dep = inviteTo(servers, "grandma2@example.com").dependantId;
        post(servers, "/api/svcgateway/collabmsg/collab/babymobileapp/tag", grandma,
                "{\"ownerid\":\"" + owner + "\",\"personid\":\"" + dep + "\"}");
        MasterActivity master = startHome();

        drainStarted();
        tapSettingsRow(master, "Manage Collaborators");
        Activity list = follow(WBCollaboratorsActivity.class);
        assertTrue(AppHost.screen(list), AppHost.screen(list).contains("[connection accepted]"));
        // Edit mode shows a revoke checkbox on each row; the first row's box is ticked below.
        click(list, R.id.send_invite_edit_button);
        ListView rows = ((StickyListHeadersListView) list.findViewById(R.id.sent_invite_list)).getWrappedList();
        View row = rows.getAdapter().getView(0, null, rows);
        row.findViewById(R.id.send_invite_revoke_checkbox).performClick();
        click(list, R.id.send_invite_button);
        // The revoke asks for confirmation, and its positive button goes ahead.
        assertEquals("Are you sure you want to revoke?", answerDialog());
        AppHost.run(2000);
        // The server marks the invitation REVOKED and drops the tag keyed
        // owner/person/collaborator, the key built in the next check.
        assertEquals(InviteService.REVOKED, inviteTo(servers, "grandma2@example.com").status);
        assertTrue(servers.invites.tags().toString(), !servers.invites.tags().containsKey(owner + "/" + dep + "/"
                + servers.accounts.account("grandma2@example.com").userId));
        // nothing left: the list closes
        assertTrue(list.isFinishing());
    }

    @Test
    public void acceptedInvitationBringsTheSharedBaby() throws Exception {
        signIn(servers, OWNER3, "Lily");
        // Dad has no account yet when invited; the Read role shows up below as access level 2.
        sendAsOwner(servers, OWNER3, "dad@example.com", "Read");
        // the owner's baby is on the owner's device only
        Application.get().getDatabaseManager().getWritableDatabase().delete("babies", null, null);
        // Dad signs in with no baby of his own, so only the accepted invitation can bring one.
        signIn(servers, "dad@example.com", null);
        servers.invites.accept("dad@example.com");

        MasterActivity master = startHome();
        // Extra time lets the home screen's sync fetch the shared baby and make it current.
        AppHost.run(1000);
        Babies shared = BabyDataManager.getCurrentBaby(master);
        assertEquals("Lily", shared.getScreenName());
        // The shared copy belongs locally to dad, is not owned, and records OWNER3's user id as
        // its collaborator owner.
        assertEquals("dad@example.com", shared.getUsername());
        assertEquals(2, shared.getAccessLevel());
        assertTrue(!shared.isOwner());
        assertEquals(servers.accounts.account(OWNER3).userId, shared.getCollaboratorOwnerId());
        // Home also starts a new-connection screen that names the baby.
        Activity welcome = follow(WBInvitationNewConnectionActivity.class);
        assertTrue(AppHost.screen(welcome), AppHost.screen(welcome).contains("Lily"));
        // The server now holds a tag keyed by collaborator owner, person and dad's user id.
        assertTrue(servers.invites.tags().toString(),
                servers.invites.tags().containsKey(shared.getCollaboratorOwnerId() + "/" + shared.getDependentId() + "/"
                        + servers.accounts.account("dad@example.com").userId));

        // the owner gives full access: on the next resume the shared baby is updated, not added again
        String id = inviteTo(servers, "dad@example.com").id;
        // The owner changes the role on the server with its own cookie, as from another device.
        post(servers, "/api/invitation/Invitationapi.svc/invitation/" + id + "/role", servers.accounts.signIn(OWNER3),
                "{\"newRole\":\"ReadWriteDelete\"}");
        resume(master);
        AppHost.run(1000);
        // There is still one baby: the update replaced its access level, and ReadWriteDelete shows
        // as 0, the level signIn gives an owned baby.
        List<Babies> babies = BabyDataManager.getCurrentUserBabiesNotDeleted(master);
        assertEquals(1, babies.size());
        assertEquals(0, babies.get(0).getAccessLevel());
    }

    @Test
    public void uploadedPhotoOfASharedBabyMessagesItsCollaborators() throws Exception {
        // SignedInBaby signs in owner4 with Lily, and baby() returns that local baby.
        SignedInBaby.signIn(servers, "owner4@example.com", "Lily");
        Babies lily = SignedInBaby.baby();
        servers.accounts.createAccount("grandma4@example.com", "secret12", "01/01/1950");
        sendAsOwner(servers, "owner4@example.com", "grandma4@example.com", "Read");
        servers.invites.accept("grandma4@example.com");
        String owner = servers.accounts.account("owner4@example.com").userId;
        String grandma = servers.accounts.account("grandma4@example.com").userId;
        post(servers, "/api/svcgateway/collabmsg/collab/babymobileapp/tag", servers.accounts.signIn("grandma4@example.com"),
                "{\"ownerid\":\"" + owner + "\",\"personid\":\"" + lily.getDependentId() + "\"}");

        // the owner saves a new photo memory; the upload service the save started announces the finished upload
        SignedInBaby.saveNewPhoto("lily.jpg");
        // Saving started the upload service; its intent is taken from the started services and run
        // by hand.
        Intent upload = SignedInBaby.startedService(UploadPhotoService.class);
        assertNotNull(upload);
        // startCommand(0, 1) passes no flags and start id 1.
        Robolectric.buildService(UploadPhotoService.class, upload).create().startCommand(0, 1);
        AppHost.run(4000);

        List<Map<String, Object>> messages = servers.invites.messages();
        // Exactly one message is expected: type photouploaded, addressed to grandma's user id
        // alone, with Lily's name in its parameters; the request log is printed on failure.
        assertEquals(servers.requests().toString(), 1, messages.size());
        assertEquals("photouploaded", messages.get(0).get("type"));
        assertEquals(java.util.Collections.singletonList(grandma), messages.get(0).get("to"));
        assertTrue(String.valueOf(messages.get(0).get("msgParams")), String.valueOf(messages.get(0).get("msgParams")).contains("Lily"));
    }

    /** The owner invites from another device: the invitation service is called directly. */
    static void sendAsOwner(StubServers servers, String owner, String to, String role) throws Exception {
        // The invitation uses the first key of the owner's persons map, which after this class's
        // signIn is its only baby.
        AccountService.Account a = servers.accounts.account(owner);
        String dep = a.persons.keySet().iterator().next();
        String answer = post(servers, "/api/invitation/InvitationAPI.svc/invite", servers.accounts.signIn(owner),
                "{\"sourceId\":\"12\",\"toEmailAddress\":\"" + to + "\",\"dependantId\":\"" + dep
                        + "\",\"role\":\"" + role + "\",\"recepientName\":\"Dad\",\"fromName\":\"Mom\",\"ownerId\":\"" + a.userId + "\"}");
        // A success answer contains "code":1; any other answer fails the test and is shown.
        assertTrue(answer, answer.contains("\"code\":1"));
    }

    /**
     * Sends a JSON POST with the given cookie header to a path on the stub servers and returns the
     * whole reply body, read with the \A delimiter so one next() takes everything, or "" when the
     * body is empty. A reply with an error status makes getInputStream throw, which fails the
     * test.
     */
    static String post(StubServers servers, String path, String cookies, String body) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(servers.baseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Cookie", cookies);
        c.setRequestProperty("Content-Type", "application/json");
        c.getOutputStream().write(body.getBytes("UTF-8"));
        try (java.util.Scanner in = new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return in.hasNext() ? in.next() : "";
        }
    }

}
