package com.beltenex.baby.babyProfile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;

import com.beltenex.baby.AppHost;
import com.beltenex.baby.Application;
import com.beltenex.baby.MasterActivity;
import com.beltenex.baby.database.managers.BabyDataManager;
import com.beltenex.baby.database.objects.Babies;
import com.beltenex.baby.utils.BabyUtils;
import com.beltenex.baby.utils.Settings;
import com.beltenex.baby.R;
import com.beltenex.stubserver.StubServers;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/** What a user does on the profile screens, step by step (test-side only). */
public final class ProfileSteps {

    private ProfileSteps() {
    }

    /** Creates the account on the stub, then signs in through the login form; returns the next screen. */
    public static Activity signIn(StubServers servers, String email, String password) {
        if (servers.accounts.account(email) == null) {
            servers.accounts.createAccount(email, password, "01/01/1990");
        }
        Activity login = AppHost.launch();
        AppHost.run(2500);
        ((EditText) login.findViewById(R.id.signin_email)).setText(email);
        ((EditText) login.findViewById(R.id.signin_password)).setText(password);
        login.findViewById(R.id.signin_login_button).performClick();
        AppHost.run(3000);
        return follow();
    }

    private static StubServers shared;

    /**
     * The stand-in servers for these tests: started once for the test JVM and kept, since the
     * app keeps some service addresses in static instances from one test to the next; the app is
     * pointed at them.
     */
    public static StubServers servers() {
        AppHost.newProcess();
        if (shared == null) {
            shared = StubServers.start();
        }
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("local_server", shared.baseUrl()).commit();
        return shared;
    }

    /**
     * A user who signed in before: the account on the stub and the settings LoginActivity leaves
     * after a login (cookie, email, logged-in flag, server id), with the given baby saved as the
     * app saves it. The app is then started from its launcher; returns the home screen.
     */
    public static MasterActivity signedInWith(StubServers servers, String email, Babies baby) {
        String userId = servers.accounts.createAccount(email, "secret1", "01/01/1990").userId;
        Context context = RuntimeEnvironment.getApplication();
        Settings settings = Settings.singleton(context);
        settings.saveSetting("auth_cookies", servers.accounts.signIn(email));
        settings.saveSetting("preference_user_email", email);
        settings.saveSetting("preference_logged_in_status", "true");
        BabyUtils.saveServerId(context, userId);
        baby.setUsername(email);
        baby.setOwner("Y");
        baby.save();
        BabyDataManager.setCurrentBaby(context, baby);
        AppHost.launch();
        AppHost.run(2500);
        Activity home = follow();
        AppHost.run(1000);
        return (MasterActivity) home;
    }

    public static Babies baby(String name, Calendar dob, String gender) {
        Babies baby = new Babies(Application.get().getDatabaseManager());
        baby.setScreenName(name);
        baby.setDob(dob.getTimeInMillis());
        baby.setPrebirth(dob.after(Calendar.getInstance()));
        baby.setGender(gender);
        baby.setRelationship("Mother");
        baby.setColor("#379fe3");
        return baby;
    }

    /** Picks a date in the profile's birth-date dialog. */
    public static void pickDate(Activity profile, Calendar date) {
        profile.findViewById(R.id.baby_birth_date).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        DatePicker picker = find(dialog.getWindow().getDecorView(), DatePicker.class);
        picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the list screen the caller asked for, taps the row, hands its result back to the caller. */
    public static void pickFromList(Activity caller, View opener, int row) {
        opener.performClick();
        ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
        Activity list = startFor(request.intent);
        ListView view = (ListView) list.findViewById(R.id.list);
        view.performItemClick(view.getAdapter().getView(row, null, view), row, 0);
        shadowOf(caller).receiveResult(request.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
    }

    /** Fills the whole form the way a user does: name, date, a gender, relationship and colour rows. */
    public static void fill(Activity profile, String name, Calendar dob, boolean girl, int relationshipRow, int colorRow) {
        ((EditText) profile.findViewById(R.id.baby_name)).setText(name);
        pickDate(profile, dob);
        profile.findViewById(girl ? R.id.female_baby_toggleButton : R.id.male_baby_toggleButton).performClick();
        pickFromList(profile, profile.findViewById(R.id.relationship), relationshipRow);
        pickFromList(profile, (View) profile.findViewById(R.id.color).getParent(), colorRow);
    }

    /** A screen started for a result, and the screen that asked for it. */
    public static final class Opened {
        public final Activity caller;
        public final Activity screen;
        private final Intent request;

        Opened(Activity caller, Activity screen, Intent request) {
            this.caller = caller;
            this.screen = screen;
            this.request = request;
        }

        /** Hands the screen's result back to the caller, as the system does when it finishes. */
        public void returnResult() {
            shadowOf(caller).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Clicks the view, then starts the screen the caller asked for with startActivityForResult. */
    public static Opened open(Activity caller, View opener) {
        opener.performClick();
        ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
        return new Opened(caller, startFor(request.intent), request.intent);
    }

    /** Taps the dialog button the app is showing now. */
    public static void tapDialog(int which) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view under root with this id whose text is given (cards repeat their ids). */
    public static View cardOf(View root, String name, int id) {
        View found = find(root, name, id, null);
        return found;
    }

    private static View find(View view, String name, int id, View card) {
        if (view.getId() == R.id.existing_baby_layout) {
            card = view;
        }
        if (card != null && view instanceof android.widget.TextView && view.getId() == R.id.baby_name1
                && name.contentEquals(((android.widget.TextView) view).getText())) {
            return card.findViewById(id);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), name, id, card);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static Activity startFor(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the next activity the app asked for. */
    public static Activity follow() {
        return AppHost.followNextStart();
    }

    public static Calendar daysFromToday(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, days);
        return c;
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return (T) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
