/*
 * Do-nothing Scheduler. Every query returns false or zero, every setter and the schedule and
 * cancel calls do nothing, and no Settings or database access happens, so callers can hold it in
 * place of a real scheduler.
 */
package com.beltenex.baby.tracker.scheduler;

import android.content.Context;

/**
 * Implementation of the Scheduler interface, left as a "meaningless" implementation
 */
public class NullScheduler implements Scheduler {

    @Override
    public void scheduleNotification(Context context, long startTime, long endTime, long calendarScheduleTime) {

    }

    @Override
    public void cancelNotification(Context context) {

    }

    @Override
    public boolean isScheduleEnabled(Context context) {
        return false;
    }

    @Override
    public boolean hasEntryForToday(Context context) {
        return false;
    }

    @Override
    public void setIsScheduleEnabled(Context context, boolean value) {

    }

    @Override
    public long[] getLastEntryStartEnd(Context context) {
        // A fresh array is returned on each call. It is {0, 0}, the same shape the other
        // schedulers return when there is no last entry.
        return new long[2];
    }

    @Override
    public int getMinuteIndex(Context context) {
        return 0;
    }

    @Override
    public int getHourIndex(Context context) {
        return 0;
    }

    @Override
    public void setHour(Context context, int value) {

    }

    @Override
    public void setMinute(Context context, int value) {

    }
}
