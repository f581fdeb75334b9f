/*
 * Tip rows from the tips table: the constructors hand every loading path (cursor, guid, JSON, id,
 * empty) to the base class, and one static query fetches tips for an age string and day.
 */
package com.beltenex.baby.database.objects;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.beltenex.baby.database.objects.base.BaseTips;

import org.json.JSONObject;

public class Tips extends BaseTips
{
	public Tips(SQLiteOpenHelper databaseManager, Cursor cursor, boolean isInflated) {
		super(databaseManager, cursor, isInflated);
	}

	public Tips(SQLiteOpenHelper databaseManager, String guid, boolean includeAllFields) {
		super(databaseManager, guid, includeAllFields);
	}

	public Tips(SQLiteOpenHelper databaseManager, JSONObject jsonObject, boolean isInflated) {
		super(databaseManager, jsonObject, isInflated);
	}

	public Tips(SQLiteOpenHelper databaseManager, long id, boolean includeAllFields) {
		super(databaseManager, id, includeAllFields);
	}

	public Tips(SQLiteOpenHelper databaseManager) {
		super(databaseManager);
	}


	/**
	 * Returns a cursor of _id and tip, already moved to its first row, or past the end when
	 * nothing matches; the caller must close it. A non-empty limit is bound as a LIMIT parameter,
	 * so "1" yields at most one tip, while null or "" leaves the result unbounded.
	 */
	public static Cursor getTipByAgeStringAndDay(SQLiteOpenHelper dbManager, String ageString, String day, String limit)
	{
		String tipQuery = "SELECT idNum as _id, tip FROM tips WHERE (ageString = ? AND day = ?)";
		
		String[] params = new String[] {ageString, day};
		if (!TextUtils.isEmpty(limit))
		{
			tipQuery += " LIMIT ?";
			params = new String[] {ageString, day, limit};
		}
		
		SQLiteDatabase db = dbManager.getReadableDatabase();
		
		Cursor tipsCursor = db.rawQuery(tipQuery, params);
		tipsCursor.moveToFirst();
		
		return tipsCursor;
	}

	@Override
	protected void onBeforeDelete() {

	}

	@Override
	protected void onAfterDelete() {

	}
}
