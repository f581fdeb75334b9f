/*
 * Shows a native article inside a MasterActivity host (the parent casts fail with any other host).
 * It configures an ad-bearing list adapter, then downloads and parses the article XML for the
 * document id from the launching Intent. The parsed items and ad targeting values are passed into
 * the fragment's list. Parse results drive both content and ads: the topic id, block codes and
 * secondary topics become ad parameters, and the sensitive-topic ids choose the ad unit, all
 * before the list is filled. Lifecycle callbacks forward to the adapter, send an analytics page
 * view on resume and run a scroll timer that reports how far the reader scrolled.
 */
package com.beltenex.baby.native_article;

import android.content.Intent;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.view.Display;
import android.widget.ListView;

import com.beltenex.baby.Application;
import com.beltenex.baby.BaseActivity;
import com.beltenex.baby.MasterActivity;
import com.beltenex.baby.R;
import com.beltenex.baby.ads.AdType;
import com.beltenex.baby.appboy.BabyAppboyManager;
import com.beltenex.baby.baby101.BabyRemoteArticleActivity;
import com.beltenex.baby.database.managers.LibraryDataManager;
import com.beltenex.baby.database.objects.Content;
import com.beltenex.baby.utils.ListViewScrollDistanceStopTimer;
import com.beltenex.baby.utils.OnlyFireOnScrollDown;
import com.beltenex.core.Tracking;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

public class ArticleActivity extends BaseActivity implements CrossLinkListener {
      /**
       * Prefixes for cross-link paths: the desktop host is used only when a link has no mobile
       * path.
       */
      private static final String BASE_URL = "http://www.portal.example";
      private static final String BASE_MOBILE_URL = "http://www.m.portal.example";
      /**
       * Cleared for Twitter pages, which show a Done button instead of Share.
       */
      private boolean showShare = true;

      // Ad stuff
      private ArticleAdsAdapter adapter;
      /**
       * Both values are passed at adapter creation and to updateAdLibrary, and nothing in this
       * class changes them.
       */
      private String sectionValue = "0";
      private String subSection = "0";

      private ListViewScrollDistanceStopTimer scrollStopTimer;
      private ListView listView;

      private ArrayList<Object> data;
      private ArticleFragment frag;

      /**
       * Filled by loadArticle from the Intent; the Twitter check in onCreate and firePageView read
       * it.
       */
      public String mRemoteUrl;
      private ArticleParser parser;

      public String mUrl;
      public String mDctmId;

      @Override
      public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.article);
            // The progress indicator is hidden by whichever download callback runs.
            Application.get().showProgress(this, null, "Loading...");

            adapter = new ArticleAdsAdapter(this, null);
            adapter.onCreate(this, "611",
                    sectionValue,
                    subSection,
                    "1006",
                    AdType.DYNAMIC_SPONSOR_AD,
                    "252321", 2, 8);

            if (null != getIntent()) {
                  // The document id is read here, although loadArticle reads it again, so the
                  // "art" ad parameter is set before the download starts.
                  mDctmId = getIntent().getStringExtra("com.beltenex.baby.EXTRA_BABY_ARTICLE_DCTMID");
            }

            // UPDATE AD LIBRARY
            adapter.updateAdLibrary(
                    sectionValue,
                    subSection,
                    "",
                    "");

            // Later ads get a full screen height and the first a third of it, e.g. 1920 and 640
            // pixels on a 1920-pixel-tall display.
            adapter.setSubsequentAdHeight(getScreenHeight());
            adapter.setInitialAdHeight(getScreenHeight()/3);
            if(mDctmId != null && !mDctmId.isEmpty()) {
                  adapter.addKeyValueToParameters("art", mDctmId);
            }

            frag = new ArticleFragment();
            // The fragment is kept in frag so the download callbacks and onResume can reach its
            // list.
            getSupportFragmentManager().beginTransaction().replace(R.id.article_root, frag).commit();

            // Must run before the header setup below, because it fills mRemoteUrl, which the
            // Twitter check reads.
            loadArticle();
            ((MasterActivity) getParent()).hideMenu();
            ((MasterActivity) getParent()).hideDropDown();

            // Twitter links get a text-only header and a Done button instead of the share action.
            if (mRemoteUrl != null &&
                mRemoteUrl.contains("twitter.com")) {
                  showShare = false;
                  final String title = getResources().getString(R.string.header_twitter);
                  ((MasterActivity) getParent()).setHeaderTextOnly(title);
                  ((MasterActivity) getParent()).showDoneOnly();
            } else {
                  ((MasterActivity) getParent()).setHeaderText("Baby 101");
                  ((MasterActivity) getParent()).showRightUtilityShare();
            }
      }

      @Override
      protected void onResume() {
            super.onResume();
            adapter.onResume();
            if(null != frag) {
                  // The list view is looked up on each resume rather than in onCreate, where the
                  // fragment transaction has only been committed, not yet executed.
                  listView = frag.getListView();
            }
            resumeScrollStopTimer();

            // This is for omniture tracking.
            firePageView();
      }

      @Override
      protected void onPause() {
            super.onPause();
            adapter.onPause();
            // The timer is reset on pause; the next resume rebinds it to the current list view and
            // restarts it.
            resetTimer();
      }

      @Override
      public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            adapter.onSaveInstanceState(outState);
      }

      @Override
      public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
            super.onSaveInstanceState(outState, outPersistentState);
            // Both save overloads forward to the adapter, so its state is saved whichever overload
            // the system calls.
            adapter.onSaveInstanceState(outState);
      }

      /**
       * Height in pixels of the default display, used only for ad sizing.
       */
      private int getScreenHeight() {
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            return size.y;
      }

      private void firePageView() {
            // A page view is sent only for an article found in the content library by its remote
            // URL that has a non-empty metrics page name; prop4 is added only when an xpg value
            // exists.
            if (mRemoteUrl != null) {
                  Content aContent = LibraryDataManager.getContentByUrl(Application.get().getContentDbManager(), mRemoteUrl);
                  if (aContent != null) {
                        String theMetricsPageName = aContent.getMetricsPageName();
                        if (!theMetricsPageName.isEmpty()) {
                              Hashtable<String, String> theContextData = new Hashtable<String, String>();
                              theContextData.put("pageName", theMetricsPageName);
                              if (aContent.getXpg() != null) {
                                    theContextData.put("prop4", aContent.getXpg());
                              }
                              theContextData.put("prop37", aContent.getMetricsSuperCenterName());
                              theContextData.put("prop38", aContent.getMetricsHealthCenterName());
                              theContextData.put("prop6", aContent.getMetricsContentClass());
                              Tracking.getInstance(this).OmnitureTrackingPage(theContextData);
                        }
                  }
            }
      }


      private void loadArticle() {
            // Reads the three URL and id extras. When a document id is present, it downloads and
            // parses the article on the thread pool, passing along any raw article data carried in
            // the Intent and a URL built from the id.
            if(getIntent() != null) {
                  mUrl = getIntent().getStringExtra("com.beltenex.baby.EXTRA_BABY_ARTICLE_URL");
                  mRemoteUrl = getIntent().getStringExtra("com.beltenex.baby.EXTRA_BABY_REMOTE_URL");
                  mDctmId = getIntent().getStringExtra("com.beltenex.baby.EXTRA_BABY_ARTICLE_DCTMID");
                  String articleRawData = getIntent().getStringExtra("extra_article_raw_data");

                  // Download article content using the dctmId.
                  if(mDctmId != null) {
                        parser = new ArticleParser(this);
                        DownloadParseXmlWithSax downloadTask = new DownloadParseXmlWithSax(parser, new DownloadParseXmlWithSax.DownloadAndParseResults() {
                              @Override
                              public void onSuccess(String alteredContentXmlObjectsFilePath) {
                                    Application.get().hideProgress();

                                    // Fire Appboy event for just how many times was an article opened.
                                    BabyAppboyManager.getInstance(ArticleActivity.this).fireArticleEvent();

                                    // Output and citation index are read from the parser instance
                                    // the task filled.
                                    data = parser.getOutput();
                                    final int citationIndex = parser.getFirstCitationIndex();
                                    if(null != data && null != frag) {
                                          // Ad parameters are added before the adapter is attached
                                          // and refreshed with the parsed data.
                                          addAdParametersFromParse();

                                          frag.setAdapter(adapter, false);
                                          adapter.setFirstCitationIndex(citationIndex);
                                          adapter.refresh(frag.getListView(), data);
                                    }
                              }

                              @Override
                              public void onFailure(DownloadParseXmlWithSax.Failure failure) {
                                    Application.get().hideProgress();

                                    if (null != frag) {
                                          // On failure the fragment shows its failure state and no
                                          // adapter is attached.
                                          frag.showFailure();
                                    }
                              }
                        });
                        downloadTask.useRawNetWorkData(articleRawData);
                        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, DownloadParseXmlWithSax.getUrl(mDctmId));
                  }
            }
      }

      private void addAdParametersFromParse() {
            // Topic id, block codes, the sensitive-topic ad unit and secondary topics are all
            // applied to the adapter in this order.
            addTopicId();
            addBlockCodes();
            addSensitiveIds();
            addSecondaryTopic();
      }

      /**
       * Trims each secondary topic, drops blank ones and sends the rest comma-joined under "sec"
       * in the set's iteration order, e.g. " a " and "b" give "a,b"; nothing is added when none
       * remain.
       */
      private void addSecondaryTopic() {
            Set<String> secTopics = parser.getSecondaryTopics();
            if(secTopics != null && !secTopics.isEmpty()) {
                  List<String> trimmedTopics = new ArrayList<String>();
                  for (String topic : secTopics) {
                        if(topic != null && !topic.trim().isEmpty())
                              trimmedTopics.add(topic.trim());
                  }

                  if(!trimmedTopics.isEmpty())
                        adapter.addKeyValueToParameters("sec", TextUtils.join(",", trimmedTopics));
            }
      }

      /**
       * Chooses the ad unit. If any sensitive topic id is non-blank, the unit ending in
       * st-cbmappand is used; otherwise, including for an empty list, the standard unit is used.
       * The ids themselves are not sent as parameters.
       */
      private void addSensitiveIds() {
            List<String> sensitiveTopicIds = parser.getSensitiveTopicIds();
            if (!sensitiveTopicIds.isEmpty()) {
                  List<String> trimmedIds = new ArrayList<String>();
                  for(String sId : sensitiveTopicIds) {
                        if(sId != null && !sId.trim().isEmpty()) {
                              trimmedIds.add(sId.trim());
                        }
                  }

                  if(!trimmedIds.isEmpty()) {
                        adapter.setAdUnitId("/AD_NETWORK_ID/consmobileapp/babymobileappandroid/st-cbmappand");
                  } else {
                        adapter.setAdUnitId("/AD_NETWORK_ID/consmobileapp/babymobileappandroid");
                  }
            } else {
                  adapter.setAdUnitId("/AD_NETWORK_ID/consmobileapp/babymobileappandroid");
            }
      }

      /**
       * Removes every dot from each code, trims it, drops blanks and sends the rest comma-joined
       * as "excl_cat", e.g. "1.2", "." and " 3.4 " give "12,34".
       */
      private void addBlockCodes() {
            List<String> blockCodes = parser.getBlockCodes();
            if (!blockCodes.isEmpty()) {
                  List<String> trimmedBlockCodes = new ArrayList<String>();
                  for( String blockCode : blockCodes ) {
                        if(blockCode != null) {
                              // Remove the '.s from the codes.
                              String aTemp = blockCode.replace(".", "");
                              if(!aTemp.trim().isEmpty())
                                    trimmedBlockCodes.add(aTemp.trim());
                        }
                  }

                  if(!trimmedBlockCodes.isEmpty()) {
                        adapter.addKeyValueToParameters("excl_cat", TextUtils.join(",", trimmedBlockCodes));
                  }
            }
      }

      /**
       * Adds "pt" for any non-null topic id, including an empty one.
       */
      private void addTopicId() {
            String topicId = parser.getTopicId();
            if(topicId != null) {
                  adapter.addKeyValueToParameters("pt", topicId);
            }
      }

      @Override
      public void onLinkClicked(String name) {
            String articleUrl = BASE_MOBILE_URL;
            String baseUrl = BASE_MOBILE_URL;

            // The cross link map has the url for known articles; anything else
            // falls back to the site root.
            if (parser != null) {
                  CrossLink link = parser.getCrossLinkMap().get(name);
                  if (link != null) {
                        String url = link.mobileUrl;
                        if (url == null) {
                              url = link.baseUrl;
                              baseUrl = BASE_URL;
                        }

                        if (url != null) articleUrl = baseUrl + url;
                        else if (name != null && name.startsWith("http")) articleUrl = name;
                        else articleUrl = baseUrl;
                  }
            }

            // Both URL extras carry the same resolved address, and the swallow-event flag is set.
            Intent intent = new Intent(this, BabyRemoteArticleActivity.class)
                  .putExtra("com.beltenex.baby.EXTRA_BABY_ARTICLE_URL", articleUrl)
                  .putExtra("com.beltenex.baby.EXTRA_BABY_REMOTE_URL", articleUrl)
                  .putExtra("com.beltenex.baby.EXTRA_SWALLOW_EVENT", true);
            startSubordinateActivity(intent);
      }

      private void resetTimer() {
            if (null != scrollStopTimer) {
                  scrollStopTimer.reset();
            }
      }

      /**
       * Creates the timer once, on the first resume, bound to that resume's list view. Each resume
       * then rebinds it to the current list view, installs it as the ad helper's scroll listener
       * and restarts it.
       */
      private void resumeScrollStopTimer() {
            if (null == scrollStopTimer) {
                  scrollStopTimer = ListViewScrollDistanceStopTimer.getInstance(
                          listView,
                          new OnlyFireOnScrollDown(new ListViewScrollDistanceStopTimer.OnDistanceScrolledAfterPause() {
                                @Override
                                public void onDistanceScrolledAfterPause(int distanceScrollStopIn, int totalScrollDistance, int amountScrolled) {
                                      // Turns the total distance into whole steps: a total of 2500
                                      // with a step of 1000 gives count 2.
                                      int count = (int) Math.floor(((float) totalScrollDistance) / distanceScrollStopIn);
                                      Tracking.getInstance(ArticleActivity.this).scrollPageTrackingWithCount(count);
                                }
                          }));
            }

            scrollStopTimer.setListView(listView);
            adapter.getAdHelper().setListViewScrollListener(scrollStopTimer);
            scrollStopTimer.onResume();
      }
}
