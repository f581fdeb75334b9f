/*
 * Covers the multi-baby profile work of a signed-in account: adding a second baby, choosing one,
 * renaming, and deleting. Each change is checked in the local database, the stub account server's
 * person records, the profiles list, and the home header. ProfileSteps opens screens and hands
 * their results back (open and returnResult), taps dialog buttons, and finds cards by baby name.
 * Other tests check that a baby chosen in the header reaches the home week and the journal colour,
 * and that a signed-out user's baby is not listed for a new account whose email differs by an
 * underscore.
 */
package com.beltenex.baby.babyProfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.beltenex.baby.AppHost;
import com.beltenex.baby.Application;
import com.beltenex.baby.MasterActivity;
import com.beltenex.baby.R;
import com.beltenex.baby.database.managers.BabyDataManager;
import com.beltenex.baby.database.objects.Babies;
import com.beltenex.baby.database.objects.DeletedBabies;
import com.beltenex.baby.settings.SettingsActivity;
import com.beltenex.stubserver.StubServers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** J15-J17, J19: another baby is added, one is chosen, edited and deleted; the chosen baby shows in the tabs. */
@RunWith(RobolectricTestRunner.class)
public class BabyProfilesTest {

    /**
     * Used both to sign in and to look up the account's person records on the stub server.
     */
    private static final String EMAIL = "dad@example.com";

    private StubServers servers;

    @Before
    public void setUp() {
        servers = ProfileSteps.servers();
    }


    /** Signs in through the form and adds the first baby; returns the home screen. */
    static MasterActivity homeWithFirstBaby(StubServers servers, String email, String name) {
        // Signs in, fills the first profile for a baby born 20 days ago, saves, and follows the
        // started activity to home. It waits 1500 ms after saving and 1000 ms after home opens.
        Activity profile = ProfileSteps.signIn(servers, email, "secret1");
        ProfileSteps.fill(profile, name, ProfileSteps.daysFromToday(-20), true, 0, 1);
        profile.findViewById(R.id.add_baby_done_button).performClick();
        AppHost.run(1500);
        MasterActivity home = (MasterActivity) ProfileSteps.follow();
        AppHost.run(1000);
        return home;
    }

    static String header(MasterActivity home) {
        return ((TextView) home.findViewById(R.id.baby_main_name)).getText().toString();
    }

    @Test
    public void addSwitchEditAndDeleteFollowInTheListHeaderAndServer() {
        MasterActivity home = homeWithFirstBaby(servers, EMAIL, "Lily");
        ProfileSteps.Opened profiles = ProfileSteps.open(home, home.findViewById(R.id.drop_down_baby_menu));
        assertTrue(AppHost.screen(profiles.screen), AppHost.screen(profiles.screen).contains("[Lily]"));

        // add another baby from the add card
        ProfileSteps.Opened add = ProfileSteps.open(profiles.screen, shown(profiles.screen.getWindow().getDecorView(), R.id.new_baby_card_layout));
        // The add form opened from a card offers a cancel button.
        assertTrue(add.screen.findViewById(R.id.cancel_button).getVisibility() == View.VISIBLE);
        ProfileSteps.fill(add.screen, "Max", ProfileSteps.daysFromToday(-400), false, 1, 2);
        add.screen.findViewById(R.id.add_baby_done_button).performClick();
        AppHost.run(1500);
        // The form's result goes back to the profiles screen before its list is read.
        add.returnResult();
        // The newly added baby becomes the current one, so Max is found through getCurrentBaby.
        Babies max = BabyDataManager.getBabyWithId(BabyDataManager.getCurrentBaby(home).getId() + "");
        assertEquals("Max", max.getScreenName());
        assertEquals("MALE", max.getGender());
        String screen = AppHost.screen(profiles.screen);
        assertTrue(screen, screen.contains("[Lily]") && screen.contains("[Max]"));

        // choose Lily again (J19), then edit her name
        ProfileSteps.cardOf(profiles.screen.getWindow().getDecorView(), "Lily", R.id.select_button).performClick();
        // Choosing a baby asks for confirmation; the positive button confirms it.
        ProfileSteps.tapDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Lily", BabyDataManager.getCurrentBaby(home).getScreenName());
        ProfileSteps.Opened edit = ProfileSteps.open(profiles.screen,
                ProfileSteps.cardOf(profiles.screen.getWindow().getDecorView(), "Lily", R.id.edit_button));
        assertEquals("Lily", ((EditText) edit.screen.findViewById(R.id.baby_name)).getText().toString());
        ((EditText) edit.screen.findViewById(R.id.baby_name)).setText("Lilly");
        edit.screen.findViewById(R.id.add_baby_done_button).performClick();
        AppHost.run(1500);
        edit.returnResult();
        assertEquals("Lilly", BabyDataManager.getCurrentBaby(home).getScreenName());
        // The rename must also reach the server's person record under the baby's dependent id.
        Map<String, Object> lilyOnServer = person(BabyDataManager.getCurrentBaby(home).getDependentId());
        assertEquals("Lilly", lilyOnServer.get("firstNameField"));

        // delete Max: the row is marked, the deleted_babies note is kept until the server confirms
        max = BabyDataManager.getBabyWithId(max.getId() + "");
        String maxDependent = max.getDependentId();
        assertTrue(person(maxDependent) != null);
        ProfileSteps.Opened delete = ProfileSteps.open(profiles.screen,
                ProfileSteps.cardOf(profiles.screen.getWindow().getDecorView(), "Max", R.id.edit_button));
        delete.screen.findViewById(R.id.bttn_delete).performClick();
        ProfileSteps.tapDialog(DialogInterface.BUTTON_POSITIVE);
        AppHost.run(1500);
        delete.returnResult();
        // The local row remains with its deleted flag set to 1, while the server's person record
        // is gone.
        assertEquals(1, BabyDataManager.getBabyWithId(max.getId() + "").getDeleted());
        assertEquals(null, person(maxDependent));
        // With null selection and arguments, every deleted-baby note is returned; a count of zero
        // means none remain.
        assertEquals(0, DeletedBabies.findDeletedBabies(Application.get().getDatabaseManager(), null, null).size());
        screen = AppHost.screen(profiles.screen);
        assertTrue(screen, screen.contains("[Lilly]") && !screen.contains("[Max]"));

        // back home: the header shows the chosen baby
        profiles.screen.onBackPressed();
        profiles.returnResult();
        assertEquals("Lilly", header(home));
    }

    private Map<String, Object> person(String dependentId) {
        return servers.accounts.account(EMAIL).persons.get(dependentId);
    }

    /**
     * Depth-first search that, unlike findViewById, skips matching views that are not shown. It
     * returns the first shown match, or null.
     */
    static View shown(View root, int id) {
        if (root.getId() == id && root.isShown()) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = shown(((ViewGroup) root).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void babyChosenFromTheHeaderShowsOnHomeAndJournal() {
        String email = "twins@example.com";
        // Emma is seeded through signedInWith. Noah is saved directly with the same username, the
        // owner flag, and a colour, so he is listed as a second baby without going through the add
        // form.
        MasterActivity master = ProfileSteps.signedInWith(servers, email,
                ProfileSteps.baby("Emma", ProfileSteps.daysFromToday(-9), "FEMALE"));
        Babies noah = ProfileSteps.baby("Noah", ProfileSteps.daysFromToday(-16), "MALE");
        noah.setUsername(email);
        noah.setOwner("Y");
        noah.setColor("#e5673a");
        noah.save();

        ProfileSteps.Opened profiles = ProfileSteps.open(master, master.findViewById(R.id.drop_down_baby_menu));
        ProfileSteps.cardOf(profiles.screen.getWindow().getDecorView(), "Noah", R.id.select_button).performClick();
        ProfileSteps.tapDialog(DialogInterface.BUTTON_POSITIVE);
        profiles.screen.onBackPressed();
        profiles.returnResult();
        AppHost.run(1000);

        assertEquals("Noah", header(master));
        String home = AppHost.screen(master.getLocalActivityManager().getCurrentActivity());
        // Noah was born 16 days ago and 16 / 7 = 2 gives "Week 2", while Emma at 9 days would give
        // "Week 1". Its absence shows that home follows the chosen baby.
        assertTrue(home, home.contains("[Week 2]") && !home.contains("[Week 1]"));
        // the Journal tab's trackers wear the chosen baby's colour
        master.findViewById(R.id.menu_journal).performClick();
        AppHost.run(1000);
        Activity journal = master.getLocalActivityManager().getCurrentActivity();
        // The journal button's tint must equal Noah's stored colour.
        assertEquals(Color.parseColor("#e5673a"),
                journal.findViewById(R.id.trackers_fab).getBackgroundTintList().getDefaultColor());
    }

    @Test
    public void signedOutUsersBabyIsNotListedForAnEmailDifferingByAnUnderscore() {
        MasterActivity first = homeWithFirstBaby(servers, "axb@example.com", "Lily");
        first.onTabClicked(first.findViewById(R.id.menu_settings));
        AppHost.run(1500);
        ((SettingsActivity) first.getLocalActivityManager().getCurrentActivity()).signoutuser(null);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        ProfileSteps.tapDialog(DialogInterface.BUTTON_POSITIVE);
        Activity login = ProfileSteps.follow();
        AppHost.run(2500);

        // A second account is created on the stub server with a password and birth date.
        servers.accounts.createAccount("a_b@example.com", "secret1", "01/01/1990");
        ((EditText) login.findViewById(R.id.signin_email)).setText("a_b@example.com");
        ((EditText) login.findViewById(R.id.signin_password)).setText("secret1");
        login.findViewById(R.id.signin_login_button).performClick();
        AppHost.run(3000);
        Activity profile = ProfileSteps.follow();
        // The new account has no babies, so sign-in leads to the baby profile form.
        assertTrue(AppHost.screen(profile), profile instanceof AddOrEditBabyProfileActivity);
        ProfileSteps.fill(profile, "Max", ProfileSteps.daysFromToday(-30), false, 0, 2);
        profile.findViewById(R.id.add_baby_done_button).performClick();
        AppHost.run(1500);
        MasterActivity second = (MasterActivity) ProfileSteps.follow();
        AppHost.run(1000);
        ProfileSteps.Opened profiles = ProfileSteps.open(second, second.findViewById(R.id.drop_down_baby_menu));
        String screen = AppHost.screen(profiles.screen);
        // Only the new account's Max may be listed, not Lily from the signed-out account.
        assertTrue(screen, screen.contains("[Max]") && !screen.contains("[Lily]"));
    }
}
