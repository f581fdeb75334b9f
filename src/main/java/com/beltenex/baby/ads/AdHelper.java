package com.beltenex.baby.ads;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.beltenex.baby.AdConstantsBaby;
import com.beltenex.baby.Application;
import com.beltenex.baby.utils.RunOnMainAfterDelayTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Helper class for putting sponsored ads on a list and enabling viewing sponsored ads
 *
 */
public class AdHelper {

    // default rows for the first and the following sponsored ads
    private static final int AD_SPONSOR_DEFAULT_START_ROW = 2;
    /**
     * These defaults stay in effect only until onCreate overwrites both row values.
     */
    private static final int AD_SPONSOR_DEFAULT_SUBSEQUENT_ROW = 8;

    /**
     * Listener interface to notify when ads are loaded.
     */
    public interface AdHelperEvents {
        public void onAdsGone();
        public void onAdsVisible();
    }

    /**
     * Interface will help in helping identify adhelper between two modes {position, height}
     */
    public interface ListViewAdsDelegate {

        /**
         * Helps in identifying adhelpers mode either of position {@link AdHelper#LIST_VIEW_AD_POSITION_MODE} or height {@link AdHelper#LIST_VIEW_AD_HEIGHT_MODE}
         *
         * @return Return a code identifying what is the adhelper going to work based
         */
        public int mode();

        /**
         *  This method will be used by adhelper to identify how much distance 1st ad will require before another is added
         *
         * @return Return the height measured in pixel units
         */
        public int heightModeInitialAdHeight();

        /**
         * For any later ad that require extra distance before another can get added
         *
         * @return Return the height measured in pixel units
         */
        public int heightModeSubsequentHeight();

        /**
         *
         * Using this method the adhelper can identify either it has to travel further into the list to place the ad at.
         *
         * @param list list that contains the size of the bulk data items
         * @param currDataPos index of the data item where AdHelper left off taking ads in consideration
         * @param nextAdPos index of the position where ad is expected to go with respect to the list
         * @param numberOfAddedAds number of ads as of now for this list
         * @return return true if ad can go here else false
         */
        public boolean heightModeShouldAddAd(ArrayList<Object> list, int currDataPos, int nextAdPos,
                int numberOfAddedAds);
    }

    /**
     * Interface class that can have event that listView can implement in order manipulate with specific scroll events.<br/>
     * THIS CLASS IS IMPLEMENTED AND CALLED BY ADAPTER HELPER.
     */
    public interface ListViewAdsEvents {

        /**
         * Since the listView and its owning context will be using the list then ad Helper will inform
         * whenever the data list has been modified, the viewholding this list needs to accept this change.
         *
         * @param listData Updated data list
         */
        public void onDataListModified(ArrayList<Object> listData);

        /**
         *  Modifying or inserting ads in data can only be done while AdapterHelper is free, therefore view can
         *  only request for a refresh to the adapter.
         */
        public void onRequestAdapterRefresh();

        /**
         * Abslistview has scrolled but ad helper either they are not banner ads, other ads will have to be paired with this method
         * <br/><br/>
         * supply me with the parameter above<br/>
         * Refer to {@link AbsListView.OnScrollListener#onScroll(AbsListView, int, int, int)} for detailed description to the parameters
         */
        public void onChildScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
    }

    private class AppAdCallBack {
    }

    private ArrayList<Object> dataList;

    private ListViewAdsEvents listViewAdsEvents;

    /**
     * Ad library interface (client call back)
     */
    private AppAdCallBack appCallBack;

    private ListView listView;

    private HashMap<String, String> adProperties;

    /**
     * optional delegate class, by default the helper will perform without one
     */
    private ListViewAdsDelegate listViewAdsDelegate;

    /**
     * Keeps track of list view heights, initialize only in height mode
     */
    private ArrayList<Integer> contentHeight;

    /**
     * optional scroll listener to attach to the listview
     */
    private AbsListView.OnScrollListener listViewScrollListener;

    /**
     * Listener callbacks
     */
    private AdHelperEvents events;

    /**
     * Keeps track of ads that have been added in list so that we do ads twice or have ability to remove any
     */
    private ConcurrentHashMap<Integer, Object> sponsorMap;

    /**
     * Keeps track of ads so that we can remove before saving state
     */
    private Map<Integer, Integer> listViewAdapterIndexToSponsorMapIndex;

    private Map<Integer, Object> sponsorPositionToDataObjectToAddAfter;

    /**
     * Only LIST_VIEW_AD_HEIGHT_MODE is compared against the delegate's mode() here; any other
     * value leaves contentHeight null, so height tracking does nothing.
     */
    public final static int LIST_VIEW_AD_POSITION_MODE = 0,
            LIST_VIEW_AD_HEIGHT_MODE = 1,
            LIST_VIEW_PRELOAD_AD_HEIGHT_MODE = 2;

    private int sponsorAdInitialPos = AD_SPONSOR_DEFAULT_START_ROW,
            sponsorAdSubsequentRowPos = AD_SPONSOR_DEFAULT_SUBSEQUENT_ROW;

    /**
     * keeps track whether the activity has actually scrolled in order to attempt to load ads
     */
    private boolean hasScrolled;

    private boolean launchingNewActivityFromResult;

    private boolean closingDueToPause;

    /**
     * keeps track of whether we should preload ad(s) on launch
     */
    private boolean preLoadAds;

    /**
     * Section and subSection start as "0" until onCreate or the setters replace them.
     */
    private String section = "0";

    private String subSection = "0";

    private String appSection;

    private String pos;

    private String adZone;

    private AdType adType;

    private Activity activity = null;

    // to track whether the ad units are enabled
    private boolean adsEnabled = true;

    private boolean doNotRemoveAdsOnError;

    /**
     * Stores the activity and the ad targeting values, then initializes the ad library.
     *
     * @param activity the hosting activity
     * @param appSection The main section
     * @param section The section currently in
     * @param subSection The sub section currently in
     * @param pos the ad position
     * @param adType the type of ad
     * @param adZone the ad zone
     * @param sponsorAdInitialPos row of the first sponsor ad
     * @param sponsorAdSubsequentRowPos rows between following sponsor ads
     */
    public void onCreate(Activity activity, String appSection, String section, String subSection, String pos, AdType adType,
            String adZone, int sponsorAdInitialPos, int sponsorAdSubsequentRowPos) {

        // All targeting fields are assigned before initializeAdLib runs, so the library setup sees
        // this call's values and not the defaults.
        this.activity = activity;
        this.appSection = appSection;
        this.section = section;
        this.subSection = subSection;
        this.pos = pos;
        this.adType = adType;
        this.adZone = adZone;
        this.sponsorAdInitialPos = sponsorAdInitialPos;
        this.sponsorAdSubsequentRowPos = sponsorAdSubsequentRowPos;

        initializeAdLib();
    }

    /**
     * Attempt to re-post if there was a paused ad.
     */
    public void onResume() {

        // The pause flag is cleared first, so it is false after resume even when ads are disabled
        // or the PIN is showing.
        closingDueToPause = false;

        // pause/resume all the ads based on PIN visibility
        if(adsEnabled && !Application.get().isPinVisible()) {

            if(this.activity != null) {
                int orientation = this.activity.getResources().getConfiguration().orientation;

                // Sponsor views are taken out of the data list on every resume, but an ad is
                // posted again only in portrait.
                removeSponsorAdViewsFromDataList();

                // when activity is resumed, call post ad method to call the ad again if user is on portrait
                if(orientation == Configuration.ORIENTATION_PORTRAIT)
                    postOnResumeAdCall();
            }
        }

        // This reset runs on every resume, whichever branch was taken above.
        setLaunchingNewActivityFromResult(false);
    }

    /**
     * Re-post a previous ad, or stop a current ad, due to lifecycle. This should be safe to call even if no ad was posted.
     */
    public void onPause() {

        // The flag is set before the pause call so that anything it triggers can read
        // isClosingDueToPause() as true.
        closingDueToPause = true;
        postOnPauseAdCall();

        // notify the list view of the current data list and request a refresh
        if(listViewAdsEvents != null) {
            // The list is handed over before the refresh, so the adapter notifies with the current
            // data and not its previous reference.
            listViewAdsEvents.onDataListModified(dataList);
            listViewAdsEvents.onRequestAdapterRefresh();
        }

    }

    public void postOnResumeAdCall() {
    }

    public void postOnPauseAdCall() {
        appCallBack = null;
    }

    public void onSaveInstanceState(Bundle outState) {

        // AD REPLACEMENT
        try {
            // Any failure here is logged and swallowed so that saving state still finishes.
            removeSponsorAdViewsFromDataList();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Measures the adapter's views and fires sponsor ads once the accumulated
     * height passes the heights given by the delegate.
     */
    private void preloadUsingViewHeight() {

        // Preloading needs a delegate, data and a list view; without any of them nothing is
        // measured.
        if(listViewAdsDelegate == null || dataList == null || listView == null) {
            return;
        }

        // pick initial ad position mode
        int initialHeightModeConsumption = listViewAdsDelegate.heightModeInitialAdHeight();

        ListAdapter mAdapter = listView.getAdapter();

        int totalHeight = 0;

        int added = 0;

        // Content width is the view width minus horizontal padding, e.g. 1080 - 32 - 32 = 1016 px.
        int incomingPadding = (listView.getWidth() - listView.getPaddingLeft() - listView.getPaddingRight());

        // AT_MOST lets a row be narrower than the content width but never wider.
        int incomingWidth = View.MeasureSpec.makeMeasureSpec(incomingPadding, View.MeasureSpec.AT_MOST);

        for (int i=0; i<mAdapter.getCount(); i++) {

            View listItem = mAdapter.getView(i, null, listView);

            // A height spec of 0 is UNSPECIFIED with size 0, so each row measures to its natural
            // height.
            listItem.measure(incomingWidth, 0);

            // accumulator on vertical sum of views in listview
            totalHeight += listItem.getMeasuredHeight();

            // stamp ad into list?
            if(totalHeight > initialHeightModeConsumption) {

                // Ads already injected shift the rows down; after item i = 3 with added = 1, the
                // ad goes at row 5.
                int injectAtPos = (i + 1) + added;

                // position ad within list
                if( !sponsorMap.containsKey(injectAtPos) &&
                        listViewAdsDelegate.heightModeShouldAddAd(dataList, i, injectAtPos, added)) {

                    fireSponsorAd(injectAtPos);

                    // The next threshold is measured from where this ad landed, e.g. crossing 400
                    // at a total of 450 with a subsequent height of 800 gives 1250.
                    initialHeightModeConsumption = totalHeight + listViewAdsDelegate.heightModeSubsequentHeight();
                    added += 1;
                }
            }
        }
    }

    /**
     * Will update the existing adChannel and additional parameters used to
     * make the ad call.
     *
     * @param adChannel
     *            the channel name for making ad request
     *
     * @param adSubChannel
     *            the sub channel name for making ad request
     *
     * @param section
     *            the section
     *
     * @param keywords
     *            the additional parameters comma separated
     */
    public void updateAdLibrary(String adChannel, String adSubChannel, String section, String keywords) {

        // forward message to ad constant for additional parameters on ad call
        adProperties = AdConstantsBaby.getAdSpecificParameter(activity, appSection, adChannel, adSubChannel, pos,
                adZone, section, keywords);

        // add in the baby specific ad parameters
        AdConstantsBaby.updatePropertiesWithBabySpecificParameters(activity, adProperties);
    }

    /**
     * clears out the sponsor advertisement view map
     */
    public void clearSponsorMap() {
        // A new map is created rather than clearing the old one, so every recorded ad position is
        // forgotten.
        sponsorMap = new ConcurrentHashMap<Integer, Object>();
    }

    /**
     * @return the section
     */
    public String getSection() {
        return section;
    }

    /**
     * @param section the section to set
     */
    public void setSection(String section) {
        this.section = section;
    }

    /**
     * @return the subSection
     */
    public String getSubSection() {
        return subSection;
    }

    /**
     * @param subSection the subSection to set
     */
    public void setSubSection(String subSection) {
        this.subSection = subSection;
    }

    public void setEvents(AdHelperEvents events) {
        this.events = events;
    }

    public boolean isLaunchingNewActivityFromResult() {
        return launchingNewActivityFromResult;
    }

    public void setLaunchingNewActivityFromResult(boolean launchingNewActivityFromResult) {
        this.launchingNewActivityFromResult = launchingNewActivityFromResult;
    }

    public boolean isClosingDueToPause() {
        return closingDueToPause;
    }

    public void setClosingDueToPause(boolean closingDueToPause) {
        this.closingDueToPause = closingDueToPause;
    }

    public void setPreLoad(boolean preLoadAds) {
        this.preLoadAds = preLoadAds;
    }

    private int getAnyPosition(int value) {
        // Only the local copy is incremented; the caller's value is unchanged, e.g. 4 gives 5.
        return ++value; // position right after the given data item
    }

    /**
     * Returns true for any count that is neither value nor a multiple of offset past it. On those
     * rows it returns whether an ad is recorded. With value 2 and offset 8, count 10 is looked up
     * and count 5 gives true. An offset of 0 throws ArithmeticException unless count equals value.
     */
    private boolean hasKey(int count, int value, int offset) {

        if(count == value) {
            return sponsorMap.containsKey(count);
        }

        int calcResult = count - value;

        if(calcResult % offset == 0) {
            return sponsorMap.containsKey(count);
        }

        return true;

    }

    /**
     * Would load an additional Sponsor Advertisement view at the given position.
     *
     * @param currentItemCount
     *            the position of the sponsor ad
     */
    private void fireSponsorAd(int currentItemCount) {
    }

    /**
     * Enables or disables the ads.
     *
     * @param enable
     */
    public void setAdsEnabled(boolean enable) {
        adsEnabled = enable;
    }

    /**
     * Posts the height tracking of the visible views to the next main loop pass.
     */
    private void convertMainInterruptToNextLoop(final AbsListView view) {
        // A zero delay still defers the work out of the current call, so the row views are in
        // place when heights are read.
        new RunOnMainAfterDelayTask(0L).execute(new RunOnMainAfterDelayTask.RunOnMain[]{new RunOnMainAfterDelayTask.RunOnMain() {
            @Override
            public void runOnMain() {
                heightModeTrackHeight(view);
            }
        }});
    }

    /**
     * Attempt to helps the delegate class identify the height of the which view, since ads can be added to views.
     */
    private void heightModeTrackHeight(AbsListView view) {

        // Height tracking applies only in height mode and only when there is data and a view.
        if(listViewAdsDelegate == null ||
                listViewAdsDelegate.mode() != LIST_VIEW_AD_HEIGHT_MODE ||
                    dataList == null || view == null) {
            return;
        }

        for(int i = view.getFirstVisiblePosition(); i <= view.getLastVisiblePosition(); i++) {

            // getChildAt takes an index relative to the first visible row; with first visible 10,
            // position 12 is child 2.
            View currentItem = view.getChildAt(i - view.getFirstVisiblePosition());

            if (currentItem != null) {
                setActualHeightForContent(view, i, currentItem);
            }
        }
    }

    /**
     * Try to inject ad in list view based on its height, stamps it at the place in the list it realizes it
     *
     * @param currDataPos the current data position it has reached up to
     */
    private void checkAddAdUsingContentHeight(int currDataPos) {

        if(listViewAdsDelegate == null || this.contentHeight == null || dataList == null) {
            return;
        }

        // pick initial ad position mode
        int initialHeightModeConsumption = listViewAdsDelegate.heightModeInitialAdHeight();

        int heightScrolled = 0;

        int added = 0;

        // currDataPos must be below contentHeight.size(), or get() throws
        // IndexOutOfBoundsException.
        for(int i = 0; i <= currDataPos; i++) {

            Integer entryHeight = this.contentHeight.get(i);

            if(entryHeight == null) {
                // Entries start at 0 from configureDataListHeight, so this 100 px estimate applies
                // only to entries that hold null.
                entryHeight = 100; // estimated size
            }

            heightScrolled += entryHeight;

            // For example, with a threshold of 400 and rows 150 px high, the total first passes at
            // item 2 (450), giving row 3.
            if(heightScrolled > initialHeightModeConsumption) {

                int injectAfterObject = i;

                // the position in the list where to inject sponsor ad at
                int injectAtRow = getAnyPosition(injectAfterObject) + added;

                // position ad within list
                if( !sponsorMap.containsKey(injectAtRow) &&
                        listViewAdsDelegate.heightModeShouldAddAd(dataList, currDataPos, injectAtRow, added)) {

                    fireSponsorAd(injectAtRow);
                    // Records which data object the ad at this row follows, so the ad can later be
                    // tied to its item.
                    sponsorPositionToDataObjectToAddAfter.put(injectAtRow, dataList.get(injectAfterObject));
                    added += 1;
                }

                // The threshold moves on whether or not an ad was fired, so a rejected slot is not
                // retried at the next item.
                initialHeightModeConsumption = heightScrolled + listViewAdsDelegate.heightModeSubsequentHeight();

            }
        }
    }

    /**
     * save this off if we want to track the various content heights of each child item in the ListView
     *
     * @param view
     * @param pos
     * @param currentItem
     */
    private void setActualHeightForContent(AbsListView view, int pos, View currentItem) {

        if(view.getAdapter() == null || dataList == null) {
            return;
        }

        // The adapter position is resolved to its item, and the item is then searched for in
        // dataList by identity or equals.
        Object item = view.getAdapter().getItem(pos);

        if(item != null) {

            for(int i = 0; i < dataList.size(); i++) {

                Object attachedItem = dataList.get(i);

                // item is non-null here, so equals can be called; a null attachedItem only yields
                // false.
                boolean foundHeightItem = (item == attachedItem) ||
                        (item.equals(attachedItem));

                if(attachedItem != null && this.contentHeight != null && foundHeightItem) {

                    // Every matching entry is updated, including duplicates, and each match runs
                    // its own ad check up to that index.
                    this.contentHeight.set(i, Integer.valueOf(currentItem.getHeight()));

                    checkAddAdUsingContentHeight(i);
                }

            }
        }
    }

    /**
     * ascociates a scroll listener with this ad, and the list it's attached to
     *
     * @param listener
     */
    public void setListViewScrollListener(AbsListView.OnScrollListener listener) {
        this.listViewScrollListener = listener;
    }

    /**
     * Sets the callbacks AdHelper uses to inform the adapter of updates.
     *
     * @param delegate
     */
    public void setListViewAdsEvents(ListViewAdsEvents delegate) {
        this.listViewAdsEvents = delegate;
    }

    /**
     * Build and configure list view with ads, before its data source can be set.
     * This has the ability to correct or update an already existing list view.
     *
     * @param listView
     * @param dataList
     * @param delegate - optional adhelper optional delegate to help set how many banner ads can go into the list
     * @param mListViewAdsEvents - callbacks to inform of data list changes and refresh requests
     */
    public void refreshListViewAds(ListView listView, ArrayList<Object> dataList, ListViewAdsEvents mListViewAdsEvents,
                                   ListViewAdsDelegate delegate) {

        // set list view
        this.listView = listView;
        this.dataList = dataList;

        // this can be set later too
        this.listViewAdsEvents = mListViewAdsEvents;

        // this can be set later if null
        this.listViewAdsDelegate = delegate;

        // The height list must be rebuilt for the new data list before the refresh, because it is
        // indexed in step with that list.
        configureDataListHeight();

        // inform listViewAdsEvents to inform its caller to refresh list before this can be finally called
        listViewAdsEvents.onRequestAdapterRefresh();
    }

    private void configureDataListHeight() {

        if(dataList == null || listViewAdsDelegate == null ||
            listViewAdsDelegate.mode() != LIST_VIEW_AD_HEIGHT_MODE) {
            // contentHeight is null outside height mode, which turns the height-based checks into
            // no-ops.
            contentHeight = null;
            return;
        }

        // The argument only sets capacity; the zeros below are needed because set(i) throws on a
        // list with no element at i.
        this.contentHeight = new ArrayList<Integer>(dataList.size());

        // pad list to match corresponding content points
        for(int i = 0; i < dataList.size(); i++) {
            this.contentHeight.add(Integer.valueOf(0));
        }
    }

    public void setListViewAdsDelegate(ListViewAdsDelegate delegate) {
        this.listViewAdsDelegate = delegate;
    }

    /**
     * Request for reload ads
     */
    public void reloadAds() {
        // Reloading only forgets recorded positions, so the same rows can take an ad again.
        clearSponsorMap();
    }

    /**
     * Attach two parameters using this and will be sent up with ad call
     *
     * @param sKey
     * @param sValue
     */
    public void addKeyValueToParameters(String sKey, String sValue) {
        // Pairs are dropped until updateAdLibrary has built adProperties, and also when the key or
        // value is null.
        if(adProperties != null && sKey != null && sValue != null) {
            adProperties.put(sKey, sValue);
        }
    }

    public void setDoNotRemoveAdsOnError(boolean doNotRemoveAdsOnError) {
        this.doNotRemoveAdsOnError = doNotRemoveAdsOnError;
    }

    public void setAdUnitId(String adUnitId) {
    }

    /**
     * Creates the helper with empty sponsor ad tracking maps.
     */
    public AdHelper() {
        // The maps exist from construction, so containsKey and put never meet a null map.
        this.sponsorMap = new ConcurrentHashMap<Integer, Object>();
        this.listViewAdapterIndexToSponsorMapIndex = new HashMap<Integer, Integer>();
        this.sponsorPositionToDataObjectToAddAfter = new HashMap<Integer, Object>();
    }

    private void initializeAdLib() {
    }

    private void removeSponsorAdViewsFromDataList() { }

    private void mergeSponsorAdWithList() {
    }

}
