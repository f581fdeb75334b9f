/*
 * Lets a user add a new baby profile or edit an existing one. A profile holds a name, birth date,
 * gender, relationship, color and photo. The profile is saved to the local Babies table and synced
 * to the server as a dependent. onCreate reads the current values from intent extras: a babyId of
 * 0 means add mode, any other value means edit mode, and a baby the user does not own is shown
 * read-only. Child activities, dialogs and the date picker write their choices back into the
 * fields, while a picked image is staged in isPhotoSet, photoId, image_name, photo_time and loc
 * until save. onDoneClick validates, writes the row through updateBaby or saveNewBabyInfo, starts
 * the server calls and closes the screen after 500 ms; delete marks the row deleted and removes
 * its media.
 */
package com.beltenex.baby.babyProfile;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.beltenex.baby.Application;
import com.beltenex.baby.BaseActivity;
import com.beltenex.baby.MasterActivity;
import com.beltenex.baby.R;
import com.beltenex.baby.database.managers.BabyDataManager;
import com.beltenex.baby.database.objects.Babies;
import com.beltenex.baby.database.objects.Photos;
import com.beltenex.baby.database.objects.Videos;
import com.beltenex.baby.notifications.PrebirthBroadcast;
import com.beltenex.baby.papix.WBPapiXManager;
import com.beltenex.baby.photo.BulkUpload;
import com.beltenex.baby.photo.PhotoDataManager;
import com.beltenex.baby.photo.service.DownloadReceiverHelper;
import com.beltenex.baby.regapi.Dependent;
import com.beltenex.baby.regapi.NetworkResponseHandler;
import com.beltenex.baby.regapi.WBProfileService;
import com.beltenex.baby.utils.AssociationMaskInterface;
import com.beltenex.baby.utils.BabyCrashlytics;
import com.beltenex.baby.utils.BabyUtils;
import com.beltenex.baby.utils.FileHelper;
import com.beltenex.baby.utils.ImageUtil;
import com.beltenex.baby.utils.Operation;
import com.beltenex.baby.utils.SaveMediaListener;
import com.beltenex.baby.utils.SaveMediaTask;
import com.beltenex.baby.utils.Settings;
import com.beltenex.baby.utils.Trace;
import com.beltenex.baby.utils.ViewUtil;
import com.beltenex.core.SimpleCrypto;
import com.beltenex.core.Tracking;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Listens to both gender toggles and provides getFlag, whose value 2 is OR'd into a photo's
 * association mask and passed to the photo save and delete helpers; pointProfilePhotoAtBaby later
 * looks for that same mask value.
 */
public class AddOrEditBabyProfileActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener, AssociationMaskInterface {
	
	private static final String TAG = "BabyProfileActivity";
	
	/**
	 * Tracking page name. In add mode onCreate replaces "editprof" with "addprof-N", and later
	 * handlers test for "addprof" to choose between the add and edit tracking suffixes.
	 */
	private String pageName = "site.example/app-bby-profile/editprof";
	private final static String SUPER_CENTER_NAME = "app-bby-profile";

	// dialogs
	final private static int DIALOG_DATE = 0;
	/**
	 * Dialog ids for showDialog, handled in onCreateDialog and onPrepareDialog. The activity
	 * builds a dialog once and then reuses it, so the delete dialog's changing message is set in
	 * onPrepareDialog.
	 */
	final private static int DIALOG_UPLOAD_PHOTO = 3;
    final private static int DIALOG_NO_BABY = 4; // Baby cannot be deleted if it is the last baby for the user...
    final private static int DIALOG_INVALID_DATE = 5;
    final private static int SHOW_DELETE_POP_UP = 6;
    
	private EditText baby_name;
	private TextView baby_dob;
	private ToggleButton male_toggle;
	private ToggleButton female_toggle;
	private TextView relationship;
	private View colorView;
	private ImageView baby_image;
	/**
	 * Starts with the intent's value and is then set to "MALE" or "FEMALE" by the toggles, or null
	 * when none is checked. isValid rejects null for a baby who is already born.
	 */
	private String gender = null;
	/**
	 * Hex color string that must be accepted by Color.parseColor. The default holds unless the
	 * intent or ColorActivity supplies another.
	 */
	private String colorId = "#379fe3"; 
	/**
	 * -1 means no photo came with the intent, 0 means a newly captured or picked image that has no
	 * Photos row yet, and a positive value is an existing Photos row id, for example one chosen
	 * from the baby book. Both save paths branch on these three cases.
	 */
	private Integer photoId = -1;
	/**
	 * Set only when the user picks an image in this session. While it is false, neither save path
	 * touches the baby's photo.
	 */
	private boolean isPhotoSet = false;
	/**
	 * Pending image details passed to BabyUtils.savePhoto: file name, location text, and capture
	 * time in ms (-1 when unknown).
	 */
	private String image_name = null; 
	private String loc = null; 
	private long photo_time = -1;
	/**
	 * True when the user has no baby rows at all. It hides cancel, makes back send the logout
	 * broadcast, turns off bulk upload when the photo is saved, and sends the user to
	 * MasterActivity after saving.
	 */
	private boolean isSavingFirstBaby = false;
	/**
	 * From an intent extra. Like isSavingFirstBaby, it routes the post-save step to MasterActivity
	 * instead of returning a result.
	 */
	private boolean isSavingAnotherBaby = false;
	
	/**
	 * Initial values taken from the intent extras and shown by setValues in edit mode.
	 */
	private String baby_name_str = null;
	private String baby_dob_str = null;
	private String relationship_str = null;
	
	/**
	 * 0 selects add mode. After a new baby is saved it holds the new row's id, which the delayed
	 * navigation in onDoneClick then uses.
	 */
	private Long babyId = 0L;
	
	/**
	 * Seeded with today in onCreate and overwritten by dateChangeListener as the picker moves.
	 */
	private int mYear = 0;
	private int mMonthOfYear = 0;
	private int mDayOfMonth = 0;
	/**
	 * When true, cancelling stores a default due date before closing, and the screen closes with a
	 * slide-out animation.
	 */
	private boolean mForBabyArrival = false;
	
	/**
	 * Stays 0 until the read-only overlay has been added. The layout listener uses it to add the
	 * overlay once, and only after the root has a real height.
	 */
	private int clickCatcherHeight = 0;
	
	/**
	 * Registered in onResume and unregistered in onPause. It reports when a requested thumbnail
	 * download finishes or gives up.
	 */
	private DownloadReceiverHelper helper;
	
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// Sets up crash reporting with this screen's launch intent.
		BabyCrashlytics.setupWithIntent(this, this.getIntent());
		setContentView(R.layout.add_baby);
		
		// The helper must exist before setValues runs, because setValues may request a thumbnail
		// download through it.
		createDownloadHelper();
		Intent intent = getIntent();
		mForBabyArrival = intent.getBooleanExtra("com.beltenex.baby.FOR_BABY_ARRIVAL", false);
		// Seed the picker state with today's year, month and day.
		Calendar calendar = Calendar.getInstance();
		mYear = calendar.get(Calendar.YEAR);
		mDayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
		mMonthOfYear = calendar.get(Calendar.MONTH);
		
		isSavingAnotherBaby = intent.getBooleanExtra("com.beltenex.baby.SAVIN_ANOTHER_BABY", false);
		
		// A missing extra gives 0, which puts the screen in add mode.
		babyId = intent.getLongExtra("com.beltenex.baby.babyProfile.BABY_ID", 0l);	
		baby_name_str = intent.getStringExtra("com.beltenex.baby.babyProfile.BABY_NAME");
		baby_dob_str = intent.getStringExtra("com.beltenex.baby.babyProfile.BABY_DOB");
		gender = intent.getStringExtra("com.beltenex.baby.babyProfile.BABY_GENDER");
		relationship_str = intent.getStringExtra("com.beltenex.baby.babyProfile.BABY_RELATIONSHIP");
		// Keep the default color unless the caller passed one.
		if (intent.getStringExtra("com.beltenex.baby.babyProfile.BABY_COLOR") != null)
			colorId = intent.getStringExtra("com.beltenex.baby.babyProfile.BABY_COLOR");
		// The header and delete button are first set up for editing; the add branch below
		// overrides them.
		photoId = intent.getIntExtra("com.beltenex.baby.babyProfile.BABY_PHOTO_ID", -1);
		((TextView) findViewById(R.id.profile_header)).setText(R.string.edit_baby);
		findViewById(R.id.bttn_delete).setVisibility(View.VISIBLE);
		if (babyId == 0) {
			String email = Settings.singleton(this).getSetting("preference_user_email","");
			

			// If the baby for the current user count is zero itself, then this is the first baby associated with a User.
			int baby_count = Babies.getBabyCountForUser(Application.get().getDatabaseManager(), email, null);
			// A zero count across all of the user's rows means this is the first baby ever, so
			// there is no earlier screen to cancel back to.
			if (baby_count == 0) {
				isSavingFirstBaby = true;
				// no previous baby was added, so can not cancel
				findViewById(R.id.cancel_button).setVisibility(View.INVISIBLE);
			}
			
			// Counts only rows that are not deleted. When every baby was deleted, cancel is hidden
			// too, but isSavingFirstBaby stays false.
			int not_deleted_count = Babies.getBabyCountForUserNotDeleted(Application.get().getDatabaseManager(), email, null);
			if (not_deleted_count == 0) {
				findViewById(R.id.cancel_button).setVisibility(View.INVISIBLE);
			} 
			
			// calling this for baby count so +1
			baby_count++;		
	
			// Example: with two existing rows the count becomes 3, so the page name ends in
			// "addprof-3".
			pageName = pageName.replace("editprof", "addprof-"+baby_count);
			
			// hide delete button
			findViewById(R.id.bttn_delete).setVisibility(View.GONE);
			
			// A new profile's header uses the first entry of the colors array, while colorId keeps
			// its default until the user picks a color.
			setHeaderColor(getResources().getStringArray(R.array.colors)[0]);
			((TextView) findViewById(R.id.profile_header)).setText(R.string.add_baby);
		} else {
			setHeaderColor(colorId);
			
			((TextView) findViewById(R.id.profile_header)).setText(R.string.edit_baby);
		}
		
		baby_name = (EditText) findViewById(R.id.baby_name);
		// Add/Edit Baby Profile tracking
		baby_name.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Hashtable<String,String> beaconValues = new Hashtable<String,String>();            
				beaconValues.put("prop20", "site.example/app-bby-profile/editprof_bby-prf-edit_nm");
				Tracking.getInstance(AddOrEditBabyProfileActivity.this).OmnitureTrackingAdHoc(beaconValues);
			}
		});
		baby_dob = (TextView) findViewById(R.id.baby_birth_date);
		male_toggle = (ToggleButton) findViewById(R.id.male_baby_toggleButton);
		female_toggle = (ToggleButton) findViewById(R.id.female_baby_toggleButton);
		relationship = (TextView) findViewById(R.id.relationship);
		colorView = findViewById(R.id.color);
		baby_image = (ImageView) findViewById(R.id.baby_image);
		
		// Edit mode fills the fields from the extras. A baby the user does not own is then locked
		// against edits.
		if (babyId != 0) {
			setValues();
			
			if (!canEditBaby()) {
				configureUIToDisableDeleteAndEditing();
			}
		}  else {
			baby_name.requestFocus();
		}
		
		// The listeners are attached after setValues, so the setChecked calls made there do not
		// run onCheckedChanged or send tracking.
		male_toggle.setOnCheckedChangeListener(this);
		female_toggle.setOnCheckedChangeListener(this);
		
		// Set by the caller when every baby was removed remotely. The notice appears on top of the
		// add form.
		if (intent.getBooleanExtra("com.beltenex.baby.ALL_BABIES_DELETED", false)) {
			this.showBabiesDeletedDialog();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Trigger tracking event
		Hashtable<String,String> beaconValues = new Hashtable<String,String>();            
		// Page tracking runs on every resume. prop20 in the shared beacon map is reset to the page
		// name here, and the click handlers later overwrite it.
		beaconValues.put("pageName", pageName);
		beaconValues.put("prop37", SUPER_CENTER_NAME);
		Tracking.getInstance(this).OmnitureTrackingPage(beaconValues);
		Application.get().getmBeacon().put("prop20", pageName);
		
		// Receives download events only while the screen is in the foreground; this pairs with the
		// unregister in onPause.
		if (helper != null) helper.register(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (helper != null) helper.unregister(this);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();

		// Leaving the form with no baby saved sends the logout broadcast through BabyUtils.
		if (isSavingFirstBaby) {
			BabyUtils.sendLogoutBroadcast(this);
		}
	}
	
	private void createDownloadHelper() {
		// All three callbacks repaint baby_image: a finished download shows the thumbnail, and a
		// failure or reaching the retry limit shows the placeholder color.
		helper = new DownloadReceiverHelper(new DownloadReceiverHelper.DownloadEvents() {
			
			@Override
			public void onImageReady(long _photoId) {
				ImageView imageView = (ImageView) findViewById(R.id.baby_image);
				// The photo id from the callback is narrowed to int to look up the row.
				Photos photo = Photos.getPhotoWithId(Application.get().getDatabaseManager(), (int)_photoId);
				
				if (imageView != null && photo != null) {
					String localPath = photo.getThumbnailLocalUrl();
					imageView.setBackgroundColor(Color.TRANSPARENT);
					imageView.setImageURI(Uri.parse(localPath));
					// setImageURI leaves no drawable when the file cannot be decoded, so the
					// placeholder color is shown instead.
					if (imageView.getDrawable() == null) {
						imageView.setBackgroundColor(ViewUtil.getPlaceHolderColor());
					}
				}
			}
			
			@Override
			public void onImageRequestedMaxTimes(long _photoId) {
				ImageView imageView = (ImageView) findViewById(R.id.baby_image);
				if (imageView != null) {
					imageView.setBackgroundColor(ViewUtil.getPlaceHolderColor());
				}
			}
			
			@Override
			public void onImageRequestFailed(long _photoId) {
				ImageView imageView = (ImageView) findViewById(R.id.baby_image);
				if (imageView != null) {
					imageView.setBackgroundColor(ViewUtil.getPlaceHolderColor());
				}
			}
		});
	}
	
	/**
	 * Read-only mode for a baby the user does not own. Only the name field is disabled directly;
	 * the other fields are blocked by the overlay added in enableCatchClickerLayout.
	 */
	private void configureUIToDisableDeleteAndEditing() {
		clearFocus();
		enableCatchClickerLayout();
		
		((TextView) findViewById(R.id.profile_header)).setText("View Baby");
		findViewById(R.id.bttn_delete).setVisibility(View.GONE);
		findViewById(R.id.add_baby_done_button).setVisibility(View.INVISIBLE);
		baby_name.setEnabled(false);
	}
	
	private void enableCatchClickerLayout() {
		// The overlay needs the root's size, which is only known after layout, so the work waits
		// for a global layout pass.
		ViewTreeObserver vto = findViewById(R.id.add_baby_scroll_view_root).getViewTreeObserver(); 
        if (vto != null)
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// The listener is never removed and runs on every layout pass. The height check
				// makes only the first pass with a positive height add the overlay; passes while
				// the height is still 0 keep waiting.
				if (clickCatcherHeight == 0) {
					ViewGroup parent = (ViewGroup)findViewById(R.id.add_baby_scroll_view_root);
					clickCatcherHeight = parent.getHeight();
					
					// Add a catch clicker over the root view so User can not edit any field.
					if (clickCatcherHeight > 0) {
						// A blank view that absorbs every tap and answers it with the owner-only
						// message.
						View catchClicker = new View(AddOrEditBabyProfileActivity.this);
				        
				        catchClicker.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								AlertDialog.Builder builder = new AlertDialog.Builder(AddOrEditBabyProfileActivity.this);
								
								builder.setMessage("Only the original owner can change profile information for this baby.");
								builder.setPositiveButton("OK", null);
								AlertDialog dialog = builder.create();
								dialog.show();
							}
						});
				        
				        // Added last and sized to the parent's current width and height, so it
				        // sits on top of every field.
				        parent.addView(catchClicker, parent.getWidth(), parent.getHeight());
					}
				}
			}
        });
	}
	
	/**
	 * Moves focus to the root layout so the name field does not keep focus in read-only mode.
	 */
	private void clearFocus() {
		((LinearLayout)findViewById(R.id.add_baby_root)).requestFocus();
	}
	
	/**
	 * Returns the row's owner flag. If no row is found it returns true, leaving editing allowed.
	 */
	private boolean canEditBaby() {
		Babies babies = Babies.findOneBy(Application.get().getDatabaseManager(), null, 
				BaseColumns._ID, "" + babyId);
		
		if (babies != null) {
			return babies.isOwner();
		}
		
		// Baby not found...don't restrict the functionality to be safe.
		return true;
	}
	
	private void showBabiesDeletedDialog() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("All Babies Deleted");
		builder.setMessage("All your babies were deleted, remotely. Please add a new one.");
		builder.setPositiveButton("OK", null);
		builder.create().show();
	}
	
	private void setHeaderColor(String color) {
		// The drawable may be null, in which case the header keeps its current background.
		Drawable drawable = BabyUtils.getHeaderBackgroundDrawableId(this, color);
		
		if (drawable != null) {
			findViewById(R.id.add_baby_header).setBackgroundDrawable(drawable);
		}
	}
	
	private void setValues() {
		Babies babies = Babies.findOneBy(Application.get().getDatabaseManager(), null, 
				BaseColumns._ID, "" + babyId);
		
		// The birth date comes from the intent extra, not from the database row.
		baby_dob.setText(formatDateFromDB(baby_dob_str));
		
		if (babies != null) {
			// Show the stored name unless this is a prebirth profile
			// whose screen name has not been set
			boolean ownerOrHasName = !babies.getPrebirth() || babies.isScreenNameSet();
			baby_name.setText(ownerOrHasName ? baby_name_str : "");
		}

		// Any value other than "Male", ignoring case, checks the female toggle.
		if (gender != null) {
			if (gender.equalsIgnoreCase("Male"))
				male_toggle.setChecked(true);
			else
				female_toggle.setChecked(true);
		}
			
		relationship.setText(relationship_str);
		
		colorView.setBackgroundColor(Color.parseColor(colorId));
		
		// With photoId -1 no row is found, so the image view stays as laid out.
		Photos photo = Photos.findOneBy(Application.get().getDatabaseManager(), null, 
				BaseColumns._ID, photoId.toString());
		
		if (photo != null) {
			// The thumbnail is shown from its local path. If the path is empty or does not decode,
			// the placeholder is shown and a download is requested, and onImageReady swaps in the
			// image when it arrives.
			if (photo.getThumbnailLocalUrl() != null && !photo.getThumbnailLocalUrl().isEmpty()) {
				String localPath = photo.getThumbnailLocalUrl();
				baby_image.setBackgroundColor(Color.TRANSPARENT);
				baby_image.setImageURI(Uri.parse(localPath));
				if (baby_image.getDrawable() == null) {
					baby_image.setBackgroundColor(ViewUtil.getPlaceHolderColor());
					if (helper != null) helper.requestDownload(this, photo);
				}
			} else {
				baby_image.setBackgroundColor(ViewUtil.getPlaceHolderColor());
				if (helper != null) helper.requestDownload(this, photo);
			}
		}
	}
	
	private String formatDateFromDB(String DBDate) {
		StringBuilder sb = new StringBuilder();
		
		// Example: "2012-02-29 10:00:00" drops the time after the space and splits into 2012, 02
		// and 29, which gives "02/29/2012". The input needs at least three dash-separated parts.
		String[] parts = DBDate.split(" ")[0].split("-");
		// date parts are in year-month-day format, we need 
		// a format like month/day/year so just shuffle around.
		sb.append(parts[1]).append("/");
		sb.append(parts[2]).append("/");
		sb.append(parts[0]);
		
		return sb.toString();
	}
	
	/**
	 * Called when the cancel button is tapped. If this activity was launched for
	 * baby arrival, a default due date two days from today is saved to the baby
	 * table before the activity is finished.
	 */
	public void onCancelClick(View view) {
		if (mForBabyArrival) {
			Babies babies = Babies.findOneBy(Application.get().getDatabaseManager(), null,
					BaseColumns._ID, "" + babyId);
			if (babies != null) {
				Calendar calendar = Calendar.getInstance();
				// Resets the clock to midnight today and then adds two days; for example, on 10
				// March the stored date becomes 12 March at 00:00:00.
				calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
				calendar.add(Calendar.DAY_OF_YEAR, 2);
				
				babies.setDob(calendar.getTimeInMillis());
				// Flagged dirty and saved, in the same way as the edit path in updateBaby.
				babies.setDirty(1);
				babies.save();
				
			}
			
			finish();
			// Baby-arrival launches leave with a slide-out-to-bottom animation.
			overridePendingTransition(R.anim.do_nothing, R.anim.slide_out_bottom);
		}
		
		finish();
	}
	
	/**
	 * Save button clicked, persist data and close the activity if data is valid.
	 */
	public void onDoneClick(View view){
		// Disabled to block double taps. It is enabled again only when validation fails, because
		// success ends the activity.
		view.setEnabled(false);
		// Example: in add mode for a first baby the value is the page name plus
		// "_bby-prf-add_sub".
		String pn = pageName+(pageName.contains("addprof")?"_bby-prf-add_":"_bby-prf-edit_")+"sub";
		Application.get().getmBeacon().put("prop20", pn);
		
		if(isValid()){
			// A future birth date schedules the prebirth notifications from the entered date.
			if (isDatePreBirth()) {
				Application.get().configurePrebirthNotifications((AlarmManager) getSystemService(Context.ALARM_SERVICE),
						getDate(baby_dob.getText().toString()).getTime(), false);
			}
			if(babyId != 0) {
				// Edit path: updateBaby writes the form into the existing row and returns it.
				Babies babies = updateBaby( babyId.toString() );
				
				// Server sync and uploads run only for a baby the user owns.
				if (babies.isOwner()) {
					// Add the baby as a dependent if it has no dependent id yet,
					// otherwise update the existing dependent
					List<Babies> arrList = new ArrayList<Babies>();
					arrList.add(babies);
					
					// A baby with no dependent id yet is added on the server. A successful reply
					// that yields no usable Dependent falls back to uploadBabyInfo.
					// DEPENDENT_ID_READY is broadcast whether or not the call succeeded.
					if ((babies.getDependentId() == null) || babies.getDependentId().isEmpty()) {
						Context context = getApplicationContext();
						
						WBProfileService.getInstance(this).addDependentsWithBabies(arrList, new NetworkResponseHandler() {
							
							@Override
							public void onResult(boolean success, Object result, String errorMessage, int statusCode) {
								// add the returned Dependent Id
								if (success && !updateLocalBabyDependentIdFromServer(result)) {
									WBPapiXManager.getInstance(AddOrEditBabyProfileActivity.this).uploadBabyInfo();
								}
								
								// The application context is captured because the reply can arrive
								// after this activity has finished 500 ms after saving.
								if ( context != null) {
									context.sendBroadcast(new Intent("com.beltenex.baby.DEPENDENT_ID_READY"));
								}
								
							}
						});
					} else {
						// A baby that already has a dependent id is updated in place, and the baby
						// info upload follows whatever the result.
						WBProfileService.getInstance(this).updateDependents(arrList, new NetworkResponseHandler() {
							
							@Override
							public void onResult(boolean success, Object result, String errorMessage, int statusCode) {
								WBPapiXManager.getInstance(AddOrEditBabyProfileActivity.this).uploadBabyInfo();
							}
						});
					}
					
					
					// Both upload checks look at the current baby from BabyDataManager, which may
					// not be the baby just edited.
					if (BabyUtils.shouldUploadPhotoData(this, BabyDataManager.getCurrentBaby(this))) {
						PhotoDataManager picManager = PhotoDataManager.getInstance(this);
		        		picManager.requestServiceUpload();
					}
					
					// Update for Papi User data upload
					if ( BabyUtils.shouldUploadMediaPapiData(BabyDataManager.getCurrentBaby(this)) ) {
						WBPapiXManager.getInstance(this).uploadMediaEntries(babies, null);
					}
				}
			} else {
				
				// Add path: the new row is created first so that its id exists for the server
				// request and for the later selection.
				Babies babies = saveNewBabyInfo();
				babyId = babies.getId();
				
				// Add a Dependent on the server and update babies with the returned DependentId
				List<Babies> arrList = new ArrayList<Babies>();
				arrList.add(babies);
				Context context = getApplicationContext();
				
				// Same reply handling as the edit path. On success the returned Dependent gives
				// the new row its dependent id.
				WBProfileService.getInstance(this).addDependentsWithBabies(arrList, new NetworkResponseHandler() {
					@Override
					public void onResult(boolean success, Object result, String errorMessage, int statusCode) {
						if (success) {
							if (!updateLocalBabyDependentIdFromServer(result)) {
								// since no id returned call request to server to create a dependent
								WBPapiXManager.getInstance(AddOrEditBabyProfileActivity.this).uploadBabyInfo();
							}
						}
						
						if ( context != null) {
							context.sendBroadcast(new Intent("com.beltenex.baby.DEPENDENT_ID_READY"));
						}
					}
				});

				WBProfileService.getInstance(this).subscribe(babies);

				// If this is the only baby for the current user, then this baby should become
				// the selected baby.
				String email = Settings.singleton(this).getSetting("preference_user_email","");
				int baby_count = Babies.getBabyCountForUserNotDeleted(Application.get().getDatabaseManager(), email, null);
				
				// A count of 1 means the new baby is the user's only remaining one, so it becomes
				// the current baby.
				if (baby_count == 1) {
					BabyDataManager.setCurrentBaby(this, "" + babyId);
				}
			}

			// The Handler is bound to the main thread. The Timer fires on its own thread after 500
			// ms and posts back to the main thread, where starting activities and finishing are
			// done.
			Handler handler = new Handler();
       		Timer timer = new Timer();
       		timer.schedule(new TimerTask() {
				@Override
				public void run() {
					handler.post(new Runnable() {
						@Override
						public void run() {
							// After a first or extra baby, its id is saved as the selected baby
							// and MasterActivity is opened with NO_SAVED_BABIES. Otherwise the
							// caller gets RESULT_OK with BABY_ID.
							if (isSavingFirstBaby || isSavingAnotherBaby) {
								Settings.singleton(AddOrEditBabyProfileActivity.this).saveSetting(
										"preference_selected_baby", babyId + "");
								Intent intent = new Intent(AddOrEditBabyProfileActivity.this, MasterActivity.class);
								intent.putExtra("com.beltenex.baby.NO_SAVED_BABIES", true);
								startActivity(intent);
								AddOrEditBabyProfileActivity.this.finish();
							} else {
								setResult(RESULT_OK, getIntent().putExtra("com.beltenex.baby.babyProfile.BABY_ID", babyId));
								AddOrEditBabyProfileActivity.this.finish();
							}
						}
					  });
					
					}
				}, 500);
			
		} else
			view.setEnabled(true);
	}
	
	/**
	 * Updates the newly added baby with the dependent id returned by the server.
	 * 
	 * @param result
	 * @return true if a @Dependent was returned and baby table was updated
	 */
	private boolean updateLocalBabyDependentIdFromServer(Object result) {
		// Walks the reply list and stops at the first Dependent whose birth date parses. A
		// temporary Babies object carries that Dependent's name, dependent id and birth date into
		// BabyDataManager.addedNewBabyUpdateDependentId.
		if (result instanceof List) {
			Iterator<?> iter = ((List<?>) result).iterator();
			
			while (iter.hasNext()) {
				
				Object value = iter.next();

				if (value instanceof Dependent) { 
					Babies baby = new Babies();
					Dependent dependent = (Dependent) value;

					baby.setScreenName(dependent.firstNameField);
					baby.setDependentId(dependent.personIdField);

					// assumes successful WBProfileService.addDependent response
					String strDate = dependent.mOBField + "/" + dependent.dOBField + "/" + dependent.yOBField;
					SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
					Date date;
					try {
						date = sdf.parse(strDate);
						baby.setDob(date);
						BabyDataManager.addedNewBabyUpdateDependentId(this, baby);
						
						// Send Papi Baby Data
						WBPapiXManager.getInstance(this).uploadBabyInfo(null);					
						
						return true;
						
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		return false;
	}
	
	/*
	 * Checks the dob is pre-birth or post birth
	 */
	private boolean isDatePreBirth() {
		// True only when the parsed date is after the current moment. Today's date parses to
		// midnight, which is already past, so it counts as born; an empty or unparsable field also
		// gives false.
		Date dob = this.getDate(baby_dob.getText().toString());
		if (dob != null) {
			Date today = new Date();
			return dob.after(today);
		}
		return false;
	}
	
	private Babies updateBaby(String whereValue) {
		Babies babies = Babies.findOneBy(Application.get().getDatabaseManager(), null, 
				BaseColumns._ID, whereValue);
		
		if (babies != null) {
			
			// Photo changes apply only when the user picked an image this session and photoId is 0
			// or an existing row.
			if (isPhotoSet && photoId >= 0) {
				// delete old photo if baby has a photo
				if (babies.getPhotoId() > 0) {
					Photos oldPhoto = Photos.findOneBy(Application.get().getDatabaseManager(),
							null, BaseColumns._ID, "" + babies.getPhotoId());
					BabyUtils.deletePhoto(oldPhoto, this.getFlag());
				}
				
				Photos photo = null;
				// For photoId 0 the photo stays null, so savePhoto creates a new row. A positive
				// id passes the existing row, for example a baby-book photo.
				if (photoId > 0)
					photo = Photos.findOneBy(Application.get().getDatabaseManager(), null,
							BaseColumns._ID, "" + photoId);
				
				photo = BabyUtils.savePhoto(photo, image_name, null,
						photo_time, this.getFlag(), loc, getMemoryId());
				// From here on photoId is a real row id, so the link below and
				// pointProfilePhotoAtBaby use it.
				photoId = (int) photo.getId();
			}
			
			babies.setColor(colorId);
			Date dob = this.getDate(baby_dob.getText().toString());
			if (dob != null) {
				babies.setDob(dob);
			} else {
				Log.e(TAG, "FAILED TO CREATE DATE FROM BABY DOB!");
			}
			babies.setGender(gender);
			babies.setRelationship(relationship.getText().toString());
			
			if (photoId > 0) {
				babies.setPhotoId(photoId);
				Photos photosdata = Photos.getPhotoWithId(Application.get().getDatabaseManager(), photoId);
				if (photosdata != null) {
					babies.setPhotoGuid(photosdata.getGuid());
				}
			}
			
			babies.setScreenName(baby_name.getText().toString());
			
			// When a prebirth baby now has a past date, the pending prebirth alarm is cancelled.
			// The PendingIntent matches the alarm by request code 0 and the PrebirthBroadcast
			// component.
			if (babies.getPrebirth() && !isDatePreBirth()) {
				Application.get().cancelNotification(
						PendingIntent.getBroadcast(this, 0, new Intent(this, PrebirthBroadcast.class),
								PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
			}
			
			// The prebirth flag is set again from the form's date on every save.
			babies.setPrebirth(isDatePreBirth());
			babies.setUsername(Settings.singleton(this).getSetting("preference_user_email", ""));
			
			babies.setDirty(1);
			babies.save();
			
			// Runs after save so that the baby's id is settled before the photo is pointed at it.
			pointProfilePhotoAtBaby(babies, photoId);
		}
		
		return babies;
	}
	
	/*
	 * Makes sure a profile photo with the baby association mask points to this baby's id.
	 */
	private void pointProfilePhotoAtBaby(Babies babies, int updatedPhotoId) {
		// Only a photo whose mask is exactly 2, this screen's flag alone, is re-pointed. The photo
		// is saved only when its baby id actually changes.
		if (updatedPhotoId > 0) {
			Photos updatedPhoto = Photos.getPhotoWithId(Application.get().getDatabaseManager(), updatedPhotoId);
			if (updatedPhoto != null) {
				if (updatedPhoto.getAssociationMask() == 2) {
					if ((int) babies.getId() != updatedPhoto.getBabyId()) {
						updatedPhoto.setBabyId((int) babies.getId());
						updatedPhoto.save();
					}
				}
			}
		}	
	}

	/** Get the memory photo id (used for Photo Gallery) from the associating profile photo id 	 **/
	private int getMemoryId() {
		// Returns the existing photo's memory id so savePhoto can keep the gallery link. It
		// returns 0 when there is no stored photo.
		if (photoId > 0) {
			Photos photo = Photos.findOneBy(Application.get().getDatabaseManager(), null,
											BaseColumns._ID, "" + photoId);
			if (photo != null) {
				return photo.getMemoryId();
			}
		}
		
		return 0;
	}
	
	private Babies saveNewBabyInfo() {
		// Only a newly captured or picked image (photoId 0) creates a Photos row. A baby-book pick
		// keeps its positive id and is linked as it is.
		if (isPhotoSet && photoId == 0) {
			Photos photo = BabyUtils.savePhoto(null,
					image_name, null, photo_time, this.getFlag(), loc, 0);
			photoId = (int) photo.getId();
			// Saving a photo for the first baby turns off bulk upload for this server id.
			if (isSavingFirstBaby) {
				String serverId = BabyUtils.getServerId(this);
				BulkUpload.getInstance(this).setShouldBulkUpload(serverId, false);
			}
		}
		
		Babies babies = new Babies(Application.get().getDatabaseManager());
		babies.setColor(colorId);
		Date dob = this.getDate(baby_dob.getText().toString());
		if (dob != null) {
			babies.setDob(dob);
		} else {
			Log.e(TAG, "FAILED TO CREATE DATE FROM BABY DOB!");
		}
		babies.setGender(gender);
		babies.setRelationship(relationship.getText().toString());
		
		if (photoId > 0) {
			babies.setPhotoId(photoId);
			Photos photosdata = Photos.getPhotoWithId(Application.get().getDatabaseManager(), photoId);
			if (photosdata != null) {
				babies.setPhotoGuid(photosdata.getGuid());
			}
		}
		
		babies.setScreenName(baby_name.getText().toString());
		babies.setPrebirth(this.isDatePreBirth());
		babies.setUsername(Settings.singleton(this).getSetting("preference_user_email", ""));
		// A baby created on this screen is owned by its creator, so canEditBaby allows later
		// edits.
		babies.setOwner("Y");
		babies.save();
		
		// The new row only gets its id from save, so the photo's baby id can be set only after
		// this point.
		pointProfilePhotoAtBaby(babies, photoId);
		
		return babies;
	}
	
	private Date getDate(String dob) {
		Date date = null;
		try {
			// This pattern matches the text written by the date picker and formatDateFromDB. Any
			// parse failure, including an empty field, returns null.
			SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
			date = sdf.parse(dob);
		} catch (Exception e) {
			// Invalid date, null is returned.
		}
		
		return date;
	}
	
	/**
	 * Checks for valid values.
	 */
	private boolean isValid(){
		// A future birth date skips every other check, so a prebirth profile may have no name,
		// gender or relationship. Otherwise the fields are checked in order and only the first
		// failure is shown.
		if(isDatePreBirth())
			return true;
		else if(baby_dob.getText().toString().length() == 0){
			displayValidationError("Please enter DOB.");
			return false;
		}
		else if(baby_name.getText().toString().length() == 0){
			displayValidationError("Please enter name.");
			return false;
		}
		else if(gender == null){
			displayValidationError("Please select gender.");
			return false;
		}
		else if(relationship.getText().toString().length() == 0){
			displayValidationError("Please enter relationship.");
			return false;
		}
		return true;
	}
	
	/**
	 * Display messages for all validations.
	 * @param msg
	 */
	private void displayValidationError(String msg){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Required");
		builder.setMessage(msg);
		
		// The OK button only closes the alert, leaving the form as it was.
		builder.setPositiveButton("Ok",new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// nothing needed
				}
		});
			
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	@Override
	public void onCheckedChanged(CompoundButton button, boolean checked) {
		
		Hashtable<String, String> beaconValues = new Hashtable<String,String>();    
		// Example: checking male in edit mode gives the page name plus "_bby-prf-edit_m".
		String pn = pageName+(pageName.contains("addprof")?"_bby-prf-add_":"_bby-prf-edit_");
		pn+= (button == male_toggle)?'m':'f';
		
		if (button == male_toggle) {
			if (checked) {
				beaconValues.put("prop20", pn);
				gender = "MALE"; 
				// Unchecking the other toggle runs this listener again with checked false. That
				// call clears gender only if gender still names that toggle; since gender was
				// already changed to the new value, the new choice stays.
				if (female_toggle.isChecked())
					female_toggle.setChecked(false);
				
				if (male_toggle.isChecked())
					male_toggle.setChecked(true);
			} else {
				// Unchecking the selected toggle leaves no gender, which isValid rejects for a
				// baby already born.
				if (gender.equalsIgnoreCase("MALE"))
					gender = null;
			}
		} else if (button == female_toggle) {
			if (checked) {
				beaconValues.put("prop20", pn);
				gender = "FEMALE";
				if (male_toggle.isChecked())
					male_toggle.setChecked(false);
				
				if (female_toggle.isChecked())
					female_toggle.setChecked(true);
			} else {
				if (gender.equalsIgnoreCase("FEMALE"))
					gender = null;
			}
		}
		// Tracking is sent only when a toggle is checked.
		if (checked) {
			Tracking.getInstance(this).OmnitureTrackingAdHoc(beaconValues); 
		}
	}
	
	/**
	 * Event fires on tapping birth date field, it shows the date picker dialog.
	 */
	public void onBirthdateClick(View view){
		// Trigger tracking event
		Hashtable<String,String> beaconValues = new Hashtable<String,String>();            
		// Records the tap in prop20 and tracks the date page before opening the picker.
		String pn = pageName + (pageName.contains("addprof")?"_bby-prf-add_brdt":"_bby-prf-edit_brdt");
		Application.get().getmBeacon().put("prop20", pn);
		
		beaconValues.put("prop37", SUPER_CENTER_NAME);
		beaconValues.put("pageName", "site.example/app-bby-profile/dob");
		Tracking.getInstance(this).OmnitureTrackingPage(beaconValues);

		showDialog(DIALOG_DATE);
	}
	
	/**
	 * Event fires on tapping relationship field, it will launch RelationshipActivity.class.
	 */
	public void onRelationshipClick(View view){
		String pn = pageName+(pageName.contains("addprof")?"_bby-prf-add_rltn":"_bby-prf-edit_rltn");
		Application.get().getmBeacon().put("prop20", pn);
		Intent intent = new Intent(this, RelationshipActivity.class);
		// Request code 1015 is read back in onActivityResult to fill the relationship field.
		startActivityForResult(intent, 1015);
	}
	
	/**
	 * Event fires on tapping color field, it will launch ColorActivity.class.
	 */
	public void onColorClick(View view){
		String pn = pageName+(pageName.contains("addprof")?"_bby-prf-add_colr":"_bby-prf-edit_colr");
		Application.get().getmBeacon().put("prop20", pn);
		Intent intent = new Intent(this, ColorActivity.class);
		// Request code 1016 is read back in onActivityResult to set colorId and the header.
		startActivityForResult(intent, 1016);
	}
	
	public void confirmDelete() {
		
		String email = Settings.singleton(this).getSetting("preference_user_email","");
		// Counts every row for the email, ignoring case. Double quotes in the email are doubled so
		// the SQL string literal stays intact.
		long baby_count = Babies.getCount(Application.get().getDatabaseManager(), 
				"username = \"" + email.replace("\"", "\"\"") + "\" COLLATE NOCASE");
		
		// Some babies may be stored with an encrypted version of the email address,
		// so count those as well.
		try {
			// Rows stored under the encrypted email are added to the count. If encryption throws,
			// only the plain count is used.
			String encrypted_email = SimpleCrypto.encrypt("ENCRYPTION_SEED_PLACEHOLDER", email);
			baby_count += Babies.getCount(Application.get().getDatabaseManager(),
					"username = \"" + encrypted_email + "\" COLLATE NOCASE");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// If this is the last remaining baby for the current user, then it cannot be deleted.
		// Present DIALOG_NO_BABY.
		if (baby_count <= 1) {
			showDialog(DIALOG_NO_BABY);
			
			return;
		} 
		
		deleteLocalAndServerData();
		
		// With no saved selection this defaults to "1".
		long babySelected = Long.parseLong(
				Settings.singleton(this).getSetting("preference_selected_baby", "1"));
		
		Intent data = getIntent();
		// If the deleted baby is the currently selected baby, save the 
		// next (non-deleted) baby as selected baby.
		if (babySelected == babyId) {
			long nextBabySelected = getIdOfNonDeletedBaby();
			data.putExtra("com.beltenex.baby.babyProfile.BABY_ID", nextBabySelected);
			Settings.singleton(this).saveSetting("preference_selected_baby", nextBabySelected + "");
		}
		
		setResult(RESULT_OK, data);
		finish();
	}
	
	private long getIdOfNonDeletedBaby() {
		// Runs after the row has been marked deleted. Returns the first id in the list, or 0 when
		// the list is empty.
		long id = 0;
		List<Babies> babies = BabyDataManager.getCurrentUserBabiesNotDeleted(this);
		
		if (babies.size() > 0) {
			Babies baby = babies.get(0);
			if (baby != null) {
				id = baby.getId();
			}
		}
		
		return id;
	}
	
	private void deleteLocalAndServerData() {
		// Photo and video files and rows are removed on a background thread, while the baby row is
		// handled on this thread.
		Operation.runInBackground(new Runnable() {

			@Override
			public void run() {
				Photos.deleteAndRemovePhotos(Application.get().getDatabaseManager(), babyId);
				Videos.deleteAndRemoveVideos(Application.get().getDatabaseManager(), babyId);
			}
		});
		
		Babies babies = BabyDataManager.getBabyWithId(babyId + "");
		
		if (babies != null) {
			babies.setDirty(1);
			// A soft delete: the row is kept with deleted and dirty set.
			babies.setDeleted(1);
			babies.save();
			
			// Remember the deleted baby for the current user
			BabyDataManager.addDeletedBabyWithCurrentUser(this, babies.getDependentId());
			WBPapiXManager.getInstance(this).uploadBabyInfo();
			
			// The server delete runs only for a baby that has a dependent id.
			if (babies.getDependentId() != null) {
				final List<String> dependentIds = new ArrayList<String>();
				dependentIds.add(babies.getDependentId());
				
				WBProfileService.getInstance(this).deleteDependents(dependentIds, new NetworkResponseHandler() {
					
					@Override
					public void onResult(boolean success, Object result, String errorMessage, int statusCode) {
						// Need to delete from the deleted cache
						if (success) {
							BabyDataManager.cleanDeletedBabies(dependentIds);
						}
					}
				});
			} 
		}
	}

		
	public void onDeleteClicked(View view) {
		// Baby cannot be deleted if it is the last one for the current user.
		if (BabyDataManager.getCurrentUserBabiesNotDeleted(this).size()<=1) {
			showDialog(DIALOG_NO_BABY);
		} else {
			showDialog(SHOW_DELETE_POP_UP);
		}
	}
		
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle bundle) {
		super.onPrepareDialog(id, dialog, bundle);
		switch (id) {
			case SHOW_DELETE_POP_UP:
				// Runs on every show, so the message uses the current name; a blank name is shown
				// as "My Baby".
				if (baby_name.getText().toString().trim().equalsIgnoreCase("")){
					((AlertDialog)dialog).setMessage(getString(R.string.delete_dialog,"My Baby"));
				} else{
					((AlertDialog)dialog).setMessage(getString(R.string.delete_dialog,baby_name.getText().toString()));
				}
				break;
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		
		// Any dialog the base class supplies for this id takes priority.
		Dialog dialog = super.onCreateDialog(id);
		if (dialog != null)
			return dialog;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		switch (id) {
        	case DIALOG_DATE:
        		return this.createDatePicker();
        	case DIALOG_UPLOAD_PHOTO: 
        		// Offers a third option for picking from the baby book only when this baby already
        		// has photos or videos. The cursors are closed in the finally block whatever
        		// happens.
        		Cursor c1 = Videos.getVideosWithBabyId(Application.get().getDatabaseManager(), 
        	    			babyId.intValue());
        		Cursor c2 = Photos.getPhotosWithBabyId(Application.get().getDatabaseManager(), 
        	    			babyId.intValue());
        		CharSequence[] cs;
        		try {
        			if (c1.getCount() > 0 || c2.getCount() > 0)
        				cs = new CharSequence[3];
        			else
        				cs = new CharSequence[2];
        			
        			cs[0] = getString(R.string.launch_camera);
        			cs[1] = getString(R.string.photo_choose);
        			if (cs.length == 3)
        				cs[2] = getString(R.string.baby_book_choose);
        		} finally {
        			c1.close();
        			c2.close();
        		}
        		
				return builder.setTitle(getString(R.string.photo_title))
						.setItems(cs,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int item) {
										// Item indexes follow the order of cs: 0 is the camera, 1
										// is the gallery, and 2 is the baby book.
										switch (item) {
										case 0: // take a new picture 
											Application.get().launchCamera(AddOrEditBabyProfileActivity.this, 1);
											break;
										case 1: // choose from the gallery
											Application.get().onChoosePhotoClick(AddOrEditBabyProfileActivity.this);
											break;
										case 2: // choose from the local library
											Intent intent = new Intent(AddOrEditBabyProfileActivity.this, ChooseBabyBookActivity.class);
											// Request code 1005 is handled in onActivityResult as
											// a baby-book pick.
											startActivityForResult(intent, 1005);
											break;
										}
									}
								}).create();
        	case DIALOG_NO_BABY:
        		return builder.setTitle(R.string.required)
        			.setMessage(R.string.cannot_delete)
        			.setPositiveButton(R.string.bttn_ok,
        				new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
        				}
        			).create();
        	case DIALOG_INVALID_DATE:
        		return builder.setMessage(R.string.invalid_date)
        			.setPositiveButton(R.string.bttn_ok,
        				new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
        				}
        			).create();
        	// The message starts empty because onPrepareDialog fills in the baby's name before
        	// each showing; Delete runs confirmDelete.
        	case SHOW_DELETE_POP_UP:
        		AlertDialog.Builder builderDelete = new AlertDialog.Builder(this);
				builderDelete.setMessage("");
        		builderDelete.setPositiveButton("Delete",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						confirmDelete();
					}
				});

        		builderDelete.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
        		return builderDelete.create();
		}
		// Ids not handled here give no dialog.
		return null;
	}
	
	 private DialogInterface.OnClickListener onPositiveClickListener = new DialogInterface.OnClickListener() {
	     @Override
	     public void onClick(DialogInterface dialog, int which) {
				// Index 1 of the list from ViewUtil.getChooseBabyBirthDate is the DatePicker;
				// index 0 is the dialog returned by createDatePicker.
				@SuppressWarnings("deprecation")
				DatePicker dp = (DatePicker) onPositiveClickResult.get(1);

				// Hide datePicker dialog now that date has been selected
				dialog.dismiss();

				// Set and build today's Calendar (zero hours, mins and secs)
				Calendar today = Calendar.getInstance();
				// Both calendars are set to midnight so that the difference compares dates rather
				// than times of day.
				today.set(today.get(Calendar.YEAR),
						today.get(Calendar.MONTH), today
								.get(Calendar.DAY_OF_MONTH), 0, 0, 0);

				// Set and build date that was selected with datePicker
				Calendar selectedCal = Calendar.getInstance();
				selectedCal.set(dp.getYear(), dp.getMonth(),
						dp.getDayOfMonth(), 0, 0, 0);

				// Get both dates in milliseconds
				long todayMilli = today.getTimeInMillis();
				long selectedMilli = selectedCal.getTimeInMillis();

				// Upper date range limit in milliseconds, 157788000000L is 5 Years in milliseconds
				long fiveYearsMilli = 157788000000L;

				// Get milli diff for the upper date range
				long selectedMinusToday = selectedMilli - todayMilli;

				// If milliseconds on calendar are within range, set time,
				// otherwise date is invalid
				if (selectedMinusToday > fiveYearsMilli)
					showDialog(DIALOG_INVALID_DATE);
				else {
					// Written in the same MM/dd/yyyy pattern that getDate parses.
					baby_dob.setText(DateFormat.format("MM/dd/yyyy",
							selectedCal));

					// "Add/Edit Baby Profile" page load tracking for custom date choosen
					Hashtable<String, String> beaconValues = new Hashtable<String, String>();
					beaconValues.put("prop37", SUPER_CENTER_NAME);
					beaconValues.put("pageName", pageName);
					Tracking.getInstance(AddOrEditBabyProfileActivity.this).OmnitureTrackingPage(beaconValues);
				}
			}
	 };
	 
	 /**
	  * Holds the dialog and DatePicker pair returned by ViewUtil. It is replaced whenever
	  * createDatePicker runs, and the positive listener reads it.
	  */
	 private List<Object> onPositiveClickResult = new ArrayList<Object>();
	 
	 /**
	  * Records the date the picker currently shows in mYear, mMonthOfYear and mDayOfMonth.
	  */
	 private DatePicker.OnDateChangedListener dateChangeListener = new DatePicker.OnDateChangedListener() {
			@Override
			public void onDateChanged(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
			    //Set the new date
				mYear = year;
				mMonthOfYear = monthOfYear;
				mDayOfMonth = dayOfMonth;
			}
		};
	 
	private Dialog createDatePicker() {
		Calendar calendar = Calendar.getInstance();	
		String strDob = baby_dob.getText().toString();
		
		// Default to the current year
		calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR));	
		
		// Create Date object from DOB string on activity and set calendar with it
		if (strDob.trim().length() > 0) {
			Date dob = this.getDate(baby_dob.getText().toString());
			if (dob != null) {
				calendar.setTime(dob);	
			}
		}
				
		// The negative button closes the picker and tracks the page again without changing the
		// field.
		onPositiveClickResult = ViewUtil.getChooseBabyBirthDate(this, calendar, onPositiveClickListener, 
																	new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
				Hashtable<String, String> beaconValues = new Hashtable<String, String>();
				beaconValues.put("prop37", SUPER_CENTER_NAME);
				beaconValues.put("pageName", pageName);
				Tracking.getInstance(AddOrEditBabyProfileActivity.this).OmnitureTrackingPage(beaconValues);
			}
		}, dateChangeListener);
		
		return (Dialog) onPositiveClickResult.get(0);
	}
	
	/**
	 * This method is invoked when the Photo is tapped, shows the photo source dialog.
	 */
	public void onProfilePhotoClick(View view){
		// Which options appear depends on whether this baby has media; see onCreateDialog.
		showDialog(DIALOG_UPLOAD_PHOTO);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes: 1015 relationship, 1016 color, 1002 gallery pick, 1001 camera capture,
		// and 1005 baby-book pick.
		if ((requestCode == 1015) && (resultCode == RESULT_OK)) {
			Bundle ext = data.getExtras();
			if (ext != null) {
				String relationshipStr = ext.getString("relationship");
				if (relationshipStr != null)
					relationship.setText(relationshipStr);
			}
		} else if ((requestCode == 1016) && (resultCode == RESULT_OK)) {
			Bundle ext = data.getExtras();
			if (ext != null) {
				colorId = ext.getString("color_id");
				if (colorId != null) {
					setHeaderColor(colorId);
					colorView.setBackgroundColor(Color.parseColor(colorId));
				}
			}
		}else if((requestCode == 1002) && (resultCode == RESULT_OK)){
			handleChoosePicture(data);
		} else if ((requestCode == 1001) && (resultCode == RESULT_OK)) {
			System.gc();
			
			// The camera's output file uri comes from the media name factory.
			Uri uri = Application.get().getMediaNameFactory().getMediaNameAsUri();
			
			// delete the image added in the gallery
			String[] projection = { MediaStore.Images.Media._ID };
			// Reads the newest MediaStore image. If its id is above the last recorded media id, it
			// is taken as the gallery copy made by the capture, and its file is deleted.
			Cursor cursor = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, projection[0]+" DESC");
			if (cursor.moveToFirst()) {
				int image_id = cursor.getInt(cursor.getColumnIndex(projection[0]));
				if (image_id > Application.get().getMediaNameFactory().getLastMediaId()) {
					String imagePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
					File imageFileToDelete = new File(Uri.parse(imagePath).getPath());
					imageFileToDelete.delete();
				}
			}
			// The image is rotated upright and then copied into the baby book directory under the
			// same file name.
			BabyUtils.correctImageOrientation(this, uri);
			final String fileName = uri.getLastPathSegment();
			FileHelper.copyfile(uri.toString(), Application.get().get_babybook_directory() + fileName);
			// Saving all media will create thumbnails, split photos and
			// videos and once media gets saved, we can set field objects.
			SaveMediaTask task = new SaveMediaTask(this, false, uri, 1, "snap", new SaveMediaListener() {
				@Override
				public void onMediaSaved(ArrayList<String> dateTimeAndAddress) {
					if (dateTimeAndAddress == null) {
						Application.get().hideProgress();
						return;
					}
					isPhotoSet = true;
					// Setting photoId to 0 tells both save paths that this image needs a new
					// Photos row.
					photoId = 0;
					photo_time = getTimeFromString(dateTimeAndAddress.get(0));
					loc = dateTimeAndAddress.get(1);
					image_name = uri.getLastPathSegment();
					baby_image.setBackgroundColor(Color.TRANSPARENT);
					// The preview is the thumbnail_-prefixed copy of the file in the baby book
					// directory.
					baby_image.setImageDrawable(ImageUtil.getAssetImage(
							AddOrEditBabyProfileActivity.this, Uri
									.parse(Application.get()
											.get_babybook_directory()
											+ "thumbnail_"
											+ uri.getLastPathSegment()),
							1));
					Application.get().hideProgress();
				}
			});
			
			// The progress dialog opens before the task starts and is closed by the task's
			// callback.
			Application
			.get()
			.showProgress(
					this,
					getResources().getString(
							R.string.progress_loading_dialog_title),
					getResources().getString(
							R.string.progress_loading_dialog_message));
			task.execute();

			// Trigger tracking event
			Hashtable<String,String> beaconValues = new Hashtable<String,String>();
            Application.get().getmBeacon().put("prop20", "site.example/app-bby-book/book_bby-bb-cptur_phto");
			beaconValues.put("pageName", pageName);
			beaconValues.put("prop37", SUPER_CENTER_NAME);
			Tracking.getInstance(this).OmnitureTrackingPage(beaconValues);
		} else if ((requestCode == 1005) && (resultCode == RESULT_OK)) {
			Bundle bundle = data.getExtras();
			if (bundle != null) {
				isPhotoSet = true;
				// A baby-book photo keeps its own id. Its mask gets flag 2 OR'd in, for example 1
				// becomes 3, and it is saved again as dirty.
				photoId = Long.valueOf(bundle.getLong("photo_id")).intValue();
				Photos photo = Photos.findOneBy(Application.get()
						.getDatabaseManager(), null, BaseColumns._ID,
						photoId + "");
				if (photo != null) {
					photo.setAssociationMask(photo.getAssociationMask()
							| getFlag());
					photo.save();
					image_name = photo.getLocalUrl();
					baby_image.setBackgroundColor(Color.TRANSPARENT);
					baby_image
							.setImageDrawable(ImageUtil.getAssetImage(this,
									Uri.parse(photo.getThumbnailLocalUrl()),
									1));
					loc = photo.getLocationStr();

					// Mark the photo as dirty
					photo.setDirty(1);
					photo.save();
				}
			}

			// Trigger tracking event
			Hashtable<String,String> beaconValues = new Hashtable<String,String>();
            Application.get().getmBeacon().put("prop20", "site.example/app-bby-book/book_bby-bb-cptur_cbbk");
			beaconValues.put("pageName", pageName);
			beaconValues.put("prop37", SUPER_CENTER_NAME);
			Tracking.getInstance(this).OmnitureTrackingPage(beaconValues);
		}
	}
	
	private void handleChoosePicture(Intent data) {
		System.gc();
		
		// Resolves the picked content uri to a file path through the DATA column.
		Uri imageUri = data.getData();
		String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = this.getContentResolver().query(imageUri, projection, null, null, null);
        if (cursor != null) {
	        int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
	        // The path is null when the query finds no row or the column is absent.
	        String filePath = cursor.moveToFirst() && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
	        cursor.close();
	        
	        // A local path is used directly. A null path or an http path goes to the else branch,
	        // which saves the remote image through SaveMediaTask.
	        if (filePath != null && !filePath.startsWith("http")) {
	        	// A type of -1 means an unsupported file, which is rejected with a toast.
	        	int fileType = BabyUtils.getMediaTypeFromUri(filePath);
	        	if (fileType == -1) {
	        		Toast.makeText(this, R.string.invalid_file_photo, Toast.LENGTH_LONG).show();
	        		return;
	        	}
		        final Uri uri = Uri.parse(filePath);
		        boolean imageAvailable = (new File(filePath)).exists();
				if (!imageAvailable) {
					Toast.makeText(this, R.string.image_not_avilable, Toast.LENGTH_SHORT).show();
					return;
				}
				// A file already in the baby book folder is used in place, with no copy or save
				// task.
				if (filePath.contains("BelteNexBaby/BabyBook")) {
					isPhotoSet = true;
					photoId = 0;
					Uri mThumbUri = uri;
					image_name = Uri.parse(filePath).getLastPathSegment();
					// Files already in the baby book are not saved again. A "medium" file is
					// swapped for its "thumbnail" twin for the preview, e.g. medium_a.jpg becomes
					// thumbnail_a.jpg; the saved name is the original a.jpg.
					if (image_name.startsWith("medium")) {
						image_name = image_name.replace("medium_", "");
						mThumbUri = Uri.parse(filePath.replace("medium",
								"thumbnail"));
					}
					baby_image.setBackgroundColor(Color.TRANSPARENT);
					baby_image.setImageDrawable(ImageUtil.getAssetImage(this,
							mThumbUri, 1));
				} else {
					// Any other local file goes through SaveMediaTask, and the thumbnail it makes
					// is named after the file's last path segment.
					SaveMediaTask task = new SaveMediaTask(this, false,
							Uri.parse(filePath),
							1, "choose",
							new SaveMediaListener() {
								@Override
								public void onMediaSaved(
										ArrayList<String> dateTimeAndAddress) {
									try {
										if (dateTimeAndAddress == null) {
											Application.get().hideProgress();
											return;
										}
										isPhotoSet = true;
										photoId = 0;
										photo_time = getTimeFromString(dateTimeAndAddress
												.get(0));
										loc = dateTimeAndAddress.get(1);
										image_name = Uri.parse(filePath)
												.getLastPathSegment();
										baby_image
												.setBackgroundColor(Color.TRANSPARENT);
										baby_image
												.setImageDrawable(ImageUtil
														.getAssetImage(
																AddOrEditBabyProfileActivity.this,
																Uri.parse(Application
																		.get()
																		.get_babybook_directory()
																		+ "thumbnail_"
																		+ Uri.parse(
																				filePath)
																				.getLastPathSegment()),
																1));
										Application.get().hideProgress();
									} catch (Exception e) {
										Trace.d(TAG, "Test Image Empty");
										e.printStackTrace();
									}
								}
							});
					Application
							.get()
							.showProgress(
									this,
									getResources()
											.getString(
													R.string.progress_loading_dialog_title),
									getResources()
											.getString(
													R.string.progress_loading_dialog_message));
					task.execute();
				}
	        } else {
	        	// The remote image needs a network connection, so without one the user gets a
	        	// toast and nothing is saved.
	        	if (!BabyUtils.isOnline(this)) {
					Toast.makeText(this, R.string.no_internet_connection_autobackup, Toast.LENGTH_SHORT)
							.show();
					return;
				}
	        	// When the Uri is an HTTP, then it is autoBackupImage
	        	// in the local path so force save the Image
	        	// It takes a while for photos to get saved, so lets show
	        	// progress dialog
	        	SaveMediaTask task = new SaveMediaTask(this, true, 
	        			data.getData(), 1, 
	        			"choose",
	        			new SaveMediaListener() {
							@Override
							public void onMediaSaved(
									ArrayList<String> dateTimeAndAddress) {
								try {
									if (dateTimeAndAddress == null) {
										Application.get().hideProgress();
										return;
									}
									isPhotoSet = true;
									photoId = 0;
									photo_time = getTimeFromString(dateTimeAndAddress
											.get(0));
									loc = dateTimeAndAddress.get(1);
									// The file name comes from the third element of the reply when
									// there is one; otherwise the fixed fallback name is used.
									image_name = dateTimeAndAddress.size() >2 ? 
											dateTimeAndAddress.get(2) : "AutoBackUpImage.jpeg";
											baby_image
													.setBackgroundColor(Color.TRANSPARENT);
											baby_image
													.setImageDrawable(ImageUtil
															.getAssetImage(
																	AddOrEditBabyProfileActivity.this,
																	Uri.parse(Application
																			.get()
																			.get_babybook_directory()
																			+ "thumbnail_"
																			+ image_name),
																	1));
											Application.get().hideProgress();
								} catch (Exception e) {
									Trace.d(TAG, "Test Image Empty Else");
									e.printStackTrace();
								}
							}
						});
	        	Application
				.get()
				.showProgress(
						this,
						getResources().getString(
								R.string.progress_loading_dialog_title),
						getResources().getString(
								R.string.progress_loading_dialog_message));
	        	task.execute();
	        }

			// Trigger tracking event
			Hashtable<String,String> beaconValues = new Hashtable<String,String>();
            Application.get().getmBeacon().put("prop20", "site.example/app-bby-book/book_bby-bb-cptur_clib");
			beaconValues.put("pageName", pageName);
			beaconValues.put("prop37", SUPER_CENTER_NAME);
			Tracking.getInstance(this).OmnitureTrackingPage(beaconValues);
        }
	}
	
	/*
	 * Returns a timestamp in milliseconds for a date string split by "/"
	 * into month, day and year, or -1 if it cannot be parsed.
	 * Example of data format:
	 * string: 2/29/2012
	 */
	private long getTimeFromString(String dateTime) {
		// Example: "2/29/2012" sets year 2012, month index 1 and day 29, keeping the current time
		// of day. A short or non-numeric string makes it return -1.
		long seconds = -1;
		try {
			String[] dateString = dateTime.split("/");
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.YEAR, Integer.parseInt(dateString[2]));
			cal.set(Calendar.MONTH, Integer.parseInt(dateString[0]) - 1);
			cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dateString[1]));
			seconds = cal.getTimeInMillis();
		} catch (Exception e) {
			seconds = -1;
		}
		return seconds;
	}

	@Override
	public int getFlag() {
		// Constant mask value 2, used when saving, deleting and tagging photos from this screen.
		return 2;
	}

}
