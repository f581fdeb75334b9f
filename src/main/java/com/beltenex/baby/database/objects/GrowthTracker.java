/*
 * Wraps one growth_tracker row (height, weight, head size, units, entry date, photo link) and
 * converts it to and from the server JSON format. Static query helpers build instances from
 * cursors. getGrowthFromJson turns a server object into an unattached instance, and getPapiJson
 * does the reverse for upload. Pound weights travel as pounds.ounces, and photos are linked by
 * photoGuid and resolved to a local photoId later by findMissingLocalPhotoMapping and mapLocal.
 */
package com.beltenex.baby.database.objects;

import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.beltenex.baby.database.DbManager;
import com.beltenex.baby.database.objects.base.BaseGrowthTracker;
import com.beltenex.baby.papix.WBPapiXDataParser;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GrowthTracker extends BaseGrowthTracker {

	public static final String GROWTH_TRACKER_TYPE = "growthtracker";
	/**
	 * Set only by getGrowthFromJson when info.serverEntryDate is non-negative, otherwise 0.0;
	 * getPapiJson does not read it and derives its own value from the entry date.
	 */
	private double serverEntryDate;

	public GrowthTracker(SQLiteOpenHelper dbHelper, Cursor growthTracker, boolean isPartialObject) {
		super(dbHelper, growthTracker, isPartialObject);
	}

	public GrowthTracker(SQLiteOpenHelper dbHelper, String guid, boolean isPartialObject) {
		super(dbHelper, guid, isPartialObject);
	}

	public GrowthTracker(SQLiteOpenHelper dbHelper, JSONObject jsonObject, boolean isPartialObject) {
		super(dbHelper, jsonObject, isPartialObject);
	}

	public GrowthTracker(SQLiteOpenHelper dbHelper, long id, boolean isPartialObject) {
		super(dbHelper, id, isPartialObject);
	}
	
	public GrowthTracker(SQLiteOpenHelper dbHelper) {
		super(dbHelper);
	}
	
	/**
	 * Builds an instance with no database helper, as getGrowthFromJson does.
	 */
	public GrowthTracker() {
		super(null);
	}
	
	/**
	 * Returns an open cursor, already moved to the first row, over the baby's rows that are not
	 * flagged deleted; the caller must close it. On an empty result the cursor stays before the
	 * first row.
	 */
	public static Cursor getCursorForAllNotDeleted(SQLiteOpenHelper dbHelper, String sortOrder, int babyId) {
		Cursor growthTrackers = dbHelper.getReadableDatabase().query("growth_tracker", 
				ALL_COLUMN_NAMES, 
				"baby_id = " + babyId + " AND is_deleted = 0",
				null, null, null, sortOrder);

		growthTrackers.moveToFirst();

		return growthTrackers;
		
	}
	
	/**
	 * The baby filter makes an id that belongs to another baby yield null. The instance is built
	 * from the cursor before the finally block closes it.
	 */
	public static GrowthTracker findEntryById(SQLiteOpenHelper dbHelper, int id, int currentBabyId) {
		Cursor growthTrackers = dbHelper.getReadableDatabase().query("growth_tracker", 
				ALL_COLUMN_NAMES, 
				"baby_id = " + currentBabyId + " AND _id = " + id,
				null, null, null, null);
		try {
			if(growthTrackers != null && growthTrackers.moveToFirst()) {
				return new GrowthTracker(dbHelper, growthTrackers, false);
			}
		} finally {
			if(growthTrackers != null)
				growthTrackers.close();
		}
		return null;
	}

    /**
     * Collects rows whose photo has a server guid but no local id yet. The SQL excludes null
     * guids, and the loop also drops empty-string guids, which IS NOT NULL lets through.
     */
    public static List<GrowthTracker> findMissingLocalPhotoMapping(SQLiteOpenHelper dbHelper) {
        List<GrowthTracker> growthTrackers = new ArrayList<GrowthTracker>();
        Cursor growthTrackersCursor = dbHelper.getReadableDatabase().query("growth_tracker",
                ALL_COLUMN_NAMES,
                "photo_id = 0 AND photo_guid IS NOT NULL",
                null, null, null, null);
        try {
            if(growthTrackersCursor.moveToFirst()) {
                while(!growthTrackersCursor.isAfterLast()){
                    GrowthTracker growthTracker = new GrowthTracker(dbHelper, growthTrackersCursor,false);
                    if(growthTracker.getPhotoGuid() != null && !growthTracker.getPhotoGuid().isEmpty()){
                        growthTrackers.add(growthTracker);
                    }
                    growthTrackersCursor.moveToNext();
                }

            }

        } finally {
            growthTrackersCursor.close();
        }
        return growthTrackers;
    }


    @Override
    protected void onAfterDelete() {
		//Not used
	}

	@Override
	protected void onBeforeDelete() {
		//Not used
	}

	public void setServerEntryDate(double serverEntryDate){
		this.serverEntryDate = serverEntryDate;
	}

	/**
	 * "in" in any case gives 0, any other non-null unit gives 1, and null falls back to 0; the
	 * head unit below follows the same rule.
	 */
	public int getHeightUnitForServer(){
		if(getHeightUnit() != null){
			if(getHeightUnit().equalsIgnoreCase("in")){
				return 0;
			}else{
				return 1;
			}
		}
		// should not get here
		return 0;
	}

	public int getHeadUnitForServer(){
		if(getHeadUnit() != null){
			if(getHeadUnit().equalsIgnoreCase("in")){
				return 0;
			}else{
				return 1;
			}
		}
		// should not get here
		return 0;
	}

	/**
	 * Uses a substring match, so any unit containing "lbs" in any case gives 0, anything else such
	 * as "kgs" gives 1, and null gives 0.
	 */
	public int getWeightUnitForServer(){
		if(getWeightUnit() != null){
			if(getWeightUnit().toLowerCase().contains("lbs")){
				return 0;
			}else{
				return 1;
			}
		}
		// should not get here
		return 0;
	}

	public double getServerEntryDate(){
		return serverEntryDate;
	}

	/**
	 * Each field is set only when its key is present, so a null jsonObj or a missing info block
	 * returns an object with only the defaults. A null fallback in optString separates a missing
	 * key from an empty value.
	 */
	public static GrowthTracker getGrowthFromJson(JSONObject jsonObj){
		GrowthTracker growthTracker = new GrowthTracker();
		if(jsonObj != null){

			String guid = jsonObj.optString("_id", null);
			if(guid != null){
				growthTracker.setGuid(guid);
			}
			String userId = jsonObj.optString("UserId", null);
			if(userId != null){
				growthTracker.setUserId(userId);
			}
			String createDate = jsonObj.optString("CreateDate", null);
			if(createDate != null){
				growthTracker.setServerCreateDate(createDate);
			}
			String updateDate = jsonObj.optString("UpdateDate", null);
			if(updateDate != null){
				growthTracker.setServerUpdateDate(updateDate);
			}

			JSONObject infoJson = jsonObj.optJSONObject("info");
			if(infoJson != null){
				String height = infoJson.optString("height", null);
				if(height != null){
					growthTracker.setHeight(WBPapiXDataParser.convertToSingleDecimal(height));
				}
				String headSize = infoJson.optString("headSize", null);
				if(headSize != null){
					growthTracker.setHeadSize(WBPapiXDataParser.convertToSingleDecimal(headSize));
				}
				double serverEntryDate = infoJson.optDouble("serverEntryDate", -1);
				if(serverEntryDate >= 0){
					growthTracker.setServerEntryDate(serverEntryDate);
				}
				// A server photoId is not used as the local id: the row gets 0, so
				// findMissingLocalPhotoMapping picks it up and mapLocal can resolve the id from
				// photoGuid.
				int photoId = infoJson.optInt("photoId", -1);
				if(photoId >= 0){
					growthTracker.setPhotoId(0);
				}
				String photoGuid = infoJson.optString("photoGuid", null);
				if(photoGuid != null){
					growthTracker.setPhotoGuid(photoGuid);
				}
				String entryDate = infoJson.optString("entryDate", null);
				if(entryDate != null){
					growthTracker.setEntryDate(WBPapiXDataParser.convertSecondsDoubleStringToMillisecondsLong(entryDate));
				}
				// Code "0" means inches and any other value means centimetres; a missing key
				// defaults to inches. Height and weight (lbs/kgs) below follow the same rule.
				String headUnit = infoJson.optString("headUnit", null);
				if(headUnit != null){
					if(headUnit.equals("0")){
						growthTracker.setHeadUnit("in");
					}else{
						growthTracker.setHeadUnit("cm");
					}
				}else{
					growthTracker.setHeadUnit("in");
				}
				String heightUnit = infoJson.optString("heightUnit", null);
				if(heightUnit != null){
					if(heightUnit.equals("0")){
						growthTracker.setHeightUnit("in");
					}else{
						growthTracker.setHeightUnit("cm");
					}
				}else{
					growthTracker.setHeightUnit("in");
				}
				String weightUnit = infoJson.optString("weightUnit", null);
				if(weightUnit != null){
					if(weightUnit.equals("0")){
						growthTracker.setWeightUnit("lbs");
					}else{
						growthTracker.setWeightUnit("kgs");
					}
				}else{
					growthTracker.setWeightUnit("lbs");
				}

				// Parsed after weightUnit because pounds arrive in pounds.ounces form and need
				// convertFractionalFormToLbs, while kilograms are only rounded to one decimal.
				String weight = infoJson.optString("weight", null);
				if(weight != null){
					if(growthTracker.getWeightUnit() != null && growthTracker.getWeightUnit().equals("lbs")){
						growthTracker.setWeight(WBPapiXDataParser.convertFractionalFormToLbs(weight));
					}else{
						growthTracker.setWeight(WBPapiXDataParser.convertToSingleDecimal(weight));
					}
				}

				boolean isDeleted = infoJson.optBoolean("isDeleted", false);
				if(isDeleted) {
					growthTracker.setIsDeleted(1);
				} else {
					growthTracker.setIsDeleted(0);
				}
			}
		}
		return growthTracker;

	}

	/**
	 * Height, weight and head size are written only when positive, each with its unit code, and
	 * isDeleted is always written. A failed put is printed and skipped, so a partial object can
	 * still be returned.
	 */
	@Override
	public JSONObject getPapiJson() {
		JSONObject jsonObject = new JSONObject();
		JSONObject infoObject = new JSONObject();
		if(getHeight() > 0) {
			try {
				infoObject.put("height", "" + getHeight());
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if(getHeightUnit() != null && !getHeightUnit().isEmpty()){
				try {
					infoObject.put("heightUnit", getHeightUnitForServer());
				}catch(JSONException e){
					e.printStackTrace();
				}
			}
		}
		boolean pushFractionAsPercent = false;
		// Weights in pounds, or with no unit, are sent without a weightUnit key and in
		// pounds.ounces form; getGrowthFromJson reads a missing weightUnit as lbs, so the two
		// agree.
		if(getWeight() > 0) {
			if(getWeightUnit() != null && !getWeightUnit().isEmpty()){
				try {
					if(getWeightUnitForServer() == 0){
						pushFractionAsPercent = true;
					}else {
						infoObject.put("weightUnit", getWeightUnitForServer());
					}
				}catch(JSONException e){
					e.printStackTrace();
				}
			}else{
				pushFractionAsPercent = true;
			}
			double weightValue = getWeight();
			if(pushFractionAsPercent){
				weightValue = convertLbsToFractionalForm(weightValue);
			}
			try {
				infoObject.put("weight","" + weightValue);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		// Head size
		if(getHeadSize() > 0) {
			try {
				infoObject.put("headSize", "" + getHeadSize());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(getHeadUnit() != null && !getHeadUnit().isEmpty()){
				try {
					infoObject.put("headUnit", getHeadUnitForServer());
				}catch(JSONException e){
					e.printStackTrace();
				}
			}
		}
		if(getPhotoId() > 0){
			try{
				infoObject.put("photoId",getPhotoId());
			}catch(JSONException e){
				e.printStackTrace();
			}
		}
		if(getPhotoGuid() != null){
			try{
				infoObject.put("photoGuid",getPhotoGuid());
			}catch(JSONException e){
				e.printStackTrace();
			}
		}
		// The entry date is held in milliseconds and sent in seconds, both as a string and as
		// serverEntryDate.
		if(getEntryDate() > 0){
			try{
				infoObject.put("entryDate","" + (getEntryDate())/1000);
				infoObject.put("serverEntryDate",
						(double) (getEntryDate()/1000));

			}catch(JSONException e){
				e.printStackTrace();
			}
		}
		try {
			infoObject.put("isDeleted" ,     getIsDeleted() > 0 ? true : false);
		} catch(JSONException e){
			e.printStackTrace();
		}

		try {
			jsonObject.put("info", infoObject);
			jsonObject.put("Type", GROWTH_TRACKER_TYPE);
			jsonObject.put("_id", getGuid());
		}catch(JSONException e){
			e.printStackTrace();
		}
		return jsonObject;
	}

	/**
	 * Makes the digits after the point whole ounces: for 7.5 lb the remainder is 0.5, the nearest
	 * ounce is 8, padded to "08", which gives 7.08. Whole numbers are returned unchanged and
	 * negatives become 0.
	 */
	public static double convertLbsToFractionalForm(double weight) {
		if(weight < 0){
			return 0;
		}
		BigDecimal fullNum = new BigDecimal(weight);
		BigDecimal remainder = fullNum.remainder(BigDecimal.ONE);
		boolean hasRemainder = remainder.compareTo(BigDecimal.ZERO) < 1? false : true;
		String result;
		if(hasRemainder){

			int wholeLbs = fullNum.intValue();
			int closestWholeOz = findClosestWholeOz(remainder);
			String ozString = padIntegerWithZero(closestWholeOz);
			result = wholeLbs +"."+ozString;
			weight = new BigDecimal(result).doubleValue();
		}

		return weight;
	}

	/**
	 * Keeps ounces two digits wide, so 8 oz reads as .08 and stays distinct from 10 oz as .10.
	 */
	private static String padIntegerWithZero(int closestWholeOz) {
		if(closestWholeOz < 10){
			return "0"+ closestWholeOz;
		}else{
			return closestWholeOz + "";
		}
	}

	/**
	 * Tests 0 to 15 ounces (i/16 lb) and returns the one nearest the fractional pound; a strict
	 * comparison makes a tie keep the lower count. 0.99 lb maps to 15 oz and does not roll over to
	 * the next pound. The large starting minimum lets the first candidate always win, so -1 is
	 * never returned.
	 */
	private static int findClosestWholeOz(BigDecimal remainder){
		BigDecimal ounceAsPoundFraction = new BigDecimal("0.0625");//=1/16lb
		MathContext mc = new MathContext(7, RoundingMode.HALF_UP);
		BigDecimal min = new BigDecimal(1000000);
		int minIndex = -1;
		for(int i = 0; i <= 15; i++){
			BigDecimal ouncesToTest = ounceAsPoundFraction.multiply(new BigDecimal(i),mc);
			ouncesToTest = ouncesToTest.subtract(remainder);
			ouncesToTest = ouncesToTest.abs();
			if(ouncesToTest.compareTo(min) < 0){
				min = ouncesToTest;
				minIndex = i;
			}
		}
		return minIndex;
	}

    /**
     * The guid is passed as a bound argument, and a null manager or a null or empty guid returns
     * null without querying.
     */
    public static GrowthTracker findEntryByGuid(DbManager manager, String guid) {
        if(manager == null || guid == null || guid.isEmpty())
            return null;
        Cursor growthTrackers = manager.getReadableDatabase().query("growth_tracker",
                ALL_COLUMN_NAMES,
                "guid = ?",
                new String[] {guid}, null, null, null);

        try {
            if(growthTrackers != null && growthTrackers.moveToFirst()) {
                return new GrowthTracker(manager, growthTrackers, false);
            }
        } finally {
            if(growthTrackers != null)
                growthTrackers.close();
        }
        return null;
    }

    public void mapLocal(Map<String, Integer> photoGuidToPhotoIdMapping) {
        if(getPhotoGuid() != null && getPhotoGuid().equals("4EE01B59-36C4-4AB3-AAE0-612A0C562E2B")){
            System.out.println();
        }
        // An unmapped guid sets photoId to 0, which keeps the row eligible for
        // findMissingLocalPhotoMapping; a null map or a null guid leaves photoId unchanged.
        if(photoGuidToPhotoIdMapping != null && getPhotoGuid() != null){
            Integer photoId = photoGuidToPhotoIdMapping.get(getPhotoGuid());
            if(photoId != null){
                setPhotoId(photoId);
            }else{
                setPhotoId(0);
            }
        }
    }
}
