package com.beltenex.baby.home;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;

import androidx.collection.LruCache;
import androidx.fragment.app.FragmentManager;

import com.beltenex.baby.Application;
import com.beltenex.baby.R;
import com.beltenex.baby.database.objects.Feed;
import com.beltenex.baby.utils.BabyUtils;
import com.beltenex.baby.utils.RunBackgroundTask;
import com.beltenex.image.ImageFetcher;

public class FeedPerformance {
    public static final String LAST_MONTH = "month 25";

    private LruCache<String, ImageFetcher> cache;

    public FeedPerformance(){
        configureImageFetcherCache();
    }

    public void loadScaledAskMyDr(ImageFetcher mImageFetcher, int resId, View destinationView,
                                  Resources resources, double screenWidthProportion,
                                  final View progressBarView) {

        ImageFetcher.DecodeResourceOptions resourceOptions = new ImageFetcher.DecodeResourceOptions();

        // Decode the resource at full size without ignoring resize, registered for this resource only.

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;

        resourceOptions.decodeOptions = options;
        resourceOptions.ignoreResize = false;
        // The key is the id as a decimal string, e.g. resId 7 gives "7".
        mImageFetcher.getResourceSpecificDecodeResourceOptions().put("" + resId , resourceOptions);

        BabyUtils.loadImageResizable((Integer)resId, destinationView, null, mImageFetcher, resources, screenWidthProportion, 0.5f, progressBarView);
    }

    public void handleLoad(View destinationView, ImageFetcher mImageFetcher, boolean isSessionFeedItemPrescaled, Object imageSource, double proportionDenominator, Feed.FeedType feedType, Resources resources, View opt_load_progress_view){

        // Order matters: a prescaled item skips the checkup card and AskMyDr scaling even if it
        // matches them.
        if(isSessionFeedItemPrescaled){
            BabyUtils.loadImageResizable(imageSource, destinationView, null, mImageFetcher, resources, proportionDenominator, 0.6f, opt_load_progress_view);
        }else if (imageSource.equals(R.drawable.checkup_card)){
            loadScaledCheckupCardBackground(mImageFetcher, destinationView, resources, proportionDenominator, opt_load_progress_view);
        }else if(feedType != null && feedType.equals(Feed.FeedType.FeedTypeAskMyDr) && (imageSource instanceof Integer)){
            loadScaledAskMyDr(mImageFetcher, (Integer)imageSource, destinationView, resources, proportionDenominator, opt_load_progress_view);
        }else{
            BabyUtils.loadImageResizable(imageSource, destinationView, null, mImageFetcher, resources, proportionDenominator, opt_load_progress_view);
        }
    }

    public void loadScaledCheckupCardBackground(ImageFetcher mImageFetcher, View destinationView,
                                               Resources resources, double screenWidthProportion,
                                               final View progressBarView) {


        ImageFetcher.DecodeResourceOptions resourceOptions = new ImageFetcher.DecodeResourceOptions();

        // Decode the checkup card background at full size without ignoring resize, registered for this resource only.

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;

        resourceOptions.decodeOptions = options;
        resourceOptions.ignoreResize = false;
        mImageFetcher.getResourceSpecificDecodeResourceOptions().put("2131231035" , resourceOptions);

        BabyUtils.loadImageResizable(R.drawable.checkup_card, destinationView, null, mImageFetcher, resources, screenWidthProportion, 0.5f, progressBarView);
    }


    /**
     * Handle every feed switch. Returns the image fetcher cached for the feed, creating one if needed.
     *
     * @param containerViewId  -1 represents notifying feed search, an index number otherwise.
     * @param feedIdentifier  key of the feed in the image fetcher cache.
     * @return the image fetcher for the feed
     */
    public ImageFetcher onFeedChanged(int containerViewId, String feedIdentifier, FragmentManager fm) {

        ImageFetcher imageFetcher = cache.get(feedIdentifier);

        if(imageFetcher == null) {

            imageFetcher = Application.get().getNewImageFetcher(fm);

            // If the last month feed is initialized, remove all image fetchers from the lru cache.

            if(feedIdentifier.toLowerCase().contains(LAST_MONTH)){

                //Clear the global decode resource options.
                imageFetcher.setGlobalDecodeResourceOptions(null);

                //Make sure resize is not ignored
                imageFetcher.setGlobalIgnoreResizeForDecodeResource(false);

                // Every evicted fetcher goes through entryRemoved and is cleared in the
                // background, so only the new fetcher stays usable after this.
                cache.evictAll();

            }else if(feedIdentifier.toLowerCase().contains("month 24")){

                //If feed search notification occurs, evict all image fetchers from the cache.
                if(containerViewId == -1){
                    // Only the "month 24" feed with containerViewId -1 drops the cached fetchers;
                    // other indexes keep them.
                    cache.evictAll();
                }
            }

            // Put after any evictAll so the new fetcher is never evicted by the clear above.
            cache.put(feedIdentifier, imageFetcher);
        }

        return imageFetcher;
    }

    private void configureImageFetcherCache() {
        // Holds at most three fetchers; adding a fourth evicts the least recently used one and
        // frees its memory.
        cache = new LruCache<String, ImageFetcher>(3) {
            @Override protected void entryRemoved(boolean evicted, String key, final ImageFetcher oldValue, ImageFetcher newValue) {
                // Frees the removed fetcher whether it was evicted, removed or replaced.
                if(oldValue != null) {
                    freeUpMemory(oldValue);
                }
            }

            private void freeUpMemory(final ImageFetcher oldValue) {
                RunBackgroundTask bgThread = new RunBackgroundTask();

                RunBackgroundTask.RunBackground bgAction = new RunBackgroundTask.RunBackground() {
                    @Override
                    public void runInBackground() {
                        // Clearing and recycling run off the calling thread, so evictAll on the UI
                        // thread does not block.
                        oldValue.clearCacheWithRecycle();
                    }
                };


                // From API 11 the shared thread pool is used, so clean-ups can run in parallel.
                if(Build.VERSION.SDK_INT>=11) {
                    bgThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bgAction);
                } else {
                    bgThread.execute(bgAction);
                }
            }
        };
    }
}
