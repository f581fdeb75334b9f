/*
 * Nursing variant of Scheduler, built like FeedingScheduler but with its own keys and alarm. It
 * stores the nursing reminder's on/off flag and its hour and minute indexes in Settings under
 * nursing keys. It reads the selected baby's last nursing entry, which is stored as a
 * FeedingTracker row. scheduleNotification builds a possessive "...'s last nursing session"
 * message and passes it, with the fire time, to Application.scheduleNursingNotification.
 * cancelNotification rebuilds the PendingIntent with request code 2002 and the nursing data Uri.
 * That request code and Uri differ from the feeding ones, so cancelling one reminder does not
 * match the other's alarm.
 */
package com.beltenex.baby.tracker.scheduler;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.beltenex.baby.Application;
import com.beltenex.baby.database.managers.TrackingDataManager;
import com.beltenex.baby.database.objects.Babies;
import com.beltenex.baby.database.objects.FeedingTracker;
import com.beltenex.baby.notifications.NursingBroadcast;
import com.beltenex.baby.utils.DateUtil;
import com.beltenex.baby.utils.Settings;

/**
 * Implementation of the Scheduler interface for the Nursing
 * type.
 */
public class NursingScheduler implements Scheduler {
    /**
     * Looks up the baby by _id so the text can name it. If no row is found, a sentence without a
     * name is used instead.
     */
    private String getNursingMessage(String babyId, long startTime, long endTime)
    {
        String message;
        Babies babies = Babies.findOneBy(Application.get().getDatabaseManager(), null, "_id", babyId);

        if (babies != null) {
            message = "It's been " + DateUtil.getTimeElapsed(startTime, endTime) +
                    " since " + babies.getDisplayScreenName() + "'s last nursing session.";
        }
        else {
            message = "It's been " + DateUtil.getTimeElapsed(startTime, endTime) +
                    " since the last nursing session.";
        }

        return message;
    }


    @Override
    public void scheduleNotification(Context context, long startTime, long endTime, long calendarScheduleTime) {
        // The baby id defaults to "1", the same shared key and default FeedingScheduler uses.
        String babyId = Settings.singleton(context).getSetting("preference_selected_baby", "1");
        String msg = getNursingMessage(babyId, startTime, endTime);

        Application.get().scheduleNursingNotification(msg, calendarScheduleTime);
    }

    @Override
    public void cancelNotification(Context context)
    {
        // Android matches PendingIntents by request code, Intent target and data: these are the
        // ones Application.scheduleNursingNotification set the alarm with.
        Application.get().cancelNotification(PendingIntent.getBroadcast(context, 2002, new Intent(context, NursingBroadcast.class)
                .setData(Uri.parse("webmdbby://journal/nursing")),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }

    @Override
    public boolean isScheduleEnabled(Context context)
    {
        // The flag is false until setIsScheduleEnabled has saved it under this nursing-only key.
        return Settings.singleton(context).getPreferences().getBoolean("pref_nursing_schedule", false);
    }

    @Override
    public boolean hasEntryForToday(Context context) {
        // Any nursing entry dated today counts, as in FeedingScheduler. An empty list means false.
        return TrackingDataManager.getCurrentBabyNursingFeedEntries(context, DateUtil.getNowInMillis()).size() > 0;
    }

    @Override
    public void setIsScheduleEnabled(Context context, boolean value) {
        Settings.singleton(context).saveBoolean("pref_nursing_schedule", value);
    }

    @Override
    public long[] getLastEntryStartEnd(Context context) {
        // Nursing entries come back as FeedingTracker, so their start and end are read through the
        // feeding getters. The selected-baby setting must parse as an int, or parseInt throws.
        FeedingTracker entry = FeedingTracker.findLastNursingEntryForBaby(Application.get().getDatabaseManager(),
                Integer.parseInt(Settings.singleton(context).getSetting("preference_selected_baby", "1")));

        // When no nursing entry exists, the result is {0, 0}.
        long[] timeSpan = new long[2];
        if (entry != null)
        {
            timeSpan[0] = entry.getFeedingStart();
            timeSpan[1] = entry.getFeedingEnd();
        }
        else {
            timeSpan[0] = 0;
            timeSpan[1] = 0;
        }

        return timeSpan;
    }

    @Override
    public int getMinuteIndex(Context context) {
        // The nursing hour and minute indexes are kept apart from the feeding ones, so each
        // reminder keeps its own time. Both default to 0.
        return Settings.singleton(context).getPreferences().getInt("nursing_minute_index", 0);
    }

    @Override
    public int getHourIndex(Context context) {
        return Settings.singleton(context).getPreferences().getInt("nursing_hour_index", 0);
    }

    @Override
    public void setHour(Context context, int value) {
        Settings.singleton(context).saveInt("nursing_hour_index", value);
    }

    @Override
    public void setMinute(Context context, int value) {
        Settings.singleton(context).saveInt("nursing_minute_index", value);
    }
}
