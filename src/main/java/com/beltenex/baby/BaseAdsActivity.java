/*
 * Holds the ad state behind list screens: the ad settings passed to the extended onCreate, a map
 * from list positions to sponsor views, and a data list with a cloned ad-free backup. The extended
 * onCreate stores the section ids, ad type, zone, first ad row and gap between ad rows before
 * calling super.onCreate, then rebuilds the adapter and sponsor map. Pausing clears both data
 * lists. Resuming in portrait fires the resume ad calls unless the Application reports the pin as
 * visible. Subclasses supply the ads-visible, ads-gone and scroll callbacks.
 */
package com.beltenex.baby;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.beltenex.baby.ads.AdType;
import com.beltenex.baby.baby101.Baby101ListBean;
import com.beltenex.baby.database.objects.Content;
import com.beltenex.baby.database.objects.Feed;
import com.beltenex.baby.home.HomeActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class BaseAdsActivity extends BaseActivity {

	private final String TAG = BaseAdsActivity.class.getSimpleName();


	/**
	 * Adapter that serves only the views stored in mSponsorMap under their row position; getCount
	 * reports 0 and getItem returns the position itself.
	 */
	public class SponsorAdsBaseAdapter extends BaseAdapter {

		/**
		 * Splits "a=1&b=2" into the insertion-ordered map {a=1, b=2}. The value is everything
		 * after the first '=', so "k=x=y" maps k to "x=y". A repeated key keeps its last value. A
		 * parameter with no '=' makes indexOf return -1, and substring(0, -1) throws
		 * StringIndexOutOfBoundsException.
		 */
		public Map<String, String> getAdQuery(String urlQuery) {
			Map<String, String> queryParamMap = new LinkedHashMap<String, String>();
			String[] queryParams = urlQuery.split("&");
			int nIndex;
			for (String param : queryParams) {
				nIndex = param.indexOf("=");
				queryParamMap.put(param.substring(0, nIndex),
						param.substring(nIndex + 1));
			}
			return queryParamMap;
		}
		
		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			// The instanceof test also rejects the null returned for a missing key, so any
			// position without a stored View yields null.
			if (mSponsorMap != null && mSponsorMap.size() > 0 && mSponsorMap.get((Integer) pos) instanceof View) {
				return (View) mSponsorMap.get((Integer) pos);
			} else {
				
				return null;
			}
			
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getCount() {
			return 0;
		}

		@Override
		public Object getItem(int position) {
			
			return position;
		}
	}

	private class AppAdCallBack{
	}
	
	
	public BaseAdsActivity(){
		
	}

	private View mAdView;
	protected HashMap<String, String> mAdProperties;
	private AppAdCallBack mAppCallBack;
	private AppAdCallBack mAppCallBack101;

	private HashMap<String, String> mAdProperties101;
	private String mAppSection;
	private String mPos;
	private String mAdZone;
	private String mAdZone101;
	/**
	 * Defaults put the first sponsor ad at position 2 and one every 8 rows after it; onCreate
	 * overwrites both.
	 */
	private int mSponsorAdInitialPos = 2;
	private int mSponsorAdSubsequentRowPos = 8;


	private String mBeltenexSection = "0";
	private String mBeltenexSubSection = "0";

	private AdType mAdType;
	private AdType mAdType101;
	private String mPosition101;

	/*
	 * The member which will be most representative of the current set of data
	 * to be displayed given any scroll operations or data changes.
	 */
	private ArrayList<Object> mDataList;

	/*
	 * Backup of the original data (without Ads) in case we need to recreate
	 * insert Ads at specific positions.
	 */
	private ArrayList<Object> mNoAdsDataList;

	/*
	 * The member which will be used by the ListAdapter given any scroll
	 * operations or data changes.
	 */
	protected ConcurrentHashMap<Integer, Object> mSponsorMap = new ConcurrentHashMap<Integer, Object>();

	private boolean hasScrolled = false;
	private Activity mContext = null;

	private SponsorAdsBaseAdapter mListAdapter = null;
	private AbsListView.OnScrollListener mListViewScrollListener = null;



	/**
	 * Fields are assigned before super.onCreate so that anything running during it already sees
	 * the ad settings.
	 */
	public void onCreate(Bundle savedInstanceState, String appSection, String secId,
			String subSecId, String pos, AdType adType, String adZone,
			int intSponsorAdInitialPos, int intSponsorAdSubsequentRowPos) {
		mContext = this;
		mAppSection = appSection;
		mBeltenexSection = secId;
		mBeltenexSubSection = subSecId;
		mPos = pos;
		mAdType = adType;
		mAdZone = adZone;
		mSponsorAdInitialPos = intSponsorAdInitialPos;
		mSponsorAdSubsequentRowPos = intSponsorAdSubsequentRowPos;

		super.onCreate(savedInstanceState);
		initializeAdLib();

	}

	/**
	 * While the pin is visible this returns and leaves the adapter and map untouched. Otherwise a
	 * new adapter is always built, and the sponsor map survives only when ad properties exist and
	 * this is not a HomeActivity.
	 */
	private void initializeAdLib() {

		if(Application.get().isPinVisible()){
			return;
		}

		if ((mAdProperties != null)) {
			mListAdapter = new SponsorAdsBaseAdapter();
			removeSponsorAdViewsFromDataList();
			if (this instanceof HomeActivity) {
				mSponsorMap.clear();
			}
		} else {
			mListAdapter = new SponsorAdsBaseAdapter();
			removeSponsorAdViewsFromDataList();
			mSponsorMap.clear();

		}
	}

	/*
	 * Drops the last ad view; a lone ad view is hidden and cleared first.
	 */
	private void dropLastAdView(List<View> adViews){
		// An empty list skips both the branch and the loop, and remove(-1) then throws
		// IndexOutOfBoundsException.
		if(adViews != null && adViews.size() > 1){
			adViews.remove(adViews.size()-1);
		}else if(adViews != null){
			for(Object o : adViews){
				int index = adViews.indexOf(o);
				View v = (View)o;
				v.clearAnimation();
				v.setVisibility(View.GONE);
				if(v instanceof ViewGroup){
					View kid = ((ViewGroup)v).getChildAt(0);
					if(kid != null){
						kid.clearAnimation();
						kid.setVisibility(View.GONE);
					}
				}
				// The slot is nulled rather than removed inside the for-each, because removing
				// there would throw ConcurrentModificationException; it is removed after the loop.
				adViews.set(index, null);
			}
			adViews.remove(adViews.size()-1);
		}
	}

	/*
	 * Removes the sponsor ad views from the data list.
	 */
	private void removeSponsorAdViewsFromDataList() {

	}

	protected abstract void onAdsGone();

	protected abstract void onChildScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);

	protected abstract void onAdsVisible();

	protected void initialize101AdLib(String appSection, AdType adType, String secId, String subSecId, String pos) {
	}

	public void preLoadAds(){
	}

	public void reloadAds() {
		clearSponsorMap();
	}

	/**
	 * This swaps in a new map instead of clearing the old one, so any code still holding the old
	 * reference keeps its entries. getView reads the field on each call and so sees the new map.
	 */
	public void clearSponsorMap() {
		mSponsorMap = new ConcurrentHashMap<Integer, Object>();
	}

	public void postOnResumeAdCall() {
	}

	public void postOnResume101BannerAdCall() {
	}

	public void postOnPauseAdCall() {
		mAppCallBack = null;
		mAppCallBack101 = null;
	}

	public void setListViewScrollListener(
			AbsListView.OnScrollListener onScrollListener) {
		mListViewScrollListener = onScrollListener;
	}

	@Override
	public void onPause() {
		super.onPause();

		// Set after super.onPause, so isClosingDueToPause reports true until onResume resets it.
		mClosingDueToPause = true;

		postOnPauseAdCall();

		// Clear out both data lists to prevent any issues later.
		if(mNoAdsDataList != null)
			mNoAdsDataList.clear();
		if(mDataList != null)
			mDataList.clear();

		if(mListAdapter != null)
			mListAdapter.notifyDataSetChanged();
	}

	@Override
	public void onResume() {
		super.onResume();

		mClosingDueToPause = false;

		if(!Application.get().isPinVisible()){

			final int orientation = getResources().getConfiguration().orientation;

			removeSponsorAdViewsFromDataList();
			// Only portrait orientation triggers the resume ad calls.
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				postOnResumeAdCall();
				postOnResume101BannerAdCall();
			}
		}

		// Reset on every resume, including when the pin is visible.
		setLaunchingNewActivityFromResult(false);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Any exception from super.onSaveInstanceState is printed and swallowed rather than
		// propagated.
		try{
			removeSponsorAdViewsFromDataList();
			super.onSaveInstanceState(savedInstanceState);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Returns true for positions that are not ad slots, and for ad slots returns whether the map
	 * holds them. With an initial position of 2 and a gap of 8, key 10 gives (10-2)%8 == 0 and is
	 * looked up, while key 5 returns true. Key -6 also gives 0 in Java and is looked up. A gap of
	 * 0 throws ArithmeticException unless the key equals the initial position.
	 */
	public boolean hasKey(int vtSponsorKey,int sponsorAdInitialPos, int sponsorAdSubsequentRowPos) {
		boolean hasAdKey = true;
		if(vtSponsorKey == sponsorAdInitialPos){
			hasAdKey = mSponsorMap.containsKey(vtSponsorKey);
		}else if((vtSponsorKey - sponsorAdInitialPos) % sponsorAdSubsequentRowPos == 0){
			hasAdKey = mSponsorMap.containsKey(vtSponsorKey);
		}
		return hasAdKey;
	}

	/***
	 * Rebuilds the ad properties from the given parameters and adds the
	 * baby specific ones.
	 */
	@SuppressWarnings("unchecked")
	protected void updateAdLibrary(String appSection, String secId, String subSecId, String pos) {
		// Combines the stored mAppSection, mPos and mAdZone with the passed section, ids and
		// position.
		mAdProperties = AdConstantsBaby.getAdSpecificParameter(mContext,
				mAppSection, appSection, secId, mPos, mAdZone, subSecId, pos);
		AdConstantsBaby.updatePropertiesWithBabySpecificParameters(mContext, mAdProperties);
	}

	/**
	 * Copies only Content, Feed and Baby101ListBean items, so [Content, String, Feed] yields two
	 * clones. An item whose clone throws is printed and skipped, and a null source gives an empty
	 * list.
	 */
	private ArrayList<Object> cloneList(final List<Object> source){
		ArrayList<Object> cloned = null;
		if(source != null){
			cloned = new ArrayList<Object>(source.size());
			for(Object o : source){
				try{
					if(o instanceof Content){
						cloned.add(((Content)o).clone());
					}else if(o instanceof Feed){
						cloned.add(((Feed)o).clone());
					}else if(o instanceof Baby101ListBean){
						cloned.add(((Baby101ListBean)o).clone());
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}else{
			cloned = new ArrayList<Object>();
		}
		return cloned;
	}

	public ArrayList<Object> getDataList() {
		return mDataList;
	}

	/**
	 * mDataList keeps the caller's reference, while the backup holds element clones that later
	 * edits to the live list do not reach.
	 */
	public void setDataList(ArrayList<Object> dataList) {
		mDataList = dataList;
		mNoAdsDataList = cloneList(mDataList);
	}

	private boolean mLaunchingNewActivityFromResult = false;
	private boolean mClosingDueToPause = false;

	public boolean isLaunchingNewActivityFromResult(){
		return mLaunchingNewActivityFromResult;
	}

	public void setLaunchingNewActivityFromResult(final boolean IS_LAUNCHING_ACTIVITY_FROM_RESULT){
		mLaunchingNewActivityFromResult = IS_LAUNCHING_ACTIVITY_FROM_RESULT;
	}

	public boolean isClosingDueToPause(){
		return mClosingDueToPause;
	}

	public void setClosingDueToPause(final boolean IS_CLOSING_DUE_TO_PAUSE){
		mClosingDueToPause = IS_CLOSING_DUE_TO_PAUSE;
	}

	private boolean mPreLoadAds = false;

	public void setPreLoad(final boolean PRELOAD){
		mPreLoadAds = PRELOAD;
	}

	private ListView mListView;

	public ListView getListView() {
		return mListView;
	}
	public void setListView(ListView listView) {
		// Passes true, so whether ads preload depends only on setPreLoad.
		this.setListView(listView, true);
	}
	public void setListView(ListView listView, final boolean PRELOAD) {
		mListView = listView;
		if(mPreLoadAds && PRELOAD){
			preLoadAds();
		}
	}

	public SponsorAdsBaseAdapter getListAdapter() {
		return mListAdapter;
	}

	public void setListAdapter(SponsorAdsBaseAdapter listAdapter) {
		mListAdapter = listAdapter;
	}

	public String getBeltenexSection(){
		return mBeltenexSection;
	}

	/**
	 * Changing the section reruns initializeAdLib, which builds a fresh adapter (unless the pin is
	 * visible) and so replaces any adapter given to setListAdapter.
	 */
	public void setBeltenexSection(final String BELTENEX_SECTION){
		mBeltenexSection = BELTENEX_SECTION;
		initializeAdLib();
	}

	public String getBeltenexSubSection(){
		return mBeltenexSubSection;
	}

	public void setBeltenexSubSection(final String BELTENEX_SUB_SECTION){
		mBeltenexSubSection = BELTENEX_SUB_SECTION;
		initializeAdLib();
	}

}
