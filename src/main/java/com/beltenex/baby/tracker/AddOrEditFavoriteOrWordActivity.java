/*
 * Adds a new favorite or word entry for the current baby, or edits or soft-deletes an existing
 * one, with a date, a name, an optional note and at most one attached photo or video. onCreate
 * reads the intent extras (entry id, book type, date, title, note, media ids) into fields and
 * views; a nonzero FavoriteId or WordsId switches the screen to edit mode, where Done and Delete
 * take the place of Save and Cancel. Media arrives through onActivityResult from the camera,
 * gallery, baby-book picker and NewMediaActivity steps. These steps keep photoId, videoId,
 * isPhotoSet, isVideoSet, mMediaType and mMediaUri in step with the thumbnail in mMediaView.
 * onSaveClick writes a new Favorites or Words row, while onDoneClick updates the stored row only
 * when isDifference finds a change; both mark the rows they touch as dirty. The choice between the
 * two tables is made by comparing mBabyBookType with "Favorites", and getFlag supplies the
 * matching association bit for media rows.
 */
package com.beltenex.baby.tracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.beltenex.baby.Application;
import com.beltenex.baby.BaseActivity;
import com.beltenex.baby.R;
import com.beltenex.baby.appboy.BabyAppboyManager;
import com.beltenex.baby.babyProfile.ChooseBabyBookActivity;
import com.beltenex.baby.capture.CaptionActivity;
import com.beltenex.baby.capture.NewMediaActivity;
import com.beltenex.baby.database.managers.BabyDataManager;
import com.beltenex.baby.database.objects.Babies;
import com.beltenex.baby.database.objects.Favorites;
import com.beltenex.baby.database.objects.Photos;
import com.beltenex.baby.database.objects.Videos;
import com.beltenex.baby.database.objects.Words;
import com.beltenex.baby.memoryBrowser.MemoryBrowserActivity;
import com.beltenex.baby.photo.service.DownloadReceiverHelper;
import com.beltenex.baby.utils.AssociationMaskInterface;
import com.beltenex.baby.utils.BabyUtils;
import com.beltenex.baby.utils.FileHelper;
import com.beltenex.baby.utils.ImageUtil;
import com.beltenex.baby.utils.SaveMediaListener;
import com.beltenex.baby.utils.SaveMediaTask;
import com.beltenex.baby.utils.Settings;
import com.beltenex.baby.utils.ViewUtil;
import com.beltenex.core.Tracking;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

/**
 * AddOrEditFavoriteOrWordActivity
 * Shows Screen where user can add or edit Favorite or Word details.
 */
public class AddOrEditFavoriteOrWordActivity extends BaseActivity implements AssociationMaskInterface {

    private static final String TAG = "AddOrEditFavoriteOrWordActivity";

    /**
     * Reported as prop37 in the page-view tracking of onResume; onNoteClick passes the same
     * literal to CaptionActivity.
     */
    private static final String mSuperCenterName = "app-bby-book";

    /**
     * Tracking page name from the "pageName" extra. Several handlers cut a suffix from it after
     * the last "add", "edit" or "/", so it must be non-null before any click handler runs.
     */
    private String mPageName;

    /**
     * Read from the "prop38" extra and reported unchanged as prop38 on every resume.
     */
    private String mHealthCenterName;

    private ImageView mMediaView;

    /**
     * Holds the entry's name, meaning a favorite's title or the word itself. isValid rejects a
     * blank value, and on save its text becomes the row title.
     */
    private EditText favoritesTypeName;

    /**
     * Note text, edited through CaptionActivity; onNoteClick does not pass the "Optional"
     * placeholder on as a caption.
     */
    private TextView noteView;

    /**
     * Date text, MM/dd/yyyy when set from a stored date or today, or M/d/yyyy after the date
     * picker; getDate parses either form back into a Date when saving.
     */
    private TextView whenView;

    /**
     * Location of the attached media for viewing. A non-null value together with isPhotoSet or
     * isVideoSet makes onNewMediaClick open the browser instead of the add-media dialog.
     */
    private Uri mMediaUri;

    /**
     * Id of the edited entry. 0 means a new entry, because Bundle.getLong gives 0 for a missing
     * key; null means the intent carried no extras at all.
     */
    private Long typeId;
    /**
     * The -1 defaults stand until the extras are read. In onDoneClick a photoId or videoId of -1
     * makes a new row be saved from image_name, 0 means nothing attached, and positive values are
     * row ids.
     */
    private int photoId = -1;
    private int videoId = -1;
    /**
     * Whether a photo or a video is attached. onSaveClick links only the photo when both are true,
     * and the 1009 result clears both.
     */
    private boolean isPhotoSet = false;
    private boolean isVideoSet = false;

    /**
     * Baby loaded in onCreate. getDataObject and the permission checks use its id, while saving
     * and the 1009 result use the preference_selected_baby setting instead.
     */
    private Babies currentBaby;
    /**
     * Receives download results for photos; it is registered only between onResume and onPause.
     */
    private DownloadReceiverHelper helper;
    /**
     * One toast object reused by showInvalidAccessToast, so repeated taps update its text instead
     * of creating a new toast each time.
     */
    private Toast lastToast;

    private String loc = null;
    /**
     * File name of the last camera photo, set in the 1001 result listener. onDoneClick passes it
     * to BabyUtils.savePhoto or saveVideo when the id is still -1.
     */
    private String image_name = null;
    /**
     * Read from the "BabyBookType" extra and shown as the header title. "Favorites" (any case)
     * selects the Favorites table, and other values select Words. It must be set, since every
     * comparison calls a method on it.
     */
    private String mBabyBookType = null;
    /**
     * Kind of the current or pending attachment: 0 none, 1 photo, 2 video, and -1 when
     * BabyUtils.getMediaTypeFromUri does not recognize a gallery file. The 1004 result uses it to
     * pick the Photos or Videos table.
     */
    private int mMediaType = 0;

    /**
     * Favorite category index from the "FavoritesType" extra, mapped for 0 to 12 by
     * getTitleFromType. Local tracking strings named mType shadow it inside the handlers, so there
     * it is reached as this.mType.
     */
    private int mType;

    /**
     * Label for the name field, either the category title or "Word"; the NAME_NOT_EXISTS dialog
     * builds its message from it.
     */
    private String mNameType;

    /**
     * Managed dialog ids for showDialog. The date picker uses the literal id 1, so the ids 0 to 3
     * are all in use and must stay distinct.
     */
    private static final int DIALOG_UPLOAD_PHOTO = 0;

    private static final int NAME_NOT_EXISTS = 2;

    private static final int DIALOG_DELETE = 3;

    /**
     * Sets up the views, reads the extras to choose between add and edit mode, fills the fields
     * and the media thumbnail, and then locks the name field when editing is not allowed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.add_favorite_or_word);

        // Of the download callbacks only onImageReady does work, redrawing through refreshPhoto,
        // which ignores ids other than the attached photo. Failures and repeated failures are not
        // acted on.
        helper = new DownloadReceiverHelper(new DownloadReceiverHelper.DownloadEvents() {
            @Override
            public void onImageReady(long id) {
                refreshPhoto((int) id);
            }

            @Override
            public void onImageRequestFailed(long id) {
            }

            @Override
            public void onImageRequestedMaxTimes(long id) {
            }
        });

        currentBaby = BabyDataManager.getCurrentBaby(this);

        // hide header buttons
        findViewById(R.id.baby_header_view_leftbutton).setVisibility(View.GONE);
        findViewById(R.id.baby_header_view_rightbutton).setVisibility(View.GONE);

        favoritesTypeName = (EditText) findViewById(R.id.favorite_type_center_text);

        favoritesTypeName.clearFocus();

        favoritesTypeName.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (mBabyBookType.equalsIgnoreCase("Favorites")) {
                    // Takes the text after the last "add" in the page name; for example, a name
                    // ending in "addfoods" gives "foods". Without "add", lastIndexOf returns -1
                    // and the cut starts at index 2.
                    String mType = mPageName.substring(mPageName.lastIndexOf("add") + "add".length(), mPageName.length());
                    Hashtable<String, String> pageInfo = new Hashtable<String, String>();
                    pageInfo.put("prop20", mPageName + "_bby_bb-" + mType + "_" + mType);
                    Tracking.getInstance(AddOrEditFavoriteOrWordActivity.this).OmnitureTrackingAdHoc(pageInfo);
                } else {
                    // For words, the tracking value also drops focus and hides the soft keyboard
                    // for the name field.
                    String mType = mPageName.substring(mPageName.lastIndexOf("add") + "add".length(), mPageName.length());
                    Hashtable<String, String> pageInfo = new Hashtable<String, String>();
                    pageInfo.put("prop20", mPageName + "_bby_bb-" + mType + "_wrd");
                    Tracking.getInstance(AddOrEditFavoriteOrWordActivity.this).OmnitureTrackingAdHoc(pageInfo);
                    favoritesTypeName.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(favoritesTypeName.getWindowToken(), 0);
                }
            }
        });

        whenView = (TextView) findViewById(R.id.when_center_text);

        // default to today's date
        String today = DateFormat.format("MM/dd/yyyy", Calendar.getInstance().getTimeInMillis()).toString();
        whenView.setText(today);

        noteView = (TextView) findViewById(R.id.note_center_text);

        mMediaView = (ImageView) findViewById(R.id.mediaButton);

        View cancelButton = findViewById(R.id.cancel_button);
        final View deleteButton = findViewById(R.id.delete_button);
        final View doneButton = findViewById(R.id.done_button);
        final View saveButton = findViewById(R.id.save_button);

        // Without extras the fields stay empty in add mode, but mBabyBookType and mPageName stay
        // null.
        Bundle b = getIntent().getExtras();

        if (b != null) {
            mPageName = b.getString("pageName");

            mHealthCenterName = b.getString("prop38");

            mBabyBookType = b.getString("BabyBookType");

            ((TextView) findViewById(R.id.baby_header_view_header_title)).setText(mBabyBookType);

            String date = b.getString("Date");

            // Because getLong returns 0 for a missing key, WordsId is read only when FavoriteId is
            // absent or 0.
            typeId = b.getLong("FavoriteId");

            if (typeId == 0) {
                typeId = b.getLong("WordsId");
            }

            if (typeId != 0) {
                saveButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);

                deleteButton.setVisibility(View.VISIBLE);
                doneButton.setVisibility(View.VISIBLE);

                // Loads the stored entry so the permission check can inspect it; getDataObject
                // gives null when currentBaby is null.
                Object o = getDataObject();

                if (!TrackerUtil.hasPermissionToEdit(this, currentBaby, o)) {
                    // hide delete button as name, etc for entry can't be
                    // changed
                    deleteButton.setVisibility(View.GONE);
                }
            }

            // Numeric date of a word in milliseconds; 0 when the extra is absent.
            Long wordDate = b.getLong("WordsDate");

            String favoriteOrWord = b.getString("Title");

            String note = b.getString("Note");

            // getInt gives 0 for a missing key, so without media these replace the -1 defaults
            // with 0.
            photoId = b.getInt("PhotoId");
            videoId = b.getInt("VideoId");

            // Favorites take their labels from the category index, while every other book type
            // gets fixed "Words"/"Word" labels.
            if(mBabyBookType.equalsIgnoreCase("Favorites")) {
                mType = b.getInt("FavoritesType");

                setFieldsFromType();
            } else {
                ((TextView) findViewById(R.id.favorites_title)).setText("Words");
                ((TextView) findViewById(R.id.favorite_type)).setText("Word");

                mNameType = "Word";
            }

            // A non-blank "Date" string, expected as yyyy-MM-dd with anything after a space
            // ignored, takes precedence over WordsDate. When neither is present, today's date from
            // above stays.
            if (date != null && !date.trim().equalsIgnoreCase("")) {
                setWhenFromDBTime(date);
            } else if (wordDate != 0) {
                setWhenFromWordsDate(wordDate);
            }

            if (favoriteOrWord != null && !favoriteOrWord.trim().equalsIgnoreCase("")) {
                favoritesTypeName.setText(favoriteOrWord);
            }
            if (note != null && !note.trim().equalsIgnoreCase("")) {

                noteView.setText(note);
            }

            // When both ids are positive, only the photo is loaded; mMediaType 1 marks a photo.
            if (photoId > 0) {
                mMediaType = 1;
                isPhotoSet = true;

                // findOneBy matches the _id column against the id given as a string.
                Photos photo = Photos.findOneBy(Application.get().getDatabaseManager(), null, "_id", "" + photoId);

                if (photo != null) {
                    // Converts 5 dp and 7 dp to pixels for this screen's density, truncating by
                    // the int cast; at density 2.0 that gives 10 and 14 pixels. setPadding takes
                    // left, top, right, bottom, so left and top get the 5 dp value and right and
                    // bottom the 7 dp value.
                    int paddingTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources()
                            .getDisplayMetrics());
                    int paddingRight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources()
                            .getDisplayMetrics());

                    mMediaView.setPadding(paddingTop, paddingTop, paddingRight, paddingRight);

                    // May show the placeholder colour and request a download when the thumbnail is
                    // not on the device.
                    setPhotoOrDownload(photo);

                    int backgroundId = R.drawable.note_attach;

                    // do not apply background twice
                    if (mMediaView.getBackground() == null) {
                        mMediaView.setBackgroundDrawable(ImageUtil.getAssetImage(this, backgroundId, 0));
                    }

                    // Set here even when setPhotoOrDownload fell back to the placeholder, so the
                    // viewer can still be opened for a photo whose thumbnail is missing.
                    mMediaUri = Uri.parse(photo.getLargeUrl());
                }
            } else if(videoId > 0) {
                mMediaType = 2;
                isVideoSet = true;

                Videos video = Videos.findOneBy(Application.get().getDatabaseManager(), null, "_id", "" + videoId);

                if (video != null) {
                    int paddingTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources()
                            .getDisplayMetrics());
                    int paddingRight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources()
                            .getDisplayMetrics());

                    mMediaView.setPadding(paddingTop, paddingTop, paddingRight, paddingRight);

                    // Videos are never downloaded here. When the local thumbnail cannot be loaded,
                    // the placeholder colour is shown.
                    Drawable assetImage = ImageUtil.getAssetImage(this, Uri.parse(video.getThumbnailLocalUrl()), 1);

                    Drawable image;

                    if (assetImage != null) {
                        image = assetImage;
                    } else {
                        image = new ColorDrawable(ViewUtil.getPlaceHolderColor());
                    }

                    mMediaView.setImageDrawable(image);

                    int backgroundId = R.drawable.note_attach;

                    // do not apply background twice
                    if (mMediaView.getBackground() == null) {
                        mMediaView.setBackgroundDrawable(ImageUtil.getAssetImage(this, backgroundId, 0));
                    }

                    // Videos are viewed from their local file, photos from their large URL.
                    mMediaUri = Uri.parse(video.getLocalUrl());
                }
            }
        }
        Application.get().setHeaderColor(findViewById(R.id.baby_header_viewLayout));

        // Setting this listener replaces the one installed above. A click on the name field now
        // runs only showInvalidAccessToast, which shows nothing when editing is allowed.
        favoritesTypeName.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showInvalidAccessToast();
            }

        });

        // In add mode, or with edit permission, the name field can take focus and long presses;
        // otherwise both are turned off, so the text cannot be changed.
        if (hasPermissionToEditOrIsAdding()) {
            favoritesTypeName.setFocusable(true);
            favoritesTypeName.setLongClickable(true);
        } else {
            favoritesTypeName.setLongClickable(false);
            favoritesTypeName.setFocusable(false);
        }

    }

    /**
     * Sends a page-view event on every resume, then registers the download receiver and redraws
     * the attached photo from the database.
     */
    @Override
    protected void onResume() {
        super.onResume();

        Hashtable<String, String> pageInfo = new Hashtable<String, String>();

        pageInfo.put("pageName", mPageName);

        pageInfo.put("prop37", mSuperCenterName);

        pageInfo.put("prop38", mHealthCenterName);

        Tracking.getInstance(this).OmnitureTrackingPage(pageInfo);

        if (helper != null) {
            helper.register(this);
        }

        // Does nothing unless a photo is attached (mMediaType 1 and photoId > 0).
        refreshPhoto(photoId);
    }

    /**
     * Unregisters the receiver registered in onResume; the two calls must stay paired.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (helper != null) {
            helper.unregister(this);
        }
    }

    /**
     * Shows the photo's local thumbnail when it can be loaded. Otherwise it shows the placeholder
     * colour and, when BabyUtils.shouldDownloadMedia allows it for the current baby, asks the
     * helper to fetch the photo. The finished download comes back through onImageReady and
     * refreshPhoto, which call this method again.
     */
    private void setPhotoOrDownload(Photos photo) {
        Drawable image;

        String thumbnailUrl = photo.getThumbnailLocalUrl();
        // A null or empty thumbnail path skips the image lookup and goes straight to the
        // placeholder.
        Drawable assetImage = (thumbnailUrl == null || thumbnailUrl.isEmpty()) ? null
                : ImageUtil.getAssetImage(this, Uri.parse(thumbnailUrl), 1);
        if (assetImage != null) {
            image = assetImage;
            // mMediaUri changes here only when the thumbnail exists.
            mMediaUri = Uri.parse(photo.getLargeUrl());
        } else {
            // photo is not available on this device.

            // check to see if we should download this photo
            if (BabyUtils.shouldDownloadMedia(this, BabyDataManager.getCurrentBaby(this))) {

                // request a download for this photo
                if (helper != null) {
                    helper.requestDownload(this, photo);
                }
            }
            // default to color
            image = new ColorDrawable(ViewUtil.getPlaceHolderColor());
        }

        mMediaView.setImageDrawable(image);
        // Forces a redraw with the new drawable.
        mMediaView.invalidate();
    }

    /**
     * Reloads and redraws only when a photo is attached and the id matches it; for example, with
     * photoId 12 an event for id 7 does nothing.
     */
    private void refreshPhoto(int id) {
        if (mMediaType == 1 && photoId > 0 && photoId == id) {
            Photos photo = Photos.getPhotoWithId(Application.get().getDatabaseManager(), id);

            if (photo != null) {
                setPhotoOrDownload(photo);
            }
        }
    }

    /**
     * Add mode is typeId null or 0; otherwise TrackerUtil.hasPermissionToEdit decides for the
     * stored entry. The entry is read from the database on every call.
     */
    private boolean hasPermissionToEditOrIsAdding() {

        boolean isAdd = typeId == null || typeId.intValue() == 0;

        Object o = getDataObject();

        boolean canEdit = TrackerUtil.hasPermissionToEdit(this, currentBaby, o);

        return isAdd || canEdit;
    }

    /**
     * For category 1 the header reads "Favorite Foods" and the field label "Foods"; an unknown
     * category gives a header of "Favorite" plus spaces and a blank label.
     */
    private void setFieldsFromType() {

        String title = getTitleFromType();

        ((TextView) findViewById(R.id.favorites_title)).setText("Favorite " + title);
        ((TextView) findViewById(R.id.favorite_type)).setText(title);

        mNameType = title;
    }

    /**
     * Save in edit mode. It reloads the entry, copies the date, note, title and media links from
     * the screen into it, and saves only when isDifference reports a change. In both cases the
     * screen closes with RESULT_OK, while a failed isValid leaves the screen open.
     */
    public void onDoneClick(View buttonView) {

        // validate options
        if (isValid()) {

            Settings settings = Settings.singleton(getApplicationContext());

            // The selected baby id comes from settings with a default of "1", and it must be an
            // integer string for parseInt.
            String selectedBabyId = settings.getSetting("preference_selected_baby", "1");

            if (mBabyBookType.equalsIgnoreCase("Favorites")) {
                // Here the tracking suffix is taken after the last "edit" in the page name, not
                // "add".
                String mType = mPageName.substring(mPageName.lastIndexOf("edit") + "edit".length(),
                        mPageName.length());
                Application
                        .get()
                        .getmBeacon()
                        .put("prop20",
                                mPageName + "_bby-bb-" + mType + "_save");

                // The first lookup is only the baseline passed to isDifference; the second copy
                // receives the values from the screen.
                Favorites originalFavoritesObject = Favorites.findEntryById(Application.get()
                            .getDatabaseManager(), typeId.intValue(), Integer.parseInt(selectedBabyId));

                Favorites favorites = Favorites.findEntryById(Application.get().getDatabaseManager(), typeId
                        .intValue(), Integer.parseInt(selectedBabyId));

                if (favorites != null) {
                    // this.mType is the category field, not the local tracking string.
                    favorites.setType(this.mType);

                    // getDate returns null for text that does not split into three parts on "/".
                    Date date = getDate(whenView.getText().toString());

                    favorites.setDate(date);

                    favorites.setNote(noteView.getText().toString());

                    if (isPhotoSet) {

                        String guid = null;
                        // An id of -1 means the photo exists only as image_name.
                        // BabyUtils.savePhoto creates its row, and the new id and guid are then
                        // linked to the entry.
                        if (photoId == -1) {
                            Photos photo = BabyUtils.savePhoto(null, image_name, null, 0, getFlag(), loc, 0);

                            // update photoId and guid for the favorites
                            // object
                            photoId = (int) photo.getId();
                            guid = photo.getGuid();

                            // let the server know that we should sync up
                            photo.setDirty(1);
                            photo.save();
                        } else {
                            // For a photo that is already stored, only its guid is copied, and it
                            // is marked dirty again.
                            Photos photo = Photos.getPhotoWithId(Application.get().getDatabaseManager(),
                                    photoId);

                            if (photo != null) {
                                guid = photo.getGuid();

                                // let the server know that we should sync
                                // up
                                photo.setDirty(1);
                                photo.save();
                            }
                        }
                        // The link is written even when the photo row was not found; in that case
                        // the guid is null.
                        favorites.setPhotoId(photoId);
                        favorites.setPhotoGuid(guid);
                    }

                    favorites.setTitle(favoritesTypeName.getText().toString());

                    if (isVideoSet) {

                        String guid = null;

                        // Same -1 rule as for photos: create the video row from image_name, or
                        // reuse the stored row and take its guid.
                        if(videoId == -1) {
                            Videos video = BabyUtils.saveVideo(null, image_name, null, 0, getFlag(), loc, 0);

                            // update videoId and guid for the favorites
                            // object
                            videoId = (int) video.getId();
                            guid = video.getGuid();

                            // let the server know that we should sync up
                            video.setDirty(1);
                            video.save();
                        } else {
                            Videos video = Videos.getVideoWithId(Application.get().getDatabaseManager(),
                                    videoId);

                            if (video != null) {
                                guid = video.getGuid();

                                // let the server know that we should sync
                                // up
                                video.setDirty(1);
                                video.save();
                            }
                        }
                        favorites.setVideoGuid(guid);
                        favorites.setVideoId(videoId);
                    }

                    // Marked dirty and saved only when a field changed, so tapping Done without
                    // edits writes nothing for the entry itself.
                    if (isDifference(originalFavoritesObject, favorites)) {
                        favorites.setDirty(1);

                        favorites.save();
                    }
                }
            } else {
                // Same flow as for Favorites, with no category. The row save also requires
                // originalWordsObject to be non-null.
                Words originalWordsObject = Words.findEntryById(Application.get()
                        .getDatabaseManager(), typeId.intValue(), Integer.parseInt(selectedBabyId));

                Words word = Words.findEntryById(Application.get().getDatabaseManager(), typeId.intValue(),
                        Integer.parseInt(selectedBabyId));

                if (word != null) {
                    Date date = getDate(whenView.getText().toString());

                    word.setDate(date);

                    word.setNote(noteView.getText().toString());

                    if (isPhotoSet) {
                        Photos photo = null;
                        if (photoId == -1) {
                            photo = BabyUtils.savePhoto(null, image_name, null, 0, getFlag(), loc, 0);

                            // update photoId for the words
                            // object
                            photoId = (int) photo.getId();

                            // let the server know that we should sync up
                            photo.setDirty(1);
                            photo.save();
                        } else {
                            photo = Photos.getPhotoWithId(Application.get().getDatabaseManager(),
                                    photoId);
                        }

                        // The found photo is marked dirty and saved here whether it was just
                        // created or loaded.
                        if (photo != null) {
                            word.setPhotoGuid(photo.getGuid());
                            photo.setDirty(1);
                            photo.save();
                        }
                        word.setPhotoId(photoId);
                    }

                    word.setTitle(favoritesTypeName.getText().toString());

                    if (isVideoSet) {

                        Videos video = null;

                        if(videoId == -1) {
                            video = BabyUtils.saveVideo(null, image_name, null, 0, getFlag(), loc, 0);

                            // update videoId for the words
                            // object
                            videoId = (int) video.getId();

                            // let the server know that we should sync up
                            video.setDirty(1);
                            video.save();
                        } else {
                            video = Videos.getVideoWithId(Application.get().getDatabaseManager(),
                                    videoId);
                        }

                        if (video != null) {
                            word.setVideoGuid(video.getGuid());

                            // let the server know that we should sync
                            // up
                            video.setDirty(1);
                            video.save();
                        }
                        word.setVideoId(videoId);
                    }

                    word.setTitle(favoritesTypeName.getText().toString());

                    if (originalWordsObject != null && isDifference(originalWordsObject, word)) {
                        word.setDirty(1);
                        word.save();
                    }

                }
            }

            // The caller sees RESULT_OK even when no change was saved.
            setResult(Activity.RESULT_OK);
            finish();
        }

    }

    /**
     * Returns true at the first changed field. Dates count as changed only when their MM/dd/yyyy
     * text differs, so a different time on the same day is no change. Note, photo guid, title and
     * video guid count only when both sides are non-null and unequal, so a null on either side
     * means no change for those fields. Photo and video ids are compared as numbers.
     */
    private boolean isDifference(Words originalWordsObject, Words word) {
        // != compares Date references, so the same object skips the text comparison; any exception
        // while formatting is swallowed and counts as no change.
        if (originalWordsObject.getDate() != word.getDate()) {
            try {
                if (!DateFormat.format("MM/dd/yyyy", originalWordsObject.getDate()).toString().equals(DateFormat.format("MM/dd/yyyy", word.getDate()).toString())) {
                    return true;
                }
            } catch (Exception e) {

            }

        }
        if (originalWordsObject.getNote() != null
                && word.getNote() != null
                && !originalWordsObject.getNote().equals(word.getNote())) {
            return true;
        }
        if (originalWordsObject.getPhotoId() != word.getPhotoId()) {
            return true;
        }
        if (originalWordsObject.getPhotoGuid() != null
                && word.getPhotoGuid() != null
                && !originalWordsObject.getPhotoGuid().equals(word.getPhotoGuid())) {
            return true;
        }
        if (originalWordsObject.getTitle() != null
                && word.getTitle() != null
                && !originalWordsObject.getTitle().equals(word.getTitle())) {
            return true;
        }
        if(originalWordsObject.getVideoId() != word.getVideoId()) {
            return true;
        }
        if (originalWordsObject.getVideoGuid() != null
                && word.getVideoGuid() != null
                && !originalWordsObject.getVideoGuid().equals(word.getVideoGuid())) {
            return true;
        }

        return false;
    }

    /**
     * Same rules as the Words comparison, with the favorite category type checked first.
     */
    private boolean isDifference(Favorites originalFavoritesObject, Favorites favorites) {
        if (originalFavoritesObject.getType() != favorites.getType()) {
            return true;
        }
        if (originalFavoritesObject.getDate() != favorites.getDate()) {
            try {
                if (!DateFormat.format("MM/dd/yyyy", originalFavoritesObject.getDate()).toString().equals(DateFormat.format(
                        "MM/dd/yyyy", favorites.getDate()).toString())) {
                    return true;
                }
            } catch (Exception e) {
            }
        }

        if (originalFavoritesObject.getNote() != null
                && favorites.getNote() != null
                && !originalFavoritesObject.getNote().equals(favorites.getNote())) {
            return true;
        }
        if (originalFavoritesObject.getPhotoId() != favorites.getPhotoId()) {
            return true;
        }
        if (originalFavoritesObject.getPhotoGuid() != null
                && favorites.getPhotoGuid() != null
                && !originalFavoritesObject.getPhotoGuid().equals(favorites.getPhotoGuid())) {
            return true;
        }
        if (originalFavoritesObject.getTitle() != null
                && favorites.getTitle() != null
                && !originalFavoritesObject.getTitle().equals(favorites.getTitle())) {
            return true;
        }
        if(originalFavoritesObject.getVideoId() != favorites.getVideoId()) {
            return true;
        }
        if (originalFavoritesObject.getVideoGuid() != null
                && favorites.getVideoGuid() != null
                && !originalFavoritesObject.getVideoGuid().equals(favorites.getVideoGuid())) {
            return true;
        }

        return false;
    }

    /**
     * Only asks for confirmation; the delete runs from the dialog's positive button.
     */
    public void onDeleteClick(View v) {
        showDialog(DIALOG_DELETE);
    }

    /**
     * Soft delete: the entry stays in its table with isDeleted and dirty set to 1 and its media
     * links cleared, and the linked photo and video ids then go to the cleanup helpers. A book
     * type that is neither "Favorites" nor "Words" skips both branches but still closes with
     * RESULT_OK.
     */
    private void deleteFavoriteOrWord() {
        Settings settings = Settings.singleton(getApplicationContext());

        String selectedBabyId = settings.getSetting("preference_selected_baby", "1");

        if (mBabyBookType.equalsIgnoreCase("Favorites")) {
            String mType = mPageName.substring(mPageName.lastIndexOf("add") + "add".length(),
                    mPageName.length());

            Application
                    .get()
                    .getmBeacon()
                    .put("prop20",
                            mPageName + "_bby-bb-" + mType + "_del");

            Favorites favorites = Favorites.findEntryById(Application.get().getDatabaseManager(), typeId
                    .intValue(), Integer.parseInt(selectedBabyId));

            if (favorites != null) {

                // The ids are captured before being zeroed below, because the cleanup calls need
                // them.
                int photoIdToDelete = favorites.getPhotoId();
                int videoIdToDelete = favorites.getVideoId();

                // disassociate the photo reference from this favorites object
                favorites.setPhotoId(0);
                favorites.setPhotoGuid(null);
                favorites.setVideoId(0);
                favorites.setVideoGuid(null);

                // mark as deleted
                favorites.setIsDeleted(1);
                favorites.setDirty(1);
                // Saved before the media cleanup, so the stored entry no longer points at the
                // media being removed.
                favorites.save();

                // delete photo 'photoIdToDelete' if no longer used elsewhere
                deleteAssociatedPhotoIfNoLongerUsedElseWhere(photoIdToDelete);
                deleteAssociatedVideoIfNoLongerUsedElseWhere(videoIdToDelete);
            }
        } else if (mBabyBookType.equalsIgnoreCase("Words")) {

            String mType = mPageName.substring(mPageName.lastIndexOf("add") + "add".length(),
                    mPageName.length());
            Application
                    .get()
                    .getmBeacon()
                    .put("prop20",
                            mPageName + "_bby-bb-" + mType + "_del");

            Words word = Words.findEntryById(Application.get().getDatabaseManager(), typeId.intValue(),
                    Integer.parseInt(selectedBabyId));

            if (word != null) {

                int photoIdToDelete = word.getPhotoId();
                int videoIdToDelete = word.getVideoId();

                // disassociate the photo reference from this words object
                word.setPhotoId(0);
                word.setPhotoGuid(null);
                word.setVideoId(0);
                word.setVideoGuid(null);

                // mark as deleted
                word.setIsDeleted(1);
                word.setDirty(1);
                word.save();

                // delete photo 'photoIdToDelete' if no longer used elsewhere
                deleteAssociatedPhotoIfNoLongerUsedElseWhere(photoIdToDelete);
                deleteAssociatedVideoIfNoLongerUsedElseWhere(videoIdToDelete);
            }

        }

        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * The only check made here is that a photo row with this id exists; that row and this book's
     * flag are handed to BabyUtils.deletePhoto.
     */
    private void deleteAssociatedPhotoIfNoLongerUsedElseWhere(int photoIdToDelete) {
        // 0 means that there is no photo
        // associated with the selected object.
        if (photoIdToDelete != 0) {

            Photos referencedInAnotherEntity = Photos.findOneBy(Application.get().getDatabaseManager(), null,
                    "_id", "" + photoIdToDelete);

            if (referencedInAnotherEntity != null) {
                // remove this association
                BabyUtils.deletePhoto(referencedInAnotherEntity, getFlag());
            }
        }
    }

    /**
     * Same as the photo cleanup: an existing video row and this book's flag are handed to
     * BabyUtils.deleteVideo.
     */
    private void deleteAssociatedVideoIfNoLongerUsedElseWhere(int videoIdToDelete) {
        // 0 means that there is no video
        // associated with the selected object.
        if (videoIdToDelete != 0) {

            Videos referencedInAnotherEntity = Videos.findOneBy(Application.get().getDatabaseManager(), null,
                    "_id", "" + videoIdToDelete);

            if (referencedInAnotherEntity != null) {
                // remove this association
                BabyUtils.deleteVideo(referencedInAnotherEntity, getFlag());
            }
        }
    }

    /**
     * With media attached and a known location, this opens MemoryBrowserActivity on that one item
     * (request 1009). Otherwise it shows the add-media dialog when editing is allowed, or the
     * access-denied toast when it is not.
     */
    public void onNewMediaClick(View v) {

        if ((isPhotoSet || isVideoSet) && mMediaUri != null) {

            String mType = mPageName.substring(mPageName.lastIndexOf("add") + "add".length(), mPageName.length());

            Application.get().getmBeacon().put(
                    "prop20",
                    mPageName + "_bby-bb-" + mType + "img_v");

            // user can view this photo
            Intent intent = new Intent(this, MemoryBrowserActivity.class);

            // add original tracking string in this activity to intent
            intent.putExtra("pageName", mPageName);

            // Three parallel one-item lists: the media location, its row id, and true for a photo
            // or false for a video.
            ArrayList<Boolean> list = new ArrayList<Boolean>();
            ArrayList<String> uriList = new ArrayList<String>();
            ArrayList<Integer> uriIdlist = new ArrayList<Integer>();

            if(isPhotoSet) {
                uriIdlist.add(photoId);
                list.add(true);
            } else if(isVideoSet) {
                uriIdlist.add(videoId);
                list.add(false);
            }

            uriList.add(mMediaUri.toString());
            intent.putExtra("com.beltenex.baby.BROWSER_PHOTOS", uriList).putExtra(
                    "com.beltenex.baby.MEDIA_TYPE", list).putExtra("com.beltenex.baby.ASSOCIATION_MASK", getFlag()).putExtra("com.beltenex.baby.BROWSER_IDS", uriIdlist);

            startActivityForResult(intent, 1009);
        } else {
            // check if the user can edit the current object
            if (hasPermissionToEditOrIsAdding()) {

                String mType = mPageName.substring(mPageName.lastIndexOf("add") + "add".length(), mPageName.length());

                Hashtable<String, String> pageInfo = new Hashtable<String, String>();
                pageInfo.put(
                        "prop20",
                        mPageName + "_bby-bb-" + mType + "img_a");
                Tracking.getInstance(this).OmnitureTrackingAdHoc(pageInfo);

                showDialog(DIALOG_UPLOAD_PHOTO);
            } else {
                // no permission to edit this entry
                showInvalidAccessToast();
            }
        }
    }

    /**
     * Maps category index 0 to 12 to its display title; any other value yields a single space.
     */
    private String getTitleFromType() {
        String title = " ";

        switch (mType) {
        case 0:
            title = "Soothers";
            break;
        case 1:
            title = "Foods";
            break;
        case 2:
            title = "Books";
            break;
        case 3:
            title = "Videos";
            break;
        case 4:
            title = "Friends";
            break;
        case 5:
            title = "Animals";
            break;
        case 6:
            title = "Games";
            break;
        case 7:
            title = "Toys";
            break;
        case 8:
            title = "Colors";
            break;
        case 9:
            title = "Songs";
            break;
        case 10:
            title = "BabySitter";
            break;
        case 11:
            title = "Clothes";
            break;
        case 12:
            title = "Places";
            break;
        default:
            title = " ";
            break;
        }
        return title;
    }

    /**
     * Sends a cancel tracking value and closes without setting a result, so the caller receives
     * RESULT_CANCELED.
     */
    public void onCancelClick(View buttonView) {

        String mType = mPageName.substring(mPageName.lastIndexOf("add") + "add".length(), mPageName.length());
        Application.get().getmBeacon().put(
                "prop20",
                mPageName + "_bby-bb-" + mType + "_cncl");
        finish();
    }

    /**
     * Save in add mode. It builds a new Favorites or Words row for the selected baby from the
     * screen, links at most one media item (the photo when isPhotoSet, otherwise the video), saves
     * the row, logs an event through BabyAppboyManager and closes with RESULT_OK.
     */
    public void onSaveClick(View buttonView) {

        if (isValid()) {

            Settings settings = Settings.singleton(getApplicationContext());

            String selectedBabyId = settings.getSetting("preference_selected_baby", "1");

            if (mBabyBookType.equalsIgnoreCase("Favorites")) {
                String mType = mPageName.substring(mPageName.lastIndexOf("add") + "add".length(), mPageName.length());
                Application.get().getmBeacon().put(
                        "prop20",
                        mPageName + "_bby-bb-" + mType + "_save");

                Favorites fav = new Favorites(Application.get().getDatabaseManager());

                fav.setBabyId(Integer.parseInt(selectedBabyId));

                fav.setType(this.mType);

                fav.setDate(getDate(whenView.getText().toString()));

                fav.setNote(noteView.getText().toString());

                // The media row is marked dirty so that its link to the new entry is synced as
                // well.
                if (isPhotoSet) {

                    // set up the association with this baby and photo
                    fav.setPhotoId(photoId);

                    Photos photo = Photos.getPhotoWithId(Application.get().getDatabaseManager(), photoId);

                    if (photo != null) {

                        // update tie to this favorites object
                        fav.setPhotoGuid(photo.getGuid());

                        // let the server know that we should sync up
                        photo.setDirty(1);
                        photo.save();
                    }
                } else if(isVideoSet) {

                    // set up the association with this baby and video
                    fav.setVideoId(videoId);

                    Videos video = Videos.getVideoWithId(Application.get().getDatabaseManager(), videoId);

                    if (video != null) {

                        // update tie to this favorites object
                        fav.setVideoGuid(video.getGuid());

                        // let the server know that we should sync up
                        video.setDirty(1);
                        video.save();
                    }
                }

                fav.setTitle(favoritesTypeName.getText().toString());

                fav.save();

                //log babybook event for Appboy
                BabyAppboyManager.getInstance(this).fireFavoritesEvent();
            } else {
                String mType = mPageName.substring(mPageName.lastIndexOf("add") + "add".length(), mPageName.length());

                Application.get().getmBeacon().put(
                        "prop20",
                        mPageName + "_bby-bb-" + mType + "_save");

                Words word = new Words(Application.get().getDatabaseManager());

                word.setBabyId(Integer.parseInt(selectedBabyId));

                word.setDate(getDate(whenView.getText().toString()));

                word.setNote(noteView.getText().toString());

                if (isPhotoSet) {
                    // set up the association with this baby and photo
                    word.setPhotoId(photoId);

                    Photos photo = Photos.getPhotoWithId(Application.get().getDatabaseManager(), photoId);

                    if (photo != null) {
                        // update tie to this words object
                        word.setPhotoGuid(photo.getGuid());

                        // let the server know that we should sync up
                        photo.setDirty(1);
                        photo.save();
                    }
                } else if(isVideoSet) {
                    // set up the association with this baby and video
                    word.setVideoId(videoId);

                    Videos video = Videos.getVideoWithId(Application.get().getDatabaseManager(), videoId);

                    if (video != null) {
                        // update tie to this words object
                        word.setVideoGuid(video.getGuid());

                        // let the server know that we should sync up
                        video.setDirty(1);
                        video.save();
                    }
                }

                word.setTitle(favoritesTypeName.getText().toString());

                word.save();

                // log words event for Appboy
                BabyAppboyManager.getInstance(this).fireWordEvent();
            }

            setResult(Activity.RESULT_OK);
            finish();
        }

    }

    /**
     * Parses month/day/year text split on "/". A month field of 7 becomes Calendar month 6, since
     * Calendar months start at 0, and the time of day stays at the current time. Text not in three
     * parts gives null, and non-numeric parts make parseInt throw.
     */
    private Date getDate(String stringDate) {

        String[] date = stringDate.split("/");

        if (date.length == 3) {
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.MONTH, Integer.parseInt(date[0]) - 1);
            cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(date[1]));
            cal.set(Calendar.YEAR, Integer.parseInt(date[2]));
            return cal.getTime();

        } else {
            return null;
        }
    }

    /**
     * Requires a non-blank name; otherwise it shows the NAME_NOT_EXISTS dialog and the caller
     * stops.
     */
    private boolean isValid() {

        if (favoritesTypeName == null || favoritesTypeName.getText().toString().trim().equals("")) {
            showDialog(NAME_NOT_EXISTS);
            return false;
        }
        return true;
    }

    /**
     * Builds the managed dialogs opened by showDialog. BaseActivity gets the first chance, so any
     * id it handles never reaches the cases below. Managed dialogs are created once per id and
     * then reused.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog defaultDialog = super.onCreateDialog(id);
        if (defaultDialog != null) {
            return defaultDialog;
        }

        switch (id) {
        case DIALOG_UPLOAD_PHOTO: {
            CharSequence[] items = { getString(R.string.launch_camera), getString(R.string.launch_camcorder),
                    getString(R.string.choose_gallery), getString(R.string.baby_book_choose) };

            return new AlertDialog.Builder(this).setTitle(getString(R.string.add_photo)).setItems(items,
                    new android.content.DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            // The indexes follow the order of the items array: camera, camcorder,
                            // gallery, and an existing baby-book item.
                            switch (which) {
                            case 0:
                                // add new photo from camera
                                Application.get().launchCamera(AddOrEditFavoriteOrWordActivity.this, null);
                                break;
                            case 1:
                                // add new video from camcorder
                                Application.get().launchCamcorder(AddOrEditFavoriteOrWordActivity.this);
                                break;
                            case 2:
                                // add new photo or video from gallery
                                Application.get().onChoosePhotoOrVideoClick(AddOrEditFavoriteOrWordActivity.this);
                                break;
                            case 3:
                                // add a new media associated with a current baby book
                                 Intent choose = new Intent(AddOrEditFavoriteOrWordActivity.this, ChooseBabyBookActivity.class);
                                 choose.putExtra("com.beltenex.baby.babyProfile.INCLUDE_VIDEOS", true);
                                 startActivityForResult(choose, 1005);
                                 break;
                            }
                        }
                    }).create();
        }
        case DIALOG_DELETE:
            return new AlertDialog.Builder(AddOrEditFavoriteOrWordActivity.this).setMessage(
                    R.string.sure_to_delete).setPositiveButton(R.string.bttn_delete, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    deleteFavoriteOrWord();
                }
            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            }).create();

        // Opens on the date shown in whenView, or today when the text is blank or does not parse.
        // As a managed dialog it reads whenView only when first built.
        case 1: {
            // date picker dialog
            Calendar c = Calendar.getInstance();
            if (whenView.getText().toString().trim().length() > 0) {
                Date d = getDate(whenView.getText().toString());
                if (d != null) {
                    c.setTime(d);
                }

            }
            DatePickerDialog dialog = new DatePickerDialog(this, mDateSetListener, c.get(Calendar.YEAR), c
                    .get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            return dialog;
        }
        // With mNameType "Word" the message is "Please Enter a Word", otherwise for example "Foods
        // Field Required"; mNameType must already be set by onCreate.
        case NAME_NOT_EXISTS:
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            CharSequence message = null;
            if (mNameType.equals("Word")) {
                message = "Please Enter a Word";
            } else {
                message = mNameType + " Field Required";
            }
            builder.setMessage(message).setCancelable(true).setPositiveButton("Ok",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            builder.setTitle("Error");
            return builder.create();
        }

        return null;
    }

    /**
     * Loads the edited Favorites or Words row for currentBaby's id, or returns null when typeId or
     * currentBaby is null; callers pass the result to TrackerUtil.
     */
    private Object getDataObject() {
        if (typeId != null && currentBaby != null) {
            if (mBabyBookType.equalsIgnoreCase("Favorites")) {
                Favorites fav = Favorites.findEntryById(Application.get().getDatabaseManager(), typeId
                        .intValue(), (int) currentBaby.getId());
                return fav;
            } else {
                Words word = Words.findEntryById(Application.get().getDatabaseManager(), typeId.intValue(),
                        (int) currentBaby.getId());

                return word;
            }
        }

        return null;
    }

    public void onWhenClick(View buttonView) {

        // Opens the date picker only when editing is allowed; otherwise the access-denied toast is
        // shown.
        if (hasPermissionToEditOrIsAdding()) {
            Hashtable<String, String> pageInfo = new Hashtable<String, String>();

            String mType = mPageName.substring(mPageName.lastIndexOf("add") + "add".length(), mPageName.length());
            pageInfo.put(
                    "prop20",
                    mPageName + "_bby_bb-" + mType + "_when");
            Tracking.getInstance(this).OmnitureTrackingAdHoc(pageInfo);
            showDialog(1);
        } else {
            showInvalidAccessToast();
        }
    }

    /**
     * Shows TrackerUtil's access-denied text only for an existing entry that the user may not
     * edit. In add mode hasPermissionToEditOrIsAdding is true, so nothing is shown.
     */
    private void showInvalidAccessToast() {
        if (typeId != null && currentBaby != null) {
            if (!hasPermissionToEditOrIsAdding()) {
                Object o = getDataObject();

                String error = TrackerUtil.getEditAccessDeniedString(this, currentBaby, o);

                // reuse the toast
                if (lastToast == null) {
                    lastToast = Toast.makeText(this, error, Toast.LENGTH_SHORT);
                }

                lastToast.setText(error);
                lastToast.show();
            }

        }
    }

    /**
     * Writes the picked date as month/day/year without zero padding. Java adds monthOfYear+1 as
     * ints before the first string join, so month index 6 and day 4 give "7/4/" followed by the
     * year; getDate parses this form too.
     */
    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            whenView.setText(monthOfYear+1+"/"+dayOfMonth+"/"+year);
        }
    };

    /**
     * Opens CaptionActivity (request 1011) with the current note unless the note is empty or the
     * "Optional" placeholder. The editor is read-only when editing is not allowed.
     */
    public void onNoteClick(View buttonView) {

        // Cuts from the last "/" (inclusive) up to but not including the last character, so
        // "a/bcd" gives "/bc". The page name must contain a "/", since substring throws for an
        // index of -1.
        String mType = mPageName.substring(mPageName.lastIndexOf("/"), mPageName.length() - 1);

        Application
                .get()
                .getmBeacon()
                .put("prop20",
                        mPageName + "_bby_bb-" + mType + "_note");

        Intent my = new Intent(this, CaptionActivity.class);
        if (noteView.getText().toString().length() > 0
                && !noteView.getText().toString().equalsIgnoreCase("Optional")) {
            my.putExtra("com.beltenex.baby.capture.EXTRA_CAPTION", noteView.getText().toString());
        }
        my.putExtra("pageName",
                "tracker.example/app-bby-book-fav/addnote");
        my.putExtra("prop37", "app-bby-book");
        my.putExtra("prop38", "app-bby-favorites");
        my.putExtra("read_only", !hasPermissionToEditOrIsAdding());
        startActivityForResult(my, 1011);
    }

    /**
     * Clears an "Enter" placeholder from the name field and sends a tracking value built with the
     * same slash-based cut as onNoteClick.
     */
    public void onFavoriteTypeClick(View buttonView) {

        Hashtable<String, String> pageInfo = new Hashtable<String, String>();
        String mType = mPageName.substring(mPageName.lastIndexOf("/"), mPageName.length() - 1);
        pageInfo.put("prop20",
                mPageName + "_bby_bb-" + mType + "_" + mType);
        Tracking.getInstance(this).OmnitureTrackingAdHoc(pageInfo);

        if (favoritesTypeName.getText().toString().equalsIgnoreCase("Enter")) {
            favoritesTypeName.setText("");
        }
        // Installed again on each click, replacing the previous listener. Returning false leaves
        // the editor action unconsumed, so the system's default handling still runs after focus is
        // dropped.
        favoritesTypeName.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                favoritesTypeName.clearFocus();

                return false;
            }
        });
    }

    /**
     * Dispatches on the request code. The camera, camcorder and gallery paths end by starting
     * NewMediaActivity (request 1004), whose result attaches the media; 1005 attaches an existing
     * item directly, 1011 handles the caption and 1009 a deletion in the browser.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The tracking value is set for every caption return, including a cancelled one.
        if (requestCode == 1011) {
            Application.get().getmBeacon().put(
                    "prop20",
                    "tracker.example/app-bby-book-fav/addcaption_bby-bb-addnote_sub");
            if (resultCode == Activity.RESULT_OK) {
                Bundle photoBundle = data.getExtras();

                if (photoBundle != null) {
                    String caption = photoBundle.getString("com.beltenex.baby.capture.EXTRA_CAPTION");

                    // A blank caption restores the placeholder text. A null caption leaves the
                    // note as it was but still makes the view visible.
                    if (caption != null && caption.trim().equalsIgnoreCase("")) {
                        noteView.setText(R.string.optional_txt);
                    } else {
                        if (caption != null) {
                            noteView.setText(caption.trim());
                        }
                        noteView.setVisibility(View.VISIBLE);
                    }
                }
            }

        } else if (requestCode == 1017) {
            // Gallery pick result: a local file goes to NewMediaActivity with its detected media
            // type, while a path that is missing or starts with "http" is treated as a remote
            // backup item.
            if (resultCode == RESULT_OK) {
                Application.get().getmBeacon().put("dont_send_metric", "true");
                System.gc();
                Uri photoChosenUri = data.getData();

                // process then start and intent to view the photo
                String filePath = BabyUtils.getFilePathFromURI(photoChosenUri, this);


                // if the filePath is null, check to see if this is an autobackup
                if ((filePath == null) || filePath.startsWith("http")) {
                    // this resource is not currently available on this device.

                    // only proceed if online
                    if (!BabyUtils.isOnline(this)) {
                        Toast.makeText(this, R.string.no_internet_connection_autobackup, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // this is an autobackup that the device will retrieve in later code..
                    mMediaType = 1;

                    // A remote item is always handled as a photo (media type 1) and passed on with
                    // the auto-backup flag set.
                    Intent photoCapture = new Intent(this, NewMediaActivity.class);

                    photoCapture.putExtra("com.beltenex.baby.EXTRA_PHOTO_URI", photoChosenUri);
                    photoCapture.putExtra("com.beltenex.baby.EXTRA_MEDIA_TYPE", 1);
                    photoCapture.putExtra("com.beltenex.baby.EXTRA_IS_FROM_AUTO_BACKP", true);
                    photoCapture.putExtra("com.beltenex.baby.EXTRA_PHOTO_TYPE", "choose");
                    photoCapture.putExtra("com.beltenex.baby.ASSOCIATION_MASK", getFlag());

                    startActivityForResult(photoCapture, 1004);
                } else {
                    // -1 means the file type was not recognized, and nothing is attached.
                    mMediaType = BabyUtils.getMediaTypeFromUri(filePath);

                    if (mMediaType == -1) {
                        Toast.makeText(this, R.string.invalid_file, Toast.LENGTH_LONG).show();
                    } else {
                        File photo = new File(filePath);

                        // A path that no longer points to a file shows a toast and attaches
                        // nothing.
                        if (photo.exists()) {
                            Intent intent = new Intent(this, NewMediaActivity.class);
                            intent.putExtra("com.beltenex.baby.EXTRA_PHOTO_URI", Uri.parse(filePath));
                            intent.putExtra("com.beltenex.baby.EXTRA_MEDIA_TYPE", mMediaType);
                            intent.putExtra("com.beltenex.baby.EXTRA_PHOTO_TYPE", "choose");

                            intent.putExtra("com.beltenex.baby.ASSOCIATION_MASK", getFlag());

                            startActivityForResult(intent, 1004);
                        } else {
                            Toast.makeText(this, R.string.image_not_avilable, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }

        } else if (requestCode == 1001) {
            // Camera result: the capture location comes from the media name factory instead of the
            // returned intent.
            if (resultCode == RESULT_OK) {
                Application.get().getmBeacon().put("dont_send_metric", "true");
                System.gc();
                final Uri uri = Application.get().getMediaNameFactory().getMediaNameAsUri();

                String media_name = uri.getLastPathSegment();
                String[] mediaColumns = { "_id" };
                // Reads all image rows, newest _id first, through the activity-managed query.
                Cursor cursor = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, "_id DESC");

                // delete the newest gallery entry if it was added after the capture started
                if (cursor.moveToFirst()) {

                    int id_ = cursor.getInt(cursor.getColumnIndex(mediaColumns[0]));
                    // Only the file at the row's DATA path is deleted; the MediaStore row itself
                    // is left in place.
                    if (id_ > Application.get().getMediaNameFactory().getLastMediaId()) {

                        String[] projection = { MediaStore.Images.Media.DATA };
                        int column_index = cursor.getColumnIndex(projection[0]);

                        String imageLocation = cursor.getString(column_index);
                        Uri thumbnailUri = Uri.parse(imageLocation);
                        File file = new File(thumbnailUri.getPath());
                        file.delete();

                    }
                }

                // fix the orientation of the captured image
                BabyUtils.correctImageOrientation(this, uri);

                mMediaUri = uri;
                // A copy goes into the baby book directory under the same file name.
                FileHelper.copyfile(uri.toString(), Application.get().get_babybook_directory() + media_name);

                // The case-insensitive suffix check makes "IMG.JPG" a photo, and anything not
                // ending in jpg, png, gif or bmp counts as a video.
                if (media_name.toLowerCase().endsWith("jpg") || media_name.toLowerCase().endsWith("png")
                        || media_name.toLowerCase().endsWith("gif") || media_name.toLowerCase().endsWith("bmp")) {

                    mMediaType = 1;
                } else {

                    mMediaType = 2;
                }

                // SaveMediaTask is started by execute below. onMediaSaved starts NewMediaActivity
                // with the saved location, and the progress shown just before is hidden again in
                // the 1004 branch.
                SaveMediaTask saveMediaTask = new SaveMediaTask(this, false, uri, mMediaType, "snap", new SaveMediaListener() {

                    @Override
                    public void onMediaSaved(ArrayList<String> newLocations) {

                        // start the NewMediaActivity
                        Intent intent = new Intent(AddOrEditFavoriteOrWordActivity.this,
                                NewMediaActivity.class);

                        // Photos are shown from the "thumbnail_" copy in the book directory and
                        // record their file name in image_name; videos use the copied file itself.
                        if(mMediaType == 1) {
                            image_name = uri.getLastPathSegment();
                            mMediaUri = Uri.parse(Application.get().get_babybook_directory() + "thumbnail_"
                                    + uri.getLastPathSegment());
                        } else {
                            mMediaUri = Uri.parse(Application.get().get_babybook_directory() + uri.getLastPathSegment());
                        }

                        intent.putExtra("com.beltenex.baby.EXTRA_PHOTO_URI", mMediaUri);
                        intent.putExtra("com.beltenex.baby.EXTRA_MEDIA_TYPE", mMediaType);
                        intent.putExtra("com.beltenex.baby.EXTRA_PHOTO_TYPE", "snap");

                        intent.putExtra("com.beltenex.baby.ASSOCIATION_MASK", getFlag());

                        startActivityForResult(intent, 1004);
                    }

                });

                Application.get().showProgress(AddOrEditFavoriteOrWordActivity.this,
                        getResources().getString(R.string.progress_loading_dialog_title),
                        getResources().getString(R.string.progress_loading_dialog_message));

                saveMediaTask.execute();

            }
        } else if (requestCode == 1026) {
            if (resultCode == RESULT_OK) {
                Application.get().getmBeacon().put("dont_send_metric", "true");
                System.gc();
                // pictureSnapRecorder derives the URI from the result; a null URI ends this branch
                // with nothing attached and no progress shown.
                final Uri uri = pictureSnapRecorder(data);

                if (uri != null) {
                    String video_name = uri.getLastPathSegment();
                    mMediaUri = uri;
                    FileHelper.copyfile(uri.toString(), Application.get().get_babybook_directory() + video_name);
                    if (video_name.toLowerCase().endsWith("jpg") || video_name.toLowerCase().endsWith("png")
                            || video_name.toLowerCase().endsWith("gif") || video_name.toLowerCase().endsWith("bmp")) {

                        mMediaType = 1;
                    } else {

                        mMediaType = 2;
                    }

                    SaveMediaTask saveMediaTask = new SaveMediaTask(this, false, uri, mMediaType, "snap", new SaveMediaListener() {

                        @Override
                        public void onMediaSaved(ArrayList<String> newLocations) {
                            // start the NewMediaActivity
                            Intent intent = new Intent(AddOrEditFavoriteOrWordActivity.this,
                                    NewMediaActivity.class);

                            intent.putExtra("com.beltenex.baby.EXTRA_PHOTO_URI", uri);
                            intent.putExtra("com.beltenex.baby.EXTRA_MEDIA_TYPE", mMediaType);
                            // mMediaUri was set to uri above, so a photo becomes the "large_" copy
                            // of that name in the book directory, while NewMediaActivity receives
                            // the original uri.
                            if (mMediaType == 1) {
                                mMediaUri = Uri.parse(Application.get().get_babybook_directory() + "large_"
                                        + mMediaUri.getLastPathSegment());
                            } else {
                                mMediaUri = Uri.parse(Application.get().get_babybook_directory() + mMediaUri.getLastPathSegment());
                            }
                            intent.putExtra("com.beltenex.baby.EXTRA_PHOTO_TYPE", "snap");

                            intent.putExtra("com.beltenex.baby.ASSOCIATION_MASK", getFlag());

                            startActivityForResult(intent, 1004);
                        }

                    });

                    Application.get().showProgress(AddOrEditFavoriteOrWordActivity.this,
                            getResources().getString(R.string.progress_loading_dialog_title),
                            getResources().getString(R.string.progress_loading_dialog_message));

                    saveMediaTask.execute();
                }
            }
        } else if (requestCode == 1005) {
            // Existing media chosen from the baby book. Its association mask gains this book's bit
            // and it is shown right away, without going through NewMediaActivity.
            if (resultCode == Activity.RESULT_OK) {
                Application.get().getmBeacon().put("dont_send_metric", "true");
                Bundle extras = data.getExtras();
                if (extras != null) {
                    // A photo_id of 0 or a missing photo_id means a video was picked, so only then
                    // is video_id read.
                    photoId = Long.valueOf(extras.getLong("photo_id")).intValue();
                    if(photoId == 0) {
                        videoId = Long.valueOf(extras.getLong("video_id")).intValue();
                    }

                    if (photoId > 0) {
                        isPhotoSet = true;

                        Photos photo = Photos.findOneBy(Application.get().getDatabaseManager(), null, "_id",
                                "" + photoId);

                        if (photo != null) {
                            // add this book's flag to the association mask
                            photo.setAssociationMask(photo.getAssociationMask() | getFlag());

                            // For example, a mask of 1 OR'd with the Favorites flag 16 becomes 17.
                            // The row is marked dirty so the wider mask is synced.
                            photo.setDirty(1);
                            photo.save();

                            int paddingTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
                                    getResources().getDisplayMetrics());
                            int paddingRight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7,
                                    getResources().getDisplayMetrics());

                            mMediaView.setPadding(paddingTop, paddingTop, paddingRight, paddingRight);

                            setPhotoOrDownload(photo);

                            int backgroundId = R.drawable.note_attach;

                            // do not apply background twice
                            if (mMediaView.getBackground() == null) {
                                mMediaView.setBackgroundDrawable(ImageUtil.getAssetImage(this, backgroundId, 0));
                            }

                            mMediaUri = Uri.parse(photo.getLargeUrl());

                        }
                    } else if(videoId > 0) {
                        isVideoSet = true;

                        Videos video = Videos.findOneBy(Application.get().getDatabaseManager(), null, "_id",
                                "" + videoId);

                        if (video != null) {
                            // add this book's flag to the association mask
                            video.setAssociationMask(video.getAssociationMask() | getFlag());

                            video.setDirty(1);
                            video.save();

                            int paddingTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
                                    getResources().getDisplayMetrics());
                            int paddingRight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7,
                                    getResources().getDisplayMetrics());

                            mMediaView.setPadding(paddingTop, paddingTop, paddingRight, paddingRight);

                            // Unlike the onCreate path, there is no placeholder here: the view
                            // gets whatever getAssetImage returns for the thumbnail.
                            mMediaView.setImageDrawable(ImageUtil.getAssetImage(this, Uri.parse(video.getThumbnailLocalUrl()), 1));

                            int backgroundId = R.drawable.note_attach;

                            // do not apply background twice
                            if (mMediaView.getBackground() == null) {
                                mMediaView.setBackgroundDrawable(ImageUtil.getAssetImage(this, backgroundId, 0));
                            }

                            mMediaUri = Uri.parse(video.getLocalUrl());
                        }
                    }
                }
            }

        } else if (requestCode == 1004) {
            // result of NewMediaActivity
            if (resultCode != Activity.RESULT_CANCELED) {
                // The new row id arrives under BABY_PHOTO_ID for both photos and videos, and
                // mMediaType from the earlier step decides which table is read; getLong gives 0
                // when the key is missing.
                Bundle b = data.getExtras();
                if (b != null) {
                    Long id = b.getLong("com.beltenex.baby.babyProfile.BABY_PHOTO_ID");

                    if (mMediaType == 1) {
                        Photos photo = Photos.getPhotoWithId(Application.get().getDatabaseManager(), id.intValue());
                        if (photo != null) {
                            isPhotoSet = true;
                            photoId = id.intValue();
                            mMediaUri = Uri.parse(photo.getLargeUrl());
                            int paddingTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
                                    getResources().getDisplayMetrics());
                            int paddingRight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7,
                                    getResources().getDisplayMetrics());

                            mMediaView.setPadding(paddingTop, paddingTop, paddingRight, paddingRight);

                            setPhotoOrDownload(photo);

                            int backgroundId = R.drawable.note_attach;

                            // do not apply background twice
                            if (mMediaView.getBackground() == null) {
                                mMediaView.setBackgroundDrawable(ImageUtil.getAssetImage(this, backgroundId, 0));
                            }
                        }
                    } else if(mMediaType == 2) {
                        Videos video = Videos.getVideoWithId(Application.get().getDatabaseManager(), id.intValue());
                        if (video != null) {
                            isVideoSet = true;
                            videoId = id.intValue();
                            mMediaUri = Uri.parse(video.getLocalUrl());
                            int paddingTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
                                    getResources().getDisplayMetrics());
                            int paddingRight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7,
                                    getResources().getDisplayMetrics());

                            mMediaView.setPadding(paddingTop, paddingTop, paddingRight, paddingRight);

                            mMediaView.setImageDrawable(ImageUtil.getAssetImage(this, Uri.parse(video.getThumbnailLocalUrl()), 1));

                            int backgroundId = R.drawable.note_attach;

                            // do not apply background twice
                            if (mMediaView.getBackground() == null) {
                                mMediaView.setBackgroundDrawable(ImageUtil.getAssetImage(this, backgroundId, 0));
                            }
                        }
                    }
                }

                // Hides the progress shown before SaveMediaTask ran, whether or not media came
                // back.
                Application.get().hideProgress();
            } else {
                // user cancel
                Application.get().hideProgress();
            }
        } else if (requestCode == 1009) {
            // Media deleted in the browser: the stored entry's link to it is cleared and saved,
            // and the screen returns to the add-media state.
            if(resultCode == Activity.RESULT_OK && data.getExtras() != null) {
                //Delete the photo from this activity as it was deleted from the Image Browser
                ArrayList<Integer> deletedImages = (ArrayList<Integer>) data.getExtras().get("DeletedImages");
                if(deletedImages != null && deletedImages.size() > 0) {
                    Settings settings = Settings.singleton(getApplicationContext());

                    String selectedBabyId = settings.getSetting("preference_selected_baby", "1");

                    if (mBabyBookType.equalsIgnoreCase("Favorites")) {
                        // The tracking suffix is cut after the last "edit", as in onDoneClick.
                        String mType = mPageName.substring(mPageName.lastIndexOf("edit") + "edit".length(),
                                mPageName.length());

                        Application
                                .get()
                                .getmBeacon()
                                .put("prop20",
                                        mPageName + "_bby-bb-" + mType + "_save");

                        Favorites favorites = Favorites.findEntryById(Application.get().getDatabaseManager(), typeId
                                .intValue(), Integer.parseInt(selectedBabyId));

                        if (favorites != null) {

                            if(isPhotoSet) {
                                favorites.setPhotoId(0);
                                favorites.setPhotoGuid(null);
                                favorites.setDirty(1);
                            }

                            if(isVideoSet) {
                                favorites.setVideoId(0);
                                favorites.setVideoGuid(null);
                                favorites.setDirty(1);
                            }

                            favorites.save();
                        }
                    } else {
                        Words word = Words.findEntryById(Application.get().getDatabaseManager(), typeId.intValue(),
                                Integer.parseInt(selectedBabyId));

                        if (word != null) {
                            if(isPhotoSet) {
                                word.setPhotoId(0);
                                word.setPhotoGuid(null);
                                word.setDirty(1);
                            }

                            if(isVideoSet) {
                                word.setVideoId(0);
                                word.setVideoGuid(null);
                                word.setDirty(1);
                            }

                            word.save();
                        }
                    }

                    // With both flags false, onDoneClick and onSaveClick leave the media links
                    // alone, and onNewMediaClick shows the add dialog again.
                    isPhotoSet = false;
                    isVideoSet = false;
                    photoId = 0;
                    videoId = 0;
                    mMediaView.setImageDrawable(null);
                    mMediaView.setBackgroundDrawable(ImageUtil.getAssetImage(this, R.drawable.add_new_media, 0));
                }

            }
        }
    }

    /**
     * Rearranges a date stored as yyyy-MM-dd, with anything after the first space ignored, into
     * MM/dd/yyyy. Text with fewer than three dash-separated parts throws
     * ArrayIndexOutOfBoundsException.
     */
    private void setWhenFromDBTime(String date) {

        String[] csvRow = date.split(" ");
        String[] dateArr = csvRow[0].split("-");
        whenView.setText(dateArr[1] + "/" + dateArr[2] + "/" + dateArr[0]);
    }

    /**
     * Shows a millisecond timestamp as MM/dd/yyyy. The check below takes the month as the text
     * before the first "/" and the year as the text from the last "/" onward, slash included. Any
     * exception is printed, and the view keeps the text it has at that moment.
     */
    private void setWhenFromWordsDate(Long wordDate) {
        try {
            // onCreate fills whenView with today's date first; it is replaced here with the
            // stored word date.
            String date = (String) DateFormat.format("MM/dd/yyyy", wordDate);
            whenView.setText(date);
            // only update again when month and year differ from the shown date
            if (!(whenView != null // not null
                    && !whenView.getText().toString().equalsIgnoreCase("") // not
                                                                           // empty
                                                                           // string
                    && whenView.getText().toString().contains("/") // contains
                                                                   // slash
                    && date.substring(0, date.indexOf("/")).equalsIgnoreCase(
                                                                             whenView
                                                                                     .getText()
                                                                                     .toString()
                                                                                     .substring(
                                                                                                0,
                                                                                                whenView
                                                                                                        .getText()
                                                                                                        .toString()
                                                                                                        .indexOf(
                                                                                                                 "/"))) && date.substring(date.lastIndexOf("/"),
                                                                                                                                                               date.length()).equalsIgnoreCase(
                                                                                                                                                                                               whenView
                                                                                                                                                                                                       .getText()
                                                                                                                                                                                                       .toString()
                                                                                                                                                                                                       .substring(
                                                                                                                                                                                                                  whenView
                                                                                                                                                                                                                          .getText()
                                                                                                                                                                                                                          .toString()
                                                                                                                                                                                                                          .lastIndexOf(
                                                                                                                                                                                                                                       "/"),
                                                                                                                                                                                                                  whenView
                                                                                                                                                                                                                          .getText()
                                                                                                                                                                                                                          .toString()
                                                                                                                                                                                                                          .length())))) {
                whenView.setText(DateFormat.format("MM/dd/yyyy", wordDate));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Association bit for this book: 16 for Favorites, 32 otherwise. Each is a single bit, so
     * OR-ing it into a media row's mask, as the 1005 result does, adds this book without clearing
     * others. It is also passed as ASSOCIATION_MASK to the media screens and to the BabyUtils save
     * and delete calls.
     */
    @Override
    public int getFlag() {
        return mBabyBookType.equalsIgnoreCase("Favorites") ? 16 : 32;
    }
}
