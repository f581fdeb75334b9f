/*
 * Shows the selected baby's book as a list of memory categories inside a MasterActivity parent, or
 * a welcome panel on a first visit by a baby with write access. onResume loads the selected baby
 * from the "preference_selected_baby" setting, keeps its date of birth, and picks welcome or list;
 * setList builds JournalAdapter and maps row positions to category screens. Media picked from the
 * welcome dialog comes back through onActivityResult by request code and is forwarded to
 * NewMediaActivity under 1004. JournalAdapter measures a row image once laid out, stores that
 * size, and redraws rows so user photos can be scaled to it; BabyBookHelper calls back through
 * refreshViewForBaby and takes download requests.
 */
package com.beltenex.baby.tracker;

import android.app.AlertDialog;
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
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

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
import com.beltenex.baby.views.RoundedImageView;
import com.beltenex.core.Tracking;

import java.io.File;
import java.util.Hashtable;

public class BabyBookListActivity extends SubordinateActivity implements BabyBookHelper.BabyBookDelegate
{
	/**
	 * Tracking page names; in LAST_PAGE_VIEWED the "%" is replaced by the clicked row's 1-based
	 * number in onItemClick.
	 */
	private static final String PAGE_NAME = "portal.example/app-bby-book/bbybooklst";
	private static final String LAST_PAGE_VIEWED = "portal.example/app-bby-book/bbybooklst_bby-bb-mvlst_%";
	private static final String START_PAGE_NAME = "portal.example/app-bby-book/bbybook-start";
	private static final String SUPER_CENTER_NAME = "app-bby-book";
	/**
	 * Row indexes whose stock thumbnail gets a lock icon while the date of birth is in the future;
	 * they match cases 4 and 2 of the click switch and the order of mThumbImages.
	 */
	private static final int WORDS_POSITION = 4;
	private static final int GROWTH_POSITION = 2;
	/**
	 * Row labels from a resource array; its length sets the row count, and its last entry is the
	 * row that getCount drops unless other memories exist.
	 */
	private String[] mThumbNames;
	private ListView mListView;
	private JournalAdapter journalAdapter;
	/**
	 * Date of birth in milliseconds, compared with System.currentTimeMillis in getView; it keeps
	 * its previous value, or 0 on first use, when the baby lookup finds nothing, and 0 never locks
	 * a row.
	 */
	private long mBabyDob;
	// image loader task created by the adapter
	private ImageLoaderTask imageLoaderTask;

	/**
	 * Ids for showDialog; onCreateDialog builds each dialog once and it is reused until
	 * removeDialog drops it.
	 */
	private static final int DIALOG_UPLOAD_PHOTO = 0;
	private static final int DIALOG_ACCESS = 1;
	private static final int SHOW_NETWORK_ERROR_DIALOG = 2;
	/**
	 * Created once in onCreate and paired with the onResume and onPause calls below; the adapter
	 * also uses it to request photo downloads.
	 */
	private BabyBookHelper babyBookHelper;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The layout must be set before findViewById can find the list.
		setContentView(R.layout.babybook_listview);
		mListView = (ListView) findViewById(R.id.list);
		mThumbNames = getResources().getStringArray(R.array.entries_babybook_journal_items);

		// The activity is both the context and the delegate, so helper updates arrive in
		// refreshViewForBaby.
		babyBookHelper = new BabyBookHelper(this, this);

	}


	@Override
	protected void onResume()
	{
		super.onResume();
		if (babyBookHelper != null) {
			babyBookHelper.onResume(this);
		}


		//get dob
		String selectedBaby = Settings.singleton(this).getSetting("preference_selected_baby","1");
		// Looks up the baby by "_id" using the stored selection, which defaults to "1" when
		// nothing is saved.
		Babies b = Babies.findOneBy(Application.get().getDatabaseManager(), null,"_id",selectedBaby);
		if(b != null)
		{
			mBabyDob = b.getDob();
		}


		// All header, menu and welcome handling runs only inside a MasterActivity parent;
		// otherwise only the metric task at the end runs.
		if(getParent() instanceof MasterActivity)
		{
			((MasterActivity)getParent()).hideDropDown();

			// The viewed flag is kept per baby by appending the selected id to the key; a missing
			// flag reads as "false", meaning a first visit.
			String haveViewed = Settings.singleton(this).getSetting("preference_has_viewed_baby_book_" + Settings.singleton(this).getSetting("preference_selected_baby","1"),"false");

			// Three outcomes: a first visit with zero memories and write access shows the welcome
			// with its add button; a first visit with memories and write access shows the welcome
			// with the view-book button; anything else, including no write access, marks the book
			// viewed and shows the list.
			if( haveViewed.equalsIgnoreCase("false") && Memories.getTotalMemories() == 0 && b != null && b.hasWriteAccess())
			{
				((MasterActivity) getParent()).hideRightSide();
				((MasterActivity) getParent()).hideMenu();
				initBabyBookWelcome();

				Hashtable<String, String> trackingInfo = new Hashtable<String, String>();
				trackingInfo.put("pageName", BabyBookListActivity.START_PAGE_NAME);
				trackingInfo.put("prop37", BabyBookListActivity.SUPER_CENTER_NAME);
				// Page tracking here is skipped when the "pref_home_skip_metric_bugfix" preference
				// is true.
				if(!Settings.singleton(this).getBoolean("pref_home_skip_metric_bugfix", false)) {
					Tracking.getInstance(this).OmnitureTrackingPage(trackingInfo);
				}

			}
			else if( haveViewed.equalsIgnoreCase("false") && b != null && b.hasWriteAccess())
			{
				((MasterActivity) getParent()).hideRightSide();
				((MasterActivity) getParent()).hideMenu();
				initBabyBookWelcome();
				// Memories already exist, so the panel offers viewing the book instead of adding a
				// first memory.
				findViewById(R.id.bttn_add_memory).setVisibility(View.GONE);
				findViewById(R.id.bttn_view_book).setVisibility(View.VISIBLE);

				Hashtable<String, String> trackingInfo = new Hashtable<String, String>();
				trackingInfo.put("pageName", BabyBookListActivity.START_PAGE_NAME);
				trackingInfo.put("prop37", BabyBookListActivity.SUPER_CENTER_NAME);
				if(!Settings.singleton(this).getBoolean("pref_home_skip_metric_bugfix", false)) {
					Tracking.getInstance(this).OmnitureTrackingPage(trackingInfo);
				}
			}
			else
			{
				((MasterActivity)getParent()).showGridAndList();
				// Saving the flag before building the list makes later resumes for this baby go
				// straight to the list.
				Settings.singleton(this).saveSetting("preference_has_viewed_baby_book_" + Settings.singleton(this).getSetting("preference_selected_baby","1"),"true");
				showMenu(R.id.menu_journal);
				setList();
			}

			((MasterActivity)getParent()).setHeaderText(getResources().getString(R.string.header_baby_book));
			// When the flag is set it is cleared and the total is not refreshed on this resume;
			// otherwise the parent reloads its memory total.
			if(BabyBookHelper.shouldReloadTotalCountAfterSync(this)){
				BabyBookHelper.setShouldReloadTotalCountAfterSync(this, false);
			}else{
				((MasterActivity)getParent()).setTotalMemories();
			}
			((MasterActivity)getParent()).centerHeader();

		}

		// Runs on every resume, whatever the parent is.
		new TotalPhotosMetricTask(BabyBookListActivity.this, "portal.example/app-bby-book/bbybooklst_bbybook-count_").execute();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (babyBookHelper != null) {
			babyBookHelper.onPause(this);
		}
	}

	@Override
	public void refreshViewForBaby(Babies baby) {
		// Callbacks for a baby that is no longer selected are ignored; if either baby is null the
		// refresh goes ahead.
		Babies currentBaby = BabyDataManager.getCurrentBaby(this);
		if(currentBaby != null && baby != null && currentBaby.getId() != baby.getId()) {
			// Don't refresh view if baby has been changed already
			return;
		}

		((MasterActivity)getParent()).setTotalMemories();

		if (mListView != null) {
			// Rebinding the visible rows makes getView reread counts and thumbnails, including
			// newly downloaded photos.
			mListView.invalidateViews();
		}
	}


	/**
	 * Tracks the list page, attaches a new adapter and routes row clicks to category screens.
	 */
	private void setList() {
		Hashtable<String, String> trackingInfo = new Hashtable<String, String>();
		trackingInfo.put("pageName", BabyBookListActivity.PAGE_NAME);
		trackingInfo.put("prop37", BabyBookListActivity.SUPER_CENTER_NAME);
		Tracking.getInstance(this).OmnitureTrackingPage(trackingInfo);
		// The final "other" row is shown only when at least one other memory exists.
		journalAdapter = new JournalAdapter(this, Memories.getOtherMemoriesCount() > 0);
		mListView.setAdapter(journalAdapter);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Position 0 is recorded as "1", position 2 as "3", and so on.
				int tempPos = position + 1;
				Application.get().getmBeacon().put("prop20",LAST_PAGE_VIEWED.replace("%", tempPos + ""));
				// Positions follow the mThumbNames order; most open BabyBookMemoryListActivity
				// with a memory type string, and 2, 3 and 4 open their own screens.
				switch(position){
				case 0:
					startSubordinateActivity(new Intent(BabyBookListActivity.this,  BabyBookMemoryListActivity.class).putExtra("com.beltenex.baby.EXTRA_MEMORY_TYPE","myarrival"));
					break;
				case 1:
					startSubordinateActivity(new Intent(BabyBookListActivity.this,  BabyBookMemoryListActivity.class).putExtra("com.beltenex.baby.EXTRA_MEMORY_TYPE","firsts"));
					break;
				case 2:
					// The empty growth screen opens when the baby has no WatchMeGrow entries and
					// has write access, or when the baby is not found; it reports back under
					// request code 1010.
					String selectedBaby = Settings.singleton(BabyBookListActivity.this).getSetting("preference_selected_baby","1");
					Babies b = Babies.findOneBy(Application.get().getDatabaseManager(), null,"_id",selectedBaby);

					if(b != null){
						// The baby id is a long and is narrowed to an int for the lookup.
						if(WatchMeGrow.findManyByBabyId(Application.get().getDatabaseManager(), Long.valueOf(b.getId()).intValue()).size() == 0 && b.hasWriteAccess())
						{
							Intent getStartedIntent = new Intent(BabyBookListActivity.this, WatchMeGrowEmptyActivity.class);
							startActivityForResult(getStartedIntent, 1010);
						}
						else
						{
							startSubordinateActivity(new Intent(BabyBookListActivity.this,  WatchMeGrowActivity.class));
						}
					}
					else
					{
						Intent getStartedIntent = new Intent(BabyBookListActivity.this, WatchMeGrowEmptyActivity.class);
						startActivityForResult(getStartedIntent, 1010);
					}

					break;
				case 3:
					startSubordinateActivity(new Intent(BabyBookListActivity.this,  FavoritesActivity.class));
					break;
				case 4:
					startSubordinateActivity(new Intent(BabyBookListActivity.this,  WordsActivity.class));
					break;
				case 5:
					startSubordinateActivity(new Intent(BabyBookListActivity.this,  BabyBookMemoryListActivity.class).putExtra("com.beltenex.baby.EXTRA_MEMORY_TYPE","unforgettable"));
					break;
				case 6:
					startSubordinateActivity(new Intent(BabyBookListActivity.this,  BabyBookMemoryListActivity.class).putExtra("com.beltenex.baby.EXTRA_MEMORY_TYPE","familyandfriends"));
					break;
				case 7:
					startSubordinateActivity(new Intent(BabyBookListActivity.this,  BabyBookMemoryListActivity.class).putExtra("com.beltenex.baby.EXTRA_MEMORY_TYPE","holidays"));
					break;
				case 8:
					startSubordinateActivity(new Intent(BabyBookListActivity.this,  BabyBookMemoryListActivity.class).putExtra("com.beltenex.baby.EXTRA_MEMORY_TYPE","other"));
					break;
				default:
					break;
				}
			}});
	}
	/**
	 * Shows the no-memories panel and switches the parent menu to home.
	 */
	public void initBabyBookWelcome()
	{
		findViewById(R.id.no_memories).setVisibility(View.VISIBLE);
		Button bttnAdd = (Button)findViewById(R.id.bttn_add_memory);
		if (bttnAdd != null) {
			// Clearing the transformation method shows the button label as written, without any
			// text transformation the button style applies.
			bttnAdd.setTransformationMethod(null);
		}
		ViewUtil.configureNoMemories(BabyBookListActivity.this, findViewById(R.id.no_memories));

		showMenu(R.id.menu_home);
	}

	/**
	 * With zero memories this opens the capture dialog; once memories exist the same button
	 * switches to the list and marks the book viewed for this baby.
	 */
	public void onAddMemoryClickedForNoMemories(View v)
	{
		if (Memories.getTotalMemories() == 0)
		{
			showDialog(DIALOG_UPLOAD_PHOTO);
		}else
		{
			Settings.singleton(this).saveSetting("preference_has_viewed_baby_book_" + Settings.singleton(this).getSetting("preference_selected_baby","1"),"true");
			((MasterActivity)getParent()).showGridAndList();
			hideWelcome();
			setList();
		}
	}

	/**
	 * Hides the welcome panel and releases the memory of its four images before the list takes
	 * over.
	 */
	public void hideWelcome(){
		View noMemoriesView = findViewById(R.id.no_memories);
		if (noMemoriesView != null) {
			noMemoriesView.setVisibility(View.GONE);
			ViewUtil.freeImageViewMemory((ImageView) noMemoriesView.findViewById(R.id.no_memories_baby_left));
			ViewUtil.freeImageViewMemory((ImageView) noMemoriesView.findViewById(R.id.no_memories_baby_center));
			ViewUtil.freeImageViewMemory((ImageView) noMemoriesView.findViewById(R.id.no_memories_baby_right));
			ViewUtil.freeImageViewMemory((ImageView) noMemoriesView.findViewById(R.id.no_memories_text_image));
		}
		showMenu(R.id.menu_journal);
	}

	/**
	 * Plays a video when online; offline it hides any progress display and shows the network
	 * dialog, whose retry button calls this method again.
	 */
	public void onImageClicked(View v)
	{
		if(!BabyUtils.isOnline(this))
		{
			Application.get().hideProgress();
			showDialog(SHOW_NETWORK_ERROR_DIALOG);
			return;
		}

		Intent intent = new Intent(new Intent(this, VideoPlayerActivity.class));
		String url = "https://media.example/media/cons_video_assets/editorial/parenting/miscellaneous/baby-app/video/center-well/baby-app-low.mp4";
		intent.putExtra("videourl", url);
		intent.putExtra("com.beltenex.baby.settings.SHOULD_VIDEO_FINISH", true);
		startActivity(intent);
	}

	/**
	 * Does nothing when the activity is not hosted by a MasterActivity.
	 */
	private void showMenu(int menuId)
	{
		if(getParent() instanceof MasterActivity)
		{
			((MasterActivity)getParent()).showMenu(menuId);
		}
	}

	/**
	 * Runs on each display, so the cached upload dialog gets a title matching the current memory
	 * count, replacing the photo_title set when it was built.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case DIALOG_UPLOAD_PHOTO:
			dialog.setTitle(Memories.getTotalMemories()  > 0 ? getString(R.string.add_photo) : "Capture Your First Memory!");
			break;
		}
	}
	@Override
	protected Dialog onCreateDialog(int id, Bundle args)
	{

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch(id)
		{
		// Both buttons remove the dialog so the next showDialog builds it fresh; the retry path
		// re-runs onImageClicked, which may show it again if still offline.
		case SHOW_NETWORK_ERROR_DIALOG:
			builder.setTitle(getResources().getString(R.string.no_internet_connection));
			builder.setPositiveButton(R.string.bttn_ok,new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					removeDialog(SHOW_NETWORK_ERROR_DIALOG);
				}
				});
			builder.setNegativeButton(R.string.network_try_again, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					removeDialog(SHOW_NETWORK_ERROR_DIALOG);
					onImageClicked(null);
				}
			});
			return builder.create();
		case DIALOG_UPLOAD_PHOTO:
			// The list index chosen decides the action: 0 camera, 1 camcorder, 2 gallery.
			CharSequence[] items = {
					getString(R.string.launch_camera),
					getString(R.string.launch_camcorder),
					getString(R.string.choose_gallery) };
			return builder
					.setTitle(getString(R.string.photo_title))
					.setItems(items,
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int item) {
							switch (item) {
							case 0:
								Application.get().launchCamera(BabyBookListActivity.this, null);
								break;
							case 1:
								Application.get().launchCamcorder(BabyBookListActivity.this);
								break;
							case 2:
								Application.get().onChoosePhotoOrVideoClick(BabyBookListActivity.this);
								break;
							}
							dialog.dismiss();
						}
					}).create();
		case DIALOG_ACCESS:
			// The positive button opens the profile editor, filled with the selected baby's fields
			// when the baby is found and empty otherwise.
			return builder
					.setTitle(getString(R.string.baby_date_required))
					.setMessage(getString(R.string.baby_date_message))
					.setPositiveButton(getString(R.string.bttn_enter_now), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int item) {
							String selectedBaby = Settings.singleton(BabyBookListActivity.this).getSetting("preference_selected_baby","1");
							Babies b = Babies.findOneBy(Application.get().getDatabaseManager(), null,"_id",selectedBaby);

							Application.get().getmBeacon().put("prop20","portal.example/app-bby-profile/proflist_bby-prflst_edit");
							Intent profileEditIntent = new Intent(BabyBookListActivity.this, AddOrEditBabyProfileActivity.class);
							if(b != null)
							{
								profileEditIntent.putExtra("com.beltenex.baby.babyProfile.BABY_DOB", b.getDobAsString());
								profileEditIntent.putExtra("com.beltenex.baby.babyProfile.BABY_ID", b.getId());
								profileEditIntent.putExtra("com.beltenex.baby.babyProfile.BABY_RELATIONSHIP", b.getRelationship());
								profileEditIntent.putExtra("com.beltenex.baby.babyProfile.BABY_GENDER", b.getGender());
								profileEditIntent.putExtra("com.beltenex.baby.babyProfile.BABY_COLOR", b.getAndroidColor());
								profileEditIntent.putExtra("com.beltenex.baby.babyProfile.BABY_NAME",b.getDisplayScreenName());
								profileEditIntent.putExtra("com.beltenex.baby.babyProfile.BABY_PHOTO_ID", b.getPhotoId());
							}
							startActivity(profileEditIntent);
						}
					})
					.setNegativeButton(getString(R.string.bttn_not_yet), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int item) {

							dialog.dismiss();
						}
					}).create();
		}
		// Ids not handled above produce no dialog.
		return null;

	}

	@Override
	public void onBackPressed() {
		// The parent menu is switched to home before the activity is finished.
		showMenu(R.id.menu_home);
		super.onBackPressed();
	};
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		int mediaType;
		Uri photoUri;
		switch (requestCode) {
		// Each media case marks the beacon with "dont_send_metric", frees memory, and hands the
		// media to NewMediaActivity under request code 1004.
		case 1026:
			// see if the image was taken successfully or the user
			// backed out
			if (resultCode == RESULT_OK)
			{
				Application.get().getmBeacon().put("dont_send_metric", "true");
				// free up some memory before handling the new media
				System.gc();

				// Names ending in jpg, png, gif or bmp, compared in lower case, are type 1 and any
				// other is type 2; "IMG_1.JPG" gives 1 and "clip.mp4" gives 2.
				photoUri = pictureSnapRecorder(data);
				if (photoUri != null) {
					String fileName = photoUri.getLastPathSegment();
					String lowerURL = fileName.toLowerCase();
					if (lowerURL.endsWith("jpg")
							|| lowerURL.endsWith("png")
							|| lowerURL.endsWith("gif")
							|| lowerURL.endsWith("bmp")) {
						mediaType = 1;
					} else {
						mediaType = 2;
					}

					// The media is copied into the baby book directory under its own file name
					// before NewMediaActivity opens.
					FileHelper.copyfile(photoUri.toString(), Application
							.get()
							.get_babybook_directory()
							+ fileName);

					startActivityForResult(new Intent(this, NewMediaActivity.class).putExtra("com.beltenex.baby.EXTRA_PHOTO_URI", photoUri).putExtra("com.beltenex.baby.EXTRA_PHOTO_TYPE", "snap").putExtra("com.beltenex.baby.EXTRA_MEDIA_TYPE", mediaType),1004);
				}

			} else {
				Toast.makeText(this, "No image selected",
						Toast.LENGTH_LONG).show();
			}

			break;
		case 1017:
			if (resultCode == RESULT_OK)
			{
				Application.get().getmBeacon().put("dont_send_metric", "true");
				// free up some memory before handling the new media
				System.gc();

				// A null path or one starting with "http" is treated as remote media, which needs
				// a connection and is passed on as type 1 with the auto backup flag.
				Uri uri = (Uri) data.getData();
				String selectedPath = BabyUtils.getFilePathFromURI(uri, this);
				if(selectedPath == null || selectedPath.startsWith("http"))
				{
					if (!BabyUtils.isOnline(this)) {
						Toast.makeText(this, R.string.no_internet_connection_autobackup, Toast.LENGTH_SHORT).show();
						return;
					}
					startActivityForResult(new Intent(this, NewMediaActivity.class).putExtra("com.beltenex.baby.EXTRA_PHOTO_URI", uri).putExtra("com.beltenex.baby.EXTRA_MEDIA_TYPE", 1).putExtra("com.beltenex.baby.EXTRA_IS_FROM_AUTO_BACKP", true).putExtra("com.beltenex.baby.EXTRA_PHOTO_TYPE", "choose"),1004);
				}
				else
				{
					// A type of -1 marks an unsupported file; a supported type still needs the
					// file to exist on disk.
					mediaType = BabyUtils.getMediaTypeFromUri(selectedPath);
					if(mediaType != -1)
					{
						File file = new File(selectedPath);
						if(file.exists())
						{
							startActivityForResult(new Intent(this, NewMediaActivity.class).putExtra("com.beltenex.baby.EXTRA_PHOTO_URI", Uri.parse(selectedPath)).putExtra("com.beltenex.baby.EXTRA_MEDIA_TYPE", mediaType).putExtra("com.beltenex.baby.EXTRA_PHOTO_TYPE", "choose"),1004);
						}
						else
						{
							Toast.makeText(this, R.string.image_not_avilable, Toast.LENGTH_SHORT).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.invalid_file,Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case 1001:
			if (resultCode == RESULT_OK)
			{
				Application.get().getmBeacon().put("dont_send_metric", "true");
				// free up some memory before handling the new media
				System.gc();
				// The capture was written to the URI supplied by the media name factory, whose
				// suffix decides whether the video or image table is queried.
				photoUri = Application.get()
						.getMediaNameFactory()
						.getMediaNameAsUri();
				// delete the newest media store entry if it was added after the last known media id
				String[] projection = { "_id" };
				// A null projection returns every column, so both the "_id" and data columns can
				// be read; rows come newest first.
				Cursor internalCursor = managedQuery(
						photoUri
						.toString()
						.endsWith(
								"mp4") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
										: MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
										null, null, null, "_id DESC");

				if (internalCursor.moveToFirst()) {

					int id = internalCursor
							.getInt(internalCursor
									.getColumnIndex(projection[0]));

					// Only an id above the last one the factory recorded counts as added by this
					// capture; its file is then deleted, leaving the factory-named file.
					if (id > Application.get()
							.getMediaNameFactory()
							.getLastMediaId()) {

						String[] projectionData = { photoUri
								.toString()
								.endsWith(
										"mp4") ? MediaStore.Video.Media.DATA
										: MediaStore.Images.Media.DATA };
						String filePath = internalCursor
								.getString(internalCursor
										.getColumnIndex(projectionData[0]));

						new File(Uri.parse(filePath).getPath()).delete();
					}

				}

				String fileName = photoUri.getLastPathSegment();

				// Orientation is corrected before the type check and the copy, so the copy is made
				// after the correction.
				BabyUtils.correctImageOrientation(this, photoUri);
				String lowerURL = fileName.toLowerCase();
				if (lowerURL.endsWith("jpg")
						|| lowerURL.endsWith("png")
						|| lowerURL.endsWith("gif")
						|| lowerURL.endsWith("bmp")) {
					mediaType = 1;
				} else {
					mediaType = 2;
				}

				FileHelper.copyfile(photoUri.toString(), Application.get()
						.get_babybook_directory()
						+ fileName);


				startActivityForResult(new Intent(this, NewMediaActivity.class).putExtra("com.beltenex.baby.EXTRA_PHOTO_URI", photoUri).putExtra("com.beltenex.baby.EXTRA_PHOTO_TYPE", "snap").putExtra("com.beltenex.baby.EXTRA_MEDIA_TYPE", mediaType),1004);
			} else {
				Toast.makeText(this, "No image selected",
						Toast.LENGTH_LONG).show();
			}
			break;
		case 1004: //Back from new photo activity
			// After media is added and memories exist, the welcome button shows the go-to-book
			// label and its next click takes the list branch of onAddMemoryClickedForNoMemories.
			if(resultCode == RESULT_OK && Memories.getTotalMemories() != 0)
			{
				((TextView)findViewById(R.id.bttn_add_memory)).setText(R.string.go_to_babybook);
			}
			break;
		case 1010: //Back from watch me grow empty activity
			// The empty growth screen returning OK continues to the full growth screen.
			if(resultCode == RESULT_OK)
			{
				startSubordinateActivity(new Intent(this,  WatchMeGrowActivity.class));
			}
			break;
		default:
			break;
		}
	}


	/**
	 * Inner adapter that reads the activity's mThumbNames, mBabyDob, babyBookHelper and
	 * journalAdapter; building one replaces the activity's imageLoaderTask.
	 */
	public class JournalAdapter extends BaseAdapter {
		private Context mContext;
		private boolean mIncludeOther;
		/**
		 * Zero until the layout listener measures a row image; while either is zero
		 * configureWithUserPhoto leaves the rounded image untouched.
		 */
		private int imageWidth = 0;
		private int imageHeight = 0;

		public JournalAdapter(Context c, boolean includeOther) {
			mContext = c;
			imageLoaderTask = new ImageLoaderTask(c);
			mIncludeOther = includeOther;
		}

		public int getCount() {
			// With nine labels this gives nine rows when other memories exist and eight otherwise,
			// dropping the last label.
			return mIncludeOther ? mThumbNames.length : mThumbNames.length - 1;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView,
				ViewGroup parent) {
			View journalItemView = null;

			// Recycled rows are reused, so every field below is reset on each bind.
			if (convertView == null) {
				journalItemView = View.inflate(BabyBookListActivity.this, R.layout.baby_book_list_view_item, null);
			} else {
				journalItemView = convertView;
			}
			TextView journalItemsTV = (TextView)journalItemView.findViewById(R.id.baby_book_text_view);
			journalItemsTV.setText(mThumbNames[position]);

			//set the count for the number of memories in this category
			long count = JournalUtil.getCountByMemoryType(mContext, position);
			if(count > 0)
			{
				journalItemView.findViewById(R.id.count).setVisibility(View.VISIBLE);
				((TextView)journalItemView.findViewById(R.id.count)).setText(count + "");
			}else
				journalItemView.findViewById(R.id.count).setVisibility(View.GONE);

			(journalItemView.findViewById(R.id.lock)).setVisibility(View.INVISIBLE);
			// See if we need to load an image for rounded border overlay
			Pair<String, Object> pair = JournalUtil.getLastUrlByMemoryType(mContext, position);
			if (null != pair) {
				configureWithUserPhoto(journalItemView, pair);
			} else {
				journalItemView.findViewById(R.id.baby_book_rounded_image).setVisibility(View.INVISIBLE);

				// The last label's row gets a plain white border; every earlier position indexes
				// mThumbImages, so that array needs an entry for each of them.
				if (position == mThumbNames.length - 1) {
					ImageView imageView;
					imageView = (ImageView) journalItemView.findViewById(R.id.baby_book_image_view);

					imageView.setImageDrawable(ImageUtil.getAssetImage(
							BabyBookListActivity.this,
							R.drawable.border_white, 0));
				}
				else
				{
					// A date of birth later than now locks the growth and words rows.
					if(mBabyDob > System.currentTimeMillis() && (position == BabyBookListActivity.GROWTH_POSITION || position == BabyBookListActivity.WORDS_POSITION))
					{
						(journalItemView.findViewById(R.id.lock)).setVisibility(View.VISIBLE);

					}
					ImageView imageView = (ImageView) journalItemView.findViewById(R.id.baby_book_image_view);
					imageView.setImageDrawable(ImageUtil.getAssetImage(BabyBookListActivity.this, mThumbImages[position], 0));

				}
			}

			// Each bind registers a layout listener that may update the shared image size.
			getImageWidthHeight(journalItemView);
			return journalItemView;
		}

		/**
		 * Sets an empty placeholder as the base image and lays a rounded photo over it, sized to
		 * 95% of the measured image minus two grid margins; a 200 by 160 image with an 8 margin
		 * gives 190 - 16 = 174 by 152 - 16 = 136.
		 */
		private void configureWithUserPhoto(View v, Pair<String, Object> uriPair)
		{
			ImageView imageView = (ImageView) v.findViewById(R.id.baby_book_image_view);
			imageView.setImageDrawable(ImageUtil.getAssetImage(BabyBookListActivity.this,
					R.drawable.baby_book_list_empty, 0));

			RoundedImageView imageView2 = (RoundedImageView)v.findViewById(R.id.baby_book_rounded_image);
			if ((imageHeight > 0) && (imageWidth > 0) && uriPair.first != null) {

				float marginPercentage = .95F;
				float fMargin = getResources().getDimension(R.dimen.baby_grid_margin);
				float margin = fMargin * 2;
				float width = imageWidth;
				float height = imageHeight;
				height *= marginPercentage;
				width *= marginPercentage;
				int width2 = (int) (width - margin);
				int height2 = (int) (height - margin);
				Drawable drawable = null;

				// A non-empty URL is tried as a local thumbnail; if none loads and the source is a
				// Photos row, a download is requested when allowed for the current baby, and an
				// empty URL requests it directly.
				if (!uriPair.first.isEmpty()) {
					int imageSize = 1;
					int orientation = 2;
					drawable = ImageUtil.getThumbnail
							(BabyBookListActivity.this,
									Uri.parse(uriPair.first), imageSize, width2, height2, orientation);
					if (drawable == null && uriPair.second instanceof Photos) {
						Babies baby = BabyDataManager.getCurrentBaby(BabyBookListActivity.this);
						if(BabyUtils.shouldDownloadMedia(BabyBookListActivity.this, baby) && babyBookHelper != null) {
							babyBookHelper.requestDownload(BabyBookListActivity.this, (Photos) uriPair.second);
						}
					}
				} else if(uriPair.second instanceof Photos) {
					Babies baby = BabyDataManager.getCurrentBaby(BabyBookListActivity.this);
					if(BabyUtils.shouldDownloadMedia(BabyBookListActivity.this, baby) && babyBookHelper != null) {
						babyBookHelper.requestDownload(BabyBookListActivity.this, (Photos) uriPair.second);
					}
				}


				// Without a thumbnail the overlay shows a placeholder color so recycled rows do
				// not keep an old photo.
				if (drawable == null) {
					drawable = new ColorDrawable(ViewUtil.getPlaceHolderColor());
					imageView2.setImageDrawable(drawable);
				}
				else {
					imageView2.setImageDrawable(drawable);
				}
				imageView2.setVisibility(View.VISIBLE);
				imageView2.setCornerRadius(15.0F);

				// The new size goes into the existing layout params, so requestLayout is needed to
				// apply it.
				imageView2.getLayoutParams().height = height2;
				imageView2.getLayoutParams().width = width2;
				imageView2.requestLayout();
			}
		}

		/**
		 * Reads the row image's size after layout; a size change is stored in the adapter and all
		 * rows are rebound, and rebinding with the same size does not trigger another refresh,
		 * which ends the cycle.
		 */
		private void getImageWidthHeight(final View v) {
			//
			// Get the height of the image, so we can pass the
			// height/width to the asynch task
			//
			final ViewTreeObserver vto = v.findViewById(R.id.baby_book_image_view).getViewTreeObserver();
			if (vto != null) {
				vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					public void onGlobalLayout() {
						View imageView = (View) v.findViewById(R.id.baby_book_image_view);
						int calculatedHeight = imageView.getHeight();
						int calculatedWidth = imageView.getWidth();
						boolean dimsChanged = (calculatedHeight != imageHeight)
								|| (calculatedWidth != imageWidth);
						boolean calculatedDimsValid = (calculatedHeight > 0)
								&& (calculatedWidth > 0);
						if (calculatedDimsValid) {
							// The observer is fetched again because the captured one may no longer
							// be alive, and removing from a dead observer throws.
							ViewTreeObserver currentVto = imageView.getViewTreeObserver();
							if (currentVto.isAlive()) {
								currentVto.removeGlobalOnLayoutListener(this);
							}
						}
						if (dimsChanged && calculatedDimsValid) {
							imageHeight = calculatedHeight;
							imageWidth = calculatedWidth;

							if (journalAdapter != null) {
								journalAdapter.notifyDataSetChanged();
							}
						}
					}
				});
			}
		}


		/**
		 * Stock thumbnails in row order, matching click cases 0 to 7; the last label's row uses a
		 * border image instead.
		 */
		private Integer[] mThumbImages = {
				R.drawable.baby_book_list_my_arrival,
				R.drawable.baby_book_list_my_firsts,
				R.drawable.baby_book_list_watch_me_grow,
				R.drawable.baby_book_list_my_favorites,
				R.drawable.baby_book_list_words,
				R.drawable.baby_book_list_unforgettable,
				R.drawable.baby_book_list_family_and_friends,
				R.drawable.baby_book_list_holiday,
		};
	}
}
