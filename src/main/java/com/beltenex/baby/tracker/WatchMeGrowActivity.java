/*
 * Shows the selected baby's weekly photos as a horizontal gallery of 26 cards, each card holding
 * four consecutive weeks, and lets the user view or add the photo for any week. onCreate loads the
 * baby, prepares the gallery and posts creation of the inner adapter, whose getView fills each
 * card's four slots from WatchMeGrow rows and asks the download helper for missing images.
 * dispatchTouchEvent splits touches on the gallery into taps, which click a week frame, and
 * swipes, which scroll and are tracked. A frame click reaches onAddPhotoClicked, which either
 * opens the memory browser on existing photos or remembers the frame in mLastTouchedImage and
 * offers camera, gallery or baby-book sources. Their results return through onActivityResult, and
 * saveWatchMeEntry then stores the photo for the remembered frame's week, so that frame must be
 * remembered before any result arrives.
 */
package com.beltenex.baby.tracker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.beltenex.baby.Application;
import com.beltenex.baby.BaseAdsActivity;
import com.beltenex.baby.MasterActivity;
import com.beltenex.baby.R;
import com.beltenex.baby.ads.AdType;
import com.beltenex.baby.appboy.BabyAppboyManager;
import com.beltenex.baby.babyProfile.ChooseBabyBookActivity;
import com.beltenex.baby.capture.NewMediaActivity;
import com.beltenex.baby.database.DbManager;
import com.beltenex.baby.database.managers.BabyDataManager;
import com.beltenex.baby.database.objects.Babies;
import com.beltenex.baby.database.objects.Photos;
import com.beltenex.baby.database.objects.WatchMeGrow;
import com.beltenex.baby.memoryBrowser.MemoryBrowserActivity;
import com.beltenex.baby.photo.service.DownloadReceiverHelper;
import com.beltenex.baby.utils.AssociationMaskInterface;
import com.beltenex.baby.utils.BabyUtils;
import com.beltenex.baby.utils.DateUtil;
import com.beltenex.baby.utils.FileHelper;
import com.beltenex.baby.utils.ImageUtil;
import com.beltenex.baby.utils.PhotoDataRepair;
import com.beltenex.baby.utils.Settings;
import com.beltenex.baby.utils.Trace;
import com.beltenex.baby.utils.ViewUtil;
import com.beltenex.baby.views.CustomGallery;
import com.beltenex.core.Tracking;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

public class WatchMeGrowActivity extends BaseAdsActivity implements AssociationMaskInterface, GestureDetector.OnGestureListener,
    View.OnTouchListener {

  private static final String TAG = "WatchMeGrowActivity";
  private static final String PAGE_NAME = "beltenex.com/app-bby-book-wmg/wmghome";
  private static final String SECTION = "18";
  private static final String SUPER_CENTER_NAME = "app-bby-book";
  private static final String HEALTH_CENTER_NAME = "app-bby-watchmegrow";
  /**
   * Template for the tracking page name of a card; the percent sign is replaced with the 1-based
   * card number.
   */
  private static String mCardPageName = "beltenex.com/app-bby-book-wmg/wmg-%";

  /**
   * Raw screen coordinates recorded at ACTION_DOWN; the later move and up events measure their
   * distance from here to tell taps from swipes.
   */
  private float mLastMotionX = 0;
  private float mLastMotionY = 0;
  /**
   * Three-state gesture flag: null while the current gesture is undecided or after it ends, true
   * when it is being treated as a touch inside a picture (vertical or tiny movement), false once
   * it is treated as a horizontal swipe.
   */
  private Boolean isInPicture = null;
  /**
   * Card-slot backgrounds for weeks without a photo: the "on" image marks the slot holding the
   * current week, the "off" image every other empty slot.
   */
  private Drawable mWeekOnDrawable;
  private Drawable mWeekOffDrawable;

  private WatchMeGrowAdapter mAdapter;

  /**
   * Week frame last pressed in onAddPhotoClicked; saveWatchMeEntry reads its Integer tag as the
   * week number, so it must be set before any photo result comes back.
   */
  private View mLastTouchedImage;
  private GestureDetector gestureDetector;

  public static final int DIALOG_UPLOAD_PHOTO = 0;

  private CustomGallery mGallery = null;

  private DownloadReceiverHelper helper;

  private DbManager mDatabaseManager;
  private Babies mBaby;
  /**
   * Reused for the no-write-access message so repeated presses update one toast instead of
   * stacking new ones.
   */
  private Toast lastToast;

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState, "609", "18", "0", "1006", AdType.BANNER_AD, "252319", 0, 0);

    setContentView(R.layout.gallery);

    // The baby id comes from the stored preference and defaults to "1"; mBaby is used unchecked
    // throughout the activity and adapter.
    String babyId = Settings.singleton(this).getSetting("preference_selected_baby", "1");
    mBaby = Babies.findOneBy(Application.get().getDatabaseManager(), null, "_id", babyId);
    mDatabaseManager = Application.get().getDatabaseManager();

    gestureDetector = new GestureDetector(this);
    mGallery = (CustomGallery) findViewById(R.id.Gallery01);
    mGallery.setOnTouchListener(this);
    mWeekOffDrawable = ImageUtil.getAssetImage(this, R.drawable.week_by_week_off, 0);
    mWeekOnDrawable = ImageUtil.getAssetImage(this, R.drawable.week_by_week_on, 0);

    try {
      // When hosted inside a MasterActivity, this activity hides its own header and lets the
      // parent show the title; otherwise it shows its own header coloured for the baby and
      // configures the master activity reference held by Application.
      if (getParent() instanceof MasterActivity) {

        findViewById(R.id.header).setVisibility(View.GONE);
        ((MasterActivity) getParent()).hideMenu();
        ((MasterActivity) getParent()).hideRightSide();
        ((MasterActivity) getParent()).setHeaderTextOnly(getResources().getString(R.string.watch_me_grow));
      } else {
        setSelectedBaby("" + mBaby.getId());
        findViewById(R.id.header).setVisibility(View.VISIBLE);
        (Application.get().getMasterActivityRef()).hideMenu();
        (Application.get().getMasterActivityRef()).hideRightSide();
        (Application.get().getMasterActivityRef()).setHeaderTextOnly(getResources().getString(R.string.watch_me_grow));
      }
    } catch (Resources.NotFoundException e) {
      Trace.d(TAG, "Master Acitivity Reference Not found");
      e.printStackTrace();
    }

    // Runs after onCreate returns; configureNewView sizes each card from the gallery's width and
    // height, which are zero before the gallery is laid out.
    mGallery.post(new Runnable() {

      @Override
      public void run() {
        // 26 cards of four weeks each cover weeks 1 to 104.
        mAdapter = new WatchMeGrowAdapter(WatchMeGrowActivity.this, 26);
        // Each notifyDataSetChanged call (after a save, a browser result or a finished download)
        // also invalidates the gallery so it redraws.
        mAdapter.registerDataSetObserver(new DataSetObserver() {

          public void onChanged() {
            super.onChanged();

            mGallery.invalidate();
          }
        });

        mGallery.setAdapter(mAdapter);
        highlightCurrentWeek();
      }
    });

    // Download events for week photos requested by requestDownloadIfEmpty; only a finished
    // download has an effect, by rebuilding the visible cards so the new file is loaded.
    helper = new DownloadReceiverHelper(new DownloadReceiverHelper.DownloadEvents() {

      @Override
      public void onImageRequestedMaxTimes(long row_id) {

      }

      @Override
      public void onImageRequestFailed(long mId) {

      }

      @Override
      public void onImageReady(long mId) {

        if (mAdapter != null) {
          // Refresh the cards so the downloaded image is shown
          mAdapter.notifyDataSetChanged();
        }

      }
    });
  }

  @Override
  public void onResume() {

    super.onResume();

    // The download receiver is registered only while the activity is in the foreground, so
    // onImageReady refreshes cards only then.
    if (helper != null) {
      helper.register(this);
    }
  }

  public void onPause() {

    super.onPause();
    if (helper != null)
      helper.unregister(this);
  }

  /**
   * Looks the baby up again by id and, if found, tints the header with the baby's stored colour.
   */
  private void setSelectedBaby(String selectedBaby) {

    Babies baby = Babies.findOneBy(Application.get().getDatabaseManager(), null, "_id", selectedBaby);
    if (baby != null) {
      setSelectedBabyColor(baby.getAndroidColor());
    }

  }

  /**
   * Sets the background of the header based on the baby color
   * 
   * @param androidColor - the android color stored for the baby
   */
  private void setSelectedBabyColor(String androidColor) {

    RelativeLayout headerLayout = (RelativeLayout) findViewById(R.id.header);
    Drawable id = BabyUtils.getHeaderBackgroundDrawableId(this, androidColor);
    // A null drawable leaves the header's layout background unchanged.
    if (id != null) {
      headerLayout.setBackgroundDrawable(id);
    }
  }

  private void highlightCurrentWeek() {

    // Converts the baby's current week into a 1-based card number. For example, week 9 gives
    // ceil(9/4.0) = 3, which selects position 2, the card holding weeks 9 to 12. The result is
    // capped at 26 so the selection stays inside the 26 cards.
    int week = (int) Math.ceil(Long.valueOf(DateUtil.getCurrentWeek(mBaby.getDob())).intValue() / 4.0);
    // A baby past week 104 still selects the last card, 26.
    week = (int) Math.min(week, 26);
    if (week < 0) {
      week = 0;
    }

    // Selection is 0-based while week holds the 1-based card number, hence the minus one.
    mGallery.setSelection(week - 1);

    Hashtable<String, String> beacon = new Hashtable<String, String>();
    // The tracking page name uses the same 1-based card number, so week 9 reports card 3.
    String cardPageName = mCardPageName.replace("%", "" + week);

    beacon.put("pageName", cardPageName);
    beacon.put("prop37", SUPER_CENTER_NAME);
    beacon.put("prop38", HEALTH_CENTER_NAME);
    Tracking.getInstance(this).OmnitureTrackingPage(beacon);

  }

  /**
   * Intercepts every touch inside the gallery's on-screen rectangle and feeds it to the gallery's
   * onTouchEvent directly; touches outside go through normal dispatch.
   */
  public boolean dispatchTouchEvent(MotionEvent ev) {

    int action = ev.getAction();

    float currentMotionX = ev.getRawX();
    float currentMotionY = ev.getRawY();

    int[] location = new int[2];
    mGallery.getLocationOnScreen(location);
    Rect rect = new Rect(location[0], location[1], location[0] + mGallery.getWidth(), location[1] + mGallery.getHeight());

    // Raw coordinates are compared with the gallery's on-screen bounds, so the test holds
    // regardless of where the gallery sits in the window.
    if (!rect.contains((int) currentMotionX, (int) currentMotionY)) {
      return super.dispatchTouchEvent(ev);
    }

    switch (action) {
      case MotionEvent.ACTION_DOWN:

        mLastMotionX = currentMotionX;
        mLastMotionY = currentMotionY;
        return mGallery.onTouchEvent(ev);

      case MotionEvent.ACTION_MOVE:

        int deltaX = (int) Math.abs(currentMotionX - mLastMotionX);
        int deltaY = (int) Math.abs(currentMotionY - mLastMotionY);

        // A move counts as picture-like when it is more vertical than horizontal, or when both
        // deltas are below 10 pixels; for example dx 40, dy 5 is a swipe, while dx 6, dy 3 stays
        // picture-like.
        boolean isPicture = deltaY > deltaX || deltaY < 10 && deltaX < 10;
        // The first move decides the gesture; later moves can turn a picture-like gesture into a
        // swipe only within 100 ms of the down event, never back.
        if (isInPicture == null) {
          isInPicture = isPicture;
        } else if (isInPicture) {
          if (!isPicture && (ev.getEventTime() - ev.getDownTime()) < 100) {
            // Your finger's moved enough to recognize as a swipe.
            isInPicture = false;
          }
        }

        // While picture-like, moves are consumed without reaching the gallery, so it does not
        // scroll.
        if (isInPicture) {
          return true;
        }

        return mGallery.onTouchEvent(ev);

      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:

        float diff = Math.abs(mLastMotionX - currentMotionX);
        View touchedChild = null;
        // A release within 10 horizontal pixels of the down point and within 750 ms is a tap;
        // anything else is treated as the end of a swipe.
        if (diff < 10 && (ev.getEventTime() - ev.getDownTime()) < 750) {
          // this is a tap on one of the week frames
          isInPicture = null;
          // Find the child that lies fully inside the gallery
          int count = mGallery.getChildCount();

          // The first child whose left edge is past 0 and whose right edge is before the gallery's
          // right edge is taken as the centred card; partly visible neighbours are skipped.
          for (int i = 0; i < count; i++) {
            View v = mGallery.getChildAt(i);
            if (v.getLeft() > 0 && v.getRight() < mGallery.getRight()) {
              touchedChild = v;
              break;
            }
          }

          if (touchedChild != null & mGallery != null) {

            ViewGroup scrollView = (ViewGroup) touchedChild.findViewById(R.id.slideshow);
            int[] ids = { R.id.top_left, R.id.top_right, R.id.bottom_left, R.id.bottom_right };

            // Hit-tests the tap against each of the card's four week frames in screen coordinates
            // and clicks the first one containing it, which normally reaches onAddPhotoClicked
            // through the frame's click handling.
            for (int id : ids) {
              View imageFrame = scrollView.findViewById(id);

              int[] locationImageView = new int[2];
              imageFrame.getLocationOnScreen(locationImageView);
              Rect rectImage = new Rect(locationImageView[0], locationImageView[1], locationImageView[0] + imageFrame.getWidth(),
                  locationImageView[1] + imageFrame.getHeight());

              if (rectImage.contains((int) currentMotionX, (int) currentMotionY)) {
                imageFrame.performClick();
                return true;
              }
            }
          }

        } else {
          /**
           * OMNITURE: Fires when user swipes the week cards
           */
          isInPicture = null;
          // Builds the tracked card number from the first visible position; a leftward finger
          // movement (negative delta) reports one card and a rightward one another, before the
          // release is passed to the gallery.
          int index = mGallery.getFirstVisiblePosition();
          if (currentMotionX - mLastMotionX < 0) {
            index += 1;
            Application.get().getmBeacon().put("prop20", "beltenex.com/app-bby-book-wmg/wmg-" + index + "_bby-nvswipe");
            index += 1;
          } else {
            index += 1;
            Application.get().getmBeacon().put("prop20", "beltenex.com/app-bby-book-wmg/wmg-" + (index + 1) + "_bby-nvswipe");
          }

          String cardPageName = mCardPageName.replace("%", "" + index);

          Hashtable<String, String> beacon = new Hashtable<String, String>();
          beacon.put("pageName", cardPageName);
          beacon.put("prop37", SUPER_CENTER_NAME);
          beacon.put("prop38", HEALTH_CENTER_NAME);
          Tracking.getInstance(this).OmnitureTrackingPage(beacon);

          return mGallery.onTouchEvent(ev);
        }
        // A tap that hits no frame is still consumed, so the gallery never sees that release.
        return true;

      default:
        break;
    }

    // Other actions, such as extra pointers, are reported as not handled and never reach the
    // gallery.
    return false;
  }

  /**
   * The view's tag is its week number as set by the adapter's configure methods; with a stored
   * photo for that week the memory browser opens, otherwise the add-photo path runs.
   */
  public void onAddPhotoClicked(View view) {

    if (view.getTag() != null) {

      ArrayList<Boolean> mediaTypes = new ArrayList<Boolean>();
      ArrayList<String> photoUrls = new ArrayList<String>();
      ArrayList<Integer> photoIds = new ArrayList<Integer>();
      // Check if this week already has a photo
      int position = 0;
      // A photo id above zero for this week and baby means the week already has a photo.
      if (WatchMeGrow.findPhotoIdByWeekIdAndBabyId(Application.get().getDatabaseManager(), (Integer) view.getTag(), mBaby.getId()) > 0) {
        // find that week index
        Cursor thumbnailCursor = WatchMeGrow.findAllLargeUrlByBabyId(mDatabaseManager, mBaby.getId());
        try {
          if (thumbnailCursor.moveToFirst()) {

            int index = 0;
            while (!thumbnailCursor.isAfterLast()) {
              // Cursor columns as used here: 0 week id, 1 URL, 2 photo id, and 3 and 4 passed to
              // the validity check.
              if (PhotoDataRepair.isValidWatchMeGrow(thumbnailCursor.getInt(3), thumbnailCursor.getString(4))) {
                String url = thumbnailCursor.getString(1);
                int photoId = thumbnailCursor.getInt(2);

                mediaTypes.add(true);
                photoUrls.add(url);
                photoIds.add(photoId);

                if (thumbnailCursor.getInt(0) == (Integer) view.getTag()) {
                  position = index;
                }
                index++; // add up to index
              }
              thumbnailCursor.moveToNext();
            }
          } else {
            // If the baby has no rows at all, nothing opens and the add path is not taken either.
            return;
          }
        } finally {
          thumbnailCursor.close();
        }

        /**
         * OMNITURE: when an image is pressed to be opened in the MBA
         */
        Application.get().getmBeacon().put("prop20", PAGE_NAME + "_bby-bb-wmgimg_" + view.getTag() + "-v");

        // The browser result comes back under request code 1009, which only refreshes the cards.
        Intent i = new Intent(this, MemoryBrowserActivity.class);
        i.putExtra("pageName", PAGE_NAME);
        i.putExtra("com.beltenex.baby.BROWSER_PHOTOS", photoUrls).putExtra("com.beltenex.baby.MEDIA_TYPE", mediaTypes)
            .putExtra("com.beltenex.baby.ASSOCIATION_MASK", getFlag());

        i.putExtra("com.beltenex.baby.BROWSER_IDS", photoIds);
        i.putExtra("com.beltenex.baby.BROSWER_START", position);
        startActivityForResult(i, 1009);
        return;
      }
    }

    /**
     * OMNITURE: when add button is pressed
     */
    Hashtable<String, String> beacon = new Hashtable<String, String>();
    // The selected gallery position is 0-based and goes into the tracked value as is.
    int index = mGallery.getSelectedItemPosition();
    beacon.put("prop20", "beltenex.com/app-bby-book-wmg/wmg-" + index + "_bby-bb-wmgimg_" + view.getTag() + "-a");
    Tracking.getInstance(this).OmnitureTrackingAdHoc(beacon);

    // Remembered before the dialog opens so the photo picked afterwards is saved for this week.
    mLastTouchedImage = view;
    Babies currentBaby = BabyDataManager.getCurrentBaby(WatchMeGrowActivity.this);
    if (currentBaby != null) {
      // Without write access only a toast is shown; with no current baby nothing happens.
      if (currentBaby.hasWriteAccess()) {
        showDialog(DIALOG_UPLOAD_PHOTO);
      } else {
        if (lastToast == null) lastToast = Toast.makeText(this, "You do not have write access for this baby.", Toast.LENGTH_SHORT);
        lastToast.setText("You do not have write access for this baby.");
        lastToast.show();
      }
    }
  }

  @Override
  protected Dialog onCreateDialog(final int id, Bundle savedInstanceState) {

    AlertDialog.Builder builder = new AlertDialog.Builder(this);

    switch (id) {
      case DIALOG_UPLOAD_PHOTO:

        // The which index follows the order of items below: 0 camera, 1 device gallery, 2 baby
        // book.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {

            switch (which) {
              case 0:
                Application.get().launchCamera(WatchMeGrowActivity.this, 1);
                break;
              case 1:
                Application.get().onChoosePhotoClick(WatchMeGrowActivity.this);
                break;
              case 2:
                Intent intent = new Intent(WatchMeGrowActivity.this, ChooseBabyBookActivity.class);
                // The chosen baby-book photo returns under request code 1005.
                startActivityForResult(intent, 1005);
                break;
              default:
                break;
            }
          };
        };

        CharSequence[] items = { getString(R.string.launch_camera), getString(R.string.photo_choose), getString(R.string.baby_book_choose) };
        return builder.setTitle(getString(R.string.photo_title)).setItems(items, listener).create();
      default:
        break;
    }

    return null;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, final Intent data) {

    // The slide transition is applied for every returning result, whatever its code.
    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    switch (requestCode) {
      case 1009:
        if (resultCode == RESULT_OK) {
          mAdapter.notifyDataSetChanged();
        }
        break;
      // Results under 1001 are handled as camera snaps and those under 1002 as gallery picks; both
      // forward to NewMediaActivity, which returns under 1004.
      case 1001:
        handlePictureSnap(resultCode);
        break;
      case 1002:
        handlePictureChoose(resultCode, data);
        break;

      case 1005: {
        if (resultCode == RESULT_OK) {

          /**
           * OMNITURE: to prevent upload metric when importing a picture from Baby Book
           */
          Application.get().getmBeacon().put("dont_send_metric", "true");
          // With RESULT_OK, data is read without a null check.
          Bundle extras = data.getExtras();
          if (extras != null) {
            // photo id returned
            int photoId = Long.valueOf(extras.getLong("photo_id")).intValue();

            // if photo id is available, set it's new location flag
            if (photoId > 0) {
              // get Photo by Id and set proper location bit
              Photos p = Photos.findOneBy(Application.get().getDatabaseManager(), null, new String[] { "_id", photoId + "" });
              if (p != null) {
                // ORs this screen's flag into the photo's association mask, keeping existing bits,
                // and marks it dirty so the change is saved and flagged as changed.
                p.setAssociationMask(p.getAssociationMask() | getFlag());
                p.setDirty(1);
                p.save();
              }
            }

            // Called even when the photo id is 0, so an entry is written for the week in that case
            // too.
            saveWatchMeEntry(photoId);

          }
        }
        break;
      }

      // NewMediaActivity results; -1 is the default when the extra is absent, in which case
      // nothing is saved. The result code is not checked here.
      case 1004: {
        if (data != null) {
          long id = data.getLongExtra("com.beltenex.baby.babyProfile.BABY_PHOTO_ID", -1);
          if (id != -1) {
            saveWatchMeEntry(id);
          }
        }
      }
    }
  }

  /**
   * Resolves the picked item's file path from the media store; a null or http-prefixed path is
   * sent on as the original content URI only when online, while a local path must be a recognised
   * media type and an existing file before NewMediaActivity is started.
   */
  private void handlePictureChoose(int resultCode, Intent data) {

    if (resultCode == RESULT_OK) {
      /**
       * OMNITURE: to prevent upload metric when choosing a picture from gallery
       */
      Application.get().getmBeacon().put("dont_send_metric", "true");
      System.gc();

      Uri cameraPhotoURI = data.getData();
      Cursor cursor = null;

      // MEDIA GALLERY
      String[] projection = { MediaStore.Images.Media.DATA };
      cursor = getContentResolver().query(cameraPhotoURI, projection, null, null, null);
      String selectedImagePath = null;
      try {
        // A missing DATA column (index below 0) or an empty cursor leaves the path null, which
        // takes the online-only branch.
        int column_index = cursor.getColumnIndex(projection[0]);
        if (cursor.moveToFirst() && column_index >= 0) {
          selectedImagePath = cursor.getString(column_index);
        }
      } finally {
        cursor.close();
      }

      if (selectedImagePath == null || selectedImagePath.startsWith("http")) {
        if (BabyUtils.isOnline(WatchMeGrowActivity.this)) {
          setLaunchingNewActivityFromResult(true);
          Intent intent = new Intent(WatchMeGrowActivity.this, NewMediaActivity.class);
          intent.putExtra("com.beltenex.baby.EXTRA_PHOTO_URI", cameraPhotoURI);
          intent.putExtra("com.beltenex.baby.EXTRA_MEDIA_TYPE", 1);
          intent.putExtra("com.beltenex.baby.EXTRA_IS_FROM_AUTO_BACKP", true);
          intent.putExtra("com.beltenex.baby.EXTRA_PHOTO_TYPE", "choose");
          intent.putExtra("com.beltenex.baby.ASSOCIATION_MASK", getFlag());
          startActivityForResult(intent, 1004);
        } else {
          Toast.makeText(WatchMeGrowActivity.this, R.string.no_internet_connection_autobackup, Toast.LENGTH_SHORT).show();
        }
      } else {

        // -1 is treated as an unsupported file type and reported with the invalid-file toast.
        int type = BabyUtils.getMediaTypeFromUri(selectedImagePath);
        if (type != -1) {
          if (new File(selectedImagePath).exists()) {
            setLaunchingNewActivityFromResult(true);
            Intent intent = new Intent(this, NewMediaActivity.class);
            // Local files are passed as a URI parsed from the plain path rather than as the picked
            // content URI.
            intent.putExtra("com.beltenex.baby.EXTRA_PHOTO_URI", Uri.parse(selectedImagePath));
            intent.putExtra("com.beltenex.baby.EXTRA_PHOTO_TYPE", "choose");
            intent.putExtra("com.beltenex.baby.ASSOCIATION_MASK", getFlag());
            intent.putExtra("com.beltenex.baby.EXTRA_MEDIA_TYPE", 1);
            startActivityForResult(intent, 1004);
          } else {
            Toast.makeText(this, R.string.image_not_avilable, Toast.LENGTH_SHORT).show();
            return;
          }
        } else {
          Toast.makeText(this, R.string.invalid_file, Toast.LENGTH_LONG).show();
        }
      }
    }
  }

  /**
   * Handles a camera result: the photo URI comes from the media name factory, any media-store
   * image newer than the factory's last recorded id has its file deleted, and the photo is
   * orientation-corrected, copied into the baby-book directory under its own file name and handed
   * to NewMediaActivity.
   */
  private void handlePictureSnap(int resultCode) {

    if (resultCode == RESULT_OK) {
      System.gc();

      Uri photoUri = Application.get().getMediaNameFactory().getMediaNameAsUri();
      // This projection only supplies column names for getColumnIndex; the query itself passes
      // null and returns all columns.
      String[] projection = { MediaStore.Images.Media._ID };

      // Sorting by _ID descending puts the newest media-store image in the first row.
      Cursor cursor = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, MediaStore.Images.Media._ID + " DESC");

      // Look at the newest image in the media store
      if (cursor.moveToFirst()) {
        int columnIndex = cursor.getColumnIndex(projection[0]);
        int imageId = cursor.getInt(columnIndex);

        // For example, with a last recorded id of 120 and a newest row with id 121, the file at
        // row 121's DATA path is deleted.
        if (imageId > Application.get().getMediaNameFactory().getLastMediaId()) {
          // A newer image has been inserted into the media store, delete its file
          projection = new String[] { MediaStore.Images.Media.DATA };
          columnIndex = cursor.getColumnIndex(projection[0]);
          String imagePath = cursor.getString(columnIndex);
          Uri defaultUri = Uri.parse(imagePath);
          File file = new File(defaultUri.getPath());
          file.delete();
        }
      }

      String fileName = photoUri.getLastPathSegment();

      BabyUtils.correctImageOrientation(this, photoUri);

      FileHelper.copyfile(photoUri.toString(), Application.get().get_babybook_directory() + fileName);

      setLaunchingNewActivityFromResult(true);
      Intent intent = new Intent(WatchMeGrowActivity.this, NewMediaActivity.class);
      intent.putExtra("com.beltenex.baby.EXTRA_PHOTO_URI", photoUri);
      intent.putExtra("com.beltenex.baby.EXTRA_PHOTO_TYPE", "snap");
      intent.putExtra("com.beltenex.baby.EXTRA_MEDIA_TYPE", 1);
      intent.putExtra("com.beltenex.baby.ASSOCIATION_MASK", getFlag());
      startActivityForResult(intent, 1004);
    }
  }

  /**
   * Saves the given photo as the WatchMeGrow entry of the last touched week
   */
  private void saveWatchMeEntry(long photoId) {

    WatchMeGrow w = WatchMeGrow.findOneByWeekIdAndBabyId(mDatabaseManager, (Integer) mLastTouchedImage.getTag(), Long.valueOf(mBaby.getId())
        .intValue());
    if (w == null) {
      w = new WatchMeGrow(Application.get().getDatabaseManager());

      // Appboy update
      BabyAppboyManager.getInstance(this).fireWatchMeGrowEvent();
    }

    // The photo's guid is copied only if the photo row exists; the photo is also marked dirty and
    // saved.
    w.setBabyId(Long.valueOf(mBaby.getId()).intValue());
    w.setPhotoId((int) photoId);
    Photos p = Photos.getPhotoWithId(Application.get().getDatabaseManager(), (int) photoId);
    if (p != null) {
      w.setPhotoGuid(p.getGuid());
      p.setDirty(1);
      p.save();
    }
    w.setWeekId((Integer) mLastTouchedImage.getTag());
    w.setIsDeleted(0);
    // The guid is generated after the week id is set, so it is derived from the final week and
    // baby.
    w.setGuid(w.generateWeekIdGuid(mBaby));
    w.setDirty(1);
    w.save();

    // Rebuilds the cards so the new photo appears in its slot.
    mAdapter.notifyDataSetChanged();
  }

  @Override
  public boolean onDown(MotionEvent e) {

    return false;
  }

  /**
   * Records a tracking value and page for a fling; a leftward-to-rightward drag (start x less than
   * end x) reports from the first visible position, otherwise from the last. Returning false
   * leaves the fling to the gallery.
   */
  @Override
  public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
    int index = mGallery.getLastVisiblePosition();
    if (start.getX() - end.getX() < 0) {
      index = mGallery.getFirstVisiblePosition();
      Application.get().getmBeacon().put("prop20", "beltenex.com/app-bby-book-wmg/wmg-" + (index + 2) + "_bby-nvswipe");
    } else {
      Application.get().getmBeacon().put("prop20", "beltenex.com/app-bby-book-wmg/wmg-" + (index + 1) + "_bby-nvswipe");
    }
    String name = "beltenex.com/app-bby-book-wmg/wmg-" + (index + 1);

    Hashtable<String, String> beacon = new Hashtable<String, String>();
    beacon.put("pageName", name);
    beacon.put("prop37", SUPER_CENTER_NAME);
    beacon.put("prop38", HEALTH_CENTER_NAME);
    Tracking.getInstance(this).OmnitureTrackingPage(beacon);

    return false;
  }

  @Override
  public void onLongPress(MotionEvent e) {

  }

  @Override
  public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

    return false;
  }

  @Override
  public void onShowPress(MotionEvent e) {

  }

  @Override
  public boolean onSingleTapUp(MotionEvent e) {

    return false;
  }

  /**
   * Gestures reaching the gallery through its touch listener go to the gesture detector, whose
   * callbacks here only track flings.
   */
  @Override
  public boolean onTouch(View v, MotionEvent event) {

    return gestureDetector.onTouchEvent(event);
  }

  /**
   * Holds the four week slots of one card and their image views, stored as the card view's tag by
   * configureNewView and read back by clearMemory when the card is reused.
   */
  private static class ViewHolder {

    View topLeftMainView;
    View topRightMainView;
    View bottomLeftMainView;
    View bottomRightMainView;
    ImageView topLeft;
    ImageView topRight;
    ImageView bottomLeft;
    ImageView bottomRight;
  }

  /**
   * Builds the gallery's cards; positions are card indexes, and getItem and getItemId return
   * nothing useful because all card data is read directly from the database in the configure
   * methods.
   */
  private class WatchMeGrowAdapter extends BaseAdapter {

    private Context mContext;
    private int mCount;

    public WatchMeGrowAdapter(Context context, int count) {
      mContext = context;
      mCount = count;
    }

    public int getCount() {
      return mCount;
    }

    public Object getItem(int position) {
      return null;
    }

    public long getItemId(int position) {
      return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder holder = null;
      if (convertView == null) {
        // View.inflate with a null root leaves the card without layout params, which
        // configureNewView then creates.
        convertView = View.inflate(mContext, R.layout.watch_me_grow_panel, null);
        holder = new ViewHolder();
        configureNewView(convertView, holder);
      } else {
        // A recycled card has its old bitmaps released before being filled for the new position.
        holder = clearMemory(convertView);
      }

      long now = System.currentTimeMillis();
      // Card range in milliseconds from the date of birth, 2419200000 being 28 days and 86400000
      // one day: for position 1 the card shows dob + 29 days to dob + 56 days, while position 0
      // runs from dob to dob + 28 days.
      CharSequence lowerDate = DateFormat.format("MMM dd, yyyy", mBaby.getDob() + position * 2419200000L
          + (position != 0 ? 86400000L : 0)).toString();
      CharSequence upperDate = DateFormat.format("MMM dd, yyyy", mBaby.getDob() + position * 2419200000L + 2419200000L).toString();

      TextView textView = (TextView) convertView.findViewById(R.id.date);

      textView.setText(getString(R.string.week_from_to, lowerDate, upperDate));
      // All four slots use the same now, so at most one slot reads as the current week across a
      // card.
      configureTopLeft(position, holder, now);
      configureTopRight(position, holder, now);
      configureBottomLeft(position, holder, now);
      configureBottomRight(position, holder, now);
      mGallery.dispatchSetSelected(false);
      return convertView;
    }

    /**
     * Fills the card's first week (position * 4 + 1); it is current when now lies in the closed
     * range from the card start to 7 days (604800000 ms) later, both ends included.
     */
    private void configureTopLeft(int position, ViewHolder holder, long now) {

      View slide = holder.topLeftMainView;
      int weekNumber = position * 4 + 1;
      boolean isCurrentWeek = mBaby.getDob() + position * 2419200000L <= now
          && mBaby.getDob() + position * 2419200000L + 604800000L >= now;

      ((TextView) slide.findViewById(R.id.week_label1)).setText(isCurrentWeek ? getString(R.string.week_this) : getString(
          R.string.week_number, weekNumber));
      ((TextView) slide.findViewById(R.id.week_label2)).setText(isCurrentWeek ? getString(R.string.week_this) : getString(
          R.string.week_number, weekNumber));
      // The slot's tag is the week number that onAddPhotoClicked and saveWatchMeEntry read.
      slide.setTag(weekNumber);

      String[] imageInfo = WatchMeGrow.getThumbnailUrl(mDatabaseManager, weekNumber, (int) mBaby.getId());
      // An empty array means no photo for this week; otherwise index 0 is the image URL, 1 is
      // stored as the image's tag and 2 is the photo id used for downloads.
      if (imageInfo.length != 0) {
        Drawable drawable = ImageUtil.getAssetImage(WatchMeGrowActivity.this, Uri.parse(imageInfo[0]), 1);
        requestDownloadIfEmpty(imageInfo, drawable);

        if (drawable == null) {
          // A missing image is shown as a placeholder colour until the requested download triggers
          // a refresh.
          drawable = new ColorDrawable(ViewUtil.getPlaceHolderColor());
        }

        holder.topLeft.setImageDrawable(drawable);
        ((View) holder.topLeft.getParent()).setBackgroundDrawable(ImageUtil.getAssetImage(WatchMeGrowActivity.this,
            R.drawable.journal_background, 0));
        ((View) holder.topLeft.getParent()).setVisibility(View.VISIBLE);
        holder.topLeft.setTag(imageInfo[1]);
        slide.findViewById(R.id.week_label2).setVisibility(View.VISIBLE);
      } else {
        ((View) holder.topLeft.getParent()).setVisibility(View.GONE);
        // Without a photo the image frame is hidden and the slot's own background marks whether it
        // is the current week.
        slide.setBackgroundDrawable(isCurrentWeek ? mWeekOnDrawable : mWeekOffDrawable);
      }
    }

    /**
     * Second week (position * 4 + 2); current when now is after card start + 7 days and at most
     * card start + 14 days. For position 2 (week 10) that is after dob + 63 days up to dob + 70
     * days.
     */
    private void configureTopRight(int position, ViewHolder holder, long now) {

      View slide = holder.topRightMainView;
      int weekNumber = position * 4 + 2;
      boolean isCurrentWeek = mBaby.getDob() + position * 2419200000L + 604800000L < now
          && mBaby.getDob() + position * 2419200000L + 1209600000L >= now;

      ((TextView) slide.findViewById(R.id.week_label1)).setText(isCurrentWeek ? getString(R.string.week_this) : getString(
          R.string.week_number, weekNumber));
      ((TextView) slide.findViewById(R.id.week_label2)).setText(isCurrentWeek ? getString(R.string.week_this) : getString(
          R.string.week_number, weekNumber));
      slide.setTag(weekNumber);

      String[] imageInfo = WatchMeGrow.getThumbnailUrl(mDatabaseManager, weekNumber, (int) mBaby.getId());
      if (imageInfo.length != 0) {
        Drawable drawable = ImageUtil.getAssetImage(WatchMeGrowActivity.this, Uri.parse(imageInfo[0]), 1);
        requestDownloadIfEmpty(imageInfo, drawable);

        if (drawable == null) {
          drawable = new ColorDrawable(ViewUtil.getPlaceHolderColor());
        }
        holder.topRight.setImageDrawable(drawable);
        ((View) holder.topRight.getParent()).setBackgroundDrawable(ImageUtil.getAssetImage(WatchMeGrowActivity.this,
            R.drawable.journal_background, 0));
        ((View) holder.topRight.getParent()).setVisibility(View.VISIBLE);
        holder.topRight.setTag(imageInfo[1]);
        slide.findViewById(R.id.week_label2).setVisibility(View.VISIBLE);
      } else {
        ((View) holder.topRight.getParent()).setVisibility(View.GONE);
        slide.setBackgroundDrawable(isCurrentWeek ? mWeekOnDrawable : mWeekOffDrawable);
      }
    }

    /**
     * Third week (position * 4 + 3); current when now is after card start + 14 days and at most
     * card start + 21 days. Unlike the other slots, an empty one here also hides its second label.
     */
    private void configureBottomLeft(int position, ViewHolder holder, long now) {

      View slide = holder.bottomLeftMainView;
      int weekNumber = position * 4 + 3;
      boolean isCurrentWeek = mBaby.getDob() + position * 2419200000L + 1209600000L < now
          && mBaby.getDob() + position * 2419200000L + 1814400000L >= now;

      ((TextView) slide.findViewById(R.id.week_label1)).setText(isCurrentWeek ? getString(R.string.week_this) : getString(
          R.string.week_number, weekNumber));
      ((TextView) slide.findViewById(R.id.week_label2)).setText(isCurrentWeek ? getString(R.string.week_this) : getString(
          R.string.week_number, weekNumber));
      slide.setTag(weekNumber);

      String[] imageInfo = WatchMeGrow.getThumbnailUrl(mDatabaseManager, weekNumber, (int) mBaby.getId());
      if (imageInfo.length != 0) {
        Drawable drawable = ImageUtil.getAssetImage(WatchMeGrowActivity.this, Uri.parse(imageInfo[0]), 1);
        requestDownloadIfEmpty(imageInfo, drawable);

        if (drawable == null) {
          drawable = new ColorDrawable(ViewUtil.getPlaceHolderColor());
        }

        holder.bottomLeft.setImageDrawable(drawable);
        ((View) holder.bottomLeft.getParent()).setBackgroundDrawable(ImageUtil.getAssetImage(WatchMeGrowActivity.this,
            R.drawable.journal_background, 0));
        ((View) holder.bottomLeft.getParent()).setVisibility(View.VISIBLE);
        holder.bottomLeft.setTag(imageInfo[1]);
        slide.findViewById(R.id.week_label2).setVisibility(View.VISIBLE);
      } else {
        ((View) holder.bottomLeft.getParent()).setVisibility(View.GONE);
        slide.findViewById(R.id.week_label2).setVisibility(View.GONE);
        slide.setBackgroundDrawable(isCurrentWeek ? mWeekOnDrawable : mWeekOffDrawable);
      }
    }

    /**
     * Fourth week (position * 4 + 4); current when now is after card start + 21 days and at most
     * card start + 28 days, which is the card's end.
     */
    private void configureBottomRight(int position, ViewHolder holder, long now) {

      View slide = holder.bottomRightMainView;
      int weekNumber = position * 4 + 4;
      boolean isCurrentWeek = mBaby.getDob() + position * 2419200000L + 1814400000L < now
          && mBaby.getDob() + position * 2419200000L + 2419200000L >= now;

      ((TextView) slide.findViewById(R.id.week_label1)).setText(isCurrentWeek ? getString(R.string.week_this) : getString(
          R.string.week_number, weekNumber));
      ((TextView) slide.findViewById(R.id.week_label2)).setText(isCurrentWeek ? getString(R.string.week_this) : getString(
          R.string.week_number, weekNumber));
      slide.setTag(weekNumber);

      String[] imageInfo = WatchMeGrow.getThumbnailUrl(mDatabaseManager, weekNumber, (int) mBaby.getId());
      if (imageInfo.length != 0) {
        Drawable drawable = ImageUtil.getAssetImage(WatchMeGrowActivity.this, Uri.parse(imageInfo[0]), 1);
        requestDownloadIfEmpty(imageInfo, drawable);

        if (drawable == null) {
          drawable = new ColorDrawable(ViewUtil.getPlaceHolderColor());
        }

        holder.bottomRight.setImageDrawable(drawable);
        ((View) holder.bottomRight.getParent()).setBackgroundDrawable(ImageUtil.getAssetImage(WatchMeGrowActivity.this,
            R.drawable.journal_background, 0));
        ((View) holder.bottomRight.getParent()).setVisibility(View.VISIBLE);
        holder.bottomRight.setTag(imageInfo[1]);
        slide.findViewById(R.id.week_label2).setVisibility(View.VISIBLE);
      } else {
        ((View) holder.bottomRight.getParent()).setVisibility(View.GONE);
        slide.setBackgroundDrawable(isCurrentWeek ? mWeekOnDrawable : mWeekOffDrawable);
      }
    }

    /**
     * Sizes a new card to 80% of the gallery width with height width * 623 / 498, capped at the
     * gallery height; for a 500 x 700 gallery that gives 400 x 500 (400 * 623 / 498 is about
     * 500.4). It then writes the baby's name and caches the slot views in the holder.
     */
    private void configureNewView(View parentView, ViewHolder holder) {

      Gallery.LayoutParams viewParams = (Gallery.LayoutParams) parentView.getLayoutParams();
      float width = mGallery.getWidth() * 0.8f;
      float height = Math.min(mGallery.getHeight(), width * 623 / 498f);

      if (viewParams == null) {
        viewParams = new Gallery.LayoutParams((int) width, (int) height);
      }

      parentView.setLayoutParams(viewParams);

      // header stuff starts here
      ((TextView) parentView.findViewById(R.id.name)).setText(mBaby.getDisplayScreenName());

      holder.topLeftMainView = parentView.findViewById(R.id.top_left);
      holder.topLeft = (ImageView) holder.topLeftMainView.findViewById(R.id.image);
      holder.topRightMainView = parentView.findViewById(R.id.top_right);
      holder.topRight = (ImageView) holder.topRightMainView.findViewById(R.id.image);
      holder.bottomLeftMainView = parentView.findViewById(R.id.bottom_left);
      holder.bottomLeft = (ImageView) holder.bottomLeftMainView.findViewById(R.id.image);
      holder.bottomRightMainView = parentView.findViewById(R.id.bottom_right);
      holder.bottomRight = (ImageView) holder.bottomRightMainView.findViewById(R.id.image);

      parentView.setTag(holder);

    }

    /**
     * Recycles the bitmaps of the reused card's background, of each slot image and its frame
     * background (only when that image has a drawable), and of each slot background. Every
     * drawable is cast to BitmapDrawable.
     */
    private ViewHolder clearMemory(View convertView) {

      ViewHolder holder = (ViewHolder) convertView.getTag();
      ((BitmapDrawable) convertView.getBackground()).getBitmap().recycle();

      BitmapDrawable bottomLeft = ((BitmapDrawable) holder.bottomLeft.getDrawable());
      if (bottomLeft != null) {
        bottomLeft.getBitmap().recycle();
        ((BitmapDrawable) ((View) holder.bottomLeft.getParent()).getBackground()).getBitmap().recycle();
      }
      BitmapDrawable topLeft = ((BitmapDrawable) holder.topLeft.getDrawable());
      if (topLeft != null) {
        topLeft.getBitmap().recycle();
        ((BitmapDrawable) ((View) holder.topLeft.getParent()).getBackground()).getBitmap().recycle();
      }
      BitmapDrawable topRight = ((BitmapDrawable) holder.topRight.getDrawable());
      if (topRight != null) {
        topRight.getBitmap().recycle();
        ((BitmapDrawable) ((View) holder.topRight.getParent()).getBackground()).getBitmap().recycle();
      }
      BitmapDrawable bottomRight = ((BitmapDrawable) holder.bottomRight.getDrawable());
      if (bottomRight != null) {
        bottomRight.getBitmap().recycle();
        ((BitmapDrawable) ((View) holder.bottomRight.getParent()).getBackground()).getBitmap().recycle();
      }

      BitmapDrawable topRightDrawable = (BitmapDrawable) holder.topRightMainView.getBackground();
      if (topRightDrawable != null)
        topRightDrawable.getBitmap().recycle();

      BitmapDrawable topLeftDrawable = (BitmapDrawable) holder.topLeftMainView.getBackground();
      if (topLeftDrawable != null)
        topLeftDrawable.getBitmap().recycle();

      BitmapDrawable bottomRightDrawable = (BitmapDrawable) holder.bottomRightMainView.getBackground();
      if (bottomRightDrawable != null)
        bottomRightDrawable.getBitmap().recycle();

      BitmapDrawable bottomLeftDrawable = (BitmapDrawable) holder.bottomLeftMainView.getBackground();
      if (bottomLeftDrawable != null)
        bottomLeftDrawable.getBitmap().recycle();

      return holder;
    }
  }

  /**
   * Called from the four configure methods of the adapter to request a download of the week's photo
   * when its image is missing.
   * 
   * @param wmg array which includes url, photo guid, photo id
   * @param drawable the loaded image, or null if none could be loaded
   */
  private void requestDownloadIfEmpty(String[] wmg, Drawable drawable) {

    try {
      String imageURL = wmg[0];
      if (drawable == null || imageURL == null || imageURL.isEmpty()) {
        // get photo from DB
        int photoId = Integer.parseInt(wmg[2]);
        Photos photo = Photos.getPhotoWithId(Application.get().getDatabaseManager(), photoId);
        if (photo != null && BabyUtils.shouldDownloadMedia(this, BabyDataManager.getCurrentBaby(this))) {

          // request image download
          if (helper != null) helper.requestDownload(this, photo);
        }
      }

    } catch (Exception e) {
      e.printStackTrace(); // might be caused by null pointer exception or while converting String id
                           // to int
    }
  }

  /**
   * The value ORed into association masks and passed as the association mask extra to the browser
   * and to NewMediaActivity.
   */
  @Override
  public int getFlag() {

    return 4;
  }

  @Override
  protected void onAdsVisible() {

  }

  @Override
  protected void onAdsGone() {

  }

  @Override
  protected void onChildScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

  }

}
