package com.beltenex.baby.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Base of every DAO under database/objects. A subclass describes its table (name, id column,
 * columns, content values) and how to hydrate itself; this class loads a row, inserts or updates
 * it on save() and removes it on delete().
 */
public abstract class PersistentObject {

    /** Format of DATETIME text columns; formatSQLDate writes it and the hydrate methods parse it. */
    public static final SimpleDateFormat SQLITE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    /** Column that PAPI objects are looked up by in the (helper, String, boolean) constructor. */
    private static final String GUID_COLUMN = "guid";

    /**
     * Thrown by hydrate when a field cannot be read and the caller did not allow partial objects.
     * Unchecked, because the hydrate methods declare no exceptions.
     */
    public static class PersistentObjectHydrateException extends RuntimeException {

        public PersistentObjectHydrateException(String message) {
            super(message);
        }

        public PersistentObjectHydrateException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private final SQLiteOpenHelper mOpenHelper;
    private long mId;
    private boolean mIsNew;
    private boolean mIsDirty;
    private boolean mIsComplete;

    /** A new object, not yet in the database. */
    public PersistentObject(SQLiteOpenHelper openHelper) {
        mOpenHelper = openHelper;
        initNewObject();
    }

    /** Loads the row with the given id; a missing row throws unless lenient, which keeps a new object. */
    public PersistentObject(SQLiteOpenHelper openHelper, long id, boolean lenient) {
        this(openHelper);
        if (!loadWhere(getIdColumnName() + " = ?", String.valueOf(id), lenient) && !lenient) {
            throw new PersistentObjectHydrateException("No row in " + getTableName() + " with id " + id);
        }
    }

    /** Hydrates from the cursor's current row. */
    public PersistentObject(SQLiteOpenHelper openHelper, Cursor cursor, boolean lenient) {
        this(openHelper);
        hydrate(cursor, lenient);
        mIsNew = false;
    }

    /**
     * A string starting with '{' is taken as a JSON object to hydrate from; any other string is a
     * guid whose row is loaded (tables with a guid column only).
     */
    public PersistentObject(SQLiteOpenHelper openHelper, String jsonOrGuid, boolean lenient) {
        this(openHelper);
        String text = jsonOrGuid == null ? "" : jsonOrGuid.trim();
        if (text.startsWith("{")) {
            try {
                hydrate(new JSONObject(text), lenient);
            } catch (JSONException e) {
                throw new PersistentObjectHydrateException("Invalid JSON for " + getTableName(), e);
            }
        } else if (hasColumn(GUID_COLUMN)) {
            if (!loadWhere(GUID_COLUMN + " = ?", text, lenient) && !lenient) {
                throw new PersistentObjectHydrateException("No row in " + getTableName() + " with guid " + text);
            }
        } else if (!lenient) {
            throw new PersistentObjectHydrateException("Table " + getTableName() + " has no guid column");
        }
    }

    /** Hydrates from JSON; the subclass marks the result new and dirty, so save() inserts it. */
    public PersistentObject(SQLiteOpenHelper openHelper, JSONObject json, boolean lenient) {
        this(openHelper);
        hydrate(json, lenient);
    }

    // -------------------------------------------------------------------------
    // Hooks implemented by the subclasses.
    // -------------------------------------------------------------------------

    /** Sets the defaults of a new object; subclasses call super first. */
    protected void initNewObject() {
        mId = 0;
        mIsNew = true;
        mIsDirty = true;
        mIsComplete = true;
    }

    public abstract void hydrate(Cursor cursor, boolean lenient);

    public abstract void hydrate(JSONObject json, boolean lenient);

    public abstract JSONObject getJSONObject();

    /** The column values to write; never contains the id column. */
    public abstract ContentValues getContentValues();

    public abstract String getTableName();

    public abstract String getIdColumnName();

    public abstract String getCreateTableStatement();

    public abstract String[] getAllColumnNames();

    protected abstract void onBeforeDelete();

    protected abstract void onAfterDelete();

    // -------------------------------------------------------------------------
    // State.
    // -------------------------------------------------------------------------

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public void setIsNew(boolean isNew) {
        mIsNew = isNew;
    }

    public void setIsDirty(boolean isDirty) {
        mIsDirty = isDirty;
    }

    public void setIsComplete(boolean isComplete) {
        mIsComplete = isComplete;
    }

    protected String formatSQLDate(long millis) {
        synchronized (SQLITE_DATE_FORMAT) {
            return SQLITE_DATE_FORMAT.format(new Date(millis));
        }
    }

    // -------------------------------------------------------------------------
    // Persistence.
    // -------------------------------------------------------------------------

    /**
     * Inserts a new object (and takes the new row id) or updates the row of a loaded one. An
     * update that matches no row inserts instead.
     */
    public void save() {
        SQLiteDatabase db = requireHelper().getWritableDatabase();
        ContentValues values = getContentValues();
        values.remove(getIdColumnName());
        if (!mIsNew && mId > 0) {
            int rows = db.update(getTableName(), values, getIdColumnName() + " = ?",
                    new String[]{String.valueOf(mId)});
            if (rows > 0) {
                mIsDirty = false;
                return;
            }
        }
        long rowId = db.insertOrThrow(getTableName(), null, values);
        mId = rowId;
        mIsNew = false;
        mIsDirty = false;
    }

    /** Deletes this object's row between the onBeforeDelete and onAfterDelete hooks. */
    public void delete() {
        onBeforeDelete();
        if (mId > 0) {
            requireHelper().getWritableDatabase().delete(getTableName(), getIdColumnName() + " = ?",
                    new String[]{String.valueOf(mId)});
        }
        mIsNew = true;
        mIsDirty = true;
        onAfterDelete();
    }

    private SQLiteOpenHelper requireHelper() {
        if (mOpenHelper == null) {
            throw new IllegalStateException(getClass().getSimpleName() + " has no database helper");
        }
        return mOpenHelper;
    }

    private boolean hasColumn(String name) {
        String[] columns = getAllColumnNames();
        if (columns != null) {
            for (String column : columns) {
                if (name.equals(column)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Hydrates from the first row matching the clause; returns false when there is none. */
    private boolean loadWhere(String selection, String arg, boolean lenient) {
        Cursor cursor = requireHelper().getReadableDatabase().query(getTableName(), null, selection,
                new String[]{arg}, null, null, null, "1");
        try {
            if (!cursor.moveToFirst()) {
                return false;
            }
            hydrate(cursor, lenient);
            mIsNew = false;
            return true;
        } finally {
            cursor.close();
        }
    }
}
