/*
 * Supplies the memory browser's cells from a list of local media paths, with an optional parallel
 * list of photo/video flags. A photo cell shows the image at its path. A video cell shows the
 * thumbnail stored in the database for that local path. A placeholder colour replaces any image
 * that cannot be loaded, and the play button and "unable" marker are toggled to match. Photo load
 * failures are reported through MediaViewerAdapterEvents; the ad view is only stored here, and
 * each change to it triggers a refresh.
 */
package com.beltenex.baby.memoryBrowser;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.beltenex.baby.Application;
import com.beltenex.baby.R;
import com.beltenex.baby.database.DbManager;
import com.beltenex.baby.database.objects.Videos;
import com.beltenex.baby.utils.ImageUtil;
import com.beltenex.baby.utils.ViewUtil;

import java.io.File;
import java.util.ArrayList;

public class MediaViewerAdapter extends BaseAdapter
{
    /**
     * Receives the position of a photo cell whose image could not be loaded or whose path is
     * empty; the cell still renders with the placeholder colour.
     */
    public interface MediaViewerAdapterEvents {
        void onPhotoFailedToLoad(int i);
    }
    @Override
    public int getCount() {
        return mMediaLocalUrls.size();
    }

    @Override
    public Object getItem(int i) {
        // return the last item if the index is invalid
        if( i < mMediaLocalUrls.size() )
            return mMediaLocalUrls.get(i);
        else{
            // With three entries, getItem(5) returns the entry at index 2.
            return mMediaLocalUrls.get(mMediaLocalUrls.size()-1);
        }
    }

    @Override
    public long getItemId(int i) {
        // Every item reports id 0, so ids do not tell items apart.
        return 0l;
    }

    public void deleteItem(int i)
    {
        try {
            mMediaLocalUrls.remove(i);
            if (isPhoto != null && i < isPhoto.size()) {
                isPhoto.remove(i);
            }
        }
        catch( Exception e ) {
            e.printStackTrace();
        }
        notifyDataSetChanged();
    }

    public boolean isVideo(int index) {
        // A flag from isPhoto takes precedence. Without one, the lower-cased path decides:
        // anything not ending in jpg, png, gif or bmp is a video, so "clip.MP4" is a video and
        // "a.PNG" a photo. An index past the end reports false.
        boolean bIsVideo = false;
        try {
            if (index < mMediaLocalUrls.size()) {
                if (isPhoto != null && (index < isPhoto.size())) {
                    return !isPhoto.get(index);
                }

                return (!mMediaLocalUrls.get(index).toLowerCase().endsWith("jpg") && !mMediaLocalUrls.get(index).toLowerCase().endsWith("png") &&
                        !mMediaLocalUrls.get(index).toLowerCase().endsWith("gif") && !mMediaLocalUrls.get(index).toLowerCase().endsWith("bmp"));
            }
        } catch (ClassCastException ignored) {}
        // A ClassCastException from the flag list also ends here and gives false.
        return bIsVideo;
    }

    @Override
    public View getView(int index, View convertView, ViewGroup viewGroup)
    {
        // A recycled view is reused only if it contains a play button; any other view is replaced
        // by a freshly inflated entry, because the code below looks that button up without a null
        // check.
        if( convertView == null || convertView.findViewById(R.id.play_button)==null )
        {
            convertView = View.inflate(mContext, R.layout.memory_browser_entry, null);
        }
        ImageView image = (ImageView)convertView.findViewById(R.id.image);

        if (! isVideo(index)) {
            String url = mMediaLocalUrls.get(index);
            Drawable drawable = ImageUtil.getAssetImage( mContext, Uri.parse(url), 1 );
            if (drawable == null || url == null || url.isEmpty()) {
                // The failure is reported before the placeholder colour takes the image's place.
                if(events!=null) {
                    events.onPhotoFailedToLoad(index);
                }
                drawable = new ColorDrawable(ViewUtil.getPlaceHolderColor());
            }
            image.setImageDrawable(drawable);
            // Photo cells hide the play button entirely and keep the "unable" marker invisible,
            // which clears state a recycled video cell may have left.
            convertView.findViewById(R.id.play_button).setVisibility(View.GONE);
            convertView.findViewById(R.id.video_unable).setVisibility(View.INVISIBLE);
        }
        else
        {
            String url = mMediaLocalUrls.get(index);

            // We can't access the video's "local" url from the phone until the video is actually downloaded. If the "local" file exist then we will fetch it to load the thumb image.
            if (videoAvailableLocally(url) == true) {
                // The thumbnail comes from the database row for this local path. Without a row,
                // the cell shows the placeholder colour.
                Videos video = Videos.findOneByLocalUrl(mDbManager, url);
                if( video!=null ) {
                    Drawable drawable = ImageUtil.getAssetImage(mContext, Uri.parse(video.getThumbnailLocalUrl()), 1);

                    // If something goes wrong trying to fetch the thumbnail image, we use placeholder color for that cell.
                    if (drawable == null) {
                        drawable = new ColorDrawable(ViewUtil.getPlaceHolderColor());
                    }
                    image.setImageDrawable(drawable);

                    // The play button is shown even without a thumbnail, because the video file
                    // itself exists.
                    convertView.findViewById(R.id.play_button).setVisibility(View.VISIBLE);
                } else {
                    image.setImageDrawable(new ColorDrawable(ViewUtil.getPlaceHolderColor()));
                    convertView.findViewById(R.id.play_button).setVisibility(View.VISIBLE);
                }
                convertView.findViewById(R.id.video_unable).setVisibility(View.INVISIBLE);
            }
            else {
                // We use placeholder color only for that video cell.
                image.setImageDrawable(new ColorDrawable(ViewUtil.getPlaceHolderColor()));
                // A video that is not yet on the device keeps the play button's space in the
                // layout but shows the "unable" marker instead.
                convertView.findViewById(R.id.play_button).setVisibility(View.INVISIBLE);
                convertView.findViewById(R.id.video_unable).setVisibility(View.VISIBLE);
            }
        }

        return convertView;
    }

    /**
     * Treats the path as a file path: null, an empty string, or any exception while checking gives
     * false.
     */
    private boolean videoAvailableLocally(String url) {
        boolean result = false;

        try {
            if (url != null && !url.isEmpty()) {
                File videoFile = new File(url);
                result = videoFile.exists();
            } else {
                result = false;
            }
        } catch (Exception ignored) {
            result = false;
        }
        return result;
    }

    private static final String TAG = "PhotoViewerAdapter";
    private Context mContext;
    /**
     * The constructor replaces this empty list with the caller's list. It stores that reference,
     * so later changes the caller makes to it show up here once notifyDataSetChanged runs.
     */
    private ArrayList<String> mMediaLocalUrls = new ArrayList<>();
    private View mAdView;
    private DbManager mDbManager;
    /**
     * Optional flags parallel to mMediaLocalUrls; when null or shorter, file extensions decide
     * whether an entry is a video.
     */
    private ArrayList<Boolean> isPhoto;
    private MediaViewerAdapterEvents events;

    public MediaViewerAdapter(Context context, ArrayList<String> mediaFiles, ArrayList<Boolean> isPhotoIn)
    {
        mContext = context;
        mMediaLocalUrls = mediaFiles;
        // The database manager comes from the Application object, which must be set up before the
        // adapter is built.
        mDbManager = Application.get().getDatabaseManager();
        isPhoto = isPhotoIn;
    }

    public void setAdView(View v)
    {
        // A null view is ignored rather than clearing the ad; removeAdView does the clearing.
        if( v != null ) {
            mAdView = v;
            notifyDataSetChanged();
        }
    }

    public void removeAdView() {
        mAdView = null;
        notifyDataSetChanged();
    }

    public View getAdView()
    {
        return mAdView;
    }

    public void setEvents(MediaViewerAdapterEvents events) {
        this.events = events;
    }

    public void setMediaLocalUrls(ArrayList<String> mediaUrls) {
        // Null is replaced by an empty list, so getCount returns 0 instead of failing.
        if (mediaUrls != null) {
            mMediaLocalUrls = mediaUrls;
        } else {
            mMediaLocalUrls = new ArrayList<String>();
        }
        notifyDataSetChanged();
    }

    public ArrayList<String> getMediaLocalUrls() {
        return mMediaLocalUrls;
    }
}
