/*
 * Shows one day's tracker entries as a single scrolling list split into feeding, nursing, sleep
 * and diaper sections. Each data setter swaps in its list, rebuilds the flat displayData list of
 * header keys, entries and NO_ENTRY markers, and notifies the adapter. The adapter's getView then
 * picks a row builder by the element's type. Header labels and totals are read from fields when a
 * header is bound, so the total setters only take effect the next time a header is drawn. A
 * scroll-stop timer is attached on resume and reset on pause, and it reports whole pages scrolled
 * to the host through TrackerSummaryEvents.
 */
package com.beltenex.baby.tracker;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.beltenex.baby.R;
import com.beltenex.baby.database.objects.DiaperTracker;
import com.beltenex.baby.database.objects.FeedingTracker;
import com.beltenex.baby.database.objects.SleepTracker;
import com.beltenex.baby.invite.WBInvitationUI;
import com.beltenex.baby.utils.DateUtil;
import com.beltenex.baby.utils.ListViewScrollDistanceStopTimer;
import com.beltenex.baby.utils.OnlyFireOnScrollDown;
import com.beltenex.baby.views.CircleTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Setters may be called before onCreateView; the data is kept in fields and picked up when the
 * view and adapter are created.
 */
public class TrackerSummaryFragment extends Fragment {

    /**
     * Integer view tags record which row kind a view was built as. The adapter reports a single
     * view type, so ListView can hand any recycled row back as convertView.
     */
    private static final int NO_ENTRY_TYPE_TAG = 9999;
    private static final int HEADER_TYPE_TAG = 20;
    private static final int DATA_ROW_TYPE_TAG = 444;

    /**
     * These keys are stored directly in displayData as section markers; getView treats any String
     * containing "_HEADER" as a header, so any new key must keep that suffix.
     */
    private static final String FEED_HEADER = "FEED_HEADER";
    private static final String NURSING_HEADER = "NURSING_HEADER";
    private static final String SLEEP_HEADER = "SLEEP_HEADER";
    private static final String DIAPER_HEADER = "DIAPER_HEADER";

    /**
     * Added after a header whose list is empty; it must not contain "_HEADER" or getView would
     * build a header for it.
     */
    private static final String NO_ENTRY = "NO_ENTRIES";

    private Adapter adapter;
    private ListView listView;
    /**
     * These start empty and every setter replaces null with an empty list, so they are never null;
     * non-null lists are held by reference as passed in.
     */
    private List<FeedingTracker> nursing = new ArrayList<>();
    private List<FeedingTracker> feeding = new ArrayList<>();
    private List<SleepTracker> sleeping = new ArrayList<>();
    private List<DiaperTracker> diaper = new ArrayList<>();
    /**
     * Header total texts read by getHeaderTotalText when a header binds; each is null until its
     * setter is called.
     */
    private String nursingString;
    private String feedingString;
    private String sleepingString;
    private String diaperString;
    // used for interactions in the activity that hosts this object.
    private TrackerSummaryEvents events;
    /**
     * Flat rows the adapter renders, replaced by a new list on every constructDisplayList call;
     * getItem and getCount read this field directly, so they see the latest list.
     */
    private List<Object> displayData = new ArrayList<>();
    /**
     * Created lazily on the first resume and kept across later pause/resume cycles.
     */
    private ListViewScrollDistanceStopTimer scrollStopTimer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.tracker_summary_fragment, container, false);
        this.listView = (ListView) rootView.findViewById(R.id.tracker_summary_fragment_list);
        // Built before the adapter is attached so the first getCount already includes data set
        // before the view existed.
        this.constructDisplayList();
        // Resource id 0 is never used because Adapter overrides getView, getItem and getCount.
        this.adapter = new Adapter(this.getActivity(), 0);
        if (this.listView != null) {
            this.listView.setAdapter(this.adapter);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds the scroll listener on every resume because onCreateView may have replaced
        // listView since the last one.
        this.resumeScrollStopTimer();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Nothing happens here if the timer was never created.
        this.resetTimer();
    }

    /**
     * Set the nursing {@link FeedingTracker} data.
     *
     * @param nursing data to be used.
     */
    public void setNursing(List<FeedingTracker> nursing) {
        // A null list becomes empty, so the section shows the no-entry row instead of failing.
        if (nursing != null) {
            this.nursing = nursing;
        } else {
            this.nursing = new ArrayList<>();
        }
        // addSection copies the entries into a new displayData, so later changes to the passed
        // list only show after another setter rebuilds it.
        this.constructDisplayList();
        // The adapter is null until onCreateView runs; the rebuilt list is picked up there
        // instead.
        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }
    }

    /**
     * Set the total text shown in the nursing header.
     *
     * @param totalString string passed in.
     */
    public void setNursingString(String totalString) {
        // Neither rebuilds nor notifies; the new total appears the next time a nursing header is
        // bound, for example after a data setter calls notifyDataSetChanged.
        this.nursingString = totalString;
    }

    /**
     * Set the feeding {@link FeedingTracker} information.
     *
     * @param feeding data to be used.
     */
    public void setFeeding(List<FeedingTracker> feeding) {
        // Same null handling, rebuild and notify as setNursing.
        if (feeding != null) {
            this.feeding = feeding;
        } else {
            this.feeding = new ArrayList<>();
        }
        this.constructDisplayList();
        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }
    }

    /**
     * Set the total text shown in the feeding header.
     *
     * @param totalString string passed in.
     */
    public void setFeedingString(String totalString) {
        // As with setNursingString, the text shows only on the next header bind.
        this.feedingString = totalString;
    }

    /**
     * Set the sleeping {@link SleepTracker} data.
     *
     * @param sleeping data to be used.
     */
    public void setSleeping(List<SleepTracker> sleeping) {
        // Same null handling, rebuild and notify as setNursing.
        if (sleeping != null) {
            this.sleeping = sleeping;
        } else {
            this.sleeping = new ArrayList<>();
        }
        this.constructDisplayList();
        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }
    }

    /**
     * Set the total text shown in the sleeping header.
     *
     * @param totalString string passed in.
     */
    public void setSleepingString(String totalString) {
        this.sleepingString = totalString;
    }

    /**
     * Set the diaper {@link DiaperTracker} data.
     *
     * @param diaper data to be used.
     */
    public void setDiaper(List<DiaperTracker> diaper) {
        // Same null handling, rebuild and notify as setNursing.
        if (diaper != null) {
            this.diaper = diaper;
        } else {
            this.diaper = new ArrayList<>();
        }
        this.constructDisplayList();
        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }
    }

    /**
     * Set the total text shown in the diaper header.
     *
     * @param totalString string passed in.
     */
    public void setDiaperString(String totalString) {
        this.diaperString = totalString;
    }

    /**
     * Set the tracker events for the activity that hosts this Fragment.
     *
     * @param events event interface usually an activity.
     */
    public void setEvents(TrackerSummaryEvents events) {
        this.events = events;
    }

    /**
     * Diaper rows show the kind on the left and the time in the middle. The data line is always
     * cleared because diaper entries have no amount or duration.
     */
    private View getDiaperDataRow(View convertView, DiaperTracker trackerToUse) {
        View retVal = this.getDataRow(convertView);
        if (trackerToUse != null && retVal != null) {
            TextView left = (TextView) retVal.findViewById(R.id.tracker_summary_row_left_text);
            // Type ids 1, 2 and 3 map to Wet, Dirty and Both; any other id sets the label blank
            // rather than keeping a reused row's text.
            if (trackerToUse.getTypeId() == 1) {
                left.setText("Wet");
            } else if (trackerToUse.getTypeId() == 2) {
                left.setText("Dirty");
            } else if (trackerToUse.getTypeId() == 3) {
                left.setText("Both");
            }  else {
                left.setText("");
            }
            TextView right = (TextView) retVal.findViewById(R.id.tracker_summary_row_time);
            right.setText(trackerToUse.getTime());
            TextView bottom = (TextView) retVal.findViewById(R.id.tracker_summary_row_data);
            bottom.setText("");
        }else if (retVal != null) {
            TextView left = (TextView) retVal.findViewById(R.id.tracker_summary_row_left_text);
            left.setText("");

            TextView right = (TextView) retVal.findViewById(R.id.tracker_summary_row_time);
            right.setText("");

            TextView bottom = (TextView) retVal.findViewById(R.id.tracker_summary_row_data);
            bottom.setText("");
        } else {
            // Falls back to an empty TextView so getView never returns null.
            return this.shouldNotReachHere();
        }
        return retVal;
    }

    /**
     * Sleep rows show the sleep length type, the start time and the elapsed milliseconds formatted
     * by DateUtil.
     */
    private View getSleepDataRow(View convertView, SleepTracker trackerToUse) {
        View retVal = this.getDataRow(convertView);
        if (retVal != null && trackerToUse != null) {
            TextView left = (TextView) retVal.findViewById(R.id.tracker_summary_row_left_text);
            TextView center = (TextView) retVal.findViewById(R.id.tracker_summary_row_time);
            TextView bottom = (TextView) retVal.findViewById(R.id.tracker_summary_row_data);
            left.setText(trackerToUse.getSleepLengthType());
            center.setText(trackerToUse.getStartTime());
            bottom.setText(DateUtil.convertMillisecondsToDisplayString(trackerToUse.getElapsedTime()));
        }else if (retVal != null) {
            TextView left = (TextView) retVal.findViewById(R.id.tracker_summary_row_left_text);
            left.setText("");

            TextView right = (TextView) retVal.findViewById(R.id.tracker_summary_row_time);
            right.setText("");

            TextView bottom = (TextView) retVal.findViewById(R.id.tracker_summary_row_data);
            bottom.setText("");
        } else {
            return this.shouldNotReachHere();
        }
        return retVal;
    }

    /**
     * Reuses viewToUse only when its tag is the Integer DATA_ROW_TYPE_TAG. A null view, a header,
     * a no-entry row or an untagged view leads to a fresh tracker_summary_row inflate. The
     * feeding, sleep and diaper builders share this row and each overwrite all three texts.
     */
    private View getDataRow(View viewToUse) {
        boolean isDataRow = false;
        if (viewToUse != null) {
            if (viewToUse.getTag() instanceof Integer) {
                Integer tag = (Integer) viewToUse.getTag();
                isDataRow = tag == DATA_ROW_TYPE_TAG;
            }
        }
        return isDataRow ? viewToUse : LayoutInflater.from(this.getActivity()).inflate(R.layout.tracker_summary_row, null, false);
    }

    /**
     * Feeding rows map the source id to a label, show the start time, and choose the data line by
     * source.
     */
    private View getFeedingDataRow(View convertView, FeedingTracker trackerToUse) {
        View retVal = this.getDataRow(convertView);
        if (retVal != null && trackerToUse != null) {
            TextView left = (TextView) retVal.findViewById(R.id.tracker_summary_row_left_text);
            TextView center = (TextView) retVal.findViewById(R.id.tracker_summary_row_time);
            TextView bottom = (TextView) retVal.findViewById(R.id.tracker_summary_row_data);
            int feedingSourceId = trackerToUse.getSourceId();
            // source ids: 0 bottle, 1 left, 2 right, 3 solids
            if (feedingSourceId == 0) {
                left.setText("Bottle");
            } else if (feedingSourceId == 1) {
                left.setText("Left");
            } else if (feedingSourceId == 2) {
                left.setText("Right");
            } else if (feedingSourceId == 3) {
                left.setText("Solids");
            } else {
                left.setText("");
            }
            center.setText(trackerToUse.getStartTime());
            // Breast sides (1 and 2) show a duration, while bottle and solids (0 and 3) show an
            // amount.
            if (feedingSourceId == 2 || feedingSourceId == 1) {
                bottom.setText(DateUtil.convertMillisecondsToDisplayString(trackerToUse.getElapsedTime()));
            } else if (feedingSourceId == 0 || feedingSourceId == 3) {
                // Unit 0 means ounces and any other value means millilitres, joined without a
                // space; a quantity printing as 4 with unit 0 shows "4oz".
                bottom.setText(trackerToUse.getConsumedQuantity() + (trackerToUse.getFeedingUnit() == 0 ? "oz" : "ml"));
            } else {
                // An unknown source id leaves the data line blank.
                bottom.setText("");
            }
        }else if (retVal != null) {
            TextView left = (TextView) retVal.findViewById(R.id.tracker_summary_row_left_text);
            left.setText("");

            TextView right = (TextView) retVal.findViewById(R.id.tracker_summary_row_time);
            right.setText("");

            TextView bottom = (TextView) retVal.findViewById(R.id.tracker_summary_row_data);
            bottom.setText("");
        } else {
            return this.shouldNotReachHere();
        }
        return retVal;
    }

    /**
     * Last-resort view returned when no proper row can be built, so the adapter never hands
     * ListView a null.
     */
    private TextView shouldNotReachHere() {
        return new TextView(this.getActivity());
    }

    /**
     * Same tag check as getDataRow but against NO_ENTRY_TYPE_TAG, inflating with the adapter's
     * context.
     */
    private View getNoEntryRow(View viewToUse, Context context) {
        boolean isNoEntryRow = false;
        if (viewToUse != null) {
            if (viewToUse.getTag() instanceof Integer) {
                Integer tag = (Integer) viewToUse.getTag();
                isNoEntryRow = tag == NO_ENTRY_TYPE_TAG;
            }
        }
        return isNoEntryRow ? viewToUse : LayoutInflater.from(context).inflate(R.layout.tracker_summary_no_entry, null, false);
    }

    /**
     * Reuses a convertView tagged HEADER_TYPE_TAG and otherwise inflates a header and tags it so
     * it is recognised when recycled. A null headerType or null context falls through to the blank
     * TextView.
     */
    private View getHeaderView(String headerType, View convertView, Context context) {
        View retVal = null;
        if (headerType != null) {
            boolean isHeaderView = false;
            if (convertView != null) {
                if (convertView.getTag() instanceof Integer) {
                    Integer tag = (Integer) convertView.getTag();
                    isHeaderView = tag == HEADER_TYPE_TAG;
                }
            }
            if (isHeaderView) {
                retVal = convertView;
                this.configureHeaderView(retVal, headerType);
            } else if (context != null) {
                retVal = LayoutInflater.from(context).inflate(R.layout.tracker_summary_header, null, false);
                retVal.setTag(HEADER_TYPE_TAG);
                this.configureHeaderView(retVal, headerType);
            }
        }
        return retVal != null ? retVal : this.shouldNotReachHere();
    }

    /**
     * Each known header type sets both the icon image and the top spacing visibility, because a
     * recycled header may still carry another section's settings. The label and total are set only
     * when those ids resolve to TextViews.
     */
    private void configureHeaderView(View viewToUse, String headerType) {
        if (viewToUse != null) {
            View label = viewToUse.findViewById(R.id.tracker_summary_header_text);
            if (label instanceof TextView) {
                ((TextView) label).setText(this.getHeaderText(headerType));
            }
            View total = viewToUse.findViewById(R.id.tracker_summary_header_total);
            if (total instanceof TextView) {
                ((TextView) total).setText(this.getHeaderTotalText(headerType));
            }
            View icon = viewToUse.findViewById(R.id.tracker_summary_header_icon);
            if (icon != null) {
                CircleTextView v = icon.findViewById(R.id.tracker_summary_header_circle);
                if (headerType != null) {
                    // Diaper and feeding headers hide the image and size the circle from dimension
                    // resources. Feeding also collapses the top spacing with GONE so it takes no
                    // room.
                    if (headerType.equals(DIAPER_HEADER)) {
                        ImageView image = icon.findViewById(R.id.tracker_summary_header_image);
                        image.setVisibility(View.INVISIBLE);
                        viewToUse.findViewById(R.id.tracker_summary_header_top_spacing).setVisibility(View.VISIBLE);
                        WBInvitationUI.configureDiaperCircleView(this.getActivity(), v, (int)this.getActivity().getResources().getDimension(R.dimen.summary_padding), (int)this.getActivity().getResources().getDimension(R.dimen.summary_icon_size));
                    } else if (headerType.equals(FEED_HEADER)) {
                        ImageView image = icon.findViewById(R.id.tracker_summary_header_image);
                        image.setVisibility(View.INVISIBLE);
                        viewToUse.findViewById(R.id.tracker_summary_header_top_spacing).setVisibility(View.GONE);
                        WBInvitationUI.configureFeedCircleView(this.getActivity(), v, (int)this.getActivity().getResources().getDimension(R.dimen.summary_padding), (int)this.getActivity().getResources().getDimension(R.dimen.summary_icon_size));
                    } else if (headerType.equals(SLEEP_HEADER)) {
                        ImageView image = icon.findViewById(R.id.tracker_summary_header_image);
                        image.setImageDrawable(this.getActivity().getResources().getDrawable(R.drawable.zzz_icon));
                        image.setVisibility(View.VISIBLE);
                        viewToUse.findViewById(R.id.tracker_summary_header_top_spacing).setVisibility(View.VISIBLE);
                        WBInvitationUI.configureSleepCircleView(this.getActivity(), v, 0, 200);
                    } else if (headerType.equals(NURSING_HEADER)) {
                        ImageView image = icon.findViewById(R.id.tracker_summary_header_image);
                        image.setImageDrawable(this.getActivity().getResources().getDrawable(R.drawable.mother_icon));
                        image.setVisibility(View.VISIBLE);
                        viewToUse.findViewById(R.id.tracker_summary_header_top_spacing).setVisibility(View.VISIBLE);
                        WBInvitationUI.configureNursingCircleView(this.getActivity(), v, 0, 200);
                    }
                }
            }
        }
    }

    /**
     * A null or unknown type yields ""; a known type yields its field, which may still be null.
     */
    private String getHeaderTotalText(String headerType) {
        String retVal = "";
        if (headerType != null) {
            if (headerType.equals(FEED_HEADER)) {
                retVal = this.feedingString;
            } else if (headerType.equals(DIAPER_HEADER)) {
                retVal = this.diaperString;
            } else if (headerType.equals(NURSING_HEADER)) {
                retVal = this.nursingString;
            } else if (headerType.equals(SLEEP_HEADER)) {
                retVal = this.sleepingString;
            }
        }
        return retVal;
    }

    /**
     * Labels are fixed English strings; a null or unknown type gives an empty label.
     */
    private String getHeaderText(String headerType) {
        String retVal = "";
        if (headerType != null) {
            if (headerType.equals(FEED_HEADER)) {
                retVal = "Feeding Total";
            } else if (headerType.equals(DIAPER_HEADER)) {
                retVal = "Diaper Total";
            } else if (headerType.equals(NURSING_HEADER)) {
                retVal = "Nursing Total";
            } else if (headerType.equals(SLEEP_HEADER)) {
                retVal = "Sleeping Total";
            }
        }
        return retVal;
    }

    private void resumeScrollStopTimer() {

        if (this.scrollStopTimer == null) {
            // Only created once; later resumes reuse the same timer and just rebind it below.
            this.scrollStopTimer = ListViewScrollDistanceStopTimer.getInstance(this.listView,
              new OnlyFireOnScrollDown(new ListViewScrollDistanceStopTimer.OnDistanceScrolledAfterPause() {
                  @Override
                  public void onDistanceScrolledAfterPause(int pageViewHeight, int distanceFromZero, int currentScreenPosition) {
                      if (TrackerSummaryFragment.this.events != null) {
                          // Converts distance to whole pages: 2500 over a page height of 1000 is
                          // 2.5, floored to 2. A zero page height makes the float division
                          // infinite, which the int cast turns into Integer.MAX_VALUE, or NaN for
                          // 0/0, which casts to 0.
                          int linesScrolledAfterPause = (int) Math.floor(distanceFromZero / (float)pageViewHeight);
                          TrackerSummaryFragment.this.events.onScrolledPage(linesScrolledAfterPause);
                      }
                  }
              }));
        }

        // Points the timer at the current listView, which onCreateView may have replaced; the
        // scroll listener is set only when the list exists.
        this.scrollStopTimer.setListView(this.listView);
        if (this.listView != null) {
            this.listView.setOnScrollListener(this.scrollStopTimer);
        }
        this.scrollStopTimer.onResume();
    }

    private void resetTimer() {
        if (this.scrollStopTimer != null) {
            this.scrollStopTimer.reset();
        }
    }

    /**
     * Sections are always added in the order feeding, nursing, sleep, diaper, and each gets a
     * header even when empty. With two feeding entries and the rest empty, the list has nine
     * items: FEED_HEADER and both entries, then each other header followed by NO_ENTRIES.
     */
    private void constructDisplayList() {
        this.displayData = new ArrayList<>();

        this.addSection(FEED_HEADER, this.feeding, this.displayData);
        this.addSection(NURSING_HEADER, this.nursing, this.displayData);
        this.addSection(SLEEP_HEADER, this.sleeping, this.displayData);
        this.addSection(DIAPER_HEADER, this.diaper, this.displayData);
    }

    /**
     * Entries are copied in by addAll; a null or empty list adds the single NO_ENTRY marker
     * instead.
     */
    private void addSection(String headerString, List<?> dataToAdd, List<Object> displayList) {
        displayList.add(headerString);
        if (dataToAdd != null && dataToAdd.size() > 0) {
            displayList.addAll(dataToAdd);
        } else {
            displayList.add(NO_ENTRY);
        }
    }



    /**
     * Backed by displayData rather than ArrayAdapter's own storage, which stays empty. It keeps
     * the default single view type, so the row builders check tags before reusing convertView.
     */
    private class Adapter extends ArrayAdapter<Object> {

        public Adapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public Object getItem(int position) {
            return TrackerSummaryFragment.this.displayData.get(position);
        }

        @Override
        public int getCount() {
            return TrackerSummaryFragment.this.displayData.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View retVal = null;
            Object o = this.getItem(position);
            // The header check runs first and relies on the "_HEADER" suffix, while NO_ENTRY is
            // matched by exact equality.
            if (o instanceof String &&( ((String) o).contains("_HEADER"))) {
                retVal = TrackerSummaryFragment.this.getHeaderView((String)o,convertView, this.getContext());
            } else if (o instanceof FeedingTracker) {
                retVal = TrackerSummaryFragment.this.getFeedingDataRow(convertView, (FeedingTracker) o);
            } else if (o instanceof SleepTracker) {
                retVal = TrackerSummaryFragment.this.getSleepDataRow(convertView, (SleepTracker) o);
            } else if (o instanceof DiaperTracker) {
                retVal = TrackerSummaryFragment.this.getDiaperDataRow(convertView, (DiaperTracker) o);
            } else if (o instanceof String && ((String) o).equals(NO_ENTRY)) {
                retVal = TrackerSummaryFragment.this.getNoEntryRow(convertView, this.getContext());
            } else {
                // Any unrecognised element renders as a blank TextView.
                retVal = TrackerSummaryFragment.this.shouldNotReachHere();
            }
            return retVal;
        }
    }

    /**
     * Implemented by the host and set through setEvents; it receives the floored page count
     * computed in resumeScrollStopTimer, and nothing is sent while it is null.
     */
    public interface TrackerSummaryEvents {
        void onScrolledPage(int pageNumber);
    }
}
