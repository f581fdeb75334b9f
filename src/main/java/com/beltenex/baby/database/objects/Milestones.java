package com.beltenex.baby.database.objects;

import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.beltenex.baby.database.objects.base.BaseMilestones;

import org.json.JSONObject;

/**
 * All loading, saving and field handling come from BaseMilestones. This class only forwards each
 * constructor to the matching base constructor and supplies empty delete hooks, so no extra work
 * runs around a delete.
 */
public class Milestones extends BaseMilestones {
    /**
     * Constructor
     *
     * @param dbHelper - SQLiteOpenHelper object
     * @param c        - cursor to load the object from
     */
    public Milestones(SQLiteOpenHelper dbHelper, Cursor c, boolean el) {
        super(dbHelper, c, el);
    }

    /**
     * Constructor
     *
     * @param dbHelper - SQLiteOpenHelper object
     * @param guid     - guid of the object to load
     */
    public Milestones(SQLiteOpenHelper dbHelper, String guid, boolean el) {
        super(dbHelper, guid, el);
    }

    public Milestones(SQLiteOpenHelper dbHelper, JSONObject props,
                      boolean applyRelationships) {
        super(dbHelper, props, applyRelationships);
    }

    /**
     * Constructor
     *
     * @param dbHelper - SQLiteOpenHelper object
     * @param id       - index id of the object to load
     */
    public Milestones(SQLiteOpenHelper dbHelper, long id, boolean autoload) {
        super(dbHelper, id, autoload);
    }

    /**
     * Constructor
     *
     * @param dbHelper - SQLiteOpenHelper object
     */
    public Milestones(SQLiteOpenHelper dbHelper) {
        super(dbHelper);
    }

    /**
     * Takes place immediately before the delete method of this object is called
     */
    @Override
    protected void onBeforeDelete() {
    }

    /**
     * Takes place immediately after the delete method of this object is called
     */
    @Override
    protected void onAfterDelete() {
    }

}
