/*
 * Models one feeding record: bottle, solids, or left or right nursing, told apart by an integer
 * source id. Its fields and row mapping come from BaseFeedingTracker. Static finders query the
 * feeding_tracker table by baby id and wrap each cursor row in a new instance without children.
 * Other static helpers turn source and content codes into labels and total the time and amount
 * over a list. getPapiJson and getFeedingFromJson convert to and from a JSON object with a nested
 * info object, where times are in seconds while the object keeps milliseconds.
 */
package com.beltenex.baby.database.objects;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.beltenex.baby.database.objects.base.BaseFeedingTracker;
import com.beltenex.baby.papix.WBPapiXDataParser;
import com.beltenex.baby.utils.DateUtil;
import com.beltenex.baby.utils.Trace;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds queries, display helpers and JSON conversion to the base record; all getters and setters
 * used here come from the base class.
 */
public class FeedingTracker extends BaseFeedingTracker {

	/**
	 * Written as the "Type" value of every JSON object built by getPapiJson.
	 */
	public static final String PAPI_FEEDING_TRACKER_TYPE = "feedingtracker";

    /**
     * The ordinals run BOTTLE 0, LEFT 1, RIGHT 2, SOLID 3, the same order as the int source codes
     * below.
     */
    public enum FeedingTypes {BOTTLE, LEFT, RIGHT, SOLID}
     
    /**
     * Source codes stored in the source_id column; the find-last queries split them into bottle or
     * solids (0, 3) and nursing (1, 2).
     */
    public static final int BOTTLE_TYPE = 0;
    public static final int NURSING_LEFT = 1;
    public static final int NURSING_RIGHT = 2;
    public static final int SOLIDS = 3;

    /**
     * Labels returned by getFeedWhereFromId for the two nursing codes.
     */
    public static final String NURSING_LEFT_SIDE = "Left Side";
    public static final String NURSING_RIGHT_SIDE = "Right Side";

    public FeedingTracker(SQLiteOpenHelper helper, Cursor cursor,
			boolean createChildren) {
		super(helper, cursor, createChildren);
	}

	public FeedingTracker(SQLiteOpenHelper helper, String guid,
			boolean createChildren) {
		super(helper, guid, createChildren);
	}

	public FeedingTracker(SQLiteOpenHelper helper, JSONObject json,
			boolean createChildren) {
		super(helper, json, createChildren);
	}

	public FeedingTracker(SQLiteOpenHelper helper, long id,
			boolean createChildren) {
		super(helper, id, createChildren);
	}

	public FeedingTracker(SQLiteOpenHelper helper) {		
		super(helper);
	}

    /**
     * Passes a null helper; getFeedingFromJson uses this to build an object filled only from JSON.
     */
    public FeedingTracker() {
		super(null);
	}

	/**
	 * Reads the start in milliseconds into a Calendar in the device's default time zone before
	 * formatting.
	 */
	public String getStartTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(this.getFeedingStart());
        return DateUtil.getTimeFromCalendar(calendar);
    }

	/**
     * Static method. Gets the display string for a FeedingTypes value.
     * @param type
     * @return the display string, or null for nursing types
     */
    public static String getFeedingString(FeedingTypes type) {
        // LEFT and RIGHT fall through to default, so nursing types return null rather than a
        // label.
        String result = null;

        switch (type) {
            case BOTTLE:
                result = "Bottle";
                break;
            case SOLID:
                result = "Solids";
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Returns the baby's entries whose feeding_start falls on the local calendar day containing
     * date, oldest first. For example, a date at 14:30 gives bounds of 00:00:00.000 and
     * 23:59:59.999 that day, both inclusive. No matches give an empty list, never null.
     */
    public static List<FeedingTracker> findSelectedDayByBabyId(SQLiteOpenHelper helper, int babyId, long date) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        List<FeedingTracker> data = new ArrayList<FeedingTracker>();
        try {
            // start of day is set to 00:00:00am.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(date);

            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            long start = calendar.getTimeInMillis();

            // the end of day is set to 23:59:59pm
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
            calendar.set(Calendar.MILLISECOND, 999);
            long end = calendar.getTimeInMillis();

            // get all the entries that have feeding_start between the start and the end of the day
            db = helper.getReadableDatabase();
            // The clause is built by concatenation with no selection args; every value in it is a
            // number.
            String where = "baby_id = " + babyId +
                    " AND " + "feeding_start" + " >= " + start +
                    " AND " + "feeding_start" + " <= " + end;

            String[] columns = ALL_COLUMN_NAMES;

            // The last argument sorts ascending by feeding_start, so the list comes back in time
            // order.
            cursor = db.query("feeding_tracker", columns, where, null, null, null, "feeding_start");
            if (cursor != null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    FeedingTracker nappyTracker = new FeedingTracker(helper, cursor, false);
                    data.add(nappyTracker);
                    cursor.moveToNext();
                }
            }
        } finally {
            // Runs even if the query throws, so the cursor is always released; the database from
            // the helper is not closed here.
            if (cursor != null) {
                cursor.close();
            }
        }
        return data;
    }

    /**
     * Returns every entry for the baby, newest feeding_start first, or an empty list when there
     * are none.
     */
    public static List<FeedingTracker> findEntriesByBabyId(SQLiteOpenHelper helper, int babyId) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        List<FeedingTracker> data = new ArrayList<>();
        try {
            db = helper.getReadableDatabase();

            // get all the entries based on babyId
            String where = "baby_id = " + babyId;

            String[] columns = ALL_COLUMN_NAMES;

            cursor = db.query("feeding_tracker",
                    columns, where, null, null, null, "feeding_start DESC");
            if (cursor != null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    FeedingTracker feedingTracker = new FeedingTracker(helper, cursor, false);
                    data.add(feedingTracker);
                    cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return data;
    }

    /**
     * Finds the bottle or solids entry with the latest feeding_end. The query sorts ascending and
     * moveToLast picks the final row. Returns null when the baby has no such entry.
     */
    public static FeedingTracker findLastFeedingEntryForBaby(SQLiteOpenHelper helper, int babyId) {
        FeedingTracker lastFeedingEntry = null;

        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = helper.getReadableDatabase();
            // Matches source codes 0 and 3 only, so nursing rows never count as the last feeding.
            String where = "baby_id = " + babyId + " AND (source_id = " + BOTTLE_TYPE + " OR source_id = " + SOLIDS + ")";

            String[] columns = ALL_COLUMN_NAMES;
            String orderBy = "feeding_end";
            String groupBy = null;
            String limit = null;


            cursor = db.query("feeding_tracker",
                    columns, where, null, groupBy, null, orderBy, limit);
            if (cursor != null) {
                // Logs the number of matching rows before only the last one is used.
                Trace.d("FeedingTracker", "Count" + cursor.getCount());

                // just get the last entry
                if (cursor.moveToLast()) {
                    lastFeedingEntry = new FeedingTracker(helper, cursor, false);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return lastFeedingEntry;
    }

    /**
     * Same as findLastFeedingEntryForBaby but for nursing codes 1 and 2. Returns null when there
     * is no nursing entry.
     */
    public static FeedingTracker findLastNursingEntryForBaby(SQLiteOpenHelper helper, int babyId) {
        FeedingTracker lastFeedingEntry = null;

        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = helper.getReadableDatabase();
            String where = "baby_id = " + babyId + " AND (source_id = " + NURSING_LEFT + " OR source_id = " + NURSING_RIGHT + ")";

            String[] columns = ALL_COLUMN_NAMES;
            String orderBy = "feeding_end";
            String groupBy = null;
            String limit = null;


            cursor = db.query("feeding_tracker",
                    columns, where, null, groupBy, null, orderBy, limit);
            if (cursor != null) {
                Trace.d("FeedingTracker", "Count" + cursor.getCount());

                // just get the last entry
                if (cursor.moveToLast()) {
                    lastFeedingEntry = new FeedingTracker(helper, cursor, false);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }	        
        }
        return lastFeedingEntry;
    }
    
    /**
     * Maps source_id to a label. Unlike getFeedingString, nursing codes get side labels here, and
     * any code outside 0 to 3 gives an empty string.
     */
    public String getFeedWhereFromId() {
        String result = "";
        switch (this.getSourceId()) {
            case FeedingTracker.BOTTLE_TYPE:
                result = "Bottle";
                break;

            case FeedingTracker.NURSING_LEFT:
                result = FeedingTracker.NURSING_LEFT_SIDE;
                break;

            case FeedingTracker.NURSING_RIGHT:
                result = FeedingTracker.NURSING_RIGHT_SIDE;
                break;

            case FeedingTracker.SOLIDS:
                result = "Solids";
                break;
        }
        return result;
    }

    /**
     * All three values are in milliseconds. For example, start 1,000,000, end 1,900,000 and pause
     * 60,000 give 840,000 ms, which is 14 minutes. The pause is a double, and the cast drops any
     * fraction.
     */
    public long getElapsedTime() {
        return this.getFeedingEnd() - this.getFeedingStart() - (long) this.getTotalPauseTime();
    }

	/**
	 * No extra work is done before or after a delete for this type.
	 */
	@Override
	protected void onBeforeDelete() {
	}

	@Override
	protected void onAfterDelete() {
	}
	
	/**
	 * Sums getElapsedTime over the list; a null list gives 0 and null elements are skipped.
	 */
	public static long getTotalElapsedTime(List<FeedingTracker> feedingTrackers) {
		long elapsedTime = 0;
		if (feedingTrackers != null) {
        	for (FeedingTracker tracker: feedingTrackers) {
        		if (tracker != null) {        			
        			elapsedTime = elapsedTime + tracker.getElapsedTime();
        		}
        	}
        }
		return elapsedTime;
	}
	
	/**
	 * Sums consumed quantity per unit and formats the totals; entries with a quantity of 0 or less
	 * are ignored. For example, 4 oz and 120 ml give "4.0 oz and 120.0 ml", and only 4 oz gives
	 * "4.0 oz".
	 */
	public static String getTotalFoodAmount(List<FeedingTracker> feedingTrackers) {
		String strAmount = ""; 
		double oz = 0.0;
		double ml = 0.0;
		if (feedingTrackers != null && !feedingTrackers.isEmpty()) {
        	for (FeedingTracker tracker: feedingTrackers) {
        		if (tracker.getConsumedQuantity() > 0) {
        			// feeding unit 0 is ounces, anything else is milliliters
	        		if (tracker.getFeedingUnit() == 0) {
	        			 oz += tracker.getConsumedQuantity();
	        		} else {
	        			ml += tracker.getConsumedQuantity();
	        		}
        		}
        	}
        }			
		
		if (oz > 0) {
    		strAmount = oz + " oz";
		} 
		
		if (ml > 0 ) {
            if (oz > 0) {
            	strAmount += " and " + ml + " ml";
			} else {
				strAmount = ml + " ml";
			}
		}
		// An empty or null list, or no positive quantities, gives "0.0" with no unit.
		if (oz == 0.0 && ml == 0.0) {
			strAmount = "0.0";
		}
		
		return strAmount;
	}

	/**
	 * Holds the serverEntryDate seconds value read from JSON; getPapiJson does not write this
	 * field and derives serverEntryDate from feedingStart instead.
	 */
	private double serverEntryDate;
	
	public void setServerEntryDate(double entryDate) {
		this.serverEntryDate = entryDate;
	}
	
	public double getServerEntryDate() {
		return this.serverEntryDate;
	}

	/**
	 * Builds {"info": {...}, "Type": "feedingtracker", "_id": guid}. Optional fields are left out
	 * when not positive, and bottleContentsId is left out when negative. sourceId, feedingUnit and
	 * isDeleted are always written. Each put has its own try, so one failure does not stop the
	 * rest.
	 */
	@Override
	public JSONObject getPapiJson() {
		JSONObject papiRoot = new JSONObject();
		JSONObject infoRoot = new JSONObject();
		
		if (this.getAlarmTime() > 0) {
			long milliseconds = this.getAlarmTime();
			try {
				// The alarm time stays in milliseconds, unlike the other times; getFeedingFromJson
				// reads it back with Long.parseLong and no unit change.
				infoRoot.put("alarmTime", "" + milliseconds);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		try {
			infoRoot.put("sourceId", this.getSourceId());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		

		if ((this.getNotes() != null) && (!this.getNotes().isEmpty())) {
			try {
				infoRoot.put("notes", this.getNotes());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		try {
			infoRoot.put("feedingUnit", "" + this.getFeedingUnit());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if (this.getTotalPauseTime() > 0) {
			try {
				// Milliseconds become whole seconds, so 90,500 ms is written as "90".
				infoRoot.put("totalPauseTime", "" + (int)(this.getTotalPauseTime() / 1000));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		if (this.getBottleQuantity() > 0) {
			try {
				infoRoot.put("bottleQuantity", "" + this.getBottleQuantity());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		if (this.getConsumedQuantity() > 0) {
			try {
				infoRoot.put("consumedQuantity", "" + this.getConsumedQuantity());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// Uses >= 0, so a contents id of 0 is still sent.
		if (this.getBottleContentsId() >= 0) {
			try {
				infoRoot.put("bottleContentsId", this.getBottleContentsId());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		if (this.getFeedingStart() > 0) {
			try {
				// The integer division happens before the cast, so 125,700 ms becomes 125.0 here
				// and "125" for feedingStart.
				infoRoot.put("serverEntryDate", (double)(this.getFeedingStart() / 1000));
				infoRoot.put("feedingStart", "" + (this.getFeedingStart() / 1000));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		if (this.getFeedingEnd() > 0) {
			try {
				infoRoot.put("feedingEnd", "" + (this.getFeedingEnd() / 1000));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		if (this.getEntryDate() > 0) {
			try {
				infoRoot.put("entryDate", "" + this.getEntryDate() / 1000);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		try {
			// Sent as a JSON boolean, not the stored int; getFeedingFromJson maps it back to 1 or
			// 0.
			infoRoot.put("isDeleted", (this.getIsDeleted() > 0));
		} catch(JSONException e) {
			e.printStackTrace();
		}
		
		try {
			papiRoot.put("info", infoRoot);
			papiRoot.put("Type", PAPI_FEEDING_TRACKER_TYPE);
			papiRoot.put("_id", this.getGuid());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return papiRoot;
	}
	
	/**
	 * Reverses getPapiJson. Keys that are missing leave the values from the no-arg constructor,
	 * and a null argument returns an empty object. Time strings in seconds become milliseconds
	 * through WBPapiXDataParser. UserId, CreateDate and UpdateDate are read from the top level
	 * when present.
	 */
	public static FeedingTracker getFeedingFromJson(JSONObject papiJson) {
		FeedingTracker feedingTracker = new FeedingTracker();
		
		if (papiJson != null) {
			String strGuid = papiJson.optString("_id", null);
			if (strGuid != null) {
				feedingTracker.setGuid(strGuid);
			}
			
			String strUserId = papiJson.optString("UserId", null);
			if (strUserId != null) {
				feedingTracker.setUserId(strUserId);
			}
			
			String createDate = papiJson.optString("CreateDate", null);
			if (createDate != null) {
				feedingTracker.setServerCreateDate(createDate);
			}
			
			String updateDate = papiJson.optString("UpdateDate", null);
			if (updateDate != null) {
				feedingTracker.setServerUpdateDate(updateDate);
			}
			
			JSONObject infoRoot = papiJson.optJSONObject("info");
			if (infoRoot != null) {
				
				String feedingStart = infoRoot.optString("feedingStart", null);
				if (feedingStart != null) {
					feedingTracker.setFeedingStart(WBPapiXDataParser.convertSecondsDoubleStringToMillisecondsLong(feedingStart));
				}

				// The -1 default means an absent or non-numeric value leaves the field untouched.
				double serverEntryDate = infoRoot.optDouble("serverEntryDate", -1);
				if (serverEntryDate >= 0) {
					feedingTracker.setServerEntryDate(serverEntryDate);
				}
				
				String feedingEnd = infoRoot.optString("feedingEnd", null);
				if (feedingEnd != null) {
					feedingTracker.setFeedingEnd(WBPapiXDataParser.convertSecondsDoubleStringToMillisecondsLong(feedingEnd));
				}
				
				String alarmTime =  infoRoot.optString("alarmTime", null);
				if (alarmTime != null) {
					try {
						// A non-numeric alarm time is logged and skipped, so the rest of the
						// fields are still read.
						feedingTracker.setAlarmTime(Long.parseLong(alarmTime));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
				
				// Negative or missing source ids are not applied, which keeps the default.
				int sourceId = infoRoot.optInt("sourceId", -1);
				if (sourceId >= 0) {
					feedingTracker.setSourceId(sourceId);
				}
				
				String notes = infoRoot.optString("notes", null);
				if (notes != null) {
					feedingTracker.setNotes(notes);
				}
				
				String entryDate = infoRoot.optString("entryDate", null);
				if (entryDate != null) {
					feedingTracker.setEntryDate(WBPapiXDataParser.convertSecondsDoubleStringToMillisecondsLong(entryDate));
				}
				
				String feedingUnit = infoRoot.optString("feedingUnit", null);
				if (feedingUnit != null) {
					try {
						feedingTracker.setFeedingUnit(Integer.parseInt(feedingUnit));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
				
				int bottleContentsId = infoRoot.optInt("bottleContentsId", -1);
				if (bottleContentsId >= 0) {
					feedingTracker.setBottleContentsId(bottleContentsId);
				}
				
				String bottleQuantity = infoRoot.optString("bottleQuantity", null);
				if (bottleQuantity != null) {
					// Double.valueOf throws NumberFormatException on non-numeric text, and it is
					// not caught here, unlike alarmTime and feedingUnit.
					feedingTracker.setBottleQuantity(Double.valueOf(bottleQuantity));
				}
		
				String consumedQuantity = infoRoot.optString("consumedQuantity", null);
				if (consumedQuantity != null) {
					feedingTracker.setConsumedQuantity(Double.valueOf(consumedQuantity));
				}
				
				String totalPauseTime = infoRoot.optString("totalPauseTime", null);
				if (totalPauseTime != null) {
					// Seconds back to milliseconds, so "90" becomes 90000.0.
					feedingTracker.setTotalPauseTime(Double.valueOf(totalPauseTime) * 1000);
				}
				
				// Always sets the flag; an absent key counts as not deleted and stores 0.
				boolean isDeleted = infoRoot.optBoolean("isDeleted", false);
				if (isDeleted) {
					feedingTracker.setIsDeleted(1);
				} else {
					feedingTracker.setIsDeleted(0);
				}
			}
		}
		
		return feedingTracker;
	}
	
	/**
	 * Maps content codes 1 to 5 to labels; any other code, including 0, returns an empty string.
	 */
	public static String getContentType(int type) {
		String strContentType = "";
    	
    	switch (type) {
    		case 1:
    			strContentType = "Milk";
    			break;
    		
    		case 2:
    			strContentType = "Breast Milk";
    			break;
    		
    		case 3:
    			strContentType = "Formula";
    			break;
    		
    		case 4:
    			strContentType = "Water";
    			break;
    		
    		case 5:
    			strContentType = "Juice";
    			break;
    	}
    	return strContentType;
	}
}
