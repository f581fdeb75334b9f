/*
 * Record type for the deleted_babies table built on BaseDeletedBabies, with a static query that
 * loads matching rows into a list. Each constructor passes straight to the base class, and the
 * delete hooks do nothing.
 */
package com.beltenex.baby.database.objects;

import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.beltenex.baby.database.objects.base.BaseDeletedBabies;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class DeletedBabies extends BaseDeletedBabies {
    public DeletedBabies(SQLiteOpenHelper openHelper, Cursor fromCursor, boolean getReferences) {
        super(openHelper, fromCursor, getReferences);
    }

    public DeletedBabies(SQLiteOpenHelper openHelper, String withGuid, boolean getReferences) {
        super(openHelper, withGuid, getReferences);
    }

    public DeletedBabies(SQLiteOpenHelper openHelper, JSONObject json, boolean getReferences) {
        super(openHelper, json, getReferences);
    }

    public DeletedBabies(SQLiteOpenHelper openHelper, long withId, boolean getReferences) {
        super(openHelper, withId, getReferences);
    }

    public DeletedBabies(SQLiteOpenHelper openHelper) {
        super(openHelper);
    }

    @Override
    protected void onBeforeDelete() {

    }

    @Override
    protected void onAfterDelete() {

    }
    /**
     * Passes a null helper to the base class.
     */
    public DeletedBabies(){
        super(null);
    }

    /**
     * where and selectionArgs go to SQLiteDatabase.query unchanged, so a null where matches every
     * row; no ordering is requested, each row is built without references, and no match gives an
     * empty list. openHelper is used without a null check.
     */
    public static List<DeletedBabies> findDeletedBabies(final SQLiteOpenHelper openHelper,
                                                final String where, final String[] selectionArgs) {
        List<DeletedBabies> deletedBabies = new ArrayList<DeletedBabies>();
        Cursor cursor = openHelper.getReadableDatabase().query(
                "deleted_babies",
                ALL_COLUMN_NAMES,
                where,
                selectionArgs,
                null,
                null,
                null
        );
        try {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    deletedBabies.add(
                            new DeletedBabies(
                                    openHelper,
                                    cursor,
                                    false
                            )
                    );
                    cursor.moveToNext();
                }
            }
        } finally {
            // Runs in finally, so the cursor is released even if building an object from a row
            // throws.
            cursor.close();
        }
        return deletedBabies;
    }
}
