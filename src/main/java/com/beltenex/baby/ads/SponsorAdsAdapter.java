package com.beltenex.baby.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * This class interface creates options for ListAds adapter and manages sponsored ads.
 *
 */
public abstract class SponsorAdsAdapter extends BaseAdapter implements AdHelper.ListViewAdsEvents {

    protected int subsequentAdHeight = 800;

    protected int initialAdHeight = 400;

    protected AdHelper adHelper;

    protected Context context;

    /** The data shown by the list. */
    private ArrayList<Object> data;

    /**
     * Resolve delegate state conflict by using a default or an external delegate.
     */
    protected AdHelper.ListViewAdsDelegate delegate = null;

    public SponsorAdsAdapter(Context con, ArrayList<Object> data) {
        // The short form passes no delegate, so DefaultDelegate is used, and forceFullLoad is
        // true.
        this(con, data, null, true);
    }

    public SponsorAdsAdapter(Context con, ArrayList<Object> dataList, AdHelper.ListViewAdsDelegate delegate, boolean forceFullLoad) {

        adHelper = new AdHelper();

        // A null delegate is replaced here, so refresh always passes a non-null delegate to the
        // helper.
        if(delegate == null) { // use default one has its own delegate
            delegate = new DefaultDelegate();
        }

        context = con;
        data = dataList;
        this.delegate = delegate;
        // The adapter registers itself, so the helper can replace its data and ask it to notify.
        adHelper.setListViewAdsEvents(this);
        adHelper.setPreLoad(forceFullLoad);
    }

    /**
     * @param activity
     * @param appSection
     *            The main section.
     * @param section
     *            The section where this list is directed too.
     * @param subSection
     *            Optional sub section.
     * @param pos
     *            The ad position.
     * @param adType
     *            The type of ad.
     * @param adZone
     *            The ad zone.
     * @param sponsorAdInitialPos
     *            Row of the first sponsor ad.
     * @param sponsorAdSubsequentRowPos
     *            Rows between following sponsor ads.
     */
    public void onCreate(Activity activity, String appSection, String section, String subSection, String pos, AdType adType,
            String adZone, int sponsorAdInitialPos, int sponsorAdSubsequentRowPos) {
        adHelper.onCreate(activity, appSection, section, subSection, pos, adType, adZone, sponsorAdInitialPos,
                sponsorAdSubsequentRowPos);
    }

    public void onResume() {
        adHelper.onResume();
    }

    public void onPause() {
        adHelper.onPause();
    }

    public void onSaveInstanceState(Bundle outState) {
        adHelper.onSaveInstanceState(outState);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public Object getItem(int position) {

        if(data != null && position < getCount()) {
            return data.get(position);
        }

        return null;
    }

    @Override
    public int getCount() {

        // A null or empty list reports 0 rows.
        if(data != null && data.size() > 0) {

            if(data.size() == 2) {
                new View(context).setVisibility(View.GONE);
                return data.size();
            }

            return data.size();
        }

        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View contentRow = getContentView(position, convertView, parent);

        return contentRow;
    }

    /**
     * Implemented by derived class to configure item views properly.
     */
    public abstract View getContentView(int pos, View convertView, ViewGroup parent);

    @Override
    public void onChildScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onDataListModified(ArrayList<Object> newDataList) {

        // make use of the array list with a DUMB replace
        data = newDataList;
    }

    @Override
    public void onRequestAdapterRefresh() {
        notifyDataSetChanged();
    }

    /**
     * Just refresh with new data list - you can always set
     * the list to null to get a clean state for the list view
     * @param listView
     * @param dataList
     *
     */
    public void refresh(ListView listView, ArrayList<Object> dataList) {

        // The data is set before the helper refresh, because the helper ends by calling
        // notifyDataSetChanged on this adapter.
        this.data = dataList;

        adHelper.refreshListViewAds(listView, dataList, this, delegate);

    }

    public AdHelper getAdHelper() {
        return adHelper;
    }

    /**
     * Passes the channel, sub channel, section and keywords to the ad library.
     *
     * @param section
     * @param subSection
     * @param keywords
     * @param targeting
     */
    public void updateAdLibrary(String section, String subSection, String keywords, String targeting) {
        // The arguments map by position to adChannel, adSubChannel, section and keywords in the
        // helper.
        adHelper.updateAdLibrary(section, subSection, keywords, targeting);
    }

    /**
     * Sets the height (in px) on this adapter
     *
     * @param subsequentAdHeight
     */
    public void setSubsequentAdHeight(int subsequentAdHeight) {
        this.subsequentAdHeight = subsequentAdHeight;
    }

    /**
     * Sets the height (in px) on this adapter
     *
     * @param initialAdHeight
     */
    public void setInitialAdHeight(int initialAdHeight) {
        this.initialAdHeight = initialAdHeight;
    }

    /**
     * Attach two parameters using this and will be sent up with ad call
     * @param sKey
     * @param sValue
     */
    public void addKeyValueToParameters(String sKey, String sValue) {

        // Null keys or values are dropped here, before they reach the helper.
        if(sKey != null && sValue != null) {
            adHelper.addKeyValueToParameters(sKey, sValue);
        }
    }

    /**
     * Default delegate implementation for ListViewAdsDelegate, used when none is supplied.
     *
     */
    private static class DefaultDelegate implements AdHelper.ListViewAdsDelegate {

        /**
         * This delegate selects position mode, so the height values below are never used by the
         * height tracking.
         */
        @Override
        public int mode() {
            return AdHelper.LIST_VIEW_AD_POSITION_MODE;
        }

        @Override
        public int heightModeInitialAdHeight() {
            return 0;
        }

        @Override
        public int heightModeSubsequentHeight() {
            return 0;
        }

        @Override
        public boolean heightModeShouldAddAd(ArrayList<Object> list, int currDataItem, int currentReduce, int numberOfAddedAds) {
            // Every proposed slot is accepted.
            return true;
        }
    }

    public void setAdUnitId(String adZone) {
        adHelper.setAdUnitId(adZone);

    }

}
