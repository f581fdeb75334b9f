/*
 * Shows a six-cell grid of journal trackers for the selected baby and opens either an editable
 * tracker screen or a read-only daily-total screen when a cell is tapped, depending on whether
 * that baby has write access. onResume drives everything: refreshScreen reads the selected baby,
 * works out whether its birth date is still ahead, and installs a fresh TrackersAdapter. The
 * adapter holds back drawing each cell until the grid has a real height, then sizes the circle
 * icons through a shared scale field that calculateScale recomputes. A one-time tooltip on the
 * summary button appears after a short delay and goes away on tap, after a longer delay, or on
 * pause. For a pre-birth baby, most cells open a dialog asking for the birth date.
 */
package com.beltenex.baby.tracker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;
import com.beltenex.baby.Application;
import com.beltenex.baby.BaseAdsActivity;
import com.beltenex.baby.MasterActivity;
import com.beltenex.baby.R;
import com.beltenex.baby.StartupManager;
import com.beltenex.baby.ads.AdType;
import com.beltenex.baby.babyProfile.AddOrEditBabyProfileActivity;
import com.beltenex.baby.database.managers.BabyDataManager;
import com.beltenex.baby.database.objects.Babies;
import com.beltenex.baby.invite.WBInvitationUI;
import com.beltenex.baby.photo.PhotoDataManager;
import com.beltenex.baby.tracker.diaper.DiaperDailyTotalActivity;
import com.beltenex.baby.tracker.diaper.DiaperTrackerActivity;
import com.beltenex.baby.tracker.feeding.FeedingDailyTotalActivity;
import com.beltenex.baby.tracker.feeding.FeedingTrackerActivity;
import com.beltenex.baby.tracker.nursing.NursingDailyTotalActivity;
import com.beltenex.baby.tracker.nursing.NursingTrackerActivity;
import com.beltenex.baby.tracker.sleep.SleepDailyTotalActivity;
import com.beltenex.baby.tracker.sleep.SleepTrackerActivity;
import com.beltenex.baby.utils.BabyUtils;
import com.beltenex.baby.utils.RunOnMainAfterDelayTask;
import com.beltenex.baby.utils.Settings;
import com.beltenex.baby.utils.ViewUtil;
import com.beltenex.core.Tracking;

import java.util.Hashtable;

/**
 * Must run as a child of a MasterActivity, because onResume casts getParent() to that type to set
 * up the shared menu, drop-down, camera and selected baby.
 */
public class TrackersActivity extends BaseAdsActivity {
    /**
     * Sent as the pageName variable on every resume so each visit to this screen is tracked.
     */
    public static final String PAGE_NAME = "beltenex.com/app-bby/journal";

    /**
     * Settings key for the summary tooltip. It defaults to true, and removeShownToolTip writes
     * false, so the tooltip keeps showing only until it has been removed once.
     */
    private static final String SHOW_SUMMARY_KEY = "show_summary_tooltip";
    /**
     * Id passed to showDialog and matched in onCreateDialog for the birth-date prompt.
     */
    private static final int DIALOG_ACCESS = 0;
    /**
     * Grid positions that both the click listener and the adapter compare against: feeding 0,
     * nursing 1, sleep 2, diaper 3, growth 4, notepad 5. NUMBER_OF_TRACKERS must stay at 6 so the
     * adapter creates a cell for each of them.
     */
    private static final int NURSING_POSITION = 1;
    private static final int FEEDING_POSITION = 0;
    private static final int SLEEP_POSITION = 2;
    private static final int DIAPER_POSITION = 3;
    private static final int NOTEPAD_POSITION = 5;
    private static final int GROWTH_POSITION = 4;
    private static final int NUMBER_OF_TRACKERS = 6;
    
    /**
     * True when the selected baby's date of birth is later than now. setPreBirth leaves it
     * unchanged when the baby cannot be found.
     */
    private boolean isPreBirth; 

    /**
     * Baby id read from the "preference_selected_baby" setting, defaulting to "1". It is refreshed
     * on every resume and used to look up the baby on each tap.
     */
    private String mSelectedBaby;

    /**
     * Fraction of a cell's width used as the circle size in getWidthOfView. It starts at 0.8 and
     * is rewritten by calculateScale each time a cell is configured after the grid has been
     * measured.
     */
    private float scale = 8.0f / 10.0f;

    /**
     * Ad height in pixels, subtracted from the grid height when estimating leftover vertical
     * space.
     */
    private float adHeight;

    private GridView gridView;

    /**
     * Grid height in pixels, taken from the first layout pass that reports a positive height. It
     * stays 0 until then, and while it is 0 calculateScale does nothing.
     */
    private int initialGridViewHeight = 0;

    /**
     * Largest leftover vertical gap, in dp, that walkScaleUpToMaximumDp accepts before it stops
     * growing the scale.
     */
    private static final int MAX_VERTICAL_EMPTY_SPACE_DP = 54;

    /**
     * Tooltip currently on screen, or null. showToolTip checks it so tooltips never stack, and
     * removeShownToolTip sets it back to null.
     */
    private ToolTipView currentShowingToolTipView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // call the super implementation with this screen's ad configuration
        super.onCreate(savedInstanceState, "609", "0", "0", "1006",
                AdType.BANNER_AD, "252319", 0, 0);
        // read the height of the Ad
        adHeight = getResources().getDimension(R.dimen.ad_height);
        // set view
        setContentView(R.layout.trackers);
        // Must come after setContentView, because it looks up the grid by id.
        configureGridView();
    }

    @Override
    protected void onAdsVisible() {
    }

    @Override
    protected void onAdsGone() {
    }

    /**
     * Rebuilds the grid before the summary button and tooltip are set up, so the adapter sees the
     * current baby and its pre-birth state. After that it updates the parent's chrome, reports the
     * page view, and starts sync and any due photo upload.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshScreen();
        configureDailySummaryFab();
        showToolTipAfterAnimateInDelay();
        
        ((MasterActivity) this.getParent()).showMenu(R.id.menu);
        ((MasterActivity) this.getParent()).showDropDown();
        ((MasterActivity) this.getParent()).showCamera();
        ((MasterActivity) this.getParent()).setSelectedBaby(Settings.singleton(getApplicationContext()).getSetting("preference_selected_baby", "1"));

        // Tracking takes a Hashtable of variables, and pageName is the only one set here.
        Hashtable<String, String> vars = new Hashtable<String, String>();
        vars.put("pageName", PAGE_NAME);
        Tracking.getInstance(this).OmnitureTrackingPage(vars);
        
        StartupManager.syncTrackersAndNewData(this);
        // The photo upload is requested only when BabyUtils approves it for the current baby.
        if(BabyUtils.shouldUploadPhotoData(this, BabyDataManager.getCurrentBaby(this)))
            PhotoDataManager.getInstance(this).requestServiceUpload();
    }

    @Override
    public void onPause() {
        super.onPause();
        System.gc();
        // Clears the tooltip flag even when no tooltip was showing, so pausing before the delayed
        // tooltip appears also stops it for good.
        removeShownToolTip();
    }

    @Override
    protected void onChildScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        // no-op for this activity
    }

    /**
     * Registers the tap handler. Because getItem and getItemId return placeholders, routing
     * depends on the tapped position alone.
     */
    private void configureGridView() {
        gridView = (GridView) findViewById(R.id.gridview);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View v, int position,
                    long id) {
                // The baby is looked up again on every tap, so its write access is always current.
                // A baby that cannot be found counts as not editable.
                Babies baby = Babies.findOneBy(Application.get()
                        .getDatabaseManager(), null, "_id", mSelectedBaby);
                final boolean editable = baby != null ? baby.hasWriteAccess()
                        : false;

                // With write access, a tap opens the tracker as a subordinate activity and records
                // the matching prop20 value. Without it, the tap only starts the daily-total
                // screen. Each tracker branch requires !isPreBirth, so a pre-birth baby falls
                // through to the dialog.
                if (position == SLEEP_POSITION && !isPreBirth) {
                    if (editable) {
                        Application
                                .get()
                                .getmBeacon()
                                .put("prop20",
                                        "beltenex.com/app-bby/journal_bby-journal_slp");
                        startSubordinateActivity(new Intent(
                                TrackersActivity.this,
                                SleepTrackerActivity.class));
                    } else {
                        startActivity(new Intent(TrackersActivity.this,
                                SleepDailyTotalActivity.class));
                    }
                } else if (position == FEEDING_POSITION && !isPreBirth) {
                    if (editable) {
                        Application
                                .get()
                                .getmBeacon()
                                .put("prop20",
                                        "beltenex.com/app-bby/journal_bby-journal_eat");
                        startSubordinateActivity(new Intent(
                                TrackersActivity.this,
                                FeedingTrackerActivity.class));
                    } else {
                        startActivity(new Intent(TrackersActivity.this,
                                FeedingDailyTotalActivity.class));
                    }
                } else if (position == NURSING_POSITION && !isPreBirth) {
                    // When breast feeding is turned off, tapping nursing does nothing, because
                    // there is no else branch and the final dialog branch is never reached.
                    if (Settings.singleton(TrackersActivity.this)
                            .isBreastFeedingEnabled()) {
                        if (editable) {
                            Application
                                    .get()
                                    .getmBeacon()
                                    .put("prop20",
                                            "beltenex.com/app-bby/journal_bby-journal_nursing");
                            startSubordinateActivity(new Intent(
                                    TrackersActivity.this,
                                    NursingTrackerActivity.class));
                        } else {
                            startActivity(new Intent(TrackersActivity.this,
                                    NursingDailyTotalActivity.class));
                        }
                    }
                } else if (position == DIAPER_POSITION && !isPreBirth) {
                    if (editable) {
                        Application
                                .get()
                                .getmBeacon()
                                .put("prop20",
                                        "beltenex.com/app-bby/journal_bby-journal_diaper");
                        startSubordinateActivity(new Intent(
                                TrackersActivity.this,
                                DiaperTrackerActivity.class));
                    } else {
                        startActivity(new Intent(TrackersActivity.this,
                                DiaperDailyTotalActivity.class));
                    }
                } else if (position == NOTEPAD_POSITION) {
                    // Notepad is the only cell with no pre-birth check and no write-access check,
                    // so it opens in every state.
                    Application
                            .get()
                            .getmBeacon()
                            .put("prop20",
                                    "beltenex.com/app-bby-journal/journal_bby-journal_note");
                    startSubordinateActivity(new Intent(TrackersActivity.this,
                            NotepadActivity.class));
                } else if (position == GROWTH_POSITION && !isPreBirth) {
                    // Growth ignores write access and always opens GrowthActivity once the baby is
                    // born.
                    Application
                            .get()
                            .getmBeacon()
                            .put("prop20",
                                    "beltenex.com/app-bby-journal/journal_bby-journal_grw");
                    startSubordinateActivity(new Intent(TrackersActivity.this,
                            GrowthActivity.class));
                } else {
                    // Reached for any tracker cell while isPreBirth is true, except notepad.
                    showDialog(DIALOG_ACCESS);
                }
            }
        });
    }

    /**
     * A new click listener is set on every resume, and the tint is matched again so it follows a
     * change of baby.
     */
    private void configureDailySummaryFab() {
        FloatingActionButton summaryFab = (FloatingActionButton) findViewById(R.id.trackers_fab);
        summaryFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent summaryIntent = new Intent(TrackersActivity.this,
                        TrackerSummaryActivity.class);
                startActivity(summaryIntent);
            }
        });

        matchBabyColor(summaryFab);
    }

    /**
     * Tints the button with the current baby's color string. If there is no current baby, or the
     * string cannot be parsed, the exception is swallowed and the previous tint stays.
     */
    private void matchBabyColor(FloatingActionButton summaryFab) {

        Babies currentBaby = BabyDataManager.getCurrentBaby(this);
        if (currentBaby != null) {
            try {
                summaryFab.setBackgroundTintList(ColorStateList
                        .valueOf(Color.parseColor(currentBaby.getAndroidColor())));
            } catch (Exception e) {

            }
        }
    }

    /**
     * Delays the tooltip so the screen can animate in before the tooltip is anchored to the
     * button.
     */
    private void showToolTipAfterAnimateInDelay() {
        RunOnMainAfterDelayTask.RunOnMain panelAnimation = new RunOnMainAfterDelayTask.RunOnMain() {

            @Override
            public void runOnMain() {
                showToolTip();
            }

        };

        RunOnMainAfterDelayTask showPanelTask = new RunOnMainAfterDelayTask(300L);
        // From Honeycomb on, the task runs on the thread-pool executor, so it does not wait behind
        // other AsyncTasks on the serial executor. Earlier versions use plain execute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            showPanelTask
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, panelAnimation);
        } else {
            showPanelTask.execute(panelAnimation);
        }

    }

    /**
     * Shows nothing if a tooltip is already up or the saved flag is false. Otherwise it anchors
     * the tooltip to the summary button, removes it when tapped, re-anchors it when the button
     * moves, and schedules its automatic removal.
     */
    private void showToolTip() {
        if (currentShowingToolTipView == null
                && Settings.singleton(this).getBoolean(SHOW_SUMMARY_KEY, true)) {
            FloatingActionButton anchorView = (FloatingActionButton) findViewById(R.id.trackers_fab);
            currentShowingToolTipView = ((ToolTipRelativeLayout) findViewById(R.id.trackers_tooltip_root))
                    .showToolTipForView(getAnimatedTooltip(anchorView),
                            anchorView);

            currentShowingToolTipView
                    .setOnToolTipViewClickedListener(new ToolTipView.OnToolTipViewClickedListener() {
                        @Override
                        public void onToolTipViewClicked(ToolTipView toolTipView) {
                            removeShownToolTip();
                        }
                    });
            handleAnchorViewPositionChanges(anchorView);
            removeToolTipAfterDelay();
        }
    }

    /**
     * Each call adds a new layout listener to the anchor's tree observer, and that listener stays
     * registered after the tooltip has gone.
     */
    private void handleAnchorViewPositionChanges(final View anchorView) {
        ViewTreeObserver observer = anchorView.getViewTreeObserver();
        if (observer != null) {
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                // Starting at -1 means the first layout pass always counts as a move and
                // re-anchors the tooltip once.
                private int currentY = -1;

                @Override
                public void onGlobalLayout() {

                    int[] screenLoc = new int[2];
                    anchorView.getLocationOnScreen(screenLoc);
                    int myWindowY = screenLoc[1];

                    // Only a change in the anchor's on-screen Y position rebuilds the tooltip. For
                    // example, if the button moves from y=900 to y=840 when the layout shifts, the
                    // tooltip is rebuilt at the new spot. Layout passes at the same Y are skipped.
                    if (myWindowY != currentY) {
                        if (currentShowingToolTipView != null) {
                            currentShowingToolTipView.setToolTip(
                                    getAnimatedTooltip(anchorView), anchorView);
                        }
                        currentY = myWindowY;
                    }
                }
            });
        }

    }

    /**
     * Safe to call more than once, since a null view is skipped. It always writes false to
     * SHOW_SUMMARY_KEY.
     */
    private void removeShownToolTip() {
        if (currentShowingToolTipView != null) {
            currentShowingToolTipView.remove();
            currentShowingToolTipView = null;
        }
        Settings.singleton(this).saveBoolean(SHOW_SUMMARY_KEY, false);
    }

    /**
     * Removes the tooltip after the longer delay (5000 against 300 for showing it), using the same
     * executor choice as showToolTipAfterAnimateInDelay.
     */
    private void removeToolTipAfterDelay() {

        RunOnMainAfterDelayTask.RunOnMain panelAnimation = new RunOnMainAfterDelayTask.RunOnMain() {

            @Override
            public void runOnMain() {
                removeShownToolTip();
            }

        };

        RunOnMainAfterDelayTask removeToolTipTask = new RunOnMainAfterDelayTask(5000);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            removeToolTipTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    panelAnimation);
        } else {
            removeToolTipTask.execute(panelAnimation);
        }

    }

    /**
     * The FROM_MASTER_VIEW animation is used only from Honeycomb on. Older versions show the
     * tooltip without animation.
     */
    private ToolTip.AnimationType getAnimationType() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? ToolTip.AnimationType.FROM_MASTER_VIEW
                : ToolTip.AnimationType.NONE;
    }

    /**
     * Builds a new ToolTip with a freshly inflated bubble layout on every call. Re-anchoring
     * therefore never reuses the old content view.
     */
    private ToolTip getAnimatedTooltip(final View anchorView) {
        ToolTip toolTip = new ToolTip()
                .withColor(Color.WHITE)
                .withTextColor(Color.BLACK)
                .withAnimationType(getAnimationType())
                .withContentView(
                        getLayoutInflater().inflate(
                                R.layout.tap_here_to_see_bubble, null));
        if (anchorView instanceof FloatingActionButton) {
            //toolTip = toolTip
                    //.withYOffset(getResources().getDimension(
                            //R.dimen.tracker_fab_tooltip_margin));
        }
        return toolTip;
    }

    /**
     * Only DIALOG_ACCESS is recognised. Any other id returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch (id) {
        case DIALOG_ACCESS:
            return builder
                    .setTitle(R.string.baby_date_required)
                    .setMessage(R.string.baby_date_message)
                    .setPositiveButton(R.string.bttn_enter_now,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int id) {
                                    // The baby id is read again from settings here rather than
                                    // from mSelectedBaby, so the dialog acts on whichever baby is
                                    // selected when the button is pressed.
                                    final Babies baby = Babies.findOneBy(
                                            Application.get()
                                                    .getDatabaseManager(),
                                            null, "_id", Settings.singleton(
                                                    TrackersActivity.this)
                                                    .getSetting(
                                                            "preference_selected_baby",
                                                            "1"));
                                    Application
                                            .get()
                                            .getmBeacon()
                                            .put("prop20",
                                                    "beltenex.com/app-bby-profile/proflist_bby-prflst_edit");
                                    final Intent intent = new Intent(
                                            TrackersActivity.this,
                                            AddOrEditBabyProfileActivity.class);
                                    // When the baby is found, its details are passed as extras so
                                    // the profile screen opens prefilled for editing. Otherwise
                                    // the profile screen starts with no extras.
                                    if (baby != null) {
                                        intent.putExtra(
                                                "com.beltenex.baby.babyProfile.BABY_DOB",
                                                baby.getDobAsString());
                                        intent.putExtra("com.beltenex.baby.babyProfile.BABY_ID",
                                                baby.getId());
                                        intent.putExtra(
                                                "com.beltenex.baby.babyProfile.BABY_RELATIONSHIP",
                                                baby.getRelationship());
                                        intent.putExtra("com.beltenex.baby.babyProfile.BABY_GENDER",
                                                baby.getGender());
                                        intent.putExtra("com.beltenex.baby.babyProfile.BABY_COLOR",
                                                baby.getAndroidColor());
                                        intent.putExtra("com.beltenex.baby.babyProfile.BABY_NAME",
                                                baby.getDisplayScreenName());
                                        intent.putExtra("com.beltenex.baby.babyProfile.BABY_PHOTO_ID",
                                                baby.getPhotoId());
                                    }
                                    startActivity(intent);
                                }
                            })
                    .setNegativeButton(R.string.bttn_not_yet,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int id) {
                                    // Dismissing leaves isPreBirth unchanged, so the next tracker
                                    // tap shows the dialog again.
                                    dialog.dismiss();
                                }
                            }).create();
        }
        return null;
    }

    /**
     * Compares the birth date in epoch milliseconds with the current time. A birth date one day
     * ahead sets isPreBirth to true. A baby that cannot be found leaves the previous value in
     * place.
     */
    private void setPreBirth (){
        Babies baby = Babies.findOneBy(
                Application.get()
                .getDatabaseManager(),
                null, "_id", mSelectedBaby);
        
        if (baby != null){
            isPreBirth = baby.getDob() > System.currentTimeMillis();
        }
    }

    /**
     * A new adapter is created on every call, so every cell is inflated again and waits for the
     * next layout pass before it is drawn.
     */
    public void refreshScreen() {
        mSelectedBaby = Settings.singleton(this).getSetting(
                "preference_selected_baby", "1");
        setPreBirth();
        ((GridView) findViewById(R.id.gridview))
                .setAdapter(new TrackersAdapter(this));
    }

    /**
     * Runs only once the grid height, the ad height and the cell width are all positive. Each call
     * restarts at 0.05 and walks upward, so the result depends on the current measurements and not
     * on the previous scale.
     */
    private void calculateScale(int width) {
        if (initialGridViewHeight > 0 && adHeight > 0 && width > 0) {
            scale = 5.0f / 100.0f;

            walkScaleUpToMaximumDp(width);

            // fall back to a cached or default scale if the result is too small
            scale = handleLowScale(scale);
        }
    }

    /**
     * A scale of 0.1 or less means the walk barely ran. For example, two steps from 0.05 reach
     * exactly 0.1f, so the cached value is used if it is above 0.05, and 0.8 otherwise. Any larger
     * scale is saved as the new cached value. A parse failure also resets the scale to 0.8.
     */
    private float handleLowScale(float scale) {
        try {
            if (scale <= 1.0f / 10.0f) {
                String cachedScale = Settings.singleton(this).getSetting(
                        "com.beltenex.baby.CACHED_SCALE", null);
                if (cachedScale != null) {
                    float cached = Float.parseFloat(cachedScale);
                    if (cached > 0.05) {
                        scale = cached;
                    } else {
                        scale = 8.0f / 10.0f;
                    }
                } else {
                    scale = 8.0f / 10.0f;
                }
            } else {
                // Stored as a string, which is why the read path goes through Float.parseFloat.
                Settings.singleton(this).saveSetting("com.beltenex.baby.CACHED_SCALE",
                        "" + scale);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // The fallback used whenever reading or saving the cached value throws.
            scale = 8.0f / 10.0f;
        }
        return scale;
    }

    /**
     * Adds 0.05 per step while the estimated leftover space stays above 54 dp. After more than
     * 1000 steps it gives up and uses 0.8, so the loop always ends.
     */
    private void walkScaleUpToMaximumDp(int width) {
        int attempts = 0;
        while (estimateRemainingSpaceDP(width) > MAX_VERTICAL_EMPTY_SPACE_DP) {
            scale += 1.0f / 20.0f;

            // stop trying after an obnoxious number of attempts
            attempts++;
            if (attempts > 1000) {
                scale = 8.0f / 10.0f;
                break;
            }
        }
    }

    /**
     * Leftover height is the grid height minus the ad height, three circle heights at the current
     * scale, and three tracker-label heights, converted to dp. For example, with a 1200 px grid, a
     * 150 px ad, 250 px circles and 40 px labels, the result is 1200-150-750-120 = 180 px before
     * the dp conversion.
     */
    private int estimateRemainingSpaceDP(int width) {
        int remainingHeightPx = (int) (initialGridViewHeight - adHeight);
        // The circle size comes from the cell width times the current scale, so each step of the
        // walk changes this estimate.
        int circleHeightPx = (int) (WBInvitationUI
                .getCircleHeightAndWidth((int) (width * scale)) * 3.0f);
        int textHeightPx = (int) (getResources().getDimension(
                R.dimen.tracker_text_view_height) * 3);
        int additionalSpaceRequiredPx = (int) (circleHeightPx + textHeightPx);
        int remainingPoints = remainingHeightPx - additionalSpaceRequiredPx;

        return (int) ViewUtil.convertPixelsToDp(remainingPoints, this);
    }

    /**
     * Turns a cell's measured width into the circle size passed to the icon helpers. For example,
     * a 400 px cell at scale 0.8 gives 320.
     */
    private int getWidthOfView(View view) {
        return (int) (view.getWidth() * scale);
    }

    /**
     * Converts the requested size to a circle size through WBInvitationUI, then gives the image
     * sizeRatio of that size. For example, a circle of 200 and a ratio of 0.5 gives an image area
     * of 100. imageScale is passed through unchanged.
     */
    private void configureIconWithImage(View view, int size, int id, int circleColor,
            int textColor, int image, String title, float sizeRatio, float imageScale) {

        int SIZE = (int) WBInvitationUI.getCircleHeightAndWidth(size);
        final Drawable picture = getResources().getDrawable(image);
        WBInvitationUI.configureIconWithImage(view, SIZE, (int)(SIZE * sizeRatio), id, circleColor,
                textColor, title, picture, imageScale);
    }
    
    /**
     * Full-strength image icon, with an image ratio of 0.5 and an image scale of 1.0.
     */
    private void configureIconWithImage(View view, int size, int id, int circleColor,
            int textColor, int image, String title) {
        configureIconWithImage(view, size, id, circleColor, textColor, image, title, 0.5f, 1.0f);
    }
    
    /**
     * Same ratio as the plain image icon but with an image scale of 0.5, which the pre-birth grid
     * uses for sleep and growth.
     */
    private void configureGhostedIconWithImage(View view, int size, int id, int circleColor,
            int textColor, int image, String title) {
        configureIconWithImage(view, size, id, circleColor, textColor, image, title, 0.5f, 0.5f);
    }

    /**
     * Text-only icon. The subtext circle image is hidden first, and the inner size is 0.6 of the
     * circle size.
     */
    private void configureIcon(Context context, View view, int size, int id, int circleColor,
            int textColor, String totals, String title, float fontSize) {

        int SIZE = (int) WBInvitationUI.getCircleHeightAndWidth(size);

        ((ImageView) view.findViewById(R.id.icon_subtext_circle_image))
                .setVisibility(View.GONE);
        WBInvitationUI.configureIcon(context, view, SIZE, (int) (SIZE * 0.6), id,
                circleColor, textColor, totals, title, fontSize);
    }

    /**
     * Always reports six cells. Each cell's look depends on the breast-feeding setting, isPreBirth
     * and the shared scale.
     */
    public class TrackersAdapter extends BaseAdapter {

        private Context mContext;

        public TrackersAdapter(Context c) {
            mContext = c;
        }

        /**
         * A newly inflated cell cannot be sized until the grid has been measured, so it is drawn
         * from a global layout callback. A recycled cell already has a width and is configured
         * right away.
         */
        public View getView(final int position, View convertView,
                ViewGroup parent) {

            if (convertView == null) {
                convertView = View.inflate(mContext, R.layout.journal_grid_item, null);
                final View finalConvertView = convertView;
                convertView.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {

                            @Override
                            public void onGlobalLayout() {
                                // After the first successful configuration, the Boolean tag makes
                                // later layout passes return at once. This stops the cell from
                                // being drawn again on every layout, since the listener is never
                                // removed.
                                if (finalConvertView.getTag() instanceof Boolean) {
                                    return;
                                }
                                // Layout passes that come before the grid has a height are
                                // ignored, and the cell waits for a later pass.
                                int height = gridView.getHeight();
                                if (height > 0) {
                                    initialGridViewHeight = gridView
                                            .getHeight();
                                    configureCircleView(finalConvertView,
                                            position);
                                    finalConvertView
                                            .setTag(new Boolean(true));
                                }
                            }
                        });
            } else {
                configureCircleView(convertView, position);
            }
            return convertView;
        }

        /**
         * The breast-feeding check comes first, so a disabled nursing cell gets the same
         * fixed-color text icon before and after birth.
         */
        private void configureCircleView(View convertView, int position) {
            if (initialGridViewHeight > 0) {
                calculateScale(convertView.getWidth());
            }

            if (position == NURSING_POSITION && !Settings
                    .singleton(TrackersActivity.this)
                    .isBreastFeedingEnabled()) {
                configureIcon(mContext, convertView, getWidthOfView(convertView),
                        R.id.journal_icon,
                        Color.parseColor("#E9E9E9"),
                        Color.parseColor("#767676"), "c", "Nursing", 1.0f);

            } else if (isPreBirth) {
                // Before birth, the tracker cells are drawn with fixed colors and static icons.
                // After birth, the first four cells are drawn by WBInvitationUI helpers, and
                // notepad and growth use image icons.
                configurePrebirth (convertView, position);
            } else {
                configureNormal (convertView, position);
            }
        }

        @Override
        public int getCount() {
            return NUMBER_OF_TRACKERS;
        }

        @Override
        public Object getItem(int position) {
            // There is no backing item, and the click listener works from position alone.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        
        /**
         * Positions outside the six constants leave the cell as it was inflated.
         */
        private void configurePrebirth (View convertView, int position){
            if (position == FEEDING_POSITION) {

                configureIcon(
                        mContext,
                        convertView,
                        getWidthOfView(convertView),
                        R.id.journal_icon,
                        Color.parseColor("#f37f6d"),
                        Color.parseColor("#767676"), "a",
                        "Feeding", 0.5f);

            } else if (position == NURSING_POSITION) {
                // Nursing uses a larger image ratio of 0.6 together with the ghosted image scale
                // of 0.5, so it is sized differently from the other image cells.
                configureIconWithImage(convertView,
                        getWidthOfView(convertView),
                        R.id.journal_icon,
                        Color.parseColor("#eac149"),
                        Color.parseColor("#767676"),
                        R.drawable.mother_icon, "Nursing", 0.6f, 0.5f);
            }  else if (position == SLEEP_POSITION) {
                configureGhostedIconWithImage(convertView,
                        getWidthOfView(convertView),
                        R.id.journal_icon,
                        Color.parseColor("#ff79b5"),
                        Color.parseColor("#767676"),
                        R.drawable.zzz_icon, "Sleep");
            } else if (position == DIAPER_POSITION) {

                configureIcon(
                        mContext,
                        convertView,
                        getWidthOfView(convertView),
                        R.id.journal_icon,
                        Color.parseColor("#3bbf98"),
                        Color.parseColor("#767676"), "v",
                        "Diaper", 0.5f);

            } else if (position == NOTEPAD_POSITION) {

                // Notepad looks the same before and after birth, which matches its click handling
                // ignoring isPreBirth.
                configureIconWithImage(convertView, getWidthOfView(convertView),
                        R.id.journal_icon, Color.parseColor("#3e5f97"), Color.parseColor("#767676"),
                        R.drawable.notepad, "Notepad");

            } else if (position == GROWTH_POSITION) {

                configureGhostedIconWithImage(convertView, getWidthOfView(convertView),
                        R.id.journal_icon, Color.parseColor("#35BAB1"), Color.parseColor("#767676"),
                        R.drawable.growth, "Growth");

            }

        }
        /**
         * After birth, growth uses the full image scale, while configurePrebirth draws it with the
         * ghosted one.
         */
        private void configureNormal (View convertView, int position){
            if (position == FEEDING_POSITION) {

                WBInvitationUI.configureFeeding(
                        TrackersActivity.this,
                        convertView,
                        getWidthOfView(convertView));
            } else if (position == NURSING_POSITION) {
                WBInvitationUI.configureNursing(
                        TrackersActivity.this,
                        convertView,
                        getWidthOfView(convertView));
            } else if (position == SLEEP_POSITION) {

                WBInvitationUI.configureSleep(
                        TrackersActivity.this,
                        convertView,
                        getWidthOfView(convertView));

            } else if (position == DIAPER_POSITION) {

                // Diaper is the only helper call that is also given the icon view id.
                WBInvitationUI.configureDiaper(
                        TrackersActivity.this,
                        convertView,
                        getWidthOfView(convertView),
                        R.id.journal_icon);
            } else if (position == NOTEPAD_POSITION) {
                configureIconWithImage(convertView, getWidthOfView(convertView),
                        R.id.journal_icon, Color.parseColor("#3e5f97"), Color.parseColor("#767676"),
                        R.drawable.notepad, "Notepad");

            } else if (position == GROWTH_POSITION) {

                configureIconWithImage(convertView, getWidthOfView(convertView),
                        R.id.journal_icon, Color.parseColor("#35BAB1"), Color.parseColor("#767676"),
                        R.drawable.growth, "Growth");

            }
        }

    }
}
