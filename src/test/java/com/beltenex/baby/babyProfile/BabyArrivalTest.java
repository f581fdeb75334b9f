package com.beltenex.baby.babyProfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.beltenex.baby.AppHost;
import com.beltenex.baby.MasterActivity;
import com.beltenex.baby.R;
import com.beltenex.baby.database.managers.BabyDataManager;
import com.beltenex.baby.database.objects.Babies;
import com.beltenex.baby.notifications.PrebirthBroadcast;
import com.beltenex.stubserver.StubServers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

import java.util.Calendar;

/** J20: a baby saved with a future due date arms the prebirth reminder, which opens the profile for the arrival. */
@RunWith(RobolectricTestRunner.class)
public class BabyArrivalTest {

    private StubServers servers;

    @Before
    public void setUp() {
        servers = ProfileSteps.servers();
    }


    /** The due-date alarm goes off (as AlarmManager delivers it) and the user taps the reminder. */
    private Activity tapReminder(MasterActivity home) {
        Context context = RuntimeEnvironment.getApplication();
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // the receiver gets a copy of the alarm's intent, as AlarmManager delivers it
        new PrebirthBroadcast().onReceive(context, new Intent(shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent()));
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification reminder = shadowOf(manager).getNotification(1);
        Intent tapped = shadowOf(reminder.contentIntent).getSavedIntent();
        // MasterActivity is singleTop and on top: the system hands it the intent
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(home, tapped);
        return ProfileSteps.startFor(((ShadowActivity) Shadow.extract(home)).getNextStartedActivity());
    }

    @Test
    public void reminderOpensTheArrivalFormCancelMovesTheDueDateSavingMakesTheBabyBorn() {
        // a due date and no name on the first baby form: the due-date alarm is set for that evening
        Activity form = ProfileSteps.signIn(servers, "mom2@example.com", "secret1");
        Calendar dueDate = ProfileSteps.daysFromToday(30);
        ProfileSteps.pickDate(form, dueDate);
        form.findViewById(R.id.add_baby_done_button).performClick();
        AppHost.run(2500);
        MasterActivity home = (MasterActivity) ProfileSteps.follow();
        assertEquals("My Baby", ((TextView) home.findViewById(R.id.baby_main_name)).getText().toString());
        Babies due = BabyDataManager.getCurrentBaby(home);
        assertTrue(due.getPrebirth());
        Calendar alarm = Calendar.getInstance();
        alarm.setTimeInMillis(shadowOf((AlarmManager) home.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm().getTriggerAtMs());
        assertEquals(dueDate.get(Calendar.DAY_OF_YEAR), alarm.get(Calendar.DAY_OF_YEAR));
        assertEquals(19, alarm.get(Calendar.HOUR_OF_DAY));

        // not yet: the due date moves to two days from today
        Activity arrival = tapReminder(home);
        assertTrue(arrival instanceof AddOrEditBabyProfileActivity);
        arrival.findViewById(R.id.cancel_button).performClick();
        Calendar twoDays = ProfileSteps.daysFromToday(2);
        Calendar dob = Calendar.getInstance();
        dob.setTime(BabyDataManager.getBabyWithId(due.getId() + "").getDobAsDate());
        assertEquals(twoDays.get(Calendar.DAY_OF_YEAR), dob.get(Calendar.DAY_OF_YEAR));
        assertEquals(0, dob.get(Calendar.HOUR_OF_DAY));

        // arrived: name, birth date, gender and relationship entered, the baby is born
        arrival = tapReminder(home);
        ProfileSteps.fill(arrival, "Ada", ProfileSteps.daysFromToday(-1), true, 0, 1);
        arrival.findViewById(R.id.add_baby_done_button).performClick();
        AppHost.run(2000);
        assertTrue(arrival.isFinishing());
        Babies born = BabyDataManager.getBabyWithId(due.getId() + "");
        assertEquals("Ada", born.getScreenName());
        assertFalse(born.getPrebirth());
        assertTrue(born.getDob() < System.currentTimeMillis());
        assertEquals("Ada", servers.accounts.account("mom2@example.com").persons.get(born.getDependentId()).get("firstNameField"));
    }
}
