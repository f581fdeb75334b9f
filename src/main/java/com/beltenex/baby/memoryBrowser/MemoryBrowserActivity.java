/*
 * Runs a full-screen pager over a baby's photos and videos, shows the age, date, place, caption
 * and memory name for the current page, and lets the user share, edit, play or delete each item.
 * The media comes from intent extras, or, in remote mode, from the local database after a server
 * sync finishes. Adapter URLs, mIds and the isPhoto flags are parallel lists indexed by page, so
 * every delete removes the mIds entry and the adapter item together. configure must run before any
 * navigation, touch or dialog code, because those use mAdapter and mListview. Deleting unlinks the
 * record from favorites, words, weekly photos and notes, marks each touched row dirty and saves
 * it, and the deleted ids go back to the caller in the result intent.
 */
package com.beltenex.baby.memoryBrowser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.beltenex.baby.Application;
import com.beltenex.baby.R;
import com.beltenex.baby.StartupManager;
import com.beltenex.baby.SubordinateActivity;
import com.beltenex.baby.capture.NewMediaActivity;
import com.beltenex.baby.database.managers.BabyDataManager;
import com.beltenex.baby.database.objects.Babies;
import com.beltenex.baby.database.objects.Favorites;
import com.beltenex.baby.database.objects.Memories;
import com.beltenex.baby.database.objects.NotesAttachments;
import com.beltenex.baby.database.objects.Photos;
import com.beltenex.baby.database.objects.Videos;
import com.beltenex.baby.database.objects.WatchMeGrow;
import com.beltenex.baby.database.objects.Words;
import com.beltenex.baby.papix.PapiObject;
import com.beltenex.baby.photo.PhotoDataManager;
import com.beltenex.baby.photo.service.DownloadReceiverHelper;
import com.beltenex.baby.settings.VideoPlayerActivity;
import com.beltenex.baby.share.ShareActionProviderHelper;
import com.beltenex.baby.tracker.TrackerTotalUIHelper;
import com.beltenex.baby.tracker.TrackerUtil;
import com.beltenex.baby.utils.BabyUtils;
import com.beltenex.baby.utils.DateUtil;
import com.beltenex.baby.utils.SavePhotoToGalleryTask;
import com.beltenex.baby.utils.Settings;
import com.beltenex.baby.utils.ViewUtil;
import com.beltenex.core.Tracking;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Listens for page taps through onItemClick and for failed photo loads through
 * MediaViewerAdapterEvents, which starts a background download for that slot.
 */
public class MemoryBrowserActivity extends SubordinateActivity implements AdapterView.OnItemClickListener,
        MediaViewerAdapter.MediaViewerAdapterEvents {

    private static final String TAG = "MemoryBrowserActivity";

    /**
     * Opaque dark grey color filter applied to an arrow image when there is no page in that
     * direction.
     */
    private static final int GRAY_OUT = Color.argb(255, 56, 56, 56);

    /**
     * Dialog ids for showDialog and removeDialog. onCreateDialog switches on these values, so each
     * id must stay distinct from the other dialog ids.
     */
    private static final int DIALOG_SHARE_PHOTO = 0;

    private static final int DIALOG_SHARE_VIDEO = 1;

    // Dialog for choosing which photo size to e-mail
    private static final int DIALOG_EMAIL_SIZE = 3;

    /**
     * Direction codes passed to changeTitle to choose the navigation analytics value. They are
     * compared only there, so sharing numeric values with the dialog ids does no harm.
     */
    private static final int BACKWARD = 7;

    private static final int FORWARD = 6;

    private static final int SWIPE = 5;

    private static final int DIALOG_SIZE = 2;

    /**
     * Ids of every photo and video deleted in this session. handleFinish returns them in the
     * result intent.
     */
    private ArrayList<Long> mDeletedList = new ArrayList<Long>();

    /**
     * Deleted photo ids only, kept apart from video ids so the caller can tell the two tables
     * apart.
     */
    private ArrayList<Long> mDeletedPhoto = new ArrayList<Long>();

    /**
     * Deleted video ids only. It is filled alongside mDeletedList on every video removal path.
     */
    private ArrayList<Long> mDeletedVideo = new ArrayList<Long>();

    private TextView mPhotoLabel;

    private TextView mPhotoLocation;

    private TextView mPhotoDate;

    private TextView mPhotoCaption;

    private TextView mPhotoMemory;

    private TextView mTitleTextView;

    /**
     * One reused toast for edit-denied messages, so that repeated taps replace its text instead of
     * queuing new toasts.
     */
    private Toast lastToast;

    /**
     * Analytics page name. It stays null when the intent has no extras, and then changeTitle sends
     * no metrics.
     */
    private String mPageName;

    private String mSuperCenterName;

    private String mHealthCenterName;

    /**
     * Page that the title and metrics describe. It is set in configure and afterwards only at the
     * end of changeTitle, so during changeTitle it still holds the previous page.
     */
    private int mCurrentImageIndex = 0;

    /**
     * Database id for each adapter position. An entry must be removed whenever the matching
     * adapter item is deleted, or every later position would resolve to the wrong record.
     */
    private ArrayList<Integer> mIds = new ArrayList<Integer>();

    private static final int SHOW_DELETE_POP_UP = 4;

    private MediaViewerAdapter mAdapter;

    private HorizontalPhotoView mListview;

    private Babies currentBaby;

    private static final int DIALOG_DELETE_ALL_MEDIA = 5;

    private static final int DIALOG_SHARE_PHOTO_NO_WEEKLY = 6;

    /**
     * Like count for the current page. updateBrowserUI resets it to 0, and the like layout is
     * shown only when it is positive.
     */
    private int mLikeCount = 0;

    /**
     * Birth time in milliseconds of the selected baby, used to compute the age label. It stays 0
     * when no baby row is found.
     */
    private long mDateOfBirth = 0;

    /**
     * Raw X of the last ACTION_DOWN inside the list bounds, compared on release to tell a tap from
     * a swipe.
     */
    private float mLastMotionX = 0;

    /**
     * Per-position flag telling whether the item is a photo (true) or a video (false). It is
     * replaced only when configure receives a non-null media-type list.
     */
    private ArrayList<Boolean> isPhoto;

    /**
     * Maps a photo id to the adapter position where it failed to load, so the download-ready
     * callback can find the slot to refresh.
     */
    private Map<Long, Integer> idToPosition = new HashMap<Long, Integer>();

    /**
     * Mask value the browser was opened with. 4 selects the share list without the weekly option,
     * and removePhotoAssociation and removeVideoAssociation switch on it.
     */
    private int mAssociationMask;

    /**
     * When true, the next changeTitle call skips the page-view metric. changeTitle clears it on
     * every call, so it suppresses exactly one view.
     */
    private boolean skipPageView = false;

    /**
     * Delivers photo-download events. It is registered in onResume and unregistered in onPause, so
     * callbacks only arrive while the screen is in the foreground.
     */
    private DownloadReceiverHelper helper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets up views and metrics, then takes one of two paths: remote mode waits for a sync
        // before calling configure, while local mode calls configure straight away with the lists
        // from the intent.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_viewer);

        mPhotoLabel = (TextView)findViewById(R.id.label);
        mPhotoLocation = (TextView)findViewById(R.id.location);
        mPhotoDate = (TextView)findViewById(R.id.date);
        mPhotoCaption = (TextView)findViewById(R.id.caption);
        mPhotoMemory = (TextView)findViewById(R.id.memory);
        mTitleTextView = (TextView)findViewById(R.id.title);

        // Only onImageReady acts: it swaps the downloaded image's URL into the matching page.
        // Failures and retry limits are ignored here.
        helper = new DownloadReceiverHelper(new DownloadReceiverHelper.DownloadEvents() {

            @Override
            public void onImageRequestFailed(long id) {
            }

            @Override
            public void onImageRequestedMaxTimes(long id) {
            }

            @Override
            public void onImageReady(long id) {
                refreshUIWithImage(id);
            }
        });
        // Runs before configure so that mPageName and the center names are ready when configure's
        // first changeTitle call sends a page view.
        configureMetrics();

        // Remote mode is chosen only when the intent, its extras and the boolean flag are all
        // present. A missing intent or missing extras fall through to local mode.
        boolean isLoadingPhotoFromRemote = getIntent() != null
                && getIntent().getExtras() != null
                && getIntent().getExtras().getBoolean(
                        "com.beltenex.baby.LOAD_PHOTO_MEMORY_BROWSER_MODE");
        if (isLoadingPhotoFromRemote) {
            // The title is blanked and the edit button hidden until the synced photos arrive.
            // configure's later changeTitle call shows the button again.
            mTitleTextView.setText("");
            findViewById(R.id.editButton).setVisibility(View.INVISIBLE);
            final String babyId = getIntent().getExtras().getString(
                    "com.beltenex.baby.babyProfile.BABY_ID");
            // A null or empty baby id cannot be matched after the sync, so the screen shows a
            // toast and closes right away.
            if (babyId == null || babyId.isEmpty()) {
                showLoadingPhotoErrorMessage();
                finish();
            } else {
                loadRemotePhotos(babyId);
            }

        } else {
            // Local mode reads the photo list, the ids and the media types as parallel lists. The
            // start page comes from the "test" key when the activity is being recreated, and
            // otherwise from the start extra, defaulting to 0.
            int associationMask = getIntent().getIntExtra("com.beltenex.baby.ASSOCIATION_MASK", 0);
            ArrayList<String> browserPhotos = (ArrayList<String>)getIntent().getExtras().get(
                    "com.beltenex.baby.BROWSER_PHOTOS");

            Object mediaTypes = getIntent().getExtras().get("com.beltenex.baby.MEDIA_TYPE");

            // configure returns true when the list was empty and finish has already been called.
            // Returning here skips the header coloring for a screen that is closing.
            boolean finishing = configure(browserPhotos, getIntent().getIntegerArrayListExtra(
                    "com.beltenex.baby.BROWSER_IDS"), mediaTypes, associationMask,
                    savedInstanceState == null ? getIntent().getIntExtra(
                            "com.beltenex.baby.BROSWER_START", 0) : savedInstanceState.getInt("test"));

            if (finishing) {
                return;
            }
        }
        TrackerTotalUIHelper.configureHeaderColorWithCurrentSelectedBaby(this, findViewById(R.id.header));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sends a page view for the current index on every resume, including the first one after
        // onCreate.
        sendMetric();
        if (helper != null) {
            helper.register(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (helper != null) {
            helper.unregister(this);
        }
        // Hides the shared progress indicator that loadRemotePhotos may have shown, so it does not
        // stay on screen while this activity is paused or closing.
        Application.get().hideProgress();

    }

    /**
     * Starts a server sync and loads media only after it confirms the baby exists locally.
     * skipPageView suppresses the page view from configure's first changeTitle call, because
     * onResume already reports this screen.
     */
    private void loadRemotePhotos(final String babyId) {
        skipPageView = true;
        Bundle extras = getIntent().getExtras();
        final String guidsString = extras.getString("com.beltenex.baby.EXTRA_LOAD_PHOTO_DATA_GUID");
        // The guid extra is a comma-separated list. A missing extra becomes an empty array, so
        // isMissingPhoto later finds nothing missing.
        final String[] guidArray = (guidsString == null) ? new String[] {} : guidsString
                .split(",");

        Application.get().showProgress(this, null, "Loading photos...", false);
        StartupManager.startServerSync(this, new StartupManager.SyncEvents() {

            // Lives in the anonymous listener, so each sync keeps its own flag. It gates
            // onBabyBookSyncCompleted until onDependentSyncComplete has found the baby.
            private boolean isBabyAvailableLocally = false;

            @Override
            public void onNewBabies() {
            }

            @Override
            public void onDependentSyncComplete() {
                // If the baby still is not in the database after the dependent sync, the progress
                // indicator is hidden and the screen closes with a toast instead of waiting for
                // the baby-book sync.
                Babies babyInDB = BabyDataManager.getBabyWithDependentId(babyId);
                if (babyInDB == null) {
                    Application.get().hideProgress();
                    showLoadingPhotoErrorMessage();
                    finish();
                    return;
                }
                isBabyAvailableLocally = true;
            }

            @Override
            public void onBabyBookSyncCompleted(Babies childWithNewData) {
                // Book-sync results are ignored unless the dependent sync already found the baby
                // locally, which makes the loading depend on that callback firing first.
                if (isBabyAvailableLocally) {
                    loadPhotosIfSameBaby(childWithNewData, babyId, guidArray);
                }
            }

            @Override
            public void onDependentOptInComplete() {
            }
        });
    }

    /**
     * Ignores results that arrive after the screen began closing, or that belong to a different
     * baby than the requested one. In either case the progress indicator stays up.
     */
    private void loadPhotosIfSameBaby(Babies childWithNewData, final String babyId,
            final String[] guidArray) {
        if (isFinishing() || childWithNewData == null) {
            return;
        }
        Babies babyInApp = BabyDataManager.getBabyWithDependentId(babyId);
        boolean isBabyChanged = (babyInApp == null || childWithNewData.getId() != babyInApp.getId());
        if (isBabyChanged) {
            return;
        }

        Application.get().hideProgress();
        // Stores the baby as the selected one before configure runs, because configure reads this
        // same setting to load currentBaby and the birth date.
        Settings.singleton(this).saveSetting("preference_selected_baby", String.valueOf(babyInApp.getId()));

        // Holds both Photos and Videos rows, so each entry is type-checked below.
        List<Object> photosList = BabyUtils.getBabyBookMedia((int)babyInApp.getId());

        // Keep only media created on the server at or after the requested photo
        ArrayList<Boolean> isPhoto = new ArrayList<Boolean>();
        ArrayList<String> photoUrls = new ArrayList<String>();
        ArrayList<Integer> ids = new ArrayList<Integer>();
        // This is 0 unless exactly one guid was given and that photo exists locally. When it is 0,
        // every media passes the filter.
        long serverCreatedDate = getServerCreateDate(guidArray);
        // Filtering and sorting happen only when at least one entry is at or after the cutoff.
        // Otherwise the three lists stay empty, and configure then finishes the screen because
        // there are no URLs.
        if (BabyUtils.hasEntryPastOrEqualServerCreateDate(photosList,
                serverCreatedDate)) {
            // Sorting before the filter loop makes page order follow server creation time, and
            // keeps urls, ids and flags aligned index by index.
            BabyUtils.sortMediaServerCreateDate(photosList);

            for (Object media : photosList) {
                if (media instanceof Photos) {
                    Photos photo = (Photos)media;
                    if (photo.getServerCreateDateAsLong() >= serverCreatedDate) {
                        // Photos are keyed by their large URL and videos by their local URL.
                        // updateBrowserUI queries those same columns to find the record for a
                        // page, so the values must match.
                        photoUrls.add(photo.getLargeUrl());
                        ids.add((int)photo.getId());
                        isPhoto.add(true);
                    }
                } else if (media instanceof Videos) {
                    Videos video = (Videos)media;
                    if (video.getServerCreateDateAsLong() >= serverCreatedDate) {
                        photoUrls.add(video.getLocalUrl());
                        ids.add((int)video.getId());
                        isPhoto.add(false);
                    }
                }
            }
        }
        if (photosList.size() > 0) {
            // Opens at page 0 with mask 64, which makes removePhotoAssociation and
            // removeVideoAssociation use the multi-association paths.
            configure(photoUrls, ids, isPhoto, 64, 0);
        }

        // The toast is shown whenever any requested guid is absent, but the screen closes only
        // when the baby has no media at all, so partial results stay visible.
        boolean didMissPhoto = isMissingPhoto(photosList, guidArray);
        if (didMissPhoto) {
            showLoadingPhotoErrorMessage();
            if (photosList.size() == 0) {
                finish();
            }
        }
    }

    /**
     * Returns the server creation time of the one requested photo. Example: a guid extra of
     * "g1,g2" gives length 2, so this returns 0 and no media is filtered out.
     */
    private long getServerCreateDate(String[] guidList) {
        if (guidList == null || guidList.length != 1) {
            return 0;
        }
        String guid = guidList[0];
        Photos photo = Photos.getPhotoWithGuid(Application.get().getDatabaseManager(), guid);
        return photo == null ? 0 : photo.getServerCreateDateAsLong();
    }

    /**
     * Reports true if any non-null requested guid has no matching media row. Example: request
     * {"g1","g2"} against local guids {"g1"} returns true at "g2".
     */
    private boolean isMissingPhoto(List<Object> photosList, String[] guidArray) {
        Set<String> guidsInDb = new HashSet<String>();
        for (Object media : photosList) {
            if (media instanceof PapiObject) {
                guidsInDb.add(((PapiObject)media).getGuid());
            }
        }
        for (String guid : guidArray) {
            if (guid != null && !guidsInDb.contains(guid)) {
                return true;
            }
        }
        return false;
    }

    private void showLoadingPhotoErrorMessage() {
        Toast.makeText(this, "Photo can not be found", Toast.LENGTH_LONG).show();
    }

    /**
     * Wires the pager and adapter to the given lists and draws the first page. It returns true,
     * after calling finish, when there is nothing to show. mIds is assigned before that check, so
     * it is set even on the finishing path.
     */
    private boolean configure(ArrayList<String> browserPhotos, ArrayList<Integer> ids,
            Object mediaTypes, int associationMask, int index) {
        if (mediaTypes != null) {
            // The untyped extra is cast unchecked. A null value keeps the current isPhoto, which
            // is null on a first call.
            isPhoto = (ArrayList<Boolean>)mediaTypes;
        }
        mIds = ids;

        if (browserPhotos == null || browserPhotos.size() == 0) {
            finish();
            return true;
        }

        // Null URLs become empty strings, which handleLocalUrlNotPresent and dispatchTouchEvent
        // treat as placeholder pages with no local file.
        browserPhotos = replaceNullWithEmpty(browserPhotos);
        mAssociationMask = associationMask;

        mListview = (HorizontalPhotoView)findViewById(R.id.listview);
        mListview.setOnItemClickListener(this);

        mListview.setPhotoChangedListener(new HorizontalPhotoView.PhotoChangedListener() {

            @Override
            public void onPhotoChanged(int page) {
                // Page events outside the adapter range are ignored. changeTitle runs only when
                // the page really changed, so a repeated event for the same page sends no second
                // swipe metric.
                if (mAdapter.getCount() > 0 && page < mAdapter.getCount()) {
                    if (page != mCurrentImageIndex) {
                        changeTitle(page, SWIPE);
                    }
                    setArrowStates(page);
                    handlePermissions(page);
                    handleLocalUrlNotPresent(page);
                    updateBrowserUI(page);
                }
            }
        });

        // The selected baby id is read from settings with "1" as the default. A missing baby
        // leaves mDateOfBirth at its previous value.
        String selectedBabyIdString = Settings.singleton(this).getSetting(
                "preference_selected_baby", "1");
        currentBaby = Babies.findOneBy(Application.get().getDatabaseManager(), null, "_id",
                selectedBabyIdString);

        if (currentBaby != null) {
            mDateOfBirth = currentBaby.getDob();
        }

        mAdapter = new MediaViewerAdapter(this, browserPhotos, isPhoto);
        mAdapter.setEvents(this);

        mCurrentImageIndex = index;
        mListview.setAdapter(mAdapter, mCurrentImageIndex);
        // Direction 0 matches none of the navigation codes, so the first title update sends a page
        // view with no navigation value.
        changeTitle(mCurrentImageIndex, 0);
        setArrowStates(mCurrentImageIndex);
        handlePermissions(mCurrentImageIndex);
        handleLocalUrlNotPresent(mCurrentImageIndex);
        updateBrowserUI(mCurrentImageIndex);
        // The info overlay hides itself 5 seconds after opening. dispatchTouchEvent cancels this
        // runnable on touch.
        mListview.postDelayed(mHideRunnable, 5000);
        return false;
    }

    /**
     * Uses fixed analytics names when the screen was opened from a push notification. Otherwise
     * the names come from the extras, and a missing "pageName" extra produces the page name
     * "null/memory" through string concatenation.
     */
    private void configureMetrics() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.getBoolean("com.beltenex.baby.CAME_FROM_PUSH")) {
                Application.get().getmBeacon().put("prop20",
                        "tracking.example/app-bby-book/notification_bby-bb-navlst");
                mPageName = "tracking.example/app-bby-book/bbybookgrid/newphotos";
                mSuperCenterName = "app-bby-book";
                mHealthCenterName = null;
            } else {
                mPageName = getIntent().getExtras().getString("pageName") + "/memory";
                if (getIntent().getExtras().getString("prop37") != null) {
                    mSuperCenterName = getIntent().getExtras().getString("prop37");
                }
                if (getIntent().getExtras().getString("prop38") != null) {
                    mHealthCenterName = getIntent().getExtras().getString("prop38");
                }
            }
        }
    }

    private void sendMetric() {
        if (Boolean.parseBoolean(Application.get().getmBeacon().get("dont_send_metric"))) {
            Application.get().getmBeacon().put("dont_send_metric", "true");
        }
        Hashtable<String, String> mOmnitureMap = new Hashtable<String, String>();
        // The page name carries the current index as a suffix. Example: page name ".../memory" at
        // index 3 is sent as ".../memory-3".
        mOmnitureMap.put("pageName", mPageName + "-" + mCurrentImageIndex);

        // The center names are sent only when non-empty, so the analytics properties are left out
        // instead of sent blank.
        if (mSuperCenterName != null && mSuperCenterName.length() > 0) {
            mOmnitureMap.put("prop37", mSuperCenterName);
        }
        if (mHealthCenterName != null && mHealthCenterName.length() > 0) {
            mOmnitureMap.put("prop38", mHealthCenterName);
        }
        Tracking.getInstance(this).OmnitureTrackingPage(mOmnitureMap);
    }

    /**
     * Called when a photo download finishes. The stored position can be stale after deletes, so
     * the id at that position must still equal the downloaded id. Example: id 42 recorded at
     * position 3, then page 1 deleted, so mIds.get(3) is no longer 42 and nothing is replaced.
     */
    private void refreshUIWithImage(long id) {
        try {
            Integer location = idToPosition.get(id);
            boolean isLocationValid = location != null
                    && mAdapter != null
                    && mAdapter.getMediaLocalUrls() != null
                    && location.intValue() >= 0
                    && location.intValue() < mAdapter.getMediaLocalUrls().size()
                    && mIds != null && location.intValue() < mIds.size()
                    && mIds.get(location.intValue()) == id;
            if (isLocationValid) {
                replaceLocalUrlAndRefresh((int)id, location);
            }
        } catch (Exception e) {
            // Any failure, such as a list change between the checks and the update, is logged and
            // dropped so the download callback cannot crash the screen.
            e.printStackTrace();
        }
    }

    /**
     * Returns a new list, leaving the caller's list unchanged, with each null replaced by "" and
     * everything else kept in order.
     */
    private ArrayList<String> replaceNullWithEmpty(ArrayList<String> browserPhotos) {
        ArrayList<String> replacedNullWithEmpty = new ArrayList<String>();
        for (String photoName : browserPhotos) {
            if (photoName == null) {
                replacedNullWithEmpty.add("");
            } else {
                replacedNullWithEmpty.add(photoName);

            }
        }
        return replacedNullWithEmpty;
    }

    /**
     * Re-reads the photo and puts its large URL into the adapter slot. Passing the list back
     * through setMediaLocalUrls lets the adapter redraw that slot. A missing photo or a null URL
     * leaves the slot as it was.
     */
    private void replaceLocalUrlAndRefresh(int id, Integer location) {
        ArrayList<String> adapterPhotoUrls = mAdapter.getMediaLocalUrls();
        Photos photo = Photos.getPhotoWithId(Application.get().getDatabaseManager(), id);
        if (photo != null) {
            String url = photo.getLargeUrl();
            if (url != null) {
                adapterPhotoUrls.set(location, url);
                mAdapter.setMediaLocalUrls(adapterPhotoUrls);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (savedInstanceState != null && mListview != null) {
            // Saved under "test", which onCreate reads back as the start index when the activity
            // is recreated.
            savedInstanceState.putInt("test", mListview.getSelectedItemPosition());
        }
    }

    /**
     * Hides the header, info and footer. It is posted once by configure and cancelled in
     * dispatchTouchEvent.
     */
    private Runnable mHideRunnable = new Runnable() {
        public void run() {
            showOrHideInfo(false);
        }
    };

    /**
     * Disables the left arrow on the first page and the right arrow on the last. With a single
     * page both arrows are disabled.
     */
    private void configureButtons(int index) {
        findViewById(R.id.left_arrow_button).setEnabled(index != 0);
        findViewById(R.id.right_arrow_button).setEnabled(index != mAdapter.getCount() - 1);
    }

    /**
     * Fills the info panel for the page. A failed item lookup returns early, leaving the arrows
     * updated and the rest unchanged.
     */
    private void updateBrowserUI(int page) {
        configureButtons(page);
        String currentMedia;
        try {
            currentMedia = (String)mListview.getItemAtPosition(page);
        } catch (Exception e) {
            return;
        }

        // Items ending in "end" mark the closing page, which shows the start-over button instead
        // of media details.
        boolean isEnd = currentMedia.endsWith("end");
        showOrHideStartOver(isEnd);

        mLikeCount = 0;
        if (!isEnd && mAdapter.getCount() > page) {
            Calendar bday = Calendar.getInstance();
            bday.setTimeInMillis(mDateOfBirth);
            // The photo is matched on both id and large URL, because photo and video ids come from
            // separate tables and a bare id could hit the wrong row. If no photo matches, the
            // video with that id and the item as local URL is tried.
            Photos photo = Photos.findOneBy(Application.get().getDatabaseManager(), null, "_id",
                    "" + String.valueOf(mIds.get(page)), "large_url", (String)mAdapter.getItem(page));
            Calendar photoCal = Calendar.getInstance();
            Videos video = null;

            if (photo != null) {
                photoCal.setTime(photo.getTimestampAsDate());
                // The age label is the span between the baby's birth date and the media timestamp.
                // If neither record is found, all fields keep the previous page's text.
                mPhotoLabel.setText(DateUtil.getDisplayAgeString(bday, photoCal));
                mPhotoLocation.setText(photo.getLocationStr());
                mPhotoDate.setText(DateFormat.format("MMM dd, yyyy", photo.getTimestamp()));
            } else {
                video = Videos.findOneBy(Application.get().getDatabaseManager(), null,
                        "_id", "" + String.valueOf(mIds.get(page)), "local_url",
                        (String)mAdapter.getItem(page));
                if (video != null) {
                    photoCal.setTime(video.getTimestampAsDate());
                    mPhotoLabel.setText(DateUtil.getDisplayAgeString(bday, photoCal));
                    mPhotoLocation.setText(video.getLocationStr());
                    mPhotoDate.setText(DateFormat.format("MMM dd, yyyy", video.getTimestamp()));
                }
            }

            if (photo != null) {
                // The caption is GONE when empty, so it takes no space. The memory name below uses
                // INVISIBLE instead, which keeps its space.
                mPhotoCaption.setVisibility(photo.getNote() != null && photo.getNote().length() > 0 ? View.VISIBLE
                        : View.GONE);
                mPhotoCaption.setText(photo.getNote());
            } else if (video != null) {
                mPhotoCaption.setVisibility(video.getNote() != null && video.getNote().length() > 0 ? View.VISIBLE
                        : View.GONE);
                mPhotoCaption.setText(video.getNote());
            }

            if (photo != null) {
                String name = Memories.findNameFromId(Application.get().getDatabaseManager(),
                        photo.getMemoryId());
                // The memory name is hidden when missing or when it equals "Untitled" in any
                // letter case.
                mPhotoMemory.setVisibility(name != null && !name.equalsIgnoreCase("Untitled") ? View.VISIBLE
                        : View.INVISIBLE);
                mPhotoMemory.setText(name);
            } else if (video != null) {
                String name = Memories.findNameFromId(Application.get().getDatabaseManager(),
                        video.getMemoryId());
                mPhotoMemory.setVisibility(name != null && !name.equalsIgnoreCase("Untitled") ? View.VISIBLE
                        : View.INVISIBLE);
                mPhotoMemory.setText(name);
            }

            View like = findViewById(R.id.like_layout);
            like.setVisibility(mLikeCount > 0 ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // handleFinish stores the result and calls finish before the default back handling runs,
        // so the caller always receives the deleted-id lists.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleFinish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Cached dialogs are removed first because onCreateDialog binds the photo selected at creation
     * time. Without this, sharing would reuse the previous page's photo.
     */
    public void onShareClicked(View button) {
        removeDialog(DIALOG_SHARE_PHOTO);
        removeDialog(DIALOG_SHARE_PHOTO_NO_WEEKLY);
        removeDialog(DIALOG_EMAIL_SIZE);
        // Placeholder pages have no file to share, so nothing opens.
        if (handleLocalUrlNotPresent(mListview.getSelectedItemPosition())) {
            return;
        }
        if (mAdapter.isVideo(mListview.getSelectedItemPosition())) {
            showDialog(DIALOG_SHARE_VIDEO);
        } else {
            // Mask 4 uses the list without the weekly-photo option. Other masks need the photo's
            // local file to exist before the share list opens.
            if (mAssociationMask == 4) {
                showDialog(DIALOG_SHARE_PHOTO_NO_WEEKLY);
            } else {
                int position = mListview.getSelectedItemPosition();
                Photos photo = Photos.getPhotoWithId(Application.get().getDatabaseManager(),
                        mIds.get(position));
                if (photo == null || !PhotoDataManager.urlHasFile(photo.getLocalUrl())) {
                    Toast.makeText(this, "Photo not available locally",
                            Toast.LENGTH_SHORT).show();
                } else {
                    showDialog(DIALOG_SHARE_PHOTO);
                }
            }
        }
    }

    /**
     * Updates title, arrows, permissions and share state for the previous page before animating to
     * it. It relies on configureButtons having disabled the left arrow on page 0.
     */
    public void onBackClicked(View button) {
        int page = mCurrentImageIndex - 1;
        changeTitle(page, BACKWARD);
        setArrowStates(page);
        handlePermissions(page);
        handleLocalUrlNotPresent(page);
        mListview.showPrevPhoto();
    }

    /**
     * Forward counterpart of onBackClicked. It relies on the right arrow being disabled on the
     * last page.
     */
    public void onForwardClicked(View button) {
        int page = mCurrentImageIndex + 1;
        changeTitle(page, FORWARD);
        setArrowStates(page);
        handlePermissions(page);
        handleLocalUrlNotPresent(page);
        mListview.showNextPhoto();
    }

    private void setArrowStates(int currentIndex) {
        // Set either/both greyed out.
        if (currentIndex == 0) {
            ((ImageView)findViewById(R.id.left_arrow_button)).setColorFilter(GRAY_OUT);
        } else {
            ((ImageView)findViewById(R.id.left_arrow_button)).setColorFilter(null);
        }

        // Only changes how the arrows look. configureButtons controls whether they are enabled,
        // and both must agree on which page is last.
        if (currentIndex == mAdapter.getCount() - 1) {
            ((ImageView)findViewById(R.id.right_arrow_button)).setColorFilter(GRAY_OUT);
        } else {
            ((ImageView)findViewById(R.id.right_arrow_button)).setColorFilter(null);
        }
    }

    /**
     * When editing is denied, the edit button is hidden and the trash icon greyed, but the trash
     * stays clickable so onTrashClicked can explain why.
     */
    private void handlePermissions(int currentIndex) {
        if (cannotEditCurrentEntry(currentIndex)) {
            findViewById(R.id.editButton).setVisibility(View.INVISIBLE);
            ViewUtil.setImageViewGray((ImageView)findViewById(R.id.trash));
        } else {
            findViewById(R.id.editButton).setVisibility(View.VISIBLE);
            ((ImageView)findViewById(R.id.trash)).setColorFilter(null);
        }
    }

    /**
     * Returns false when there is no adapter, no ids, or the index is out of range, so such pages
     * are treated as editable.
     */
    private boolean cannotEditCurrentEntry(int currentIndex) {
        return mAdapter != null && mIds != null && currentIndex >= 0
                && currentIndex < mIds.size() && !hasPermissionToEdit(currentIndex);
    }

    /**
     * A missing record counts as editable. Otherwise TrackerUtil decides from the current baby and
     * the record.
     */
    private boolean hasPermissionToEdit(int currentIndex) {
        Object media = getMedia(currentIndex);
        if (media != null) {
            return TrackerUtil.hasPermissionToEdit(this, currentBaby, media);
        } else {
            return true;
        }
    }

    /**
     * Picks the table from the adapter's video flag, because photo and video ids are separate and
     * the same number may exist in both.
     */
    private Object getMedia(int currentIndex) {
        if (mAdapter != null) {
            if (mAdapter.isVideo(currentIndex)) {
                return Videos.getVideoWithId(Application.get().getDatabaseManager(),
                        mIds.get(currentIndex));
            } else {
                return Photos.getPhotoWithId(Application.get().getDatabaseManager(),
                        mIds.get(currentIndex));
            }
        }
        return null;
    }

    /**
     * Sets the "n / total" title and sends the page metric, then stores the new page. Example:
     * page 2 of an adapter with 10 items shows "3 / 10".
     */
    private void changeTitle(int page, int measuredDirection) {
        Log.d("MemoryBrowserActivity", "m CurrentImageIndex = " + mCurrentImageIndex);

        // Always shows the edit button. Callers run handlePermissions afterwards to hide it again
        // where editing is not allowed.
        findViewById(R.id.editButton).setVisibility(View.VISIBLE);
        mTitleTextView.setText(page + 1
                + " / " + mListview.getAdapter().getCount());

        if (mPageName != null) {
            Hashtable<String, String> omnitureMap = new Hashtable<String, String>();
            omnitureMap.put("pageName", mPageName + "-" + page);

            // The navigation value is built from mCurrentImageIndex, which still holds the page
            // being left, while pageName uses the new page.
            if (measuredDirection == SWIPE) {
                Application.get().getmBeacon().put("prop20",
                        mPageName + "-" + mCurrentImageIndex + "_bby-nvswipe");
            } else if (measuredDirection == FORWARD) {
                Application.get().getmBeacon().put("prop20",
                        mPageName + "-" + mCurrentImageIndex + "_bby-nav-bartool_next");
            } else if (measuredDirection == BACKWARD) {
                Application.get().getmBeacon().put("prop20",
                        mPageName + "-" + mCurrentImageIndex + "_bby-nav-bartool_prev");
            }

            if (mSuperCenterName != null && mSuperCenterName.length() > 0) {
                omnitureMap.put("prop37", mSuperCenterName);
            }
            // prop38 is sent only when prop37 is also present and non-empty.
            if (mHealthCenterName != null) {
                if (mSuperCenterName != null && mSuperCenterName.length() > 0) {
                    omnitureMap.put("prop38", mHealthCenterName);
                }
            }
            if (!skipPageView) {
                Tracking.getInstance(this).OmnitureTrackingPage(omnitureMap);
            }
        }
        // Cleared on every call, so the skip set by loadRemotePhotos affects only the first title
        // update.
        skipPageView = false;
        mCurrentImageIndex = page;
    }

    /**
     * The permitted path recreates the confirmation dialog so its button label matches the current
     * page's photo or video kind.
     */
    public void onTrashClicked(View button) {
        if (!cannotEditCurrentEntry(mCurrentImageIndex)) {
            removeDialog(SHOW_DELETE_POP_UP);
            showDialog(SHOW_DELETE_POP_UP);
        } else {
            String message = TrackerUtil.getEditAccessDeniedString(this, currentBaby,
                    getMedia(mCurrentImageIndex));
            // The toast is created once and then only has its text replaced, so repeated denied
            // taps never stack.
            if (lastToast == null) {
                lastToast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
            }
            lastToast.setText(message);
            lastToast.show();
        }
    }

    /**
     * Managed dialogs are cached after the first creation, so the delete-everywhere message is
     * refreshed from args each time the dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        super.onPrepareDialog(id, dialog, args);
        if (id == DIALOG_DELETE_ALL_MEDIA) {
            if (args != null && args.containsKey("Message")) {
                ((AlertDialog)dialog).setMessage(args.getString("Message"));
            }
        }
    }

    /**
     * Builds each dialog for the currently selected page. Both a photo and a video are looked up
     * by the same id, and null is returned only when neither exists, which makes showDialog show
     * nothing.
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        int pos = mListview.getSelectedItemPosition();
        Photos photo = Photos
                .getPhotoWithId(Application.get().getDatabaseManager(), mIds.get(pos));
        Videos video = Videos.getVideoWithId(Application.get().getDatabaseManager(), mIds.get(pos));
        if (photo == null && video == null) {
            Log.i("MemoryBrowserActivity",
                    "Tried to get photo with id " + String.valueOf(mIds.get(pos))
                            + " and got no photo back.");
            return null;
        }

        String currentBabyIdString = Settings.singleton(this).getSetting(
                "preference_selected_baby", "1");
        // Shadows the currentBaby field with a fresh read of the selected baby, which the weekly
        // and profile actions modify.
        Babies currentBaby = Babies.findOneBy(Application.get().getDatabaseManager(), null, "_id",
                currentBabyIdString);

        switch (id) {
            case DIALOG_SHARE_PHOTO:
                return createSharePhotoDialog(builder, photo, currentBaby);
            case DIALOG_SHARE_PHOTO_NO_WEEKLY:
                return createSharePhotoNoWeeklyDialog(builder, photo, currentBaby);
            case DIALOG_SHARE_VIDEO:
                return createShareVideoDialog(builder);
            case DIALOG_EMAIL_SIZE:
                return createEmailSizeDialog(builder, photo);
            case SHOW_DELETE_POP_UP:
                builder.setMessage("Are you sure you want to delete?");
                // The confirm label depends on the page's media kind. Confirming goes through
                // confirmTrashClicked and removeMedia.
                builder.setPositiveButton(
                        mAdapter.isVideo(mListview.getSelectedItemPosition()) ? "Delete Video"
                                : "Delete Photo", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                confirmTrashClicked();
                            }
                        });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
                AlertDialog deleteDialog = builder.create();

                return deleteDialog;
            case DIALOG_DELETE_ALL_MEDIA:
                return createDeleteAllMediaDialog(args, builder);
            default:
                break;
        }
        return null;
    }

    /**
     * Confirmation for removing media from every place it is used. The positive button is the
     * Cancel action and the negative button performs the deletion.
     */
    private Dialog createDeleteAllMediaDialog(Bundle args, AlertDialog.Builder builder) {
        builder.setTitle("Confirm Delete");

        if (args != null && args.containsKey("Message")) {
            String photoLocations = args.getString("Message");
            builder.setMessage(photoLocations);
        }
        builder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("Confirm Delete", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Full deletion: record the id, unlink it everywhere, delete it, then remove the
                // mIds entry before deleteAndRefreshAdapter removes the matching adapter item,
                // which keeps positions aligned.
                int currentPosition = mListview.getSelectedItemPosition();
                if (!mAdapter.isVideo(currentPosition)) {
                    Photos photo = Photos.getPhotoWithId(Application.get().getDatabaseManager(),
                            mIds.get(currentPosition));
                    if (photo != null) {
                        mDeletedList.add(photo.getId());
                        mDeletedPhoto.add(photo.getId());
                        removePhotoFromAll(photo);
                        BabyUtils.deletePhoto(photo, 0);
                        mIds.remove(currentPosition);
                        deleteAndRefreshAdapter();
                    }
                } else {
                    Videos video = Videos.getVideoWithId(Application.get().getDatabaseManager(),
                            mIds.get(currentPosition));
                    if (video != null) {
                        mDeletedList.add(video.getId());
                        mDeletedVideo.add(video.getId());
                        removeVideoFromAll(video);
                        BabyUtils.deleteVideo(video, 0);
                        mIds.remove(currentPosition);
                        deleteAndRefreshAdapter();
                    }
                }

            }
        });

        return builder.create();
    }

    /**
     * The chosen size index picks the attachment: 0 small, 1 medium, 2 large, 3 local. Any other
     * index gives null, and launchGmail then attaches the current adapter item instead.
     */
    private Dialog createEmailSizeDialog(AlertDialog.Builder builder, final Photos photo) {
        String[] emailItems = getResources().getStringArray(R.array.share_photo_size);
        Dialog sizeDialog = builder.setTitle("Choose a Size:")
                .setItems(emailItems, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        try {
                            String emailSubject = getResources().getString(
                                    R.string.memory_share_email_subject);
                            String fileName;
                            switch (item) {
                                case 0:
                                    fileName = photo.getSmallUrl();
                                    break;
                                case 1:
                                    fileName = photo.getMediumUrl();
                                    break;
                                case 2:
                                    fileName = photo.getLargeUrl();
                                    break;
                                case 3:
                                    fileName = photo.getLocalUrl();
                                    break;
                                default:
                                    fileName = null;
                            }
                            launchGmail(
                                    "<br /><br /><b>Download Little <span style=\"color:#558ED5\">O</span><span style=\"color:#E46C0A\">n</span><span style=\"color:#77933C\">e</span><span style=\"color:#D99694\">s</span> for Android</b><br /><a href=\"http://play.google.com/store/apps/details?id=com.beltenex.baby\">http://play.google.com/store/apps/details?id=com.beltenex.baby</a>",
                                    emailSubject, "", MemoryBrowserActivity.this, fileName);
                        } catch (Exception e) {
                            // A failure while reading a URL or starting the chooser is only
                            // logged, and the dialog closes without sending.
                            e.printStackTrace();
                        }
                    }
                }).create();
        return sizeDialog;
    }

    /**
     * Builds the full photo share list: e-mail, two chooser-based shares, weekly photo, profile
     * photo and save to gallery. Each action except the last sends its own analytics event.
     */
    private Dialog createSharePhotoDialog(AlertDialog.Builder builder, final Photos photo,
            final Babies currentBaby) {
        Dialog shareDialog = builder
                .setTitle(R.string.share)
                .setItems(getResources().getStringArray(R.array.share_photo_array),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                switch (item) {
                                    case 0:
                                        // Email
                                        Application
                                                .get()
                                                .getmBeacon()
                                                .put("prop20", "tracking.example/app-bby-book/bbybookshare_bby-share_email");
                                        Hashtable<String, String> omnitureMap = new Hashtable<String, String>();
                                        omnitureMap.put("pageName", "tracking.example/app-bby-book/email");
                                        if (mSuperCenterName != null) {
                                            omnitureMap.put("prop37", mSuperCenterName);
                                        }
                                        Tracking.getInstance(MemoryBrowserActivity.this)
                                                .OmnitureTrackingPage(omnitureMap);
                                        // Opens the size chooser. onShareClicked removed the
                                        // cached size dialog earlier, so it is rebuilt for this
                                        // photo.
                                        showDialog(DIALOG_EMAIL_SIZE);
                                    break;

                                    case 1:
                                        // Facebook
                                        Hashtable<String, String> omnitureMap2 = new Hashtable<String, String>();
                                        omnitureMap2.put(
                                                "prop20",
                                                "tracking.example/app-bby-book/bbybookshare_bby-share_fb");
                                        Tracking.getInstance(MemoryBrowserActivity.this)
                                                .OmnitureTrackingAdHoc(omnitureMap2);
                                        showShare();
                                    break;

                                    case 2:
                                        Hashtable<String, String> omnitureMap3 = new Hashtable<String, String>();
                                        omnitureMap3.put("prop20",
                                                "tracking.example/app-bby-book/bbybookshare_bby-share_instgm");
                                        Tracking.getInstance(MemoryBrowserActivity.this)
                                                .OmnitureTrackingAdHoc(omnitureMap3);
                                        onInstagramClicked(1, photo.getLocalUrl());
                                    break;

                                    case 3:
                                        // Weekly Selection
                                        Hashtable<String, String> omnitureMap4 = new Hashtable<String, String>();
                                        omnitureMap4.put("prop20", mPageName + "_"
                                                + mListview.getSelectedItemPosition() + "_wkpht");
                                        Tracking.getInstance(MemoryBrowserActivity.this)
                                                .OmnitureTrackingAdHoc(omnitureMap4);
                                        // The current week from the birth date is cast to int,
                                        // which drops the fraction: a value of 12.7 is stored as
                                        // week 12. A missing entry for that baby and week is
                                        // created.
                                        double currentWeek = DateUtil.getCurrentWeek(currentBaby
                                                .getDob());
                        WatchMeGrow wmg = WatchMeGrow.findOneByWeekIdAndBabyId(Application
                                .get().getDatabaseManager(), (int)currentWeek, (int)currentBaby
                                                .getId());
                        if (wmg == null) {
                            wmg = new WatchMeGrow(Application.get().getDatabaseManager());
                            wmg.setBabyId((int)currentBaby.getId());
                            wmg.setWeekId((int)currentWeek);
                        }
                        // Links the photo to the week by both id and guid and marks the row dirty
                        // so the sync uploads it.
                        wmg.setPhotoId((int)photo.getId());
                        wmg.setPhotoGuid(photo.getGuid());
                        wmg.setDirty(1);
                        wmg.save();
                        break;

                    case 4:
                        // Profile Selection
                        Hashtable<String, String> omnitureMap5 = new Hashtable<String, String>();
                        omnitureMap5.put("prop20", mPageName + "_"
                                + mListview.getSelectedItemPosition() + "_pfpht");
                        Tracking.getInstance(MemoryBrowserActivity.this).OmnitureTrackingAdHoc(
                                omnitureMap5);

                        // Makes this photo the baby's profile picture, marked dirty so the change
                        // is synced.
                        currentBaby.setPhotoId((int)photo.getId());
                        currentBaby.setPhotoGuid(photo.getGuid());
                        currentBaby.setDirty(1);
                        currentBaby.save();
                        break;
                    case 5:
                        // Save to Gallery
                        new SavePhotoToGalleryTask(MemoryBrowserActivity.this,
                                new SavePhotoToGalleryTask.OnResult() {
                                    @Override
                                    public void onResult(boolean isSuccess) {
                                        String message = isSuccess ? "Saved photo"
                                                : "Unable to save photo...";
                                        Toast.makeText(MemoryBrowserActivity.this,
                                                message,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                })
                                .execute(photo);
                        break;
                    default:
                        break;
                }
            }
                        }).create();
        return shareDialog;
    }

    /**
     * Same actions as createSharePhotoDialog without the weekly-photo and gallery entries, so the
     * profile action sits at index 3 to match the shorter array.
     */
    private Dialog createSharePhotoNoWeeklyDialog(AlertDialog.Builder builder, final Photos photo,
            final Babies currentBaby) {
        Dialog shareDialog = builder
                .setTitle(R.string.share)
                .setItems(getResources().getStringArray(R.array.share_memory_no_weekly_array),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                switch (item) {
                                    case 0:
                                        // Email
                                        Application
                                                .get()
                                                .getmBeacon()
                                                .put("prop20", "tracking.example/app-bby-book/bbybookshare_bby-share_email");
                                        Hashtable<String, String> omnitureMap = new Hashtable<String, String>();
                                        omnitureMap.put("pageName", "tracking.example/app-bby-book/email");
                                        if (mSuperCenterName != null) {
                                            omnitureMap.put("prop37", mSuperCenterName);
                                        }
                                        Tracking.getInstance(MemoryBrowserActivity.this)
                                                .OmnitureTrackingPage(omnitureMap);
                                        showDialog(DIALOG_EMAIL_SIZE);
                                    break;

                                    case 1:
                                        // Facebook
                                        Hashtable<String, String> omnitureMap2 = new Hashtable<String, String>();
                                        omnitureMap2.put(
                                                "prop20",
                                                "tracking.example/app-bby-book/bbybookshare_bby-share_fb");
                                        Tracking.getInstance(MemoryBrowserActivity.this)
                                                .OmnitureTrackingAdHoc(omnitureMap2);
                                        showShare();
                                    break;

                                    case 2:
                                        Hashtable<String, String> omnitureMap3 = new Hashtable<String, String>();
                                        omnitureMap3.put("prop20",
                                                "tracking.example/app-bby-book/bbybookshare_bby-share_instgm");
                                        Tracking.getInstance(MemoryBrowserActivity.this)
                                                .OmnitureTrackingAdHoc(omnitureMap3);
                                        onInstagramClicked(1, photo.getLocalUrl());
                                    break;

                                    case 3:
                                        // Profile Selection
                                        Hashtable<String, String> omnitureMap5 = new Hashtable<String, String>();
                                        omnitureMap5.put("prop20", mPageName + "_"
                                                + mListview.getSelectedItemPosition() + "_pfpht");
                                        Tracking.getInstance(MemoryBrowserActivity.this)
                                                .OmnitureTrackingAdHoc(omnitureMap5);

                                        currentBaby.setPhotoId((int)photo.getId());
                                        currentBaby.setPhotoGuid(photo.getGuid());
                                        currentBaby.setDirty(1);
                                        currentBaby.save();
                                        break;

                                    default:
                                        break;
                                }
                            }
                        }).create();
        return shareDialog;
    }

    /**
     * Video share list: e-mail, chooser share, and a third entry that passes the adapter path of
     * the current video.
     */
    private Dialog createShareVideoDialog(AlertDialog.Builder builder) {
        Dialog shareVideoDialog = builder
                .setTitle(R.string.share_title)
                .setItems(getResources().getStringArray(R.array.share_video_array),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                switch (item) {
                                    case 0:
                                        // Email
                                        String emailSubject = getResources().getString(
                                                R.string.memory_share_email_video_subject);
                                        // A null path makes launchGmail attach the current adapter
                                        // item, which for a video is its local URL.
                                        launchGmail(
                                                "<br /><br /><b>Download Little <span style=\"color:#558ED5\">O</span><span style=\"color:#E46C0A\">n</span><span style=\"color:#77933C\">e</span><span style=\"color:#D99694\">s</span> for Android</b><br /><a href=\"http://play.google.com/store/apps/details?id=com.beltenex.baby\">http://play.google.com/store/apps/details?id=com.beltenex.baby</a>",
                                                emailSubject, "", MemoryBrowserActivity.this, null);
                                        break;

                                    case 1:
                                        // Facebook
                                        showShare();
                                        break;

                                    case 2:
                                        String path = (String)mAdapter.getItem(mListview
                                                .getSelectedItemPosition());
                                        onInstagramClicked(2, path);
                                        break;

                                    default:
                                        break;
                                }
                            }
                        }).create();
        return shareVideoDialog;
    }

    public void onInstagramClicked(int type, String photo) {
        showShare();
    }

    /**
     * Expects the caller to have already removed the mIds entry. It closes the screen when nothing
     * but the end page remains, and otherwise reselects a page in range.
     */
    private void deleteAndRefreshAdapter() {
        int currentIndex = mListview.getSelectedItemPosition();
        mAdapter.deleteItem(mListview.getSelectedItemPosition());

        if (mAdapter.getCount() == 0
                || (mAdapter.getCount() == 1 && ((String)mAdapter.getItem(0)).endsWith("end"))) {
            handleFinish();
        } else {
            // Stepping back keeps the selection valid after deleting the last item. Example: 5
            // items, index 4 deleted, count becomes 4, so index 3 is selected.
            if (currentIndex == mAdapter.getCount()) {
                currentIndex--;
            }
            mListview.setSelection(currentIndex);
            changeTitle(currentIndex, 0);
            setArrowStates(currentIndex);
            handlePermissions(currentIndex);
            handleLocalUrlNotPresent(currentIndex);
        }
    }

    /**
     * Each setResult call stores the same launching intent with one more extra added, so the final
     * result carries the baby id plus all three deleted-id lists, along with the original launch
     * extras.
     */
    private void handleFinish() {
        Babies baby = BabyDataManager.getCurrentBaby(this);
        if (baby != null) {
            this.setResult(RESULT_OK,
                    getIntent().putExtra("current_baby_deleted_media", baby.getId()));
        }
        this.setResult(RESULT_OK, getIntent().putExtra("DeletedImages", mDeletedList));
        this.setResult(RESULT_OK, getIntent().putExtra("DeletedPhoto", mDeletedPhoto));
        this.setResult(RESULT_OK, getIntent().putExtra("DeletedVideo", mDeletedVideo));
        finish();
    }

    /**
     * Unlinks the photo from favorites, words, weekly photos and notes, then clears bits 0x1,
     * 0x10, 0x20, 0x4, 0x80 and 0x40 while keeping any others. Example: mask 0x135 becomes 0x100.
     * It also drops the memory link and saves the row marked dirty.
     */
    private void removePhotoFromAll(Photos photo) {
        if (photo != null) {
            removePhotoFromFavorites(photo);
            removePhotoFromWords(photo);
            removePhotoFromWatchMeGrow(photo);
            removePhotosFromNotes(photo);
            photo
                    .setAssociationMask(photo.getAssociationMask()
                            & ~1
                            & ~0x10
                            & ~0x20
                            & ~4
                            & ~0x80
                            & ~0x40);
            photo.setDirty(1);
            photo.setMemoryId(0);
            photo.setMemoryGuid(null);
            photo.save();
        }
    }

    /**
     * Clears only bits 0x20, 0x10 and 0x80 (mask 0x31 becomes 0x01) and drops the memory link. It
     * then deletes with mask 1, and again with 16 for each linked favorite and 32 for each linked
     * word, unlinking those rows.
     */
    private void removeVideoFromAll(Videos video) {
        video.setAssociationMask(video.getAssociationMask()
                & ~0x20
                & ~0x10
                & ~0x80);

        // Holds the video's own id and is used for the favorites and words lookups below.
        int photoId = (int)video.getId();

        video.setMemoryId(0);
        video.setMemoryGuid(null);
        video.setDirty(1);
        video.save();

        BabyUtils.deleteVideo(video, 1);

        List<Favorites> addedPhotos = Favorites.findManyByVideoId(Application.get()
                .getDatabaseManager(), photoId);
        for (Favorites photo : addedPhotos) {
            BabyUtils.deleteVideo(video, 16);

            photo.setVideoId(0);
            photo.setVideoGuid(null);
            photo.setDirty(1);
            photo.save();
        }

        List<Words> words = Words.findManyByVideoId(Application.get().getDatabaseManager(), photoId);
        for (Words word : words) {
            BabyUtils.deleteVideo(video, 32);

            word.setVideoId(0);
            word.setVideoGuid(null);
            word.setDirty(1);
            word.save();
        }
    }

    private void showShare() {
        // The id and media type are captured when the chooser opens, so the payload still
        // describes this page even if the user pages on before choosing a target.
        final int selectedPhotoId = mIds.get(mListview.getSelectedItemPosition());

        final int mediaType = getMediaType();
        ShareActionProviderHelper.ShareDelegate delegate = new ShareActionProviderHelper.ShareDelegate() {
            @Override
            public void modifyLaunchIntent(Activity activity, Intent chooserIntent) {
                ShareActionProviderHelper.modifyPayloadForPhotoOrVideo(chooserIntent, mediaType, (long)selectedPhotoId);
            }

            @Override
            public Drawable modifyIcon(ResolveInfo activity) {
                return null;
            }

            @Override
            public String modifyText(ResolveInfo activity) {
                return ShareActionProviderHelper.disambiguateTwitter(activity);
            }

            @Override
            public void modifyActivityList(List<ResolveInfo> activityList) {
            }

            @Override
            public void onIntentFinalized(Intent payload) {
                ShareActionProviderHelper.sendShareBabyBookMetrics(
                        MemoryBrowserActivity.this,
                        payload);
            }
        };

        // Type 1 opens the photo chooser and type 2 the video chooser.
        if (mediaType == 1) {
            ShareActionProviderHelper.showShareDialogForPhoto(this,
                    delegate);
        } else if (mediaType == 2) {
            ShareActionProviderHelper.showShareDialogForVideo(this,
                    delegate);
        }
    }

    // 2 for video, 1 for photo
    private int getMediaType() {
        if (mAdapter.isVideo(mListview.getSelectedItemPosition())) {
            return 2;
        } else {
            return 1;
        }
    }

    /**
     * Sends an HTML e-mail through the system chooser. The recipient array holds the single given
     * address, the body is converted from HTML, and the attachment is a file URI built from the
     * path.
     */
    public void launchGmail(String bodyTxt, String subject, String email, Context ourContext,
            String path) {
        android.content.Intent emailIntent = new android.content.Intent(
                android.content.Intent.ACTION_SEND);
        emailIntent.setType("text/html");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {
            email
        });
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(bodyTxt));
        // With no explicit path, the current adapter item is attached, so callers can pass null to
        // send the displayed media.
        if (path == null)
            path = (String)mAdapter.getItem(mListview.getSelectedItemPosition());

        Uri myUri = Uri.fromFile(new File(path));
        emailIntent.putExtra(Intent.EXTRA_STREAM, myUri);
        ourContext.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Tapping a normal page toggles the overlay. Tapping the end page forwards the click to
        // the ad view only when it is the last position.
        boolean isEnd = ((String)parent.getItemAtPosition(position)).endsWith("end");
        if (!isEnd) {
            toggleChrome();
        } else if (mAdapter.getAdView() != null && position == mAdapter.getCount() - 1) {
            mAdapter.getAdView().performClick();
        }
    }

    /**
     * Returns to the first page, refreshes the title, arrows, permissions and share state for it,
     * and shows the overlay again.
     */
    public void onStartOverClicked(View view) {
        mListview.setSelection(0);
        changeTitle(0, 0);
        setArrowStates(0);
        handlePermissions(0);
        handleLocalUrlNotPresent(0);
        showOrHideInfo(true);
    }

    /**
     * An empty item marks a placeholder created from a null URL. The share icon is greyed, and the
     * true result makes onShareClicked stop.
     */
    private boolean handleLocalUrlNotPresent(int position) {
        boolean isPhotoPlaceHolder = mAdapter != null
                && mAdapter.getItem(position) instanceof String
                && ((String)mAdapter.getItem(position)).isEmpty();
        if (isPhotoPlaceHolder) {
            ViewUtil.setImageViewGray((ImageView)findViewById(R.id.share));
        } else {
            ((ImageView)findViewById(R.id.share)).setColorFilter(null);
        }
        return isPhotoPlaceHolder;
    }

    /**
     * Collects the media id, type, thumbnail URI and memory id for the editor. A missing row is
     * logged and nothing opens.
     */
    public void onEditClicked(View view) {
        int position = mListview.getSelectedItemPosition();

        Long ID;
        int MEDIA_TYPE;
        Uri localPhotoUri;
        int memoryId;
        String subheader;
        if (!mAdapter.isVideo(position)) {
            ID = mIds.get(position).longValue();
            Photos photo = Photos.getPhotoWithId(Application.get().getDatabaseManager(),
                    ID.intValue());
            if (photo == null) {
                Log.i("MemoryBrowserActivity",
                        "Tried to get photo with id " + ID.intValue() + " and got no photo back.");
                return;
            }
            MEDIA_TYPE = 1;
            localPhotoUri = Uri.parse(photo.getThumbnailLocalUrl());
            memoryId = photo.getMemoryId();
            subheader = "Edit Photo";

        } else {
            ID = mIds.get(position).longValue();
            Videos video = Videos.getVideoWithId(Application.get().getDatabaseManager(),
                    ID.intValue());
            if (video == null) {
                Log.i("MemoryBrowserActivity",
                        "Tried to get video with id " + ID.intValue()
                                + " and got no video back.");
                return;
            }
            MEDIA_TYPE = 2;
            localPhotoUri = Uri.parse(video.getThumbnailLocalUrl());
            memoryId = video.getMemoryId();
            subheader = "Edit Video";
        }

        Application.get().getmBeacon()
                .put("prop20", "tracking.example/app-bby-book/bbybookgrid/memory-" + position + "_edit");
        Intent i = new Intent(this, NewMediaActivity.class);
        i.putExtra("com.beltenex.baby.EXTRA_PHOTO_URI", localPhotoUri);
        i.putExtra("com.beltenex.baby.EXTRA_PHOTO_TYPE", "Edit");
        i.putExtra("com.beltenex.baby.EXTRA_MEMORY_ID", memoryId);
        i.putExtra("com.beltenex.baby.EXTRA_MEDIA_TYPE", MEDIA_TYPE);
        i.putExtra("com.beltenex.baby.ID", ID);
        i.putExtra("header", "Edit");
        i.putExtra("subheader", subheader);
        i.putExtra("com.beltenex.baby.ASSOCIATION_MASK", mAssociationMask);
        // Request code 1021 is matched in onActivityResult to apply deletions made in the editor.
        startActivityForResult(i, 1021);
    }

    /**
     * Only paths ending in mp4 or 3gp are played. An external viewer is tried first, and the
     * in-app player is used when no app can handle the intent.
     */
    public void onPlayClicked(View view) {
        String path = (String)mAdapter.getItem(mListview.getSelectedItemPosition());
        if (path.endsWith("mp4") || path.endsWith("3gp")) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(path));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(this, VideoPlayerActivity.class)
                        .putExtra("videourl", path)
                        .putExtra("com.beltenex.baby.settings.SHOULD_PAUSE_VIDEO", true));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When the editor reports a deletion, the current page's media is removed through
        // removeMedia. The info panel is then refreshed for the page now shown, whether or not
        // anything was deleted.
        if (requestCode == 1021 && resultCode == RESULT_OK) {
            if (data != null) {
                boolean isDeleted = data.getBooleanExtra("IsDeleted", false);
                if (isDeleted) {
                    removeMedia();
                }
            }
            updateBrowserUI(mCurrentImageIndex);
            mListview.invalidate();
        }
    }

    /**
     * The like layout appears only when showing and the count is positive. Header, info and footer
     * all follow the show flag.
     */
    public void showOrHideInfo(boolean show) {
        boolean shouldShowLike = show && mLikeCount > 0;

        findViewById(R.id.like_layout).setVisibility(shouldShowLike ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.header).setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.info_layout).setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.footer_layout).setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    public void toggleChrome() {
        View header = findViewById(R.id.header);
        // Uses the header's visibility as the overlay state, so toggling flips header, info and
        // footer together.
        boolean show = header.getVisibility() != View.VISIBLE;
        showOrHideInfo(show);
    }

    /**
     * On the end page only the header stays visible. Passing false hides the button but leaves the
     * overlay as it is.
     */
    public void showOrHideStartOver(boolean show) {
        findViewById(R.id.start_over_button).setVisibility(show ? View.VISIBLE : View.GONE);

        if (show) {
            findViewById(R.id.like_layout).setVisibility(View.INVISIBLE);
            findViewById(R.id.header).setVisibility(View.VISIBLE);
            findViewById(R.id.info_layout).setVisibility(View.INVISIBLE);
            findViewById(R.id.footer_layout).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // All touches are consumed until configure has created the adapter and list.
        if (mAdapter == null || mListview == null) {
            return true;
        }

        // When the item is a string other than "end", touches cancel the auto-hide timer and then
        // pass through normally.
        boolean isPhotoPlaceHolder = mAdapter.getItem(mListview.getSelectedItemPosition()) instanceof String
                && !((String)mAdapter.getItem(mListview.getSelectedItemPosition())).equalsIgnoreCase("end");
        if (isPhotoPlaceHolder) {
            mListview.removeCallbacks(mHideRunnable);
        } else {
            // With an ad view present, the overlay is hidden and touches inside a rectangle at the
            // list's top-left corner, sized like the ad view, are checked for taps.
            if (mAdapter.getAdView() == null) {
                return super.dispatchTouchEvent(ev);
            }
            mListview.removeCallbacks(mHideRunnable);
            showOrHideInfo(false);

            final int action = ev.getAction();
            final float x = ev.getRawX();
            final float y = ev.getRawY();

            final int[] viewOnScreenXY = new int[2];
            mListview.getLocationOnScreen(viewOnScreenXY);
            Rect rect = new Rect(viewOnScreenXY[0], viewOnScreenXY[1], viewOnScreenXY[0]
                    + mAdapter.getAdView().getWidth(),
                    viewOnScreenXY[1]
                            + mAdapter.getAdView().getHeight());

            if (rect.contains((int)x, (int)y)) {
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        mLastMotionX = x;
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        // A short tap without horizontal movement counts as a click on the ad
                        if (Math.abs(mLastMotionX - x) < 10f
                                && ev.getEventTime() - ev.getDownTime() < 200) {
                            int[] adViewScreenXY = new int[2];
                            mAdapter.getAdView().getLocationOnScreen(adViewScreenXY);
                            Rect adRect = new Rect(adViewScreenXY[0], adViewScreenXY[1],
                                    adViewScreenXY[0] + mAdapter.getAdView().getWidth(),
                                    adViewScreenXY[1]
                                            + mAdapter.getAdView().getHeight());

                            // A tap is forwarded as an item click only if it also falls within the
                            // ad view's own screen bounds. A tap outside is consumed.
                            if (adRect.contains((int)x, (int)y)) {
                                mListview.performItemClick(mAdapter.getAdView(),
                                        mListview.getSelectedItemPosition(),
                                        mListview.getSelectedItemId());
                                return super.dispatchTouchEvent(ev);
                            } else {
                                return true;
                            }

                        }
                        // A release or cancel that moved at least 10 px or lasted 200 ms or more
                        // is not delivered to the views.
                        return false;
                }
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    /**
     * Builds a list of the collections named in the mask, each followed by ", ". Example: mask
     * 0x15 gives "BabyBook, Favorites, Watch Me Grow, ". Bits 0x40 and 0x80 add no name.
     */
    private String getMessageFromAssociationMask(int assocMask) {
        String msg = "";

        if ((assocMask & 1) == 1) {
            msg += "BabyBook, ";
        }
        if ((assocMask & 0x10) == 0x10) {
            msg += "Favorites, ";
        }
        if ((assocMask & 4) == 4) {
            msg += "Watch Me Grow, ";
        }
        if ((assocMask & 0x20) == 0x20) {
            msg += "Words, ";
        }

        return msg;
    }

    private String getPhotoLocations(int assocMask) {
        // Relies on the trailing ", " from the list, giving "...Favorites, and will be deleted
        // everywhere.". An empty list reads "used in: and will...".
        String msg = "This Photo is used in: " + getMessageFromAssociationMask(assocMask)
                + "and will be deleted everywhere.";
        return msg;
    }

    private String getVideoLocations(int assocMask) {
        // Adds its own leading space, so the text after the list reads ",  and will be deleted
        // everywhere.".
        String msg = "This Video is used in: " + getMessageFromAssociationMask(assocMask)
                + " and will be deleted everywhere.";
        return msg;
    }

    /**
     * Removes the photo only from the collection given by the browser's own mask and returns
     * whether the page should leave the pager. Mask 64 defers to removePhotoOrConfirmIfMultiple. A
     * mask not listed changes nothing and returns true.
     */
    private boolean removePhotoAssociation(int pos, Photos photo) {
        switch (mAssociationMask) {
            case 4:
                removePhotoFromWatchMeGrow(photo);
                BabyUtils.deletePhoto(photo, mAssociationMask);
            break;

            // Mask 1 detaches the photo from its memory, saves that change, then deletes it with
            // mask 1.
            case 1:
                photo.setMemoryGuid(null);
                photo.setMemoryId(0);
                photo.setDirty(1);
                photo.save();
                BabyUtils.deletePhoto(photo, 1);
            break;

            case 16:
                removePhotoFromFavorites(photo);
                BabyUtils.deletePhoto(photo, mAssociationMask);
            break;

            case 32:
                removePhotoFromWords(photo);
                BabyUtils.deletePhoto(photo, mAssociationMask);
            break;

            case 64:
                return removePhotoOrConfirmIfMultiple(pos, photo);
        }

        return true;
    }

    /**
     * Video counterpart of removePhotoAssociation. The selected baby id is read as a string for
     * the favorites and words lookups, and a mask not listed, including 4, returns true with no
     * database change.
     */
    private boolean removeVideoAssociation(int pos, Videos video) {
        String currentBabyIdString = Settings.singleton(getApplicationContext()).getSetting(
                "preference_selected_baby", "1");

        switch (mAssociationMask) {
            case 1:
                video.setMemoryId(0);
                video.setMemoryGuid(null);
                video.setDirty(1);
                video.save();

                BabyUtils.deleteVideo(video, 1);
            break;

            case 16:
                removeVideoFromFavorites(pos, video, currentBabyIdString);
            break;

            case 32:
                removeVideoFromWords(pos, video, currentBabyIdString);
            break;

            case 64:
                // The true argument is kept as the result for single-bit masks 1 and 4, which have
                // no branch below.
                return removeVideoOrConfirmIfMultiple(pos, video, true);
        }

        return true;
    }

    /**
     * Single-bit masks unlink the video from that one collection and delete it with its own mask.
     * A mask with several bits asks the user to confirm deletion everywhere. Example: mask 0x30
     * leads to the confirmation dialog.
     */
    private boolean removeVideoOrConfirmIfMultiple(int pos, Videos video, boolean doneDeleting) {
        if (video != null) {
            int assocMask = video.getAssociationMask();
            boolean validMask = assocMask == 1
                    || assocMask == 16
                    || assocMask == 4
                    || assocMask == 32
                    || assocMask == 128;
            if (validMask) {
                if (assocMask == 16) {
                    List<Favorites> addedPhotos = Favorites.findManyByVideoId(Application.get()
                            .getDatabaseManager(), (int)video.getId());
                    for (Favorites photo : addedPhotos) {
                        photo.setVideoId(0);
                        photo.setVideoGuid(null);
                        photo.setDirty(1);
                        photo.save();
                    }
                    doneDeleting = true;
                } else if (assocMask == 32) {
                    List<Words> wordsWithCurrentPhoto = Words.findManyByVideoId(Application.get()
                            .getDatabaseManager(), (int)video.getId());
                    for (Words word : wordsWithCurrentPhoto) {
                        word.setVideoId(0);
                        word.setVideoGuid(null);
                        word.setDirty(1);
                        word.save();
                    }
                    doneDeleting = true;
                } else if (assocMask == 128) {
                    List<NotesAttachments> addedVideos = NotesAttachments.findManyByAttachmentId(
                            Application.get().getDatabaseManager(), (int)video.getId());
                    for (NotesAttachments note : addedVideos) {
                        note.setIsDeleted(1);
                        note.setDirty(1);
                        note.save();
                    }
                    doneDeleting = true;
                }

                BabyUtils.deleteVideo(video, video.getAssociationMask());
            } else {
                String photoLocations = getVideoLocations(assocMask);

                if (!"".equalsIgnoreCase("") && "".indexOf(",") == "".lastIndexOf(",")) {
                    removeVideoFromAll(video);
                    mDeletedList.add(video.getId());
                    mDeletedVideo.add(video.getId());
                    BabyUtils.deleteVideo(video, 0);
                    mIds.remove(pos);
                    deleteAndRefreshAdapter();
                    doneDeleting = true;
                } else {
                    doneDeleting = false;
                    // Returns false so the page stays until the user confirms in the
                    // delete-everywhere dialog, whose message lists the video's collections.
                    Bundle bundle = new Bundle();
                    bundle.putString("Message", getVideoLocations(assocMask));
                    showDialog(DIALOG_DELETE_ALL_MEDIA, bundle);
                }
            }
        }
        return doneDeleting;
    }

    /**
     * Photo counterpart of removeVideoOrConfirmIfMultiple. A single-bit mask unlinks the photo
     * from that collection and deletes it with its own mask. Any other mask, for example 0x11,
     * shows the confirmation dialog and returns false.
     */
    private boolean removePhotoOrConfirmIfMultiple(int pos, Photos photo) {
        boolean doneDeleting = false;
        if (photo != null) {
            int assocMask = photo.getAssociationMask();
            boolean validMask = assocMask == 1
                    || assocMask == 16
                    || assocMask == 4
                    || assocMask == 32
                    || assocMask == 128;
            if (validMask) {
                if (assocMask == 4) {
                    removePhotoFromWatchMeGrow(photo);
                    doneDeleting = true;
                } else if (assocMask == 16) {
                    removePhotoFromFavorites(photo);
                    doneDeleting = true;
                } else if (assocMask == 32) {
                    removePhotoFromWords(photo);
                    doneDeleting = true;
                } else if (assocMask == 128) {
                    removePhotosFromNotes(photo);
                    doneDeleting = true;
                } else if (assocMask == 1) {
                    // Mask 1 only clears the memory link on the object before deletePhoto receives
                    // it.
                    photo.setMemoryId(0);
                    photo.setMemoryGuid(null);
                    doneDeleting = true;
                }

                BabyUtils.deletePhoto(photo, photo.getAssociationMask());
            } else {
                String photoLocations = getPhotoLocations(assocMask);

                if (!"".equalsIgnoreCase("") && "".indexOf(",") == "".lastIndexOf(",")) {
                    removePhotoFromAll(photo);
                    mDeletedList.add(photo.getId());
                    mDeletedPhoto.add(photo.getId());
                    mIds.remove(pos);
                    BabyUtils.deletePhoto(photo, 0);
                    deleteAndRefreshAdapter();
                    doneDeleting = true;
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString("Message", photoLocations);
                    showDialog(DIALOG_DELETE_ALL_MEDIA, bundle);
                }
            }
        }
        return doneDeleting;
    }

    /**
     * Note attachments are soft-deleted by flag and marked dirty for sync, not removed.
     */
    private void removePhotosFromNotes(Photos photo) {
        List<NotesAttachments> attachmentsWithCurrentPhoto = NotesAttachments
                .findManyByAttachmentId(Application.get().getDatabaseManager(), (int)photo.getId());
        for (NotesAttachments note : attachmentsWithCurrentPhoto) {
            note.setIsDeleted(1);
            note.setDirty(1);
            note.save();
        }
    }

    /**
     * Clears the photo link on every word that references it, by both id and guid, and marks each
     * row dirty.
     */
    private void removePhotoFromWords(Photos photo) {
        List<Words> wordsWithCurrentPhoto = Words.findManyByPhotoId(Application.get()
                .getDatabaseManager(), (int)photo.getId());
        for (Words word : wordsWithCurrentPhoto) {
            word.setPhotoId(0);
            word.setPhotoGuid(null);
            word.setDirty(1);
            word.save();
        }
    }

    /**
     * When one or no words reference the video, it is deleted for the browser's mask. When several
     * do, it is not deleted. In every case the Words entry found from the id at pos and the
     * numeric baby id is unlinked.
     */
    private void removeVideoFromWords(int pos, Videos video, String currentBabyIdString) {
        int videoId = (int)video.getId();
        List<Words> videosFromWords = new ArrayList<Words>();
        videosFromWords = Words.findManyByVideoId(Application.get().getDatabaseManager(), videoId);
        if (videosFromWords.size() == 0) {
            BabyUtils.deleteVideo(video, mAssociationMask);
            Log.w(TAG, "Trying to delete photo with word association that does not exist.");
        } else if (videosFromWords.size() == 1) {
            BabyUtils.deleteVideo(video, mAssociationMask);
            Words word = Words.findEntryById(Application.get().getDatabaseManager(), mIds.get(pos),
                    Integer.parseInt(currentBabyIdString));
            if (word != null) {
                word.setVideoId(0);
                word.setVideoGuid(null);
                word.setDirty(1);
                word.save();
            }
        } else {
            Words word = Words.findEntryById(Application.get().getDatabaseManager(), mIds.get(pos),
                    Integer.parseInt(currentBabyIdString));
            if (word != null) {
                word.setVideoId(0);
                word.setVideoGuid(null);
                word.setDirty(1);
                word.save();
            }
        }
    }

    /**
     * Clears the photo link on every favorite that references it and marks each row dirty so the
     * sync picks it up.
     */
    private void removePhotoFromFavorites(Photos photo) {
        List<Favorites> addedPhotos = Favorites.findManyByPhotoId(Application.get()
                .getDatabaseManager(), (int)photo.getId());
        for (Favorites fav : addedPhotos) {
            fav.setPhotoId(0);
            fav.setPhotoGuid(null);
            fav.setDirty(1);
            fav.save();
        }
    }

    /**
     * Same pattern as removeVideoFromWords: it deletes for the browser's mask when zero or one
     * favorites reference the video, and unlinks the entry matched by the id at pos and the baby
     * id.
     */
    private void removeVideoFromFavorites(int pos, Videos video, String currentBabyIdString) {
        int videoId = (int)video.getId();
        List<Favorites> addedVideos = Favorites.findManyByVideoId(
                Application.get().getDatabaseManager(), videoId);
        if (addedVideos.size() == 0) {
            BabyUtils.deleteVideo(video, mAssociationMask);
            Log.w(TAG, "Trying to delete photo with favorite association that does not exist.");
        } else if (addedVideos.size() == 1) {
            BabyUtils.deleteVideo(video, mAssociationMask);
            Favorites fav = Favorites.findEntryById(Application.get().getDatabaseManager(),
                    mIds.get(pos),
                    Integer.parseInt(currentBabyIdString));
            if (fav != null) {
                fav.setVideoId(0);
                fav.setVideoGuid(null);
                fav.setDirty(1);
                fav.save();
            }
        } else {
            Favorites fav = Favorites.findEntryById(Application.get().getDatabaseManager(),
                    mIds.get(pos),
                    Integer.parseInt(currentBabyIdString));
            if (fav != null) {
                fav.setVideoId(0);
                fav.setVideoGuid(null);
                fav.setDirty(1);
                fav.save();
            }
        }
    }

    /**
     * Weekly entries lose their photo link and are also flagged deleted, unlike favorites and
     * words, which only lose the link.
     */
    private void removePhotoFromWatchMeGrow(Photos photo) {
        List<WatchMeGrow> addedPhotos = WatchMeGrow.findManyByPhotoId(Application.get()
                .getDatabaseManager(), (int)photo.getId());
        for (WatchMeGrow wmg : addedPhotos) {
            wmg.setPhotoId(0);
            wmg.setPhotoGuid(null);
            wmg.setIsDeleted(1);
            wmg.setDirty(1);
            wmg.save();
        }
    }

    /**
     * Removes the selected page's media for the browser's mask. When the helper says the page
     * should go, the ids are recorded and the mIds entry removed before the adapter item, then the
     * screen closes or a page in range is selected.
     */
    private void removeMedia() {
        // Read before any list changes, so it still indexes the record being removed.
        int pos = mListview.getSelectedItemPosition();

        boolean shouldDeleteView = false;
        if (!mAdapter.isVideo(pos)) {
            Photos photo = Photos.getPhotoWithId(Application.get().getDatabaseManager(),
                    mIds.get(pos));
            if (photo == null) {
                Log.i("MemoryBrowserActivity",
                        "Tried to get photo with id " + String.valueOf(mIds.get(pos))
                                + " and got no photo back.");
                // A missing record is only logged, so nothing changes on screen.
                return;
            }

            shouldDeleteView = removePhotoAssociation(pos, photo);

            if (shouldDeleteView) {
                mDeletedList.add(mIds.get(pos).longValue());
                mDeletedPhoto.add(mIds.get(pos).longValue());
                mIds.remove(pos);
            }
        } else {
            Videos video = Videos.getVideoWithId(Application.get().getDatabaseManager(),
                    mIds.get(pos));
            if (video == null) {
                Log.i("MemoryBrowserActivity",
                        "Tried to get video with id " + String.valueOf(mIds.get(pos))
                                + " and got no video back.");
                return;
            }
            shouldDeleteView = removeVideoAssociation(pos, video);
            if (shouldDeleteView) {
                mDeletedList.add(mIds.get(pos).longValue());
                mDeletedVideo.add(mIds.get(pos).longValue());
                mIds.remove(pos);
            }
        }

        // When a confirmation dialog is pending, shouldDeleteView is false and the page stays
        // until the user confirms in that dialog.
        if (shouldDeleteView) {

            mAdapter.deleteItem(mListview.getSelectedItemPosition());

            if (mAdapter.getCount() == 0
                    || (mAdapter.getCount() == 1 && ((String)mAdapter.getItem(0)).endsWith("end"))) {
                handleFinish();
            } else {
                // Same step-back rule as deleteAndRefreshAdapter: deleting the last page selects
                // the new last page.
                if (pos == mAdapter.getCount()) {
                    pos--;
                }
                mListview.setSelection(pos);
                changeTitle(pos, 0);
                setArrowStates(pos);
                handlePermissions(pos);
                handleLocalUrlNotPresent(pos);
            }
        }
    }

    /**
     * Sends the delete event with the current position before removing the media, so the position
     * still refers to the deleted page.
     */
    protected void confirmTrashClicked() {
        Hashtable<String, String> omnitureMap = new Hashtable<String, String>();
        omnitureMap.put("prop20", mPageName + "-" + mListview.getSelectedItemPosition() + "_del");
        Tracking.getInstance(this).OmnitureTrackingAdHoc(omnitureMap);
        removeMedia();
    }

    /**
     * Remembers which position showed this photo for refreshUIWithImage, then requests a download
     * only when BabyUtils allows downloads for the current baby and the helper exists.
     * Out-of-range positions and non-photo ids are ignored.
     */
    @Override
    public void onPhotoFailedToLoad(int position) {
        if (mIds != null && position >= 0 && position < mIds.size()) {
            int id = mIds.get(position);
            Photos photo = Photos.getPhotoWithId(Application.get().getDatabaseManager(), id);
            if (photo != null) {
                idToPosition.put(photo.getId(), position);
                boolean isShouldDownload = BabyUtils.shouldDownloadMedia(
                        this, BabyDataManager.getCurrentBaby(this));
                if (isShouldDownload && helper != null) {
                    helper.requestDownload(this, photo);
                }
            }
        }
    }
}
