/*
 * Runs the home feed screen. On a fresh start it creates a HomeFragment, registers this activity
 * as the fragment's event listener and hands it the same FeedPerformance instance that the adapter
 * later uses for image loads. On each resume it settles the metric beacon flags and sets up the
 * parent MasterActivity's menus and tabs. When a feed item is chosen, its URL is looked up in the
 * local content database. Native articles are downloaded and parsed in the background; every other
 * item, and any failed download, opens the remote article screen with the same extras. The inner
 * VerticalFeedAdapter builds one card per feed type and sizes card images from the display height
 * and a per-type ratio.
 */
package com.beltenex.baby.home;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beltenex.baby.Application;
import com.beltenex.baby.BaseAdsActivity;
import com.beltenex.baby.Constants;
import com.beltenex.baby.MasterActivity;
import com.beltenex.baby.R;
import com.beltenex.baby.StartupManager;
import com.beltenex.baby.ads.AdType;
import com.beltenex.baby.baby101.BabyRemoteArticleActivity;
import com.beltenex.baby.baby101.ContentTypeResolver;
import com.beltenex.baby.database.managers.LibraryDataManager;
import com.beltenex.baby.database.objects.Content;
import com.beltenex.baby.database.objects.Feed;
import com.beltenex.baby.native_article.ArticleActivity;
import com.beltenex.baby.native_article.ArticleParser;
import com.beltenex.baby.native_article.DownloadParseXmlWithSax;
import com.beltenex.baby.utils.BabyUtils;
import com.beltenex.baby.utils.Settings;
import com.beltenex.core.Tracking;
import com.beltenex.image.ImageFetcher;
import com.beltenex.image.ImageResizeHandler;

import java.util.Hashtable;

/**
 * Acts as the fragment's event sink. Its feed, page-metric and article requests all write to the
 * shared Application beacon before tracking or launching anything.
 */
public class HomeActivity extends BaseAdsActivity implements HomeFragment.HomeFragmentEvents {

	/**
	 * Assigned only when onCreate runs without saved state, so after a restore it stays null and
	 * refreshFragment and onResumeCrashFix skip the fragment.
	 */
	private HomeFragment frag;
	/**
	 * Shared with the fragment and read by every adapter image load. setFeedPerformance can
	 * replace it, and onResumeCrashFix restores it if null.
	 */
	private FeedPerformance fPerformance = new FeedPerformance();
	/**
	 * Created lazily and then reused, so every caller of getVerticalFeedAdapterInstance gets the
	 * same adapter.
	 */
	private VerticalFeedAdapter adapter;

	/**
	 * Passed unchanged into every FeedPerformance.handleLoad call. It stays false until
	 * setIsLastMonth is called.
	 */
	private boolean isLastMonth;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, "604", "0", "0",
				"1006", AdType.DYNAMIC_SPONSOR_AD,"342196",1, 3 );
		setContentView( R.layout.home_activity_main );

		// The fragment transaction runs only on a fresh start. On recreation the fragment manager
		// restores its own fragments and no new one is added.
		if(savedInstanceState == null) {
			frag = new HomeFragment();

			// In order to display StartupManager, the preload calls for the fragments need to not be executed.
			// StartupManager will call the preload calls after user has either agreed or disagreed to collaboration.
			if( StartupManager.willShowCollaborationModal(this)) {
				// Must be set before the fragment is committed. Otherwise its preload calls could
				// run before the collaboration modal is answered.
				frag.trashPreloadAdCalls(true);
			}
			frag.setEvents( this );
			frag.setFeedPerformance(fPerformance);
			getSupportFragmentManager().beginTransaction().replace(R.id.container, frag).commit();
		}

		updateAdLibrary("0", "0", "", "");

		// The fetcher returned here is not kept. The adapter receives its fetcher through
		// getVerticalFeedAdapterInstance instead.
		Application.get().getImageFetcher(this.getSupportFragmentManager());
	}

	/*===============================================*
	 * I N H E R I T A N C E
	 *===============================================*/

	@Override
	protected void onChildScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs first so that fPerformance is non-null and the fragment shares it before anything
		// else in this resume path.
		onResumeCrashFix();
		Application.get().getmBeacon().put("finishing_all_but_home", "false");

		// parseBoolean yields false for a missing value or any text other than "true" in any case,
		// so an unset beacon entry means metrics are sent.
		boolean dontSendMetric = Boolean.parseBoolean( Application.get().getmBeacon().get("dont_send_metric") );
		boolean overRideDontSendMetric = Boolean.parseBoolean( Settings.singleton(this).getSetting("override_metrics_beacon", "false") );
		// The override fires once: it clears the beacon flag and writes the setting back to
		// "false", so later resumes fall through to the stored beacon value.
		if (overRideDontSendMetric) {
			Application.get().getmBeacon().put("dont_send_metric", "false");
			Settings.singleton(this).saveSetting("override_metrics_beacon", "false");
			dontSendMetric = false;
		}
		// Without an override, a stored true flag is written back as "true"; a false one is left
		// as it was.
		if (dontSendMetric)
			Application.get().getmBeacon().put("dont_send_metric", "true");

		// The menus and tabs are set up only when the parent is a MasterActivity.
		if (getParent() instanceof MasterActivity) {
			MasterActivity ma = (MasterActivity) getParent();
			ma.showCamera();
			ma.showDropDown();
			ma.showMenu( R.id.menu );
			ma.configureTabViews(getParent().findViewById(R.id.menu_home));
		}

		// Normal-resume handling and the babies update run on every resume, after the parent's
		// menus and tabs are set up.
		StartupManager.handleAppNormalResume((MasterActivity) getParent());
		StartupManager.startBabiesUpdateBlock( this );

        setLaunchingNewActivityFromResult(false);

        ((MasterActivity) getParent()).refreshProfilePictureFromRemote();
	}

    @Override
    public void onBackPressed() {
        // The base class handles the press first, then it is forwarded to a MasterActivity parent
        // so the container reacts as well.
        super.onBackPressed();

        if (getParent() instanceof MasterActivity) {
            getParent().onBackPressed();
        }
    }

	/**
	 * Right here we decide if an article is to open natively or via webview.  Load requested content as local article
	 * if dctmid exists in xml DB and it is an article, otherwise load from remote host.
	 */
    private void handleHttp(final Feed selectedFeed) {

        // The lookup is keyed by the feed's URL. A null result means no local content, which sends
        // the item down the remote path.
        Content contentItem = LibraryDataManager.getContentByUrl(Application.get().getContentDbManager(), selectedFeed.getUrl());

        // All three must hold for the native path. The id is trimmed before comparison, so a
        // whitespace-only dctmid counts as empty.
        if(contentItem != null && !contentItem.getDctmid().trim().equalsIgnoreCase("") && ContentTypeResolver.getContentType(contentItem) == ContentTypeResolver.ContentType.ARTICLE) {
            attemptArticleLoad(selectedFeed, contentItem);
        } else {
            // Not a local native article.  Load from remote.
            Intent remoteArt = new Intent(HomeActivity.this, BabyRemoteArticleActivity.class);
            // contentItem can be null here; showArticle checks it before reading section, xpg or
            // metrics id.
            showArticle(selectedFeed, contentItem, remoteArt, null);
        }
	}

	/**
	 * Shared by the remote and native paths. The caller picks the target activity through the
	 * intent, and only the native path passes raw article data.
	 */
	private void showArticle(Feed selectedFeed, Content contentItem, Intent remoteArt, String rawArticleData) {
		String dctmId = selectedFeed.getDctmId();

        // Used in the beacon value when the content has no non-empty metrics id, including when
        // contentItem is null.
        String cPath = "c999";
        if ((contentItem != null) && (contentItem.getMetricsId() != null) && (contentItem.getMetricsId().length() > 0))
        {
            cPath = contentItem.getMetricsId();
        }

		// For example, last page "home", feed type "Tip", week 12 and metrics id "m5" produce
		// "home_Tip-wk12_m5".
		Application.get().getmBeacon().put("prop20", String.format("%s_%s-wk%s_%s", Application.get().getLastPageViewed(), selectedFeed.getType(), BabyUtils.getSelectedBabyCurrentWeek(this), cPath));

        // ad section and xpg extras
        if (contentItem != null) {
            String sectionName = contentItem.getSection();
            String subsection = contentItem.getSubsection();
            // A subsection is added only when a non-empty section is present, so a subsection
            // never travels without its section.
            if (sectionName != null && !sectionName.equalsIgnoreCase("")) {
                remoteArt.putExtra("com.beltenex.baby.baby101.AD_SECTION", sectionName);
                if (subsection != null && !subsection.equalsIgnoreCase("")) {
                    remoteArt.putExtra("com.beltenex.baby.baby101.AD_SUBSECTION", subsection);
                }
            }
            String xpg = contentItem.getXpg();
            if(xpg != null && !xpg.equalsIgnoreCase("")){
                remoteArt.putExtra("com.beltenex.baby101.webview.EXTRA_GO_XPG_VALUE", xpg);
            }
        }

        // The feed URL is put under both the article URL key and the remote URL key.
        remoteArt.putExtra("com.beltenex.baby.EXTRA_BABY_101_TITLE", selectedFeed.getTitle());
        remoteArt.putExtra("com.beltenex.baby.EXTRA_BABY_ARTICLE_URL", selectedFeed.getUrl());
        remoteArt.putExtra("com.beltenex.baby.EXTRA_BABY_ARTICLE_DCTMID", dctmId);
        remoteArt.putExtra("com.beltenex.baby.EXTRA_BABY_REMOTE_URL", selectedFeed.getUrl());
		// Added only for a non-empty download result, so remote launches never carry this extra.
		if (rawArticleData != null && !rawArticleData.isEmpty())
			remoteArt.putExtra("extra_article_raw_data", rawArticleData);

        startSubordinateActivity(remoteArt);
	}

	/**
	 * Attempt to load the article via a background download/parse thread.
	 */
	private void attemptArticleLoad(final Feed selectedFeed, final Content contentItem) {

		// onFailure hides this progress indicator before falling back to the remote view.
		Application.get().showProgress(this, null, "Loading...", false);

		// The callback keeps a reference to the parser so onSuccess can check whether parsing
		// produced any metadata.
		final ArticleParser parser = new ArticleParser(this);

		// The download URL is built from the local content's dctmid. The thread-pool executor lets
		// this task run alongside other AsyncTasks instead of queuing on the serial default.
		new DownloadParseXmlWithSax(parser, new DownloadParseXmlWithSax.DownloadAndParseResults() {
			@Override
			public void onSuccess(String rawData) {
				// A download that parsed to no metadata goes through onFailure, so it gets the
				// same remote fallback as a failed download.
				if (parser.getMetaDataMap() == null || parser.getMetaDataMap().isEmpty()) {
					onFailure(DownloadParseXmlWithSax.Failure.PARSE_ISSUE);
				} else {
					Intent intent = new Intent(HomeActivity.this, ArticleActivity.class);

					showArticle(selectedFeed, contentItem, intent, rawData);
				}
			}

			@Override
			public void onFailure(DownloadParseXmlWithSax.Failure failure) {
				// Any failure kind leads to the remote article screen without raw data.
				Application.get().hideProgress();
				// If article was not downloaded, fall back to the remote article view
				Intent remoteArt = new Intent(HomeActivity.this, BabyRemoteArticleActivity.class);

				showArticle(selectedFeed, contentItem, remoteArt, null);
			}
		}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, DownloadParseXmlWithSax.getUrl(contentItem.getDctmid()));
	}

	/**
	 * Making sure we always have a FeedPerformance instance or the app can crash -
	 */
	private void onResumeCrashFix() {
		// Restores a FeedPerformance if the field was nulled, then shares whichever instance is
		// current with the fragment.
		if(fPerformance == null)
            fPerformance = new FeedPerformance();

        if(frag != null)
            frag.setFeedPerformance(fPerformance);
	}

	/*===============================================*
	* I N T E R F A C E
	 *===============================================*/

	@Override
	public void feedPrevious() {
	}

	@Override
	public void feedNext() {
	}

	/**
	 * Skipped entirely when the local setting is true. Otherwise an oldPage of -1 or 1 sets a
	 * direction-specific prop20, and any other value leaves prop20 untouched while the page view
	 * is still tracked.
	 */
	public void sendPageMetrics(int oldPage, int newPage) {
		// check for local settings if this metric has been turned off or not
	if(!Settings.singleton(this).getBoolean("pref_home_skip_metric_bugfix", false)) {
	        // we know the direction by taking a look at the positions
	        if(oldPage == -1) {
	                // For example, last page "home" and newPage 3 give "home_prev_dt3"; the branch
	                // below would give "home_next_dt3".
	                Application.get().getmBeacon().put("prop20", Application.get().getLastPageViewed()+"_prev_dt"+newPage);
	        }
	        else if (oldPage == 1) {
                Application.get().getmBeacon().put("prop20", Application.get().getLastPageViewed()+"_next_dt"+newPage);
	        }

			// Each call builds a fresh table, so earlier page calls leave nothing behind.
			Hashtable<String, String> pageValues = new Hashtable<String, String>();

			pageValues.put("pageName", "beltenex.com/app-bby-home/home");
			pageValues.put("prop37",  "app-bby-home");
			Tracking.getInstance(this).OmnitureTrackingPage(pageValues);
	}
	}

	/**
	 * Always tracks a swipe page view. The direction is sent as prop9 in decimal, e.g. -1 becomes
	 * "-1".
	 */
	public void requestPageViewCall(int direction) {

		Application.get().getmBeacon().put("prop20", Application.get().getLastPageViewed()+"_pg-n-swipe");

		Hashtable<String, String> pageValues = new Hashtable<String, String>();

		pageValues.put("pageName", "beltenex.com/app-bby-home/home");
		pageValues.put("prop37", "app-bby-home");
		pageValues.put("prop9", ""+direction);

		Tracking.getInstance(this).OmnitureTrackingPage(pageValues);
	}

	/**
	 * Entry point from the fragment; the native-or-remote choice is made in handleHttp.
	 */
	public void requestShowArticle(Feed selectedFeed) {
        handleHttp(selectedFeed);
    }

    @Override
	public void didChangeContentDate() {

	}

	/**
	 * The initial date is updated before the fragment is set up again. Nothing happens while frag
	 * is null.
	 */
	public void refreshFragment() {
		if( frag != null ) {
			frag.updateInitialDate();
	    	frag.setupFragment();
        }
	}

	public void setIsLastMonth( boolean isLastMonth ) {
		this.isLastMonth = isLastMonth;
	}

	/**
	 * The fragment keeps its previous instance until the next onResume passes this one along
	 * through onResumeCrashFix.
	 */
	public void setFeedPerformance( FeedPerformance feedPerformance ) {
		fPerformance = feedPerformance;
	}

	/**
	 * A view with no layout params is left at its current size.
	 */
	private void resizeViewToHandlePossibleScaledImage(View view, int height, int width) {
		if (view.getLayoutParams() != null) {
			view.getLayoutParams().height = height;
			view.getLayoutParams().width = width;
			view.requestLayout();
		}
	}

	/**
	 * Later calls keep the existing adapter and only swap in the new fetcher.
	 */
	public VerticalFeedAdapter getVerticalFeedAdapterInstance(ImageFetcher fetcher) {
		if (adapter == null) {
			adapter = new VerticalFeedAdapter(this, fetcher);
		} else {
			adapter.setImageFetcher(fetcher);
		}
		return adapter;
	}

    @Override
    protected void onAdsVisible() {

    }

    @Override
    protected void onAdsGone() {

    }

    /**
     * Kept as the tag of each card's wrapper view. Each loader fills only the fields its layout
     * has, so the others stay null.
     */
    private static class ViewHolder {
		protected TextView txtHeader;
		protected TextView txtTitle;
		protected ImageView imgFeedImage;
		protected ImageView imgShapeView;
		protected LinearLayout llContainer;
		protected ProgressBar progressBar;
	}

	/**
	 * Maps feed items to cards by FeedType. Ads and headers come from the base adapter's getView,
	 * and every image goes through loadImage and the activity's FeedPerformance.
	 */
	public class VerticalFeedAdapter extends  SponsorAdsBaseAdapter implements ImageResizeHandler {

		private Context mContext;

		private ImageFetcher mImageFetcher;

		/**
		 * Recorded from the first resized image. Once both are non-zero, later resize callbacks
		 * change nothing.
		 */
		private int mHeight;
		private int mWidth;

		public VerticalFeedAdapter(Context context, ImageFetcher fetcher) {
			mContext = context;
			mImageFetcher = fetcher;
		}

		@Override
		public int getViewTypeCount() {
			// getItemViewType returns FeedType ordinals, and ListView requires each of them to be
			// below this count.
			return 7;
		}


		@Override
		public int getItemViewType(int position) {
			// With no data list, every position reports the Ads type.
			if (getDataList() == null)
				return Feed.FeedType.Ads.ordinal();
			if (getDataList().get(position) instanceof Feed) {
				Feed feed = (Feed) getDataList().get(position);
				return feed.getFeedType().ordinal();
			} else {
				return Feed.FeedType.Ads.ordinal(); // for ads
			}
		}

		@Override
		public int getCount() {
			if (getDataList() != null && getDataList().size() > 0) {
				// A list of exactly two gets a hidden View appended to the list itself, so this
				// returns 3. The next call sees three items and appends nothing more.
				if (getDataList().size() == 2) {
					// exactly two items get a hidden dummy view appended
					View dummyView = new View( mContext );
					dummyView.setVisibility(View.GONE);
					getDataList().add(dummyView);
					return getDataList().size();
				} else {
					return getDataList().size();
				}
			} else {
				return 0;
			}
		}

		@Override
		public Object getItem(int position) {
			if (getDataList() != null) {
				return getDataList().get(position);
			} else {
				return null;
			}
		}

		@Override
		public long getItemId(int position) {
			// Every item reports id 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A non-null view from the base adapter takes priority, and the feed-specific binding
			// is skipped.
			View headerView = super.getView(position, convertView, parent);

			if (headerView != null)
				return headerView;

			// An out-of-range position, or a String other than "adLayout", falls through and
			// returns convertView unchanged, which may be null.
			if (getDataList() != null && getDataList().size() > 0 && getDataList().size() > position) {
				if (getDataList().get(position) instanceof Feed) {
					Feed feed = (Feed) getDataList().get(position);
					View fieldView = null;
					// Any feed type without a case below gets convertView back as it is.
					switch (feed.getFeedType()) {
						case FeedTypeTip:
							fieldView = loadTip(convertView, feed);
							break;
						case FeedTypeDrVisit:
							fieldView = loadDrVisit(convertView, feed);
							break;
						case FeedTypeAskMyDr:
							fieldView = loadAskDr(convertView, feed);
							break;
						case FeedTypeMilestone:
							fieldView = loadMileStone(convertView, feed);
							break;
						case FeedTypeFeature:
							fieldView = loadFeature(convertView, feed);
							break;
						case FeedTypeWeeklyFeature:
							fieldView = loadWeeklyFeature(convertView, feed);
							break;
						default:
							fieldView = convertView;
							break;
					}
					return fieldView;
				} else if (getDataList().get(position) instanceof View) {
					// dummy view added by getCount, it is not an ad and not a feed type
					return View.inflate( mContext, R.layout.empty_layout, null);
				} else if (getDataList().get(position) instanceof String) {
					// Only the "adLayout" placeholder gets the empty layout; the comparison
					// ignores case.
					String mLabel = (String) getDataList().get(position);
					if (mLabel.equalsIgnoreCase("adLayout")) {
						return View.inflate( mContext, R.layout.empty_layout, null);
					}
				}
			}
			return convertView;
		}

		// Dr.Visit
		private View loadDrVisit(View convertView, Feed feed) {
			View drVisitView = convertView;
			ViewHolder holder = null;
			// A recycled view is reused only if its tag is a ViewHolder. The tag is set on the
			// wrapper that adjustViewForMargin returns, so the wrapper is what comes back as
			// convertView.
			if (drVisitView == null || !(drVisitView.getTag() instanceof ViewHolder)) {
				holder = new ViewHolder();
				drVisitView = View.inflate(mContext, R.layout.feed_drvisit_item, null);
				holder.txtHeader = (TextView) drVisitView.findViewById(R.id.txtDrVisitHeader);
				holder.txtTitle = (TextView) drVisitView.findViewById(R.id.txtDrVisitTitle);
				holder.imgFeedImage = (ImageView) drVisitView.findViewById(R.id.imgDrVisit);
				drVisitView = adjustViewForMargin(drVisitView);
				drVisitView.setTag(holder);
			} else {
				holder = (ViewHolder) drVisitView.getTag();
			}

			if(holder != null) {
				// The progress bar is looked up on every bind because the holder is not given one
				// when it is created here.
				holder.progressBar = (ProgressBar) drVisitView.findViewById(R.id.feature_progress_bar);
				// The checkup drawable and QA ratio are fixed, so every doctor-visit card shows
				// the same image.
				loadImage(holder.imgFeedImage, R.drawable.checkup_card, Constants.QA_CARD_RATIO, feed.getFeedType(), holder.progressBar);
				holder.txtTitle.setText(feed.getTitle());
			}
			return drVisitView;
		}

		// Ask Your Dr.
		private View loadAskDr(View convertView, Feed feed) {
			View askDrView = convertView;
			ViewHolder holder = null;
			if (askDrView == null || !(askDrView.getTag() instanceof ViewHolder)) {
				holder = new ViewHolder();
				askDrView = View.inflate(mContext, R.layout.feed_askdr_item, null);
				holder.imgFeedImage = (ImageView) askDrView.findViewById(R.id.imgAskDr);
				askDrView = adjustViewForMargin(askDrView);
				askDrView.setTag(holder);
			} else {
				holder = (ViewHolder) askDrView.getTag();
			}
			if(holder != null) {
				holder.progressBar = (ProgressBar) askDrView.findViewById(R.id.feature_progress_bar);
				// The image comes from the feed's own drawable resource and is sized by the
				// ask-doctor ratio.
				loadImage(holder.imgFeedImage, feed.getDrawableResouceId(), Constants.ASKDR_CARD_RATIO, feed.getFeedType(), holder.progressBar);
			}
			return askDrView;
		}

		// weekly milestone
		private View loadMileStone(View convertView, Feed feed) {
			View milestoneView = convertView;
			ViewHolder holder = null;
			if (milestoneView == null || !(milestoneView.getTag() instanceof ViewHolder)) {
				holder = new ViewHolder();
				milestoneView = View.inflate(mContext, R.layout.feed_weekmilestone_item, null);
				holder.imgFeedImage = (ImageView) milestoneView.findViewById(R.id.imgWeeklyMilestone);
				milestoneView = adjustViewForMargin(milestoneView);
				milestoneView.setTag(holder);
			} else {
				holder = (ViewHolder) milestoneView.getTag();
			}
			if (holder != null) {
				// -1 marks "no image". Both it and getIdentifier's 0 fail the positive check
				// below, so no image is loaded.
				int resourceId = -1;

				// Milestone images are looked up by name. "first-smile.png" becomes "first-smile",
				// then "first_smile", then it is lowercased and resolved as a drawable in
				// com.beltenex.baby. getIdentifier returns 0 when no drawable matches, so the card
				// gets no image.
				if(feed.getType() != null && feed.getType().equals("Milestone")){
					String imageName = feed.getImg();
					// Only the text before the first dot is kept, so "a.b.png" becomes "a".
					if(feed.getImg() != null && feed.getImg().contains(".")) {
						imageName = feed.getImg().split("\\.")[0];
					}

					if(imageName != null){
						String drawableImage = imageName.replace("-", "_");
						resourceId = mContext.getResources().getIdentifier(drawableImage.toLowerCase(), "drawable", "com.beltenex.baby");
					}
				} else
					resourceId = feed.getDrawableResouceId();

				// When no image is found, no load is started and the image view keeps whatever a
				// recycled card last showed.
				if (resourceId > 0) {
					ImageFetcher.DecodeResourceOptions decodeResourceOptions = new ImageFetcher.DecodeResourceOptions();
					decodeResourceOptions.ignoreResize = false;

					holder.progressBar = (ProgressBar) milestoneView.findViewById(R.id.feature_progress_bar);
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = 1;
					decodeResourceOptions.decodeOptions = options;
					// Decode options are stored under the resource id as a string, at full sample
					// size with resizing on. They are stored before loadImage starts the load.
					mImageFetcher.getResourceSpecificDecodeResourceOptions().put("" + resourceId, decodeResourceOptions);

					loadImage(holder.imgFeedImage, resourceId, Constants.MILESTONE_CARD_RATIO, feed.getFeedType(), holder.progressBar);
				}
			}
			return milestoneView;
		}

		// Tip Of Day
		private View loadTip(View convertView, Feed feed) {
			View tipView = convertView;
			ViewHolder holder = null;
			if (tipView == null || !(tipView.getTag() instanceof ViewHolder)) {
				holder = new ViewHolder();
				tipView = View.inflate(mContext, R.layout.feed_tip_item, null);
				holder.txtTitle = (TextView) tipView.findViewById(R.id.txtTip);
				holder.txtHeader = (TextView) tipView.findViewById(R.id.txtTipHeader);
				holder.llContainer = (LinearLayout) tipView.findViewById(R.id.llTipsFeed);
				tipView = adjustViewForMargin(tipView);
				tipView.setTag(holder);
			} else {
				holder = (ViewHolder) tipView.getTag();
			}
			if(holder != null) {
				// One tint color is used for both the container background and the header text.
				int tintColor = getResources().getColor(feed.getColorResourceId());
				holder.txtTitle.setText( feed.getTitle() );
				holder.llContainer.setBackgroundColor(tintColor);
				holder.txtHeader.setTextColor(tintColor);
			}
			return tipView;
		}

		/**
		 * Returns a new centered LinearLayout that holds the card, so callers must keep the
		 * returned view. The card width is the screen width minus 20dp; for example 1080px at
		 * density 3 gives 1080 - 60 = 1020px.
		 */
		private View adjustViewForMargin(View childView) {
			LinearLayout layout = new LinearLayout(mContext);
			DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
			int viewWidth = metrics.widthPixels - BabyUtils.dpToPx(20, metrics);

			childView.setLayoutParams(new AbsListView.LayoutParams(viewWidth, AbsListView.LayoutParams.WRAP_CONTENT));
			layout.addView(childView);
			layout.setGravity(Gravity.CENTER_HORIZONTAL);

			return layout;
		}

		// Featured Article/Video/Slideshow
		private View loadFeature(View convertView, Feed feed) {
			View featuredView = convertView;
			ViewHolder holder = null;
			if (featuredView == null || !(featuredView.getTag() instanceof ViewHolder)) {
				holder = new ViewHolder();
				featuredView = View.inflate(mContext, R.layout.feed_feature_item, null);
				holder.txtHeader = (TextView) featuredView.findViewById(R.id.txtArticleHeader);
				holder.txtTitle = (TextView) featuredView.findViewById(R.id.txtArticleTitle);
				holder.imgFeedImage = (ImageView) featuredView.findViewById(R.id.imgFeatureType);
				holder.imgShapeView = (ImageView) featuredView.findViewById(R.id.imgShape);
				holder.progressBar = (ProgressBar) featuredView.findViewById(R.id.feature_progress_bar);
				featuredView = adjustViewForMargin(featuredView);
				featuredView.setTag(holder);
			} else {
				holder = (ViewHolder) featuredView.getTag();
			}
			if (holder != null) {
				if (feed.getType() != null) {
					// For example, the type "Video" shows the header "FEATURED VIDEO".
					holder.txtHeader.setText("FEATURED " + feed.getType().toUpperCase());
				}

				holder.txtTitle.setText(feed.getTitle());

				loadImage(holder.txtTitle, feed.getDrawableResouceId(), Constants.FEATURE_CARD_RATIO, feed.getFeedType(), holder.progressBar);

				// Setting playable icon
				if ("Video".equalsIgnoreCase(feed.getType())) {
					// The shape view receives the colored circle background, and the feed image
					// view receives the white icon.
					drawCircle(R.drawable.icon_video_white, feed.getColorResourceId(), holder.imgShapeView, holder.imgFeedImage);
				} else if ("Slideshow".equalsIgnoreCase(feed.getType())) {
					drawCircle(R.drawable.icon_slideshow_white, feed.getColorResourceId(), holder.imgShapeView, holder.imgFeedImage);
				} else {
					drawCircle(R.drawable.icon_article_white, feed.getColorResourceId(), holder.imgShapeView, holder.imgFeedImage);
				}
			}

			return featuredView;
		}

		// Weekly Feature
		private View loadWeeklyFeature(View convertView, Feed feed) {
			// The tag is checked the same way as in the other loaders, so a recycled card of
			// another type is replaced, not rebound.
			View weeklyFearuteView = convertView;
			ViewHolder holder = null;
			if (weeklyFearuteView == null || !(weeklyFearuteView.getTag() instanceof ViewHolder)) {
				holder = new ViewHolder();
				weeklyFearuteView = View.inflate(mContext, R.layout.feed_weeklyfeature_item, null);
				holder.txtHeader = (TextView) weeklyFearuteView.findViewById(R.id.txtWeeklyHeader);
				holder.imgFeedImage = (ImageView) weeklyFearuteView.findViewById(R.id.imgWeeklyFeature);
				holder.progressBar = (ProgressBar) weeklyFearuteView.findViewById(R.id.feature_progress_bar);
				weeklyFearuteView = adjustViewForMargin(weeklyFearuteView);
				weeklyFearuteView.setTag(holder);
			} else {
				holder = (ViewHolder) weeklyFearuteView.getTag();
			}
			if(holder != null) {
				holder.txtHeader.setText(feed.getTitle());
				// This card loads from the feed's image string, so a URL starting with "http:" is
				// switched to https in loadImage.
				loadImage( holder.imgFeedImage, feed.getImg(), Constants.WEEKLYFEATURE_CARD_RATIO, feed.getFeedType(), holder.progressBar);
			}

			return weeklyFearuteView;
		}

		// Draw icon circle
		private void drawCircle(int resImg, int resColor, ImageView img, ImageView shape) {

			// The circle diameter is the icon's diagonal plus 6px; for example a 30x40 icon gives
			// 50 + 6 = 56px. The icon's parent must be a RelativeLayout, which is resized to the
			// same square.
			BitmapDrawable bitmap = (BitmapDrawable) getResources().getDrawable(resImg);
			if(bitmap != null) {
				if(bitmap.getBitmap() != null) {
					float height = bitmap.getBitmap().getHeight();
					float width = bitmap.getBitmap().getWidth();
					double newHeight = Math.sqrt((height * height) + (width * width));

					int finalHeight = 6 + ((int) newHeight);

					ShapeDrawable shapeDrawable = new ShapeDrawable(new OvalShape());
					shapeDrawable.getPaint().setColor(getResources().getColor(resColor));
					img.setBackgroundDrawable(shapeDrawable);

					ViewGroup.LayoutParams params = img.getLayoutParams();
					params.height = finalHeight;
					params.width = finalHeight;

					RelativeLayout rl = (RelativeLayout) img.getParent();
					ViewGroup.LayoutParams rlParams = rl.getLayoutParams();
					rlParams.height = finalHeight;
					rlParams.width = finalHeight;

					shape.setBackgroundResource(resImg);
				}
			}
		}

		/**
		 * Only a String URL starting with "http:" is rewritten. The height is (screen height -
		 * 130dp - status bar) times the ratio; for example (1920 - 390 - 72) * 0.5 = 729px. The
		 * width matches adjustViewForMargin.
		 */
		private void loadImage(View pView, Object pURL, double pRatio, Feed.FeedType pType, View progressBar) {
			// Prefer HTTPS
			if (pURL instanceof String && ((String) pURL).startsWith("http:"))
				pURL = ((String) pURL).replace("http:", "https:");

			DisplayMetrics metrics = getResources().getDisplayMetrics();
			int viewHeight = metrics.heightPixels;
			int footerHeight = BabyUtils.dpToPx(130, metrics);
			int listMargin = BabyUtils.dpToPx(20, metrics);
			int statusBarHeight = BabyUtils.getStatusBarHeight(getResources());

			int appHeight = (int) ((viewHeight - footerHeight - statusBarHeight) * pRatio);
			int viewWidth = metrics.widthPixels - listMargin;

			// The load is handed to FeedPerformance before the target view is resized to the
			// computed size.
			fPerformance.handleLoad(pView, mImageFetcher, isLastMonth, pURL, pRatio, pType, getResources(), progressBar);
			resizeViewToHandlePossibleScaledImage(pView, appHeight, viewWidth);
		}

		@Override
		public void onImageResized(Bitmap resizedImage, View holder) {
			// Only the first image with a non-zero size sets the holder's layout params. After
			// that every call returns early.
			if (mHeight !=0 && mWidth != 0) {
				return;
			} else {
				int height = resizedImage.getHeight();
				ViewGroup.LayoutParams parms = holder.getLayoutParams();
				parms.height = height;
				parms.width = resizedImage.getWidth();
				mWidth = parms.width;
				mHeight = height;
				holder.setLayoutParams(parms);
			}
		}

		/**
		 * Lets getVerticalFeedAdapterInstance swap the fetcher without building a new adapter.
		 */
		public void setImageFetcher(ImageFetcher imageFetcher) {
			this.mImageFetcher = imageFetcher;
		}
	}
}
