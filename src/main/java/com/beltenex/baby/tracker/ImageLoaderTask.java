/*
 * Loads a thumbnail into an ImageView off the UI thread. The view's tag holds a memory-category id
 * as text, which getUrl maps to a tag string and uses to query random photos of that tag for the
 * selected baby. onPostExecute then sets the image URI on the view that doInBackground stored in
 * imageView. The view must be passed as the first argument to execute.
 */
package com.beltenex.baby.tracker;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.beltenex.baby.Application;
import com.beltenex.baby.database.objects.Photos;
import com.beltenex.baby.utils.Settings;

public class ImageLoaderTask extends AsyncTask<ImageView,Void,String> {

	
	private static final String TAG = "ImageLoaderTask";
	private ImageView imageView = null;

	
	private static final int MYARRIVAL = 0;
	private static final int MYFIRST = 1;
	private static final int WATCH_ME_GROW = 2;
	private static final int FAVORITES = 3;
	private static final int WORDS = 4;
	private static final int UNFORGETTABLE = 5;
	private static final int FAMILY = 6;
	private static final int HOLIDAY = 7;
	private static final int OTHERS = 8;
	private Context context;
		
	public ImageLoaderTask(Context context){
		this.context= context;
	}
	
	@Override
	protected String doInBackground(ImageView... params) {
		imageView = params[0];
		// The tag must be non-null and parse as an int, e.g. "3" maps to "favorites"; a
		// non-numeric tag makes getUrl throw NumberFormatException.
		String memoryType = params[0].getTag().toString();
		
		return getUrl(memoryType);
	}

	
	@Override
	protected void onPostExecute(String url) {
		// A null url clears the image instead of parsing.
		imageView.setImageURI(url == null ? null : Uri.parse(url));
	}

		
	private String getUrl(String memoryType){
		String tag = getMemoryType(Integer.parseInt(memoryType));
		// The baby id comes from the "preference_selected_baby" setting, with "1" used when it is
		// unset.
		Cursor cursor = Photos.getRandomPhotosByMemoryType(Application.get().getDatabaseManager(), tag, Integer.parseInt(Settings.singleton(context).getSetting("preference_selected_baby", "1")));
		String path ="";
		try {
			// With no rows the loop body never runs, so url stays null and null is returned.
			String url = null;
			// keeps the thumbnail of the last row
			for (cursor.moveToFirst();!cursor.isAfterLast(); cursor.moveToNext()) {
				 url = cursor.getString(cursor.getColumnIndex("thumbnail_local_url"));
			}
			path = url;
			
		} finally {
			// The cursor is closed in finally, so it is released even if reading a column throws.
			cursor.close();
		}
		
		return path;
		
	}
	
	/**
	 * Maps ids 0 to 7 to memory tags, and any other id to "other". Ids 4 and 6 both give
	 * "familyandfriends".
	 */
	private String getMemoryType(int memoryType) {
        switch(memoryType) {
            case MYARRIVAL:
                return "myarrival";
            case MYFIRST:
                return "firsts";
            case WATCH_ME_GROW:
                return "watchmegrow";
            case FAVORITES:
                return "favorites";
            case WORDS:
                return "familyandfriends";
            case UNFORGETTABLE:
                return "unforgettable";
            case FAMILY:
            	return "familyandfriends";
            case HOLIDAY:
            	return "holidays";
            default:
                return "other";
        }
    }

}
