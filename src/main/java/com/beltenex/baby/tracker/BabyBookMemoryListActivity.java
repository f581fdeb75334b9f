/*
 * Shows the memories of one memory type for the selected baby as an expandable list, with a
 * progress bar and percentage for how many memories already hold a photo or video, and lets the
 * user attach new media to a memory. onCreate reads the memory type, fills the tracking templates
 * and builds the adapter; a group click either sends a tracking event or, for a memory without
 * media, opens the add-media dialog. The dialog hands off to camera, camcorder or picker launches
 * in Application, and onActivityResult turns each result into a file URI, starts NewMediaActivity
 * with request 1004, then refreshes the list and progress. Click, dialog and result handlers share
 * mLastPosition, mIsEmpty, mNumerator, popupTitle and the adapter's last clicked memory, and the
 * activity also handles application-wide messages through handleMessage.
 */
package com.beltenex.baby.tracker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.beltenex.baby.Application;
import com.beltenex.baby.ApplicationMessageHandler;
import com.beltenex.baby.BaseExpandableListActivity;
import com.beltenex.baby.MasterActivity;
import com.beltenex.baby.R;
import com.beltenex.baby.ads.AdType;
import com.beltenex.baby.capture.AddCustomTitleActivity;
import com.beltenex.baby.capture.NewMediaActivity;
import com.beltenex.baby.database.DbManager;
import com.beltenex.baby.database.managers.BabyDataManager;
import com.beltenex.baby.database.objects.Babies;
import com.beltenex.baby.database.objects.Memories;
import com.beltenex.baby.database.objects.Photos;
import com.beltenex.baby.database.objects.Videos;
import com.beltenex.baby.memoryBrowser.MemoryBrowserActivity;
import com.beltenex.baby.photo.service.DownloadReceiverHelper;
import com.beltenex.baby.utils.AssociationMaskInterface;
import com.beltenex.baby.utils.BabyUtils;
import com.beltenex.baby.utils.FileHelper;
import com.beltenex.baby.utils.ListViewScrollDistanceStopTimer;
import com.beltenex.baby.utils.OnlyFireOnScrollDown;
import com.beltenex.baby.utils.Settings;
import com.beltenex.baby.utils.Trace;
import com.beltenex.core.Tracking;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Implements ApplicationMessageHandler so Application can deliver messages to it while registered,
 * and AssociationMaskInterface, whose getFlag value is sent to the memory browser.
 */
public class BabyBookMemoryListActivity extends BaseExpandableListActivity implements ApplicationMessageHandler,
        AssociationMaskInterface {

    /**
     * Log tag used by the Trace calls in the group click and result handlers.
     */
    private static final String TAG = "BabyBookMemoryListActivity";
    private ExpandableListView mListView;
    private View mProgressBar;
    private TextView mPercentage;
    private View mFooterView;
    /**
     * Built once in configureListView; later refreshes go through its updateData instead of a new
     * adapter, and it keeps the memory id that result handlers send as EXTRA_MEMORY_ID.
     */
    private WBBabyBookExpandableAdapter mAdapter;
    /**
     * Count of memories that have at least one photo or video; a float so that mNumerator / group
     * count is a fraction, for example 3 of 10 gives 0.3.
     */
    private float mNumerator;
    private static final int DIALOG_UPLOAD_PHOTO = 0;
    /**
     * Media type taken from the last chosen file in the 1017 result; 1 marks a photo and -1 a file
     * type that was not recognised.
     */
    private int mMediaType = 0;
    /**
     * Group position of the last clicked memory, or -1 when none is pending; cancel and failed
     * results collapse this group.
     */
    private int mLastPosition = -1;
    /**
     * Set when the clicked memory had no media, so a successful 1004 result adds one to mNumerator
     * only for a memory that was empty before.
     */
    private boolean mIsEmpty = false;
    private View headerView;
    /**
     * Parsed once from the "preference_selected_baby" setting and used in the per-memory photo and
     * video queries.
     */
    private int mBabyId;
    private Toast lastToast;
    /**
     * Title of the clicked memory, shown as the add-media dialog title.
     */
    private String popupTitle;
    /**
     * Tracking templates that hold a % placeholder until configureMetricParameters fills it from
     * the memory type; mP20 goes into group-click events and mStubP20 is handed to the adapter.
     */
    private String mMemoryType, mPageName, mHealthCenterName, mP20, mStubP20;
    private static final String mSuperCenterName = "app-bby-book";
    /**
     * Receives image download events; it is registered in onResume and unregistered in onPause,
     * and a ready image reloads the list.
     */
    private DownloadReceiverHelper helper;
    /**
     * Created lazily on the first resume and then reused, with the list view passed in again on
     * each resume.
     */
    private ListViewScrollDistanceStopTimer scrollStopTimer;
    private DbManager mDbManager;

    /**
     * Maps each clicked group view's tag to the memory id of that group; filled on every group
     * click.
     */
    private Hashtable<Integer, Integer> mHashChildValues;
    // Omniture Tracking:

    public BabyBookMemoryListActivity() {
        // Each % here is a placeholder that configureMetricParameters replaces once the memory
        // type is known.
        mPageName = "beltenex.com/app-bby-book/bbybook%";
        mHealthCenterName = "app-bby-%";
        mP20 = "beltenex.com/app-bby-book/bbybook%_bby-bb-mlst_id-";
        mStubP20 = "beltenex.com/app-bby-book/bbybook%_bby-bb-mlstsub_id-s";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Passes the base class its ad and page parameters, including a banner ad type, before the
        // layout is set.
        super.onCreate(savedInstanceState, "609", "0", "0", "1006",
                AdType.BANNER_AD, "252319", 0, 0);
        setContentView(R.layout.list_with_progress);
        helper = new DownloadReceiverHelper(new DownloadReceiverHelper.DownloadEvents() {

            @Override
            public void onImageRequestedMaxTimes(long id) {

            }

            @Override
            public void onImageRequestFailed(long id) {

            }

            // A finished image download reloads the memories, header and footer so the new image
            // can appear.
            @Override
            public void onImageReady(long id) {
                updateData();
            }
        });
        // The parent is cast to MasterActivity in the following lines, so this screen must be
        // hosted inside a MasterActivity.
        mDbManager = Application.get().getDatabaseManager();
        ((MasterActivity) getParent()).hideMenu();
        ((MasterActivity) getParent()).hideRightSide();
        // Integer.parseInt throws NumberFormatException if the stored setting is not a number; "1"
        // is used when it is absent.
        mBabyId = Integer.parseInt(Settings.singleton(this).getSetting("preference_selected_baby", "1"));
        mMemoryType = getIntent().getStringExtra("com.beltenex.baby.EXTRA_MEMORY_TYPE");
        // Must run before configureListView, because the adapter receives the filled page, center
        // and stub names.
        configureMetricParameters();
        // Created before the group click listener is set, since that listener writes to it.
        mHashChildValues = new Hashtable<Integer, Integer>();

        // The "other" type swaps the main header for a separate header view and sets a fixed
        // header text.
        if (mMemoryType != null && mMemoryType.equalsIgnoreCase("other")) {
            findViewById(R.id.main_header).setVisibility(View.GONE);
            findViewById(R.id.other_header).setVisibility(View.VISIBLE);
            ((MasterActivity) getParent()).setHeaderTextOnly("Other");
        }
        // Matching uses contains, so any type string holding "arrival", "first", "unforget",
        // "family" or "holiday" picks that header title; for example "firsts" matches "first".
        if (null != mMemoryType) {
            if (mMemoryType.contains("arrival")) {
                ((MasterActivity) getParent()).setHeaderTextOnly(getResources().getString(R.string.myarrival));
            } else if (mMemoryType.contains("first")) {
                ((MasterActivity) getParent()).setHeaderTextOnly(getResources().getString(R.string.firsts));
            } else if (mMemoryType.contains("unforget")) {
                ((MasterActivity) getParent()).setHeaderTextOnly(getResources().getString(R.string.unforgettable));
            } else if (mMemoryType.contains("family")) {
                ((MasterActivity) getParent()).setHeaderTextOnly(getResources().getString(R.string.family));
                // The family and holiday types also hide the main header.
                findViewById(R.id.main_header).setVisibility(View.GONE);
            } else if (mMemoryType.contains("holiday")) {
                ((MasterActivity) getParent()).setHeaderTextOnly(getResources().getString(R.string.holidays));
                findViewById(R.id.main_header).setVisibility(View.GONE);
            }
        }
        // The list, percentage text, progress bar and header are looked up before any method that
        // uses them runs.
        mListView = (ExpandableListView) findViewById(android.R.id.list);
        // A null group indicator removes the default expand arrow from each group row.
        mListView.setGroupIndicator(null);
        mPercentage = (TextView) findViewById(R.id.percentage);
        mProgressBar = (View) findViewById(R.id.progress_bar);
        headerView = findViewById(R.id.list_with_progress_headerLayout);
        // The header with the view-all action is shown only when this type has any photo or video
        // for the selected baby.
        if (getMediaCount() > 0) {
            showHeader();
        } else {
            hideHeader();
        }
        List<Memories> memories = getMemories();
        // The footer is added before the adapter is set, which older Android releases require for
        // addFooterView.
        updateFooter();
        configureListView(memories);
        ((MasterActivity) getParent()).centerHeader();
    }

    /**
     * Registers the download helper and message handler, sends a page view and restarts the
     * scroll-depth timer each time the screen comes to the front.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (helper != null) {
            // Paired with unregister in onPause, so download events only arrive while the activity
            // is resumed.
            helper.register(this);
        }
        Application.get().addHandler(this);
        firePageView();
        // Run on every resume so the timer gets the current list view and becomes its scroll
        // listener again.
        resumeScrollPauseTimer();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The message handler stays registered while the activity is merely paused. It is removed
        // when finishing or at destroy, or through message 14.
        if (isFinishing())
            Application.get().removeHandler(this);

        // Unregistering here balances the register call in onResume.
        if (helper != null) {
            helper.unregister(this);
        }

        // Clears the timer's scroll state so a pause does not count toward the next scroll report.
        if (scrollStopTimer != null) {
            scrollStopTimer.reset();
        }
    }

    /**
     * Removes the message handler again so a destroyed activity never receives application
     * messages.
     */
    @Override
    public void onDestroy() {
        Application.get().removeHandler(this);
        super.onDestroy();
    }

    /**
     * Sends one page view with the page name and both center names built by
     * configureMetricParameters.
     */
    private void firePageView() {
        // Adding the Omniture tracking code.
        Hashtable<String, String> inparams = new Hashtable<String, String>();
        inparams.put("pageName", mPageName);
        inparams.put("prop37", mSuperCenterName);
        inparams.put("prop38", mHealthCenterName);
        Tracking.getInstance(BabyBookMemoryListActivity.this).OmnitureTrackingPage(inparams);
    }

    /**
     * Sends a page view that also carries the number of whole pages scrolled.
     */
    private void fireScrollPageView(int scrollNrPages) {
        // Stores prop20 in the shared beacon as the last page viewed plus "_pg-n-swipe" before the
        // page view below is sent.
        Application
                .get()
                .getmBeacon()
                .put("prop20", Application.get().getLastPageViewed() + "_pg-n-swipe");

        Hashtable<String, String> inparams = new Hashtable<String, String>();
        // Omniture Tracking:
        inparams.put("pageName", mPageName);
        inparams.put("prop37", mSuperCenterName);
        inparams.put("prop38", mHealthCenterName);
        // The page count goes in as a decimal string, for example 2 becomes "2".
        inparams.put("prop9", scrollNrPages + "");
        Tracking.getInstance(BabyBookMemoryListActivity.this).OmnitureTrackingPage(
                inparams);
    }

    /**
     * Builds the scroll timer on first use and, on every call, binds it to mListView and installs
     * it as the scroll listener.
     */
    private void resumeScrollPauseTimer() {
        // The timer reports the scrolled distance once scrolling pauses;
        // only downward scrolls are passed on and tracked as pages.

        if (scrollStopTimer == null) {

            OnlyFireOnScrollDown filteredScrollHandler = new OnlyFireOnScrollDown(
                    new ListViewScrollDistanceStopTimer.OnDistanceScrolledAfterPause() {

                        @Override
                        public void onDistanceScrolledAfterPause(
                                int scrollableHeightOnPage, int totalDistanceScrolled, int totalDistanceToScroll) {
                            // Whole pages are rounded down; for example 2500 pixels scrolled on a
                            // 1000 pixel page gives floor(2.5) = 2 pages.
                            int scrollNrPages = (int) Math
                                    .floor((float) totalDistanceScrolled
                                            / (float) scrollableHeightOnPage);
                            fireScrollPageView(scrollNrPages);
                        }
                    });
            // The OnlyFireOnScrollDown wrapper sits between the timer and the callback, so only
            // downward scrolls reach it.
            scrollStopTimer = ListViewScrollDistanceStopTimer.getInstance(mListView,
                    filteredScrollHandler);
        }

        scrollStopTimer.setListView(mListView);
        scrollStopTimer.onResume();
        if (mListView != null) {
            mListView.setOnScrollListener(scrollStopTimer);
        }

    }

    /**
     * Fills the % placeholder in all four tracking templates; once replaced no % remains, so a
     * second call would leave them unchanged.
     */
    private void configureMetricParameters() {

        // "firsts" is reported as "myfirsts", and any other type is substituted as it stands. For
        // example, "family" turns mPageName into "beltenex.com/app-bby-book/bbybookfamily".
        // String.replace throws NullPointerException for a null replacement, so this needs
        // mMemoryType set.
        if ("firsts".equals(mMemoryType)) {
            mPageName = mPageName.replace("%", "myfirsts");
            mHealthCenterName = mHealthCenterName.replace("%", "myfirsts");
            mP20 = mP20.replace("%", "myfirsts");
            mStubP20 = mStubP20.replace("%", "myfirsts");
        } else {
            mPageName = mPageName.replace("%", mMemoryType);
            mHealthCenterName = mHealthCenterName.replace("%", mMemoryType);
            mP20 = mP20.replace("%", mMemoryType);
            mStubP20 = mStubP20.replace("%", mMemoryType);
        }
    }

    /**
     * Creates the adapter with the memories, the current baby, the download helper and the
     * database, hands it the tracking names, then wires group clicks and schedules the first
     * progress computation.
     */
    private void configureListView(List<Memories> memoriesList) {
        Babies baby = BabyDataManager.getCurrentBaby(this);
        mAdapter = new WBBabyBookExpandableAdapter(this, memoriesList, baby, helper, mDbManager);
        mAdapter.setPageName(this.mPageName);
        mAdapter.setSuperCenterName(mSuperCenterName);
        mAdapter.setHealthCenterName(this.mHealthCenterName);
        // The adapter gets the stub template, while group clicks in this class use mP20.
        mAdapter.setP20(mStubP20);
        mListView.setAdapter(mAdapter);
        // Each group click records the position and title, sends a tracking event for a memory
        // with media, or opens the add-media dialog for an empty one.
        mListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Kept so that a cancelled dialog or a failed result can collapse this group
                // again.
                mLastPosition = groupPosition;
                popupTitle = ((TextView) v.findViewById(R.id.title)).getText().toString().trim();
                // The memory id is looked up from the untrimmed title text, while popupTitle keeps
                // the trimmed form.
                Long title_id = Memories.getIdByTitle(mDbManager,
                        ((TextView) v.findViewById(R.id.title)).getText().toString());
                Hashtable<String, String> hashData = new Hashtable<String, String>();

                String str_omni = mP20;
                // For the "family" type, mP20 is
                // "beltenex.com/app-bby-book/bbybookfamily_bby-bb-mlst_id-". Memory id 42 turns it
                // into "..._bby-bb-mlst_42-", and an expand click then adds "e".
                str_omni = str_omni.replace("_id-", "_" + title_id.toString() + "-");
                // The group's state before the click decides the suffix: an expanded group is
                // about to collapse and gets "c", a collapsed one gets "e".
                if (parent.isGroupExpanded(groupPosition)) { // Collapsing
                    str_omni = str_omni + "c";
                } else { // Expanding
                    str_omni = str_omni + "e";

                }
                hashData.put("prop20", str_omni);

                // The clicked view's tag must be an Integer, or this cast fails.
                mHashChildValues.put(((Integer) v.getTag()).intValue(), (int) id);

                Trace.d(TAG, "Test CursorTreeAdapter onGroupClick::" + (int) id);
                // Remember the clicked memory in the adapter
                mAdapter.setLastClickedMemory((int) id);
                // A memory counts as empty when it has no undeleted photo and no undeleted video
                // for the selected baby; only then is the add-media dialog shown and mIsEmpty set.
                if (Photos.getCount(mDbManager, "memory_id=" + id + " AND baby_id = " + mBabyId
                        + " AND is_deleted = 0") <= 0
                        && Videos.getCount(mDbManager, "memory_id=" + id + " AND baby_id = " + mBabyId
                                + " AND is_deleted = 0") <= 0) {
                    setGroupIdAndShowDialog(id);
                    mIsEmpty = true;
                } else
                    // Adding the Omniture tracking code.
                    Tracking.getInstance(BabyBookMemoryListActivity.this).OmnitureTrackingAdHoc(hashData);
                // Returning false lets the list carry out its own expand or collapse after this
                // handler.
                return false;
            }
        });

        // The first progress pass runs one second after setup rather than inside onCreate.
        mListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateCursorAndProgress();
            }
        }, 1000);

    }

    /**
     * With a current baby the memories are limited to that baby's guid; without one they are
     * filtered by memory type only.
     */
    private List<Memories> getMemories() {
        Babies baby = BabyDataManager.getCurrentBaby(this);
        if (null != baby) {
            return Memories.getMemoriesList(Application.get().getDatabaseManager(), mMemoryType, baby.getGuid());
        } else {
            return Memories.getMemoriesList(Application.get().getDatabaseManager(), mMemoryType);
        }
    }

    /**
     * Opens the custom title screen with tracking extras, the current header text and the memory
     * type; its result comes back as request 1013.
     */
    private void addCustomTitle() {
        Intent i = new Intent(this, AddCustomTitleActivity.class);
        i.putExtra("pageName", "beltenex.com/app-bby-book/customtitle");
        i.putExtra("prop37", mSuperCenterName);
        i.putExtra("com.beltenex.baby.journal.CUSTOM_TITLE_HEADER",
                ((MasterActivity) getParent()).getHeaderText());
        i.putExtra("com.beltenex.baby.EXTRA_MEMORY_TYPE", mMemoryType);
        startActivityForResult(i, 1013);
    }

    /**
     * Adds the "add custom title" footer once, and only when a current baby exists and the user
     * may write to it; mFooterView stays null otherwise, so later calls can still add it.
     */
    private void updateFooter() {
        Babies currentBaby = BabyDataManager.getCurrentBaby(BabyBookMemoryListActivity.this);
        if (null == mFooterView && currentBaby != null && currentBaby.hasWriteAccess()) {

            mFooterView = View.inflate(this, R.layout.custom_title_footer, null);

            mListView.addFooterView(mFooterView);
            mFooterView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addCustomTitle();
                }
            });
        }

    }

    /**
     * Header changes are skipped when the header view was not found in the layout.
     */
    private void hideHeader() {
        if (headerView != null) {
            headerView.setVisibility(View.GONE);
        }
    }

    private void showHeader() {
        if (headerView != null) {
            headerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reloads the memories into the existing adapter and updates header visibility and the footer;
     * the download helper and the progress and result paths call it.
     */
    private void updateData() {
        // A failing media count only skips the header update; the memory list is still refreshed
        // below.
        try {
            if (getMediaCount() > 0) {
                showHeader();
            } else {
                hideHeader();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        List<Memories> memories = getMemories();
        updateFooter();
        mAdapter.updateData(memories);
    }

    /**
     * Stores the memory as the last clicked one, then either tells a user without write access
     * that they cannot add media or opens the add-media dialog.
     */
    private void setGroupIdAndShowDialog(long id) {
        mAdapter.setLastClickedMemory((int) id);
        Babies currentBaby = BabyDataManager.getCurrentBaby(BabyBookMemoryListActivity.this);
        if (currentBaby == null || !currentBaby.hasWriteAccess()) {
            // One Toast is created and reused, so repeated taps update a single message instead of
            // stacking new ones.
            if (null == lastToast) {
                lastToast = Toast.makeText(BabyBookMemoryListActivity.this,
                        "You do not have write access for this baby.", Toast.LENGTH_SHORT);
            }
            lastToast.setText("You do not have write access for this baby.");
            lastToast.show();
        } else {
            // The header is also put in the bundle, although onPrepareDialog reads popupTitle.
            Bundle args = new Bundle();
            args.putString("header", popupTitle);
            showDialog(DIALOG_UPLOAD_PHOTO, args);
        }
    }

    /**
     * Refreshes the data, then walks every group: memories without photo or video are collapsed if
     * open, and each memory with media adds one to mNumerator.
     */
    private void updateCursorAndProgress() {
        updateData();
        float total = mAdapter.getGroupCount();
        // getGroupId supplies the memory id for each group, which is checked against both photo
        // and video tables for the selected baby.
        for (int i = 0; i < total; i++) {
            if (!Photos.doesPhotoWithMemoryIdExist(mDbManager, (int) mAdapter.getGroupId(i), mBabyId)
                    && !Videos.doesVideoWithMemoryIdExist(mDbManager, (int) mAdapter.getGroupId(i), mBabyId)) {
                if (mListView.isGroupExpanded(i)) {
                    mListView.collapseGroup(i);
                }
            } else {
                mNumerator++;
            }
        }

        // Percentage is cut to an int; for example 3 memories with media out of 10 gives "30%" and
        // a bar weight of 0.3.
        mPercentage.setText((int) ((mNumerator / total) * 100) + "%");
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mProgressBar.getLayoutParams();
        params.weight = (mNumerator / total);
        mProgressBar.setLayoutParams(params);

    }

    /**
     * Runs on every showDialog call, unlike onCreateDialog, so the upload dialog title is set
     * afresh for the memory just clicked.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        switch (id) {
            case DIALOG_UPLOAD_PHOTO:
                dialog.setTitle("Add to " + popupTitle);
                break;
        }
        super.onPrepareDialog(id, dialog, args);
    }

    /**
     * Dialogs that the base class builds are returned first; only when it returns null is the
     * add-media dialog built here, and any other id returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog = super.onCreateDialog(id);
        if (null != dialog) {
            return dialog;
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            switch (id) {

                case DIALOG_UPLOAD_PHOTO:
                    final CharSequence[] items = {
                            getString(R.string.launch_camera),
                            getString(R.string.launch_camcorder),
                            getString(R.string.choose_gallery)
                    };

                    // Check for null, in case I have a oneOff call
                    return builder
                            .setTitle(
                                    popupTitle == null ? getString(R.string.add_photo)
                                            : popupTitle)
                            .setItems(items, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int item) {
                                    // The item order matches the items array: 0 camera, 1
                                    // camcorder, 2 gallery picker.
                                    switch (item) {
                                        case 0:
                                            Application.get().launchCamera(BabyBookMemoryListActivity.this,
                                                    null);
                                            break;
                                        case 1:
                                            Application.get()
                                                    .launchCamcorder(BabyBookMemoryListActivity.this);
                                            break;
                                        case 2:
                                            Application.get().onChoosePhotoOrVideoClick(
                                                    BabyBookMemoryListActivity.this);
                                            break;
                                    }

                                }
                            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                // Cancelling collapses the group that opened the dialog and clears
                                // the pending position.
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    if (mLastPosition >= 0) {
                                        mListView.collapseGroup(mLastPosition);
                                    }
                                    mLastPosition = -1;
                                }
                            }).create();

            }
        }
        return null;
    }

    /**
     * Dispatches on request code: media results (1026, 1017, 1001) resolve a file and open
     * NewMediaActivity, 1004 updates progress after media was saved, 1013 follows a new custom
     * title and 1009 follows the memory browser.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            // Handles a result that may carry a content URI or none at all, and turns it into a
            // file-path URI for NewMediaActivity.
            case 1026:
                if (resultCode == RESULT_OK) {
                    Application.get().getmBeacon().put("dont_send_metric", "true");
                    System.gc();
                    Uri mediaNameAsUri = null;
                    // If we don't have an intent from a video, we have to go by
                    // last uri
                    if (intent == null || intent.getData() == null) {
                        // With no returned data the URI comes from the application's media name
                        // factory.
                        mediaNameAsUri = Application.get().getMediaNameFactory()
                                .getMediaNameAsUri();

                    } else {
                        Trace.d(TAG,
                                "Trace The Video Intent Data onActivityResult:: "
                                        + intent.getData());
                        // Needs to be converted into a camera cursor e.g.
                        // content://media/external/video/media/255
                        Uri queryUri = intent.getData();
                        String[] filePathColumn = { MediaStore.Images.Media.DATA };

                        // The data column is queried from the returned content URI; a null cursor
                        // means the provider could not answer.
                        Cursor c = getContentResolver().query(queryUri, filePathColumn, null, null, null);
                        try {
                            // Video content URIs are queried again after the first cursor is
                            // closed, and the path comes from the data column when present.
                            if (queryUri.toString().contains("content://media/external/video")) {
                                if (queryUri.toString().contains(
                                        "content://media/external/video")) {
                                    filePathColumn[0] = MediaStore.Images.Media.DATA;
                                }
                                if (c != null)
                                    c.close();
                                c = getContentResolver().query(queryUri, filePathColumn, null,
                                        null, null);
                                if (c != null && c.moveToFirst() && c.getColumnIndex(filePathColumn[0]) >= 0) {
                                    mediaNameAsUri = Uri
                                            .parse(c.getString(c
                                                    .getColumnIndex(filePathColumn[0])));
                                }
                            } else {
                                // Non-video URIs use the data column when the cursor has it,
                                // otherwise the URI's own path.
                                if (c != null) {
                                    // If I found a cursor use the column data
                                    if (c.moveToFirst() && c.getColumnIndex(filePathColumn[0]) >= 0)
                                        mediaNameAsUri = Uri.parse(c.getString(c
                                                .getColumnIndex(filePathColumn[0])));
                                } else {
                                    // If I have no cursor, use the path of the returned uri
                                    mediaNameAsUri = Uri.parse(queryUri.getPath());
                                }
                            }

                        } finally {
                            // Whichever cursor is open at this point is closed, including the
                            // second video query.
                            if (c != null)
                                c.close();
                        }
                    }
                    // Nothing is launched when no URI could be resolved.
                    if (mediaNameAsUri != null) {
                        String fileName = mediaNameAsUri.getLastPathSegment();
                        // The media type comes from the file name ending, case-insensitive:
                        // "IMG_1.PNG" gives 1 for a photo and "clip.mp4" gives 2.
                        int mediaType = fileName.toLowerCase().endsWith("jpg")
                                || fileName.toLowerCase().endsWith("png")
                                || fileName.toLowerCase().endsWith("gif")
                                || fileName.toLowerCase().endsWith("bmp") ? 1
                                : 2;
                        // Marks the next activity as started from a result before it is launched.
                        setLaunchingNewActivityFromResult(true);
                        Intent newMediaActivityIntent = new Intent(this,
                                NewMediaActivity.class);
                        newMediaActivityIntent.putExtra(
                                "com.beltenex.baby.EXTRA_PHOTO_URI", mediaNameAsUri);
                        newMediaActivityIntent.putExtra(
                                "com.beltenex.baby.EXTRA_PHOTO_TYPE", "snap");
                        newMediaActivityIntent.putExtra(
                                "com.beltenex.baby.EXTRA_MEMORY_ID",
                                mAdapter.getLastMemoryClicked());

                        newMediaActivityIntent.putExtra(
                                "com.beltenex.baby.EXTRA_MEDIA_TYPE", mediaType);

                        newMediaActivityIntent.putExtra(
                                "com.beltenex.baby.EXTRA_MEMORY_TYPE", mMemoryType);

                        startActivityForResult(newMediaActivityIntent,
                                1004);
                    }
                } else {
                    Toast.makeText(this, "No image selected", Toast.LENGTH_LONG).show();
                    if (mLastPosition != -1) {
                        mListView.collapseGroup(mLastPosition);
                        mLastPosition = -1;
                    }
                }
                break;
            // Handles a picked file: remote or unresolved paths are sent as photos and need a
            // network, local files must exist and have a known media type.
            case 1017:
                if (resultCode == RESULT_OK) {
                    Application.get().getmBeacon().put("dont_send_metric", "true");
                    System.gc();
                    Uri data = intent.getData();
                    String path = BabyUtils.getFilePathFromURI(data, this);

                    // A null path or one starting with "http" is treated as remote, so the
                    // original URI is passed on with media type 1.
                    if (path == null || path.startsWith("http")) {
                        if (BabyUtils.isOnline(this)) {
                            mMediaType = 1;
                            setLaunchingNewActivityFromResult(true);
                            Intent newMediaActivityIntent = new Intent(this,
                                    NewMediaActivity.class);
                            newMediaActivityIntent.putExtra(
                                    "com.beltenex.baby.EXTRA_PHOTO_URI", data);
                            newMediaActivityIntent.putExtra(
                                    "com.beltenex.baby.EXTRA_MEDIA_TYPE", 1);

                            // This extra is set only in the remote branch.
                            newMediaActivityIntent.putExtra(
                                    "com.beltenex.baby.EXTRA_IS_FROM_AUTO_BACKP", true);
                            newMediaActivityIntent.putExtra(
                                    "com.beltenex.baby.EXTRA_PHOTO_TYPE", "choose");
                            newMediaActivityIntent.putExtra(
                                    "com.beltenex.baby.EXTRA_MEMORY_ID",
                                    mAdapter.getLastMemoryClicked());

                            newMediaActivityIntent.putExtra(
                                    "com.beltenex.baby.EXTRA_MEMORY_TYPE", mMemoryType);

                            startActivityForResult(newMediaActivityIntent,
                                    1004);
                        } else {
                            Toast.makeText(this, R.string.no_internet_connection_autobackup,
                                    Toast.LENGTH_SHORT).show();
                            // Without a connection only the message is shown; the clicked group
                            // stays as it is.
                            return;
                        }

                    } else {
                        // A return of -1 means the file type is not recognised and leads to the
                        // invalid file message.
                        mMediaType = BabyUtils.getMediaTypeFromUri(path);
                        if (mMediaType != -1) {
                            File f = new File(path);

                            // A local path that no longer points to a file ends with a
                            // not-available message and no launch.
                            if (f.exists()) {

                                setLaunchingNewActivityFromResult(true);
                                Intent newMediaActivityIntent = new Intent(this,
                                        NewMediaActivity.class);
                                newMediaActivityIntent.putExtra(
                                        "com.beltenex.baby.EXTRA_PHOTO_URI", Uri.parse(path));
                                newMediaActivityIntent.putExtra(
                                        "com.beltenex.baby.EXTRA_MEDIA_TYPE", mMediaType);
                                newMediaActivityIntent.putExtra(
                                        "com.beltenex.baby.EXTRA_PHOTO_TYPE", "choose");
                                newMediaActivityIntent.putExtra(
                                        "com.beltenex.baby.EXTRA_MEMORY_ID",
                                        mAdapter.getLastMemoryClicked());

                                newMediaActivityIntent.putExtra(
                                        "com.beltenex.baby.EXTRA_MEMORY_TYPE", mMemoryType);

                                startActivityForResult(newMediaActivityIntent,
                                        1004);
                            } else {
                                Toast.makeText(this, R.string.image_not_avilable, Toast.LENGTH_SHORT)
                                        .show();
                                return;
                            }
                        } else {
                            Toast.makeText(this, R.string.invalid_file, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // A cancelled pick collapses the group that started it.
                    if (mLastPosition != -1) {
                        mListView.collapseGroup(mLastPosition);
                        mLastPosition = -1;
                    }
                }
                break;
            // Handles a capture written to the file named by the media name factory: removes a
            // newer duplicate entry from the media store, fixes orientation, copies the file to
            // the baby book folder and opens NewMediaActivity.
            case 1001:
                if (resultCode == RESULT_OK) {
                    Application.get().getmBeacon().put("dont_send_metric", "true");
                    System.gc();
                    Uri mediaName = Application.get().getMediaNameFactory()
                            .getMediaNameAsUri();
                    Cursor c = null;
                    String[] captureColumn = new String[] {
                            MediaStore.Images.Media._ID
                    };
                    // A name ending in "mp4" switches both the id column and the queried table to
                    // video.
                    if (mediaName.toString().endsWith("mp4")) {
                        captureColumn = new String[] {
                                MediaStore.Video.Media._ID
                        };
                    }

                    Uri uri = mediaName.toString().endsWith("mp4") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                            : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    // Sorting by id descending puts the newest media store entry first.
                    c = managedQuery(uri, null, null, null, captureColumn[0]
                            + " DESC");
                    // Only the newest entry is checked, and only if the query returned any row.
                    if (c.moveToFirst()) {
                        int captureImageId = c
                                .getInt(c.getColumnIndex(captureColumn[0]));
                        if (captureImageId > Application.get().getMediaNameFactory()
                                .getLastMediaId()) {
                            // A media entry newer than the last known id is an
                            // extra copy of the capture; delete its file.
                            String dataCol = MediaStore.Images.Media.DATA;
                            if (mediaName.toString().endsWith("mp4")) {
                                dataCol = MediaStore.Video.Media.DATA;
                            }
                            Uri androidGarbageName = Uri.parse(c.getString(c
                                    .getColumnIndex(dataCol)));
                            File androidGarbageFile = new File(
                                    androidGarbageName.getPath());
                            androidGarbageFile.delete();

                        }
                    }
                    // The last path segment is both the copy's file name and the input for the
                    // media type check below.
                    String fileName = mediaName.getLastPathSegment();

                    // Orientation is corrected before the file is copied, so the copy gets the
                    // corrected image.
                    BabyUtils.correctImageOrientation(this, mediaName);

                    String destinationPicture = Application.get()
                            .get_babybook_directory()
                            + fileName;
                    String sourcePicture = mediaName.toString();
                    // The copy goes to the baby book directory under the same file name, while
                    // NewMediaActivity still receives the original URI.
                    FileHelper.copyfile(sourcePicture, destinationPicture);
                    int mediaType = fileName.toLowerCase().endsWith("jpg")
                            || fileName.toLowerCase().endsWith("png")
                            || fileName.toLowerCase().endsWith("gif")
                            || fileName.toLowerCase().endsWith("bmp") ? 1
                            : 2;
                    setLaunchingNewActivityFromResult(true);
                    Intent newMediaActivityIntent = new Intent(this,
                            NewMediaActivity.class);
                    newMediaActivityIntent.putExtra(
                            "com.beltenex.baby.EXTRA_PHOTO_URI", mediaName);
                    newMediaActivityIntent.putExtra(
                            "com.beltenex.baby.EXTRA_PHOTO_TYPE", "snap");
                    newMediaActivityIntent.putExtra(
                            "com.beltenex.baby.EXTRA_MEMORY_ID",
                            mAdapter.getLastMemoryClicked());
                    newMediaActivityIntent.putExtra("com.beltenex.baby.EXTRA_MEDIA_TYPE",
                            mediaType);
                    newMediaActivityIntent.putExtra(
                            "com.beltenex.baby.EXTRA_MEMORY_TYPE", mMemoryType);
                    startActivityForResult(newMediaActivityIntent,
                            1004);

                } else {
                    Toast.makeText(this, "No image selected", Toast.LENGTH_LONG).show();
                    if (mLastPosition != -1) {
                        mListView.collapseGroup(mLastPosition);
                        mLastPosition = -1;
                    }
                }
                break;
            // After NewMediaActivity succeeds, an empty memory now has media, so the count grows
            // by one; for example 3 of 10 becomes 4 and "40%".
            case 1004:
                if (resultCode == RESULT_OK) {
                    // mIsEmpty is cleared after use, so the same memory is counted at most once.
                    if (mIsEmpty) {
                        mNumerator++;
                        mPercentage.setText((int) ((mNumerator / mAdapter
                                .getGroupCount()) * 100) + "%");
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mProgressBar
                                .getLayoutParams();
                        params.weight = (mNumerator / mAdapter.getGroupCount());
                        mProgressBar.setLayoutParams(params);
                        mIsEmpty = false;
                    }
                    updateData();
                }
                break;
            // After a custom title is added, the count is rebuilt from zero and the add-media
            // dialog opens titled "Capture" for the id in the returned extras.
            case 1013:
                mNumerator = 0;
                mIsEmpty = true;
                updateCursorAndProgress();
                popupTitle = "Capture";
                // A null intent skips the dialog; when present its extras must hold
                // EXTRA_MEMORY_ID.
                if (intent != null) {
                    setGroupIdAndShowDialog(intent.getExtras().getLong(
                            "com.beltenex.baby.EXTRA_MEMORY_ID"));
                }
                break;

            // Back from the memory browser, the count is rebuilt from zero because media may have
            // changed there.
            case 1009: {
                mNumerator = 0;
                updateCursorAndProgress();
                break;
            }
        }
    }

    /**
     * Handles application messages by their what value; true is returned for messages handled
     * here, and false for 3, 14 and unknown codes.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            // Message 0 carries the memory id as an Integer in obj and opens the add-media flow
            // for it.
            case 0:
                setGroupIdAndShowDialog(((Integer) msg.obj).intValue());
                return true;
            // Message 3 closes the screen.
            case 3:
                finish();
                break;
            case 4:
                showDialog(2001);
                return true;
            case 5:
                // With no stored time the default is the current time, so the check below sees
                // equal values and the dialog is shown.
                Long currentTime = System.currentTimeMillis();
                String dialogPresentedTimeStamp = Settings.singleton(BabyBookMemoryListActivity.this)
                        .getSetting("preference_decline_update_time",
                                currentTime.toString());
                // A stored time shows dialog 2002 only once 172800000 ms, two days, have passed
                // since it.
                if (Long.parseLong(dialogPresentedTimeStamp) != currentTime) {
                    if (Long.parseLong(dialogPresentedTimeStamp) + 172800000L <= System
                            .currentTimeMillis()) {
                        showDialog(2002);
                    }
                } else {
                    showDialog(2002);
                }
                return true;
            case 6:
                showDialog(2003);
                return true;
            case 7:
                showDialog(2004);
                return true;
            case 8:
                showDialog(2005);
                return true;
            case 9:
                showDialog(2006);
                return true;
            case 11:
                showDialog(2007);
                return true;
            case 12:
                showDialog(2008);
                return true;
            case 13:
                // The captured flag is stored per user under "pref_has_captured_" plus the email;
                // an empty email gives the plain key.
                String userEmail = Settings.singleton(BabyBookMemoryListActivity.this)
                        .getSetting("preference_user_email", "");
                String hasCaptured = Settings
                        .singleton(BabyBookMemoryListActivity.this)
                        .getSetting(
                                "pref_has_captured_"
                                        + userEmail,
                                "false");
                // Record once that this user has captured.
                if (hasCaptured.equalsIgnoreCase("false")) {
                    Settings.singleton(BabyBookMemoryListActivity.this).saveSetting(
                            "pref_has_captured_"
                                    + userEmail, "true");
                }
                return true;
            // Message 14 removes this handler before sending message 14 on, so the activity is no
            // longer registered when it goes out, then finishes.
            case 14:
                Application.get().removeHandler(this);

                Application
                        .get()
                        .sendLocalMessage(
                                Message.obtain(null, 14));
                finish();
                return false;

            default:
                return false;
        }
        return false;
    }

    /**
     * Gathers every photo and video of this memory type for the selected baby into three
     * index-aligned lists (URLs, photo flags, ids) and opens the memory browser with request 1009.
     */
    @Override
    public void onViewAllClicked(View header) {

        Cursor photoCursor = Photos.getPhotosByMemoryType(
                Application.get().getDatabaseManager(), mMemoryType, Integer.parseInt(Settings
                        .singleton(this).getSetting("preference_selected_baby", "1")));
        Cursor videoCursor = Videos.getVideosByMemoryType(
                Application.get().getDatabaseManager(), mMemoryType, Integer.parseInt(Settings
                        .singleton(this).getSetting("preference_selected_baby", "1")));
        // The merged cursor reads rows from both source cursors, which are closed in the finally
        // block.
        Cursor c = BabyUtils.getMergedCursor(photoCursor, videoCursor);
        ArrayList<Boolean> alIsPhoto = new ArrayList<Boolean>();
        ArrayList<String> al = new ArrayList<String>();
        // Media ids, in the same order as the urls
        ArrayList<Integer> alIds = new ArrayList<Integer>();

        try {
            if (c != null) {
                c.moveToFirst();
                // Rows are read until the cursor is past the last row, so an empty merge adds
                // nothing.
                while (!c.isAfterLast()) {
                    // Rows without a large_url column are treated as videos and use local_url; the
                    // others are photos.
                    if (c.getColumnIndex("large_url") == -1) {
                        // No large url column: use the local url
                        alIsPhoto.add(false);
                        al.add(c.getString(c
                                .getColumnIndex("local_url")));
                        alIds.add(c.getInt(c.getColumnIndex("_id")));
                    } else {
                        al.add(c.getString(c
                                .getColumnIndex("large_url")));
                        alIds.add(c.getInt(c.getColumnIndex("_id")));
                        alIsPhoto.add(true);
                    }
                    c.moveToNext();
                }
            }
        } finally {
            // Both source cursors are closed even when reading a row throws.
            photoCursor.close();
            videoCursor.close();
        }
        Intent browserIntent = new Intent(this, MemoryBrowserActivity.class);
        // Metrics
        browserIntent.putExtra("pageName", mPageName);
        browserIntent.putExtra("prop37", mSuperCenterName);
        browserIntent.putExtra("prop38", mHealthCenterName);
        // Adding the Omniture tracking code.
        Application.get().getmBeacon().put("prop20", mPageName + "_bby-bb-plyall");
        // The three lists keep the same order, so index n of each describes the same media item.
        browserIntent
                .putExtra("com.beltenex.baby.BROWSER_PHOTOS", al)
                .putExtra("com.beltenex.baby.MEDIA_TYPE", alIsPhoto)
                .putExtra("com.beltenex.baby.ASSOCIATION_MASK",
                        getFlag())
                .putExtra("com.beltenex.baby.BROWSER_IDS", alIds);

        startActivityForResult(browserIntent, 1009);
    }

    /**
     * Sum of photo and video counts for the selected baby and memory type; header visibility
     * depends on it being above zero.
     */
    private long getMediaCount() {
        return getPhotoCount() + getVideoCount();
    }

    /**
     * The selected baby is read from settings on each call, so a changed selection is picked up
     * without reopening the screen.
     */
    private long getPhotoCount() {
        return Photos.getCount(
                Integer.parseInt(Settings.singleton(this)
                        .getSetting("preference_selected_baby", "1")), mMemoryType);
    }

    private long getVideoCount() {
        return Videos.getCount(
                Integer.parseInt(Settings.singleton(this)
                        .getSetting("preference_selected_baby", "1")), mMemoryType);
    }

    /**
     * Returns 1, which onViewAllClicked passes to the memory browser as the association mask.
     */
    @Override
    public int getFlag() {
        return 1;
    }
}
