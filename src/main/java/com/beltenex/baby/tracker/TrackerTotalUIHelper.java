package com.beltenex.baby.tracker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.beltenex.baby.R;
import com.beltenex.baby.calendar.CalendarEntryFragment;
import com.beltenex.baby.database.managers.BabyDataManager;
import com.beltenex.baby.database.objects.Babies;
import com.beltenex.baby.utils.BabyUtils;
import com.beltenex.baby.utils.DateUtil;
import com.beltenex.baby.views.CalendarSelectedDateRow;
import com.beltenex.baby.views.CalendarView;

import java.util.Calendar;
import java.util.Date;

/**
 * Used to help organize code related to a specific View. In this case the tracker header that
 * contains the date, icon, and name above the viewpager.
 *
 */
public class TrackerTotalUIHelper implements CalendarEntryFragment.CalendarEntryFragmentEvents {
    // The baby that the app is tracking for.
    private Babies currentBaby;
    // the date row shown in the tracker header.
    private CalendarSelectedDateRow dateRow;
    // used for interactions in the activity that hosts this object.
    private TrackerTotalUIEvents events;
    // used for interactions in the activity that hosts this object.
    private TrackerTotalUIDelegate delegate;
    // whether or not the icon is up or down.
    private boolean isUp = false;
    // The fragment that shows the calendar.
    private CalendarEntryFragment calendarFragment;
    // the id of the part of the activity that the calendar fragment will overlap.
    private int trackerFragmentRoot;

    /**
     * Used to swap the calendar and the list fragment inside trackerFragmentRoot.
     */
    private FragmentManager fm;

    /**
     * Used for when the user clicks a date in the calendar view.
     */
    public interface TrackerTotalUIEvents {
        /**
         * Called when the calendar has been shown.
         */
        void onCalendarShown();

        /**
         * Called when the calendar has been changed when it is flipped.
         * @param startTime the start of the range.
         * @param endTime the end of the range.
         */
        void requestDataFetchWithRange(long startTime, long endTime);

        /**
         * Request new data because the date has been changed.
         * @param selectedDate the new date.
         */
        void requestDataUpdate(long selectedDate);

        /**
         * Called when a day in the calendar has been clicked.
         * @param selectedDate the new date selected.
         */
        void onDayClicked(long selectedDate);
    }

    /**
     * Used for getting delegate methods from an activity in a Helper Object like this.
     */
    public interface TrackerTotalUIDelegate {
        /**
         * Read only when the calendar fragment is first built, and the delegate is used without a
         * null check. setTrackerDelegate must be called before the calendar is first opened.
         */
        CalendarView.CalendarViewHasEntryForDay getNewEntryForDay();
    }

    // used for making sure no calendar control has multiple interactions in one hit on the view.
    private boolean singleClickPerTransition = false;
    // the fragment that should be shown when the calendar is not selected.
    private Fragment listFragment;

    /**
     * During init the header is adjusted based on the current baby's color.
     *
     * @param context the activity that contains the header.
     * @param baby the baby used to customize the header.
     * @param containerFragmentId the id for the component that has the background color.
     * @param trackerFragmentRoot the id of the container the calendar fragment is placed in.
     * @param fm the fragment manager needed to init this helper.
     */
    public TrackerTotalUIHelper(Activity context, Babies baby, int containerFragmentId, int trackerFragmentRoot, FragmentManager fm) {
        // the baby is so this helper can customize the header based on baby traits.
        this.currentBaby = baby;
        // configure the color and bg based on baby.
        View headerBar = context.findViewById(containerFragmentId);
        // Header colour is set once, from the baby given here. Later changes to currentBaby do not
        // recolour it.
        this.configureHeaderColor(context, this.currentBaby, headerBar);

        this.trackerFragmentRoot = trackerFragmentRoot;
        this.fm = fm;
    }

    /**
     * Configure the utility slot and all content that goes inside it.
     * @param context the activity calling this function.
     * @param parentView the view in the toolbar that holds content.
     * @param listener the callback object that will listen to the utility clicks.
     */
    public void configureRightUtilitySlot(Context context, RelativeLayout parentView, View.OnClickListener listener){
        // The share icon is added only when a baby was supplied.
        addShareIcon( context, parentView, currentBaby, listener);
    }

    /**
     * Configures the title of the section in the calendar strip.
     * @param title the clickable section of the toolbar with content.
     * @param text the text to show in the title area.
     */
    public void configureTitle(TextView title, String text){
        title.setText(text);
    }

    /**
     * Configure the calendar row in the activity where the calendar is shown contextually.
     * @param context the activity calling this function.
     * @param calendarRowParent the view where the calendar will be shown in a row.
     */
    public void configureCalendarRow(Context context, RelativeLayout calendarRowParent){
        // Every call creates and adds another row. Calling it twice leaves two rows in the parent.
        this.dateRow = new CalendarSelectedDateRow(context);
        this.dateRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon flips first, then the calendar opens or closes. isUp tracks only the
                // icon and does not drive the toggle.
                TrackerTotalUIHelper.this.toggleUpDownState();
                TrackerTotalUIHelper.this.onToggleCalendarClicked();
            }
        });

        addRowToParent(calendarRowParent);
    }
    private void addRowToParent(RelativeLayout parentView){
        RelativeLayout.LayoutParams fillParentParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        parentView.addView(this.dateRow, fillParentParams);
    }

    private void toggleUpDownState() {
        this.isUp = !this.isUp;
        this.dateRow.toggleIcon();
    }

    private void addShareIcon(Context context, RelativeLayout parentView, Babies onlyBaby, View.OnClickListener clickListener){
        if (context != null && parentView != null) {
            if(onlyBaby != null) {
                int padding = (int) context.getResources().getDimension(R.dimen.share_icon_tracker_padding);
                int shareIconSize = (int) context.getResources().getDimension(R.dimen.share_icon_tracker_square);

                ImageView shareIcon = new ImageView(context);
                shareIcon.setImageResource(android.R.drawable.ic_menu_share);
                shareIcon.setPadding(padding, padding,padding, padding);
                shareIcon.setOnClickListener(clickListener);

                RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(shareIconSize,shareIconSize);
                // -1 is RelativeLayout.TRUE, which switches the rule on.
                iconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
                iconParams.addRule(RelativeLayout.CENTER_VERTICAL, -1);
                parentView.addView(shareIcon, iconParams);
            }
        }
    }

    /**
     * Add activity callback function that will receive relevant activity results.
     * @param context the activity calling this function.
     * @param requestCode same as the activity that gets the request.
     * @param resultCode same as the activity that gets the result.
     * @param data same as the activity that gets the request.
     */
    public void onActivityResult(Activity context, int requestCode, int resultCode, Intent data){
        // Only this request code reloads the baby. currentBaby ends as whatever getCurrentBaby
        // returns, null included, and the header colour is not reapplied.
        if(requestCode == 1014) {
            // update the current baby so this doesnt show an incorrect new intent baby.
            Babies thisBaby = BabyDataManager.getCurrentBaby(context);
            if (this.currentBaby == null) {
                this.currentBaby = thisBaby;
            }
            this.currentBaby = thisBaby;
        }
    }
    // gets the correct tracker color and sets it to the given header.
    private void configureHeaderColor(Context context, Babies babyToUse, View headerBar) {
        if (babyToUse != null) {
            Drawable headerDrawable = BabyUtils.getHeaderBackgroundDrawableId(context, babyToUse.getAndroidColor());
            if (headerDrawable != null && headerBar != null) {
                headerBar.setBackgroundDrawable(headerDrawable);
            }
        }
    }

    /**
     * Static variant that reads the current baby itself. It does nothing when context, view or
     * baby is null.
     */
    public static void configureHeaderColorWithCurrentSelectedBaby(Context context, View parentView){
        if (context != null && parentView != null) {
            Babies babyToUse = BabyDataManager.getCurrentBaby(context);
            if (babyToUse != null) {
                Drawable headerDrawable = BabyUtils.getHeaderBackgroundDrawableId(context, babyToUse.getAndroidColor());
                if (headerDrawable != null) {
                    parentView.setBackgroundDrawable(headerDrawable);
                }
            }
        }
    }

    /**
     * Set the date label to the given time in milliseconds.
     */
    public void updateDate(long newDate) {
        // Does nothing until configureCalendarRow has created the row.
        if (this.dateRow != null) {
            this.dateRow.setText(DateUtil.getDateStringNoSuffix(newDate));
        }
    }

    /**
     * Get the calendar fragment.
     *
     * @return the calendar fragment.
     */
    public CalendarEntryFragment getCalendarFragment() {
        return this.calendarFragment;
    }

    /**
     * Set the fragment that will be shown when the calendar is absent.
     *
     * @param fragment object to show when the calendar is absent.
     */
    public void setFragment(DailyTotalFragment<?> fragment) {
        // Must be set before the calendar is closed, since the close path swaps this fragment back
        // in.
        this.listFragment = fragment;
    }

    /**
     * Create calendar if needed. If not needed then close and show old fragment.
     */
    private void onToggleCalendarClicked() {

        // Open or closed is decided by what currently sits in the container, not by isUp.
        Fragment presentFragment = this.fm.findFragmentById(this.trackerFragmentRoot);

        // if the calendar is there then remove it.
        if (presentFragment instanceof CalendarEntryFragment) {
            // move up <- animation
            FragmentTransaction ft = this.fm.beginTransaction();
            ft.setCustomAnimations(0, R.anim.slide_out_top);
            ft.replace(this.trackerFragmentRoot, this.listFragment).commit();
        } else { // add the calendar if not there.
            // Built once and reused, so the delegate's entry-for-day object is captured only on
            // the first open.
            if (this.calendarFragment == null) {
                this.calendarFragment = this.configureCalendarEntryFragment();
            }
            FragmentTransaction ft = this.fm.beginTransaction();
            ft.add(this.trackerFragmentRoot, this.calendarFragment);

            //  down -> animation
            ft.setCustomAnimations(R.anim.slide_in_top, 0);
            ft.show(this.calendarFragment);
            ft.commit();

            if (this.events != null) {
                this.events.onCalendarShown();
            }

            // Re-arms the one-click guard each time the calendar opens.
            this.singleClickPerTransition = false;
        }
    }

    /**
     * Called when a day in the calendar is clicked.
     *
     * Goal here is to grab the data, close the calendar, and then update the screen
     * with only the newly selected date.
     *
     * @param date the date that was selected.
     */
    @Override
    public void onDayClicked(long date) {
        // ignore other clicks
        // change date label
        // request new data.
        // close the calendar.
        if (!this.singleClickPerTransition) {
            // Set before any callback. Further day clicks are ignored until the calendar is opened
            // again.
            this.singleClickPerTransition = true;

            // update the date label.
            this.updateDate(date);

            // called to make the screen present new data
            if (this.events != null) {
                // Data is requested before onDayClicked is reported, so the host sees the new date
                // already requested.
                this.events.requestDataUpdate(date);
                this.events.onDayClicked(date);
            }

            // close calendar.
            this.toggleUpDownState();
            // The calendar is in the container at this point, so the toggle takes the close
            // branch.
            this.onToggleCalendarClicked();
        }
    }

    /**
     * When the month changes re-fetch all of the data that can be shown in the calendar.
     */
    @Override
    public void onMonthChanged(Date date) {
        // A null date requests nothing.
        if (date != null) {
            // configure the new dates.

            // the min date is one day before the given date.
            Calendar oneDayBack = Calendar.getInstance();
            oneDayBack.setTime(date);
            // go back one day.
            oneDayBack.add(Calendar.DAY_OF_MONTH, -1);

            // the max date is plus one the month's last day.
            Calendar oneDayForward = Calendar.getInstance();
            oneDayForward.setTime(date);
            // getActualMaximum gives the real month length, from 28 to 31, so the range always
            // ends one day past the month.
            oneDayForward.set(Calendar.DAY_OF_MONTH, oneDayForward.getActualMaximum(Calendar.DAY_OF_MONTH));
            oneDayForward.add(Calendar.DAY_OF_MONTH, 1);

            long min = oneDayBack.getTimeInMillis();
            long max = oneDayForward.getTimeInMillis();
            if (this.events != null) {
                this.events.requestDataFetchWithRange(min, max);
            }
        }
    }

    /**
     * Needs the delegate set beforehand, since it is called without a null check.
     */
    private CalendarEntryFragment configureCalendarEntryFragment() {
        CalendarEntryFragment retVal = new CalendarEntryFragment();
        retVal.setCalendarViewHasEntryForDay(this.delegate.getNewEntryForDay());
        retVal.setFragmentEvents(this);
        return retVal;
    }

    /**
     * Set the calendar events for the activity that hosts this Fragment.
     *
     * @param events event interface usually an activity.
     */
    public void setTrackerTotalEvents(TrackerTotalUIEvents events) {
        this.events = events;
    }

    /**
     * Set the calendar delegate methods  for the activity that hosts this Fragment.
     *
     * @param delegate delegate interface usually an activity.
     */
    public void setTrackerDelegate(TrackerTotalUIDelegate delegate) {
        this.delegate = delegate;
    }
}
