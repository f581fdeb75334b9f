/*
 * Shows a vertical feed of content cards for one age range of the selected baby, with previous and
 * next header controls that step through an ordered list of age strings. On view creation it works
 * out the baby's current age range from its date of birth. On each resume it builds a cloned feed
 * list from the content database, optionally putting prebirth or birthday cards first and
 * preloading card images, and hands that list to the hosting HomeActivity, which holds the
 * adapter, sponsor map and page metrics. ageString and allAgeStringsIndex are the shared position
 * state, which moveFeed keeps in step while it rebuilds the list. Pauses in scrolling become page
 * numbers reported through HomeFragmentEvents, and every activity call casts to HomeActivity, so
 * that must be the host.
 */
package com.beltenex.baby.home;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.beltenex.baby.Application;
import com.beltenex.baby.Constants;
import com.beltenex.baby.R;
import com.beltenex.baby.database.managers.FeedDataManager;
import com.beltenex.baby.database.objects.Babies;
import com.beltenex.baby.database.objects.Feed;
import com.beltenex.baby.utils.BabyUtils;
import com.beltenex.baby.utils.DateUtil;
import com.beltenex.baby.utils.ListViewScrollDistanceStopTimer;
import com.beltenex.baby.utils.OnlyFireOnScrollDown;
import com.beltenex.baby.utils.Settings;
import com.beltenex.image.ImageFetcher;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class HomeFragment extends Fragment {
	/**
	 * Matched against the lowercased ageString; a match marks the last month for the activity and
	 * turns off image preloading on navigation.
	 */
	private static final String LAST_MONTH = "month 25";

	private ListView listVerticalFeed;
	private HomeActivity.VerticalFeedAdapter arrAdapter;
	
	private String ageString;
	private TextView contentDate;

	private HomeFragmentEvents events;

    private ListViewScrollDistanceStopTimer scrollStopTimer;

	// This is where images are fetched from (and pre-fetched into cache).
	private ImageFetcher mImageFetcher;

	private List<String> allAgeStrings;

	/**
	 * Direction values handed to moveFeed and passed on as prevPageNumber to
	 * feedPerformance.onFeedChanged and sendPageMetrics.
	 */
	public static final int FEED_NEITHER = 0;
	public static final int FEED_FORWARD = 1;
	public static final int FEED_BACKWARD = -1;

    /**
     * One-shot flag: the next refreshFeed passes its inverse to setListView and then clears it.
     */
    private boolean trashPreloadAds = false;

	/**
	 * Position of ageString in allAgeStrings, or -1 when indexOf finds no match; from -1, previous
	 * does nothing and next jumps to index 0.
	 */
	private int allAgeStringsIndex = -1;

	/**
	 * Raw feed rows for the current age string, with any special cards put first; mFeedListItems
	 * holds clones of them for the activity.
	 */
	private ArrayList<Feed> mIntentFeedListObj;

	private FeedPerformance feedPerformance;

    private ArrayList<Object> mFeedListItems;

    /**
     * True until the first date change; after moveFeed it stays false, so later resumes leave out
     * the birthday and prebirth cards.
     */
    private boolean showMileStones = true;

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        // VERTICAL FEED

		View rootView = inflater.inflate(R.layout.vertical_feed, container, false);

        // Must run before any prepareFeedList call, because it assigns contentDate, which
        // prepareFeedList writes the age string into.
        configureDateChanger(rootView);

        listVerticalFeed = (ListView) rootView.findViewById(R.id.lstVerticalFeed);
        listVerticalFeed.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                handleFeedClicked(parent, position);
            }
        });

        // Must be set before onResume, because prepareFeedList calls setExitTasksEarly on it
        // without a null check.
        mImageFetcher = Application.get().getImageFetcher(getFragmentManager());

        // Only works out the position and the last-month flag; the feed list itself is built later
        // in setupFragment from onResume.
        ageString = setupInitialDate();
        onAgeStringChanged();

		return rootView;
	}

    @Override
    public void onResume() {
        super.onResume();
        setupFragment();
        resumeScrollPauseTimer();
    }

    @Override
    public void onPause() {
        super.onPause();
        resetTimer();
    }

    private void resetTimer() {
        if (scrollStopTimer != null) {
            scrollStopTimer.reset();
        }
    }

    private void resumeScrollPauseTimer() {
        if (scrollStopTimer == null) {
            // Created lazily and reused across resumes; moveFeed nulls it to force a fresh
            // instance. The callback turns pixel offset into a page, e.g. offsetHeight 950 and
            // itemHeight 400 give floor(2.375) = 2.
            scrollStopTimer = ListViewScrollDistanceStopTimer.getInstance(listVerticalFeed, new OnlyFireOnScrollDown(
                    new ListViewScrollDistanceStopTimer.OnDistanceScrolledAfterPause() {

                @Override
                public void onDistanceScrolledAfterPause(int itemHeight, int offsetHeight, int amountScrolled) {
                    if (events != null) {
                        // calculate page position of scrolling
                        int page = (int) Math.floor((((float) offsetHeight) / ((float) itemHeight)));
                        events.requestPageViewCall(page);
                    }
                }
            }));
        }
        // Re-attached on every resume because listVerticalFeed is replaced whenever the view is
        // recreated.
        scrollStopTimer.setListView(listVerticalFeed);
        ((HomeActivity) getActivity()).setListViewScrollListener(scrollStopTimer);
        scrollStopTimer.onResume();
    }

    public void setupFragment() {
        nullFeedPerformanceBugFix();
        // Preloading is always requested here, unlike moveFeed, which skips it for the last month.
        prepareFeedList(ageString, showMileStones, true, null);
        
        //reset metrics dont send beacon flag
        String dontSendMetric = Settings.singleton(getActivity()).getSetting("override_metrics_beacon", "false");
        if (Boolean.parseBoolean(dontSendMetric)) {
        	Application.get().getmBeacon().put("dont_send_metric", "false");
        	Settings.singleton(getActivity()).saveSetting("override_metrics_beacon", "false");
        }
        
        ((HomeActivity) getActivity()).setPreLoad(true);
        // isDateChange is false, so the adapter is only created if none exists yet; otherwise the
        // existing one is notified.
        refreshFeed(false, 0, allAgeStringsIndex);
    }

    /**
     * Ensures feedPerformance exists before it is dereferenced; if construction throws, the trace
     * is printed and the field stays null.
     */
    private void nullFeedPerformanceBugFix() {
        if (feedPerformance == null) {
            try {
                feedPerformance = new FeedPerformance();
                ((HomeActivity) getActivity()).setFeedPerformance(feedPerformance);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only Feed items react. An empty URL does nothing, and a null URL passes every check and also
     * does nothing. The "http" test runs first and matches anywhere in the string, so an app URL
     * that contains "http" opens as an article.
     */
    private void handleFeedClicked(AdapterView<?> parent, int position) {
        if (parent.getAdapter().getItem(position) instanceof Feed) {
            Feed f = (Feed) parent.getAdapter().getItem(position);
            if (f.getUrl() != null && f.getUrl().isEmpty()) {
                return;
            }

            if (f.getUrl() != null && f.getUrl().contains("http")) {
                if (events != null) {
                    events.requestShowArticle(f);
                }
            } else if (f.getUrl() != null && f.getUrl().startsWith("webmdbby://")) {
                BabyUtils.handleLocalAppUrl(f.getUrl(), getActivity(), null);
            }
        }
    }

    private String getCurrentBabyDateString() {
        String ageRangeString = null;

        // Falls back to baby id "1"; when no matching row exists the method returns null, which
        // gives index -1 in setupInitialDate.
        String currentBabyId = Settings.singleton(getActivity()).getSetting("preference_selected_baby", "1");
        Babies baby = Babies.findOneBy(Application.get().getDatabaseManager(), null, "_id", currentBabyId);
        if (baby != null) {
            Calendar babyDob = Calendar.getInstance();
            babyDob.setTime(baby.getDobAsDate());

            ageRangeString = DateUtil.getContentAgeRangeForBabyDob(babyDob);
        }

        return ageRangeString;
    }
	
	private String setupInitialDate() {
        allAgeStrings = FeedDataManager.getAgeStrings();
        String initialAgeString = getCurrentBabyDateString();
        allAgeStringsIndex = allAgeStrings.indexOf(initialAgeString);
        return initialAgeString;
	}
	
	/**
	 * Resets the position and last-month flag only; the list is rebuilt on the next setupFragment.
	 */
	public void updateInitialDate() {
		ageString = setupInitialDate();
        onAgeStringChanged();
	}

	// isDateChange indicate if it's due to date change
	private void refreshFeed(boolean isDateChange, int prevPageNumber, int allAgeStringsIndex) {
		// A date change gets a new ImageFetcher from feedPerformance, publishes it app-wide and
		// builds a fresh adapter around it; the null guard comes first because onFeedChanged is
		// called on the field.
		if (isDateChange) {
            nullFeedPerformanceBugFix();
            mImageFetcher = feedPerformance.onFeedChanged(prevPageNumber, ageString, getFragmentManager());
            Application.get().setImageFetcher(mImageFetcher);
            arrAdapter = ((HomeActivity) getActivity()).getVerticalFeedAdapterInstance(mImageFetcher);
            listVerticalFeed.setAdapter(arrAdapter);
			((HomeActivity) getActivity()).setListAdapter(arrAdapter);
		}
		
		((HomeActivity) getActivity()).clearSponsorMap();
		((HomeActivity) getActivity()).setDataList(mFeedListItems);
		((HomeActivity) getActivity()).setListView(listVerticalFeed, !trashPreloadAds);
		// Clears the one-shot flag so later refreshes go back to passing true to setListView.
		if (this.trashPreloadAds) {
            this.trashPreloadAds = false;
        }

		((HomeActivity) getActivity()).sendPageMetrics(prevPageNumber, allAgeStringsIndex);

		// The else branch covers the first refresh, when setupFragment runs before any adapter
		// exists.
		if (arrAdapter != null) {
			arrAdapter.notifyDataSetChanged();
        } else {
            arrAdapter = ((HomeActivity) getActivity()).getVerticalFeedAdapterInstance(mImageFetcher);
            listVerticalFeed.setAdapter(arrAdapter);
            ((HomeActivity) getActivity()).setListAdapter(arrAdapter);
		}
	}

    private void configureDateChanger(View rootView) {
        ImageView next_week = (ImageView) rootView.findViewById(R.id.home_header_view_next);
        // MULTIPLY tints the arrow drawables with the header blue.
        next_week.getDrawable().setColorFilter(Color.parseColor("#379fe3"), PorterDuff.Mode.MULTIPLY);
        ImageView prev_week = (ImageView) rootView.findViewById(R.id.home_header_view_prev);
        prev_week.getDrawable().setColorFilter(Color.parseColor("#379fe3"), PorterDuff.Mode.MULTIPLY);

        contentDate = (TextView) rootView.findViewById(R.id.home_header_view_text);
        contentDate.setTextColor(Color.GRAY);

        View nextParent = rootView.findViewById(R.id.home_header_view_next_root);
        // Clicks go to the larger root views, and only when the layout contains them.
        if (nextParent != null) {
            nextParent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    moveFeedNextDate();
                }
            });
        }
        View prevParent = rootView.findViewById(R.id.home_header_view_prev_root);
        if (prevParent != null) {
            prevParent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    moveFeedPrevDate();
                }
            });
        }
    }

	private void moveFeedPrevDate() {		
		// Bounded below at 0; the index is decremented before moveFeed, so the field already holds
		// the new position when the list is rebuilt.
		if (allAgeStringsIndex - 1 >= 0) {
			moveFeed(--allAgeStringsIndex, FEED_BACKWARD);

			if (events != null) {
				events.feedPrevious();
			}
		}
	}

    /**
     * Preloads unless the age string is the last month; a null ageString still preloads.
     */
    private boolean shouldPreLoad() {
        return ageString == null || !ageString.toLowerCase().contains(LAST_MONTH);
    }

	private void moveFeed(int jumpToIndex, int prevPage) {
        // Ignores null lists and out-of-range targets, so a bad index leaves all state untouched.
        if (allAgeStrings == null || jumpToIndex < 0 || jumpToIndex >= allAgeStrings.size()) {
            return;
        }

		ageString = allAgeStrings.get(jumpToIndex);
        onAgeStringChanged();

        // Navigating always drops milestones, both for this build and for later resumes.
        showMileStones = false;
        prepareFeedList(ageString, false, shouldPreLoad(), null);
        refreshFeed(true, prevPage, jumpToIndex);
        
        if (events != null) {
            events.didChangeContentDate();
        }
        
        if (listVerticalFeed != null) {
			// Jumps back to the top so the new age range starts at its first card.
			listVerticalFeed.setSelectionAfterHeaderView();
        }

        // Only a timer that already existed is replaced, so scroll distance is measured fresh
        // against the new list.
        if (scrollStopTimer != null) {
            scrollStopTimer.reset();
            scrollStopTimer = null;
            resumeScrollPauseTimer();
        }
	}

	private void moveFeedNextDate() {
		if (allAgeStrings != null) {
			// Bounded above at size - 1; e.g. with 30 age strings, index 29 cannot move forward.
			if (allAgeStringsIndex + 1 <= allAgeStrings.size() - 1) {
				moveFeed(++allAgeStringsIndex, FEED_FORWARD);

				if (events != null) {
					events.feedNext();
				}
			}
		}
	}

	/**
	 * Does nothing without a selected baby row. An empty age string is treated as null, which
	 * leaves the header text unchanged but is still used for the query.
	 */
	private void prepareFeedList(final String _ageString, boolean isAddMileStones, boolean preLoad, View baseView) {
        String userSelectedBabyId = Settings.singleton(getActivity()).getSetting("preference_selected_baby", "1");
        Babies baby = Babies.findOneBy(Application.get().getDatabaseManager(), null, "_id", userSelectedBabyId);
        if (baby == null) {
            return;
        }

        String ageString = (_ageString == null || _ageString.equalsIgnoreCase("")) ? null : _ageString;
		if (ageString != null) {
			contentDate.setText(ageString);
		}

		// if the user switches weeks we reset the clicked items!
		String pastWeek = Settings.singleton(getActivity()).getPreferences().getString("pref_home_week", "Week 1");

		// Switching to a different week stores it and clears both clicked-item lists; commit
		// writes synchronously. The stored default is "Week 1".
		if (ageString != null && !pastWeek.equalsIgnoreCase(ageString) && !ageString.equalsIgnoreCase("")) {
			Settings.singleton(getActivity()).getEditor()
                    .putString("pref_home_week", ageString)
                    .putString("pref_home_clicked_list", null)
                    .putString("pref_home_temp_clicked", null)
                    .commit();
		}
        mImageFetcher.setExitTasksEarly(false);

        mIntentFeedListObj = FeedDataManager.findManyByWeek(Application.get().getContentDbManager(), ageString, null);
        // Special cards are added before cloning so they appear in the displayed list too.
        addMilestonesToFeed(isAddMileStones, baby);

		// Creates a new arraylist of clones from the intents feeds array, so we don't
		// change the intents feed.
		if (mIntentFeedListObj != null) {
            mFeedListItems = new ArrayList<Object>();
            if (preLoad) {
                // special case for checkup qa card
                nullFeedPerformanceBugFix();
                // The checkup card background is preloaded once per build, before the loop.
                feedPerformance.loadScaledCheckupCardBackground(mImageFetcher,
                        new ImageView(getActivity()), getResources(), Constants.QA_CARD_RATIO, baseView);
            }

            for (Feed intentFeedObj : mIntentFeedListObj) {
                try {
                    // A failed clone leaves that item out of the displayed list, but the preload
                    // below still runs for it.
                    mFeedListItems.add(intentFeedObj.clone());
                } catch (CloneNotSupportedException e) {
                    // the item is skipped
                }
                if (preLoad) {
                    // Weekly feature cards preload from the feed URL; AskMyDr cards preload their
                    // drawable only when its resource id is positive.
                    if (intentFeedObj.getFeedType() == Feed.FeedType.FeedTypeWeeklyFeature) {
                        BabyUtils.loadImageResizable(
                                intentFeedObj.getUrl(),
                                new ImageView(getActivity()),
                                null,
                                mImageFetcher,
                                getResources(),
                                Constants.WEEKLYFEATURE_CARD_RATIO,
                                baseView);
                    } else if (intentFeedObj.getFeedType() == Feed.FeedType.FeedTypeAskMyDr) {
                        int drawableResId = intentFeedObj.getDrawableResouceId();
                        if (drawableResId > 0) {
                            nullFeedPerformanceBugFix();
                            feedPerformance.loadScaledAskMyDr(mImageFetcher, drawableResId,
                                    new ImageView(getActivity()), getResources(), Constants.ASKDR_CARD_RATIO, baseView);
                        }
                    }
                }
            }
		}
	}

    private void onAgeStringChanged() {
        // Lowercasing first lets "Month 25" match as well as "month 25".
        if (ageString != null && ageString.toLowerCase().contains(LAST_MONTH)) {
            ((HomeActivity) getActivity()).setIsLastMonth(true);
        } else {
            ((HomeActivity) getActivity()).setIsLastMonth(false);
        }
    }

	private void addMilestonesToFeed(boolean isAddMileStones, Babies baby) {
		// adds the baby milestone to the feed
		if (isAddMileStones) {
			Calendar dob = Calendar.getInstance();
			dob.setTime(baby.getDobAsDate());

			mIntentFeedListObj = addSpecialFeeds(mIntentFeedListObj, dob);
		}
	}

	/*
	 * Prepends the pre-birth or birthday feeds, depending on the baby's age.
	 */
	private ArrayList<Feed> addSpecialFeeds(ArrayList<Feed> feedArray, Calendar birthDate) {
		Calendar currentDate = Calendar.getInstance();
		long elapsedTime = DateUtil.getElapsedTime(birthDate, currentDate);

		// Timeline: not born
		if (elapsedTime <= 0) {
			feedArray.addAll(0, FeedDataManager.getFeedByType(Application.get().getContentDbManager(), "prebirth"));
		} else {
			// include years and weeks
            int yearsDiff = DateUtil.getAgeInYears(birthDate, currentDate);
			// Adding the whole years to the birth date gives the most recent birthday.
			Calendar nextYearBirthdate = (Calendar) birthDate.clone();
            nextYearBirthdate.add(Calendar.YEAR, yearsDiff);

			long secondsSinceBirthday = DateUtil.getElapsedTime(nextYearBirthdate, currentDate);
			// The elapsed value is treated as seconds: 604800 is 7 × 24 × 3600. E.g. 1 year and 3
			// days gives yearsDiff 1 and 259200 / 604800 = 0, so the first-birthday cards are
			// added; at 10 days weeksDiff is 1 and nothing is added.
			int weeksDiff = (int) (secondsSinceBirthday / 604800L);

			// timeline: within the week of the first birthday
			if (weeksDiff == 0 && yearsDiff == 1) {
				feedArray.addAll(0, FeedDataManager.getFeedByType(Application.get().getContentDbManager(), "firstbirthday"));
			} else if (yearsDiff == 2 && weeksDiff == 0) {
				feedArray.addAll(0, FeedDataManager.getFeedByType(Application.get().getContentDbManager(), "secondbirthday"));
			}
		}

		return feedArray;
	}

	/**
	 * May be null; every callback in this class checks for that first.
	 */
	public void setEvents(HomeFragmentEvents events) {
		this.events = events;
	}

	/**
	 * Callbacks for the host: date changes, navigation direction, article opens and page views
	 * from scroll pauses.
	 */
	public interface HomeFragmentEvents {
		void didChangeContentDate();
		void feedNext();
		void feedPrevious();
		void requestShowArticle(Feed feed);
        void requestPageViewCall(int pageNumber);
	}

    public void setFeedPerformance(FeedPerformance feedPerformance) {
        this.feedPerformance = feedPerformance;
    }

    /**
     * Read and cleared by the next refreshFeed.
     */
    public void trashPreloadAdCalls(boolean trashAds) {
        this.trashPreloadAds = trashAds;
    }
}
