/*
 * Wraps rows of the growthtracker_data table and reads percentile parameters from it; both
 * deletion hooks do nothing.
 */
package com.beltenex.baby.database.objects;

import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.beltenex.baby.database.objects.base.BaseGrowthTrackerData;

import org.json.JSONObject;

public class GrowthTrackerData extends BaseGrowthTrackerData {

	public GrowthTrackerData(SQLiteOpenHelper dbHelper, Cursor growthTrackerData, boolean isPartialObject) {
		super(dbHelper, growthTrackerData, isPartialObject);
	}

	public GrowthTrackerData(SQLiteOpenHelper dbHelper, String guid, boolean isPartialObject) {
		super(dbHelper, guid, isPartialObject);
	}

	public GrowthTrackerData(SQLiteOpenHelper dbHelper, JSONObject jsonObject, boolean isPartialObject) {
		super(dbHelper, jsonObject, isPartialObject);
	}

	public GrowthTrackerData(SQLiteOpenHelper dbHelper, long id, boolean isPartialObject) {
		super(dbHelper, id, isPartialObject);
	}
	
	public GrowthTrackerData(SQLiteOpenHelper dbHelper) {
		super(dbHelper);
	}

	@Override
	protected void onAfterDelete() {
		//Nothing to do
	}
	
	/**
	 * Returns L, M and S for the given type and sex with agemos between the bounds inclusive, at
	 * most two rows, in no set order. The cursor is not moved, so the caller must position and
	 * close it.
	 */
	public static Cursor getPercentileData(SQLiteOpenHelper dbHelper, int type, int sex, double ageMinimum, double ageMaximum){
		String[] fields = { "L",
				"M",
				"S"};
		Cursor growthTrackerData = dbHelper.getReadableDatabase().query("growthtracker_data", 
				fields, 
				"type = " + type + " AND "
				+ "sex = " + sex + " AND "
				+ "agemos >= " + ageMinimum + " AND " 
				+ "agemos <= " + ageMaximum,
				null, null, null, null, "2");

		return growthTrackerData;
		
	}

	@Override
	protected void onBeforeDelete() {
		//Nothing to do
	}

	
}
