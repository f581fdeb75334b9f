/*
 * Drives the sign-up form, opened from the login form, against fresh stub servers per test. The
 * cases are a successful registration, the form's checks that stop a request, the under-age block
 * that sends the user back to a login screen, and the newsletter choice carried through to the
 * first baby. Each test fills the form with fill and submits it, then checks the server's accounts
 * and request log, the saved settings and the activities started. registerWasSent scans the whole
 * request log, so a check that nothing was sent covers every submit made so far in that test.
 */
package com.beltenex.baby.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.beltenex.baby.AppHost;
import com.beltenex.baby.R;
import com.beltenex.baby.MasterActivity;
import com.beltenex.baby.babyProfile.AddOrEditBabyProfileActivity;
import com.beltenex.baby.babyProfile.ProfileSteps;
import com.beltenex.baby.utils.Settings;
import com.beltenex.stubserver.StubServers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

/** J2 register and J23 the under-age block, from the login form's "Sign Up". */
@RunWith(RobolectricTestRunner.class)
public class RegistrationJobsTest {

    private StubServers servers;

    @Before
    public void setUp() {
        servers = AppHost.startServers();
    }

    @After
    public void tearDown() {
        servers.stop();
    }

    /** The sign-up form, opened from the login form as the user does. */
    public static Activity signUpForm(Activity login) {
        // Sign Up starts the registration screen for a result; the login's shadow holds that
        // request, which is then started through AppHost.
        login.findViewById(R.id.signin_signup).performClick();
        Intent request = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(RegistrationActivity.class.getName(), request.getComponent().getClassName());
        return AppHost.start(request);
    }

    /**
     * Sets every field directly: the birth date goes in as MM/dd/yyyy text on its label rather
     * than through a picker, and the PIN switch and terms box take the given states. The
     * newsletter box is left as it is.
     */
    public static void fill(Activity form, String email, String password, String dob, boolean pin, boolean agree) {
        ((EditText) form.findViewById(R.id.signup_email)).setText(email);
        ((EditText) form.findViewById(R.id.signup_password)).setText(password);
        ((TextView) form.findViewById(R.id.signup_selected_dob)).setText(dob);
        ((SwitchCompat) form.findViewById(R.id.signup_create_pin_toggle)).setChecked(pin);
        ((CheckBox) form.findViewById(R.id.signup_agree)).setChecked(agree);
    }

    /**
     * Moves today back that many years and formats it as MM/dd/yyyy: twelve gives today's month
     * and day twelve years earlier, as the under-age case needs.
     */
    private static String yearsAgo(int years) {
        Calendar date = Calendar.getInstance();
        date.add(Calendar.YEAR, -years);
        return new SimpleDateFormat("MM/dd/yyyy").format(date.getTime());
    }

    /**
     * True once any logged request contains /json/register.
     */
    private boolean registerWasSent() {
        return servers.requests().toString().contains("/json/register");
    }

    @Test
    public void registerCreatesTheAccountSignsInAndOpensTheFirstBabyProfile() {
        Activity form = signUpForm(LoginJobsTest.loginForm());
        fill(form, "new@example.com", "abc123", "03/15/1990", false, true);
        ((CheckBox) form.findViewById(R.id.signup_subscribe)).setChecked(false);
        // The newsletter box was unticked just above.
        form.findViewById(R.id.signup_done_button).performClick();
        // The long wait lets registration and the sign-in that follows finish.
        AppHost.run(4000);

        assertNotNull(servers.accounts.account("new@example.com"));
        Settings settings = Settings.singleton(RuntimeEnvironment.getApplication());
        assertTrue(settings.getSetting("auth_cookies", "").contains("WBMDAuth="));
        assertEquals("true", settings.getSetting("preference_logged_in_status", ""));
        assertEquals("new@example.com", settings.getSetting("preference_user_email", ""));
        // The default passed is true, so false here shows that the unticked choice was saved.
        assertFalse(settings.getBoolean("subscribe_newsletter", true));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AddOrEditBabyProfileActivity.class.getName(), next.getComponent().getClassName());
        // A new account has no babies, so the first profile screen opens with NO_SAVED_BABIES.
        assertTrue(next.getBooleanExtra("com.beltenex.baby.NO_SAVED_BABIES", false));
    }

    @Test
    public void theFormChecksSendNothingAndAnUnderAgeBirthDateIsBlocked() {
        Activity form = signUpForm(LoginJobsTest.loginForm());

        // a wrong email format and a password without a digit: both messages, nothing sent
        fill(form, "new@example", "abcdef", "03/15/1990", false, true);
        // An address without a top-level part and a password with no digit each show their own
        // message, and no register request goes out.
        form.findViewById(R.id.signup_done_button).performClick();
        AppHost.run(500);
        String screen = AppHost.screen(form);
        assertTrue(screen, screen.contains("[We can\u2019t validate that email address. Are you sure you entered it correctly?]"));
        assertTrue(screen, screen.contains("[Password must have at least one letter and one number.]"));
        assertFalse(registerWasSent());

        // all fields right but the terms box not ticked
        fill(form, "new@example.com", "abc123", "03/15/1990", false, false);
        form.findViewById(R.id.signup_done_button).performClick();
        AppHost.run(500);
        // With the terms not agreed, a dialog asks for agreement; it is dismissed so the next
        // submit starts clean.
        AlertDialog required = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("To Sign Up, you must agree to abide by the BelteNex Terms and Conditions and BelteNex Privacy Policy.",
                shadowOf(required).getMessage().toString());
        required.dismiss();
        assertFalse(registerWasSent());

        // twelve years old: back to the login screen, which blocks with its message and no form
        fill(form, "new@example.com", "abc123", yearsAgo(12), false, true);
        // The twelve-year-old birth date finishes the form at once, with no wait, and starts
        // LoginActivity.
        form.findViewById(R.id.signup_done_button).performClick();
        assertTrue(form.isFinishing());
        Intent back = shadowOf(form).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
        // That login screen shows the not-eligible dialog instead of its sign-in form; no account
        // exists and register was never sent.
        Activity blocked = AppHost.start(back);
        AppHost.run(2500);
        AlertDialog sorry = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You are not eligible to register with ExampleHealth.\nIf you have any questions, please contact us.",
                shadowOf(sorry).getMessage().toString());
        String blockedScreen = AppHost.screen(blocked);
        assertFalse(blockedScreen, blockedScreen.contains("[Sign In]"));
        assertFalse(registerWasSent());
        assertNull(servers.accounts.account("new@example.com"));
    }

    /** J17: the sign-up's newsletter choice subscribes the first baby once home shows. */
    @Test
    public void theNewsletterChoiceSubscribesTheFirstBaby() {
        Activity form = signUpForm(LoginJobsTest.loginForm());
        fill(form, "news@example.com", "abc123", "03/15/1990", false, true);
        ((CheckBox) form.findViewById(R.id.signup_subscribe)).setChecked(true);
        form.findViewById(R.id.signup_done_button).performClick();
        AppHost.run(4000);
        Settings settings = Settings.singleton(RuntimeEnvironment.getApplication());
        // With the box ticked, the choice is saved as true for later.
        assertTrue(settings.getBoolean("subscribe_newsletter", false));

        Activity profile = ProfileSteps.follow();
        assertTrue(AppHost.screen(profile), profile instanceof AddOrEditBabyProfileActivity);
        // The baby is born 20 days ago, and its date in MM/dd/yyyy is what the newsletter entry
        // must carry.
        Calendar dob = ProfileSteps.daysFromToday(-20);
        ProfileSteps.fill(profile, "Lily", dob, true, 0, 1);
        profile.findViewById(R.id.add_baby_done_button).performClick();
        AppHost.run(2500);
        // Done leads on to home, and the run after it gives home time to act on the saved choice.
        Activity home = ProfileSteps.follow();
        assertTrue(AppHost.screen(home), home instanceof MasterActivity);
        AppHost.run(3000);

        // Exactly one child is expected, with the baby's name, birth date and gender 0, plus a
        // getnlappmapping lookup by birth date. The flag is then read with true as its default, so
        // false proves it was cleared after use.
        java.util.List<Map<String, Object>> children = servers.accounts.account("news@example.com").newsletterChildren;
        assertEquals(String.valueOf(children), 1, children.size());
        assertEquals("Lily", children.get(0).get("name"));
        assertEquals(new SimpleDateFormat("MM/dd/yyyy").format(dob.getTime()), children.get(0).get("dob"));
        assertEquals(0, ((Number) children.get(0).get("gender")).intValue());
        assertTrue(servers.requests().toString(), servers.requests().toString().contains("/jsonp/getnlappmapping?dob="));
        // asked once: the flag is spent
        assertFalse(settings.getBoolean("subscribe_newsletter", true));
    }
}
