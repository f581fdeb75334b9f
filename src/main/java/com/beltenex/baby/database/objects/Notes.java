/*
 * Wraps rows of the "notes" table: static finders build Notes objects from cursors,
 * getNotesFromJson and getPapiJson convert to and from a "notetracker" JSON object, and a helper
 * returns a note's attachments that are not marked deleted. Dates are stored locally in
 * milliseconds and exchanged with the server in seconds, so import multiplies and export divides
 * by 1000. The extra serverEntryDate field lives only on the Java object and is filled only from
 * imported JSON.
 */
package com.beltenex.baby.database.objects;

import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.beltenex.baby.Application;
import com.beltenex.baby.database.objects.base.BaseNotes;
import com.beltenex.baby.papix.WBPapiXDataParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Notes extends BaseNotes {

    /**
     * Defaults to 0 and is set only by getNotesFromJson; getPapiJson does not read it and sends a
     * value derived from the created date instead.
     */
    private double serverEntryDate;
    public static final String NOTE_TRACKER_TYPE = "notetracker";

    public Notes(SQLiteOpenHelper dbHelper, Cursor c, boolean el) {
        super(dbHelper, c, el);
    }

    public Notes(SQLiteOpenHelper dbHelper, String guid, boolean el) {
        super(dbHelper, guid, el);
    }

    public Notes(SQLiteOpenHelper dbHelper, JSONObject props,
                 boolean applyRelationships) {
        super(dbHelper, props, applyRelationships);
    }

    /**
     * Constructor
     *
     * @param dbHelper - SQLiteOpenHelper object
     * @param id       - index id of the object to load
     */
    public Notes(SQLiteOpenHelper dbHelper, long id, boolean autoload) {
        super(dbHelper, id, autoload);
    }

    /**
     * Constructor
     *
     * @param dbHelper - SQLiteOpenHelper object
     */
    public Notes(SQLiteOpenHelper dbHelper) {
        super(dbHelper);
    }

    /**
     * Passes a null helper to the base class; getNotesFromJson uses this to build a note that is
     * not bound to a database helper.
     */
    public Notes() {
        super(null);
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

    /**
     * One "guid = ?" term per element joined by OR, each bound to the matching array value in
     * order. A null or empty array returns an empty list before dbHelper is used.
     */
    public static List<Notes> findManyByGuid(SQLiteOpenHelper dbHelper, String orderBy, String[] guids) {
        List<Notes> list = new ArrayList<Notes>();

        if (null != guids && guids.length != 0) {
            StringBuilder guidsBuilder = new StringBuilder();

            // Process where with given columns.
            for (int i = 0; i < guids.length; i++) {
                guidsBuilder.append(String.format(i == 0 ? "%s = ?" : "OR %s = ?", "guid"));
            }

            Cursor cursor = dbHelper.getReadableDatabase().query("notes", ALL_COLUMN_NAMES,
                    guidsBuilder.toString(), guids, null, null, orderBy);

            try{
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        list.add(new Notes(dbHelper, cursor, false));
                        cursor.moveToNext();
                    }
                }
            }
            finally {
                cursor.close();
            }
        }

        return list;
    }
    /**
     * Rows are ordered by updated_date, newest first, and babyId is concatenated into the where
     * clause. An empty list means no rows; null is returned only if the query gives no cursor, and
     * the cursor is closed in every case.
     */
    public static List<Notes> findEntriesByBabyId(
            SQLiteOpenHelper dbHelper,
            int babyId) {
        Cursor cursor = null;
        try {
            cursor = dbHelper.getReadableDatabase().query("notes",
                    ALL_COLUMN_NAMES, "baby_id = " + babyId, null, null, null, "updated_date DESC");
            if (cursor != null) {
                List<Notes> list = new ArrayList<Notes>();

                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        list.add(new Notes(dbHelper, cursor, false));
                        cursor.moveToNext();
                    }
                }
                return list;
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * returns note
     *
     * @param dbHelper
     * @param id of note
     * @return
     */
    public static Notes findOneById(SQLiteOpenHelper dbHelper, int id) {
        // Looks up by the "_id" column, with the int id passed as its string form.
        return findOneBy(dbHelper, null, "_id", "" + id);
    }

    public static Notes findOneByGuid(SQLiteOpenHelper dbHelper, String guid) {
        return findOneBy(dbHelper, null, "guid", guid);
    }


    public void setServerEntryDate(double entryDate) {
        this.serverEntryDate = entryDate;
    }

    public double getServerEntryDate() {
        return this.serverEntryDate;
    }

    /**
     * Fields are copied only when their keys exist. createdDate and updatedDate arrive as strings
     * of seconds that may be fractional and are stored as milliseconds.
     */
    public static Notes getNotesFromJson(JSONObject trackerJson) {
        final Notes note = new Notes();

        if (null != trackerJson) {
            String guid = trackerJson.optString("_id", null);
            if (null != guid) {
                note.setGuid(guid);
            }

            String userId = trackerJson.optString("UserId", null);
            if (null != userId) {
                note.setUserId(userId);
            }

            String createDate = trackerJson.optString("CreateDate", null);
            if (null != createDate) {
                note.setServerCreateDate(createDate);
            }

            String updateDate = trackerJson.optString("UpdateDate", null);
            if (null != updateDate) {
                note.setServerUpdateDate(updateDate);
            }

            JSONObject info = trackerJson.optJSONObject("info");
            if (null != info) {
                String createdDate = info.optString("createdDate", null);
                if (null != createdDate) {
                    // Convert from seconds to seconds * 1000 to get milliseconds.
                    note.setCreatedDate(WBPapiXDataParser.convertSecondsDoubleStringToMillisecondsLong(createdDate));
                }

                String updatedDate = info.optString("updatedDate", null);
                if (null != updatedDate) {
                    // Convert from seconds to seconds * 1000 to get milliseconds.
                    note.setUpdatedDate(WBPapiXDataParser.convertSecondsDoubleStringToMillisecondsLong(updatedDate));
                }

                // The -1 fallback marks a missing or non-numeric value, which leaves
                // serverEntryDate at 0; a value of exactly 0 is still accepted.
                double entryDate = info.optDouble("serverEntryDate", -1);
                if (entryDate >= 0) {
                    note.setServerEntryDate(entryDate);
                }

                String text = info.optString("text", null);
                if (null != text) {
                    note.setText(text);
                }

                // A missing or non-boolean isDeleted is read as false and stored as 0.
                boolean isDeleted = info.optBoolean("isDeleted", false);
                if(isDeleted) {
                    note.setIsDeleted(1);
                }
                else {
                    note.setIsDeleted(0);
                }
            }
        }

        return note;
    }

    /**
     * Builds {"info": {...}, "Type": NOTE_TRACKER_TYPE, "_id": guid}; text is sent only when
     * non-empty, and a failed put is logged and skipped.
     */
    @Override
    public JSONObject getPapiJson() {
        JSONObject info = new JSONObject();

        if (getText() != null && !getText().isEmpty()) {
            try {
                info.put("text", getText());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Dates are sent in seconds, not ms.
        if (getCreatedDate() > 0) {
            try {
                // Sent as a string of the value divided by 1000 and only when positive, so an
                // unset date of 0 is left out.
                info.put("createdDate", "" + getCreatedDate()/1000);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Dates are sent in seconds, not ms.
        if (getUpdatedDate() > 0) {
            try {
                info.put("updatedDate", "" + getUpdatedDate()/1000);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Dates are sent in seconds, not ms.
        try {
            // Always written, even with no created date: 0 divided by 1000 gives 0. The value
            // comes from the created date, not from the serverEntryDate field.
            info.put("serverEntryDate", Double.valueOf(getCreatedDate()/1000));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            info.put("isDeleted", getIsDeleted() > 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //Now create the core note tracker object
        JSONObject tracker = new JSONObject();
        try {
            tracker.put("info", info);
            tracker.put("Type", NOTE_TRACKER_TYPE);
            tracker.put("_id", getGuid());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return tracker;
    }

    /**
     * Loads every attachment whose note_id equals this note's id, then keeps only those with
     * isDeleted 0; the result is a new list, and an empty one when nothing qualifies.
     */
    public static List<NotesAttachments> getNotesAttachmentsNotDeleted(Notes note) {
        List<NotesAttachments> noteAttachmentList = NotesAttachments.findManyBy(Application.get().getDatabaseManager(), null, "note_id", Long.valueOf(note.getId()).toString());
        List<NotesAttachments> undeletedNoteAttachmentList = new ArrayList<>();
        for (NotesAttachments noteAttachment: noteAttachmentList) {
            if (noteAttachment.getIsDeleted() == 0) {
                undeletedNoteAttachmentList.add(noteAttachment);
            }
        }
        return undeletedNoteAttachmentList;
    }
}
