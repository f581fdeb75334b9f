/*
 * Lets the user pick one photo or video of the currently selected baby and hands the choice back
 * to the calling activity as a result. onCreate reads the INCLUDE_VIDEOS extra, queries photos and
 * videos for the baby id held in settings, and joins them in one MergeCursor with the photos
 * first. The nested CursorAdapter draws each row from that cursor. It tells photo rows from video
 * rows by whether the current row's cursor has a large_url column, and the click handler uses the
 * same test to pick the result extra. mIncludeVideos is set before the adapter is built and is
 * read by it on every bind.
 */
package com.beltenex.baby.babyProfile;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MergeCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltenex.baby.Application;
import com.beltenex.baby.BaseActivity;
import com.beltenex.baby.R;
import com.beltenex.baby.database.objects.Photos;
import com.beltenex.baby.database.objects.Videos;
import com.beltenex.baby.utils.Settings;

/**
 * Provides an interface for a user to select images from their baby book.
 * If the baby book is empty, the activity will inform the user to add pictures to their baby book.
 */
public class ChooseBabyBookActivity extends BaseActivity {

    /**
     * Defaults to false, so a missing extras bundle or a missing key shows photos only.
     */
    private boolean mIncludeVideos = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.baby_book_gridview);
        
        GridView gridView = (GridView) findViewById(R.id.gridview);

        Bundle extras = getIntent().getExtras();
        if(extras != null) {
	        mIncludeVideos = extras.getBoolean("com.beltenex.baby.babyProfile.INCLUDE_VIDEOS");
        }
      
        // The baby id setting is parsed as an int with a default of 1. A stored value that is not
        // a number makes parseInt throw, and onCreate fails. The same setting is read again for
        // the photo query below.
        Cursor videosCursor = Videos.getVideosWithBabyId(Application.get().getDatabaseManager(), Integer.parseInt(Settings.singleton(this).getSetting("preference_selected_baby", "1")));
        
        Cursor[] cursors = {Photos.getPhotosWithBabyId(Application.get().getDatabaseManager(), Integer.parseInt(Settings.singleton(this).getSetting("preference_selected_baby", "1"))),  videosCursor};
        // Photos take positions 0 to photoCount-1 and videos follow. With 4 photos and 2 videos,
        // positions 4 and 5 are videos. getColumnIndex on the merged cursor answers for whichever
        // sub-cursor holds the current position.
        final MergeCursor mc = new MergeCursor(cursors);
        
        // Hidden videos are left out of the count, so the empty state shows when there is nothing
        // to choose.
        if((mIncludeVideos ? mc.getCount() : cursors[0].getCount()) == 0) {
        	gridView.setVisibility(View.GONE);
        	findViewById(R.id.no_media).setVisibility(View.VISIBLE);
        	findViewById(R.id.root).setBackgroundColor(Color.parseColor("#E9E6E0"));
        	findViewById(R.id.baby_header_view_leftbutton).setVisibility(View.GONE);
    	    findViewById(R.id.baby_header_view_rightbutton).setVisibility(View.GONE);
    	    TextView headerTitle = (TextView) findViewById(R.id.baby_header_view_header_title);
    	    headerTitle.setText("Choose from Baby Book");
    	    Application.get().setHeaderColor(findViewById(R.id.baby_header_viewLayout));
        }
        else {
	        findViewById(R.id.baby_header_view_leftbutton).setVisibility(View.GONE);
    	    findViewById(R.id.baby_header_view_rightbutton).setVisibility(View.GONE);
    	    // The empty state keeps the header and hides only its buttons, but the grid state
    	    // hides the whole header layout. The title and header color are still set on the
    	    // hidden layout.
    	    findViewById(R.id.baby_header_viewLayout).setVisibility(View.GONE);
    	    TextView headerTitle = (TextView) findViewById(R.id.baby_header_view_header_title);
    	    headerTitle.setText("Choose from Baby Book");
    	    Application.get().setHeaderColor(findViewById(R.id.baby_header_viewLayout));
	        // The adapter gets the full merged cursor, video rows included even when videos are
	        // excluded. Those rows stay in the grid and are hidden cell by cell.
	        BabyBookViewAdapter adapter = new BabyBookViewAdapter(this, mc);
	        gridView.setAdapter(adapter);
	        
	        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            @Override
	            public void onItemClick(AdapterView<?> parent, View v, int position,
	                long id) {
	                	Intent intent = new Intent(ChooseBabyBookActivity.this, AddOrEditBabyProfileActivity.class);
	                	// Moving the cursor decides which sub-cursor answers the column test
	                	// below. Grid positions map one to one onto merged cursor rows.
	                	mc.moveToPosition(position);
	                	// Only photo rows have a large_url column; everything else is a video
	                	if(mc.getColumnIndex("large_url") == -1) {
	                		// id is the row id CursorAdapter reads from the cursor's _id column,
	                		// so the caller gets a video or photo row id, not a grid position.
	                		intent.putExtra("video_id", id);
	                	}
	                	else {
	                		intent.putExtra("photo_id", id);
	                	}
	                    // The result goes to whichever activity started this one for a result. The
	                    // target class named in the intent does not route it.
	                    ChooseBabyBookActivity.this.setResult(RESULT_OK, intent);
	                    ChooseBabyBookActivity.this.finish();
            		}
	        	});
        	}
    }
    
    private class BabyBookViewAdapter extends CursorAdapter {

        public BabyBookViewAdapter(Context context, Cursor c) {
        	super(context, c);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
        	ImageView imageView = (ImageView)view.findViewById(R.id.baby_book_image_view);
        	// Cells are recycled between photo and video rows, so visibility is set on each bind.
        	view.setVisibility(!mIncludeVideos && cursor.getColumnIndex("large_url") == -1 ? View.GONE : View.VISIBLE);
        	if(cursor.getColumnIndex("large_url") == -1) {
        		// The play badge is shown for video rows and hidden again for photo rows, because
        		// a recycled cell may carry either state.
        		view.findViewById(R.id.play_button).setVisibility(View.VISIBLE);
        		// createVideoThumbnail returns null when no frame can be read, which leaves the
        		// cell with no image.
        		Bitmap thumb = ThumbnailUtils.createVideoThumbnail(
        				Uri.parse(cursor.getString(cursor.getColumnIndex("local_url"))).toString(), MediaStore.Video.Thumbnails.MICRO_KIND);
        		imageView.setImageBitmap(thumb);
        	}
        	else {
                imageView.setImageURI(Uri.parse(cursor.getString(cursor.getColumnIndex("large_url"))));
                view.findViewById(R.id.play_button).setVisibility(View.GONE);
        	}
        }

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View v = View.inflate(context, R.layout.baby_book_view_item, null);
			// Visibility is set again on each bind.
			if(!mIncludeVideos && cursor.getColumnIndex("large_url") == -1) {
				v.setVisibility(View.GONE);
			}
			// With the cell not clickable, taps reach the GridView, so its item click listener
			// fires.
			v.setClickable(false);
			return v;
		}

    }
}
