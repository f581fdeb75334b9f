package com.beltenex.baby.database.objects;

import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.beltenex.baby.database.PersistentObject;
import com.beltenex.baby.papix.PapiObject;
import com.beltenex.baby.tracker.TrackerUtil;
import com.beltenex.baby.utils.DateUtil;

import org.json.JSONObject;

/**
 * Persistent PAPI object from which persistence-manager generated domain-objects extend
 */
public abstract class PersistentPapiObject extends PersistentObject implements PapiObject {

    /**
     * Server dates live only in these fields here and are not written by this class to any column.
     */
    protected String mServerCreateDate;
    protected String serverUpdateDate;

    public PersistentPapiObject(SQLiteOpenHelper databaseManager) {
        super(databaseManager);
        // Every constructor makes this call after the base constructor has run, so it sees
        // whatever state that constructor loaded.
        TrackerUtil.generateUUIDAndUserId(this);
    }

    public PersistentPapiObject(SQLiteOpenHelper databaseManager, long id, boolean autoCreateRecord) {
        super(databaseManager, id, autoCreateRecord);
        TrackerUtil.generateUUIDAndUserId(this);
    }

    public PersistentPapiObject(SQLiteOpenHelper databaseManager, Cursor cursor, boolean autoSave) {
        super(databaseManager, cursor, autoSave);
        TrackerUtil.generateUUIDAndUserId(this);
    }

    public PersistentPapiObject(SQLiteOpenHelper databaseManager, String searchByGuid, boolean autoCreateRecord) {
        super(databaseManager, searchByGuid, autoCreateRecord);
        TrackerUtil.generateUUIDAndUserId(this);
    }

    public PersistentPapiObject(SQLiteOpenHelper databaseManager, JSONObject json, boolean autoSave) {
        super(databaseManager, json, autoSave);
        TrackerUtil.generateUUIDAndUserId(this);
    }

    /**
     * Returns create date of object from server (if available)
     * @return server create date or null
     */
    @Override
    public String getServerCreateDate() {
        return mServerCreateDate;
    }

    /**
     * Sets server create date of object
     */
    @Override
    public void setServerCreateDate(String serverCreateDate) {
        mServerCreateDate = serverCreateDate;
    }

    /**
     * Returns update date of object from server (if available)
     * @return server update date or null
     */
    @Override
    public String getServerUpdateDate() {
        return serverUpdateDate;
    }

    /**
     * Sets server update date of object
     */
    @Override
    public void setServerUpdateDate(String serverUpdateDate) {
        this.serverUpdateDate = serverUpdateDate;
    }

    /**
     * Returns 0 when no server create date is set, so callers cannot tell a missing date from a
     * zero result of the conversion.
     */
    public long getServerCreateDateAsLong() {
        long dateAsLong = 0;
        if (mServerCreateDate != null) {
            dateAsLong = DateUtil.getUtcFromServerDateUtc(mServerCreateDate);
        }
        return dateAsLong;
    }

}
