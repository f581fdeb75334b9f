/*
 * Robolectric tests of the Settings tab's rows, the cookie preference centre, and push or
 * privacy-notice intents that route through an app link. open() taps one row through the
 * invite-flow helpers and requires that exactly one intent was started. page() checks that the
 * intent targets the web view screen and returns its URL extra. openInHome() resolves an app link
 * to MasterActivity and delivers it by pausing, passing the new intent and resuming. The stub
 * servers live in a static field, so the class-level tearDown can stop them.
 */
package com.beltenex.baby.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.widget.ListView;

import com.beltenex.baby.AppHost;
import com.beltenex.baby.MasterActivity;
import com.beltenex.baby.appboy.PushHandlerActivity;
import com.beltenex.baby.babyProfile.BabyProfilesActivity;
import com.beltenex.baby.invite.InviteFlowTest;
import com.beltenex.baby.onetrust.OneTrustEventsHandler;
import com.beltenex.baby.tracker.feeding.FeedingTrackerActivity;
import com.beltenex.stubserver.StubServers;
import com.beltenex.wbmdsimullytics.constants.NotificationConstants;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsFlowTest {

    private static StubServers servers;

    @Before
    public void setUp() {
        servers = InviteFlowTest.serversFor(servers);
    }

    @AfterClass
    public static void tearDown() {
        servers.stop();
    }

    /** What the row opened: the one screen the app started for it. */
    private static Intent open(MasterActivity master, String row) {
        // Draining first means intents left by earlier taps cannot be counted against this row.
        InviteFlowTest.drainStarted();
        InviteFlowTest.tapSettingsRow(master, row);
        List<Intent> started = InviteFlowTest.drainStarted();
        // The row name and the started list go into the message, so a failure shows which row
        // opened none or several.
        assertEquals(row + " " + started, 1, started.size());
        return started.get(0);
    }

    private static String page(Intent intent) {
        assertEquals(SettingsWebViewActivity.class.getName(), intent.getComponent().getClassName());
        // Returns the URL extra, after checking that the target is the settings web view.
        return intent.getStringExtra("com.beltenex.baby.EXTRA_BABY_ARTICLE_URL");
    }

    @Test
    public void eachSettingsRowOpensWhatItNames() {
        InviteFlowTest.signIn(servers, "rows@example.com", "Lily");
        MasterActivity master = InviteFlowTest.startHome();

        assertEquals(BabyProfilesActivity.class.getName(), open(master, "View, Edit & Add Baby").getComponent().getClassName());
        Intent about = open(master, "About BelteNex Baby");
        assertEquals("about.html", page(about));
        // The script must be one call of the form changeVersion("x","y"); with two non-empty
        // quoted arguments.
        assertTrue(about.getStringExtra("javascript"), about.getStringExtra("javascript").matches("changeVersion\\(\"[^\"]+\",\"[^\"]+\"\\);"));
        assertEquals("https://www.baby-app.example/policies/terms-of-use", page(open(master, "Terms of Use")));
        assertEquals("https://www.baby-app.example/policies/privacy-policy", page(open(master, "Privacy Policy")));
        assertEquals("https://support.baby-app.example/articles/delete-account", page(open(master, "Delete My Account")));
        assertEquals("https://www.baby-app.example/mobile", page(open(master, "Other BelteNex Apps")));
        Intent rate = open(master, "Rate & Review");
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.beltenex.baby", rate.getDataString());
        Intent feedback = open(master, "Feedback");
        // The mail intent sits inside a chooser, under EXTRA_INTENT.
        Intent mail = feedback.getParcelableExtra(Intent.EXTRA_INTENT);
        // The mail data and the EXTRA_EMAIL array are joined, so the address passes whether it
        // comes as a mailto URI or as a recipient extra.
        String to = String.valueOf(mail.getData()) + java.util.Arrays.toString(mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(to, to.contains("feedback@baby-app.example"));

        // Tell a Friend: the share choices
        InviteFlowTest.tapSettingsRow(master, "Tell a Friend");
        assertTrue(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // Dismissed so the dialog does not stay showing once the test ends.
        ShadowDialog.getLatestDialog().dismiss();
    }

    @Test
    public void manageCookiesChangesReachTheSdkGroups() {
        InviteFlowTest.signIn(servers, "cookies@example.com", "Lily");
        MasterActivity master = InviteFlowTest.startHome();
        // Performance events must start disabled, so enabling them below is a real change.
        assertTrue(!OneTrustEventsHandler.INSTANCE.isPerformanceEnabled());

        InviteFlowTest.tapSettingsRow(master, "Manage Cookies");
        AlertDialog centre = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Privacy preference center", String.valueOf(shadowOf(centre).getTitle()));
        ListView categories = centre.getListView();
        int performance = -1;
        // Keeps the index of the last category whose text contains "performance", in any case.
        for (int i = 0; i < categories.getAdapter().getCount(); i++) {
            if (String.valueOf(categories.getAdapter().getItem(i)).toLowerCase().contains("performance")) {
                performance = i;
            }
        }
        // Clicking the item toggles the category before the positive button saves the choices.
        categories.performItemClick(categories.getAdapter().getView(performance, null, categories), performance, performance);
        centre.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.run(500);

        assertTrue(OneTrustEventsHandler.INSTANCE.isPerformanceEnabled());
        assertTrue(!OneTrustEventsHandler.INSTANCE.isTargetingEventsEnabled());
        // The change must reach both the in-memory handler and the analytics library's shared
        // preferences.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("wbmd_simulytics", 0)
                .getBoolean("is_performance_enabled", false));
    }

    @Test
    public void pushOpenWithAnAppLinkOpensItsScreen() {
        InviteFlowTest.signIn(servers, "push@example.com", "Lily");
        MasterActivity master = InviteFlowTest.startHome();
        InviteFlowTest.drainStarted();

        // the push SDK reports the open; the receiver hands it to the push handler
        Bundle extra = new Bundle();
        extra.putString(NotificationConstants.PUSH_DEEP_LINK_KEY, "webmdbby://journal/feeding");
        // setPackage keeps the broadcast inside the app. The notification extras travel as a
        // Bundle under "extra".
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.beltenex.baby.intent.APPBOY_NOTIFICATION_OPENED")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()).putExtra("extra", extra));
        AppHost.run(500);
        // The receiver starts PushHandlerActivity, which in turn starts the deep link that
        // openInHome delivers.
        InviteFlowTest.follow(PushHandlerActivity.class);
        openInHome(master);
        assertTrue(String.valueOf(InviteFlowTest.current(master)), InviteFlowTest.current(master) instanceof FeedingTrackerActivity);

        // accepting the privacy notice goes home through the same scheme
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.beltenex.android.intent.GDPR_ACCEPT_ACTION")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        AppHost.run(500);
        openInHome(master);
        // Compared by simple name, because the home screen's class is not imported here.
        assertTrue(String.valueOf(InviteFlowTest.current(master)), InviteFlowTest.current(master).getClass().getSimpleName().equals("HomeActivity"));
    }

    /** The system resolves the app link the app started to MasterActivity (singleTop) and delivers it. */
    private static void openInHome(MasterActivity master) {
        // Exactly one intent must have been started, the app link.
        List<Intent> started = InviteFlowTest.drainStarted();
        assertEquals(String.valueOf(started), 1, started.size());
        Intent link = started.get(0);
        assertEquals("webmdbby", link.getScheme());
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
        assertEquals(MasterActivity.class.getName(), target.activityInfo.name);
        // Pause, new intent, resume is the order in which a singleTop activity on top receives a
        // new intent.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(master);
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(master, link);
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(master);
        AppHost.run(1000);
    }
}
