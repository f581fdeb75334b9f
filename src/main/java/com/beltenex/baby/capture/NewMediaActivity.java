/*
 * Drives one screen where the user reviews a newly captured or chosen photo or video, or edits one
 * that already exists, and attaches a date, a place, a caption, a memory and babies to it.
 * onCreate reads the launching intent first, because the headers, the preview and the edit mode
 * all depend on the fields it fills. The four tappable fields open a dialog or a child activity,
 * and onActivityResult, the permission callback and the date listener write their answers back
 * into the fields. onSaveClick then turns the screen values into database rows through BabyUtils,
 * optionally copying new media into a matching memory for each other selected baby, queues sync
 * and messaging work, and either finishes or moves on to the share screen.
 */
package com.beltenex.baby.capture;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.Images.Thumbnails;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.beltenex.baby.Application;
import com.beltenex.baby.BaseActivity;
import com.beltenex.baby.R;
import com.beltenex.baby.appboy.BabyAppboyManager;
import com.beltenex.baby.database.managers.BabyDataManager;
import com.beltenex.baby.database.objects.Babies;
import com.beltenex.baby.database.objects.Memories;
import com.beltenex.baby.database.objects.Photos;
import com.beltenex.baby.database.objects.Videos;
import com.beltenex.baby.invite.CollaborationMessenger;
import com.beltenex.baby.memoryBrowser.MemoryBrowserActivity;
import com.beltenex.baby.papix.BabyPapiXCallback;
import com.beltenex.baby.papix.WBPapiXManager;
import com.beltenex.baby.photo.PhotoDataManager;
import com.beltenex.baby.tracker.TrackerTotalUIHelper;
import com.beltenex.baby.utils.BabyUtils;
import com.beltenex.baby.utils.ImageUtil;
import com.beltenex.baby.utils.SaveMediaListener;
import com.beltenex.baby.utils.SaveMediaTask;
import com.beltenex.baby.utils.Settings;
import com.beltenex.core.Tracking;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.UUID;

/**
 * Registers itself as the TextWatcher of the location, date, caption and memory-title fields; only
 * afterTextChanged has a body, and the other two watcher callbacks are empty.
 */
public class NewMediaActivity extends BaseActivity implements TextWatcher {
	private static final String TAG = "NewPhotoActivity";

	/**
	 * Dialog id for the delete confirmation; the date picker (1) and the "select a baby" error (3)
	 * use bare literals in showDialog and onCreateDialog instead of constants.
	 */
	private static final int SHOW_DELETE_POP_UP = 2;
	private static final String mSuperCenterName = "app-bby-book";

	/**
	 * Dialog ids handed to showDialog and matched in onCreateDialog; every id used must stay
	 * distinct from the literals 1, 2 and 3.
	 */
	private static final int DIALOG_LOCATION = 0;
	private static final int DIALOG_INVALID_DATE = 1004;

	private String mMemoryGuid;
	private String header, subHeader;
	/**
	 * File name of the media being saved; handleNew takes it from the URI's last path segment, and
	 * the save callback on the auto-backup path may replace it.
	 */
	private String _name = null;
	/**
	 * 1 selects the photo branches and 2 the video branches everywhere; the value is -1 when the
	 * intent carries no media type.
	 */
	private int mMediaType = 0;

	private ImageView iv;
	private TextView locationText, timeText, captionText, whatText, whoText, headerText;
	/**
	 * Base analytics page name; handleEdit swaps "addprofile" for "editprofile", and click
	 * handlers append suffixes to it.
	 */
	private String mPageName = "beltenex.com/app-bby-book/addprofile";
	/**
	 * Comes from the intent with a default of 1; onSaveClick ORs in bit 1 when it falls back to
	 * the "Untitled" memory, so a mask of 4 becomes 5.
	 */
	private int mAssociationMask = 0;
	/**
	 * Database id of the media being edited, or -1 when the intent has no id; onCreate loads the
	 * existing Photos or Videos row only when it is not -1.
	 */
	private Long mId;
	/**
	 * Id of the memory the media belongs to; 0 means none chosen, which onSaveClick treats as a
	 * request for the "Untitled" memory.
	 */
	private int mMemoryId;
	private Photos mSelectedPhoto;
	private Videos mSelectedVideo;
	private String photoType;
	private String initialMemoryType;
	private String currentMemoryType;
	/**
	 * Selected baby ids; only the 1023 activity result assigns them, so they stay null until that
	 * result arrives.
	 */
	private long[] babyIds;
	private boolean isEdit = false;
	/**
	 * Set only by the date picker listener; afterTextChanged checks it for null before using it.
	 */
	private Calendar selectedTime;
	private Babies currentBaby;

	/**
	 * True only when the intent flag is present and set; it chooses the auto-backup save path in
	 * handleNew.
	 */
	private boolean mIsFromAutoBackUpFolder = false;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_media);

		// Views must be bound before anything below writes into them, and binding also registers
		// this activity as the text watcher.
		findViewsAndSetListeners();

		// Extract the passed-in data
		Uri imageToBeSaved = extractPassedInData();

		if (Babies.getCount(Application.get().getDatabaseManager()) < 2) {
			findViewById(R.id.who_arrow).setVisibility(View.INVISIBLE);
		}

		// Must run after extractPassedInData, because the sub-header fallback reads mMediaType and
		// the header text comes from the intent.
		configureHeaders();

		// A URI together with a header other than "Edit" means new media that still needs saving;
		// an "Edit" header, or no URI, goes to handleEdit, which only enters edit mode when the
		// header says so.
		if (imageToBeSaved != null && (header == null || !header.equalsIgnoreCase("Edit"))) {
			handleNew(imageToBeSaved);
		} else {
			handleEdit(imageToBeSaved);
		}
		// The id is compared as a string in the query; a memory titled "Untitled" (any case) shows
		// an empty "what" field, and both memory-type fields start from the stored type so the
		// save step can report whether it changed.
		Memories memory = Memories.findOneBy(Application.get().getDatabaseManager(), "idNum", "idNum", "" + mMemoryId);
		if (memory != null) {
			if (memory.getTitle() != null && !memory.getTitle().equalsIgnoreCase("Untitled")) {
				whatText.setText(memory.getTitle());
			} else {
				whatText.setText("");
			}
			initialMemoryType = memory.getType();
			currentMemoryType = memory.getType();
		}
		// The selected baby id comes from the settings key and defaults to "1"; its display name
		// fills the "who" field.
		currentBaby = Babies.findOneBy(Application.get().getDatabaseManager(), null, "_id", Settings.singleton(this).getSetting("preference_selected_baby", "1"));
		if (currentBaby!= null) {
			TextView whoTxtView = (TextView)findViewById(R.id.baby_name);
			whoTxtView.setText(currentBaby.getDisplayScreenName());
		}
		// Existing media is loaded only when a photo type was passed and an id was supplied; type
		// 1 reads a Photos row and any other type reads a Videos row. Empty location or caption
		// values leave the field text unchanged.
		if( this.photoType != null && mId != -1) {
			if ( mMediaType == 1) {
			mSelectedPhoto = Photos.getPhotoWithId(Application.get().getDatabaseManager(), mId.intValue());
			if (mSelectedPhoto != null) {
				this.timeText.setText(mSelectedPhoto.getNewMediaTimestampAsString());
				if (mSelectedPhoto.getLocationStr() != null && !mSelectedPhoto.getLocationStr().isEmpty()) this.locationText.setText(mSelectedPhoto.getLocationStr());
				if (mSelectedPhoto.getNote() != null && !mSelectedPhoto.getNote().isEmpty()) this.captionText.setText(mSelectedPhoto.getNote());
			}
		} else {
			mSelectedVideo = Videos.getVideoWithId(Application.get().getDatabaseManager(), mId.intValue());
			if (mSelectedVideo != null) {
				this.timeText.setText(mSelectedVideo.getNewMediaTimestampAsString());
				if (mSelectedVideo.getLocationStr() != null && !mSelectedVideo.getLocationStr().isEmpty()) this.locationText.setText(mSelectedVideo.getLocationStr());
				if (mSelectedVideo.getNote() != null && !mSelectedVideo.getNote().equalsIgnoreCase("")) this.captionText.setText(mSelectedVideo.getNote());
			}
		}
		}
		// Videos alone show the extra disclaimer view.
		if (mMediaType == 2) {
			findViewById(R.id.new_media_video_disclaimer).setVisibility(View.VISIBLE);
		}
		TrackerTotalUIHelper.configureHeaderColorWithCurrentSelectedBaby(this, findViewById(R.id.header));
	}

	/**
	 * Reports a page view on each resume using mPageName, so an edit screen reports the
	 * "editprofile" name set by handleEdit.
	 */
	@Override protected void onResume() {
		super.onResume();

		Hashtable<String, String> eVars = new Hashtable<String, String>();
		eVars.put("pageName", mPageName);
		eVars.put("prop37", "app-bby-book");
		Tracking.getInstance(this).OmnitureTrackingPage(eVars);
	}

	@Override protected void onPause() {
		super.onPause();

		// Runs only when the activity is really closing, not on every pause, and recycles the
		// bitmap held by the image view's background drawable, if there is one.
		if (isFinishing()) {
			BitmapDrawable bitmapDrawable = (BitmapDrawable)iv.getBackground();
			if (bitmapDrawable != null) {
				Bitmap bitmap = bitmapDrawable.getBitmap();
				bitmap.recycle();
			}
		}
	}

	private void findViewsAndSetListeners() {
		headerText = (TextView)findViewById(R.id.header_text);

		locationText = (TextView)this.findViewById(R.id.photo_location);
		locationText.addTextChangedListener(this);

		timeText = (TextView)this.findViewById(R.id.photo_date);
		timeText.addTextChangedListener(this);

		captionText = (TextView)this.findViewById(R.id.photo_caption);
		captionText.addTextChangedListener(this);

		whatText = (TextView)this.findViewById(R.id.memory_type);
		whatText.addTextChangedListener(this);

		whoText = (TextView)this.findViewById(R.id.baby_name);
		iv = (ImageView)this.findViewById(R.id.baby_image);
	}

	private void configureHeaders() {
		// A null or empty header keeps the layout's text; an empty sub-header falls back to the
		// "new media" string with "Photo" for type 1 and "Video" for every other type, including
		// -1.
		if (header != null && !header.equals("")) {
			headerText.setText(header);
		}

		if (subHeader != null && !subHeader.equals("")) {
			TextView subHeaderTextView = (TextView)findViewById(R.id.sub_header_text);
			subHeaderTextView.setText(subHeader);
		} else {
			TextView subHeaderTextView = (TextView)findViewById(R.id.sub_header_text);
			String newMediaText = mMediaType == 1 ? "Photo" : "Video";
			subHeaderTextView.setText(getString(R.string.new_media, newMediaText));
		}
	}

	/**
	 * Reads every intent extra into fields and returns the media URI, which may be null; header
	 * and sub-header are read last, so callers must not depend on them until this returns.
	 */
	private Uri extractPassedInData() {
		Intent intent = getIntent();
		photoType = null;
		mMediaType = intent.getIntExtra("com.beltenex.baby.EXTRA_MEDIA_TYPE", -1);
		currentMemoryType = intent.getStringExtra("com.beltenex.baby.EXTRA_MEMORY_TYPE");
		Uri imageToBeSaved = intent.getParcelableExtra("com.beltenex.baby.EXTRA_PHOTO_URI");

		// The extra is read only when present, so a missing key and an explicit false both give
		// false.
		mIsFromAutoBackUpFolder = intent.hasExtra("com.beltenex.baby.EXTRA_IS_FROM_AUTO_BACKP") ? intent.getBooleanExtra("com.beltenex.baby.EXTRA_IS_FROM_AUTO_BACKP", false) : false;
		Log.d(TAG, "mIsFromAutoBackUpFolder:" + mIsFromAutoBackUpFolder);

		photoType = intent.getStringExtra("com.beltenex.baby.EXTRA_PHOTO_TYPE");
		// The photo type ("choose" or "snap") and the media type together choose the analytics
		// value stored under prop20; snap with an unknown media type reuses the photo value.
		if (photoType.equalsIgnoreCase("choose")) {
			if (mMediaType == 1) {
				Application.get().getmBeacon().put("prop20", "beltenex.com/app-bby-book/book_bby-bb-cptur_plib");
			} else if (mMediaType == 2) {
				Application.get().getmBeacon().put("prop20", "beltenex.com/app-bby-book/book_bby-bb-cptur_vlib");
			} else {
				Application.get().getmBeacon().put("prop20", "beltenex.com/app-bby-book/book_bby-bb-cptur_clib");
			}
		} else if (photoType.equalsIgnoreCase("snap")) {
			if (mMediaType == 1) {
				Application.get().getmBeacon().put("prop20", "beltenex.com/app-bby-book/book_bby-bb-cptur_phto");
			} else if (mMediaType == 2) {
				Application.get().getmBeacon().put("prop20", "beltenex.com/app-bby-book/book_bby-bb-cptur_vid");
			} else {
				Application.get().getmBeacon().put("prop20", "beltenex.com/app-bby-book/book_bby-bb-cptur_phto");
			}
		}

		// A memory id of 0 means none; the guid is looked up only when a memory with that id
		// exists, otherwise mMemoryGuid stays null.
		mMemoryId = intent.getIntExtra("com.beltenex.baby.EXTRA_MEMORY_ID", 0);
		Memories m = Memories.getMemoryById(Application.get().getDatabaseManager(), mMemoryId);
		if (m != null)
			mMemoryGuid = m.getGuid();
		mAssociationMask = intent.getIntExtra("com.beltenex.baby.ASSOCIATION_MASK", 1);
		Log.d(TAG, "mMediaType  = " + mMediaType);
		mId = intent.getLongExtra("com.beltenex.baby.ID", -1);
		header = intent.getStringExtra("header");
		subHeader = intent.getStringExtra("subheader");
		return imageToBeSaved;
	}

	/**
	 * Called for edit mode and also when no URI was passed; the edit-only setup runs only for an
	 * "Edit" header, and the preview is set for both cases.
	 */
	private void handleEdit(Uri imageToBeSaved) {
		if (header != null && header.equalsIgnoreCase("Edit")) {
			isEdit = true;
			findViewById(R.id.who_arrow).setVisibility(View.INVISIBLE);
			// Edit mode swaps the save footer for the delete footer, shows cancel and save, and
			// tints the header with the selected baby's color when a drawable exists for it.
			mPageName = mPageName.replace("addprofile", "editprofile");

			findViewById(R.id.cancelButton).setVisibility(View.VISIBLE);
			findViewById(R.id.saveButton).setVisibility(View.VISIBLE);

			String currentBabyId = Settings.singleton(getApplicationContext()).getSetting("preference_selected_baby", "1");
			Babies selectedBaby = Babies.findOneBy(Application.get().getDatabaseManager(), null, "_id", currentBabyId);
			if (selectedBaby != null) {
				Drawable header2 = BabyUtils.getHeaderBackgroundDrawableId(this, selectedBaby.getAndroidColor());
				if (header2 != null)
					findViewById(R.id.header).setBackgroundDrawable(header2);
			}

			findViewById(R.id.save_footer).setVisibility(View.GONE);
			findViewById(R.id.delete_footer).setVisibility(View.VISIBLE);
		}
		// Photos load straight from the URI; videos use a mini thumbnail built by ImageUtil from
		// the same URI.
		if (mMediaType == 1) {
			iv.setImageURI(imageToBeSaved);
		} else if (mMediaType == 2) {
			iv.setImageDrawable(ImageUtil.getAssetImage(this, imageToBeSaved, android.provider.MediaStore.Images.Thumbnails.MINI_KIND));
		}
	}

	/**
	 * Three paths: media already inside the app's BabyBook folder is shown without saving, other
	 * media is copied by a SaveMediaTask, and auto-backup media is copied by a SaveMediaTask
	 * created with its flag set to true.
	 */
	private void handleNew(final Uri imageToBeSaved) {
		_name = imageToBeSaved.getLastPathSegment();

		// If image selected from within SDCard, don't save it again
		if (imageToBeSaved.toString().contains("BelteNexBaby/BabyBook")) {
			// Stored files may be named with "medium_" or "thumbnail_" prefixes; both are stripped
			// so _name and the preview point at the base file. For example, a last segment of
			// "medium_abc.jpg" leaves _name as "abc.jpg".
			if (_name.startsWith("medium")) {
				_name = _name.replace("medium_", "");
				Uri finalResult1 = Uri.parse(imageToBeSaved.toString().replace("medium_", ""));
				
				if (mMediaType == 1) {
					iv.setImageDrawable(ImageUtil.getAssetImage(this, finalResult1, android.provider.MediaStore.Images.Thumbnails.MINI_KIND));
				} else if (mMediaType == 2) {
					iv.setImageBitmap(ThumbnailUtils.createVideoThumbnail(finalResult1.getPath(), Thumbnails.MICRO_KIND));
				}
			} else if (_name.startsWith("thumbnail")) {
				_name = _name.replace("thumbnail_", "");
				Uri finalResult = Uri.parse(imageToBeSaved.toString().replace("thumbnail_", ""));
				if (mMediaType == 1) {
					iv.setImageDrawable(ImageUtil.getAssetImage(this, finalResult, android.provider.MediaStore.Images.Thumbnails.MINI_KIND));
				} else if (mMediaType == 2) {
					iv.setImageBitmap(ThumbnailUtils.createVideoThumbnail(finalResult.getPath(), Thumbnails.MICRO_KIND));
				}
			} else {
				if (mMediaType == 1) {
					iv.setImageDrawable(ImageUtil.getAssetImage(this, imageToBeSaved, android.provider.MediaStore.Images.Thumbnails.MINI_KIND));
				} else if (mMediaType == 2) {
					iv.setImageBitmap(ThumbnailUtils.createVideoThumbnail(imageToBeSaved.getPath(), Thumbnails.MICRO_KIND));
				}
			}

		} else if(!mIsFromAutoBackUpFolder) {// If image selected from outside of the SDCard, save it first

			// The task's listener runs once the copy finishes; it receives the published date at
			// index 0 and the location at index 1, or null when the save produced nothing.
			SaveMediaTask saveImageTask = new SaveMediaTask(this, false, imageToBeSaved, mMediaType, photoType, new SaveMediaListener() {
				@Override
				public void onMediaSaved(ArrayList<String> paramsFromImage) {
					Application.get().stopLocationUpdates();

					try {
						Application.get().hideProgress();
					} catch (Exception e) {
						e.printStackTrace();
					}
					// On null the screen stays open with an empty preview, unlike the auto-backup
					// path, which closes the activity.
					if (paramsFromImage == null) {
						return;
					}
					setScreenValues(paramsFromImage.get(0), paramsFromImage.get(1));
					if (mMediaType == 1) {
						// After saving, the photo preview is read from the app's BabyBook
						// directory using the "thumbnail_" prefix plus _name, not from the
						// original URI.
						iv.setImageDrawable(ImageUtil.getAssetImage(NewMediaActivity.this, Uri.parse(Application.get().get_babybook_directory() + "thumbnail_" + _name),
								Thumbnails.MINI_KIND));
					} else if (mMediaType == 2) {
						iv.setImageBitmap(ThumbnailUtils.createVideoThumbnail(imageToBeSaved.getPath(), Thumbnails.MICRO_KIND));
					}
				}
			});

			// The progress dialog is shown before execute and hidden inside the listener; failures
			// in either call are only printed so they do not stop the save.
			try {
				Application.get().showProgress(this, getResources().getString(R.string.progress_loading_dialog_title),
						getResources().getString(R.string.progress_loading_dialog_message));
			} catch (Exception e) {
				e.printStackTrace();
			}

			saveImageTask.execute();
		}else {// If image from auto backup folder, save it first

			SaveMediaTask saveImageTask = new SaveMediaTask(this, true, imageToBeSaved, mMediaType, photoType, new SaveMediaListener() {
				@Override
				public void onMediaSaved(ArrayList<String> paramsFromImage) {
					Application.get().stopLocationUpdates();

					try {
						Application.get().hideProgress();
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (paramsFromImage == null) {
						finish();
						return;
					}
					setScreenValues(paramsFromImage.get(0), paramsFromImage.get(1));
					// A third result element, when present, becomes the saved file name; otherwise
					// the fixed fallback name is used for the thumbnail path.
					_name = paramsFromImage.size() > 2 ? paramsFromImage.get(2) : "AutoBackUpImage.jpeg";
					if (mMediaType == 1) {
						iv.setImageDrawable(ImageUtil.getAssetImage(NewMediaActivity.this, Uri.parse(Application.get().get_babybook_directory() + "thumbnail_" + _name),
								Thumbnails.MINI_KIND));
					} else if (mMediaType == 2) {
						iv.setImageBitmap(ThumbnailUtils.createVideoThumbnail(imageToBeSaved.getPath(), Thumbnails.MICRO_KIND));
					}
				}
			});

			try {
				Application.get().showProgress(this, getResources().getString(R.string.progress_loading_dialog_title),
						getResources().getString(R.string.progress_loading_dialog_message));
			} catch (Exception e) {
				e.printStackTrace();
			}

			saveImageTask.execute();

		}
	}

	/**
	 * Tests only the network location provider; with alertUser set, a disabled provider also opens
	 * the settings prompt, and the method still returns false at once.
	 */
	private boolean checkForLocationServices(boolean alertUser) {
		// check that network location is enabled
		LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

		if (!lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			if (alertUser) {
				buildAlertMessageNoGps();
			}
			return false;
		}
		return true;
	}

	private void buildAlertMessageNoGps() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Location is currently disabled in Settings.  To determine the location of this memory, make sure 'Use wireless networks' is selected.")
				.setCancelable(false)
				.setPositiveButton("Go to Settings", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						// Request code 1025 brings the user back to onActivityResult, which
						// retries the lookup without alerting again whatever result code the
						// settings screen returns.
						startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), 1025);
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						dialog.cancel();
					}
				});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Only a non-empty location overwrites the field, while the date always does, so a null date
	 * clears the date text.
	 */
	private void setScreenValues(String publishedDate, String location){
		if (location != null && location.length() > 0) locationText.setText(location);
		timeText.setText(publishedDate);
	}

	/**
	 * Only shows the confirmation; the delete itself is left to whoever receives the result.
	 */
	public void onDeleteClick(View view) {
		showDialog(
				SHOW_DELETE_POP_UP
		);
	}

	public void onSaveClick(View view) {
		// An empty "who" field blocks saving and shows dialog 3, the "select at least one baby"
		// error.
		if (whoText.getText().toString().equalsIgnoreCase("")) {
			showDialog(
					3
			);
			return;
		}
		// With no title and no memory chosen, the media goes to a shared "Untitled" memory: if
		// none exists one is created with type "other", guid "0" and the dirty flag set, otherwise
		// the existing one is looked up by title. Both branches OR bit 1 into the association
		// mask.
		if (whatText.length() == 0 && mMemoryId == 0 && Memories.getCount(Application.get().getDatabaseManager(), "title= 'Untitled'") == 0) {
			Memories newMemory1 = new Memories(Application.get().getDatabaseManager());
			newMemory1.setType("other");
			mAssociationMask = 1 | mAssociationMask;
			newMemory1.setTitle("Untitled");
			newMemory1.setDirty(1);
			newMemory1.setGuid("0");
			newMemory1.save();
			mMemoryId = (int) newMemory1.getId();
			mMemoryGuid = newMemory1.getGuid();
		} else if (whatText.length() == 0 && mMemoryId == 0) {
			mAssociationMask = 1 | mAssociationMask;
			Memories newMemory1 = Memories.findOneByTitle(Application.get().getDatabaseManager(), "Untitled");
			if (newMemory1 != null) {
				mMemoryId = (int) newMemory1.getId();
				mMemoryGuid = newMemory1.getGuid();
			}
		}

		Log.d(TAG, "Save new photo");

		// The timestamp defaults to now and is replaced by the date field when it parses; getDate
		// keeps the current time of day, so only the date part comes from the text.
		long localPhotoId = 0;
		long timeStamp = Calendar.getInstance().getTimeInMillis();
		if( !timeText.getText().toString().equalsIgnoreCase("")){
			Date photoDate = getDate(timeText.getText().toString());
			if( photoDate!= null ){
				timeStamp = photoDate.getTime();
			}
		}
		// Edit mode here is read from the photo type being "Edit", not from the header used in
		// onCreate; in edit mode the loaded row is passed on to be updated instead of inserting a
		// new one.
		boolean isEditing = this.photoType.equalsIgnoreCase("Edit");
		if (mMediaType == 1) {
			localPhotoId = handleMedia(timeStamp, this.photoType.equalsIgnoreCase("Edit") ? getEditedPhoto() : null, true);
			// The photo path alone queues a collaboration message with the saved row and may
			// request a photo-data upload; both media types report to analytics and may start a
			// media-entry upload.
			CollaborationMessenger.getInstance(this).queuePhotoMessage(this, currentBaby.getOwnerId(this), currentBaby.getDependentId(), Photos.getPhotoWithId(Application.get().getDatabaseManager(), (int)localPhotoId) );

			BabyAppboyManager.getInstance(this).onMedia(isEditing, localPhotoId, initialMemoryType, currentMemoryType);

			if (BabyUtils.shouldUploadPhotoData(this, BabyDataManager.getCurrentBaby(this)))
			  PhotoDataManager.getInstance(this).requestServiceUpload();

			if (BabyUtils.shouldUploadMediaPapiData(BabyDataManager.getCurrentBaby(this))) {
				final Babies baby = BabyDataManager.getCurrentBaby(this);
				final Context context = getApplicationContext();
				// The callback ignores the success flag and always follows the upload with a
				// download of media entries, using the application context so it does not hold
				// this activity.
				WBPapiXManager.getInstance(context).uploadMediaEntries(baby, new BabyPapiXCallback() {
					@Override
					public void onResult(boolean success, Object data, int papiStatusCode) {
						WBPapiXManager.getInstance(context).downloadMediaEntriesAfterDate(baby, null);
					}
				});
			}
		} else if (mMediaType == 2) {
			localPhotoId = handleMedia(timeStamp, this.photoType.equalsIgnoreCase("Edit") ? getEditedVideo() : null, false);
			BabyAppboyManager.getInstance(this).onMedia(isEditing, localPhotoId, initialMemoryType, currentMemoryType);

			if (BabyUtils.shouldUploadMediaPapiData(BabyDataManager.getCurrentBaby(this))) {
				final Babies baby = BabyDataManager.getCurrentBaby(this);
				final Context context = getApplicationContext();
				WBPapiXManager.getInstance(context).uploadMediaEntries(baby, new BabyPapiXCallback() {
					@Override
					public void onResult(boolean success, Object data, int papiStatusCode) {
						WBPapiXManager.getInstance(context).downloadMediaEntriesAfterDate(baby, null);
					}
				});
			}
		}
		// Edit mode returns RESULT_OK to the caller; new media opens the share screen with
		// FLAG_ACTIVITY_FORWARD_RESULT, so that screen's result goes to this activity's caller,
		// and then this activity finishes.
		if(this.photoType.equalsIgnoreCase("Edit")) {
			setResult(RESULT_OK);
			finish();
		} else {
			Application.get().getmBeacon().put("prop20", mPageName + "_bby-bb-add_sub");
			Intent i = new Intent(this, ShareMemoryActivity.class); 
			i.putExtra("com.beltenex.baby.EXTRA_MEDIA_TYPE", mMediaType);
			i.putExtra("com.beltenex.baby.babyProfile.BABY_PHOTO_ID", localPhotoId);
			i.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
			i.putExtra("com.beltenex.baby.capture.EXTRA_MEMORY_TITLE", whatText.getText().toString());
			i.putExtra("com.beltenex.baby.capture.EXTRA_MEMORY_WHO", whoText.getText().toString());
			startActivity(i);
			finish();
		}
	}

	/**
	 * Returns the id of the saved row. The custom-memory path runs only for new media, more than
	 * one selected baby, a memory id above 0 and a user-created memory; other cases save once for
	 * all babyIds, updating mediaToUpdate when it is given.
	 */
	private long handleMedia(long timeStamp, Object mediaToUpdate, boolean isPhoto){
		boolean doCustomMemory = (mediaToUpdate == null && (babyIds != null && babyIds.length > 1 && mMemoryId > 0 && isCustomMemory(mMemoryId)));
		if(doCustomMemory){
			// When the memory has no baby guid, the code falls through to the ordinary single save
			// for all babies.
			String memoryBabyGuid = getCustomMemoryBabyGuid();
			if(memoryBabyGuid != null) {
				// Babies other than the memory's owner each get their own copy in a same-titled
				// memory first; the returned id belongs to the owner's copy. For example, babies
				// {1,2,3} with a memory owned by baby 2 give copies for 1 and 3 and return the row
				// saved for 2.
				long[] nonOwners = getNonMemoryOwnerBabies(babyIds, memoryBabyGuid);
				saveNewMediaToOtherBabies(nonOwners, timeStamp, isPhoto);

				if(isPhoto){
					return BabyUtils.savePhoto(null, _name, captionText.getText().toString(), timeStamp, mAssociationMask, locationText.getText().toString(), mMemoryId, getMemoryOwner(babyIds, memoryBabyGuid));
				} else {
					return BabyUtils.saveVideo(null, _name, captionText.getText().toString(), timeStamp, mAssociationMask, locationText.getText().toString(), mMemoryId, getMemoryOwner(babyIds, memoryBabyGuid));
				}
			}
		}

		if(isPhoto){
			return BabyUtils.savePhoto((Photos)mediaToUpdate, _name, captionText.getText().toString(), timeStamp, mAssociationMask, locationText.getText().toString(), mMemoryId, babyIds);
		} else {
			return BabyUtils.saveVideo((Videos)mediaToUpdate, _name, captionText.getText().toString(), timeStamp, mAssociationMask, locationText.getText().toString(), mMemoryId, babyIds);
		}
	}

	/**
	 * Returns a one-element array with the first baby whose guid matches the memory's baby guid,
	 * or {0} when no baby matches; unknown babies and babies without a guid are skipped.
	 */
	private long[] getMemoryOwner(long[] allBabies, String memoryBabyGuid){
		for(long babyId : allBabies){
			Babies baby = Babies.getBabyWithId("" + babyId);
			if(baby != null && baby.getGuid() != null && baby.getGuid().equals(memoryBabyGuid))
				return new long[]{babyId};
		}

		return new long[]{0};
	}

	/**
	 * Collects, in input order, each baby that exists, has a guid and does not own the memory;
	 * babies that cannot be loaded are dropped instead of treated as non-owners.
	 */
	private long[] getNonMemoryOwnerBabies(long[] allBabies, String memoryBabyGuid){
		ArrayList<Long> nonOwners = new ArrayList<Long>();
		for(long babyId : allBabies){
			Babies baby = Babies.getBabyWithId("" + babyId);
			if(baby != null && baby.getGuid() != null && !baby.getGuid().equals(memoryBabyGuid))
				nonOwners.add(babyId);
		}

		long[] babyIds = new long[nonOwners.size()];
		for(int i=0; i<nonOwners.size(); i++){
			babyIds[i] = nonOwners.get(i);
		}

		return babyIds;
	}

	/**
	 * Each baby gets its own row pointing at its own memory id; a negative id from
	 * getCustomMemoryId means the baby or memory could not be resolved, and that baby is skipped.
	 */
	private void saveNewMediaToOtherBabies(long[] babyIds, long selectedTime, boolean isPhoto){
		for(long babyId : babyIds) {
			long customMemoryId = getCustomMemoryId(babyId, mMemoryId);
			// save new photo to each baby with a custom memory if name exists
			if (customMemoryId >= 0) {
				if (isPhoto)
					BabyUtils.savePhoto(null, _name, captionText.getText().toString(), selectedTime, mAssociationMask, locationText.getText().toString(), (int) customMemoryId, new long[]{babyId});
				else
					BabyUtils.saveVideo(null, _name, captionText.getText().toString(), selectedTime, mAssociationMask, locationText.getText().toString(), (int) customMemoryId, new long[]{babyId});
			}
		}
	}

	/**
	 * Matches by title: returns the id of the baby's first non-deleted memory with the same title,
	 * creates a new one when none matches, and returns -1 when the baby, its guid, the memory or
	 * its title is missing.
	 */
	private long getCustomMemoryId(long babyId, int memoryId){
		Babies baby = Babies.getBabyWithId("" + babyId);
		Memories memory = Memories.getMemoryById(Application.get().getDatabaseManager(), memoryId);
		if(baby != null && baby.getGuid() != null && memory != null && memory.getTitle() != null){
			long idOfExistingCustomMemory = getExistingMemoryWithSameTitle(baby, memory.getTitle());
			// Only ids above 0 count as an existing memory, so an id of 0 leads to creating a new
			// memory.
			boolean customMemoryExists = (idOfExistingCustomMemory > 0 ? true : false);

			if(customMemoryExists)
				return idOfExistingCustomMemory;
			else
				return createNewCustomMemory(baby, memory);
		}

		return -1;
	}

	/**
	 * The copy keeps the source title and type, is marked active and user-created, and gets a
	 * fresh id of "u" plus a random UUID; marking it user-created makes isCustomMemory treat it as
	 * custom too.
	 */
	private long createNewCustomMemory(Babies baby, Memories memory){
		Memories newCustomMemory = new Memories(Application.get().getDatabaseManager());
		newCustomMemory.setActive(1);
		newCustomMemory.setTitle(memory.getTitle());
		newCustomMemory.setType(memory.getType());
		newCustomMemory.setUserCreated(1);
		newCustomMemory.setUniversalMemoryId("u" + UUID.randomUUID().toString());
		newCustomMemory.setUserId(BabyUtils.getServerId(NewMediaActivity.this));
		newCustomMemory.setBabyGuid(baby.getGuid());
		newCustomMemory.save();

		return newCustomMemory.getId();
	}

	/**
	 * Compares titles exactly, case included, and returns the first match in the list order given
	 * by the query, or -1.
	 */
	private long getExistingMemoryWithSameTitle(Babies baby, String memoryTitle){
		java.util.List<Memories> customMemories = Memories.findManyByBabyGuidNonDeleted(Application.get().getDatabaseManager(), baby.getGuid());
		for(Memories customMemory : customMemories) {
			if(customMemory.getTitle() != null && customMemory.getTitle().equals(memoryTitle)) {
				return customMemory.getId();
			}
		}

		return -1;
	}

	/**
	 * Reads the owner guid of the currently selected memory; null when the memory id does not
	 * resolve.
	 */
	private String getCustomMemoryBabyGuid(){
		Memories memory = Memories.getMemoryById(Application.get().getDatabaseManager(), mMemoryId);
		if(memory != null){
			return memory.getBabyGuid();
		}

		return null;
	}

	/**
	 * Any userCreated value above 0 counts as custom; a missing memory counts as not custom.
	 */
	private boolean isCustomMemory(int memoryId){
		Memories memory = Memories.getMemoryById(Application.get().getDatabaseManager(), memoryId);
		if(memory != null && memory.getUserCreated() > 0){
			return true;
		}

		return false;
	}

	private Videos getEditedVideo() {
		return mSelectedVideo;
	}

	private Photos getEditedPhoto() {
		return mSelectedPhoto;
	}

	public void onCancelClick(View view) {
		Log.d(TAG, "Cancel new photo");
		finish();
	}

	/**
	 * Request code 1012 returns the chosen memory to onActivityResult; the current baby's guid is
	 * passed so the picker can include that baby's custom memories.
	 */
	public void onWhatClicked(View view) {
		Application.get().getmBeacon().put("prop20", mPageName + "_bby-bb-info_what");
		Log.d(TAG, "'What' tab clicked");

		Intent i = new Intent(this, MemoryNamesActivity.class);
		if(currentBaby != null){
			i.putExtra("memory_names_cust_memory_baby_key", currentBaby.getGuid());
		}
		startActivityForResult(i, 1012);
	}

	public void onWhenClicked(View view) {
		Hashtable<String, String> eVars = new Hashtable<String, String>();
		eVars.put("prop20", mPageName + "_bby-bb-info_when");
		Tracking.getInstance(this).OmnitureTrackingAdHoc(eVars);
		Log.d(TAG, "'When' tab clicked");
		// Dialog id 1 is the date picker built in onCreateDialog.
		showDialog(1);
	}

	public void onWhereClicked(View view) {
		Log.d(TAG, "'Where' tab clicked");
		Hashtable<String, String> eVars = new Hashtable<String, String>();
		eVars.put("prop20", mPageName + "_bby-bb-info_where");
		Tracking.getInstance(this).OmnitureTrackingAdHoc(eVars);
		showDialog(DIALOG_LOCATION);
	}

	public void onCaptionClicked(View view) {
		Log.d(TAG, "'Caption' tab clicked");
		Application.get().getmBeacon().put("prop20", mPageName + "_bby-bb-info_cptn");
		Intent i = new Intent(this, CaptionActivity.class);
		// The caption is passed on only when it is non-empty and not the "Optional" placeholder,
		// so the caption screen starts blank otherwise; request code 1011 brings the new text
		// back.
		if (captionText.getText().toString().length() > 0 && !captionText.getText().toString().equalsIgnoreCase("Optional")) {
			i.putExtra("com.beltenex.baby.capture.EXTRA_CAPTION", captionText.getText().toString());
		}
		i.putExtra("pageName", "beltenex.com/app-bby-book/addcaption");
		i.putExtra("prop37", mSuperCenterName);
		startActivityForResult(i, 1011);
	}

	/**
	 * Parses month/day/year with the month 1-based: a text of "3/15/…" sets Calendar month 2 and
	 * day 15. Any count of parts other than three returns null, and non-numeric parts make
	 * parseInt throw NumberFormatException.
	 */
	private Date getDate(String date) {
		String[] pieces = date.split("/");
		if (pieces.length == 3) {
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.MONTH, Integer.parseInt(pieces[0]) - 1);
			cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(pieces[1]));
			cal.set(Calendar.YEAR, Integer.parseInt(pieces[2]));
			return cal.getTime();
		}
		return null;
	}

    @Override protected Dialog onCreateDialog(int id) {
    	// Dialogs the base activity builds for an id win over the ones below, so new ids must not
    	// clash with the base class's ids.
    	Dialog d = super.onCreateDialog(id);
    	if ( null != d ) {
    		return d;
    	}

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final Hashtable<String, String> eVars = new Hashtable<String, String>();
        switch (id) {
        case 1:
        	// The picker opens on the date in the field when it parses, otherwise on today;
        	// managed dialogs are created once per id, so later showDialog calls reuse the picker
        	// built the first time.
        	Calendar cal = Calendar.getInstance();
			if(timeText.getText().toString().trim().length() > 0){
				Date photoDate = getDate(timeText.getText().toString());
				if( photoDate != null)
					cal.setTime(photoDate);
			}
			return new DatePickerDialog(this, datePickerListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        case SHOW_DELETE_POP_UP:

            builder.setTitle("Are you sure you want to delete?");

            // The result carries the IsDeleted flag and the page name back to the caller with
            // RESULT_OK; this activity deletes nothing itself.
            builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {

                	Intent i = new Intent(NewMediaActivity.this, MemoryBrowserActivity.class);
                	Application.get().getmBeacon().put("prop20", "beltenex.com/app-bby-book/editprofile_bby-bb-edit_del");
                	i.putExtra("pageName", mPageName);
                	i.putExtra("IsDeleted", true);
					setResult(RESULT_OK,i);
					finish();
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            return builder.create();

        case 3:
        	builder.setTitle("Error");
        	builder.setMessage("You must select at least one baby.");
        	builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
        		public void onClick(final DialogInterface dialog, final int id) {
        			dialog.dismiss();
        		}
        	});
        	return builder.create();


		case DIALOG_INVALID_DATE:
			return builder
					.setMessage(R.string.invalid_memory_date)
					.setPositiveButton(R.string.bttn_ok, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create();
        case DIALOG_LOCATION:
        	// Item order matters, because the click switch below relies on it: 0 is the current
        	// location, 1 opens the location chooser and 2 clears the field.
        	final CharSequence[] items = {getString(R.string.current_location), getString(R.string.choose_location), getString(R.string.clear_location)};

        	return builder.setTitle(getResources().getString(R.string.where_field))
        			.setItems(items, new DialogInterface.OnClickListener() {
        				public void onClick(final DialogInterface dialog, final int which) {
        					switch(which) {
        					case 0:
        						eVars.put("prop20", mPageName + "_bby-as-bb-lcatn_cloc");
        						Tracking.getInstance(NewMediaActivity.this).OmnitureTrackingAdHoc(eVars);

        						// Without coarse location permission the lookup waits for
        						// onRequestPermissionsResult with request code 1029; with
        						// permission it runs at once and may prompt for settings.
        						if ( ContextCompat.checkSelfPermission(NewMediaActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED  ) {
        							ActivityCompat.requestPermissions(NewMediaActivity.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
        									1029);
        						} else {
        							getLocationWithPermission(true);
        						}

        						break;
        					case 1: 

        						if(isEdit) Application.get().getmBeacon().put("prop20", "beltenex.com/app-bby-book/editprofile_bby-bb-edit_chloc");
        						else  Application.get().getmBeacon().put("prop20", "beltenex.com/app-bby-book/addprofile_bby-bb-add_chloc");
        						Intent i = new Intent(NewMediaActivity.this, ChooseLocationActivity.class);
        						// Request code 1024 returns the chosen address to
        						// onActivityResult.
        						startActivityForResult(i,1024);
        						break;
        					case 2:
        						eVars.put("prop20", mPageName + "_bby-as-bb-lcatn_dloc");
        						Tracking.getInstance(NewMediaActivity.this).OmnitureTrackingAdHoc(eVars);
        						locationText.setText("");
        						break;
        					}
        				}
        			})
        			.create();
        }
        return null;
    }

    /**
     * Sets the field from the last known location's address; a disabled provider, a missing
     * location or an empty address ends in the failure toast. An address of "Location Unavailable"
     * is still written to the field but also shows the toast.
     */
    private void getLocationWithPermission( boolean doAlert ) {
		if(checkForLocationServices(doAlert))
				{
			Location loc = Application.get().getLastKnownLocation();
			if( loc!= null){
				String currentAddress = Application.get().getAddressStringFromLocation(loc);
					if(currentAddress.length() > 0){
						locationText.setText(currentAddress);
						if(currentAddress.equalsIgnoreCase("Location Unavailable")) Toast.makeText(NewMediaActivity.this,  "Failed to retrieve current location.", Toast.LENGTH_SHORT).show();
						return;
					}
        				   }
        	Toast.makeText(NewMediaActivity.this,  "Failed to retrieve current location.", Toast.LENGTH_SHORT).show();
        				}
	}

	/**
	 * Results are told apart by request code: 1024 is a chosen address, 1011 a caption, 1012 a
	 * memory, 1023 (with result code -11) the selected babies, and 1025 the return from location
	 * settings.
	 */
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if ((requestCode == 1024) && (resultCode == RESULT_OK)) {
			locationText.setText(data.getStringExtra("com.beltenex.baby.CURRENT_ADDRESS"));
		} else if ( (requestCode == 1011) && (resultCode == RESULT_OK) ) {
			Bundle bundle = data.getExtras();

			String newCaption = "";
			if (bundle != null) {
				newCaption = bundle.getString("com.beltenex.baby.capture.EXTRA_CAPTION");
			}

			// A result without the caption extra leaves the field unchanged; a present caption is
			// trimmed first.
			if (newCaption != null) {
				captionText.setText(newCaption.trim());
			}
		} else if ( (requestCode == 1012) && (resultCode == RESULT_OK) ) {
			// The long id is cast to int, and a missing extra gives -1; only a memory type
			// containing "first" changes currentMemoryType, otherwise it keeps its earlier value.
			mMemoryId = (int) data.getLongExtra("com.beltenex.baby.EXTRA_MEMORY_ID", -1l);
			Memories m = Memories.getMemoryById(Application.get().getDatabaseManager(), mMemoryId);
			if (m != null) {
				mMemoryGuid = m.getGuid();
				String memoryType = m.getType();
				if(memoryType != null){
					if (memoryType.contains("first")) {
						currentMemoryType = "firsts";
					}
				}
			}
			whatText.setText(data.getStringExtra(getResources().getString(R.string.what)));
		} else if ( (requestCode == 1023) && (resultCode == -11) ) {
			// The baby ids and the names come from two separate extras; names are trimmed and
			// joined with commas and no spaces, so "a " and " b" become "a,b".
			babyIds = data.getLongArrayExtra("com.beltenex.baby.EXTRA_MEMORY_ID");
			String baby = "";
			int total = data.getStringArrayExtra(getResources().getString(R.string.who)).length;
			int count = 0;
			for (String b : data.getStringArrayExtra(getResources().getString(R.string.who))) {
				baby += b.trim();
				if (total > ++count) {
					baby += ",";
				}
			}
			whoText.setText(baby);
		} else if( requestCode == 1025 ) {
			// Retries without alerting, so the settings prompt does not reopen in a loop when
			// location stays disabled.
			getLocationWithPermission( false );
		}
	}

	@Override public void afterTextChanged(Editable s) {
		if(s.equals(captionText)){
			if(mMediaType == 1)
				mSelectedPhoto.setNote(captionText.toString().trim());
			else
				mSelectedVideo.setNote(captionText.toString().trim());
		} else if(s.equals(locationText)){
			if(mMediaType == 1)
				mSelectedPhoto.setLocationStr(locationText.toString().trim());
			else
				mSelectedVideo.setLocationStr(locationText.toString().trim());
		} else if(s.equals(timeText) && selectedTime != null){
			if(mMediaType == 1)
				mSelectedPhoto.setTimestamp(selectedTime.getTimeInMillis());
			else
				mSelectedVideo.setTimestamp(selectedTime.getTimeInMillis());
		} else if(s.equals(whatText) && selectedTime != null){
			if(mMediaType == 1){
				mSelectedPhoto.setMemoryId(mMemoryId);
				mSelectedPhoto.setMemoryGuid(mMemoryGuid);
			} else {
			mSelectedVideo.setMemoryId(mMemoryId);
			mSelectedVideo.setMemoryGuid(mMemoryGuid);
			}
		}
	}
	@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}
	@Override public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/**
	 * Needs the first result granted and, when there is a second one, that one too; only request
	 * code 1029 then runs the location lookup, with the settings prompt allowed.
	 */
	@Override public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
		super.onRequestPermissionsResult( requestCode, permissions, grantResults );
		if ( grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED
				&& (grantResults.length > 1 ? grantResults[1] == PackageManager.PERMISSION_GRANTED : true)) {
			if ( requestCode == 1029 ) {
				getLocationWithPermission( true );
			}
		}
	}

	/**
	 * Runs when the user confirms a date; the isShown check limits handling to a picker that is
	 * visible on screen.
	 */
	private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
		@Override public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
			if (view.isShown()) {
				Hashtable<String, String> eVars = new Hashtable<String, String>();
				eVars.put("prop20", mPageName + "_bby-bb-pk-date_dn");
				Tracking.getInstance(NewMediaActivity.this).OmnitureTrackingAdHoc(eVars);
				selectedTime = Calendar.getInstance();
				// Only year, month and day are set, so the time of day stays at the moment of
				// picking, and a date later today still counts as not in the future.
				selectedTime.set(selectedYear, selectedMonth, selectedDay);
				
				// A future date shows the invalid-date dialog and leaves the field unchanged;
				// otherwise the 0-based month is shifted back, so a picked month of 0 is written
				// as "1/…", which getDate reads back as month 0.
				if(selectedTime.after(Calendar.getInstance())){
					showDialog(DIALOG_INVALID_DATE);
				} else {
					timeText.setText((selectedMonth + 1) + "/" + selectedDay + "/" + selectedYear);
				}

			}
		}
	};
}
