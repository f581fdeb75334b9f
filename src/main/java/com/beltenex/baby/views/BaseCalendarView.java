/*
 * Draws a month as a vertical stack of six week rows of seven day cells, under an optional header.
 * Layouts, view ids, colors and per-day styling are left to subclasses through the abstract hooks.
 * setDate normalizes a date to the first of its month, rewrites the header and walks a shared
 * Calendar cursor through all 42 cells, starting on the Sunday on or before the first; rows and
 * cells are created once and reused on later calls. init runs from the constructor, so every hook
 * it reaches is called before any subclass constructor body has run. moveMonthUp and moveMonthDown
 * shift the shown month by one.
 */
package com.beltenex.baby.views;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beltenex.baby.R;

import java.util.Calendar;
import java.util.Date;

public abstract class BaseCalendarView extends LinearLayout
{
    /**
     * Cursor that each configureDay call advances by one day, so the cells must be filled in row
     * and column order.
     */
    private Calendar mCalendar = null;
    private View.OnClickListener mOnDayClickListener;

    private static final int MONTH_UP = 1;
    private static final int MONTH_DOWN = -1;
    /**
     * Height of the first week row once a layout pass has measured it; it stays 0 until then and
     * sets the square size in makeCellSquare.
     */
    private int mWeekHeight;
    /**
     * Per instance: this calendar's today cell, or null when the shown grid does not contain today.
     */
    private View todayView;
    /**
     * Midnight on the first of the shown month; updateMonth steps from it.
     */
    private Date mCurrentDate;


    public BaseCalendarView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public BaseCalendarView(Context context)
    {
        super(context);
        init();
    }

    public void setHeader(long timeInMillis)
    {

        CharSequence cs = DateFormat.format("MMMM yyyy", timeInMillis);

        ((TextView) findViewById(getMonthTextResId())).setText(cs);

    }

    public Date getFirstOfMonthDate()
    {
        return mCurrentDate;
    }


    public void setDate(Date date)
    {
        // Stays true unless date equals the stored first-of-month exactly, so any other instant in
        // the same month still triggers onMonthChanged.
        boolean firstOfMonthChanged = true;
        Calendar monthBefore;
        Calendar monthAfter;
        Calendar firstOfMonth;
        boolean todayFound = false;
        todayView = null;

        //capture the current day so we can track if we are currently on this day to show
        Calendar todayCal = Calendar.getInstance();
        // This is a day-level string, so comparing it with each cell's formatted date ignores the
        // time of day.
        String todayString =  DateFormat.format("MMM dd, yyyy", todayCal.getTimeInMillis()).toString();


        //now reset the calendar to be scanning through the days of the month
        mCalendar = Calendar.getInstance();
        // With a null date the cursor keeps the current time, so the current month is shown.
        if (date != null)
        {
            mCalendar.setTime(date);
        }
        mCalendar.set(Calendar.DAY_OF_MONTH, 1);
        mCalendar.set(Calendar.MILLISECOND, 0);
        mCalendar.set(Calendar.SECOND, 0);
        mCalendar.set(Calendar.MINUTE, 0);
        mCalendar.set(Calendar.HOUR_OF_DAY, 0);

        // see if we are moving to a new first of the month date
        if (date != null && mCurrentDate != null && date.compareTo(mCurrentDate) == 0)
        {
            firstOfMonthChanged = false;
        }

        mCurrentDate = mCalendar.getTime();

        setHeader(mCalendar.getTime().getTime());
        // monthAfter becomes the first of the next month and bounds the enabled range in
        // configureDay.
        monthAfter = (Calendar) mCalendar.clone();
        monthBefore = (Calendar) mCalendar.clone();
        monthAfter.add(Calendar.MONTH, 1);
        monthBefore.add(Calendar.MONTH, -1);
        mCalendar.set(Calendar.DAY_OF_MONTH, 1);
        firstOfMonth = (Calendar) mCalendar.clone();
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so backing up firstDay - 1 days
        // lands on a Sunday; if the first is a Wednesday (4), the grid starts three days earlier.
        int firstDay = mCalendar.get(Calendar.DAY_OF_WEEK);
        mCalendar.add(Calendar.DAY_OF_WEEK, -(firstDay - 1));

        // Six rows of seven cells cover any month wherever its first day falls; the leftover cells
        // show days of the neighboring months.
        for (int week = 0; week < 6; week++)
        {
            LinearLayout row = configureWeek(week);

            for (int day = 0; day < 7; day++)
            {
                todayFound = configureDay(todayString, monthAfter, firstOfMonth, todayFound, row, day);
            }

        }

        // we have a new first of month date so we need to force reload
        if (firstOfMonthChanged)
        {
            // Runs after every cell is configured, so a listener sees the finished grid.
            onMonthChanged();
        }

    }

    /**
     * Returns the row tagged "week" plus the index, creating and adding it only when it does not
     * exist yet, so repeated setDate calls reuse the same rows.
     */
    private LinearLayout configureWeek(int week)
    {
        String weekTag = "week" + week;
        LinearLayout row;

        row = (LinearLayout) findViewWithTag(weekTag);

        if (row == null)
        {
            row = new LinearLayout(getContext());
            row.setTag(weekTag);
            row.setOrientation(LinearLayout.HORIZONTAL);

            ViewTreeObserver treeObserver = row.getViewTreeObserver();

            if (treeObserver != null)
            {
                final LinearLayout weekRow = row;
                // Records the first nonzero row height and redraws; once mWeekHeight is set, later
                // layout passes leave it untouched.
                treeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
                {
                    @Override
                    public void onGlobalLayout()
                    {
                        if (mWeekHeight == 0)
                        {
                            mWeekHeight = weekRow.getHeight();
                            invalidate();

                        }
                    }
                });
            }

            // Zero height with weight 1 splits the vertical space evenly among the rows.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, 0);
            lp.weight = 1;

            if (week != 0)
            {
                // this provides space between the day rows (weeks)
                lp.setMargins(0, (int) getResources().getDimension(R.dimen.calendar_row_padding), 0, 0);
            }

            addView(row, lp);

        }
        return row;
    }

    /**
     * Fills one cell from the cursor's current day, then advances the cursor by one day. It
     * returns the updated todayFound so that only the first matching cell gets the today
     * background color.
     */
    private boolean configureDay(String todayString, Calendar monthAfter, Calendar firstOfMonth, boolean todayFound, LinearLayout row, int day)
    {

        View dayView;
        // An existing cell is cleared through resetCell before it is refilled; a new one is
        // inflated, given a click relay and square sizing, then added.
        if (row.getChildCount() > day)
        {
            dayView = row.getChildAt(day);
            resetCell(dayView);
        }
        else
        {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
                    LayoutParams.MATCH_PARENT);
            lp.weight = 1;
            dayView = View.inflate(getContext(), getCellResource(), null);
            dayView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The listener is read at click time, so setDayOnClickListener may be called
                    // after the cells exist.
                    if (mOnDayClickListener != null)
                    {
                        mOnDayClickListener.onClick(v);
                    }
                }
            });
            makeCellSquare(dayView);
            row.addView(dayView, lp);
        }


        TextView cellLabel = (TextView) dayView.findViewById(getDateTextResId());
        cellLabel.setText(mCalendar.get(Calendar.DAY_OF_MONTH) + "");

        if (!todayFound && isToday(todayString))
        {
            setTodayView(dayView);
            dayView.findViewById(getCellBackgroundId()).setBackgroundColor(getTodayColor());
            todayFound = true;
        }
        else
        {
            dayView.findViewById(getCellBackgroundId()).setBackgroundColor(getDayColor());
        }

        boolean monthAfterFirstMonth = mCalendar.after(monthAfter);
        boolean equalsMonth = mCalendar.getTimeInMillis() == monthAfter.getTimeInMillis();

        // flag to disable the day if it is before or after our months of interest
        boolean enabled = false;

        // A day is enabled when firstOfMonth <= day < monthAfter; the first of the next month
        // equals monthAfter, so it is disabled.
        if (!mCalendar.before(firstOfMonth) && !monthAfterFirstMonth && !equalsMonth)
        {
            enabled = true;
            cellLabel.setTextColor(getDateColor());

            // Today's label turns white to stand out on the today background.
            if (isToday(todayString))
            {
                cellLabel.setTextColor(Color.WHITE);
            }
        }
        else
        {
            cellLabel.setTextColor(getDisabledDateColor());
        }

        // The tag is the day's midnight in milliseconds as a Long, which click handlers read back
        // from the view.
        dayView.setTag(mCalendar.getTimeInMillis());

        // A clone is passed so that configureDayCell cannot move the cursor.
        Calendar tempCal = (Calendar) mCalendar.clone();

        configureDayCell(tempCal, dayView, enabled, isToday(todayString));

        mCalendar.add(Calendar.DATE, 1);

        return todayFound;
    }

    /**
     * After each layout pass, a cell whose width and height differ is resized to a square of
     * mWeekHeight minus the block padding; with mWeekHeight 120 and padding 8 it becomes 112 by
     * 112. A cell whose width already equals mWeekHeight is left as it is.
     */
    private void makeCellSquare(View dayView)
    {

        final View dayCellView = dayView.findViewById(getCellBackgroundId());
        ViewTreeObserver treeObserver = dayCellView.getViewTreeObserver();

        if (treeObserver != null)
        {
            treeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    int width = dayCellView.getWidth();
                    int height = dayCellView.getHeight();

                    if (width > 0 && height > 0 && width != height)
                    {
                        if (!(width == mWeekHeight))
                        {
                            ViewGroup.LayoutParams params = dayCellView.getLayoutParams();
                            int padding = (int) getResources().getDimension(R.dimen.calendar_block_padding);
                            params.height = mWeekHeight - padding;
                            params.width = mWeekHeight - padding;
                            dayCellView.setLayoutParams(params);

                        }

                    }
                }
            });
        }
    }

    private boolean isToday(String todayString)
    {
       // Uses the same pattern as todayString, so two times match when they share day, month and
       // year.
       return DateFormat.format("MMM dd, yyyy", mCalendar.getTimeInMillis()).toString().equals(todayString);
    }

    public View getTodayView()
    {
        return todayView;
    }

    public void setTodayView(View view)
    {
        todayView = view;
    }

    /**
     * Resets only cells that already exist; any row that setDate has not created yet is skipped.
     */
    public void resetAllCells()
    {

        for (int week = 0; week < 6; week++)
        {
            LinearLayout row;

            String weekTag = "week" + week;

            //if this is found then it is within the current view period, so check it out
            if ((row = (LinearLayout) findViewWithTag(weekTag)) != null)
            {
                View dayView;
                for (int day = 0; day < 7; day++)
                {

                    if (row.getChildCount() > day)
                    {
                        dayView = row.getChildAt(day);
                        resetCell(dayView);
                    }
                }
            }
        }
    }


    // ------ Methods that subclasses should override -----------

    public abstract int getCalendarHeader();

    /**
     * Layout inflated for each day cell; configureDayCell and resetCell receive views built from
     * it.
     */
    public abstract int getCellResource();

    public abstract int getMonthTextResId();

    public abstract int getDateTextResId();

    public abstract int getCellBackgroundId();

    public abstract int getDisabledDateColor();

    public abstract int getDateColor();

    public abstract int getDayColor();

    public abstract int getTodayColor();

    /**
     * Called on a reused cell before it is relabeled for a new day.
     */
    public abstract void resetCell(View dayView);

    /**
     * view is a view inflated from the resource specified in {@link #getCellResource()}
     * <p/>
     * Subclasses must override this in order to configure the view in their custom way
     */
    public abstract void configureDayCell(Calendar day, View view, boolean enabled, boolean isToday);

    /**
     * Called at the end of setDate whenever the first-of-month changed.
     */
    public abstract void onMonthChanged();


    /**
     * When getCalendarHeader returns a positive layout id, the header is added before the week
     * rows so it stays on top; setDate then builds the grid for the current month.
     */
    private void init()
    {
        if (getCalendarHeader() > 0)
        {
            addView(View.inflate(getContext(), getCalendarHeader(), null), new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT));
        }


        setOrientation(LinearLayout.VERTICAL);
        setDate(new Date());

    }

    public void setDayOnClickListener(View.OnClickListener onDayClickListener)
    {
        mOnDayClickListener = onDayClickListener;
    }

    public void moveMonthUp()
    {
        updateMonth(MONTH_UP);
    }

    public void moveMonthDown()
    {
        updateMonth(MONTH_DOWN);
    }

    /**
     * Adds month to the stored first-of-month and redisplays. Because the day is always 1, adding
     * months never lands past a month's end, and -1 moves back exactly one month.
     */
    public void updateMonth(int month)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(mCurrentDate);
        cal.add(Calendar.MONTH, month);
        setDate(cal.getTime());
    }

    /**
     * Returns midnight at the start of day 1 of the month containing time, in the default time
     * zone; a time on day 17 maps to day 1 at 00:00:00.000.
     */
    public static long rollTimeBackToMidnight(long time)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);

        // set the midnight of the first day of this month
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);

        return calendar.getTimeInMillis();
    }
}
