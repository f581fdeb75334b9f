/*
 * Robolectric tests that sign a user in against stub servers, open the Settings tab of the home
 * screen, and drive sign-out and the account settings screen through real views and dialogs. Each
 * test gets fresh stub servers in setUp, which tearDown stops. settingsTab() builds the shared
 * starting state: it creates an account, signs in, launches the app, follows the profile steps and
 * plants a PIN before switching tabs. The assertions read back what the app wrote: settings,
 * broadcasts, started intents, the local account row and the stub server's record.
 */
package com.beltenex.baby.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.beltenex.baby.AppHost;
import com.beltenex.baby.Application;
import com.beltenex.baby.MasterActivity;
import com.beltenex.baby.R;
import com.beltenex.baby.babyProfile.ProfileSteps;
import com.beltenex.baby.database.objects.Account;
import com.beltenex.baby.invite.InviteFlowTest;
import com.beltenex.baby.registration.LoginActivity;
import com.beltenex.baby.registration.LoginJobsTest;
import com.beltenex.baby.utils.BabyUtils;
import com.beltenex.baby.utils.Settings;
import com.beltenex.stubserver.StubServers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** J8 sign out and J9 account settings, from the Settings tab of the home screen. */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsJobsTest {

    /**
     * Replaced in every setUp, so no account or record carries over from one test to the next.
     */
    private StubServers servers;

    @Before
    public void setUp() {
        servers = AppHost.startServers();
    }

    @After
    public void tearDown() {
        servers.stop();
    }

    private static Settings settings() {
        // This is the app's own Settings singleton, so the tests read exactly what the app saved.
        return Settings.singleton(RuntimeEnvironment.getApplication());
    }

    /** A signed-in user with a baby and a PIN, as a sign-in leaves the settings, on the Settings tab. */
    private Activity settingsTab() {
        // The account must exist on the stub server before signIn can hand back cookies for it.
        servers.accounts.createAccount("mom@example.com", "secret1", "01/01/1985");
        LoginJobsTest.returningUser(servers, servers.accounts.signIn("mom@example.com"));
        AppHost.launch();
        // Lets start-up finish before the profile steps run, including the sync that the second
        // test relies on.
        AppHost.run(3000);
        // If the profile steps end anywhere but the master activity, the cast fails the test at
        // once.
        MasterActivity master = (MasterActivity) ProfileSteps.follow();
        // a PIN made in this session
        settings().saveSetting("pin", "3B8841DF14C0731F6566EAB21538A331");
        master.onTabClicked(master.findViewById(R.id.menu_settings));
        AppHost.run(1500);
        // The Settings tab runs as a child window of the master activity, so the test reads it
        // from the local activity manager.
        Activity tab = master.getLocalActivityManager().getCurrentActivity();
        assertTrue(String.valueOf(tab), tab instanceof SettingsActivity);
        return tab;
    }

    @Test
    public void signOutClearsTheAccountAndShowsTheLoginForm() {
        Activity settingsTab = settingsTab();
        ((SettingsActivity) settingsTab).signoutuser(null);
        AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
        // Empties the started-activity queue, so the next intent read back is the one the
        // confirmation starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        sure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.run(300);

        // Each default differs from the expected value. A removed key, rather than one set to
        // empty, therefore fails: a missing "pin" returns "x", not "".
        assertEquals("false", settings().getSetting("preference_logged_in_status", ""));
        assertEquals("", settings().getSetting("auth_cookies", "x"));
        assertEquals("", settings().getSetting("pin", "x"));
        assertEquals("", settings().getSetting("preference_user_email", "x"));
        // Robolectric records started activities without launching them, so the test starts the
        // login screen by hand.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        Activity login = AppHost.start(next);
        AppHost.run(3000);
        String screen = AppHost.screen(login);
        assertTrue(screen, screen.contains("[Sign In]") && screen.contains("[Password"));
        // no PIN lock any more
        Intent after = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Passes when nothing more was started, or when the next screen is not PIN creation; a
        // cleared PIN must not lock the app again.
        assertTrue(String.valueOf(after), after == null || !after.getComponent().getClassName().endsWith("CreatePinActivity"));
    }

    @Test
    public void accountSwitchesSaveWhatTheyShow() {
        MasterActivity master = (MasterActivity) settingsTab().getParent();
        // The saved server user id keys both the local account row and the stub server's records.
        String userId = BabyUtils.getServerId(Application.get());
        // the start-up sync left the account opted in (no account record on the server yet)
        Account account = Account.findOneWithUserId(Application.get().getDatabaseManager(), userId);
        // Backup must start on, so that the opt-out below is a real change.
        assertTrue(account != null && account.getPhotoOptInBool());

        InviteFlowTest.drainStarted();
        InviteFlowTest.tapSettingsRow(master, "Account");
        Activity screen = InviteFlowTest.follow(AccountSettingsActivity.class);
        assertTrue(AppHost.screen(screen), screen instanceof AccountSettingsActivity);
        assertTrue(AppHost.screen(screen), AppHost.screen(screen).contains("Reset PIN"));
        assertTrue(((android.widget.CompoundButton) screen.findViewById(R.id.accountsettings_layout_photo_backup)).isChecked());

        // Wi-Fi only: saved and announced
        screen.findViewById(R.id.accountsettings_layout_wifi_root).performClick();
        // The Wi-Fi row must both write the preference and send the broadcast; each is checked on
        // its own.
        assertTrue(settings().getBoolean("preference_upload_wifi_only", false));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "ACTION_DID_CHANGE_WIFI_ONLY".equals(i.getAction())));
        // save to the photo library and breastfeeding start on and turn off
        ((android.view.View) screen.findViewById(R.id.checkbox_photo_save).getParent()).performClick();
        ((android.view.View) screen.findViewById(R.id.checkbox_breastfeed).getParent()).performClick();
        // With defaults of true, these pass only if the taps actually wrote false.
        assertFalse(settings().getPreferences().getBoolean("pref_photo_gallery", true));
        assertFalse(settings().getPreferences().getBoolean("pref_breastfeed", true));

        // photo backup off, confirmed: the account row says so and its sync reaches the server
        screen.findViewById(R.id.accountsettings_layout_photobackup_root).performClick();
        // The opt-out confirmation is an AppCompat dialog, so the test takes the latest dialog of
        // any kind.
        androidx.appcompat.app.AlertDialog optOut = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        optOut.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.run(2000);
        assertFalse(((android.widget.CompoundButton) screen.findViewById(R.id.accountsettings_layout_photo_backup)).isChecked());
        account = Account.findOneWithUserId(Application.get().getDatabaseManager(), userId);
        assertEquals(0, account.getPhotoOptIn());
        String onServer = String.valueOf(servers.papix.records(userId, userId));
        // Accepts photoOptIn=0 or "photoOptIn":0. The word boundary rejects photoOptIn=01, and
        // (?s) lets the match span line breaks.
        assertTrue(onServer, onServer.matches("(?s).*photoOptIn\"?[=:]0\\b.*"));

        // reset the PIN
        screen.findViewById(R.id.accountsettings_layout_pin_title).performClick();
        AlertDialog reset = ShadowAlertDialog.getLatestAlertDialog();
        reset.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.run(300);
        assertEquals("", settings().getSetting("pin", "x"));
        assertTrue(AppHost.screen(screen), AppHost.screen(screen).contains("Create PIN"));
    }
}
