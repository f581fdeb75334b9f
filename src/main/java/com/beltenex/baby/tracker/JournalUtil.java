/*
 * Static helpers that, for a memory-category id, find the newest photo or video to show as a cover
 * and count the entries, scoped to the baby in the "preference_selected_baby" setting (default 1).
 * Ids 2, 3 and 4 read their own tables: the newest non-deleted row by _id DESC, then the photo or
 * video it points to. Other ids query the photo and video tables by the tag from getMemoryType.
 * Results are a Pair of image URL and entity, or null when nothing is found.
 */
package com.beltenex.baby.tracker;

import android.content.Context;
import android.util.Pair;

import com.beltenex.baby.Application;
import com.beltenex.baby.database.objects.Favorites;
import com.beltenex.baby.database.objects.Photos;
import com.beltenex.baby.database.objects.Videos;
import com.beltenex.baby.database.objects.WatchMeGrow;
import com.beltenex.baby.database.objects.Words;
import com.beltenex.baby.utils.Settings;

public class JournalUtil 
{		

	/**
	 * These ids must match the numeric ids callers pass in, and the same numbering is used by
	 * ImageLoaderTask.
	 */
	private static final int MYARRIVAL = 0;
	private static final int MYFIRST = 1;
	private static final int WATCH_ME_GROW = 2;
	private static final int FAVORITES = 3;
	private static final int WORDS = 4;
	private static final int UNFORGETTABLE = 5;
	private static final int FAMILY = 6;
	private static final int HOLIDAY = 7;
	private static final int OTHERS = 8;
	
	
	public static Pair<String, Object> getLastUrlByMemoryType(Context context, int memoryType)
	{
		if (memoryType == WATCH_ME_GROW)
		{
			return  getLastUrlForWatchMeGrow(context);
		} else if (memoryType == WORDS)
		{
			return  getLastUrlForWords(context);
		}else if (memoryType == FAVORITES)
		{
			return  getLastUrlForFavorites(context);
		} else
		{
			Photos photo;
			Videos video;
			// Any id other than 2, 3 or 4 reaches here, and unknown ids fall back to the "other"
			// tag.
			String tag = getMemoryType(memoryType);
			photo = Photos.getLastPhotoByMemoryType(Application.get().getDatabaseManager(), tag, Integer.parseInt(Settings.singleton(context).getSetting("preference_selected_baby", "1")));
			video = Videos.getLastVideoByMemoryType(Application.get().getDatabaseManager(), tag, Integer.parseInt(Settings.singleton(context).getSetting("preference_selected_baby", "1")));
			// When only one of photo and video exists, it is returned with its own URL: the small
			// URL for a photo, the local thumbnail URL for a video.
			if (photo == null && video != null)
			{
				return new Pair<String, Object>(video.getThumbnailLocalUrl(), video);
			} else if (video == null && photo != null)
			{
				return new Pair<String, Object>(photo.getSmallUrl(), photo);
			} else if (photo != null)
			{
				long photoDate = photo.getTimestamp();
				long videoDate = video.getTimestamp();
				// When both exist the newer one wins, and ties go to the video, e.g. both with
				// timestamp 1000 return the video.
				if (photoDate > videoDate)
				{
					return new Pair<String, Object>(photo.getSmallUrl(), photo);
				} else 
				{
					return new Pair<String, Object>(video.getThumbnailLocalUrl(), video);
				}
			}
		}
		// Reached only when neither a photo nor a video was found for the tag.
		return null;
	}
	
	private static Pair<String, Object> getLastUrlForFavorites(Context context) {
		// Takes the row with the highest _id whose baby_id is the selected baby and is_deleted is
		// 0.
		Favorites favorites = Favorites.findOneBy(Application.get().getDatabaseManager(), "_id DESC", "baby_id", 
				Settings.singleton(context).getSetting("preference_selected_baby", "1"), "is_deleted", "0");
		if (favorites != null)
		{
			// An id of 0 or less means no link. When both a photo id and a video id are set, the
			// photo is used and the video is not checked.
			if (favorites.getPhotoId() > 0)
			{
				Photos photo = Photos.findOneBy(Application.get().getDatabaseManager(), null, "_id", favorites.getPhotoId()+"");
				if (photo != null)
				{
					return new Pair<String, Object>(photo.getSmallUrl(), photo);
				}
			} else if (favorites.getVideoId() > 0)
			{
				Videos video = Videos.findOneBy(Application.get().getDatabaseManager(), null, "_id", favorites.getVideoId()+"");
				if (video != null)
				{
					return new Pair<String, Object>(video.getThumbnailLocalUrl(), video);
				}
			}
		} 
		// Also returned when the linked photo or video row no longer exists.
		return null;
	}

	private static Pair<String, Object> getLastUrlForWords(Context context) {
		Words words = Words.findOneBy(Application.get().getDatabaseManager(), "_id DESC", "baby_id", 
				Settings.singleton(context).getSetting("preference_selected_baby", "1"), "is_deleted", "0");
		if (words != null)
		{
			// Follows the same photo-first rule as favorites: the video id is only read when the
			// photo id is 0 or less.
			if (words.getPhotoId() > 0)
			{
				Photos photo = Photos.findOneBy(Application.get().getDatabaseManager(), null, "_id", words.getPhotoId()+"");
				if (photo != null)
				{
					return new Pair<String, Object>(photo.getSmallUrl(), photo);
				}
			} else if (words.getVideoId() > 0)
			{
				Videos video = Videos.findOneBy(Application.get().getDatabaseManager(), null, "_id", words.getVideoId()+"");
				if (video != null)
				{
					return new Pair<String, Object>(video.getThumbnailLocalUrl(), video);
				}
			}
		} 
		return null;
	}


	private static Pair<String, Object> getLastUrlForWatchMeGrow(Context context) {
		WatchMeGrow watchMeGrow = WatchMeGrow.findOneBy(Application.get().getDatabaseManager(), "_id DESC", "baby_id", 
				Settings.singleton(context).getSetting("preference_selected_baby", "1"), "is_deleted", "0");
		if (watchMeGrow != null)
		{
			// Watch-me-grow entries are only looked up as photos, with no video fallback.
			Photos photo = Photos.findOneBy(Application.get().getDatabaseManager(), null, "_id", watchMeGrow.getPhotoId()+"");
			if (photo != null)
			{
				return new Pair<String, Object>(photo.getSmallUrl(), photo);
			}
		}
		return null;
	}


	/**
	 * Counts entries for a category with the same split as getLastUrlByMemoryType, so a category's
	 * count and its cover come from the same tables.
	 */
	public static long getCountByMemoryType(Context context, int memoryType)
	{
		if (memoryType == WATCH_ME_GROW)
		{
			return  getCountForWatchMeGrow(context);
		} else if (memoryType == WORDS)
		{
			return  getCountForWords(context);
		} else if (memoryType == FAVORITES)
		{
			return  getCountForFavorites(context);
		} else
		{
			// Adds photo and video counts for the tag, e.g. 3 photos plus 2 videos gives 5.
			return (Photos.getCount( Integer.parseInt(Settings.singleton(context).getSetting("preference_selected_baby", "1")), getMemoryType(memoryType))
					+ (Videos.getCount( Integer.parseInt(Settings.singleton(context).getSetting("preference_selected_baby", "1")), getMemoryType(memoryType))));
		}
	}
	
	public static long getCountForWatchMeGrow(Context context)
	{
		// The setting is parsed to an int before being built into the where text, so a non-numeric
		// value throws NumberFormatException here.
		String where = "baby_id = " + Integer.parseInt(Settings.singleton(context).getSetting("preference_selected_baby", "1")) +
				" AND is_deleted = 0";
		return WatchMeGrow.getCount(Application.get().getDatabaseManager(), where);
	}
	
	public static long getCountForWords(Context context)
	{
		String where = "baby_id = " + Integer.parseInt(Settings.singleton(context).getSetting("preference_selected_baby", "1")) +
				" AND is_deleted = 0";
		return Words.getCount(Application.get().getDatabaseManager(), where);
	}
	
	public static long getCountForFavorites(Context context)
	{
		String where = "baby_id = " + Integer.parseInt(Settings.singleton(context).getSetting("preference_selected_baby", "1")) +
				" AND is_deleted = 0";
		return Favorites.getCount(Application.get().getDatabaseManager(), where);
	}
    /**
     * Same id-to-tag mapping as ImageLoaderTask.
     */
    private static String getMemoryType(int categoryId) {
        switch(categoryId) {
            case MYARRIVAL:
                return "myarrival";
            case MYFIRST:
                return "firsts";
            case WATCH_ME_GROW:
                return "watchmegrow";
            case FAVORITES:
                return "favorites";
            case WORDS:
                return "familyandfriends";
            case UNFORGETTABLE:
                return "unforgettable";
            case FAMILY:
            	return "familyandfriends";
            case HOLIDAY:
            	return "holidays";
            default:
                return "other";
        }
    }
}
