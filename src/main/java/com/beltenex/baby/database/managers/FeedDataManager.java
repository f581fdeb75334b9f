package com.beltenex.baby.database.managers;

import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.beltenex.baby.Application;
import com.beltenex.baby.database.objects.Feed;

import java.util.ArrayList;
import java.util.List;

/**
 * Read helpers for the feed and agestring tables. Each query opens a cursor and closes it before
 * returning.
 */
public final class FeedDataManager
{
  public static final String TABLE_NAME    = "feed";
  public static final String F_TITLE = "title";
  public static final String F_TYPE  = "type";
  public static final String F_URL   = "url";
  public static final String F_DCTMID= "dctmid";
  public static final String F_IMG = "img";
  public static final String F_WEEK= "week";
  public static final String F_BGCOLOR= "bgColor";

  /**
   * This is the projection order. Values are read by column name, so reordering changes nothing,
   * but every name must exist in the feed table.
   */
  public static final String[] ALL_COLUMN_NAMES = {
      F_WEEK,
      F_TITLE,
      F_TYPE,
      F_URL,
      F_DCTMID,
      F_IMG,
      F_BGCOLOR,
  };

  /**
   *
   * @param weekNumber The string representing The age or week number String
   * @param db The database that will be used
   * @return A list of feed items matching the given week
   */
  public static List<Feed> findManyByAgeString(SQLiteOpenHelper db, String weekNumber)
  {
    // Passes a null order, which leaves row order to SQLite.
    return findManyByWeek(db ,  weekNumber,null);
  }

  /**
   * This returns all of the ageStrings that are present in the database
   * These can become the key strings for the use in populating the database.
   * If no results are returned it returns an empty list (i.e. non-null)
   * @return A list that contains all of the keys for the agestrings in the database
   */
  public static List<String> getAgeStrings() {
    return getAgeStrings(Application.get().getContentDbManager());
  }

  /**
   * This returns all of the ageStrings that are present in the database passed in
   * These can become the key strings for the use in populating the database.
   * @param databaseManager The database to extract the values from
   * @return A list that contains all of the keys for the agestrings in the database
   */
  public static List<String> getAgeStrings(SQLiteOpenHelper databaseManager) {
    List<String> strings = new ArrayList<String>();

    // DISTINCT drops repeated weeks and rows are ordered by agestringid. Null or blank weeks are
    // skipped.
    final Cursor cursor = databaseManager.getReadableDatabase().rawQuery("SELECT DISTINCT week FROM agestring order by agestringid", null);
    try
    {
      if (cursor.moveToFirst())
      {
        while (!cursor.isAfterLast())
        {
          String mappedName = cursor.getString(cursor.getColumnIndex("week"));
          if (mappedName != null && mappedName.trim().length() > 0) {
            strings.add(mappedName);
          }
          cursor.moveToNext();
        }
      }
    } finally {
      // The cursor is closed in finally, so a failure while reading does not leave it open.
      cursor.close();
    }
    return strings;
  }

    public static ArrayList<Feed> getFeedByType(SQLiteOpenHelper databaseManager, String type) {

        // The week column is fetched but not copied into Feed. An empty list is returned when no
        // row has the type.
        final Cursor cursor = databaseManager.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, F_TYPE + " = ? ", new String[] {type}, null, null, null);

        try
        {
            ArrayList<Feed> list = new ArrayList<Feed>();

            if (cursor.moveToFirst())
            {
                while (!cursor.isAfterLast())
                {
                    Feed en = new Feed();
                    en.setBgColor(cursor.getString(cursor.getColumnIndex(F_BGCOLOR)));
                    en.setDctmId(cursor.getString(cursor.getColumnIndex(F_DCTMID)));
                    en.setImg(cursor.getString(cursor.getColumnIndex(F_IMG)));
                    en.setTitle(cursor.getString(cursor.getColumnIndex(F_TITLE)));
                    en.setType(cursor.getString(cursor.getColumnIndex(F_TYPE)));
                    en.setUrl(cursor.getString(cursor.getColumnIndex(F_URL)));

                    list.add(en);
                    cursor.moveToNext();
                }
            }

            return list;
        } finally {
            cursor.close();
        }
    }
  /**
   *
   * @param weekNumber The string representing The age or week number String
   * @param db The database that will be used
   * @param order The order by clause, or null for the default order
   * @return An arraylist of feed items matching the given week
   */
  public static ArrayList<Feed> findManyByWeek(SQLiteOpenHelper db, String weekNumber, String order) {


    ArrayList<Feed> list = new ArrayList<Feed>();
    // A null week returns an empty list without querying.
    if (weekNumber== null) {
      return list;
    }
    // The order argument becomes the ORDER BY clause; null leaves row order unspecified.
    final Cursor cursor = db.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, F_WEEK + " = ? ", new String[]{weekNumber}, null, null, order);
    try {


      if (cursor.moveToFirst()) {
        while (!cursor.isAfterLast()) {
          Feed en = new Feed();
          en.setBgColor(cursor.getString(cursor.getColumnIndex(F_BGCOLOR)));
          en.setDctmId(cursor.getString(cursor.getColumnIndex(F_DCTMID)));
          en.setImg(cursor.getString(cursor.getColumnIndex(F_IMG)));
          en.setTitle(cursor.getString(cursor.getColumnIndex(F_TITLE)));
          en.setType(cursor.getString(cursor.getColumnIndex(F_TYPE)));
          en.setUrl(cursor.getString(cursor.getColumnIndex(F_URL)));

          list.add(en);
          cursor.moveToNext();
        }
      }

    } finally {
      cursor.close();
    }
    return list;
  }
}
