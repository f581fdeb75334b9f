/*
 * Shows the baby-book screen inside a MasterActivity parent, either as a welcome view or as a grid
 * of book sections. onResume picks which one to show from a per-baby "viewed" setting and the
 * memory counts, then builds or refreshes the grid. JournalAdapter draws each cell from the
 * helper's latest image for that position or from a bundled section picture. It caches drawables
 * by position, and onPause and refreshViewForBaby clear that cache. Tapping a cell opens the
 * matching section screen. The add-memory dialog starts camera, camcorder or gallery capture, and
 * onActivityResult passes the chosen media on to NewMediaActivity.
 */
package com.beltenex.baby.tracker;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.beltenex.baby.Application;
import com.beltenex.baby.MasterActivity;
import com.beltenex.baby.R;
import com.beltenex.baby.SubordinateActivity;
import com.beltenex.baby.TotalPhotosMetricTask;
import com.beltenex.baby.babyProfile.AddOrEditBabyProfileActivity;
import com.beltenex.baby.capture.NewMediaActivity;
import com.beltenex.baby.database.managers.BabyDataManager;
import com.beltenex.baby.database.objects.Babies;
import com.beltenex.baby.database.objects.Memories;
import com.beltenex.baby.database.objects.Photos;
import com.beltenex.baby.database.objects.WatchMeGrow;
import com.beltenex.baby.settings.VideoPlayerActivity;
import com.beltenex.baby.utils.BabyUtils;
import com.beltenex.baby.utils.FileHelper;
import com.beltenex.baby.utils.ImageUtil;
import com.beltenex.baby.utils.Settings;
import com.beltenex.baby.utils.ViewUtil;
import com.beltenex.baby.views.RoundedDrawable;
import com.beltenex.baby.views.RoundedImageView;
import com.beltenex.core.Tracking;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * Implements the helper's delegate so the helper can call refreshViewForBaby when a baby's data
 * changes.
 */
public class BabyBookGridActivity extends SubordinateActivity implements BabyBookHelper.BabyBookDelegate {

    /**
     * Grid positions of Watch Me Grow and Words. Both getView and startActivity(int) lock these
     * cells while mBabyDob lies in the future.
     */
    private static final int GROWTH_POSITION = 2;
    private static final int WORDS_POSITION = 4;

    /**
     * Shares the showDialog id space with the dialog ids below, so its value must stay different
     * from 0 and 1.
     */
    private static final int SHOW_NETWORK_ERROR_DIALOG = 2;

    // Dialog ids
    private static final int DIALOG_UPLOAD_PHOTO = 0;
    /**
     * Shown instead of opening a locked section, asking the user to enter the baby's date of
     * birth.
     */
    private static final int DIALOG_ACCESS = 1;

    private static final String PAGE_NAME = "analytics.example/app-bby-book/bbybookgrid";
    private static final String START_PAGENAME = "analytics.example/app-bby-book/bbybook-start";
    private static final String SUPER_CENTER_NAME = "app-bby-book";
    /**
     * Click metric template; startActivity(int) replaces the trailing % with the 1-based grid
     * position.
     */
    private String mLastPageViewed = "analytics.example/app-bby-book/bbybookgrid_bby-bb-mvcal_%";
    /**
     * Birth date of the selected baby, read in onResume. If no baby is found it keeps its earlier
     * value, which starts at 0, and 0 is never in the future, so nothing is locked.
     */
    private long mBabyDob;
    /**
     * The helper gets this activity as both its context and its delegate.
     */
    private BabyBookHelper babyBookHelper = new BabyBookHelper(this, this);
    private GridView gridview;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.babybook);
        // Only looks up the grid here; onResume attaches the adapter the first time the grid is
        // needed.
        gridview = (GridView) findViewById(R.id.gridview);

    }

    /**
     * Stays null until setGrid runs, so every use below checks it first.
     */
    private JournalAdapter journalAdapter;
    @Override
    protected void onResume() {
        super.onResume();
        // Skips all view and metric work when the activity is already closing.
        if (isFinishing()) {
            return;
        }


        // Lets the helper resume before the grid reads its data through getLastUrl.
        if (babyBookHelper != null)
            babyBookHelper.onResume(this);

        // The selected baby id falls back to "1" when no selection is stored. The same lookup is
        // repeated in startActivity(int) and in the access dialog.
        String currentBabyId = Settings.singleton(this).getSetting("preference_selected_baby", "1");
        Babies baby = Babies.findOneBy(Application.get().getDatabaseManager(), null,
                "_id", currentBabyId);

        if (baby != null) {
            mBabyDob = baby.getDob();
        }
        // The header, menu and welcome logic needs the MasterActivity host. Outside one, only the
        // photo-count metric task below runs.
        if (getParent() instanceof MasterActivity) {

            // hide the dropdown if it's visible
            ((MasterActivity)getParent()).hideDropDown();
            // Show the welcome page if the baby book hasn't been viewed yet for the selected baby,
            // there are no memories and the user may add some.

            String remembered = Settings.singleton(this).getSetting("preference_has_viewed_baby_book_" + Settings.singleton(this).getSetting("preference_selected_baby", "1"),"false");
            // Shows the welcome page only when all three hold: the book was never marked viewed
            // for this baby, there are no memories at all, and the baby exists with write access.
            if ((remembered.equalsIgnoreCase("false") && Memories.getTotalMemories() == 0
                    && baby != null && baby.hasWriteAccess())) {
                ((MasterActivity)getParent()).hideRightSide();
                ((MasterActivity)getParent()).hideMenu();
                initBabyBookWelcome();

                // track the view of the welcome page
                Hashtable<String,String> b = new Hashtable<String,String>();
                b.put("pageName", START_PAGENAME);
                b.put("prop37", SUPER_CENTER_NAME);
                // The page metric is skipped while this preference flag is true. The same check
                // guards the grid page metric below.
                if (!Settings.singleton(this).getBoolean("pref_home_skip_metric_bugfix", false))
                    Tracking.getInstance(this).OmnitureTrackingPage(b);

            } else {
                // show the menu again if its not visible
                ((MasterActivity)getParent()).showGridAndList();
                // mark the baby book as viewed for the selected baby
                Settings.singleton(this).saveSetting("preference_has_viewed_baby_book_" + Settings.singleton(this).getSetting("preference_selected_baby", "1"), "true");

                hideWelcome();
                Hashtable<String,String> b = new Hashtable<String,String>();
                b.put("pageName", PAGE_NAME);
                b.put("prop37", SUPER_CENTER_NAME);
                if (!Settings.singleton(this).getBoolean("pref_home_skip_metric_bugfix", false))
                    Tracking.getInstance(this).OmnitureTrackingPage(b);

                // show the "other" entry only if there are other memories, and make sure the adapter gets notified
                if (gridview != null && gridview.getAdapter() != null) {
					// The "Other" cell appears only when other memories exist.
					// notifyDataSetChanged makes the grid call getCount again, which moves between
					// 9 and 8 cells.
					if (Memories.getOtherMemoriesCount() > 0) {
                    	((JournalAdapter)gridview.getAdapter()).setInclude(true);
                    } else  {
                    	((JournalAdapter)gridview.getAdapter()).setInclude(false);
                    }
                    ((BaseAdapter) gridview.getAdapter()).notifyDataSetChanged();

                } else { // otherwise set the grid for first time
                    // First visit to the grid in this activity, so the adapter and click listener
                    // are created now.
                    setGrid();
                }
            }
            ((MasterActivity)getParent()).setHeaderText(getResources().getString(R.string.header_baby_book));

            // After a sync, the parent shows a loading state for the total instead of a stale
            // count, and the flag is reset so this happens once.
            if (BabyBookHelper.shouldReloadTotalCountAfterSync(this)) {
                ((MasterActivity)getParent()).showTotalMemoriesLoading();
                BabyBookHelper.setShouldReloadTotalCountAfterSync(this, false);
            } else {
                ((MasterActivity) getParent()).setTotalMemories();
            }

            ((MasterActivity)getParent()).centerHeader();
        }

        // Runs on every resume, whichever view was shown.
        new TotalPhotosMetricTask(this, "analytics.example/app-bby-book/bbybookgrid_bbybook-count_").execute();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // The cache is emptied before the bitmaps are recycled, so getView cannot hand a recycled
        // drawable back to a cell later.
        if (journalAdapter != null) {
            journalAdapter.clearCache();
        }

        // Walks only the cells that are on screen and recycles the bitmaps they show. Each view's
        // drawable is then set to null so it never draws a recycled bitmap.
        int count = gridview.getChildCount();
        for (int i = 0; i < count; i++) {
            if (this.gridview.getChildAt(i).findViewById(R.id.image) != null) {
                // The plain image view holds either the white cell background or a section
                // thumbnail.
                BitmapDrawable bitmap = (BitmapDrawable) ((ImageView)this.gridview.getChildAt(i).findViewById(R.id.image)).getDrawable();
                if (bitmap != null) {
                    if (bitmap.getBitmap() != null)
                        bitmap.getBitmap().recycle();
                }

                ((ImageView)this.gridview.getChildAt(i).findViewById(R.id.image)).setImageDrawable(null);
            }
            if (this.gridview.getChildAt(i).findViewById(R.id.rounded_image) != null) {
                Drawable draw = ((ImageView)this.gridview.getChildAt(i).findViewById(R.id.rounded_image)).getDrawable();
                // A rounded drawable keeps its own source bitmap, so that bitmap is recycled. A
                // placeholder ColorDrawable matches neither branch and is only detached.
                if (draw instanceof RoundedDrawable) {
                    RoundedDrawable roundedDraw = (RoundedDrawable) draw;
                    if (roundedDraw.getSourceBitmap() != null)
                        roundedDraw.getSourceBitmap().recycle();
                } else if (draw instanceof BitmapDrawable) {
                    BitmapDrawable bitmap = (BitmapDrawable) draw;
                    if (bitmap.getBitmap() != null)
                        bitmap.getBitmap().recycle();
                }

                ((ImageView)this.gridview.getChildAt(i).findViewById(R.id.rounded_image)).setImageDrawable(null);
            }
        }
        System.gc();

        // The helper pauses last, after the grid has released its images.
        if (babyBookHelper != null) {
        	babyBookHelper.onPause(this);
        }
    }

    @Override
    public void refreshViewForBaby(Babies aBaby) {
        Babies baby = BabyDataManager.getCurrentBaby(this);
        // Refreshes when the changed baby is the current one, or when either baby is unknown.
        // Changes to other babies are ignored.
        if (baby == null || aBaby == null || baby.getId() == aBaby.getId()) {
            if (journalAdapter != null) {
                journalAdapter.clearCache();
            }

            // Set the total memories.
            ((MasterActivity) getParent()).setTotalMemories();

            if (gridview != null) {
                // Makes the grid call getView again for visible cells. With the cache cleared,
                // they reload their images.
                gridview.invalidateViews();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Posts a message with what set to 2 to the application before the activity is torn down.
        Application.get().sendLocalMessage(Message.obtain(null, 2));
        super.onDestroy();
    }

    public void initBabyBookWelcome() {

        ((View)findViewById(R.id.no_memories)).setVisibility(View.VISIBLE);
        // Clearing the transformation method stops the button from applying a transformation such
        // as all caps, so its text shows as written.
        Button addMemory = ((Button)findViewById(R.id.bttn_add_memory));
        if (addMemory != null)
            addMemory.setTransformationMethod(null);
        // fill in the welcome view
        ViewUtil.configureNoMemories(this, findViewById(R.id.no_memories));


    }



    /**
     * Header drawables indexed by grid position. Their nine entries set the full cell count, and
     * the last index, 8, is the "Other" cell.
     */
    private Integer[] mThumbNames = {
            R.drawable.journal_title_arrival, R.drawable.journal_title_firsts, R.drawable.journal_title_grow,
            R.drawable.journal_title_favorites, R.drawable.journal_title_words, R.drawable.journal_title_unforgettable,
            R.drawable.journal_title_family, R.drawable.journal_title_holidays, R.drawable.journal_title_other
    };

    /**
     * Cell labels in the same position order as mThumbNames. getView sets them by position.
     */
    private String[] mNames = {"My Arrival", "My Firsts", "Watch Me Grow", "Favorites", "Words",
            "Unforgettable", "Family & Friends", "Holidays", "Other"};

    /**
     * Each call makes a new adapter, which starts with an empty cache and zero image size. The
     * click listener calls the private startActivity(int) overload, not the framework's
     * startActivity(Intent).
     */
    private void setGrid() {
        journalAdapter = new JournalAdapter(Memories.getOtherMemoriesCount() > 0);
        gridview.setAdapter(journalAdapter);

        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View v, int position, long id) {
                startActivity(position);
            }
        });
    }


    /**
     * Camera and gallery actions need both storage write and camera permission. One missing
     * permission sends the user to the request path.
     */
    private boolean hasPermissions() {
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int result1 = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        return result == PackageManager.PERMISSION_GRANTED
                && result1 == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The request goes to the parent activity, so the permission result is delivered there. The
     * code tells which action was blocked, and the action itself is not started here.
     */
    private void requestPermissions(int code) {
        ActivityCompat.requestPermissions(getParent(), new String[]{
                        Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                code
        );
    }

    /**
     * With no memories the button opens the capture dialog. Once memories exist, after
     * REQUEST_CREATE_NEW relabels the button, it marks the book as viewed and switches to the
     * grid.
     */
    public void onAddMemoryClickedForNoMemories(View v) {
    	
    	//check to see if the total memories is zero
    	if (Memories.getTotalMemories() == 0) {
            showDialog(DIALOG_UPLOAD_PHOTO);
        } else {
        	// remember that this user has captured media
        	String email = Settings.singleton(this).getSetting("preference_user_email", "");
            // The captured flag is keyed by the stored user email, which defaults to "" when none
            // is saved.
            Settings.singleton(this).saveSetting("pref_has_captured_" + email, "true");
            Application.get().getmBeacon().put("prop20", "analytics.example/app-bby-book/bbybook-start_bby-bb-vwmry");
            
            // This page metric is sent without the skip-flag check that onResume uses.
            Hashtable b = new Hashtable<String,String>();
            b.put("pageName", PAGE_NAME);
            b.put("prop37", SUPER_CENTER_NAME);
            Tracking.getInstance(this).OmnitureTrackingPage(b);
            
        	// make sure the user doesn't see the welcome view again
            Settings.singleton(this).saveSetting("preference_has_viewed_baby_book_" + Settings.singleton(this).getSetting("preference_selected_baby", "1"), "true");
        	// show the grid and list
	        ((MasterActivity)getParent()).showGridAndList();
	        // hideWelcome runs before setGrid, so the welcome images are freed before the grid is
	        // filled.
	        hideWelcome();
	        setGrid();
        }
    }

    /**
     * Hides the welcome view and frees the memory of its four images. It then marks the journal
     * entry in the parent's menu.
     */
    public void hideWelcome() {
        View welcome = (View) findViewById(R.id.no_memories);
        if (welcome != null) {
            welcome.setVisibility(View.GONE);
            ViewUtil.freeImageViewMemory((ImageView) welcome.findViewById(R.id.no_memories_baby_left));
            ViewUtil.freeImageViewMemory((ImageView) welcome.findViewById(R.id.no_memories_baby_center));
            ViewUtil.freeImageViewMemory((ImageView) welcome.findViewById(R.id.no_memories_baby_right));
            ViewUtil.freeImageViewMemory((ImageView) welcome.findViewById(R.id.no_memories_text_image));
        }
        showMenu(R.id.menu_journal);
    }
    
    /**
     * Plays the tour video only when online. Offline, it hides any progress indicator and shows
     * the network dialog, whose retry button calls this method again with a null view.
     */
    public void onImageClicked(View v) {
    	
    	// check connectivity first
        if (!BabyUtils.isOnline(this)) {
            Application.get().hideProgress();
            showDialog(SHOW_NETWORK_ERROR_DIALOG);
        } else {
        	//for metrics
        	Hashtable b = new Hashtable<String,String>();
            // This table replaces the application beacon through setmBeacon just before the video
            // starts.
            b.put("prop20", "analytics.example/app-bby-book/bbybook-start_bby-bb-vid");

            // play the video
	        Intent video = new Intent(new Intent(this, VideoPlayerActivity.class));
	        video.putExtra("videourl", "http://video.example/media/cons_video_assets/editorial/parenting/miscellaneous/baby-app/video/center-well/baby-app-low.mp4");
            video.putExtra("com.beltenex.baby.settings.SHOULD_VIDEO_FINISH", true);
            video.putExtra("pageName", "analytics.example/app-bby-video-mb/book-tour");
            video.putExtra("prop37", SUPER_CENTER_NAME);
            Application.get().setmBeacon(b);
            startActivity(video);
            
        }
}


    /**
     * Opens the section for a grid position. It always records the click metric first, even when a
     * locked cell ends in the access dialog.
     */
    private void startActivity(int position) {
        // Position 0 records 1 and position 8 records 9.
        Application.get().getmBeacon().put("prop20", mLastPageViewed.replace("%", ""+(position+1)));
         // Example: a due date one month ahead gives mBabyDob above the current time, so tapping
         // position 2 or 4 shows DIALOG_ACCESS. All other positions still open.
         if (mBabyDob > System.currentTimeMillis() && ((position == GROWTH_POSITION) || (position == WORDS_POSITION))) {
            showDialog(DIALOG_ACCESS);
        } else {



            switch (position) {
                case 0:
                    startSubordinateActivity(new Intent(this, BabyBookMemoryListActivity.class).putExtra("com.beltenex.baby.EXTRA_MEMORY_TYPE", "myarrival"));
                    break;
                case 1:
                    startSubordinateActivity(new Intent(this, BabyBookMemoryListActivity.class).putExtra("com.beltenex.baby.EXTRA_MEMORY_TYPE", "firsts"));
                    break;
                case 2:
                    // Reloads the selected baby instead of using mBabyDob, because the empty-state
                    // choice depends on write access and stored measurements.
                    String currentBabyId = Settings.singleton(this).getSetting("preference_selected_baby", "1");
                    Babies baby = Babies.findOneBy(Application.get().getDatabaseManager(), null,
                            "_id", currentBabyId);

                    if(baby != null){
                        int babyId = (int)baby.getId();

                        // With no measurements and write access, the empty screen opens for a
                        // result. With measurements, or with read access only, the full Watch Me
                        // Grow screen opens directly.
                        if(WatchMeGrow.findManyByBabyId(Application.get().getDatabaseManager(),babyId).size() == 0  && baby.hasWriteAccess()){
                            Intent watchMeGrowIntent = new Intent(this, WatchMeGrowEmptyActivity.class);
                            startActivityForResult(watchMeGrowIntent,REQUEST_WATCH_ME_GROW_ADD_FIRST_MEASUREMENT);

                        }else{
                            Intent watchMeGrowIntent = new Intent(this, WatchMeGrowActivity.class);
                            startSubordinateActivity(watchMeGrowIntent);
                        }
                    }else{
                        // When no baby matches the stored id, the empty screen is opened as well.
                        Intent watchMeGrowIntent = new Intent(this, WatchMeGrowEmptyActivity.class);
                        startActivityForResult(watchMeGrowIntent,REQUEST_WATCH_ME_GROW_ADD_FIRST_MEASUREMENT);
                    }

                    break;
                case 3:
                    startSubordinateActivity(new Intent(this, FavoritesActivity.class));
                    break;
                case 4:
                    startSubordinateActivity(new Intent(this, WordsActivity.class));
                    break;
                case 5:
                    startSubordinateActivity(new Intent(this, BabyBookMemoryListActivity.class).putExtra("com.beltenex.baby.EXTRA_MEMORY_TYPE", "unforgettable"));
                    break;
                case 6:
                    startSubordinateActivity(new Intent(this, BabyBookMemoryListActivity.class).putExtra("com.beltenex.baby.EXTRA_MEMORY_TYPE", "familyandfriends"));
                    break;
                case 7:
                    startSubordinateActivity(new Intent(this, BabyBookMemoryListActivity.class).putExtra("com.beltenex.baby.EXTRA_MEMORY_TYPE", "holidays"));
                    break;
                // Reachable only while the adapter includes the "Other" cell.
                case 8:
                    startSubordinateActivity(new Intent(this, BabyBookMemoryListActivity.class).putExtra("com.beltenex.baby.EXTRA_MEMORY_TYPE", "other"));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds the grid cells and caches one drawable per position. It reads the activity's name and
     * image arrays, mBabyDob and the helper.
     */
    public class JournalAdapter extends BaseAdapter {
        /**
         * Decides whether the last cell, "Other", is counted. onResume can change it later through
         * setInclude.
         */
        private boolean mIncludeOther;
        public JournalAdapter(boolean includeOther) {
            mIncludeOther = includeOther;
        }

        /**
         * Tags cached drawables, so a position that switches between a user photo and a section
         * image reloads instead of reusing the wrong kind.
         */
        private static final int USER_IMAGE = 0;
        private static final int SYSTEM_IMAGE = 1;
        /**
         * One shared cell background, loaded on first use and dropped by clearCache.
         */
        private Drawable whiteBackground;

        private class CachedDrawable {
            public CachedDrawable(Drawable drawable, int type) {
                this.drawable = drawable;
                this.type = type;
            }
            public Drawable drawable;
            public int type;
        }

        /**
         * Holds at most one drawable per grid position. Entries live until clearCache runs, in
         * onPause or refreshViewForBaby.
         */
        private Map<Integer, CachedDrawable> imageCache = new HashMap<Integer, CachedDrawable>();
        /**
         * Size of a cell's image view, learned from the first layout pass. It stays 0 until then,
         * and user photos are not sized or loaded while it is 0.
         */
        private int imageWidth = 0;
        private int imageHeight = 0;
        public int getCount() {
            // Gives 9 cells with "Other" and 8 without. Because the count only drops the final
            // index, "Other" must stay last in the arrays.
            return mThumbNames.length - (mIncludeOther ? 0 : 1);
        }
        
        public void setInclude(boolean using){
        	mIncludeOther = using;
        }

        /**
         * Returns the header drawable id for the position; the grid click path does not use it.
         */
        public Object getItem(int position) {
            return mThumbNames[position];
        }

        public long getItemId(int position) {
            return 0;
        }

        /**
         * Reuses convertView when given one, so every visibility and drawable set below must be
         * reset for each position.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(BabyBookGridActivity.this, R.layout.babybook_item, null);
            }
            
            AbsListView.LayoutParams params = (AbsListView.LayoutParams) convertView.getLayoutParams();
            if (params == null) {
                params = new AbsListView.LayoutParams(0, 0);
            }
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            // 175 dp is turned into pixels for the device. On a screen with density 2.0 that is
            // 350 px.
            params.height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 175, getResources().getDisplayMetrics());
            convertView.setLayoutParams(params);
            
        	// A non-null pair means the helper has a latest image for this section. The first
        	// element is its local URI string and the second its source object.
        	Pair<String, Object> urlAndSource = babyBookHelper.getLastUrl(position);

            // Reset on every bind because a recycled view may still show the lock from another
            // position.
            convertView.findViewById(R.id.lock).setVisibility(View.INVISIBLE);

            if (urlAndSource != null) {
                configureUserImage(convertView, position, urlAndSource);
            } else {

                // A recycled view may have shown a user photo, so its background and rounded image
                // are cleared before the section image is shown.
                convertView.setBackgroundDrawable(null);
                ((RoundedImageView) convertView.findViewById(R.id.rounded_image)).setVisibility(View.INVISIBLE);


            	// Section images exist only for positions 0 to 7. The "Other" cell at index 8 gets
            	// an empty image instead.
            	if (position != mThumbNames.length -1) {

                    // Same lock rule as startActivity(int), so a cell shows the lock exactly when
                    // tapping it opens DIALOG_ACCESS.
                    if (mBabyDob > System.currentTimeMillis() && ((position == GROWTH_POSITION) || (position == WORDS_POSITION))) {
                        convertView.findViewById(R.id.lock).setVisibility(View.VISIBLE);

                        moveLockIconToBottomRight(convertView);
                    }

            		((ImageView) convertView.findViewById(R.id.image)).setImageDrawable(getSystemImage(position));
            	} else {
            		((ImageView) convertView.findViewById(R.id.image)).setImageDrawable(null);
            	}
            }
            // Registers a layout listener on each bind; the listener fills imageWidth and
            // imageHeight once the cell has a size.
            getImageWidthHeight(convertView);
            ((TextView) convertView.findViewById(R.id.babybook_name)).setText(mNames[position]);
            return convertView;
        }

        /**
         * Example: anchor left 20, imageWidth 300, lock width 40, padding 10. The center is 150,
         * minus 40 gives 110, minus 10 gives 100, so the left margin is 120. With imageHeight 400,
         * three quarters is 300, minus 40 gives a top margin of 260.
         */
        private void moveLockIconToBottomRight(View convertView) {
            View anchor_view = convertView.findViewById(R.id.anchor_view);

            int babyProfileImageLeftMargins = anchor_view.getLeft();
            int centerPointLeftMargins = imageWidth / 2;
            int lockWidth = (int) getResources().getDimension(R.dimen.lock_width);
            int lockRightPadding = (int) getResources().getDimension(R.dimen.lock_padding);
            int paddingFromZero = centerPointLeftMargins - lockWidth;

            int paddingFromAnchorViewLeft = paddingFromZero - lockRightPadding;
            int leftMarginForLockImage = babyProfileImageLeftMargins + paddingFromAnchorViewLeft;

            int firstTwoThirds = (int)(imageHeight * 0.75);
            int paddingFromZeroForBottomPadding = firstTwoThirds - lockWidth;
            int lockBottomPadding = paddingFromZeroForBottomPadding;

            RelativeLayout.LayoutParams layoutParamsForLock = (RelativeLayout.LayoutParams) convertView.findViewById(R.id.lock).getLayoutParams();
            RelativeLayout.LayoutParams lockLayoutParams = new RelativeLayout.LayoutParams(layoutParamsForLock.width, layoutParamsForLock.height);
            // The second margin argument is the top margin. New params start with zero margins, so
            // the bottom margin stays 0, while the right margin is copied from the old params.
            lockLayoutParams.setMargins(leftMarginForLockImage, lockBottomPadding, layoutParamsForLock.rightMargin, lockLayoutParams.bottomMargin);

            convertView.findViewById(R.id.lock).setLayoutParams(lockLayoutParams);
        }

        /**
         * The anonymous listener is attached to the image view's observer and reads back through
         * finalView, so it can measure the view after layout.
         */
        private void getImageWidthHeight(View convertView) {
            View imageView = convertView.findViewById(R.id.image);
            final View finalView = convertView;

            ViewTreeObserver observer = imageView.getViewTreeObserver();

            if (observer != null) {
                observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
                    public void onGlobalLayout() {
                        View view = finalView.findViewById(R.id.image);
                        boolean shouldInvalidate = false;
                        int currentHeight = view.getHeight();
                        int currentWidth = view.getWidth();
                        // Once the cell has a real size this listener has done its job.
                        if (currentHeight > 0 && currentWidth > 0) {
                            ViewTreeObserver liveObserver = view.getViewTreeObserver();
                            if (liveObserver.isAlive()) {
                                liveObserver.removeGlobalOnLayoutListener(this);
                            }
                        }
                        // The grid is invalidated only when the measured size differs from the
                        // stored one. invalidateViews calls getView, which adds a new listener,
                        // and that listener then sees equal sizes and stops the cycle.
                        shouldInvalidate = (currentHeight != imageHeight || currentWidth != imageWidth);
                        if (shouldInvalidate && currentHeight > 0 && currentWidth > 0) {
                            imageHeight = currentHeight;
                            imageWidth = currentWidth;
                            if (gridview != null) {
                                gridview.invalidateViews();
                            }
                        }
                    }
                });
            }
        }

        /**
         * After this call, the next getView reloads every thumbnail and the shared background.
         */
        public void clearCache() {
            // clean up resources
            whiteBackground = null;
            imageCache.clear();
        }

        /**
         * Draws a user photo over the white cell background. Without a cell size or a URI string,
         * only the background changes and the rounded view keeps its current visibility.
         */
        private void configureUserImage(View convertView, int position, Pair<String, Object> urlAndSource) {
            ((ImageView) convertView.findViewById(R.id.image)).setImageDrawable(getWhiteBackground());
            RoundedImageView userImage = ((RoundedImageView) convertView.findViewById(R.id.rounded_image));
            userImage.setCornerRadius(15, 15, 0, 0);

            // size the thumbnail relative to the cell image, taking off the grid margins
            if (imageHeight > 0 && imageWidth > 0 && urlAndSource.first != null) {
                float margin = getResources().getDimension(R.dimen.baby_grid_margin);
                // Example: imageWidth 300 and margin 8 give 300 times 0.95, which is 285, minus
                // 16, so a width of 269. imageHeight 400 times 0.77 gives a height of 308.
                int width = (int) (((float)imageWidth * 0.950f) - margin*2);
                int height = (int) (((float)imageHeight * 0.770f));
                Drawable drawable = null;

                // An empty URI string means there is no local file, which leads to the download
                // branch below.
                if (!urlAndSource.first.isEmpty()) {
                    drawable =  getUserImage(((String)urlAndSource.first), position, width, height);
                    // When a local path exists but no thumbnail can be made from it, a Photos
                    // source is queued for download. The current baby's media settings must allow
                    // it.
                    if (drawable == null) {
                        if (urlAndSource.second instanceof Photos) {
                            Babies baby = BabyDataManager.getCurrentBaby(BabyBookGridActivity.this);
                            if (BabyUtils.shouldDownloadMedia(BabyBookGridActivity.this, baby)) {
                                if (babyBookHelper != null) {
                                    babyBookHelper.requestDownload(BabyBookGridActivity.this, (Photos)urlAndSource.second);
                                }
                            }
                        }
                    }
                }
                // no local file yet, so request the download
                else {
                	if (urlAndSource.second instanceof Photos) {
                        Babies baby = BabyDataManager.getCurrentBaby(BabyBookGridActivity.this);
                        if (BabyUtils.shouldDownloadMedia(BabyBookGridActivity.this, baby)) {
                        	if (babyBookHelper != null) {
                        		babyBookHelper.requestDownload(BabyBookGridActivity.this, (Photos)urlAndSource.second);
                        	}
                        }
                	}
                }

                // Shows a placeholder color until the image is available.
                if (drawable == null) {
                    userImage.setImageDrawable(new ColorDrawable(ViewUtil.getPlaceHolderColor()));
                } else {
                    userImage.setImageDrawable(drawable);
                }

                userImage.setVisibility(View.VISIBLE);
                // The computed size is written into the existing layout params, and requestLayout
                // applies it.
                userImage.getLayoutParams().height = height;
                userImage.getLayoutParams().width = width;
                userImage.requestLayout();
            }
        }

        private Drawable getWhiteBackground() {
            if (whiteBackground == null) {
                whiteBackground = ImageUtil.getAssetImage(BabyBookGridActivity.this, R.drawable.baby_book_grid_empty, 0);
            }
            return whiteBackground;
        }

        /**
         * Returns the cached section image for this position. It reloads when the entry is
         * missing, empty or holds a user photo.
         */
        private Drawable getSystemImage(int position) {
            CachedDrawable cachedDrawable = imageCache.get(position);
            Drawable result;
           
            if (cachedDrawable == null) {
                result = ImageUtil.getThumbnail(BabyBookGridActivity.this, mThumbImages[position], 0, 100, 100, 2);
                imageCache.put(position, new CachedDrawable(result, SYSTEM_IMAGE));
            } else if (cachedDrawable.type == SYSTEM_IMAGE && cachedDrawable.drawable != null) {
                result = cachedDrawable.drawable;
            } else {
                result = ImageUtil.getThumbnail(BabyBookGridActivity.this, mThumbImages[position], 0, 100, 100, 2);
                imageCache.put(position, new CachedDrawable(result, SYSTEM_IMAGE));
            }
            return result;
        }

        /**
         * A cached user photo is returned whatever URI or size is passed. A new photo at the same
         * position shows only after clearCache.
         */
        private Drawable getUserImage(String uriString, int position, int width, int height) {
            CachedDrawable cachedDrawable = imageCache.get(position);
            Drawable result;

            if (cachedDrawable == null) {
                result = ImageUtil.getThumbnail(BabyBookGridActivity.this, Uri.parse(uriString), 1, width, height, 2);
                imageCache.put(position, new CachedDrawable(result, USER_IMAGE));
            } else if (cachedDrawable.type == USER_IMAGE && cachedDrawable.drawable != null) {
                result = cachedDrawable.drawable;
               
            } else {
                result = ImageUtil.getThumbnail(BabyBookGridActivity.this, Uri.parse(uriString), 1, width, height, 2);
                imageCache.put(position, new CachedDrawable(result, USER_IMAGE));
                
            }
            return result;
        }    
    }

    /**
     * Section pictures for positions 0 to 7 only. getView never asks for index 8.
     */
    private Integer[] mThumbImages = {
            R.drawable.baby_book_grid_my_arrival, R.drawable.baby_book_grid_my_firsts, R.drawable.baby_book_grid_watch_me_grow,
            R.drawable.baby_book_grid_favorites, R.drawable.baby_book_grid_words, R.drawable.baby_book_grid_unforgettable,
            R.drawable.baby_book_grid_family_and_friends, R.drawable.baby_book_grid_holidays
    };

    /**
     * These codes serve both as activity-result codes and, through requestPermissions, as
     * permission-request codes.
     */
    private static final int REQUEST_TAKE_PHOTO = 1001;
    private static final int REQUEST_CREATE_NEW = 1004;
    private static final int REQUEST_WATCH_ME_GROW_ADD_FIRST_MEASUREMENT = 1010;
    private static final int SELECT_PHOTO = 1017;
    private static final int REQUEST_TAKE_VIDEO = 1026;

    // media types passed to NewMediaActivity
    private static final int MEDIA_TYPE_PHOTO = 1;
    private static final int MEDIA_TYPE_VIDEO = 2;

    /**
     * Does nothing when the activity is not hosted by MasterActivity.
     */
    private void showMenu(int menuId) {
        if (getParent() instanceof MasterActivity)
            ((MasterActivity)getParent()).showMenu(menuId);
    }

    @Override
    public void onBackPressed() {
        // Marks the home menu entry before the default back handling leaves this screen.
        showMenu(R.id.menu_home);
        super.onBackPressed();
    }

    /**
     * Set up any additional changes to the dialogs before display
     */

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, android.os.Bundle args) {
        // Runs on every show of a created dialog, so the capture dialog's title follows the
        // current memory count.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_UPLOAD_PHOTO:
                if (Memories.getTotalMemories() <= 0)
                    dialog.setTitle("Capture Your First Memory!");
                else
                    dialog.setTitle(R.string.add_photo);
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle bundle) {
        // Builds each dialog once. showDialog reuses it until removeDialog drops it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch (id) {
            case DIALOG_UPLOAD_PHOTO:
                //create a choose capture method controller
                CharSequence[] items = {getString(R.string.launch_camera), getString(R.string.launch_camcorder), getString(R.string.choose_gallery)};
                builder.setTitle(getString(R.string.photo_title))
                        .setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The 'which' argument contains the index position
                                // of the selected choice
                                switch(which) {
                                    case 0: //launch camera
                                        if (hasPermissions()) {
                                            Application.get().launchCamera(BabyBookGridActivity.this, null);
                                        } else {
                                            requestPermissions(REQUEST_TAKE_PHOTO);
                                        }
                                        break;
                                    case 1: //launch camcorder
                                        if (hasPermissions()) {
                                            Application.get().launchCamcorder(BabyBookGridActivity.this);
                                        } else {
                                            requestPermissions(REQUEST_TAKE_VIDEO);
                                        }

                                        break;
                                    case 2: //launch media gallery
                                        if (hasPermissions()) {
                                            Application.get().onChoosePhotoOrVideoClick(BabyBookGridActivity.this);
                                        } else {
                                            requestPermissions(SELECT_PHOTO);
                                        }
                                        break;
                                }
                                // The dialog is dismissed after any choice, including one that
                                // only requested permissions.
                                dialog.dismiss();
                            }
                        });
                return builder.create();
            case SHOW_NETWORK_ERROR_DIALOG:
                builder.setTitle(getResources().getString(R.string.no_internet_connection));
                builder.setPositiveButton(R.string.bttn_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Both buttons remove the dialog so the next showDialog builds it
                                // again.
                                removeDialog(SHOW_NETWORK_ERROR_DIALOG);
                            }
                        });
                builder.setNegativeButton(R.string.network_try_again,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                removeDialog(SHOW_NETWORK_ERROR_DIALOG);
                                onImageClicked(null);
                            }
                        });
                return builder.create();
            case DIALOG_ACCESS:
                // "Enter now" opens the profile editor with the baby's current fields. If no baby
                // matches the stored id, the editor opens without them.
                builder.setTitle(R.string.baby_date_required)
                        .setMessage(R.string.baby_date_message)
                        .setPositiveButton(R.string.bttn_enter_now, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                String currentBabyId = Settings.singleton(BabyBookGridActivity.this).getSetting("preference_selected_baby", "1");
                                Babies baby = Babies.findOneBy(Application.get().getDatabaseManager(), null,
                                        "_id", currentBabyId);
                                Application.get().getmBeacon().put("prop20", "analytics.example/app-bby-profile/proflist_bby-prflst_edit");

                                Intent intent = new Intent(BabyBookGridActivity.this, AddOrEditBabyProfileActivity.class);
                                if (baby != null) {
                                    intent.putExtra("com.beltenex.baby.babyProfile.BABY_DOB", baby.getDobAsString());
                                    intent.putExtra("com.beltenex.baby.babyProfile.BABY_ID", baby.getId());
                                    intent.putExtra("com.beltenex.baby.babyProfile.BABY_RELATIONSHIP", baby.getRelationship());
                                    intent.putExtra("com.beltenex.baby.babyProfile.BABY_GENDER", baby.getGender());
                                    intent.putExtra("com.beltenex.baby.babyProfile.BABY_COLOR", baby.getAndroidColor());
                                    intent.putExtra("com.beltenex.baby.babyProfile.BABY_NAME", baby.getDisplayScreenName());
                                    intent.putExtra("com.beltenex.baby.babyProfile.BABY_PHOTO_ID", baby.getPhotoId());
                                }

                                startActivity(intent);
                            }
                        })
                        .setNegativeButton(R.string.bttn_not_yet, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                
                
                // Create the AlertDialog object and return it
                return builder.create();

        }
        return null;
    }
    
    /**
     * Handles the results of capturing or choosing media and of the screens started from here
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request codes without a case here are ignored.
        switch (requestCode) {
            // The media type comes from the file extension. For example, "clip.mp4" becomes video
            // and "a.JPG" becomes photo because the check is case-insensitive. The file is copied
            // into the baby-book folder before NewMediaActivity opens.
            case REQUEST_TAKE_VIDEO:
                if (resultCode == RESULT_OK) {
                    Application.get().getmBeacon().put("dont_send_metric", "true");
                    System.gc();
                    Uri mImageUri = pictureSnapRecorder(data );
                    if (mImageUri != null) {
                        int mediaType = MEDIA_TYPE_PHOTO;
                        String filePath = mImageUri.getLastPathSegment();
                        if (filePath.toLowerCase().endsWith("jpg") || filePath.toLowerCase().endsWith("png") ||
                                filePath.toLowerCase().endsWith("gif") || filePath.toLowerCase().endsWith("bmp")) {
                            mediaType = MEDIA_TYPE_PHOTO;
                        } else {
                            mediaType = MEDIA_TYPE_VIDEO;
                        }
                        //copy the file to permanent folder
                        FileHelper.copyfile(mImageUri.toString(), Application.get().get_babybook_directory() + filePath);

                        Intent intent = new Intent(this, NewMediaActivity.class);
                        intent.putExtra("com.beltenex.baby.EXTRA_PHOTO_URI", mImageUri);
                        intent.putExtra("com.beltenex.baby.EXTRA_PHOTO_TYPE", "snap");
                        intent.putExtra("com.beltenex.baby.EXTRA_MEDIA_TYPE", mediaType);
                        startActivityForResult(intent, REQUEST_CREATE_NEW);
                    }
                } else {
                    Toast.makeText(this, "No image selected", Toast.LENGTH_LONG).show();
                }
                break;
            case REQUEST_TAKE_PHOTO:
                if (resultCode == RESULT_OK) {
                    Application.get().getmBeacon().put("dont_send_metric", "true");
                    System.gc();

                    // Photo capture does not read the result intent; the output URI comes from the
                    // application's media name factory.
                    Uri imageUri = Application.get().getMediaNameFactory().getMediaNameAsUri();
                    //clean up the newest media store entry if it was added after the last known media id
                    String[] projection = { MediaStore.MediaColumns._ID };

                    Uri contentUri = null;
                    if (imageUri.toString().endsWith("mp4")) {
                        contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    } else {
                        contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    }
                    // Reads the newest media-store row, images or videos chosen by the output
                    // extension. If its id is above the last id the factory recorded, the file
                    // behind it is deleted.
                    Cursor cursor = this.managedQuery(contentUri, null, null,null,   MediaStore.MediaColumns._ID +" DESC");
                    if (cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndex(projection[0]);
                        int vID = cursor.getInt(columnIndex);
                        final String[] TAB_COLS =
                                imageUri.toString().endsWith("mp4") ?
                                        new String[]{MediaStore.Video.Media.DATA} :
                                        new String[]{MediaStore.Images.ImageColumns.DATA};

                        if(vID > Application.get().getMediaNameFactory().getLastMediaId()) {
                            String fName = cursor.getString(cursor.getColumnIndex(TAB_COLS[0]));
                            File mediaFile = new File(Uri.parse(fName).getPath());
                            mediaFile.delete();
                        }

                    }

                    String filePath = imageUri.getLastPathSegment();
                    // The image orientation is corrected before the file is copied into the
                    // baby-book folder.
                    BabyUtils.correctImageOrientation(BabyBookGridActivity.this, imageUri);
                    int mediaType = MEDIA_TYPE_PHOTO;
                    if (filePath.toLowerCase().endsWith("jpg") || filePath.toLowerCase().endsWith("png") ||
                            filePath.toLowerCase().endsWith("gif") || filePath.toLowerCase().endsWith("bmp")) {
                        mediaType = MEDIA_TYPE_PHOTO;
                    } else {
                        mediaType = MEDIA_TYPE_VIDEO;
                    }
                    //copy the file to permanent folder
                    FileHelper.copyfile(imageUri.toString(), Application.get().get_babybook_directory() + filePath);

                    Intent intent = new Intent(this, NewMediaActivity.class);
                    intent.putExtra("com.beltenex.baby.EXTRA_PHOTO_URI", imageUri);
                    intent.putExtra("com.beltenex.baby.EXTRA_PHOTO_TYPE", "snap");
                    intent.putExtra("com.beltenex.baby.EXTRA_MEDIA_TYPE", mediaType);
                    startActivityForResult(intent, REQUEST_CREATE_NEW);
                } else {
                    Toast.makeText(this, "No image selected", Toast.LENGTH_LONG).show();
                }
                break;
            case SELECT_PHOTO:
                if (resultCode == RESULT_OK) {
                    Application.get().getmBeacon().put("dont_send_metric", "true");
                    System.gc();
                    Uri originalUri = data.getData();
                    String filePath = BabyUtils.getFilePathFromURI(originalUri, this);

                    // treat the media as remote when there is no local path or the path is an http url
                    boolean isRemote = filePath != null && !filePath.startsWith("http") ? false : true;

                    if (filePath != null && !isRemote) {

                        int mediaType = BabyUtils.getMediaTypeFromUri(filePath);
                        // A media type of -1 means the file type is not supported, and an
                        // invalid-file message is shown.
                        if (mediaType != -1) {
                            File verifyFilePath = new File(filePath);
                            if (verifyFilePath.exists()) {
                                Intent intent = new Intent(this, NewMediaActivity.class);
                                intent.putExtra("com.beltenex.baby.EXTRA_PHOTO_URI", Uri.parse(filePath));
                                intent.putExtra("com.beltenex.baby.EXTRA_MEDIA_TYPE", mediaType);
                                intent.putExtra("com.beltenex.baby.EXTRA_PHOTO_TYPE", "choose");
                                startActivityForResult(intent, REQUEST_CREATE_NEW);
                            } else {
                                Toast.makeText(this, R.string.image_not_avilable, Toast.LENGTH_SHORT).show();
                            }

                        } else {
                            Toast.makeText(this, R.string.invalid_file, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Remote media needs a connection. It is sent as a photo with the
                        // auto-backup flag and the original URI.
                        if (!BabyUtils.isOnline(this)) {
                            Toast.makeText(this, R.string.no_internet_connection_autobackup, Toast.LENGTH_SHORT).show();
                        } else {
                            int mediaType = MEDIA_TYPE_PHOTO;

                            Intent intent = new Intent(this, NewMediaActivity.class);
                            intent.putExtra("com.beltenex.baby.EXTRA_PHOTO_URI", originalUri);
                            intent.putExtra("com.beltenex.baby.EXTRA_MEDIA_TYPE", mediaType);
                            intent.putExtra("com.beltenex.baby.EXTRA_IS_FROM_AUTO_BACKP", true);
                            intent.putExtra("com.beltenex.baby.EXTRA_PHOTO_TYPE", "choose");
                            startActivityForResult(intent, REQUEST_CREATE_NEW);
                        }
                    }
                }
                break;

            case REQUEST_CREATE_NEW:
                // After the first memory is created, the welcome button is relabelled, so its next
                // tap goes to the grid.
                if (resultCode == RESULT_OK && Memories.getTotalMemories() != 0) {
                    ((TextView) findViewById(R.id.bttn_add_memory)).setText(R.string.go_to_babybook);
                }
                break;
            case REQUEST_WATCH_ME_GROW_ADD_FIRST_MEASUREMENT:
                // Once a first measurement is saved from the empty screen, the full Watch Me Grow
                // screen opens.
                if (resultCode == RESULT_OK) {
                    Intent intent = new Intent(this, WatchMeGrowActivity.class);
                    startSubordinateActivity(intent);
                }
                break;
        }
    }
}
