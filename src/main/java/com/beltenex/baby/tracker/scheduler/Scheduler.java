package com.beltenex.baby.tracker.scheduler;

import android.content.Context;

/**
 * Interface to allow time-schedule notifications to work in a generic manner.
 */
public interface Scheduler {
    /**
     * Schedules a calendar notification
     * @param context - Current Context
     * @param startTime - Lower bound of time to be used in message construction
     * @param endTime - Upper bound of time to be used in message construction
     * @param calendarScheduleTime - Time to schedule the notification for
     */
    public void scheduleNotification(Context context, long startTime, long endTime, long calendarScheduleTime);

    /**
     * Cancels the given notification
     * @param context - Current Context
     */
    void cancelNotification(Context context);

    /**
     * Is the schedule notification currently enabled
     * @param context - Current Context
     * @return True if the given schedule is enabled, False otherwise
     */
    public boolean isScheduleEnabled(Context context);

    /**
     * Checks to see if there is an entry for the current day
     * @param context - Current Context
     * @return True if there is an entry for the current day, False otherwise
     */
    public boolean hasEntryForToday(Context context);

    /**
     * Sets whether or not the schedule is enabled
     * @param context - Current Context
     * @param isEnabled - True if the schedule is enabled, False otherwise
     */
    public void setIsScheduleEnabled(Context context, boolean isEnabled);

    /**
     * Retrieves the last entry's start and end in the form of a Long Array.
     * @param context - Current Context
     * @return - Array comprised of two long values: the start and end of the entry respectively
     */
    public long[] getLastEntryStartEnd(Context context);

    /**
     * Obtain the most recent setting for minutes
     * @param context - Current Context
     * @return - Minute index
     */
    public int getMinuteIndex(Context context);

    /**
     * Obtain the most recent setting for hours
     * @param context - Current Context
     * @return Hour index
     */
    public int getHourIndex(Context context);

    /**
     * Set the current hour index
     * @param context - Current Context
     * @param value - Value to set
     */
    public void setHour(Context context, int value);

    /**
     * Set the current minute index
     * @param context - Current Context
     * @param value - Value set
     */
    public void setMinute(Context context, int value);
}
