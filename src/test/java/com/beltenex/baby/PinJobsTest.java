/*
 * Robolectric tests of the PIN flows: setUp resets the app's singletons and starts its stub
 * servers, screens are driven through AppHost, and results are read from the app's Settings. A PIN
 * is made by typing four digits on the create screen and again on the confirm screen it opens; a
 * later start is simulated by resetting statics with AppHost.newProcess and launching again, which
 * brings up the PIN lock. The tests cover unlocking after one wrong try, coming back from the
 * background to Account settings, and the fifth wrong PIN clearing the PIN, cookies and login
 * state.
 */
package com.beltenex.baby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.widget.SwitchCompat;
import androidx.test.platform.app.InstrumentationRegistry;

import com.beltenex.baby.babyProfile.AddOrEditBabyProfileActivity;
import com.beltenex.baby.babyProfile.ProfileSteps;
import com.beltenex.baby.invite.InviteFlowTest;
import com.beltenex.baby.registration.LoginActivity;
import com.beltenex.baby.registration.LoginJobsTest;
import com.beltenex.baby.registration.RegistrationActivity;
import com.beltenex.baby.registration.RegistrationJobsTest;
import com.beltenex.baby.settings.AccountSettingsActivity;
import com.beltenex.baby.utils.Settings;
import com.beltenex.stubserver.StubServers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** J6 create a PIN, J7 unlock with it on a later start; the five-tries rule. */
@RunWith(RobolectricTestRunner.class)
public class PinJobsTest {

    private StubServers servers;

    @Before
    public void setUp() {
        // Each test gets fresh app statics and its own server URL in the local_server setting.
        servers = AppHost.startServers();
    }

    @After
    public void tearDown() {
        servers.stop();
    }

    private static Settings settings() {
        return Settings.singleton(RuntimeEnvironment.getApplication());
    }

    /** Types the digits one by one, as the PIN keyboard does. */
    private static void type(Activity pin, String digits) {
        // Each field gets focus before its digit, e.g. "2468" puts 2, 4, 6 and 8 into the four
        // fields; digits needs at least four characters, or substring throws.
        int[] ids = {R.id.pinDigit1, R.id.pinDigit2, R.id.pinDigit3, R.id.pinDigit4};
        for (int i = 0; i < 4; i++) {
            EditText digit = pin.findViewById(ids[i]);
            digit.requestFocus();
            digit.setText(digits.substring(i, i + 1));
        }
        // Lets the app act on the fourth digit, e.g. by starting the next screen or showing an
        // error, before the caller checks.
        AppHost.run(300);
    }

    /** Creates and confirms the PIN on the screens the app opened; answers the success dialog. */
    private static void createAndConfirm(Activity create, String digits) {
        type(create, digits);
        // The create screen starts the confirm screen, which is taken from its started-activity
        // queue and started here.
        Intent confirm = shadowOf(create).getNextStartedActivity();
        assertEquals(ConfirmPinActivity.class.getName(), confirm.getComponent().getClassName());
        Activity second = AppHost.start(confirm);
        type(second, digits);
        AlertDialog success = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Your PIN  has been Created!", shadowOf(success).getMessage().toString());
        // The neutral button closes the success dialog; the long run lets the app finish and queue
        // the screen that follows.
        success.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AppHost.run(3000);
    }

    /** The app started again later (a new process): the PIN lock it shows. */
    private static Activity laterStart() {
        // a new process: fresh statics (the finished PIN screens were destroyed, as Android does)
        AppHost.newProcess();
        // Intents left from the first run are dropped, so the next started activity seen is the
        // one this launch asks for.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        Activity login = AppHost.launch();
        Intent lock = shadowOf(login).getNextStartedActivity();
        assertEquals(CreatePinActivity.class.getName(), lock.getComponent().getClassName());
        // Started with this extra, CreatePinActivity shows the lock, checked below by its Forgot
        // PIN? text.
        assertTrue(lock.getBooleanExtra("Show Sign In", false));
        Activity pin = AppHost.start(lock);
        assertTrue(AppHost.screen(pin), AppHost.screen(pin).contains("Forgot PIN?"));
        return pin;
    }

    @Test
    public void aPinMadeAtRegistrationUnlocksTheAppLater() {
        Activity login = LoginJobsTest.loginForm();
        Activity form = RegistrationJobsTest.signUpForm(login);
        RegistrationJobsTest.fill(form, "new@example.com", "abc123", "03/15/1990", true, true);
        form.findViewById(R.id.signup_done_button).performClick();
        AppHost.run(4000);
        // the sign-up screen hands the PIN screen back to the login screen, which opens it
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        // The sign-up result is handed to the login screen by hand, which makes it start the PIN
        // screen.
        shadowOf(login).receiveResult(new Intent(login, RegistrationActivity.class), shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        Activity create = AppHost.followNextStart();
        assertTrue(String.valueOf(create), create instanceof CreatePinActivity);
        assertEquals("Your ExampleHealth Account has been Created!",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        createAndConfirm(create, "2468");
        assertEquals("true", settings().getSetting("PinCreated", ""));
        String stored = settings().getSetting("pin", "");
        // The stored PIN must be non-empty and must not hold the typed digits as plain text.
        assertTrue(!stored.isEmpty() && !stored.contains("2468"));
        // no babies yet: the first baby profile screen
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AddOrEditBabyProfileActivity.class.getName(), next.getComponent().getClassName());

        Activity lock = laterStart();
        // A wrong PIN keeps the lock open with its error text shown; the right one then finishes
        // it with RESULT_OK.
        type(lock, "1357");
        assertFalse(lock.isFinishing());
        assertTrue(AppHost.screen(lock), lock.findViewById(R.id.signin_w_pin_error_text).isShown());
        type(lock, "2468");
        assertTrue(lock.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
        Intent opened = shadowOf(lock).getNextStartedActivity();
        assertEquals(AddOrEditBabyProfileActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("true", settings().getSetting("preference_logged_in_status", ""));
    }

    @Test
    public void thePinLockOverAccountSettingsGoesBackToIt() {
        MasterActivity master = ProfileSteps.signedInWith(servers, "pin@example.com",
                ProfileSteps.baby("Ada", ProfileSteps.daysFromToday(-30), "FEMALE"));
        InviteFlowTest.drainStarted();
        InviteFlowTest.tapSettingsRow(master, "Account");
        Activity first = InviteFlowTest.follow(AccountSettingsActivity.class);
        first.findViewById(R.id.accountsettings_layout_pin_title).performClick();
        // Confirming a PIN started from Account settings leads back to Account settings.
        createAndConfirm(AppHost.followNextStart(), "2468");
        Activity account = AppHost.followNextStart();
        assertTrue(String.valueOf(account), account instanceof AccountSettingsActivity);
        InviteFlowTest.drainStarted();

        // the user leaves the app (the screens under Account settings stopped when it covered them) and comes back
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        // Pausing and stopping all three screens brings the app's started count to zero, which the
        // next line checks as the app being in the background.
        for (Activity screen : new Activity[] {master, first, account}) {
            system.callActivityOnPause(screen);
            system.callActivityOnStop(screen);
        }
        assertFalse(ActivityLifecycleHandler.isApplicationInForeground());
        // Restarting only the top screen brings the app to the foreground, and that screen asks
        // for the PIN lock.
        system.callActivityOnRestart(account);
        system.callActivityOnStart(account);
        system.callActivityOnResume(account);
        Intent lock = shadowOf(account).getNextStartedActivity();
        assertEquals(CreatePinActivity.class.getName(), lock.getComponent().getClassName());
        Activity pin = AppHost.start(lock);
        type(pin, "2468");

        assertTrue(pin.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
        // Unlocking opens no new screen: the lock finishes and Account settings, not finishing, is
        // shown again.
        assertNull(shadowOf(pin).getNextStartedActivity());
        assertFalse(account.isFinishing());
    }

    @Test
    public void theFifthWrongPinSignsOutToTheLoginForm() {
        // The account exists on the server before sign-in, so the sign-in succeeds.
        servers.accounts.createAccount("mom@example.com", "secret1", "01/01/1985");
        Activity login = LoginJobsTest.loginForm();
        ((SwitchCompat) login.findViewById(R.id.signin_create_pin_toggle)).setChecked(true);
        LoginJobsTest.signIn(login, "mom@example.com", "secret1");
        Activity create = AppHost.followNextStart();
        assertTrue(String.valueOf(create), create instanceof CreatePinActivity);
        createAndConfirm(create, "1111");

        Activity lock = laterStart();
        // Four wrong tries leave the lock open and the PIN stored; the fifth, below, signs out.
        for (int i = 0; i < 4; i++) {
            type(lock, "9999");
        }
        assertFalse(lock.isFinishing());
        assertNotEquals("", settings().getSetting("pin", ""));
        type(lock, "9999");

        // After the fifth try the PIN, cookies and login flag are cleared, and the login form is
        // started with Pin Reset true.
        assertEquals("", settings().getSetting("pin", ""));
        assertEquals("", settings().getSetting("auth_cookies", ""));
        assertEquals("false", settings().getSetting("preference_logged_in_status", ""));
        Intent signIn = shadowOf(lock).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), signIn.getComponent().getClassName());
        assertTrue(signIn.getBooleanExtra("Pin Reset", false));
        Activity form = AppHost.start(signIn);
        AppHost.run(3000);
        String screen = AppHost.screen(form);
        // The form is recognised by its Sign In text and its Password hint, which AppHost.screen
        // prints as [Password…].
        assertTrue(screen, screen.contains("[Sign In]") && screen.contains("[Password"));
    }
}
