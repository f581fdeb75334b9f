/*
 * Search screen for Baby 101 content that runs inside a parent MasterActivity, hiding its header,
 * menu and dropdown on resume and showing the header again on pause. Every non-blank query change
 * or submit stores the query and starts a SearchTask on the adapter. Rows are drawn from the
 * adapter's list, while taps read the static contentList, which refreshList keeps pointed at that
 * same list. A tap opens one of three article screens with metrics extras. Keyboard visibility
 * drives pause and resume ad calls, and a scroll-distance timer reports the number of pages
 * scrolled downward.
 */
package com.beltenex.baby.baby101;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.beltenex.baby.Application;
import com.beltenex.baby.BaseAdsActivity;
import com.beltenex.baby.MasterActivity;
import com.beltenex.baby.R;
import com.beltenex.baby.ads.AdType;
import com.beltenex.baby.database.objects.Content;
import com.beltenex.baby.native_article.ArticleActivity;
import com.beltenex.baby.search.SearchTask;
import com.beltenex.baby.utils.ListViewScrollDistanceStopTimer;
import com.beltenex.baby.utils.OnlyFireOnScrollDown;
import com.beltenex.baby.views.HeaderListView;
import com.beltenex.core.Tracking;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class Baby101SearchActivity extends BaseAdsActivity {
    private HeaderListView mListView;
    private BabyArticleAdapter mAdapter;
    private SearchView mSearchView;
    /**
     * Sent as pageName, with mSuperCenterName as prop37, to page tracking on each resume.
     */
    private final String mPageName = "beltenex.com/app-bby/search-results";
    private final String mSuperCenterName = "app-bby-search";
    private ListViewScrollDistanceStopTimer scrollStopTimer;
    /**
     * Last measured gap, in pixels, between the root view's height and the bottom of the visible
     * window frame; 0 means no keyboard was detected.
     */
    private int mPreviousKeyPadHeight=0;
    /**
     * Last query passed to performSearch, reused in the prop10 and prop21 extras of a tapped
     * result.
     */
    private String mQuery = "";
    /**
     * Static, so it is shared by every instance; it is set only through setContentList and read by
     * position on item clicks.
     */
    private static List<Content> contentList;

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState, "620", "0", "0", "1006", AdType.BANNER_AD, "252319", 0, 0);
        setContentView(R.layout.search);
        mSearchView = (SearchView) findViewById(R.id.search_view);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        mSearchView.setQueryHint(getString(R.string.search_baby_101));
        mSearchView.setIconified(false);
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Blank or whitespace-only queries start no search, but a submit still clears
                // focus and calls requestAnAd.
                if(query != null && !query.trim().equalsIgnoreCase("")) {
                    performSearch(query);
                }
                mSearchView.clearFocus();
                requestAnAd();
                // Returning true marks the submit as handled, so SearchView does not launch its
                // own search intent.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Searches on every non-blank keystroke; earlier SearchTasks are not cancelled
                // here.
                if(query != null && !query.trim().equalsIgnoreCase("")) {
                    performSearch(query);
                }

                mSearchView.setIconified(false);
                // Returning false leaves SearchView's default handling of text changes, such as
                // showing suggestions, in place.
                return false;
            }

        });

        mSearchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if(hasFocus) {
                    // Focusing the search field posts a pause ad call, in step with the keyboard
                    // check set up below.
                    postOnPauseAdCall();
                }

            }

        });

        mListView = (HeaderListView) findViewById(R.id.list);

        View rootContainer = findViewById(R.id.bottom_search_area);

        // The listener fires on layouts of the search view but measures rootContainer, whose
        // visible frame shrinks when the keyboard opens.
        mSearchView.getViewTreeObserver().addOnGlobalLayoutListener(fireAdOnKeyboardNotVisible(rootContainer));

        mAdapter = new BabyArticleAdapter(this, new ArrayList<Content>());
        mAdapter.registerDataSetObserver(new DataSetObserver() {

            // Each data change scrolls the list back to the first row so new results start at the
            // top.
            @Override
            public void onChanged() {
                mListView.invalidate();
                mListView.setSelection(0);
            }
        });
        mListView.setAdapter(mAdapter);
        mListView.setEmptyView(findViewById(R.id.empty));
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent;
                // Relies on contentList holding the same items in the same order as the adapter,
                // which refreshList ensures by setting both from one list.
                String contentUrl = contentList.get(position).getContentUrl();
                // A URL containing "http" goes to ArticleActivity when it resolves as ARTICLE, and
                // otherwise to BabyRemoteArticleActivity. A null URL, or one without "http", goes
                // to BabyArticleActivity.
                if (contentUrl!=null && contentUrl.contains("http") ) {
                    if (ContentTypeResolver.getContentType(contentList.get(position)).equals(ContentTypeResolver.ContentType.ARTICLE)) {
                        intent = new Intent(Baby101SearchActivity.this, ArticleActivity.class);

                    } else {
                        intent = new Intent(Baby101SearchActivity.this, BabyRemoteArticleActivity.class);
                    }
                } else {
                    intent = new Intent(Baby101SearchActivity.this, BabyArticleActivity.class);
                }
                intent.putExtra("com.beltenex.baby.EXTRA_BABY_101_TITLE",contentList.get(position).getTitle());
                intent.putExtra("com.beltenex.baby.EXTRA_BABY_ARTICLE_URL",contentList.get(position).getContentUrl());
                intent.putExtra("com.beltenex.baby.EXTRA_BABY_ARTICLE_DCTMID",contentList.get(position).getDctmid());
                intent.putExtra("com.beltenex.baby.EXTRA_BABY_REMOTE_URL",contentList.get(position).getRemoteUrl());
                intent.putExtra("prop4", contentList.get(position).getXpg());
                intent.putExtra("pageName", contentList.get(position).getMetricsPageName());
                intent.putExtra("prop10","app-bby-"+mQuery);
                intent.putExtra("prop11","app_search");
                // Uses the list's row count; for example, 12 rows gives "app-bby-12".
                intent.putExtra("prop12","app-bby-"+mListView.getCount());
                intent.putExtra("prop21","app-bby-"+mQuery);
                intent.putExtra("com.beltenex.baby.baby101.AD_SECTION",contentList.get(position).getSection());
                intent.putExtra("com.beltenex.baby.baby101.AD_SUBSECTION",contentList.get(position).getSubsection());
                intent.putExtra("com.beltenex.baby101.webview.EXTRA_GO_XPG_VALUE",contentList.get(position).getXpg());
                try
                {
                    // The second "/" segment of the page name, e.g. "beltenex.com/app-bby/x" gives
                    // "app-bby". A null name or a missing segment throws, which is caught, and the
                    // extra is left out.
                    intent.putExtra("prop37",contentList.get(position).getMetricsPageName().split("/")[1]);
                }
                catch(Exception e){e.printStackTrace();}
                // prop6 is added only when the content class is non-empty.
                if (!contentList.get(position).getMetricsContentClass().equalsIgnoreCase("")){
                	intent.putExtra("prop6", contentList.get(position).getMetricsContentClass());
                }
                // record the tapped list item as prop20
                Application.get().getmBeacon().put("prop20", "beltenex.com/app-bby/search-results_bby-srch-lst_"+contentList.get(position).getMetricsId());
                startSubordinateActivity(intent);
            }

        });




    }


    @Override
    protected void onAdsGone() {

    }

    @Override
    protected void onAdsVisible() {

    }

    @Override
    public void onResume() {
        doNotRequestAd();
        // The pin flag is set visible while the base class resumes, then hidden again once it
        // returns.
        super.onResume();
        requestAnAd();
        ((MasterActivity) getParent()).hideHeader();
        ((MasterActivity) getParent()).setHeaderTextOnly(getResources().getString(R.string.header_baby101));
        ((MasterActivity) getParent()).hideMenu();
        ((MasterActivity) getParent()).hideDropDown();
        ((MasterActivity) getParent()).hideRightSide();
        final Hashtable<String, String> info = new Hashtable<String, String>();
        info.put("pageName", mPageName);
        info.put("prop37",mSuperCenterName);
        Tracking.getInstance(Baby101SearchActivity.this).OmnitureTrackingPage(info);
        // On API levels above 10 the search field takes focus on resume; on older ones focus is
        // cleared instead.
        if (Build.VERSION.SDK_INT > 10) {
            mSearchView.requestFocus();
        } else {
            mSearchView.clearFocus();
        }

        resumeScrollStopTimer();
    }

    @Override
    protected void onChildScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onPause() {
        super.onPause();
        ((MasterActivity) getParent()).showHeader();
        // Resets the scroll timer; resumeScrollStopTimer rebinds and restarts it on the next
        // resume.
        resetTimer();
    }

    private ViewTreeObserver.OnGlobalLayoutListener fireAdOnKeyboardNotVisible(final View rootView) {

        ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                // For example, a 1920-pixel root with a visible frame ending at 1920 gives 0; with
                // the keyboard open and the frame ending at 1100 it gives 820.
                int heightDiff =
                        rootView.getRootView().getHeight() - r.bottom;
                // Resume is posted only on the change from a non-zero gap back to 0, and a gap
                // above 100 posts pause. Gaps from 1 to 100 post nothing but are still stored, so
                // a later 0 still triggers resume.
                if (heightDiff == 0 && mPreviousKeyPadHeight != 0) {
                    postOnResumeAdCall();
                } else {

                    if (heightDiff > 100) {
                        postOnPauseAdCall();
                    }
                }
                mPreviousKeyPadHeight = heightDiff;
            }
        };

        return listener;
    }

    private void resumeScrollStopTimer() {

        // The timer is built once and reused; later resumes only rebind it to the list and restart
        // it.
        if (scrollStopTimer == null) {
            scrollStopTimer = ListViewScrollDistanceStopTimer.getInstance(mListView, new OnlyFireOnScrollDown(new ListViewScrollDistanceStopTimer.OnDistanceScrolledAfterPause() {

                @Override
                public void onDistanceScrolledAfterPause(int heightOfPage, int totalHeightScrolledBeforeStart, int totalHeightScrolledAfterStart) {
                    // Counts whole pages scrolled since the timer started, rounded down; for
                    // example, 2500 pixels on a 1000-pixel page gives 2.
                    int scrolledPageCount = (int) Math.floor((float) totalHeightScrolledAfterStart / (float) heightOfPage);
                    Tracking.getInstance(Baby101SearchActivity.this).scrollPageTrackingWithCount(scrolledPageCount);
                }
            }));
        }

        scrollStopTimer.setListView(mListView);
        // Installing the timer as the scroll listener is what lets it measure scroll distance.
        mListView.setOnScrollListener(scrollStopTimer);
        scrollStopTimer.onResume();

    }

    private void resetTimer() {
        // Does nothing if no resume has created the timer yet.
        if (scrollStopTimer != null) {
            scrollStopTimer.reset();
        }
    }

    /**
     * Sets the application's pin flag to hidden; doNotRequestAd sets it to visible.
     */
    private void requestAnAd() {
        Application.get().setPinVisible(false);
    }

    private void doNotRequestAd() {
        Application.get().setPinVisible(true);
    }

    public static class BabyArticleAdapter extends BaseAdapter {
        List<Content> contents;
        Context mContext;

        /**
         * Keeps a reference to the given list itself rather than a copy.
         */
        BabyArticleAdapter(Context context, List<Content> list) {
            mContext = context;
            contents = list;
        }

        public int getCount() {

            return contents.size();
        }

        public Object getItem(int position) {
            return contents.get(position);
        }

        public long getItemId(int position) {

            // Every row reports id 0, so item ids cannot tell rows apart.
            return 0;
        }

        /**
         * Points the static contentList and this adapter at the same list before notifying, so
         * click positions match the displayed rows. notifyDataSetChanged then runs the observer
         * registered in onCreate.
         */
        public void refreshList(List<Content> babyList) {
            setContentList(babyList);
            contents = babyList;
            notifyDataSetChanged();
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is given and inflates a new one only when convertView
            // is null.
            if (convertView == null) {
                convertView = View.inflate(mContext, R.layout.baby_list_item_gray,
                        null);

            }

            Content babyHolder = contents.get(position);
            // A clickable row would take its own taps and keep the ListView's item click listener
            // from firing.
            convertView.setClickable(false);


            TextView text = (TextView) convertView.findViewById(R.id.name);
            text.setTypeface(Typeface.DEFAULT);
            text.setText(babyHolder.getTitle());
            // The icon is chosen in this order: a "Parenting Tips" type in any case, then "video"
            // in either URL, then "slideshow", and otherwise the article icon. A URL containing
            // both "video" and "slideshow" therefore gets the video icon.
            final ImageView imageView = (ImageView) convertView.findViewById(R.id.image);

            // parenting tips get their own icon
            if (babyHolder.getType() != null && babyHolder.getType().equalsIgnoreCase("Parenting Tips")) {
                imageView.setBackgroundResource(R.drawable.icon_tips);
            } else if ((babyHolder.getRemoteUrl() != null && babyHolder.getRemoteUrl().contains("video"))
                    || (babyHolder.getContentUrl() != null && babyHolder.getContentUrl().contains("video"))) {
                imageView.setBackgroundResource(R.drawable.icon_video);
            } else if ((babyHolder.getRemoteUrl() != null && babyHolder.getRemoteUrl().contains("slideshow"))
                    || (babyHolder.getContentUrl() != null && babyHolder.getContentUrl().contains("slideshow"))) {
                imageView.setBackgroundResource(R.drawable.icon_photo);
            } else {
                imageView.setBackgroundResource(R.drawable.icon_article);
            }

            imageView.setVisibility(View.VISIBLE);

            return convertView;
        }
    }

    public static void setContentList(List<Content> articleList) {
        contentList = articleList;
    }

    private void performSearch(String query) {
        mQuery = query;

        // mQuery is updated before the task starts, so taps made afterwards report this query.
        new SearchTask(mAdapter).execute(query);

    }

}
