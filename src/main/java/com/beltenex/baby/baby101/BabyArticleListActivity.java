/*
 * Shows one baby-info category's content items from the content database as a list, with a search
 * row, a title row and a sticky header, and opens the chosen item. onCreate builds the list chrome
 * and resolves the ad section and subsection from the category, optionally under a broad topic.
 * onResume reloads the items, hands them to the base class's data list, creates or refreshes the
 * adapter, fires page tracking and restarts a scroll-distance timer. Tapping an article first
 * tries to download and parse its XML for the native article screen; any other item, or a failed
 * download, opens the remote article screen. The static page and center names written by
 * fireMetrics are read by the click beacon and by the scroll timer's callback.
 */
package com.beltenex.baby.baby101;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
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
import com.beltenex.baby.native_article.ArticleActivity;
import com.beltenex.baby.native_article.ArticleParser;
import com.beltenex.baby.native_article.DownloadParseXmlWithSax;
import com.beltenex.baby.utils.ListViewScrollDistanceStopTimer;
import com.beltenex.baby.utils.OnlyFireOnScrollDown;
import com.beltenex.baby.utils.Trace;
import com.beltenex.baby.views.HeaderListView;
import com.beltenex.core.Tracking;

import java.util.ArrayList;
import java.util.Hashtable;

public class BabyArticleListActivity extends BaseAdsActivity {

	private String mSpecificCategory;
	private String mBroadTopic;
	private String subSection = "0";
	private String sectionValue = "0";
	/**
	 * Static, so it keeps its value across instances; the click beacon uses this default until
	 * fireMetrics replaces it.
	 */
	private static String mPageName = "beltenex.com/app-bby-101%/toc";
	private static String healthCenterName;
	private static String superCenterName;
	private ArrayList<Content> mIntentBaby101ListObj;
	private final String TAG = null;
	private ArrayList<Object> mBaby101ListItems;
	private HeaderListView mListView;
	private BabyArticleAdapter mAdapter;
	private View mHeader;
	private ListViewScrollDistanceStopTimer scrollStopTimer;
	private View mHeaderView;
	private View mFooterView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, "611", "0", "0", "1020",
				AdType.SPONSOR_AD, "252321", 2, 8);
		mBroadTopic = getIntent().getStringExtra(
				"com.beltenex.baby.EXTRA_BABY_101_TITLE");
		mSpecificCategory = getIntent().getStringExtra(
				"com.beltenex.baby.EXTRA_BABY_101_CATEGORY");

		setContentView(R.layout.baby_info_page);
		mListView = (HeaderListView) findViewById(R.id.list);
		mHeader = findViewById(R.id.header);

		View searchHeader = View.inflate(this, R.layout.search_header, null);

		mListView.addHeaderView(searchHeader, null, true);
		mHeaderView = View.inflate(this, R.layout.baby101_header, null);
		TextView nameView = (TextView) mHeaderView.findViewById(R.id.title);
		nameView.setText(mSpecificCategory);
		mListView.addHeaderView(mHeaderView);
		mFooterView = new View(this);
		mFooterView.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, 0));
		mListView.addFooterView(mFooterView);

		// With no broad topic, the category alone gives the section. Otherwise the broad topic
		// gives the section and the category narrows the subsection.
		if (mBroadTopic == null) {
			sectionValue = LibraryDataManager.getSectionValue(Application.get()
					.getContentDbManager(), mSpecificCategory);
			subSection = LibraryDataManager
					.getSubSectionForCategory(Application.get()
							.getContentDbManager(), mSpecificCategory, null);
		} else {
			subSection = LibraryDataManager
					.getSubSectionForCategory(Application.get()
							.getContentDbManager(), mBroadTopic,
							mSpecificCategory);
			sectionValue = LibraryDataManager.getSectionValue(Application.get()
					.getContentDbManager(), mBroadTopic);
		}

		// Runs after the branch above because both ad calls need the resolved section and
		// subsection values.
		initialize101AdLib("1006", AdType.BANNER_AD, "252319", sectionValue,
				subSection);

		updateAdLibrary(sectionValue, subSection, "", "");

		mListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> adapterView,
							View view, int position, long id) {
						try {
							// Header, footer, placeholder and ad rows are not Content, so only
							// real items react to a tap.
							if (adapterView.getItemAtPosition(position) instanceof Content) {
								Content content = (Content) adapterView
										.getItemAtPosition(position);

								// Records the list page name, a fixed list suffix and the item's
								// metrics id in the beacon before navigating.
								Application
										.get()
										.getmBeacon()
										.put(
												"prop20",
												mPageName
														+ "_bby-101-lst3"
														+ "_"
														+ content
																.getMetricsId());
								final ContentTypeResolver.ContentType contentType = ContentTypeResolver
										.getContentType(content);
								// Only ARTICLE tries the native load. Every other content type
								// goes straight to the remote screen.
								switch (contentType) {
								case ARTICLE:
									attemptArticleLoad(content);
									break;

								default:
									remoteArticle(content);

								}

							}
						} catch (Exception e) {
							// Hides any progress dialog that attemptArticleLoad may already have
							// shown, so a failure does not leave it on screen.
							e.printStackTrace();
							Application.get().hideProgress();
						}
					}
				});

		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int i) {
			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				onChildScroll(absListView, firstVisibleItem, visibleItemCount,
						totalItemCount);
			}
		});

		mHeader.findViewById(R.id.letter_image).setBackgroundResource(
				R.drawable.icon_support);
		setTitle(mSpecificCategory);
		// Posted so it runs after the first layout. Position 1 is the title row, so the search row
		// at index 0 starts scrolled off.
		mListView.post(new Runnable() {
			@Override
			public void run() {
				mListView.setSelection(1);
			}
		});
	}

	/**
	 * Opens the remote article screen with the item's URLs, title, dctmid and xpg, plus this
	 * list's ad section and subsection.
	 */
	private void remoteArticle(Content content) {
		final Intent goToRemoteArticle = new Intent(BabyArticleListActivity.this,
				BabyRemoteArticleActivity.class)
				.putExtra(
						"com.beltenex.baby.EXTRA_BABY_ARTICLE_URL",
						content.getContentUrl())
				.putExtra("com.beltenex.baby.EXTRA_BABY_101_TITLE",
						content.getTitle())
				.
				// remoteURL
						putExtra(
								"com.beltenex.baby.EXTRA_BABY_REMOTE_URL",
								content.getRemoteUrl())
				.
				// article doctm id
						putExtra(
								"com.beltenex.baby.EXTRA_BABY_ARTICLE_DCTMID",
								content.getDctmid())
				.putExtra("com.beltenex.baby.baby101.AD_SECTION",
						sectionValue)
				.putExtra("com.beltenex.baby.baby101.AD_SUBSECTION",
						subSection)
				// xpg value
				.
				putExtra(
						"com.beltenex.baby101.webview.EXTRA_GO_XPG_VALUE",
						content.getXpg());

		startSubordinateActivity(goToRemoteArticle);
	}

	/**
	 * Shows a progress dialog, then downloads and parses the article XML in the background. On
	 * success it opens ArticleActivity with the same extras as remoteArticle plus the raw data; on
	 * failure it hides the progress and falls back to remoteArticle.
	 */
	private void attemptArticleLoad(final Content c) {
		Application.get().showProgress(BabyArticleListActivity.this, null,
				"Loading...");

		final ArticleParser articleParser = new ArticleParser(
				BabyArticleListActivity.this);
		final DownloadParseXmlWithSax downloadAndParseXmlWithSax = new DownloadParseXmlWithSax(
				articleParser,
				new DownloadParseXmlWithSax.DownloadAndParseResults() {
					@Override
					public void onSuccess(String rawData) {
						Intent goToArticle = new Intent(
								BabyArticleListActivity.this,
								ArticleActivity.class);
						startSubordinateActivity(goToArticle
								.putExtra(
										"com.beltenex.baby.EXTRA_BABY_ARTICLE_URL",
										c.getContentUrl())
								.putExtra(
										"com.beltenex.baby.EXTRA_BABY_101_TITLE",
										c.getTitle())
								.
								// remoteURL
										putExtra(
												"com.beltenex.baby.EXTRA_BABY_REMOTE_URL",
												c.getRemoteUrl())
								.
								// article doctm id
										putExtra(
												"com.beltenex.baby.EXTRA_BABY_ARTICLE_DCTMID",
												c.getDctmid())
								.putExtra(
										"com.beltenex.baby.baby101.AD_SECTION",
										sectionValue)
								.putExtra(
										"com.beltenex.baby.baby101.AD_SUBSECTION",
										subSection)
								// xpg value
								.
								putExtra(
										"com.beltenex.baby101.webview.EXTRA_GO_XPG_VALUE",
										c.getXpg())
								.putExtra(
										"extra_article_raw_data",
										rawData));
					}

					@Override
					public void onFailure(DownloadParseXmlWithSax.Failure failure) {
						Application.get().hideProgress();
						remoteArticle(c);
					}
				});
		// The thread-pool executor lets this download run alongside other AsyncTasks instead of
		// queuing behind them. The URL is built from the item's dctmid.
		downloadAndParseXmlWithSax.executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR,
				DownloadParseXmlWithSax.getUrl(c.getDctmid()));
	}

	@Override
	public void onResume() {
		super.onResume();
		// Items are reloaded on every resume, so returning shows the current database rows. This
		// must run before setDataList, which hands the new list to the base class.
		prepareBabyListObject();
		((MasterActivity) getParent()).hideMenu();
		((MasterActivity) getParent()).hideDropDown();
		((MasterActivity) getParent())
				.setHeaderText(getResources().getString(R.string.header_baby101));
		fireMetrics();
		((MasterActivity) getParent()).showCamera();

		setDataList(mBaby101ListItems);

		setPreLoad(true);
		setListView(mListView);

		// The adapter is created once. Later resumes only notify it, because it reads the base
		// class's data list replaced above.
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		} else {
			mAdapter = new BabyArticleAdapter(this);
			mListView.setAdapter(mAdapter);
			setListAdapter(mAdapter);
		}

		// Scrolls the search row off again and shows the sticky header, matching the state
		// onChildScroll keeps for a first visible item above 0.
		mListView.setSelection(1);
		mHeader.setVisibility(View.VISIBLE);
		resumeScrollStopTimer();
	}

	@Override
	public void onPause() {
		super.onPause();
		resetTimer();
	}

	/**
	 * Picks the tracked content by subcategory or by category, judged by hasOrIsSubCategory, using
	 * the text of the first R.id.title view found in the activity.
	 */
	private void fireMetrics() {
		Content pageToTrack;
		if (hasOrIsSubCategory(((TextView) findViewById(R.id.title)).getText()
				.toString())) {
			pageToTrack = LibraryDataManager.getContentBySubCategory(Application.get().getContentDbManager(), 
					((TextView) findViewById(R.id.title)).getText().toString());
		} else {
			pageToTrack = LibraryDataManager.getContentByCategory(Application.get().getContentDbManager(), 
					((TextView) findViewById(R.id.title)).getText().toString());
		}

		if (pageToTrack != null) {
			mPageName = pageToTrack.getMetricsPageName();
			// Replaces the last path segment with "toc": "a/b/page" becomes "a/b/toc". With no
			// "/", lastIndexOf gives -1, substring(0, 0) is empty and the result is just "toc".
			mPageName = mPageName.substring(0,
					mPageName.lastIndexOf("/") + 1) + "toc";
			superCenterName = pageToTrack.getMetricsSuperCenterName();
			healthCenterName = pageToTrack.getMetricsHealthCenterName();

			Hashtable<String, String> hashedVar = new Hashtable<String, String>();
			hashedVar.put("pageName", mPageName);
			hashedVar.put("prop37", superCenterName);

			// prop38 is sent only when the health center name is non-empty.
			if (!healthCenterName.equalsIgnoreCase("")) {
				hashedVar.put("prop38", healthCenterName);

			}
			Tracking.getInstance(this).OmnitureTrackingPage(hashedVar);

		}
	}

	private void resetTimer() {
		if (scrollStopTimer != null) {
			scrollStopTimer.reset();
		}
	}

	private void resumeScrollStopTimer() {
		// The timer is built once per activity and reused on later resumes. OnlyFireOnScrollDown
		// wraps the callback so it reacts only to downward scrolls.
		if (scrollStopTimer == null) {
			scrollStopTimer = ListViewScrollDistanceStopTimer.getInstance(
					mListView,
					new OnlyFireOnScrollDown(
							new ListViewScrollDistanceStopTimer.OnDistanceScrolledAfterPause() {

								@Override
								public void onDistanceScrolledAfterPause(
										int itemHeight, int currentPosition,
										int numItems) {
									// Counts whole rows scrolled: position 450 with item height
									// 100 gives floor(4.5) = 4. A zero height gives an infinite
									// float, which the int cast turns into Integer.MAX_VALUE.
									final int swipe = (int) Math
											.floor((float) currentPosition
													/ (float) itemHeight);

									Application.get().getmBeacon()
											.put("prop20", Application.get().getLastPageViewed() + "_pg-n-swipe");

									Hashtable<String, String> hashedVar = new Hashtable<String, String>();
									hashedVar.put("pageName", mPageName);
									// The statics are still null if fireMetrics found no content,
									// so each is checked before use.
									if (superCenterName != null) {
										hashedVar.put("prop37", superCenterName);
									}
									hashedVar.put("prop9", "" + (swipe));

									if (healthCenterName != null
											&& !healthCenterName
											.equalsIgnoreCase("")) {
										hashedVar
												.put("prop38", healthCenterName);

									}

									Tracking.getInstance(
											BabyArticleListActivity.this)
											.OmnitureTrackingPage(hashedVar);

								}
							}));
		}

		// Re-attaches the list view and the listener on every resume, because onPause resets the
		// timer.
		scrollStopTimer.setListView(mListView);
		setListViewScrollListener(scrollStopTimer);
		scrollStopTimer.onResume();
	}

	private void prepareBabyListObject() {

		if (mBroadTopic == null) {
			mIntentBaby101ListObj = LibraryDataManager.getContentForCategory(Application.get().getContentDbManager(), 
					mSpecificCategory, null);
		} else {
			mIntentBaby101ListObj = LibraryDataManager.getContentForCategory(Application.get().getContentDbManager(), 
					mBroadTopic, mSpecificCategory);
		}
		// A new list is built each time, from each item's clone(). An item whose clone throws
		// CloneNotSupportedException is silently left out.
		mBaby101ListItems = new ArrayList<Object>();
		for (Content c : mIntentBaby101ListObj) {
			try {
				mBaby101ListItems.add(c.clone());
			} catch (CloneNotSupportedException ex) {

			}

		}

	}

	/**
	 * Returns true when no content matches the name or the match has a non-empty subcategory. It
	 * returns false only for a match whose subcategory is null or empty.
	 */
	private boolean hasOrIsSubCategory(String name) {

		final Content content = LibraryDataManager.findOneByType(
				Application.get().getContentDbManager(), name);
		if (content == null) {
			return true;
		}
		if (content.getSubcategory() != null
				&& !content.getSubcategory().equalsIgnoreCase("")) {

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Writes to the sticky header's title, not to the title row inside the list.
	 */
	public void setTitle(String text) {
		((TextView) mHeader.findViewById(R.id.title)).setText(text);
	}

	public void onSearchClicked(View view) {
		// Clears prop20 so the search screen does not inherit a previous item's beacon value.
		Application.get().getmBeacon().put("prop20", "");
		startSubordinateActivity(new Intent(this, Baby101SearchActivity.class));
	}

	@Override
	protected void onChildScroll(AbsListView absListView,
			int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Shows the sticky header once the search row (item 0) has scrolled off, and hides it
		// while that row is at the top.
		if (firstVisibleItem > 0 && mHeader.getVisibility() != View.VISIBLE) {
			mHeader.setVisibility(View.VISIBLE);
		} else if (firstVisibleItem < 1 && mHeader.getVisibility() != View.GONE) {
			mHeader.setVisibility(View.GONE);
		}

		// When every row fits on screen with the top showing, the footer grows once to 100 pixels,
		// adding height below the last row. mHeightSet keeps this to once per activity.
		if (firstVisibleItem == 0
				&& firstVisibleItem + visibleItemCount == totalItemCount
				&& !mHeightSet) {
			ViewGroup.LayoutParams layoutParams = mFooterView.getLayoutParams();
			layoutParams.height = 100;
			mFooterView.setLayoutParams(layoutParams);
			mHeightSet = true;
		}

	}

	boolean mHeightSet = false;

	@Override
	protected void onAdsGone() {

	}

	@Override
	protected void onAdsVisible() {

	}

	/**
	 * Rows come from the base class's data list. super.getView is asked first and claims ad rows
	 * by returning a non-null view.
	 */
	public class BabyArticleAdapter extends SponsorAdsBaseAdapter {

		Context context;

		public BabyArticleAdapter(Context context) {
			this.context = context;
		}

		@Override
		public Object getItem(int index) {
			// Returns null while no data list has been set.
			if (getDataList() != null)
				return getDataList().get(index);
			else {
				return null;
			}
		}

		@Override
		public long getItemId(int index) {
			return 0;
		}

		@Override
		public int getCount() {

			if (getDataList() != null && getDataList().size() > 0) {
				// With exactly two items, a hidden View is appended to the data list itself,
				// giving a count of 3. Later calls then see size 3, so the placeholder is added
				// only once per list.
				if (getDataList().size() == 2) {
					// just add a view
					View view = new View(context);
					view.setVisibility(View.GONE);
					getDataList().add(view);
					return 3;
				}
				return getDataList().size();
			}
			return 0;
		}

		@Override
		public View getView(int index, View convertView, ViewGroup parent) {
			int position = index;

			// A non-null view from the base adapter means that row is handled there and is
			// returned unchanged.
			View view = super.getView(index, convertView, parent);
			if (view != null) {
				return view;
			}

			if (getDataList() != null && getDataList().size() > 0
					&& getDataList().get(index) instanceof Content) {
				convertView = View.inflate(context,
						R.layout.baby_list_item_gray, null);
				ImageView iconView = (ImageView) convertView
						.findViewById(R.id.image);
				TextView nameView = (TextView) convertView
						.findViewById(R.id.name);

				// The tag is -1 while the row is being bound and becomes the row's index once
				// binding finishes.
				convertView.setTag(Integer.valueOf(-1));

				Trace.d(TAG, "getView():position:" + position + ":value:"
						+ getDataList().get(index));

				iconView.setVisibility(View.VISIBLE);

				Content content = (Content) getItem(index);
				if (content != null) {
					nameView.setText(content.getTitle());
				}

				nameView.setTypeface(Typeface.DEFAULT);

				final ContentTypeResolver.ContentType contentType = ContentTypeResolver
						.getContentType(content);
				// VIDEO, SLIDESHOW and TIPS get their own icons. ARTICLE and any other type use
				// the article icon.
				switch (contentType) {
				case VIDEO:
					iconView.setBackgroundResource(R.drawable.icon_video);
					break;
				case SLIDESHOW:
					iconView.setBackgroundResource(R.drawable.icon_photo);
					break;
				case TIPS:
					iconView.setBackgroundResource(R.drawable.icon_tips);
					break;
				default:
					iconView.setBackgroundResource(R.drawable.icon_article);
					break;
				}

				iconView.setVisibility(View.VISIBLE);
				nameView.setVisibility(View.VISIBLE);
				convertView.setVisibility(View.VISIBLE);
				convertView.setTag(Integer.valueOf(index));
			} else if (getDataList() != null
					&& getDataList().get(index) instanceof View) {
				view = View.inflate(context, R.layout.empty_layout, null);
				return view;

			} else if (getDataList() != null
					&& getDataList().get(index) instanceof String
					&& getDataList().get(index).toString()
							.equalsIgnoreCase("adLayout")) {

				view = View.inflate(context, R.layout.empty_layout, null);
				return view;

			}
			// For a Content row this is the newly inflated view. For anything else it is the
			// convertView passed in.
			return convertView;
		}
	}
}
