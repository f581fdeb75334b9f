package com.beltenex.baby.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.beltenex.baby.Application;
import com.beltenex.baby.database.objects.Photos;
import com.beltenex.baby.database.objects.Videos;

import java.util.ArrayList;
import java.util.List;

/**
 * <code>ServerCreateDateMigration</code> is class that will handle any changes that are made to the database column useServerCreateDate.
 * It only does work while the migration flag in the settings is still set.
 */
public class ServerCreateDateMigration {

    public static final String SHOULD_MIGRATE = "pref_ppe_63426_should_migrate";

    /**
     * Call this with the source activity to fix cached data.
     * 
     * @param context - the source activity, every application component is a context.
     */
    public static void handleMigration(Context context) {
        if (context != null) {
            // The flag defaults to true, so the migration runs on the first call and stops after
            // it succeeds.
            boolean shouldMigrate = Settings.singleton(context).getBoolean(SHOULD_MIGRATE, true);
            if (shouldMigrate) {
                
                List<Photos> photos = Photos.findAllObjects(Application.get().getDatabaseManager(), null);
                List<Videos> videos = Videos.findAllObjects(Application.get().getDatabaseManager(), null);
                
                // Both types share one list so that a single loop inside one transaction covers
                // them.
                List<Object> allDirty = new ArrayList<>();
                allDirty.addAll(photos);
                allDirty.addAll(videos);

                SQLiteDatabase cache = Application.get().getDatabaseManager().getWritableDatabase();
                // The updates commit together or roll back together.
                cache.beginTransaction();
                try {
                    for (Object obj : allDirty) {
                        if (obj instanceof Photos) {
                            Photos temp = (Photos) obj;
                            temp.setUseServerCreateDate(0);
                            cache.update("photos", temp.getContentValues(), "_id = " + temp.getId(), null);
                        } else if (obj instanceof Videos) {
                            Videos temp = (Videos) obj;
                            temp.setUseServerCreateDate(0);
                            cache.update("videos", temp.getContentValues(), "_id = " + temp.getId(), null);
                        }
                    }
                    cache.setTransactionSuccessful();
                } finally {
                    // If an update throws, the exception leaves before the flag is cleared, so the
                    // next call retries the whole migration.
                    cache.endTransaction();
                }

                Settings.singleton(context).saveBoolean(SHOULD_MIGRATE, false);
            }
        }
    }
}
