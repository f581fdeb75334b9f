/*
 * Runs a nursing timer for the selected baby: the user picks a side, then starts, pauses and ends
 * a stopwatch session held by a StopWatchSessionManager, which calls elapsedTimeTick on this
 * activity. The session and chosen side are saved per baby on pause, start and each pause/resume
 * toggle. They are restored by loadBabyState on resume and after returning from the entry editor
 * or the daily-total screen. Ending a session offers to turn it into an entry, reset it or keep
 * timing. Without write access every control only shows a no-write-access message, and most taps
 * are reported to the tracking service.
 */
package com.beltenex.baby.tracker.nursing;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.beltenex.baby.Application;
import com.beltenex.baby.MasterActivity;
import com.beltenex.baby.R;
import com.beltenex.baby.database.managers.TrackingDataManager;
import com.beltenex.baby.tracker.AddOrEditTrackerEntryActivity;
import com.beltenex.baby.tracker.BaseTrackerActivity;
import com.beltenex.baby.tracker.AdContainerHeightKeeper;
import com.beltenex.baby.tracker.ScheduleFeedingActivity;
import com.beltenex.baby.tracker.TrackerTotalActivity;
import com.beltenex.baby.tracker.TrackerUtil;
import com.beltenex.baby.utils.DateUtil;
import com.beltenex.baby.utils.Settings;
import com.beltenex.baby.utils.StopWatch;
import com.beltenex.baby.utils.StopWatchSessionManager;
import com.beltenex.baby.utils.ViewUtil;
import com.beltenex.baby.views.CircleSelectedView;
import com.beltenex.baby.views.StartEndPauseView;
import com.beltenex.core.Tracking;

import java.util.Calendar;
import java.util.Hashtable;

public class NursingTrackerActivity extends BaseTrackerActivity implements StopWatch.StopWatchEvents {

    /**
     * Prefix of every page and click metric this screen sends, through PAGE_NAME.
     */
    private static final String SUPER_CENTER_NAME = "app-bby-nursing";
    private static final String PAGE_NAME = "beltenex.com/" + SUPER_CENTER_NAME + "/nursingtracker";
    private static final String PLEASE_SELECT_A_SIDE = "Pick Left or Right and then tap Start";
    /**
     * Passed to the base class in onCreate and to the entry editor in handleAddEntry.
     */
    private static final String AD_SECTION = "27";

    private CircleSelectedView left;
    private CircleSelectedView right;
    /**
     * The chosen feeding side label, such as "Left Side"; null means no side is picked, which
     * makes Start refuse to begin.
     */
    private String mSource = null;

    /**
     * Cleared by onActivityResult when it has already reloaded the baby's state, so the following
     * onResume does not reload it a second time.
     */
    private boolean shouldLoadStateOnResume = true;
    private TextView elapsedTimeView;
    private StartEndPauseView startEndPause;
    private TextView totalElapsedTimeView;

    /**
     * One Toast shared by the side-selection hint and the entry-added message, so a new message
     * replaces the text of the old one.
     */
    private Toast lastToast;
    private StopWatchSessionManager sessionHelper;
    private PowerManager.WakeLock mWakeLock = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is inflated before any findViewById call in the configure steps below.
        setContentView(R.layout.nursing_tracker);
        super.onCreate(savedInstanceState, AD_SECTION);

        configureTitle("Nursing");
        configureCalendarHeader();
        configureLeftRightCircleViews();
        configureTimerText();
        configureStartEndPauseView();
        configureSessionHelper();
        // resetViews touches the time text, start/end/pause view and both circles, so it must
        // follow the three configure calls that look them up.
        resetViews();
        // Needs sessionHelper, so it must follow configureSessionHelper.
        handleNoWriteAccessYetOldPersistedState();

        // Looked up last, but onResume is the first user of it, through updateTotalForToday.
        totalElapsedTimeView = (TextView) findViewById(R.id.nursing_tracker_day_total);
    }

    @Override
    public void onResume() {
        super.onResume();

        Hashtable<String, String> metricsValues = new Hashtable<String, String>();
        metricsValues.put("pageName", PAGE_NAME);
        metricsValues.put("prop37", SUPER_CENTER_NAME);
        Tracking.getInstance(this).OmnitureTrackingPage(metricsValues);

        MasterActivity.configurePlusIcon(this, new View.OnClickListener() {
            @Override
            public void onClick(View argView) {
                onPlusClicked(argView);
            }
        });
        centerTitle();
        updateTotalForToday();

        // Android delivers onActivityResult before onResume, so a result handler that already
        // loaded the state can suppress this reload.
        if (shouldLoadStateOnResume) {
            loadBabyState(mSelectedBaby);
        }

        // would have been set when add entry happened, but reset it
        shouldLoadStateOnResume = true;
        // Rebuilt on every resume from the ad root and ad views of this layout.
        setAdContainerHeightKeeper(new AdContainerHeightKeeper(findViewById(R.id.nursing_tracker_ad_root),
                findViewById(R.id.ad)));
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the session whenever the screen leaves the foreground, so loadBabyState can
        // restore a running or paused timer later.
        persistBabyState(mSelectedBaby);
    }

    /**
     * The feed side is kept only while a session is active; otherwise the saved side is cleared so
     * a later load starts with no side chosen.
     */
    private void persistBabyState(String argBabyId) {
        // Points the helper at the given baby before saving, so the state is stored under that
        // baby.
        sessionHelper.setCurrentBabyId(argBabyId);
        sessionHelper.persistSessionState();
        if (sessionHelper.isSessionActive()) {
            saveFeedSource(mSource);
        } else {
            saveFeedSource(null);
        }
    }

    private void onPlusClicked(View argPlusBtn) {
        TrackerUtil.getAddManualOrScheduleDialog(this, new View.OnClickListener() {
            @Override
            public void onClick(View argView) {
                handleAddManualEntry();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View argView) {
                handleSchedule();
            }
        }).show();
    }

    /**
     * Opens the schedule screen for the nursing type; no result is expected back.
     */
    private void handleSchedule() {
        Application.get().getmBeacon()
                .put("prop20", PAGE_NAME + "_bby-nt-timr_scdl");
        Intent intent = new Intent(this, ScheduleFeedingActivity.class);
        intent.putExtra("type_key", "nursing_type");
        startActivity(intent);
    }

    /**
     * Opens the entry editor for a manual entry that defaults to the left side, with equal start
     * and end times and zero pause.
     */
    private void handleAddManualEntry() {
        Application.get()
                .getmBeacon()
                .put("prop20", PAGE_NAME + "_bby-as-nt-add_add");
        Intent intent = new Intent(this, AddOrEditTrackerEntryActivity.class);
        Calendar calendar = Calendar.getInstance();
        // Seconds and milliseconds are zeroed, so a tap at 10:15:42.318 gives a start and end time
        // of 10:15:00.000.
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long currentTimeMillis = calendar.getTimeInMillis();
        AddOrEditTrackerEntryActivity.passNewNursingEntryData(intent, "Left Side",
                currentTimeMillis, currentTimeMillis, 0L);
        // Uses the same request code as a timed entry, so onActivityResult handles both the same
        // way.
        startActivityForResult(intent, 1007);
    }

    /**
     * A baby without write access cannot use the timer, so any session saved earlier for it is
     * dropped and the views are blanked.
     */
    private void handleNoWriteAccessYetOldPersistedState() {
        if (!mBaby.hasWriteAccess()) {
            resetViews();
            sessionHelper.clearSession();
        }
    }

    private void configureSessionHelper() {
        // The helper keeps session state under the "nursing_time_tracker" name; registering this
        // activity as a listener routes ticks to elapsedTimeTick.
        sessionHelper = new StopWatchSessionManager(this, "nursing_time_tracker");
        sessionHelper.addListener(this);
        sessionHelper.setCurrentBabyId(mSelectedBaby);
    }

    private void showSelectSideToast() {
        if (lastToast == null) {
            lastToast = Toast.makeText(NursingTrackerActivity.this, PLEASE_SELECT_A_SIDE,
                    Toast.LENGTH_SHORT);
        } else {
            lastToast.setText(PLEASE_SELECT_A_SIDE);
        }
        lastToast.show();
    }

    /**
     * Called again from reconfigureViewsInCaseOfAccessChange on every baby load, so each call
     * replaces all four listeners and refreshes the disabled state.
     */
    private void configureStartEndPauseView() {
        startEndPause = (StartEndPauseView) findViewById(R.id.nursing_tracker_start_end_pause_view);
        startEndPause
                .setOnStartButtonClicked(new StartEndPauseView.OnClickedShouldContinueListener() {
                    @Override
                    public boolean onClickedShouldContinue(View argStartButton) {
                        // An empty string counts as no side, the same as null.
                        boolean hasSourceSelected = !(mSource == null || mSource.isEmpty());
                        if (hasSourceSelected) {
                            Hashtable<String, String> metrics = new Hashtable<String, String>();
                            metrics.put(
                                    "prop20",
                                    PAGE_NAME
                                            + "_bby-nt-timr_strt");
                            Tracking.getInstance(NursingTrackerActivity.this)
                                    .OmnitureTrackingAdHoc(metrics);
                            // The state is saved right after the start, so the running session
                            // survives even if the activity is killed before onPause.
                            sessionHelper.startSession();
                            persistBabyState(mSelectedBaby);
                        } else {
                            showSelectSideToast();
                        }
                        // The returned value tells the view whether to go on with its own start
                        // handling; false leaves it unchanged while the toast asks for a side.
                        return hasSourceSelected;
                    }

                    @Override
                    public void onClickedWhenDisabled(View argStartButton) {
                        TrackerUtil.showNoWriteAccess(NursingTrackerActivity.this);
                    }
                });

        startEndPause.setOnEndButtonClicked(new StartEndPauseView.OnClickedShouldContinueListener() {
            @Override
            public boolean onClickedShouldContinue(View argStartButton) {
                Hashtable<String, String> metrics = new Hashtable<String, String>();
                metrics.put("prop20",
                        PAGE_NAME + "_bby-nt-timr_stp");
                Tracking.getInstance(NursingTrackerActivity.this).OmnitureTrackingAdHoc(metrics);
                // Returns false so the view does not end by itself; the result is chosen in the
                // options dialog built by onCreateDialog for id 0.
                showDialog(0);
                return false;
            }

            @Override
            public void onClickedWhenDisabled(View argStartButton) {
                TrackerUtil.showNoWriteAccess(NursingTrackerActivity.this);
            }
        });

        startEndPause
                .setOnPauseResumeClicked(new StartEndPauseView.OnClickedShouldContinueListener() {
                    @Override
                    public void onClickedWhenDisabled(View argStartButton) {
                        TrackerUtil.showNoWriteAccess(NursingTrackerActivity.this);
                    }

                    @Override
                    public boolean onClickedShouldContinue(View argStartButton) {
                        // Always declines; the actual pause or resume happens in the
                        // togglePauseOrResumeState delegate set below.
                        return false;
                    }
                });

        startEndPause.setTogglePauseResume(new StartEndPauseView.StartEndPauseViewDelegate() {

            @Override
            public boolean togglePauseOrResumeState() {
                // The result is true when the session is now running and false when it is now
                // paused; the new state is saved before it is returned to the view.
                boolean isRunning = sessionHelper.pauseOrResumeSession();
                persistBabyState(mSelectedBaby);
                return isRunning;
            }
        });
        // A baby without write access gets a disabled view, whose taps go to the
        // onClickedWhenDisabled handlers above.
        startEndPause.setDisabled(!mBaby.hasWriteAccess());
    }

    private void updateTotalForToday() {
        // Reads the stored nursing time for today and formats it with the same converter used for
        // the running timer.
        long totalTime = TrackingDataManager.getTotalNursingTimeForCurrentBaby(this);
        String timeStr = DateUtil.convertMillisecondsToDisplayString(totalTime);
        totalElapsedTimeView.setText("Total Today: " + timeStr);
    }

    /**
     * When the saved state is neither paused nor running, nothing here changes, and the views stay
     * as resetViews left them.
     */
    private void loadPersistedTimerState() {
        StopWatchSessionManager.StopWatchResumeState result = sessionHelper.loadSessionState();
        switch (result) {
            case TIMER_NOW_PAUSED:
                // A paused timer does not tick, so the saved elapsed time is pushed to the
                // listeners once to show it.
                manuallyUpdateElapsedTimeUI();
                startEndPause.setPauseResumeText("Resume");
                startEndPause.showPauseResume();
                mSource = getSavedFeedSource();
                break;
            case TIMER_NOW_RUNNING:
                onTimerResumed();
                break;
            default:
                break;
        }
    }

    private void manuallyUpdateElapsedTimeUI() {
        // Goes through the listener list, so it reaches elapsedTimeTick on this activity like a
        // live tick would.
        sessionHelper.sendListenersTick(sessionHelper.getPreviousElapsedTime());
    }

    /**
     * Runs after loadPersistedTimerState and sets mSource again from the saved side, then
     * highlights that circle.
     */
    private void loadLeftRight() {
        mSource = getSavedFeedSource();
        if (mSource == null || mSource.isEmpty()) {
            resetViews();
        } else if (mSource.equals("Left Side")) {
            leftClicked();
        } else if (mSource.equals("Right Side")) {
            // A saved value other than the two side labels keeps mSource but leaves the circles as
            // resetViews set them.
            rightClicked();
        }
    }

    private void onTimerResumed() {
        mSource = getSavedFeedSource();
        startEndPause.showPauseResume();
        // The lock is acquired only when one exists and is not already held, so a second resume
        // does not acquire it twice.
        if (mWakeLock != null && !mWakeLock.isHeld()) {
            mWakeLock.acquire();
        }
    }

    private void configureTimerText() {
        elapsedTimeView = (TextView) findViewById(R.id.nursing_tracker_time);
    }

    private void configureCalendarHeader() {
        configureCalendarHeader(R.id.nursing_tracker_add_calendar, new View.OnClickListener() {
            @Override
            public void onClick(View argView) {
                // show other date
                Intent intent = new Intent(NursingTrackerActivity.this,
                        NursingDailyTotalActivity.class);
                // Returns through onActivityResult with request code 1027, which reloads the
                // current baby's state.
                startActivityForResult(intent, 1027);
            }
        });
    }

    @SuppressWarnings("deprecation")
    private void configureLeftRightCircleViews() {
        left = (CircleSelectedView) findViewById(R.id.nursing_tracker_left_circle);
        left.setText("Left");
        if (mBaby.hasWriteAccess()) {
            left.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps are ignored while a session is active, so the side cannot change during
                    // timing.
                    if (!sessionHelper.isSessionActive()) {
                        Hashtable<String, String> metrics = new Hashtable<String, String>();
                        metrics.put("prop20", PAGE_NAME
                                + "_bby-as-nt-nrstyp_lft");
                        Tracking.getInstance(NursingTrackerActivity.this).OmnitureTrackingAdHoc(
                                metrics);
                        leftClicked();
                    }
                }
            });
            left.setDisabled(false);
            ViewUtil.removeAllChildrenGrayscale(left);
        } else {
            left.setDisabled(true);
            left.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TrackerUtil.showNoWriteAccess(NursingTrackerActivity.this);
                }
            });
            ViewUtil.setAllChildrenGrayscale(left);
        }

        right = (CircleSelectedView) findViewById(R.id.nursing_tracker_right_circle);
        right.setText("Right");
        if (mBaby.hasWriteAccess()) {
            right.setDisabled(false);
            right.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!sessionHelper.isSessionActive()) {
                        Hashtable<String, String> metrics = new Hashtable<String, String>();
                        metrics.put("prop20", PAGE_NAME
                                + "_bby-as-nt-nrstyp_rgt");
                        Tracking.getInstance(NursingTrackerActivity.this).OmnitureTrackingAdHoc(
                                metrics);
                        rightClicked();
                    }
                }
            });
            ViewUtil.removeAllChildrenGrayscale(right);
        } else {
            right.setDisabled(true);
            right.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TrackerUtil.showNoWriteAccess(NursingTrackerActivity.this);
                }
            });
            ViewUtil.setAllChildrenGrayscale(right);
        }
    }

    /**
     * Chooses the right side and disables the left circle, the opposite of leftClicked; resetViews
     * enables both again.
     */
    private void rightClicked() {
        mSource = "Right Side";
        left.setSelected(false);
        right.setSelected(true);
        left.setDisabled(true);
    }

    private void leftClicked() {
        mSource = "Left Side";
        left.setSelected(true);
        right.setSelected(false);
        right.setDisabled(true);
    }

    /**
     * Opens the totals screen for the chosen day; a selectedDate of 0 means no day was picked, so
     * the current time is passed instead.
     */
    public void onTotalClick(View v) {
        Application.get().getmBeacon().put("prop20", PAGE_NAME + "-nt-rec");
        Intent intent = new Intent(this, TrackerTotalActivity.class);
        intent.putExtra("Tracker Type", "feed");
        if (selectedDate == 0)
            intent.putExtra("Day", System.currentTimeMillis());
        else
            intent.putExtra("Day", selectedDate);
        // Passes the duration text on screen, with " hrs" added, as the summary label.
        intent.putExtra("Summary Count", totalTrackerDuration.getText() + " hrs");
        startActivity(intent);
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle aBundle) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        CharSequence[] items;
        switch (id) {
            case 0:
                items = new CharSequence[] {
                        "Add Entry", "Reset Timer", "Continue"
                };
                return builder.setTitle("Options")
                        .setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the reset and continue choices record a metric; Add Entry
                                // records its own inside handleAddEntry.
                                Hashtable<String, String> metrics = new Hashtable<String, String>();

                                switch (which) {
                                    case 0:
                                        handleAddEntry();
                                        break;
                                    case 1:
                                        metrics.put("prop20",
                                                PAGE_NAME + "_bby-as-nt-add_rst");
                                        Tracking.getInstance(NursingTrackerActivity.this)
                                                .OmnitureTrackingAdHoc(metrics);
                                        // Reset discards the session without saving an entry, then
                                        // blanks the time and side.
                                        sessionHelper.clearSession();
                                        resetViews();
                                        break;
                                    case 2:
                                        metrics.put("prop20",
                                                PAGE_NAME + "_bby-as-nt-add_cnt");
                                        Tracking.getInstance(NursingTrackerActivity.this)
                                                .OmnitureTrackingAdHoc(metrics);
                                        // Continue only closes the dialog, because the end button
                                        // returned false and the session is still running or
                                        // paused.
                                        dialog.dismiss();
                                        break;
                                }
                            }
                        }).create();
            case 1:
                // When the "pref_breastfeed" preference is unset it counts as true, which offers
                // all four types; when it is false, only Bottle and Solids are offered.
                items = Settings.singleton(this)
                        .getPreferences()
                        .getBoolean("pref_breastfeed", true) ? new CharSequence[] {
                        "Bottle", "Left Side", "Right Side", "Solids"
                } : new CharSequence[] {
                        "Bottle", "Solids"
                };
                // A final copy, so the listener below can read the list chosen for this dialog.
                final CharSequence[] sourceItems = items;
                return builder.setTitle("What Type of Feeding?")
                        .setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The tapped label becomes the feed source, and its short metric
                                // code is appended to the click metric.
                                mSource = (String) sourceItems[which];
                                Hashtable<String, String> metrics = new Hashtable<String, String>();
                                metrics.put(
                                        "prop20",
                                        PAGE_NAME
                                                + "_bby-as-nt-nrstyp_"
                                                + getMetricToAppendFromType(mSource));
                                Tracking.getInstance(NursingTrackerActivity.this)
                                        .OmnitureTrackingAdHoc(metrics);
                            }
                        }).create();
        }
        return null;
    }

    /**
     * Turns the current session into a new entry: it reads the start, stops the session to get the
     * end, computes the pause total up to that end, and opens the editor with these values.
     */
    private void handleAddEntry() {
        Application.get().getmBeacon()
                .put("prop20", "beltenex.com/" + SUPER_CENTER_NAME + "/profile_bby-as-nt-add_add");
        ((MasterActivity) getParent()).setAddEnabled(true);
        // Read before stopSession, while the session is still live.
        long startTime = sessionHelper.getInitialStartTime();
        long endTime = sessionHelper.stopSession();
        long totalPauseTime = sessionHelper.getTotalPauseTime(endTime);
        Intent intent = new Intent(NursingTrackerActivity.this, AddOrEditTrackerEntryActivity.class);
        // mSource is read here, before resetViews below sets it to null.
        AddOrEditTrackerEntryActivity.passNewNursingEntryData(intent, mSource, startTime, endTime,
                totalPauseTime);
        intent.putExtra("ad_section", AD_SECTION);
        resetViews();
        // The session is cleared before the editor opens, so the values in the intent are the only
        // record of this timed feed.
        sessionHelper.clearSession();
        startActivityForResult(intent, 1007);
    }

    /**
     * Maps a feeding label to its metric code, ignoring case; any other label, including "Solids",
     * gives "sld". aType must not be null.
     */
    private String getMetricToAppendFromType(String aType) {
        if (aType.equalsIgnoreCase("Bottle")) {
            return "btl";
        } else if (aType.equalsIgnoreCase("Left Side")) {
            return "lft";
        } else if (aType.equalsIgnoreCase("Right Side")) {
            return "rgt";
        } else {
            return "sld";
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Returning from the entry editor reloads the baby's state here and clears
        // shouldLoadStateOnResume, so onResume does not load it again.
        if (requestCode == 1007) {
            shouldLoadStateOnResume = false;
            updateBabyWithCurrent();
            ((MasterActivity) getParent()).setSelectedBaby(mSelectedBaby);

            // A missing intent or missing extras counts as no entry added.
            boolean wasEntryAdded = data != null && data.getExtras() != null ? data.getExtras()
                    .getBoolean("was_entry_added") : false;
            loadBabyState(mSelectedBaby);

            if (wasEntryAdded) {
                if (lastToast == null) {
                    lastToast = Toast.makeText(this, "Entry added",
                            Toast.LENGTH_SHORT);
                } else {
                    lastToast.setText("Entry added");
                }
                lastToast.show();
            }
        } else if (requestCode == 1027) {
            updateBabyWithCurrent();
            ((MasterActivity) getParent()).setSelectedBaby(mSelectedBaby);
            loadBabyState(mSelectedBaby);
        } else if (requestCode == 1014) {
            shouldLoadStateOnResume = false;
            updateBabyWithCurrent();
            ((MasterActivity) getParent()).setSelectedBaby(mSelectedBaby);
            loadBabyState(mSelectedBaby);
        }
    }

    /**
     * The parameter has the same name as the inherited field and is used in its place inside this
     * method.
     */
    private void loadBabyState(String mSelectedBaby) {
        // The views are blanked first, so a baby with no saved session shows an empty timer and no
        // chosen side.
        resetViews();
        // The listeners are wired again in case the new baby has different write access.
        reconfigureViewsInCaseOfAccessChange();
        sessionHelper.setCurrentBabyId(mSelectedBaby);
        // The helper's timer is cleared before the saved state is loaded, so a tick from the
        // previous baby's session is not carried over.
        sessionHelper.clearTimer();
        loadPersistedTimerState();
        // Restores the side last, so its highlight overrides the neutral state set by resetViews.
        loadLeftRight();
    }

    private void reconfigureViewsInCaseOfAccessChange() {
        configureStartEndPauseView();
        configureLeftRightCircleViews();
    }

    /**
     * Sets the neutral state: no source, the start/end/pause view reset, and both circles
     * selected, enabled and without highlight, so neither side appears chosen.
     */
    private void resetViews() {
        elapsedTimeView.setText("00:00:00");
        startEndPause.resetViews();
        mSource = null;
        left.setSelected(true);
        left.setHighlightVisible(false);
        left.setDisabled(false);
        right.setSelected(true);
        right.setHighlightVisible(false);
        right.setDisabled(false);
    }

    @Override
    public void elapsedTimeTick(long arg0) {
        String timeString = DateUtil.convertMillisecondsToDisplayString(arg0);
        elapsedTimeView.setText(timeString);
    }

}
