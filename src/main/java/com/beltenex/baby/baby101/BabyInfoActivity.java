/*
 * Shows the top-level list of content categories from the content database, one icon per row,
 * under a search header, and sends a tapped category either to a sub-category list or straight to
 * an article list. onResume rebuilds the rows every time and hands them and the list view to the
 * base ad activity. It creates the adapter on the first resume only; later resumes just notify it.
 * The adapter reads rows back through the base class's data list, so rendering and click handling
 * both work on the same Baby101ListBean items. Tap tracking is passed through the application's
 * beacon map under the key prop20.
 */
package com.beltenex.baby.baby101;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import com.beltenex.baby.database.objects.Content;
import com.beltenex.baby.views.HeaderListView;
import com.beltenex.core.Tracking;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class BabyInfoActivity extends BaseAdsActivity {

	/**
	 * Page name sent with every page view from this screen and used as the prefix of the prop20
	 * tap value.
	 */
	public static final String PAGE_NAME = "beltenex.com/app-bby-101/toc";
	private static final String TAG = "BabyInfoActivity";
	/** The {@link ArrayList} items. */
	private ArrayList<Object> mIntentBaby101ListObj;

	/** The {@link BabyInfoAdapter}. */
	private BabyInfoAdapter mBabyInfoAdapter;

	/** The {@link HeaderListView} for the Baby 101 list. */
	private HeaderListView mListView;

	/** The {@link ArrayList} for the Baby 101 list items. */
	private ArrayList<Object> mBaby101ListItems;
	
	/**
	 * Icon per category by position: category i gets IMAGE_IDS[i], so the 26 entries cover at most
	 * 26 categories.
	 */
	private static int[] IMAGE_IDS = { 
		R.drawable.icon_a,
		R.drawable.icon_b,
		R.drawable.icon_c,
		R.drawable.icon_d,
		R.drawable.icon_e,
		R.drawable.icon_f,
		R.drawable.icon_g,
		R.drawable.icon_h,
		R.drawable.icon_i,
		R.drawable.icon_j,
		R.drawable.icon_k,
		R.drawable.icon_l,
		R.drawable.icon_m,
		R.drawable.icon_n,
		R.drawable.icon_o,
		R.drawable.icon_p,
		R.drawable.icon_q,
		R.drawable.icon_r,
		R.drawable.icon_s,
		R.drawable.icon_t,
		R.drawable.icon_u,
		R.drawable.icon_v,
		R.drawable.icon_w,
		R.drawable.icon_x,
		R.drawable.icon_y,
		R.drawable.icon_z
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, "611","0","0","1020", AdType.SPONSOR_AD,"252321", 2,8);
		
		// Initialize 101 advertisement library with page type.
		initialize101AdLib("1006", AdType.BANNER_AD,"252319", "0", "0");

		setContentView(R.layout.baby_101);
		mListView = (HeaderListView) findViewById(R.id.list);
		View searchView = View.inflate(this, R.layout.search_header, null);
		
		// The search header is added with null data, so getItemAtPosition yields null for it and
		// the type check in the click handler ignores taps on it.
		mListView.addHeaderView(searchView, null, true);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Taps on the search header, on the hidden spacer View that getCount may append,
				// or on any other non-bean row stop here.
				if (!(parent.getItemAtPosition(position) instanceof Baby101ListBean)) {
					return;
				}
				
				if (parent.getItemAtPosition(position) instanceof Baby101ListBean) {
					Baby101ListBean baby101ListBean = (Baby101ListBean) parent.getItemAtPosition(position);
					
					// The section value is looked up by the category's display name and used only
					// to build the prop20 tap value.
					String type = LibraryDataManager.getSectionValue(Application.get().getContentDbManager(), baby101ListBean.getBabyTextName());
					// Records the tapped section before leaving, e.g.
					// "beltenex.com/app-bby-101/toc_bby-101-lst1_" + type; onResume sets it back to
					// PAGE_NAME.
					Application.get().getmBeacon().put("prop20", PAGE_NAME + "_bby-101-lst1_" + type);
					
					// Categories whose Content record has a sub-category open the sub-category
					// list with the name as the title extra; all others open the article list
					// directly with the name as the category extra.
					if(hasSubCategory(baby101ListBean.getBabyTextName())) {
						Intent intent = new Intent(BabyInfoActivity.this, BabySupportActivity.class);
						intent.putExtra("com.beltenex.baby.EXTRA_BABY_101_TITLE", baby101ListBean.getBabyTextName());
						startSubordinateActivity(intent);
					} else {
						Intent intent = new Intent(BabyInfoActivity.this, BabyArticleListActivity.class);
						// The name is read from the row view rather than the bean; getView filled
						// that view from the same bean, so both hold the same text.
						TextView textView = ((TextView)view.findViewById(R.id.name));
						String textViewValue = textView.getText().toString();
						intent.putExtra("com.beltenex.baby.EXTRA_BABY_101_CATEGORY", textViewValue);
						startSubordinateActivity(intent);
					}
				}// End of if condition.
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilt on every resume, so content database changes show up when the user comes back to
		// this screen.
		prepareBabyListObject();
		firePageView();

		Application.get().getmBeacon().put("prop20", PAGE_NAME);

		// The camera, drop-down and menu controls are shown only when this activity is hosted
		// inside a MasterActivity; otherwise the step is skipped.
		if (getParent() instanceof MasterActivity) {
			((MasterActivity) getParent()).showCamera();
			((MasterActivity) getParent()).showDropDown();
			((MasterActivity) getParent()).showMenu(R.id.menu);
		}

		// Order matters: the base class must hold the new list and the list view before the
		// adapter is created or notified, because the adapter reads every row through getDataList.
		setDataList(mBaby101ListItems);

		setListView(mListView);

		// The adapter is created once per instance; on later resumes notifyDataSetChanged makes it
		// re-read the list set just above.
		if (mBabyInfoAdapter != null) {
			mBabyInfoAdapter.notifyDataSetChanged();
		}

		else {
			mBabyInfoAdapter = new BabyInfoAdapter(this);
			mListView.setAdapter(mBabyInfoAdapter);
			setListAdapter(mBabyInfoAdapter);
		}
		
	}

	 

	/**
	 * Fires the Omniture page view.
	 */
	private void firePageView() {
		// Hashtable rejects null values; PAGE_NAME is a non-null constant, so this put cannot
		// throw.
		Hashtable<String, String> propertyMap = new Hashtable<String, String>();
		propertyMap.put("pageName", PAGE_NAME);
		Tracking.getInstance(this).OmnitureTrackingPage(propertyMap);
	}

	/**
	 * Prepare the data to populate inside the {@link BabyInfoActivity}
	 */
	private void prepareBabyListObject() {

		// A fresh list is built on each call; a null or empty category list leaves it empty, and
		// getCount then returns 0.
		mIntentBaby101ListObj = new ArrayList<Object>();
		List<String> list = LibraryDataManager.getContentCategories(Application.get().getContentDbManager());
		if (list != null && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				Baby101ListBean baby101ListBean = new Baby101ListBean();
				baby101ListBean.setBabyTextName(list.get(i));
				baby101ListBean.setBabyImageName(IMAGE_IDS[i]);
				mIntentBaby101ListObj.add(baby101ListBean);
			}
		}

		if (mIntentBaby101ListObj != null
				&& mIntentBaby101ListObj instanceof ArrayList<?>) {
			// Shallow copy, so getCount appending a spacer View changes mBaby101ListItems but not
			// mIntentBaby101ListObj.
			mBaby101ListItems = (ArrayList<Object>) mIntentBaby101ListObj
					.clone();
		}
	}

	/**
	 * Adapter for {@link BabyInfoActivity}
	 * 
	 */
	public class BabyInfoAdapter extends SponsorAdsBaseAdapter {

		/** The {@link Context}. */
		private Context context;

		/**
		 * Creates the adapter with the given {@link Context}.
		 */
		public BabyInfoAdapter(Context context) {

			this.context = context;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.widget.BaseAdapter#getItem(int)
		 */
		@Override
		public Object getItem(int position) {
			// Returns the entry at this position in the base class's list, or null when no list
			// has been set.
			if (getDataList() != null) {
				return getDataList().get(position);
			}
			return null;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.widget.BaseAdapter#getItemId(int)
		 */
		@Override
		public long getItemId(int position) {

			// Every row reports id 0, so the id passed to onItemClick carries nothing; the click
			// handler works from the position instead.
			return 0;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.widget.BaseAdapter#getCount()
		 */
		@Override
		public int getCount() {
			// Special case for exactly two items: a GONE View is appended to the list and 3 is
			// returned. The list then has three entries, so later calls take the else branch. For
			// example, [A, B] becomes [A, B, spacer], and getView renders row 2 hidden.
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
		 * (non-Javadoc)
		 * 
		 * @see android.widget.BaseAdapter#getView(int, android.view.View,
		 * android.view.ViewGroup) Below method will render the View at run time
		 * for each Record.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// The base adapter is asked first; any non-null view it returns is used unchanged, and
			// only null falls through to building this class's own row.
			View result = super.getView(position, convertView, parent);
			if (result != null) {
				return result;
			}

			// A new row is inflated on every call; convertView is not reused.
			convertView = View.inflate(context, R.layout.baby101_list_item,
					null);

			ImageView letterImage = (ImageView) convertView
					.findViewById(R.id.letter_image);

			TextView txtBaby101Name = (TextView) convertView
					.findViewById(R.id.name);

			// Category beans get a visible icon and name; the other entries handled below render
			// hidden.
			if (getDataList() != null
					&& getDataList().get(position) instanceof Baby101ListBean) {
				letterImage.setVisibility(View.VISIBLE);
				txtBaby101Name.setVisibility(View.VISIBLE);
				convertView.setVisibility(View.VISIBLE);
				if (getDataList() != null && getDataList().size() > 0) {
					txtBaby101Name
							.setText(((Baby101ListBean) getDataList().get(
									position)).getBabyTextName());
					letterImage.setImageResource(((Baby101ListBean) getDataList()
							.get(position)).getBabyImageResource());
				}

			} else if (getDataList() != null
					&& getDataList().get(position) instanceof View) {
				// The spacer View appended by getCount lands here and is shown as a hidden row.
				letterImage.setVisibility(View.GONE);
				txtBaby101Name.setVisibility(View.GONE);
				convertView.setVisibility(View.GONE);
			} else if (getDataList() != null
					&& getDataList().get(position) instanceof String
					&& getDataList().get(position).toString()
							.equalsIgnoreCase("adLayout")) {
				// A string entry equal to "adLayout", compared case-insensitively, also renders as
				// a hidden row.
				letterImage.setVisibility(View.GONE);
				txtBaby101Name.setVisibility(View.GONE);
				convertView.setVisibility(View.GONE);
			}

			// Entries that match none of the three cases come back as an inflated row with no name
			// or icon set.
			return convertView;
		}

	}

	/**
	 * True only when the Content found for this category name has a sub-category that is both
	 * non-null and non-empty.
	 */
	private boolean hasSubCategory(String contentType) {
		Content c = LibraryDataManager.findOneByType(Application.get().getContentDbManager(), contentType);
		if(c.getSubcategory() != null && !c.getSubcategory().equalsIgnoreCase("")) {
			return true;
		}
		return false;
	}
	
	public void onSearchClicked(View v) {
		// Clears prop20 before opening search, so no tap value from this list stays in the beacon.
		Application.get().getmBeacon().put("prop20", "");
		startSubordinateActivity(new Intent(this, Baby101SearchActivity.class));
	}

	/**
	 * No extra action is needed here when ads appear or disappear, or when the list scrolls.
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

	}
	
}
