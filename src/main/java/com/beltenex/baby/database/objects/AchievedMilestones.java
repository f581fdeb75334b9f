/*
 * Record type for achieved milestones that adds nothing to BaseAchievedMilestones: each
 * constructor passes its arguments straight to the base class, which starts from a cursor row, a
 * GUID, a JSON object, a row id or nothing.
 */
package com.beltenex.baby.database.objects;

import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.beltenex.baby.database.objects.base.BaseAchievedMilestones;

import org.json.JSONObject;

public class AchievedMilestones extends BaseAchievedMilestones {
    public AchievedMilestones(SQLiteOpenHelper openHelper, Cursor fromCursor, boolean getReferences) {
        super(openHelper, fromCursor, getReferences);
    }

    public AchievedMilestones(SQLiteOpenHelper openHelper, String withGuid, boolean getReferences) {
        super(openHelper, withGuid, getReferences);
    }

    public AchievedMilestones(SQLiteOpenHelper openHelper, JSONObject json, boolean getReferences) {
        super(openHelper, json, getReferences);
    }

    public AchievedMilestones(SQLiteOpenHelper openHelper, long withId, boolean getReferences) {
        super(openHelper, withId, getReferences);
    }

    public AchievedMilestones(SQLiteOpenHelper openHelper) {
        super(openHelper);
    }

    /**
     * Both deletion hooks are empty, so no extra work is done before or after a delete.
     */
    @Override
    protected void onBeforeDelete() {

    }

    @Override
    protected void onAfterDelete() {

    }

}
