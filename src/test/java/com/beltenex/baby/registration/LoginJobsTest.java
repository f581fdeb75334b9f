/*
 * Runs the login screens from app launch against fresh stub servers per test, each holding one
 * account. The tests cover signing in with the right and the wrong password, a returning user
 * whose saved cookie the app checks with the server, and the forgot-password page. Each test
 * checks the saved settings and the next activity the app starts. returningUser writes the state a
 * past sign-in leaves, so a launch takes the returning path.
 */
package com.beltenex.baby.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import com.beltenex.baby.AppHost;
import com.beltenex.baby.Application;
import com.beltenex.baby.ForgotPasswordActivity;
import com.beltenex.baby.MasterActivity;
import com.beltenex.baby.R;
import com.beltenex.baby.babyProfile.AddOrEditBabyProfileActivity;
import com.beltenex.baby.babyProfile.ProfileSteps;
import com.beltenex.baby.database.objects.Babies;
import com.beltenex.baby.utils.Settings;
import com.beltenex.stubserver.StubServers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J3 log in, J4 a returning user's session check, J5 forgot password: from the program's start. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    private StubServers servers;

    @Before
    public void setUp() {
        // New servers for each test, so accounts made in other tests are not seen; the one account
        // signs in with secret1.
        servers = AppHost.startServers();
        servers.accounts.createAccount("mom@example.com", "secret1", "01/01/1985");
    }

    @After
    public void tearDown() {
        servers.stop();
    }

    private static Settings settings() {
        return Settings.singleton(RuntimeEnvironment.getApplication());
    }

    /** The login form, reached as the app starts. */
    public static Activity loginForm() {
        // Launches the app, runs 3000 of startup time, and fails unless the launched activity is
        // the login form.
        Activity login = AppHost.launch();
        AppHost.run(3000);
        assertTrue(AppHost.screen(login), login instanceof LoginActivity);
        return login;
    }

    public static void signIn(Activity login, String email, String password) {
        ((EditText) login.findViewById(R.id.signin_email)).setText(email);
        ((EditText) login.findViewById(R.id.signin_password)).setText(password);
        login.findViewById(R.id.signin_login_button).performClick();
        // The wait lets the sign-in request and the work after it finish.
        AppHost.run(3000);
    }

    @Test
    public void logInWithTheRightPasswordKeepsTheCookieAndGoesOn() {
        Activity login = loginForm();
        signIn(login, "mom@example.com", "secret1");

        String cookie = settings().getSetting("auth_cookies", "");
        // Only the auth cookie is kept; no ASP.NET session cookie is in the stored string.
        assertTrue(cookie, cookie.startsWith("WBMDAuth=") && !cookie.contains("ASP.NET"));
        // The saved registration id equals the server's user id for the account.
        assertEquals(servers.accounts.account("mom@example.com").userId, settings().getSetting("preference_reg_id", ""));
        assertEquals("true", settings().getSetting("preference_logged_in_status", ""));
        assertEquals("mom@example.com", settings().getSetting("preference_user_email", ""));
        // no babies yet: the server sync ends on the first baby profile screen
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // With no babies on the server, sign-in ends on the baby profile screen, flagged
        // NO_SAVED_BABIES.
        assertEquals(AddOrEditBabyProfileActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("com.beltenex.baby.NO_SAVED_BABIES", false));
    }

    @Test
    public void logInWithAWrongPasswordShowsTheMessageAndStaysOnTheForm() {
        Activity login = loginForm();
        signIn(login, "mom@example.com", "wrong1");

        String screen = AppHost.screen(login);
        assertTrue(screen, screen.contains("[Email/Password combination is not valid.]"));
        assertFalse(login.isFinishing());
        // Nothing is saved: the cookie stays empty, the status reads as its default false, and no
        // activity is started.
        assertEquals("", settings().getSetting("auth_cookies", ""));
        assertEquals("false", settings().getSetting("preference_logged_in_status", "false"));
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** A user who signed in before, with a baby, as a sign-in and its server sync leave the settings. */
    public static void returningUser(StubServers servers, String cookie) {
        // Builds a local owned baby plus the settings a sign-in leaves, so the next launch treats
        // the user as returning.
        Babies baby = new Babies(Application.get().getDatabaseManager());
        baby.setScreenName("Lily");
        // The baby is forty days old: 40L * 24 * 3600 * 1000 is 3,456,000,000 ms, past the int
        // maximum of 2,147,483,647, so the L keeps the product in long.
        baby.setDob(new java.util.Date(System.currentTimeMillis() - 40L * 24 * 3600 * 1000));
        baby.setGender("FEMALE");
        baby.setColor("#379fe3");
        baby.setUsername("mom@example.com");
        baby.setOwner("Y");
        baby.save();
        settings().saveSetting("preference_user_email", "mom@example.com");
        settings().saveSetting("preference_logged_in_status", "true");
        settings().saveSetting("auth_cookies", cookie);
        // saved by the first sign-in's server sync
        com.beltenex.baby.utils.BabyUtils.saveServerId(Application.get(), servers.accounts.account("mom@example.com").userId);
    }

    @Test
    public void aReturningUserWithAValidCookieSkipsTheFormToHome() {
        returningUser(servers, servers.accounts.signIn("mom@example.com"));
        Activity login = AppHost.launch();
        AppHost.run(3000);

        // The saved cookie was sent to the server's iscookievalid check.
        assertTrue(servers.requests().toString(), servers.requests().toString().contains("GET /regapi.svc/json2/iscookievalid"));
        // The activity that follows must be home, and the login screen must be finishing.
        Activity home = ProfileSteps.follow();
        assertTrue(String.valueOf(home), home instanceof MasterActivity);
        AppHost.run(1500);
        String screen = AppHost.screen(home);
        // Prints the home screen's text to the test output.
        System.out.println("HOME " + screen);
        assertTrue(login.isFinishing());
        assertEquals("true", settings().getSetting("preference_logged_in_status", ""));
    }

    @Test
    public void aReturningUserWithAnInvalidCookieGetsTheLoginForm() {
        // The server does not know this cookie, so its check fails.
        returningUser(servers, "WBMDAuth=expired; WBMDRegID=100000001");
        Activity login = AppHost.launch();
        AppHost.run(3000);

        // The failed check sets the logged-in status to false and launches the login screen again,
        // which then shows the sign-in form.
        assertEquals("false", settings().getSetting("preference_logged_in_status", ""));
        Activity again = AppHost.followNextStart();
        assertTrue(String.valueOf(again), again instanceof LoginActivity);
        AppHost.run(3000);
        String screen = AppHost.screen(again);
        assertTrue(screen, screen.contains("[Sign In]") && screen.contains("[Password"));
    }

    @Test
    public void forgotPasswordLoadsTheResetPage() {
        Activity login = loginForm();
        // Forgot password opens its own screen, which loads the reset page into a WebView.
        login.findViewById(R.id.signin_forgot_password).performClick();
        Activity recover = AppHost.followNextStart();
        assertTrue(String.valueOf(recover), recover instanceof ForgotPasswordActivity);

        String screen = AppHost.screen(recover);
        assertTrue(screen, screen.contains("[Recover Password]"));
        WebView web = recover.findViewById(R.id.webView);
        assertNotNull(web);
        String url = shadowOf(web).getLastLoadedUrl();
        // Only the fixed start and end of the address are checked, not the app id between them.
        assertTrue(url, url.startsWith("https://member.health.example/password-reset?appid=")
                && url.endsWith("&ecd=mbl_refapp_nosp_0_android&force-mobile=1"));
    }
}
