/*
 * Binds an expandable list in which each group row is a memory from the group cursor and each
 * child row is a photo or video of that memory for the baby chosen in the
 * "preference_selected_baby" setting. getChildrenCursor picks a memory id, either from the
 * hashtable of child values or from the last clicked memory. It then queries photos and videos and
 * merges them when both have rows. Child binding loads a local thumbnail, and tapping a child
 * walks the whole children cursor to build the url, type and id lists sent to
 * MemoryBrowserActivity. Group binding runs its own count and latest-date queries for each memory.
 */
package com.beltenex.baby.tracker;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MergeCursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorTreeAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltenex.baby.Application;
import com.beltenex.baby.R;
import com.beltenex.baby.database.DbManager;
import com.beltenex.baby.database.objects.Babies;
import com.beltenex.baby.database.objects.Photos;
import com.beltenex.baby.database.objects.Videos;
import com.beltenex.baby.memoryBrowser.MemoryBrowserActivity;
import com.beltenex.baby.photo.service.DownloadReceiverHelper;
import com.beltenex.baby.utils.AssociationMaskInterface;
import com.beltenex.baby.utils.BabyUtils;
import com.beltenex.baby.utils.ImageUtil;
import com.beltenex.baby.utils.Settings;
import com.beltenex.baby.utils.Trace;
import com.beltenex.baby.utils.ViewUtil;

import java.util.ArrayList;
import java.util.Hashtable;

public class BabyBookExpandableAdapter extends CursorTreeAdapter implements AssociationMaskInterface{
	private static final String TAG="BabyBookExpandableAdapter"; 
	/**
	 * Fallback memory id for getChildrenCursor when a group id has no entry in mHashChildValues;
	 * it is 0 until setLastClickedMemory is called.
	 */
	private int mLastClickedMemoryId;
	private Context mContext;
	private DbManager mDbManager;
	private String mPageName;
	private String mSuperCenterName;
	private String mHealthCenterName;
	private String mP20;
	/**
	 * Maps a group row's _id to the memory id whose photos and videos become that group's
	 * children.
	 */
	private Hashtable<Integer, Integer> mHashChildValues;

	/**
	 * May be null; missing photo thumbnails are then not requested for download.
	 */
	private DownloadReceiverHelper mHelper;
	/**
	 * A null baby is treated as writable when deciding whether to show the add-another control.
	 */
	private Babies mCurrentBaby;

	public BabyBookExpandableAdapter(DbManager dbManager, Cursor c, Context context, String pageName, String superCenterName, String healthCenterName, String p20, Hashtable<Integer, Integer> hashChildValues, DownloadReceiverHelper helper, Babies currentBaby) {
		super(c, context);
		mDbManager = dbManager;
		mContext = context;
		mPageName = pageName;
		mSuperCenterName = superCenterName;
		mHealthCenterName = healthCenterName;
		mP20 = p20;
		mHashChildValues = hashChildValues;

		mHelper = helper;

		mCurrentBaby = currentBaby;

	}
	@Override
	protected void bindChildView(View view, final Context context, final Cursor cursor, boolean isLastChild) {
		// Position of this child in the children cursor; the click handler opens the browser at
		// this index and moves the cursor back to it after walking all rows.
		final int childNum=cursor.getPosition();
		long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
		((TextView)view.findViewById(R.id.date)).setText(DateFormat.format("MMM dd, yyyy", timestamp));

		View childItem = view.findViewById(R.id.child_content);
		boolean isVideo=true;
		// Photo cursors have a "large_url" column and video cursors do not, so the column's
		// absence marks a video row. A MergeCursor reports the columns of whichever cursor it is
		// currently on, so the check holds row by row in a merged cursor.
		if(cursor.getColumnIndex("large_url") ==-1){
			isVideo=true;
		}else{
			isVideo=false;
		}
		if(isVideo){
			((ImageView)childItem.findViewById(R.id.camera)).setImageResource(R.drawable.icon_memory_video);
		}else{
			((ImageView)childItem.findViewById(R.id.camera)).setImageResource(R.drawable.icon_memory_photo);
		}

		((ImageView)childItem.findViewById(R.id.thumbnail)).setImageDrawable(getDrawable(context, cursor, isVideo));
		// Views are recycled, so the old listener is dropped before one bound to this row's cursor
		// and position is set.
		childItem.setOnClickListener(null);
		childItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				boolean isVideo=false;
				ArrayList<Boolean> mediaTypeArray=new ArrayList<Boolean>();
				ArrayList<String> urlLocationArray=new ArrayList<String>();
				ArrayList<Integer> urlIdLocationArray=new ArrayList<Integer>();
				// Walks the shared children cursor from its first row, which moves it away from
				// this child; the cursor is moved back to childNum below.
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {	
					if(cursor.getColumnIndex("large_url") ==-1){
						isVideo=true;

					}else{
						isVideo=false;
					}
					if(isVideo){
						urlLocationArray.add(cursor.getString(cursor.getColumnIndex("local_url")));
						// The media type flag is the inverse of isVideo: a photo row adds true and
						// its large_url, and a video row adds false and its local_url.
						mediaTypeArray.add(false);
					}else{
						urlLocationArray.add(cursor.getString(cursor.getColumnIndex("large_url")));
						mediaTypeArray.add(true);
					}
					int idVal=0;
					if(cursor.getColumnIndex("large_url") ==-1){
						isVideo=true;
						idVal=cursor.getInt(cursor.getColumnIndex("_id"));
					}else{
						isVideo=false;
						idVal=cursor.getInt(cursor.getColumnIndex("_id"));
					}

					urlIdLocationArray.add(idVal);
					cursor.moveToNext();
				}

				Intent memoryIntent = new Intent (context, MemoryBrowserActivity.class);
				memoryIntent.putExtra("pageName", mPageName);
				memoryIntent.putExtra("prop37", mSuperCenterName);
				memoryIntent.putExtra("prop38", mHealthCenterName);
				// All three lists line up by index with the cursor rows, and the browser starts at
				// childNum. For example, a tap on the third child of a merged cursor of 2 photos
				// and 1 video passes [true, true, false] and a start of 2.
				memoryIntent.putExtra("com.beltenex.baby.BROWSER_PHOTOS", urlLocationArray).putExtra("com.beltenex.baby.MEDIA_TYPE", mediaTypeArray).putExtra("com.beltenex.baby.ASSOCIATION_MASK", getFlag()).
				putExtra("com.beltenex.baby.BROSWER_START", childNum);
				memoryIntent.putExtra("com.beltenex.baby.BROWSER_IDS", urlIdLocationArray);


				cursor.moveToPosition(childNum);
				// memory_id is read from the restored row. "prop20" is set to mP20 with each "id"
				// substring replaced by that value, and the activity is started for request code
				// 1009. This needs the context to be a BabyBookMemoryListActivity, or the cast
				// throws.
				String memoryId = null;
				if(cursor.getColumnIndex("memory_id") ==-1){
					isVideo=true;
					memoryId=cursor.getString(cursor.getColumnIndex("memory_id"));
				}else{
					isVideo=false;
					memoryId=cursor.getString(cursor.getColumnIndex("memory_id"));
				}

				((Application)Application.get()).getmBeacon().put("prop20", mP20.replace("id", memoryId));
				((BabyBookMemoryListActivity) context).startActivityForResult(memoryIntent, 1009);
			}
		});
		// Only the last child of a group shows the footer; its listener is cleared first for the
		// same recycling reason as the child item.
		View footer = view.findViewById(R.id.child_footer);
		footer.setOnClickListener(null);
		footer.setVisibility(isLastChild ? View.VISIBLE : View.GONE);
		if (isLastChild) {
			footer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Sends a local message with what 0, carrying the first row's memory_id as its
					// obj.
					cursor.moveToFirst();
					((Application)Application.get()).sendLocalMessage(Message.obtain(null, 0, cursor.getInt(cursor.getColumnIndex("memory_id"))));
				}
			});
		}
		//if current baby read-only, don't allow editing memories
		if(mCurrentBaby != null && !mCurrentBaby.hasWriteAccess()) {
			view.findViewById(R.id.memory_child_list_item_add_another_memory).setVisibility(View.GONE);
		} else {
			// Also shown when no current baby is set.
			view.findViewById(R.id.memory_child_list_item_add_another_memory).setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
		// Each group row is a memory; its _id drives the media count, the latest date and the view
		// tag.
		final int memoryId = cursor.getInt(cursor.getColumnIndex("_id"));
		final String memoryTitle = cursor.getString(cursor.getColumnIndex("title"));
		((TextView)view.findViewById(R.id.title)).setText(memoryTitle);

		// Counts non-deleted photos plus videos of this memory for the selected baby. The setting
		// defaults to "1" and is parsed with Integer.parseInt, so a non-numeric value throws
		// NumberFormatException.
		final long count = Photos.getCount(mDbManager, "memory_id="+memoryId + " and baby_id = "+Integer.parseInt(Settings.singleton(mContext).getSetting("preference_selected_baby", "1"))+" and is_deleted = 0") +
				Videos.getCount(mDbManager, "memory_id="+memoryId + " and baby_id = "+Integer.parseInt(Settings.singleton(mContext).getSetting("preference_selected_baby", "1"))+" and is_deleted = 0");

		// A memory with no media shows no count or date, and its arrow is disabled, collapsed and
		// shrunk.
		if(count == 0) {
			view.findViewById(R.id.count).setVisibility(View.GONE);
			view.findViewById(R.id.checkmark).setSelected(false);

			view.findViewById(R.id.date).setVisibility(View.GONE);

			view.findViewById(R.id.arrow).setEnabled(false); // disable arrow entirely
			view.findViewById(R.id.arrow).setSelected(false); // collapse arrow

			ViewGroup.LayoutParams arrowParam = view.findViewById(R.id.arrow).getLayoutParams();
			// Converts dp to pixels for the current density; at density 2.0 the arrow becomes 30
			// px high and 20 px wide.
			arrowParam.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15,
					mContext.getResources().getDisplayMetrics());
			arrowParam.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
					mContext.getResources().getDisplayMetrics());

			view.findViewById(R.id.custom_groups_title).setVisibility(View.GONE);
			view.findViewById(R.id.main_header).setVisibility(View.VISIBLE);

		} else {
			view.findViewById(R.id.checkmark).setSelected(true);
			TextView countView = (TextView) view.findViewById(R.id.count);
			countView.setVisibility(View.VISIBLE);

			TextView dateView = (TextView) view.findViewById(R.id.date);
			dateView.setVisibility(View.VISIBLE);

			// Caps the label, so 150 shows "99+" and 7 shows "7".
			countView.setText(count > 99 ? "99+" : count +"");
			// Set the most recent date
			String sort = "timestamp DESC";
			// timestamp DESC makes each findOneBy return the newest non-deleted item of its type.
			Photos recentPhotoItem = Photos.findOneBy(mDbManager, sort, "memory_id", memoryId+"", "baby_id", Settings.singleton(mContext).getSetting("preference_selected_baby", "1"), "is_deleted", "0");
			Videos recentVideoItem = Videos.findOneBy(mDbManager, sort, "memory_id", memoryId+"", "baby_id", Settings.singleton(mContext).getSetting("preference_selected_baby", "1"), "is_deleted", "0");

			// If only one type has an item, its timestamp is used; if both were null, timestamp 0
			// would be formatted.
			if(recentVideoItem == null || recentPhotoItem == null) {
				dateView.setText(DateFormat.format("MMM dd, yyyy", recentVideoItem == null ? (recentPhotoItem == null ? 0L : recentPhotoItem.getTimestamp()) : recentVideoItem.getTimestamp()));
			} else {
				// Shows the later of the two timestamps; when they are equal the video's is used.
				long timestamp = recentPhotoItem.getTimestamp() > recentVideoItem.getTimestamp() ? recentPhotoItem.getTimestamp() : recentVideoItem.getTimestamp();
				dateView.setText(DateFormat.format("MMM dd, yyyy", timestamp));
			}

			view.findViewById(R.id.arrow).setEnabled(true);
			view.findViewById(R.id.arrow).setSelected(isExpanded); // expand or collapse arrow


			view.findViewById(R.id.custom_groups_title).setVisibility(View.GONE);
			view.findViewById(R.id.main_header).setVisibility(View.VISIBLE);
		}
		// Tags the group view with its memory id so handlers can tell which memory a row belongs
		// to.
		view.setTag(memoryId);
	}

	@Override
	protected Cursor getChildrenCursor(Cursor groupCursor) {
		// Given the group, we return a cursor for all the children within that group
		int groupIdColumnIndex = 0;
		// Holds the group row's _id value, which is the key into mHashChildValues.
		int tempGroupidColumnIndex =0;
		groupIdColumnIndex = groupCursor.getColumnIndex("_id");
		tempGroupidColumnIndex = groupCursor.getInt(groupIdColumnIndex);
		int tempNumValue =-1;


		
		// Uses the mapped memory id when the group's _id has an entry; otherwise falls back to
		// mLastClickedMemoryId.
		if(mHashChildValues !=null && mHashChildValues.size()>0 && mHashChildValues.get(tempGroupidColumnIndex) !=null){
			
			tempNumValue =mHashChildValues.get(tempGroupidColumnIndex);
			Trace.d(TAG, "Test CursorTreeAdapter If getChildrenCursor::"+tempNumValue);
		}else{
			tempNumValue=mLastClickedMemoryId;
			Trace.d(TAG, "Test CursorTreeAdapter Else getChildrenCursor::"+tempNumValue);
		}


		// Id of the currently selected baby
		int babyidColumnIndex = Integer.parseInt(Settings.singleton(mContext).getSetting("preference_selected_baby", "1"));


		// Query photos and videos for the memory and merge them when both have rows
		Cursor getPhotos =Photos.getPhotosWMemoryId(mDbManager, tempNumValue, babyidColumnIndex);
		Cursor getVideos = Videos.getVideosWMemoryId(mDbManager, tempNumValue, babyidColumnIndex);

		// Photos come before videos in a merged cursor, and that order sets the child positions
		// used by the browser.
		if( getPhotos.getCount()>0 && getVideos.getCount()>0){
			return new MergeCursor(new Cursor[] {getPhotos,getVideos});
		}else if(getPhotos.getCount()>0){
			// The cursor that is not returned is closed here, since the adapter only manages the
			// one it receives.
			getVideos.close();
			return getPhotos;
		}else if(getVideos.getCount()>0){

			getPhotos.close();
			return getVideos;
		}
		else{

			getVideos.close();
			getPhotos.close();
			// With no photos and no videos the group gets null, which CursorTreeAdapter treats as
			// having no children.
			return null;
		}

	}

	@Override
	protected View newChildView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent) {
		// Inflate the layout for a new child view.
		View child = View.inflate(context, R.layout.memory_child_list_item, null);

		// Sets the type icon when the view is inflated; bindChildView sets it again because
		// recycled views can change type.
		boolean isVideo=true;
		if(cursor.getColumnIndex("large_url") ==-1){
			isVideo=true;
		}else{
			isVideo=false;
		}
		if(isVideo){
			((ImageView)child.findViewById(R.id.camera)).setImageDrawable(context.getResources().getDrawable(R.drawable.icon_memory_video));
		}else{
			((ImageView)child.findViewById(R.id.camera)).setImageDrawable(context.getResources().getDrawable(R.drawable.icon_memory_photo));
		}

		return child;
	}

	@Override
	protected View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent) {
		// Inflate the layout for a new group view.
		return View.inflate(context, R.layout.memory_group_list_item, null);
	}


	// Remembers the memory id of the last clicked group
	public void setLastClickedMemory(int _idVal){
		 // Stores the fallback memory id that getChildrenCursor uses for groups missing from
		 // mHashChildValues.
		 mLastClickedMemoryId =_idVal;
	}

	public int getLastMemoryClicked(){
		return mLastClickedMemoryId;
	}
	// Loads the local thumbnail; for a missing photo thumbnail a download is requested
	private Drawable getDrawable(Context context, Cursor cursor, boolean isVideo) {
		// Reads "thumbnail_local_url" from the current row for both types, and returns a
		// placeholder ColorDrawable when no image loads.
		Drawable imageVideoDrawable = null;
		if(isVideo) {

			// A video without a local thumbnail just gets the placeholder; no download is
			// requested.
			imageVideoDrawable = ImageUtil.getAssetImage(mContext, Uri.parse(cursor.getString(cursor.getColumnIndex("thumbnail_local_url"))), 1);
			if(imageVideoDrawable == null) {
				return new ColorDrawable(ViewUtil.getPlaceHolderColor());
			}
		}else{
			
			imageVideoDrawable = ImageUtil.getAssetImage(mContext, Uri.parse(cursor.getString(cursor.getColumnIndex("thumbnail_local_url"))), 1);
			if(imageVideoDrawable == null) {
				// Builds a Photos object from the current cursor row and queues a download only
				// when BabyUtils.shouldDownloadMedia allows it. Any exception is swallowed, and
				// the placeholder is still returned.
				if(BabyUtils.shouldDownloadMedia(context, mCurrentBaby)) {
					try {
						Photos photo = new Photos(((Application)Application.get()).getDatabaseManager(), cursor, false);
						if(mHelper != null)
							mHelper.requestDownload(context, photo);
					} catch(Exception e) {
						
					}
				}

				return new ColorDrawable(ViewUtil.getPlaceHolderColor());
			}
			
		}
		return imageVideoDrawable;
	}
	 
	@Override
	public int getFlag() {
		// Association mask value sent to the memory browser under
		// "com.beltenex.baby.ASSOCIATION_MASK".
		return 1;
	}
	

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Every child reports itself as selectable.
		return true;
	}
}
