/*
 * Represents the user's account row and translates it to and from the JSON shape exchanged with
 * PAPI. Each constructor hands loading to BaseAccount and then assigns a random UUID when the
 * loaded GUID is null or empty. getPapiJson and getDataFromJson mirror each other: opt-in dates
 * are kept in milliseconds locally and sent as whole seconds. findOneWithUserId loads one row by
 * user id. The deletion flag is pinned, so getIsDeleted returns 0 for every account.
 */
package com.beltenex.baby.database.objects;

import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.beltenex.baby.Application;
import com.beltenex.baby.database.objects.base.BaseAccount;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user account.
 */
public class Account extends BaseAccount {
    // Data type of this object when communicating with PAPI
    public static final String ACCOUNT_DATA_TYPE = "account";
    // Opt-in date field key in PAPI JSON object
    public static final String OPT_IN_DATE_KEY = "optInDate";
    // Photo opt-in field key in PAPI JSON object
    public static final String PHOTO_OPT_IN_KEY = "photoOptIn";
    // These values refer to the photoOptIn field
    public static final int OPT_IN_TRUE = 1;
    public static final int OPT_IN_FALSE = 0;
    /**
     * Sentinel for a user who has not answered; getDataFromJson falls back to it when info lacks
     * photoOptIn.
     */
    public static final int OPT_IN_NOT_ENTERED = -1;

    public Account(final SQLiteOpenHelper openHelper, final Cursor fromCursor, final boolean getReferences) {
        super(openHelper, fromCursor, getReferences);
        generateUUIDIfNullOrEmpty();
    }

    public Account(final SQLiteOpenHelper openHelper, final String withGuid, final boolean getReferences) {
        super(openHelper, withGuid, getReferences);
        generateUUIDIfNullOrEmpty();
    }

    public Account(final SQLiteOpenHelper openHelper, final JSONObject json, final boolean getReferences) {
        super(openHelper, json, getReferences);
        generateUUIDIfNullOrEmpty();
    }

    public Account(final SQLiteOpenHelper openHelper, final long withId, final boolean getReferences) {
        super(openHelper, withId, getReferences);
        generateUUIDIfNullOrEmpty();
    }

    public Account(final SQLiteOpenHelper openHelper) {
        super(openHelper);
        generateUUIDIfNullOrEmpty();
    }

    @Override
    protected void onBeforeDelete(){

    }

    @Override
    protected void onAfterDelete(){

    }

    public void generateUUIDIfNullOrEmpty(){
        final String guid = getGuid();
        if (guid == null || guid.isEmpty()) {
            setGuid(UUID.randomUUID().toString());
        }
    }

    @Override
    public JSONObject getPapiJson() {
        // Builds {"info":{photoOptIn, optInDate}, "Type":"account", "_id":guid}; optInDate is
        // truncated to whole seconds as a string, so 1599999 ms becomes "1599". A JSONException is
        // only printed, and whatever was put so far is still returned.
        JSONObject objectToReturn = new JSONObject();
        JSONObject subObject = new JSONObject();
        try {
            subObject.put(PHOTO_OPT_IN_KEY, getPhotoOptIn());
            subObject.put(OPT_IN_DATE_KEY, "" + getOptInDate() / 1000);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            objectToReturn.put("info", subObject);
            objectToReturn.put("Type", ACCOUNT_DATA_TYPE);
            objectToReturn.put("_id", getGuid());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return objectToReturn;
    }

    public static Account findOneWithUserId(final SQLiteOpenHelper openHelper, final String userId) {
        if (openHelper == null || userId == null || userId.isEmpty()) {
            return null;
        }
        Cursor cursor = null;
        try {
            cursor = openHelper.getReadableDatabase().query(
                    "account",
                    ALL_COLUMN_NAMES,
                    "user_id = ?",
                    new String[]{
                            userId
                    },
                    null,
                    null,
                    null
            );
            if (cursor != null) {
                // moveToFirst places the cursor on the first row before the constructor reads it;
                // if several rows match, only the first is used.
                cursor.moveToFirst();
                if (cursor.getCount() == 0) {
                    // There are no rows
                    return null;
                }
            }
            return new Account(
                    openHelper,
                    cursor,
                    false
            );
        } finally {
            // The return expression is evaluated before this finally block runs, so the Account
            // has read its columns before the cursor closes.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static Account getDataFromJson(JSONObject jsonObject){
        // The new Account already holds a random GUID from its constructor; optString gives an
        // empty string for a missing _id, and that keeps the random one.
        Account account = new Account(Application.get().getDatabaseManager());
        if(jsonObject != null){
            String guid = jsonObject.optString("_id");
            if(!guid.isEmpty()){
                account.setGuid(guid);
            }
            String serverCreated = jsonObject.optString("CreateDate", null);
            if(serverCreated != null){
                account.setServerCreateDate(serverCreated);
            }
            String serverUpdated = jsonObject.optString("UpdateDate", null);
            if(serverUpdated != null){
                account.setServerUpdateDate(serverUpdated);
            }
            JSONObject info = jsonObject.optJSONObject("info");
            if(info != null){
                int photoOptIn = info.optInt(Account.PHOTO_OPT_IN_KEY, Account.OPT_IN_NOT_ENTERED);
                account.setPhotoOptIn(photoOptIn);
                String optInDateStr = info.optString(Account.OPT_IN_DATE_KEY, "0");
                try {
                    // The server sends seconds: "1600000000" becomes 1600000000000 ms. A negative
                    // value also stores 0, because Long.MAX_VALUE divided by a negative is
                    // negative and 1000 exceeds it; a non-numeric string stores 0 through the
                    // catch.
                    long optInDate = Long.parseLong(optInDateStr);
                    // Seconds to milliseconds; falls back to 0 when the product would overflow
                    boolean overflow = optInDate != 0 && (1000 > Long.MAX_VALUE / optInDate);
                    if (overflow) {
                        optInDate = 0;
                    } else {
                        optInDate = optInDate * 1000;
                    }
                    account.setOptInDate(optInDate);
                } catch (NumberFormatException numberFormatException) {
                    account.setOptInDate(0);
                }
            }
        }
        return account;
    }

    /**
     * Getter for photoOptIn field. Returns {@code true} if photoOptIn value is larger than 0.
     *
     * @return True if the user has opted in for photo use. Otherwise false.
     */
    public boolean getPhotoOptInBool() {
        // Both OPT_IN_FALSE and OPT_IN_NOT_ENTERED give false.
        return getPhotoOptIn() > 0;
    }

    // Deleting account is not allowed.
    @Override
    public void setIsDeleted(int isDeleted) {
        // Do nothing
    }

    /**
     * Together with the no-op setter, any deleted flag loaded from storage or JSON is hidden and
     * callers see 0.
     */
    @Override
    public int getIsDeleted() {
        return 0;
    }
}
