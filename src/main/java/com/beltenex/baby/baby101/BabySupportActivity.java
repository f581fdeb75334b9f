/*
 * Shows the sub-categories of the one category named by the title extra, and opens the article
 * list for a tapped sub-category. onCreate works out the page and section names for that category,
 * then sets up the list with search and title headers, a zero-height footer and ad parameters.
 * onResume rebuilds the rows, sends a page view and starts a scroll timer that reports swipe page
 * views; onPause resets that timer. A separate pinned header, mHeader, sits outside the list and
 * is shown only once the list has scrolled past its first row.
 */
package com.beltenex.baby.baby101;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltenex.baby.Application;
import com.beltenex.baby.BaseAdsActivity;
import com.beltenex.baby.MasterActivity;
import com.beltenex.baby.R;
import com.beltenex.baby.ads.AdType;
import com.beltenex.baby.database.managers.LibraryDataManager;
import com.beltenex.baby.utils.ListViewScrollDistanceStopTimer;
import com.beltenex.baby.utils.OnlyFireOnScrollDown;
import com.beltenex.baby.views.HeaderListView;
import com.beltenex.core.Tracking;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class BabySupportActivity extends BaseAdsActivity {

	private final String TAG = "BabySupportActivity";
	
	/** Page name and super center name templates; "%" is replaced per category. */
	private static final String PAGE_NAME_TEMPLATE = "beltenex.com/app-bby-101%/toc";
	private static final String SUPER_CENTER_NAME_TEMPLATE = "app-bby-%";
	
	private ArrayList<Object> mIntentBaby101ListObj;
	private BabyArticleAdapter mAdapter;
	private HeaderListView mListView;
	private ArrayList<Object> mBaby101ListItems;
	private String mTitle;
	private View mHeader;
	private View mFooterView;
	private ListViewScrollDistanceStopTimer scrollStopTimer;
	/**
	 * Per instance, set in onCreate from this activity's own category.
	 */
	private String mPageName = PAGE_NAME_TEMPLATE;
	private String mSuperCenterName = SUPER_CENTER_NAME_TEMPLATE;
	/**
	 * Sub-section value for this category, looked up with an empty sub-category name; it feeds the
	 * ad library and the last-page-viewed name.
	 */
	private String mSubSection = "";
	/**
	 * Keeps the footer enlargement in onChildScroll to one time per instance.
	 */
	boolean mHeightSet = false;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, "611","0","0","1020", AdType.SPONSOR_AD,"252321", 2,8);
		
		// Without a title there is nothing to query, so the activity finishes before any layout is
		// set.
		mTitle = getIntent().getStringExtra("com.beltenex.baby.EXTRA_BABY_101_TITLE");
		
		if(mTitle == null) {
			finish();
			return;
		}
				
		setContentView(R.layout.baby_info_page);
		
		// The first entry of R.array.baby_101 maps to "care", giving
		// "beltenex.com/app-bby-101care/toc" and "app-bby-101care". Every other title maps to
		// "other".
		if(mTitle.equalsIgnoreCase(getResources().getStringArray(R.array.baby_101)[0])) {
			mPageName = PAGE_NAME_TEMPLATE.replaceAll("%", "care");
			mSuperCenterName = SUPER_CENTER_NAME_TEMPLATE.replaceAll("%", "101care");
		} else {
			mPageName = PAGE_NAME_TEMPLATE.replaceAll("%", "other");
			mSuperCenterName = SUPER_CENTER_NAME_TEMPLATE.replaceAll("%", "101other");
		}
		
		mListView = (HeaderListView) findViewById(R.id.list);
		// This pinned header comes from the page layout and is separate from the headers added to
		// the list below.
		mHeader = findViewById(R.id.header);
		
		((MasterActivity) this.getParent()).hideDropDown();
		((MasterActivity) getParent()).setHeaderText(getResources().getString(R.string.header_baby101));
		
		// List positions: 0 is the search header, 1 is the title header, and sub-category rows
		// start at 2. setSelection(1) in onResume scrolls the search header out of view.
		View searchView = View.inflate(this, R.layout.search_header, null);
		mListView.addHeaderView(searchView, null, true);
		View titleHeader = View.inflate(this, R.layout.baby101_header, null);
		((TextView)titleHeader.findViewById(R.id.title)).setText(mTitle);
		mListView.addHeaderView(titleHeader);
		
		// The footer starts at height 0; onChildScroll grows it to 100 pixels once, when all rows
		// fit on screen.
		mFooterView = new View(this);
		mFooterView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0));
		
		mListView.addFooterView(mFooterView);
		
		// Scroll events are forwarded to onChildScroll, which toggles the pinned header and sizes
		// the footer.
		mListView.setOnScrollListener(new AbsListView.OnScrollListener(){

			@Override
			public void onScrollStateChanged(AbsListView view,
					int scrollState) {
				Log.d(TAG,"sdfd");
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				onChildScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
			
		});
		
		// The section is found from the category title and the sub-section with an empty
		// sub-category name; both are passed to the ad library setup and update.
		String type = LibraryDataManager.getSectionValue(Application.get().getContentDbManager(), mTitle);
		mSubSection = LibraryDataManager.getSubSectionValueByTypeAndCategory(Application.get().getContentDbManager(), mTitle, "");
		initialize101AdLib("1006", AdType.BANNER_AD,"252319", type, mSubSection);
		updateAdLibrary(type, mSubSection, "", "");
		
		// Hides the parent's menu 200 ms later on the UI thread, posted through the list view.
		mListView.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				((MasterActivity) BabySupportActivity.this.getParent()).hideMenu();
			}
		}, 200);
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// Only rows with a non-null name text open articles; that name selects the
				// sub-section used in the prop20 tap value.
				if(view.findViewById(R.id.name) != null && ((TextView)view.findViewById(R.id.name)).getText() !=null){
					
					String type = LibraryDataManager.getSubSectionValueByTypeAndCategory(Application.get().getContentDbManager(), mTitle, ((TextView)view.findViewById(R.id.name)).getText().toString());
					
					// For example, mPageName + "_bby-101-lst2_" + type gives
					// "beltenex.com/app-bby-101care/toc_bby-101-lst2_" + type.
					Application.get().getmBeacon().put("prop20", mPageName + "_bby-101-lst2_" + type);
					
					// The article list receives both the category (as title) and the tapped
					// sub-category (as category).
					Intent intent = new Intent(BabySupportActivity.this, BabyArticleListActivity.class);
					intent.putExtra("com.beltenex.baby.EXTRA_BABY_101_TITLE", mTitle);
					intent.putExtra("com.beltenex.baby.EXTRA_BABY_101_CATEGORY", ((TextView)view.findViewById(R.id.name)).getText().toString());
					startSubordinateActivity(intent);
				}
				
				
			}
			
		});
		
		// The pinned header gets the support icon here, and the category title through the
		// setTitle overload below.
		mHeader.findViewById(R.id.letter_image).setBackgroundResource(R.drawable.icon_support);
		this.setTitle(mTitle);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Rebuilt on every resume from the title extra, so changes in the database show up on
		// return.
		prepareBabyListObject();
		
		firePageView();
		
		
		// As on the category screen, the list and list view must reach the base class before the
		// adapter is created or notified.
		setDataList(mBaby101ListItems);

		setListView(mListView);

		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}

		else {
			mAdapter = new BabyArticleAdapter(this);
			mListView.setAdapter(mAdapter);
			setListAdapter(mAdapter);
		}
		
		
		// Recorded as mPageName + "_bby-101-lst2_" + mSubSection, the same form the click handler
		// uses for prop20.
		Application.get().setLastPageViewed(mPageName + "_bby-101-lst2_" + mSubSection);
		
		// Selects list position 1, the title header, so the list opens with the search header
		// scrolled just above the top.
		mListView.setSelection(1);
		
		// Runs on every resume and pairs with resetTimer in onPause.
		resumeScrollStopTimer();
	}

	@Override
	public void onPause() {
		super.onPause();
		resetTimer();	
	}

	private void firePageView(){
		Hashtable<String,String> prop = new Hashtable<String,String>();
		prop.put("pageName", mPageName);
		// Every page view from this screen carries the category-specific names chosen in onCreate:
		// pageName and prop37.
		prop.put("prop37", mSuperCenterName);
		Tracking.getInstance(this).OmnitureTrackingPage(prop);
	}
	
	private void fireScrollPageView(int pageNumber)
	{
		// A swipe page view first sets prop20 to the page name plus "_pg-n-swipe", then sends the
		// page view with the page number in prop9.
		Application.get().getmBeacon().put("prop20",  mPageName + "_pg-n-swipe");
		Hashtable prop = new Hashtable();
		prop.put("pageName", mPageName);
		prop.put("prop37", mSuperCenterName);
		prop.put("prop9", "" + pageNumber);
		Tracking.getInstance(this).OmnitureTrackingPage(prop);
	}
	
	/** Resume the ListViewScrollDistanceStopTimer when this activity is resumed.  */
	private void resumeScrollStopTimer()
	{
		// The timer is created only on the first resume; later resumes reuse it.
		if(scrollStopTimer == null)
		{
			scrollStopTimer = ListViewScrollDistanceStopTimer.getInstance(mListView, new OnlyFireOnScrollDown(new ListViewScrollDistanceStopTimer.OnDistanceScrolledAfterPause(){

				@Override
				public void onDistanceScrolledAfterPause(int width, int distanceScrolledAfterPause, int amountScrolled) 
				{
					
					// Page number is the distance scrolled after the pause divided by width,
					// rounded down. For example, width 480 and distance 1000 give 1000 / 480.0 =
					// 2.08, which is page 2.
					int pageNumber = (int) Math.floor(distanceScrolledAfterPause / (float)width );
				    fireScrollPageView(pageNumber);
				}
			}));
		}

		// Each resume binds the timer to the current list view and registers it through the base
		// class as the scroll listener before restarting it.
		scrollStopTimer.setListView(mListView);
		this.setListViewScrollListener(scrollStopTimer);
		scrollStopTimer.onResume();
	}
	
	
	/** Reset the ListViewScrollDistanceStopTimer when this activity is going into the background.   */
	private void resetTimer()
	{
		// The timer is null if the activity never reached onResume, so there is nothing to reset.
		if(scrollStopTimer != null)
		     scrollStopTimer.reset();
	}
	
	/**
	 * Overloads rather than overrides Activity.setTitle(CharSequence): a String argument picks
	 * this version, which only writes into the pinned header's title view.
	 */
	public void setTitle(String title){
		((TextView)mHeader.findViewById(R.id.title)).setText(title);
		
	}
	
	/** Prepare the data list to populate inside the {@link com.beltenex.baby.baby101.BabySupportActivity}*/
	private void prepareBabyListObject() {

		// The title is re-read from the intent on each call; a null title leaves both lists
		// untouched.
		String title = getIntent().getStringExtra(
				"com.beltenex.baby.EXTRA_BABY_101_TITLE");
		// If the query returns nothing, the previous list is kept. On the first call
		// mBaby101ListItems then stays null and getCount returns 0.
		if (title != null) {
			List<String> list = LibraryDataManager.getSubCategoriesByCategory(Application.get().getContentDbManager(), title);
			if (list != null && list.size() > 0) {
				mIntentBaby101ListObj = new ArrayList<Object>();
				for (String subCategory : list) {
					// Beans here get only a name and no image; getView hides the image when the
					// bean's resource is 0.
					Baby101ListBean baby101ListBean = new Baby101ListBean();
					baby101ListBean.setBabyTextName(subCategory);
					mIntentBaby101ListObj.add(baby101ListBean);
				}
				Log.d(TAG, mIntentBaby101ListObj.size()+""+mIntentBaby101ListObj);
			}
			if (mIntentBaby101ListObj != null
					&& mIntentBaby101ListObj instanceof ArrayList<?>) {
				mBaby101ListItems = (ArrayList<Object>) mIntentBaby101ListObj
						.clone();
			}
		}
	}

	/**
	 * Adapter for {@link BabySupportActivity}
	 * 
	 */
	public class BabyArticleAdapter extends SponsorAdsBaseAdapter {

		/** The {@link Context}. */
		Context context;

		/**
		 * Creates the adapter with the given {@link Context}.
		 */
		public BabyArticleAdapter(Context context) {
			this.context = context;
		}

		@Override
		public Object getItem(int position) {
			// Returns the entry at this position in the base class's list, or null when no list
			// has been set.
			if (getDataList() != null) {
				return getDataList().get(position);
			}
			return null;
		}

		@Override
		public long getItemId(int position) {

			// Every row reports id 0; the click handler works from the row's name text instead.
			return 0;
		}

		@Override
		public int getCount() {
			// With exactly two rows, a GONE spacer View is appended once and 3 is returned. For
			// example, [A, B] becomes [A, B, spacer], and later calls return 3 through the else
			// branch.
			if (getDataList() != null && getDataList().size() > 0) {
				int count = getDataList().size();
				if (count == 2) {
					View emptyView = new View(context);
					emptyView.setVisibility(View.GONE);
					getDataList().add(emptyView);
					return 3;
				} else {
					return count;
				}
			} else {
				return 0;
			}
		}

		/*
		 * Below method will render the View at run time for each Record.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// The base adapter is asked first; only a null result falls through to inflating a
			// gray row here. No convertView is reused.
			View result = super.getView(position, convertView, parent);
			if (result != null) {
				return result;
			}

			convertView = View.inflate(context,
					R.layout.baby_list_item_gray, null);
			
			ImageView image = (ImageView) convertView. findViewById(R.id.image);

			TextView babyArticleName = (TextView) convertView
					.findViewById(R.id.name);

			if (getDataList() != null
					&& getDataList().get(position) instanceof Baby101ListBean) {
				image.setVisibility(View.VISIBLE);
				babyArticleName.setVisibility(View.VISIBLE);
				convertView.setVisibility(View.VISIBLE);
				if (getDataList().size() > 0) {
					babyArticleName
							.setText(((Baby101ListBean) getDataList().get(
									position)).getBabyTextName());
					int res = ((Baby101ListBean) getDataList().get(
							position)).getBabyImageResource();
					// A zero resource hides the image view; the name row still shows.
					if(res == 0){
						image.setVisibility(View.GONE);
					}
					image.setImageResource(res);
				}
			} else if (getDataList() != null
					&& getDataList().get(position) instanceof View) {
				// The spacer View from getCount renders as a hidden row.
				image.setVisibility(View.GONE);
				babyArticleName.setVisibility(View.GONE);
				convertView.setVisibility(View.GONE);
			} else if (getDataList() != null
					&& getDataList().get(position) instanceof String
					&& getDataList().get(position).toString()
							.equalsIgnoreCase("adLayout")) {
				// A case-insensitive "adLayout" string entry also renders as a hidden row.
				image.setVisibility(View.GONE);
				babyArticleName.setVisibility(View.GONE);
				convertView.setVisibility(View.GONE);
			}
			return convertView;
		}
	}

	public void onSearchClicked(View v) {
		// Clears prop20 before opening search, so no tap value from this list stays in the beacon.
		Application.get().getmBeacon().put("prop20", "");
		startSubordinateActivity(new Intent(this, Baby101SearchActivity.class));
	}
	
	/**
	 * No extra action is needed when ads appear or disappear.
	 */
	@Override
	protected void onAdsVisible() {
		
	}

	@Override
	protected void onAdsGone() {
		
	}

	@Override
	protected void onChildScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
		// The pinned header shows once the first visible position is past 0, meaning the search
		// header has scrolled off. It hides again at position 0. The visibility checks avoid
		// setting the same value repeatedly.
		if(firstVisibleItem > 0 && mHeader.getVisibility() != View.VISIBLE){
			mHeader.setVisibility(View.VISIBLE);
		}
		else if(firstVisibleItem < 1 && mHeader.getVisibility() != View.GONE){
			mHeader.setVisibility(View.GONE);
		}
		
	
		// When the list is at the top and every item fits on screen (first + visible == total),
		// the footer is grown to 100 pixels, only once per instance.
		if(firstVisibleItem == 0 && firstVisibleItem + visibleItemCount == totalItemCount && !mHeightSet){
			mFooterView.getLayoutParams().height = 100;
			mFooterView.requestLayout();
			mHeightSet = true;
			
		}
		
		 
	}
	
}
