/*
 * Robolectric tests of the Journal tab's trackers, each run against fresh stub servers with one
 * signed-in user and one saved baby. signInWithBaby writes the settings a sign-in leaves, stores
 * the baby through the DAO, starts MasterActivity and accepts the first-start privacy banner. The
 * helpers after it navigate the hosted screens, open entry editors and hand their results back
 * through the host as the system would, answer pickers and list dialogs, and search view trees.
 * The tests then check the database rows, on-screen totals, toasts, alarms, notifications and the
 * records uploaded to the stub server.
 */
package com.beltenex.baby.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ComponentCaller;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.beltenex.baby.database.objects.DiaperTracker;
import com.beltenex.baby.database.objects.FeedingTracker;
import com.beltenex.baby.database.objects.GrowthTracker;
import com.beltenex.baby.tracker.diaper.DiaperDailyTotalActivity;
import com.beltenex.baby.tracker.diaper.DiaperTrackerActivity;
import com.beltenex.baby.database.objects.SleepTracker;
import com.beltenex.baby.tracker.feeding.FeedingTrackerActivity;

import java.util.Calendar;
import java.util.List;
import java.util.Map;
import android.content.Context;
import android.content.Intent;
import android.widget.GridView;

import com.beltenex.baby.AppHost;
import com.beltenex.baby.Application;
import com.beltenex.baby.MasterActivity;
import com.beltenex.baby.R;
import com.beltenex.baby.database.managers.BabyDataManager;
import com.beltenex.baby.database.objects.Babies;
import com.beltenex.baby.utils.BabyUtils;
import com.beltenex.baby.utils.Settings;
import com.beltenex.stubserver.StubServers;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The tracker jobs, run signed in with a baby from the Journal tab. */
@RunWith(RobolectricTestRunner.class)
public class TrackerJobsTest {


    /**
     * Both the helper and the bottle test's upload check use this account email.
     */
    static final String EMAIL = "parent@example.com";

    private StubServers servers;

    @Before
    public void setUp() {
        servers = AppHost.startServers();
    }

    @After
    public void tearDown() {
        servers.stop();
    }


    /** Signs in as LoginActivity leaves the settings, saves a baby through the DAO and opens MasterActivity. */
    static MasterActivity signInWithBaby(StubServers servers) {
        // The app is launched before the sign-in settings are written, then allowed two seconds to
        // settle.
        AppHost.launch();
        AppHost.run(2000);
        String userId = servers.accounts.createAccount(EMAIL, "secret12", "01/01/1990").userId;
        Context context = RuntimeEnvironment.getApplication();
        Settings settings = Settings.singleton(context);
        // Mirrors the keys LoginActivity writes, so the app treats this user as signed in.
        settings.saveSetting("auth_cookies", servers.accounts.signIn(EMAIL));
        settings.saveSetting("preference_user_email", EMAIL);
        settings.saveSetting("preference_logged_in_status", "true");
        BabyUtils.saveServerId(context, userId);

        Babies baby = new Babies(Application.get().getDatabaseManager());
        baby.setScreenName("Ada");
        // Ninety days before now is 7,776,000,000 ms. The 90L keeps the product in long, because
        // it would overflow an int.
        baby.setDob(System.currentTimeMillis() - 90L * 24 * 3600 * 1000);
        baby.setGender("FEMALE");
        baby.setRelationship("Mother");
        baby.setColor("#379fe3");
        baby.setUsername(EMAIL);
        baby.setOwner("Y");
        // The growth test's 12-week age follows from this date. The bottle test reads the uploaded
        // record under this dependent id.
        baby.setDependentId("dep-1");
        baby.save();
        BabyDataManager.setCurrentBaby(context, baby);
        MasterActivity master = (MasterActivity) AppHost.start(new Intent(context, MasterActivity.class));
        // the privacy banner of the first start: "Accept all"
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && "Your privacy".equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
        }
        AppHost.run(200);
        return master;
    }

    /** The current child window of the master activity. */
    static Activity top(MasterActivity master) {
        // Trackers open as child windows of the master activity, so the top screen is the local
        // activity manager's current one.
        return master.getLocalActivityManager().getCurrentActivity();
    }

    static Activity openJournal(MasterActivity master) {
        master.onTabClicked(master.findViewById(R.id.menu_journal));
        AppHost.run(1000);
        return top(master);
    }

    /** Taps a Journal tile and returns the screen it pushed. */
    static Activity openTile(MasterActivity master, int position) {
        Activity journal = openJournal(master);
        GridView grid = (GridView) journal.findViewById(R.id.gridview);
        // Passes the laid-out child view when there is one, else null, with the adapter's item id,
        // as a real grid tap would.
        grid.performItemClick(grid.getChildCount() > position ? grid.getChildAt(position) : null, position,
                grid.getAdapter().getItemId(position));
        AppHost.run(800);
        return top(master);
    }

    /** The header's plus icon, installed by the tracker screen. */
    static void tapPlus(MasterActivity master) {
        // The tracker screen installs its plus icon as the first child of the header's right slot.
        ViewGroup slot = (ViewGroup) master.findViewById(R.id.main_header_right_utility_slot);
        slot.getChildAt(0).performClick();
        AppHost.run(300);
    }

    /** The activity the app asked for last, started, checking its request code. */
    static Activity followForResult(MasterActivity master) {
        // Takes the next started intent off the application's queue and fails if there is none.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("nothing was started", next);
        // the new full-screen activity covers the host and its hosted screen
        master.getLocalActivityManager().dispatchPause(false);
        return AppHost.start(next);
    }

    /** Hands a finished activity's result back to the hosted screen that asked, as the system does. */
    static void deliverResult(MasterActivity master, Activity child, int requestCode, Activity finished) {
        // The result is delivered only for an activity that has called finish.
        assertTrue(finished.isFinishing());
        // Each hosted screen has an embedded id. Passing it to dispatchActivityResult routes the
        // result to that child and not to the master activity.
        String who = ReflectionHelpers.getField(child, "mEmbeddedID");
        ReflectionHelpers.callInstanceMethod(master, "dispatchActivityResult",
                ReflectionHelpers.ClassParameter.from(String.class, who),
                ReflectionHelpers.ClassParameter.from(int.class, requestCode),
                ReflectionHelpers.ClassParameter.from(int.class, shadowOf(finished).getResultCode()),
                ReflectionHelpers.ClassParameter.from(Intent.class, shadowOf(finished).getResultIntent()),
                ReflectionHelpers.ClassParameter.from(ComponentCaller.class, null),
                ReflectionHelpers.ClassParameter.from(String.class, "ACTIVITY_RESULT"));
        // Resumes the hosted screens that followForResult paused; they refresh their totals on
        // resume.
        master.getLocalActivityManager().dispatchResume();
        AppHost.run(500);
    }

    /**
     * Clicks the first list item whose text equals item exactly. If none matches, it throws an
     * AssertionError naming the item.
     */
    static void chooseItem(AlertDialog dialog, String item) {
        CharSequence[] items = shadowOf(dialog).getItems();
        for (int i = 0; i < items.length; i++) {
            if (item.equals(items[i].toString())) {
                shadowOf(dialog).clickOnItem(i);
                AppHost.run(300);
                return;
            }
        }
        throw new AssertionError("no item " + item);
    }

    /** Taps a time button of the entry editor and answers its date and time pickers. */
    static void pickDateTime(Activity editor, int button, Calendar when) {
        // The time button opens the date picker first, then the time picker, and each is taken as
        // the latest dialog. Calendar.MONTH is zero-based, and updateDate uses the same count.
        editor.findViewById(button).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.run(200);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(when.get(Calendar.HOUR_OF_DAY), when.get(Calendar.MINUTE));
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.run(200);
    }

    /**
     * Runs the stopwatch on a timer screen: start, about 1 s, pause, about 1.5 s, resume, about
     * 1 s, end, "Add Entry". Returns the entry editor it opened.
     */
    static Activity timeSession(MasterActivity master, Activity screen, Runnable whilePaused) {
        // Nominal timing is 1000 ms running, 1500 ms paused and 1000 ms running. whilePaused acts
        // during the pause, and the end prompt's "Add Entry" opens the editor.
        screen.findViewById(R.id.start_end_pause_start_button).performClick();
        AppHost.run(1000);
        screen.findViewById(R.id.start_end_pause_pause_resume_button).performClick();
        AppHost.run(1500);
        whilePaused.run();
        screen.findViewById(R.id.start_end_pause_pause_resume_button).performClick();
        AppHost.run(1000);
        screen.findViewById(R.id.start_end_pause_end_button).performClick();
        AppHost.run(200);
        chooseItem((AlertDialog) ShadowDialog.getLatestDialog(), "Add Entry");
        return followForResult(master);
    }

    /** The pause handed to the editor and saved covers the paused 1.5 s, and only that. */
    static void assertPauseLeftOut(long start, long end, long pause) {
        // Worked through with nominal values: length 3500 ms, pause 1500 ms, elapsed 2000 ms. Each
        // bound leaves room for looper delays.
        assertTrue("pause " + pause, pause >= 1400 && pause < 2400);
        assertTrue("length " + (end - start), end - start >= 3400);
        assertTrue("elapsed " + (end - start - pause), end - start - pause >= 1900 && end - start - pause < 3000);
    }

    /** Taps a diaper circle and saves the entry the editor opens with. */
    static void logDiaper(MasterActivity master, Activity diaper, int circle) {
        // The circle opens the editor. Its saved result goes back to the diaper screen under
        // request code 1007.
        diaper.findViewById(circle).performClick();
        AppHost.run(200);
        Activity editor = followForResult(master);
        editor.findViewById(R.id.entry_save).performClick();
        deliverResult(master, diaper, 1007, editor);
    }

    /** The view under root showing the given drawable resource. */
    static View findImage(View root, int drawable) {
        // A depth-first, pre-order search. A view matches when its drawable was created from the
        // given resource id; otherwise the result is null.
        if (root instanceof ImageView && ((ImageView) root).getDrawable() != null
                && shadowOf(((ImageView) root).getDrawable()).getCreatedFromResId() == drawable) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findImage(((ViewGroup) root).getChildAt(i), drawable);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first view at or under root that handles clicks. */
    static View clickable(View root) {
        // Pre-order search in which root is tested before its children. It returns null if nothing
        // has a click listener.
        if (root.hasOnClickListeners()) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = clickable(((ViewGroup) root).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static List<FeedingTracker> feedingRows() {
        // The tests use the size of this list as the count of saved feeding entries.
        return FeedingTracker.findAllObjects(Application.get().getDatabaseManager(), null);
    }

    @Test
    public void journalShowsTheTrackerTiles() {
        MasterActivity master = signInWithBaby(servers);
        Activity journal = openJournal(master);
        assertTrue(journal instanceof TrackersActivity);
        GridView grid = (GridView) journal.findViewById(R.id.gridview);
        // Six tiles. The tests use position 0 for feeding, 1 for nursing, 2 for sleep, 3 for
        // diaper and 4 for growth.
        assertEquals(6, grid.getAdapter().getCount());
    }

    /** J2: Bottle, the entry editor with an amount, save: a feeding_tracker row and today's total. */
    @Test
    public void bottleFeedingIsSavedAndTotalled() {
        MasterActivity master = signInWithBaby(servers);
        Activity feeding = openTile(master, 0);
        assertTrue(feeding instanceof FeedingTrackerActivity);
        feeding.findViewById(R.id.feedtracker_layout_feeding_bottle).performClick();
        AppHost.run(300);
        Activity editor = followForResult(master);
        assertTrue(AppHost.screen(editor), AppHost.screen(editor).contains("[Add Feeding Entry]"));
        Spinner amount = (Spinner) editor.findViewById(R.id.entry_amount);
        // Selects the entry whose text is "4.0". If there is none, the spinner keeps its default
        // and the amount assertion below fails.
        for (int i = 0; i < amount.getCount(); i++) {
            if (amount.getItemAtPosition(i).toString().equals("4.0")) {
                amount.setSelection(i);
            }
        }
        editor.findViewById(R.id.entry_save).performClick();
        deliverResult(master, feeding, 1007, editor);

        List<FeedingTracker> rows = feedingRows();
        assertEquals(1, rows.size());
        assertEquals(FeedingTracker.BOTTLE_TYPE, rows.get(0).getSourceId());
        assertEquals(4.0, rows.get(0).getConsumedQuantity(), 0.001);
        assertEquals("Entry added", ShadowToast.getTextOfLatestToast());
        // One 4.0 oz bottle gives the day's total shown here.
        assertEquals("Total Today: 4.0 oz", text(feeding, R.id.feedtracker_layout_total));

        // J23: the save uploaded it; a device without it gets it back when the Journal syncs
        String guid = rows.get(0).getGuid();
        String owner = servers.accounts.account(EMAIL).userId;
        // Reads the record at index 1 of what the stub holds for this owner and the baby's
        // dependent id.
        Map<String, Object> uploaded = servers.papix.records(owner, "dep-1").get(1);
        assertEquals("feedingtracker", uploaded.get("Type"));
        assertEquals(guid, uploaded.get("_id"));
        // Deleting the row only locally lets the Journal's sync show that the server copy comes
        // back.
        rows.get(0).delete();
        assertEquals(0, feedingRows().size());
        openJournal(master);
        AppHost.run(2000);
        rows = feedingRows();
        assertEquals(1, rows.size());
        assertEquals(guid, rows.get(0).getGuid());
        assertEquals(4.0, rows.get(0).getConsumedQuantity(), 0.001);
        for (String request : servers.requests()) {
            if (request.contains("feedingtracker")) {
                // Every feeding request must filter on Type; %28 is the percent-encoded "(".
                assertTrue(request, request.contains("%28Type"));
            }
        }
    }

    /** J4: nursing with the stopwatch, Left side; the side cannot change while the timer runs. */
    @Test
    public void nursingStopwatchLeavesOutThePause() {
        MasterActivity master = signInWithBaby(servers);
        final Activity nursing = openTile(master, 1);
        nursing.findViewById(R.id.start_end_pause_start_button).performClick();
        // Start is refused until a side is picked.
        assertEquals("Pick Left or Right and then tap Start", ShadowToast.getTextOfLatestToast());
        nursing.findViewById(R.id.nursing_tracker_left_circle).performClick();
        Activity editor = timeSession(master, nursing, new Runnable() {
            @Override
            public void run() {
                // Taps Right during the pause. The saved side staying NURSING_LEFT shows the side
                // cannot change mid-session.
                nursing.findViewById(R.id.nursing_tracker_right_circle).performClick();
            }
        });
        assertTrue(AppHost.screen(editor), AppHost.screen(editor).contains("[Add Nursing Entry]"));
        Intent sent = editor.getIntent();
        // The editor receives the times as extras. The saved row is checked the same way, so both
        // the hand-off and the save leave the pause out.
        assertPauseLeftOut(sent.getLongExtra("StartTime", 0), sent.getLongExtra("StopTime", 0),
                sent.getLongExtra("PauseTime", 0));
        editor.findViewById(R.id.entry_save).performClick();
        deliverResult(master, nursing, 1007, editor);

        FeedingTracker row = feedingRows().get(0);
        assertEquals(FeedingTracker.NURSING_LEFT, row.getSourceId());
        assertPauseLeftOut(row.getFeedingStart(), row.getFeedingEnd(), (long) row.getTotalPauseTime());
        assertTrue(text(nursing, R.id.nursing_tracker_day_total),
                text(nursing, R.id.nursing_tracker_day_total).matches("Total Today: [23] secs"));
    }

    /** J5: a sleep session with the stopwatch. */
    @Test
    public void sleepStopwatchLeavesOutThePause() {
        MasterActivity master = signInWithBaby(servers);
        Activity sleep = openTile(master, 2);
        assertTrue(sleep instanceof com.beltenex.baby.tracker.sleep.SleepTrackerActivity);
        Activity editor = timeSession(master, sleep, new Runnable() {
            // The sleep screen needs nothing during the pause.
            @Override
            public void run() {
            }
        });
        assertTrue(AppHost.screen(editor), AppHost.screen(editor).contains("[Add Sleep Entry]"));
        editor.findViewById(R.id.entry_save).performClick();
        deliverResult(master, sleep, 1007, editor);

        List<SleepTracker> rows = SleepTracker.findAllObjects(Application.get().getDatabaseManager(), null);
        assertEquals(1, rows.size());
        assertPauseLeftOut(rows.get(0).getSleepStart(), rows.get(0).getSleepEnd(), (long) rows.get(0).getTotalPauseTime());
        assertTrue(text(sleep, R.id.sleeptracker_layout_total),
                text(sleep, R.id.sleeptracker_layout_total).matches("Total Today: [23] secs"));
    }

    /**
     * J6 and J7: wet, dirty and both are logged and counted; the day's list edits one entry,
     * deletes one and mails the report; J8: the day's totals across the trackers.
     */
    @Test
    public void diaperChangesListedEditedDeletedAndMailed() {
        MasterActivity master = signInWithBaby(servers);
        Activity diaper = openTile(master, 3);
        assertTrue(diaper instanceof DiaperTrackerActivity);
        logDiaper(master, diaper, R.id.diapertracker_layout_wet_circle);
        assertEquals("Total Today: 1 Diaper", text(diaper, R.id.diapertracker_layout_diaper_total));
        logDiaper(master, diaper, R.id.diapertracker_layout_dirty_circle);
        // The three logged types are wet, dirty and both, so the total becomes three diapers.
        logDiaper(master, diaper, R.id.diapertracker_layout_both_circle);
        assertEquals("Total Today: 3 Diapers", text(diaper, R.id.diapertracker_layout_diaper_total));

        // the day's list, through the "Total" header
        ViewGroup header = (ViewGroup) diaper.findViewById(R.id.diapertracker_layout_add_calendar);
        // Tapping the "Total" header opens the day's list for a result.
        header.performClick();
        AppHost.run(200);
        Activity daily = followForResult(master);
        assertTrue(daily instanceof DiaperDailyTotalActivity);
        AppHost.run(500);
        ListView list = (ListView) daily.findViewById(R.id.total_layout_listview);
        String screen = AppHost.screen(daily);
        assertTrue(screen, screen.contains("[Wet]") && screen.contains("[Dirty]") && screen.contains("[Both]"));

        // edit the first row into "Dirty", delete the second
        DiaperTracker first = (DiaperTracker) list.getItemAtPosition(0);
        // The row click starts the editor for a result from the daily list. The test starts it,
        // saves, then returns the result to the list with receiveResult.
        shadowOf(list).performItemClick(0);
        Activity editor = AppHost.start(shadowOf(daily).getNextStartedActivityForResult().intent);
        assertTrue(AppHost.screen(editor), AppHost.screen(editor).contains("[Edit Diaper Entry]"));
        ((Spinner) editor.findViewById(R.id.entry_type)).setSelection(1);
        editor.findViewById(R.id.entry_save).performClick();
        shadowOf(daily).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        AppHost.run(300);
        assertEquals(DiaperTracker.DIRTY_TYPE_INT, DiaperTracker.findOneBy(Application.get().getDatabaseManager(),
                null, "_id", String.valueOf(first.getId())).getTypeId());

        DiaperTracker second = (DiaperTracker) list.getItemAtPosition(1);
        shadowOf(list).performItemClick(1);
        editor = AppHost.start(shadowOf(daily).getNextStartedActivityForResult().intent);
        editor.findViewById(R.id.entry_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.run(200);
        // The list refreshes only after receiving the editor's result.
        shadowOf(daily).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        AppHost.run(300);
        list = (ListView) daily.findViewById(R.id.total_layout_listview);
        // The deleted entry leaves the list, but its row stays in the database with isDeleted set
        // to 1.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(1, DiaperTracker.findOneBy(Application.get().getDatabaseManager(),
                null, "_id", String.valueOf(second.getId())).getIsDeleted());

        findImage(daily.findViewById(R.id.total_root_header), android.R.drawable.ic_menu_share).performClick();
        Intent chooser = shadowOf(daily).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(": Diaper Report"));
        String report = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        // After the edit and the delete, no wet entry remains in the day's report.
        assertTrue(report, report.contains("Dirty") && !report.contains("Wet"));

        // J9: the older per-day report, from the diaper screen's total
        ((DiaperTrackerActivity) diaper).onTotalClick(null);
        Activity report9 = AppHost.followNextStart();
        assertTrue(report9 instanceof TrackerTotalActivity);
        assertTrue(AppHost.screen(report9), AppHost.screen(report9).contains("[Both]"));

        // J8: today's totals from the Journal's button
        Activity journal = openJournal(master);
        journal.findViewById(R.id.trackers_fab).performClick();
        Activity summary = AppHost.followNextStart();
        assertTrue(summary instanceof TrackerSummaryActivity);
        // Two diapers remain after the delete, so the summary shows 2.
        assertTrue(AppHost.screen(summary), AppHost.screen(summary).contains("[Diaper Total] [2]"));
    }

    /**
     * J11: a feeding reminder two hours after today's feeding; the alarm fires FeedBroadcast,
     * whose notification tells the interval and opens the Journal; unscheduling cancels the alarm.
     */
    @Test
    public void feedingReminderIsScheduledFiredAndCancelled() throws Exception {
        MasterActivity master = signInWithBaby(servers);
        // Truncates to whole seconds, so 1,234,567 becomes 1,234,000, then goes back 30 minutes;
        // the alarm check can then compare exactly.
        long start = System.currentTimeMillis() / 1000 * 1000 - 30 * 60000L;
        FeedingTracker feeding = new FeedingTracker(Application.get().getDatabaseManager());
        // The baby id is the selected-baby setting that setCurrentBaby wrote.
        feeding.setBabyId(Integer.parseInt(Settings.singleton(master).getSetting("preference_selected_baby", "")));
        feeding.setSourceId(FeedingTracker.BOTTLE_TYPE);
        feeding.setFeedingStart(start);
        feeding.setFeedingEnd(start + 10 * 60000L);
        feeding.setEntryDate(TrackerUtil.getMidnight(start));
        feeding.save();

        Activity tracker = openTile(master, 0);
        tapPlus(master);
        chooseItem((AlertDialog) ShadowDialog.getLatestDialog(), "Schedule Reminder");
        Activity schedule = AppHost.followNextStart();
        assertTrue(schedule instanceof ScheduleFeedingActivity);
        schedule.findViewById(R.id.schedule_feeding_checkbox).performClick();
        ((Spinner) schedule.findViewById(R.id.schedule_feeding_hours)).setSelection(2);
        ((Spinner) schedule.findViewById(R.id.schedule_feeding_minutes)).setSelection(0);
        // The header's right button saves the reminder and finishes the screen.
        schedule.findViewById(R.id.baby_header_view_rightbutton).performClick();
        assertTrue(schedule.isFinishing());

        AlarmManager alarms = (AlarmManager) master.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertNotNull(alarm);
        // Two hours after the feeding's start, 7,200,000 ms later, is when the alarm must fire.
        assertEquals(start + 2 * 3600000L, alarm.getTriggerAtMs());

        // the alarm goes off
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        // The receiver is called directly with the alarm's saved intent, in place of the alarm
        // actually going off.
        new com.beltenex.baby.notifications.FeedBroadcast().onReceive(master, fired);
        Notification shown = shadowOf((NotificationManager) master.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(2);
        assertEquals("It's been 2 hours since Ada last ate.", String.valueOf(shown.tickerText));
        Intent tapped = shadowOf(shown.contentIntent).getSavedIntent();
        MasterActivity opened = (MasterActivity) AppHost.start(tapped);
        AppHost.run(500);
        assertTrue(String.valueOf(top(opened)), top(opened) instanceof TrackersActivity
                || top(opened) instanceof FeedingTrackerActivity);

        // unscheduling
        tapPlus(master);
        chooseItem((AlertDialog) ShadowDialog.getLatestDialog(), "Schedule Reminder");
        schedule = AppHost.followNextStart();
        // The checkbox toggles the reminder off; saving must then leave no scheduled alarm.
        schedule.findViewById(R.id.schedule_feeding_checkbox).performClick();
        schedule.findViewById(R.id.baby_header_view_rightbutton).performClick();
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
    }

    /**
     * J10: the calendar list of diaper days: the current month and "Today" first, an older
     * month's day below; picking that day shows its count on the diaper screen.
     */
    @Test
    public void calendarListsDaysWithEntriesAndPicksOne() {
        MasterActivity master = signInWithBaby(servers);
        Calendar old = Calendar.getInstance();
        old.add(Calendar.MONTH, -2);
        // An entry at 10:00 two months ago falls in an older month than today, whatever the
        // current day is.
        old.set(Calendar.HOUR_OF_DAY, 10);
        DiaperTracker entry = new DiaperTracker(Application.get().getDatabaseManager());
        entry.setBabyId(Integer.parseInt(Settings.singleton(master).getSetting("preference_selected_baby", "")));
        entry.setTypeId(DiaperTracker.WET_TYPE_INT);
        entry.setDiaperTime(old.getTimeInMillis());
        entry.setEntryDate(TrackerUtil.getMidnight(old.getTimeInMillis()));
        entry.save();

        Activity diaper = openTile(master, 3);
        // The old entry does not count toward today.
        assertEquals("Total Today: 0 Diapers", text(diaper, R.id.diapertracker_layout_diaper_total));
        master.onCalendarClick(null);
        ShadowActivity.IntentForResult asked = ((ShadowActivity) Shadow.extract(master)).getNextStartedActivityForResult();
        // The calendar is started for a result with request code 1006. The result goes back to the
        // master activity, not to the diaper screen.
        assertEquals(1006, asked.requestCode);
        Activity calendar = AppHost.start(asked.intent);
        String thisMonth = DateFormat.format("MMMM, yyyy", System.currentTimeMillis()).toString();
        String oldMonth = DateFormat.format("MMMM, yyyy", old).toString();
        String screen = AppHost.screen(calendar);
        int today = screen.indexOf("[Today]");
        assertTrue(screen, screen.indexOf("[" + thisMonth + "]") < today
                && today < screen.indexOf("[" + oldMonth + "]"));

        // the old day's row, the last one
        ListView list = (ListView) calendar.findViewById(R.id.list);
        // The last row is the old day. The click goes to the first clickable view in it, because
        // the row container itself may not handle clicks.
        clickable(list.getChildAt(list.getChildCount() - 1)).performClick();
        assertTrue(calendar.isFinishing());
        ((ShadowActivity) Shadow.extract(master)).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(calendar).getResultIntent());
        AppHost.run(300);
        // The label still reads "Today", but it now counts the picked day's single entry.
        assertEquals("Total Today: 1 Diaper", text(diaper, R.id.diapertracker_layout_diaper_total));
    }

    /**
     * J12: a growth entry of a 12-week-old girl: the card shows percentiles looked up in the
     * content database's growthtracker_data.
     */
    @Test
    public void growthCardShowsPercentiles() {
        MasterActivity master = signInWithBaby(servers);
        GrowthTracker growth = new GrowthTracker(Application.get().getDatabaseManager());
        growth.setBabyId(Integer.parseInt(Settings.singleton(master).getSetting("preference_selected_baby", "")));
        growth.setWeight(12.5);
        growth.setWeightUnit("lbs");
        growth.setHeight(24);
        growth.setHeightUnit("in");
        growth.setHeadSize(15.5);
        growth.setHeadUnit("in");
        growth.setEntryDate(System.currentTimeMillis());
        growth.save();

        Activity card = openTile(master, 4);
        assertTrue(card instanceof GrowthActivity);
        String weight = text(card, R.id.weight_percentile);
        String height = text(card, R.id.height_percentile);
        String head = text(card, R.id.head_percentile);
        assertTrue(weight + " " + height + " " + head + " " + AppHost.screen(card),
                weight.matches("[1-9][0-9]%") && height.matches("[1-9][0-9]%") && head.matches("[1-9][0-9]%"));
    }

    /** J3: the plus icon's "Add Manual Entry" on nursing; an end before the start is refused. */
    @Test
    public void manualNursingEntryAndEndBeforeStartIsRefused() {
        MasterActivity master = signInWithBaby(servers);
        Activity nursing = openTile(master, 1);
        assertTrue(nursing instanceof com.beltenex.baby.tracker.nursing.NursingTrackerActivity);
        tapPlus(master);
        chooseItem((AlertDialog) ShadowDialog.getLatestDialog(), "Add Manual Entry");
        Activity editor = followForResult(master);
        assertTrue(AppHost.screen(editor), AppHost.screen(editor).contains("[Add Nursing Entry]"));

        // the end an hour before the start, through the date and time pickers
        Calendar end = Calendar.getInstance();
        // An end one hour before now comes before the editor's start.
        end.add(Calendar.HOUR_OF_DAY, -1);
        pickDateTime(editor, R.id.entry_end, end);
        editor.findViewById(R.id.entry_save).performClick();
        assertEquals("The end time can't be before the start time", ShadowToast.getTextOfLatestToast());
        // The refused save keeps the editor open and writes no row.
        assertTrue(!editor.isFinishing());
        assertEquals(0, feedingRows().size());

        // an end half an hour after the start: saved as a nursing entry of 30 minutes
        long start = ReflectionHelpers.getField(editor, "mStart");
        end.setTimeInMillis(start + 30 * 60000L);
        pickDateTime(editor, R.id.entry_end, end);
        editor.findViewById(R.id.entry_save).performClick();
        deliverResult(master, nursing, 1007, editor);
        List<FeedingTracker> rows = feedingRows();
        assertEquals(1, rows.size());
        assertEquals(FeedingTracker.NURSING_LEFT, rows.get(0).getSourceId());
        // The stored span equals the 30 minutes picked.
        assertEquals(30 * 60000L, rows.get(0).getFeedingEnd() - rows.get(0).getFeedingStart());
    }
}
