/*
 * Reads rows of the SQLite "library" table through a caller-supplied SQLiteOpenHelper and turns
 * them into Content objects, strings, lists or open cursors. Every method is static, and each one
 * opens the readable database on its own, so there is no shared state and no call order to keep.
 * Most finders follow one pattern: run a query or rawQuery with "?" placeholders bound from the
 * arguments, move to the first row, build Content from that row or copy out one column, then close
 * the cursor in a finally block. The cursor-returning methods are the exception: they hand an open
 * cursor to the caller, who must close it.
 */
package com.beltenex.baby.database.managers;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.beltenex.baby.database.objects.Content;

import java.util.ArrayList;
import java.util.List;

public class LibraryDataManager {
	  /**
	   * Template for the first condition in findManyWithSelectBy; String.format fills %s with a
	   * column name, and the value stays a bound "?" argument.
	   */
	  public static final String FIND_BY_FORMATTER = "%s = ?";
	  /**
	   * Template for each condition after the first; it is appended straight after the previous
	   * condition with no separator added in between.
	   */
	  public static final String FIND_BY_AND_FORMATTER = "AND %s = ?";
	  public static final String TABLE_NAME = "library";
	  public static final String F_CATEGORY = "category";
	  public static final String F_SUBCATEGORY = "subcategory";
	  public static final String F_URL = "url";
	  public static final String F_TITLE = "title";
	  public static final String F_DCTMID = "dctmid";
	  public static final String F_SECTION = "section";
	  public static final String F_SUBSECTION = "subsection";
	  public static final String F_METRICSID = "metricsid";
	  public static final String F_XPG = "xpg";
	  public static final String F_KEYWORDS = "keywords";
	  public static final String F_METRICSCONTENTCLASS = "metricsContentClass";

	    /**
	     * The projection passed to every query()-based finder, so each Content built here sees
	     * these ten columns and no others; F_METRICSCONTENTCLASS is not among them.
	     */
	    public static final String[] ALL_COLUMN_NAMES = {
	  	      F_CATEGORY, F_SUBCATEGORY, F_URL, F_TITLE, F_DCTMID, F_SECTION, F_SUBSECTION, F_METRICSID, F_XPG, F_KEYWORDS};

	    
	    /**
	     * Returns the section of the first row whose category equals type exactly, or "0" when no
	     * row matches, so callers always get a non-null string.
	     */
	    public static String getSectionValue(SQLiteOpenHelper databaseHelper, String type){
	        String sectionValue = "0";
	        String query = "SELECT section from library WHERE  (category = ?) LIMIT 1";

	        // LIMIT 1 in the query means getCount is 0 or 1, and the value is read from column
	        // index 0, the single selected column.
	        Cursor cursor = databaseHelper.getReadableDatabase().rawQuery(query,new String[] {type});
	        try{
	            if(cursor != null && cursor.getCount()>0){
	                cursor.moveToFirst();
	                sectionValue = cursor.getString(0);
	            }else{
	                sectionValue = "0";
	            }
	        }
	        finally {
	            if(cursor!=null)
	                cursor.close();
	        }
	        return sectionValue;
	    }
	    /**
	     * Uses LIKE on category, so "%" and "_" in type act as wildcards, and SQLite's default
	     * LIKE ignores ASCII case, while subcategory must match exactly; returns "0" when nothing
	     * matches.
	     */
	    public static String getSubSectionValueByTypeAndCategory(SQLiteOpenHelper databaseHelper,String type, String category){
	        String subSectionValue = "0";
	        String query = "SELECT subsection from library WHERE  (category like ?) and (subcategory = ?) LIMIT 1";

	        Cursor cursor = databaseHelper.getReadableDatabase().rawQuery(query,new String[] {type,category});
	        try{
	            if(cursor != null && cursor.getCount()>0){
	                cursor.moveToFirst();
	                subSectionValue = cursor.getString(0);
	            }else{
	                subSectionValue = "0";
	            }
	        }
	        finally {
	            if(cursor!=null)
	                cursor.close();
	        }
	        return subSectionValue;
	    }
	    /**
	     * Same LIKE lookup on category as the method above, without a subcategory filter; for
	     * example, type "Sleep%" matches a row with category "sleep tips" and returns its
	     * subsection.
	     */
	    public static String getSubSectionValueByType(SQLiteOpenHelper databaseHelper,String type){
	        String sectionValue = "0";
	        String query = "SELECT subsection from library WHERE  (category like ?) LIMIT 1";

	        Cursor cursor = databaseHelper.getReadableDatabase().rawQuery(query,new String[] {type});
	        try{
	            if(cursor != null && cursor.getCount()>0){
	                cursor.moveToFirst();
	                sectionValue = cursor.getString(0);
	            }else{
	                sectionValue = "0";
	            }
	        }
	        finally {
	            if(cursor!=null)
	                cursor.close();
	        }
	        return sectionValue;
	    }

	  	/**
	  	 * Returns an open cursor over the title and url of every row with this category and
	  	 * subcategory, already moved to the first row; the caller owns it and must close it. The
	  	 * title argument plays no part in the query.
	  	 */
	  	public static Cursor getTitleByTypeAndCategory(SQLiteOpenHelper databaseHelper, String type, String category, String title){
	    	 Cursor cursor = databaseHelper.getReadableDatabase().rawQuery("SELECT " + " title, url FROM " + TABLE_NAME + " WHERE (category = ? AND subcategory = ?)", new String[] { type, category });
	    	 cursor.moveToFirst();
	  		return cursor;
	  	} 
	   
	   	@Deprecated
		public static Cursor getContentUrlByImageAndAge(SQLiteOpenHelper databaseHelper,String imageHighResUrl, String age, String type){
		 	 Cursor cursor = databaseHelper.getReadableDatabase().rawQuery("SELECT url FROM " + TABLE_NAME + " WHERE (imageHighResUrl = ? AND ageString = ?)", new String[] { imageHighResUrl, age });
		 	cursor.moveToFirst();
				return cursor;
		}
		
		/**
		 * Returns an open cursor over the title and url of every row in this category, moved to
		 * the first row; affText is not used, and closing the cursor is the caller's job.
		 */
		public static Cursor getTitleByType(SQLiteOpenHelper databaseHelper, String type, String affText){
			 Cursor cursor = databaseHelper.getReadableDatabase().rawQuery("SELECT " + " title, url FROM " + TABLE_NAME + " WHERE (category = ?)", new String[] { type });
			 cursor.moveToFirst();
				return cursor;
		}

		   // General methods
		  
	    public static List<Content> findManyWithSelectBy(SQLiteOpenHelper databaseHelper, String[]cols, String sortOrder, String... selectByKeyValuePairs) {
	        // Arguments must come as column/value pairs, so an odd count is rejected before any
	        // SQL is built.
	        if (selectByKeyValuePairs.length % 2 != 0) {
	            throw new RuntimeException("Invalid findManyBy method call on Content");
	        }

	        // Each pair adds one condition and one bound value. For example, ("category", "Sleep")
	        // gives maxIndex 1, selection "category = ?" and selectionArgs ["Sleep"].
	        int maxIndex = selectByKeyValuePairs.length / 2;
	        StringBuilder stringBuilder = new StringBuilder();
	        String[] keyValues = new String[maxIndex];
	        for (int i = 0; i < maxIndex; ++i) {
	            String format = (i == 0) ? FIND_BY_FORMATTER : FIND_BY_AND_FORMATTER;
	            // Only the column name, the even index, is put into the SQL text; the value at the
	            // odd index goes to keyValues and is bound, never spliced in.
	            format = String.format(format, selectByKeyValuePairs[i * 2]);
	            stringBuilder.append(format);
	            keyValues[i] = selectByKeyValuePairs[i * 2 + 1];
	        }
	        List<Content> objects = new ArrayList<Content>();

	        SQLiteDatabase database = databaseHelper.getReadableDatabase();
	        String table = TABLE_NAME;
	        String selection = stringBuilder.toString();
	        String[] selectionArgs = keyValues;
	        String groupBy = null;
	        String having = null;
	        // The cols argument is not passed on; the projection is always ALL_COLUMN_NAMES, and
	        // sortOrder goes through as the ORDER BY clause, where null leaves the order
	        // unspecified.
	        Cursor cursor = database.query(table, ALL_COLUMN_NAMES, selection, selectionArgs, groupBy, having, sortOrder);

	        try {
	            // moveToFirst returns false on an empty result, so no rows gives an empty list,
	            // not null.
	            if (cursor.moveToFirst()) {
	                while (!cursor.isAfterLast()) {
	                    objects.add(new Content(cursor));
	                    cursor.moveToNext();
	                }
	            }
	        } finally {
	            cursor.close();
	        }
	        

	        return objects;
	    }
	    
	    /**
	     * This function will return the first Content object from the DB that has
	     * a matching title field to the first parameter of this query
	     *
	     * @param title is the title of the 'Content' object
	     * @return The 'Content' object that matches the 'title' parameter
	     */
	    public static Content findOneByTitle(SQLiteOpenHelper databaseHelper, String title) {
	        SQLiteDatabase database = databaseHelper.getReadableDatabase();

	        String table = TABLE_NAME;
	        String selection = F_TITLE + " = ?";
	        String[] selectionArgs = {title};
	        String[] columns = ALL_COLUMN_NAMES;
	        String groupBy = null;
	        String having = null;
	        String orderBy = null;

	        Cursor cursor = database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
	        Content object = null;
	        try {
	            if (cursor.moveToFirst()) {
	                object = new Content(cursor);
	            }
	        } finally {
	            cursor.close();
	        }

	        return object;
	    }
	    
	    /**
	     * Exact, case-sensitive match on url; returns null when no row matches. getContentByUrl
	     * and findOneByContentUrl compare without case instead.
	     */
	    public static Content findOneByUrl(SQLiteOpenHelper databaseHelper, String url) {
	        SQLiteDatabase database = databaseHelper.getReadableDatabase();

	        String table = TABLE_NAME;
	        String selection = F_URL + " = ?";
	        String[] selectionArgs = {url};
	        String[] columns = ALL_COLUMN_NAMES;
	        String groupBy = null;
	        String having = null;
	        String orderBy = null;

	        Cursor cursor = database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
	        Content object = null;
	        try {
	            if (cursor.moveToFirst()) {
	                object = new Content(cursor);
	            }
	        } finally {
	            cursor.close();
	        }

	        return object;
	    }
	    /**
	     * Despite the parameter name, the value is compared with the category column; returns the
	     * first match or null.
	     */
	    public static Content findOneByType(SQLiteOpenHelper databaseHelper, String category) {
	        SQLiteDatabase database = databaseHelper.getReadableDatabase();

	        String table = TABLE_NAME;
	        String selection = F_CATEGORY + " = ?";
	        String[] selectionArgs = {category};
	        String[] columns = ALL_COLUMN_NAMES;
	        String groupBy = null;
	        String having = null;
	        String orderBy = null;

	        Cursor cursor = database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
	        Content object = null;
	        try {
	            if (cursor.moveToFirst()) {
	                object = new Content(cursor);
	            }
	        } finally {
	            cursor.close();
	        }

	        return object;
	    }

	    /*
	     * Find Many - Return multiple objects
	     */

	    public static List<Content> findManyForSearch(SQLiteOpenHelper databaseHelper, String[]cols, String sortOrder, String... selectByKeyValuePairs) {
	        // Returns every row; only the sort order is applied
	        
	        List<Content> objects = new ArrayList<Content>();

	        SQLiteDatabase database = databaseHelper.getReadableDatabase();
	        String table = TABLE_NAME;
	        String[] columns = ALL_COLUMN_NAMES;
	        String selection = null;
	        String[] selectionArgs = null;
	        String groupBy = null;
	        String having = null;
	        String orderBy = sortOrder;
	        Cursor cursor = database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);

	        try {
	            if (cursor.moveToFirst()) {
	                while (!cursor.isAfterLast()) {
	                    objects.add(new Content(cursor));
	                    cursor.moveToNext();
	                }
	            }
	        } finally {
	            cursor.close();
	        }

	        return objects;
	    }

	    
	    
	    public static Content getContentByUrl(SQLiteOpenHelper databaseHelper, String url) {
	        SQLiteDatabase db = databaseHelper.getReadableDatabase();
	        Cursor cursor = db.query(TABLE_NAME, ALL_COLUMN_NAMES,
	                F_URL + " = ? COLLATE NOCASE",
	                new String[]{url}, null, null, null);
	        Content content = null;
	        try {
	            if (cursor.moveToFirst()) {
	                content = new Content(cursor);
	            }
	        } finally {
	            cursor.close();
	        }
	        return content;
	    } 
	    
	    /**
	     * Provides the distinct subcategories of a category, ordered by subsection
	     *
	     * @return A list of the subcategories of the given category
	     */
	    public static List<String> getSubCategoriesByCategory(SQLiteOpenHelper databaseHelper, String category) {
	        // CAST to integer sorts subsection numerically, so "2" comes before "10", where text
	        // order would put "10" first. DISTINCT applies only to the selected subcategory
	        // column.
	        String query = "SELECT " +
	                " distinct " + F_SUBCATEGORY +
	                " FROM " + TABLE_NAME + " WHERE (" + F_CATEGORY + " = ?)" + " order by CAST(" + F_SUBSECTION + " as integer) ASC";

	        Cursor cursor = databaseHelper.getReadableDatabase().rawQuery(query,new String[] {category});

	        ArrayList<String> subcategories = new ArrayList<String>();
	        try {
	            if (cursor.moveToFirst()) {
	                while (!cursor.isAfterLast()) {

	                    // The column is looked up by name rather than by index; the query selects
	                    // only this column.
	                    String subcategory = cursor.getString(cursor.getColumnIndex(F_SUBCATEGORY));
	                    subcategories.add(subcategory);
	                    cursor.moveToNext();
	                }
	            }
	        } finally {
	            cursor.close();
	        }
	        return subcategories;
	    }
	    
	    
	    /**
	     * Provides a list of all categories for content
	     *
	     * @return A list of all categories for content
	     */
	    
	    public static List<String> getContentCategories(SQLiteOpenHelper databaseHelper) {
	        // DISTINCT covers the category and section pair, so a category stored with two
	        // different section values appears once per pair; ordering is numeric on section, as
	        // in getSubCategoriesByCategory.
	        String query = "select distinct " + F_CATEGORY + "," + F_SECTION + " from " + TABLE_NAME + " order by CAST(" + F_SECTION + " as integer) ASC";
	        Cursor cursor = databaseHelper.getReadableDatabase().rawQuery(query, null);

	        ArrayList<String> categories = new ArrayList<String>();
	        try {
	            if (cursor.moveToFirst()) {
	                while (!cursor.isAfterLast()) {
	                    String cat = cursor.getString(cursor.getColumnIndex(F_CATEGORY));
	                    categories.add(cat);
	                    cursor.moveToNext();
	                }
	            }
	        } finally {
	            cursor.close();
	        }
	        return categories;
	    }
	    	    
	    /**
	     * String.valueOf turns a null subcategory into the text "null", so null matches only rows
	     * whose subcategory is literally that string; returns null when nothing matches.
	     */
	    public static Content getContentBySubCategory(SQLiteOpenHelper databaseHelper, String subcategory) {
	        SQLiteDatabase db = databaseHelper.getReadableDatabase();
	        // The null check on cursor below guards the result of query before moving and closing
	        // it.
	        Cursor cursor = db.query(TABLE_NAME, ALL_COLUMN_NAMES, F_SUBCATEGORY + " = ?", new String[] { String.valueOf(subcategory) }, null, null, null);
	        Content content;
	        try {
	            if (cursor != null && cursor.moveToFirst()) {
	                content = new Content(cursor);
	            } else
	                content = null;
	        } finally {
	            if(cursor!=null)
	                cursor.close();
	        }
	        return content;
	    }
	    
	    
	    /**
	     * Returns the first content of the given category
	     * @param databaseHelper the helper used to open the database
	     * @param category the category to look up
	     * @return the first matching content, or null if there is none
	     */
	    public static Content getContentByCategory(SQLiteOpenHelper databaseHelper, String category) {
	        SQLiteDatabase db = databaseHelper.getReadableDatabase();
	        Cursor cursor = db.query(TABLE_NAME, ALL_COLUMN_NAMES,F_CATEGORY +" = ?",new String[] { category }, null, null, null);
	        Content content = null;
	        try {
	            if (cursor.moveToFirst()) {
	                content = new Content(cursor);
	            }

	        } finally {
	            cursor.close();
	        }
	        return content;
	    }
	    
	    /**
	     * Provides the content of a category, optionally restricted to a subcategory
	     *
	     * @return A list of the matching content
	     */
	    public static ArrayList<Content> getContentForCategory(SQLiteOpenHelper databaseHelper, String category, String subcategory) {
	    	String query;
	    	 // The query text and its argument array are chosen by the same null test, so the
	    	 // number of "?" placeholders always equals the number of bound values.
	    	 if(subcategory == null){
	    		 query = "SELECT category, subcategory, title, dctmid, url, " +
	    	                "section, subsection, metricsId, xpg, keywords FROM " + TABLE_NAME + " WHERE " + "category = ?";    		 
	    	 } else {    		  
		    		 query = "SELECT category, subcategory, title, dctmid, url, " +
		    	                "section, subsection, metricsId, xpg, keywords FROM " + TABLE_NAME + " WHERE " + "category = ?" + " AND subcategory = ?";    			 
	    	 }
	        ArrayList<Content> contentItems = new ArrayList<Content>();
	    	// cursor starts as null so the finally block can skip close when rawQuery throws
	    	// before assigning it.
	    	Cursor cursor = null;
	    	try{
	    	if(subcategory == null)
	    		 cursor = databaseHelper.getReadableDatabase().rawQuery(query, new String[] { category });
	    	else
	    		 cursor = databaseHelper.getReadableDatabase().rawQuery(query, new String[] { category, subcategory });

	            if (cursor.moveToFirst()) {
	                while (!cursor.isAfterLast()) {
	                    Content content = new Content(cursor);
	                    contentItems.add(content);
	                    cursor.moveToNext();
	                }
	            }}finally{
	            	if (cursor != null)
	            		cursor.close();
	            }
	        return contentItems;
	    }
	
	    /**
	     * Combines getSubSectionValueByType and getSubSectionValueByTypeAndCategory: a null
	     * subcategory drops the subcategory condition. category is matched with LIKE in both
	     * branches, and "0" is returned when there is no row.
	     */
	    public static String getSubSectionForCategory(SQLiteOpenHelper databaseHelper, String categoryString, String subcategory){
	        String subSectionValue = "0";
	        Cursor cursor = null;
	        try{
	        if (subcategory == null)
	            cursor = databaseHelper.getReadableDatabase().rawQuery("SELECT subsection from library WHERE  (category like ?) LIMIT 1",new String[] {categoryString});
	        else
	            cursor = databaseHelper.getReadableDatabase().rawQuery("SELECT subsection from library WHERE  (category like ?) and (subcategory = ?) LIMIT 1",new String[] {categoryString,subcategory});
	            // With LIMIT 1 the count is 0 or 1; column 0 is subsection, the only selected
	            // column.
	            if(cursor != null && cursor.getCount()>0){
	                cursor.moveToFirst();
	                subSectionValue = cursor.getString(0);
	            }else{
	                subSectionValue = "0";
	            }
	        }
	        finally {
	            if(cursor!=null)
	                cursor.close();
	        }
	        return subSectionValue;
	    }
	    
	    /**
	     * Same lookup as getContentByUrl: url is matched without regard to ASCII case, the first
	     * matching row becomes Content, and null is returned when nothing matches.
	     */
	    public static Content findOneByContentUrl(SQLiteOpenHelper databaseHelper, String url) {
	        SQLiteDatabase database = databaseHelper.getReadableDatabase();

	        String table = TABLE_NAME;
	        String selection = F_URL + " = ? COLLATE NOCASE";
	        String[] selectionArgs = {url};
	        String[] columns = ALL_COLUMN_NAMES;
	        String groupBy = null;
	        String having = null;
	        String orderBy = null;

	        Cursor cursor = database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
	        Content object = null;
	        try {
	            if (cursor.moveToFirst()) {
	                object = new Content(cursor);
	            }
	        } finally {
	            cursor.close();
	        }

	        return object;
	    }

}
