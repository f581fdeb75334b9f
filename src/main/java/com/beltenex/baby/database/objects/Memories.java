/*
 * Wraps rows of the "memories" table: static finders read rows into Memories objects or return raw
 * cursors, instance JSON export and static JSON import convert to and from a server tracker
 * object, and a mapping helper links imported photos or videos to local memory rows. Every
 * constructor runs generateUUIDIfNullOrEmpty after the base class has loaded its fields, so a guid
 * read from a row or JSON is kept and only a missing one is replaced. The type value
 * "familyandfriends" is stored locally but exchanged with the server as "familyfriends", through a
 * matching pair of private helpers. Media mapping relies on addOtherIfDoesNotExist to create the
 * default "Untitled" memory before it looks up a memory by universal id "0".
 */
package com.beltenex.baby.database.objects;

import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.beltenex.baby.Application;
import com.beltenex.baby.database.objects.base.BaseMemories;
import com.beltenex.baby.database.objects.base.MediaObject;
import com.beltenex.baby.utils.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Memories extends BaseMemories {

    /**
     * Written as the "Type" value of the tracker object built by getPapiJson, next to "info" and
     * "_id".
     */
    public static final String MEMORIES_TRACKER_TYPE = "usermemoriestracker";

    public Memories(SQLiteOpenHelper dbHelper, Cursor c, boolean el) {
        super(dbHelper, c, el);
        // The base constructor loads the current cursor row first; a guid is generated afterwards
        // only if that row had none, and each such load makes a new random value.
        generateUUIDIfNullOrEmpty();
    }

    public Memories(SQLiteOpenHelper dbHelper, String guid, boolean el) {
        super(dbHelper, guid, el);
        generateUUIDIfNullOrEmpty();
    }

    public Memories(SQLiteOpenHelper dbHelper, JSONObject props,
                    boolean applyRelationships) {
        super(dbHelper, props, applyRelationships);
        generateUUIDIfNullOrEmpty();
    }

    /**
     * Constructor
     *
     * @param dbHelper - SQLiteOpenHelper object
     * @param id       - index id of the object to load
     */
    public Memories(SQLiteOpenHelper dbHelper, long id, boolean autoload) {
        super(dbHelper, id, autoload);
        generateUUIDIfNullOrEmpty();
    }

    /**
     * Constructor
     *
     * @param dbHelper - SQLiteOpenHelper object
     */
    public Memories(SQLiteOpenHelper dbHelper) {
        super(dbHelper);
        generateUUIDIfNullOrEmpty();
    }

    /**
     * Must run after the super constructor so a guid that was loaded is not overwritten; null or
     * "" becomes a random UUID string. addOtherIfDoesNotExist later replaces this value with "0".
     */
    private void generateUUIDIfNullOrEmpty () {
        String guid = this.getGuid();
        if (guid == null || guid.isEmpty()) {
            this.setGuid(UUID.randomUUID().toString());
        }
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
     * Equality uses only getId(), so two objects built from the same row are equal even if their
     * other fields differ in memory.
     */
    @Override
    public boolean equals(Object object) {
        if ((object instanceof Memories)) {
            return (((Memories) object).getId() == this.getId());
        }

        return false;
    }

    /**
     * The where clause "1=2" is never true, so the cursor carries every column of ALL_COLUMN_NAMES
     * but no rows, giving callers the column layout without data.
     */
    public static Cursor getEmptyCursor (SQLiteOpenHelper dbHelper) {
        return dbHelper
                .getReadableDatabase()
                .query("memories", ALL_COLUMN_NAMES, "1=2", null,
                        null, null, null);
    }

    /**
     * Returns -1 when no row has this exact title; if several rows share the title, the id of
     * whichever row comes first in the cursor is returned.
     */
    public static long getIdByTitle(SQLiteOpenHelper dbHelper, String title) {
        long id = -1;
        String query = "SELECT DISTINCT idNum as _id FROM memories where title=?";
        Cursor cursor = null;

        try {
            cursor = dbHelper.getReadableDatabase().rawQuery(query,
                    new String[]{title});

            // The count check keeps getLong from reading a cursor that has no rows, which would
            // leave id at -1 anyway.
            if (null != cursor && cursor.getCount() > 0) {
                cursor.moveToFirst();
                int idIndex = cursor.getColumnIndex("_id");
                id = cursor.getLong(idIndex);
            }
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        return id;
    }


    /**
     * returns a memory
     *
     * @param dbHelper
     * @param id
     * @return
     */
    public static Memories getMemoryById(SQLiteOpenHelper dbHelper, int id) {
        // The int id is concatenated into the where clause, e.g. id 7 gives "idNum = 7". Returns
        // null when no row matches; otherwise the object is built from the first row.
        Cursor cursor = null;

        try {
            cursor = dbHelper
                    .getReadableDatabase()
                    .query("memories", ALL_COLUMN_NAMES, "idNum = " + id, null,
                            null, null, null);
            if (cursor != null) {
                // The cursor is moved to the first row before the constructor reads from it, and
                // the finally block closes it on both the null and the object return paths.
                cursor.moveToFirst();

                if (cursor.getCount() == 0) {
                    return null;
                }
            }
            return new Memories(dbHelper, cursor, false);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Null helper or guid returns null before any query; the guid is bound as a parameter rather
     * than concatenated.
     */
    public static Memories getMemoryByGuid (SQLiteOpenHelper dbHelper, String guid) {
        if (null == dbHelper || null == guid) {
            return null;
        }

        Cursor cursor = null;
        try {
            cursor = dbHelper.getReadableDatabase().query("memories",
                    ALL_COLUMN_NAMES, "guid = ?", new String[] { guid }, null, null, null);

            if (null != cursor) {
                cursor.moveToFirst();

                if (cursor.getCount() == 0) {
                    return null;
                }
            }
            return new Memories(dbHelper, cursor, false);
        }
        finally {
            if (null != cursor) {
                cursor.close();
            }
        }
    }

    /**
     * The caller owns the returned cursor and must close it; idNum is aliased to _id because
     * Android's CursorAdapter needs a column of that name. Deleted rows are not filtered out.
     */
    public static Cursor getMemoryTitles(SQLiteOpenHelper dbHelper, String type) {

        String query = "SELECT DISTINCT idNum as _id, title FROM memories where type = ? order by displayorder ASC";
        return dbHelper.getReadableDatabase().rawQuery(query, new String[]{type});
    }

    /**
     * Returns an empty list, not null, when either argument is null or nothing matches; rows come
     * in displayorder, and deleted rows are included.
     */
    public static List<Memories> getMemoriesList(SQLiteOpenHelper dbHelper, String type) {

        List<Memories> list = new ArrayList<Memories>();

        if (dbHelper != null && type != null) {
            Cursor cursor = dbHelper.getReadableDatabase()
                    .query("memories", ALL_COLUMN_NAMES, "type = ?", new String[]{type}, null, null, "displayorder ASC");

            try{
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        list.add(new Memories(dbHelper, cursor, false));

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
     * Keeps only rows with is_deleted = 0 whose type matches and that are either built in
     * (userCreated = 0) or user-created for the given baby.
     */
    public static List<Memories> getMemoriesList(SQLiteOpenHelper dbHelper, String type, String babyGuid) {

        List<Memories> list = new ArrayList<Memories>();

        if (dbHelper != null && type != null && babyGuid != null) {
            Cursor cursor = dbHelper.getReadableDatabase().query("memories", ALL_COLUMN_NAMES,
                    "is_deleted = 0 and type = ? and (userCreated = 0 or (userCreated = 1 and baby_guid = ?))", new String[]{type, babyGuid}, null, null, "displayorder ASC");
            try{
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        list.add(new Memories(dbHelper, cursor, false));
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
     * Same row rule as the three-argument getMemoriesList but without the is_deleted filter,
     * returning id and title only; the caller must close the cursor.
     */
    public static Cursor getMemoryTitles(SQLiteOpenHelper dbHelper, String type, String babyGuid) {

        String query = "SELECT DISTINCT idNum as _id, title FROM memories where type = ? and (userCreated = 0 or (userCreated = 1 and baby_guid = ?)) order by displayorder ASC";
        return dbHelper.getReadableDatabase().rawQuery(query, new String[]{type, babyGuid});
    }

    /**
     * The finders below share one projection with idNum aliased to _id; orderBy is passed to the
     * query unchanged, and null leaves the order undefined. Every returned cursor must be closed
     * by the caller.
     */
    public static Cursor findAllObjectsAsCursor(SQLiteOpenHelper dbHelper, String orderBy) {
        String[] columns = {"idNum as _id", "month", "description", "active", "type", "title", "category", "week", "userCreated", "guid"};
        return dbHelper.getReadableDatabase().query("memories", columns, null, null, null, null, orderBy);
    }

    /**
     * Unlike the list overload above, any row whose baby_guid matches passes here, whatever its
     * userCreated value is, as long as it is not deleted.
     */
    public static Cursor findNonDeletedObjectsAsCursorWithBabyGuid(SQLiteOpenHelper dbHelper, String babyGuid, String orderBy) {
        String[] columns = {"idNum as _id", "month", "description", "active", "type", "title", "category", "week", "userCreated", "guid"};
        return dbHelper.getReadableDatabase().query("memories", columns, "is_deleted = 0 AND (userCreated = 0 OR baby_guid = ?)", new String[] { babyGuid }, null, null, orderBy);
    }

    public static Cursor findManyByTypeAsCursor(SQLiteOpenHelper dbHelper, String type, String orderBy){
        String[] columns = {"idNum as _id", "month", "description", "active", "type", "title", "category", "week", "userCreated", "guid"};
        return dbHelper.getReadableDatabase().query("memories", columns, "type = ?", new String[] { type }, null, null, orderBy);
    }

    public static Cursor findNonDeletedManyByTypeWithBabyGuidAsCursor(SQLiteOpenHelper dbHelper, String type, String babyGuid, String orderBy) {
        String[] columns = {"idNum as _id", "month", "description", "active", "type", "title", "category", "week", "userCreated", "guid"};
        return dbHelper.getReadableDatabase().query("memories", columns, "type = ? AND is_deleted = 0 AND (userCreated = 0 OR baby_guid = ?)", new String[] { type, babyGuid }, null, null, orderBy);
    }

    /**
     * userCreated is an int concatenated into the where clause, e.g. 1 gives "userCreated = 1";
     * deleted rows are included.
     */
    public static Cursor findManyByUserCreatedAsCursor(SQLiteOpenHelper dbHelper, int userCreated, String orderBy){
        String[] columns = {"idNum as _id", "month", "description", "active", "type", "title", "category", "week", "userCreated", "guid"};
        return dbHelper.getReadableDatabase().query("memories", columns, "userCreated = " + userCreated, null, null, null, orderBy);
    }

    public static Cursor findNonDeletedManyByUserCreatedWithBabyGuidAsCursor(SQLiteOpenHelper dbHelper, String babyGuid, String orderBy) {
        String[] columns = {"idNum as _id", "month", "description", "active", "type", "title", "category", "week", "userCreated", "guid"};
        return dbHelper.getReadableDatabase().query("memories", columns, "is_deleted = 0 AND userCreated = 1 AND baby_guid = ?", new String[] { babyGuid }, null, null, orderBy);
    }

    /**
     * Returns "" rather than null when no memory has this idNum.
     */
    public static String findNameFromId(SQLiteOpenHelper dbHelper, int id){
        Memories m = Memories.findOneBy(dbHelper, null, "idNum", "" + id);
        if (m != null){
            return m.getTitle();
        }
        return "";
    }

    /**
     * An empty or null baby guid returns an empty list without querying; only rows not marked
     * deleted are read.
     */
    public static List<Memories> findManyByBabyGuidNonDeleted(SQLiteOpenHelper dbHelper, String babyGuid) {
        List<Memories> list = new ArrayList<>();
        if (dbHelper != null && babyGuid != null && !babyGuid.isEmpty()) {
            Cursor cursor = dbHelper.getReadableDatabase().query("memories", ALL_COLUMN_NAMES,
                    "baby_guid = ? AND is_deleted = 0", new String[]{babyGuid}, null, null, null);
            try{
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        list.add(new Memories(dbHelper, cursor, false));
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
     * Matches the server-side universal memory id; a null or empty id returns an empty list
     * without a query.
     */
    public static List<Memories> findManyByUniversalMemoryId(SQLiteOpenHelper dbHelper, String universalMemoryId){
        List<Memories> list = new ArrayList<>();

        if (null != dbHelper && universalMemoryId != null && !universalMemoryId.isEmpty()) {
            Cursor cursor = dbHelper.getReadableDatabase().query("memories", ALL_COLUMN_NAMES,
                    "universalmemoryid = ?", new String[] { universalMemoryId }, null, null, null);
            try {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        list.add(new Memories(dbHelper, cursor, false));
                        cursor.moveToNext();
                    }
                }
            } finally {
                cursor.close();
            }
        }

        return list;
    }

    /**
     * Same as findManyByBabyGuidNonDeleted but rows marked deleted are included.
     */
    public static List<Memories> findManyByBabyGuid(SQLiteOpenHelper dbHelper, String babyGuid) {
        List<Memories> list = new ArrayList<>();
        if (null != dbHelper && babyGuid != null && !babyGuid.isEmpty()) {
            Cursor cursor = dbHelper.getReadableDatabase().query("memories", ALL_COLUMN_NAMES,
                    "baby_guid = ?", new String[]{babyGuid}, null, null, null);
            try {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        list.add(new Memories(dbHelper, cursor, false));
                        cursor.moveToNext();
                    }
                }
            } finally {
                cursor.close();
            }
        }

        return list;
    }

    /**
     * Builds one "guid = ?" term per element joined by OR, so each guid binds to one placeholder
     * in order, e.g. three guids give three placeholders and three bound values. A null or empty
     * array returns an empty list before dbHelper is used.
     */
    public static List<Memories> findManyByGuid(SQLiteOpenHelper dbHelper, String orderBy, String[] guids) {
        List<Memories> list = new ArrayList<Memories>();

        if (null != guids && guids.length != 0) {
            StringBuilder guidsBuilder = new StringBuilder();

            // Process where with given columns.
            for (int i = 0; i < guids.length; i++) {
                guidsBuilder.append(String.format(i == 0 ? "%s = ?" : "OR %s = ?", "guid"));
            }

            Cursor cursor = dbHelper.getReadableDatabase().query("memories", ALL_COLUMN_NAMES,
                    guidsBuilder.toString(), guids, null, null, orderBy);

            try{
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        list.add(new Memories(dbHelper, cursor, false));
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
     * The selected baby id comes from settings with "1" as the default; Integer.parseInt throws
     * NumberFormatException if the stored value is not numeric. The result is the sum of the photo
     * and video counts.
     */
    public static long getOtherMemoriesCount() {
        int babyId = Integer.parseInt(Settings.singleton(Application.get().getApplicationContext())
                .getSetting("preference_selected_baby", "1"));
        return Photos.getCountWithMemoryOther(Application.get().getDatabaseManager(), babyId)
                + Videos.getCountWithMemoryOther(Application.get().getDatabaseManager(), babyId);
    }

    /**
     * Counts non-deleted photos and videos of the selected baby that are linked to a memory;
     * memory_id 0 is the unsorted value that mapMediaMemoryGuidToLocalId assigns, so those items
     * are left out.
     */
    public static long getTotalMemories() {
        long totalMemories = 0;

        int babyId = Integer.parseInt(Settings.singleton(Application.get().getApplicationContext())
                .getSetting("preference_selected_baby", "1"));
        long photos = Photos.getCount(Application
                        .get()
                        .getDatabaseManager(),
                "baby_id = " + babyId + " and memory_id != 0 and is_deleted = 0");
        long videos = Videos.getCount(
                Application.get().getDatabaseManager(),
                "baby_id = " + babyId + " and memory_id != 0 and is_deleted = 0");
        totalMemories = photos + videos;
        return totalMemories;
    }

    /**
     * Produces {"info": {...}, "Type": MEMORIES_TRACKER_TYPE, "_id": guid}. Title, description,
     * type and universal memory id go into info only when non-null, and isDeleted is always
     * written as a boolean. A failed put is logged and that key is skipped rather than aborting
     * the export.
     */
    @Override
    public JSONObject getPapiJson() {
        JSONObject info = new JSONObject();

        if (getTitle() != null) {
            try {
                info.put("title", getTitle());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (getDescription() != null) {
            try {
                info.put("description", getDescription());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (getType() != null) {
            // The server name of the type is sent, not the local one; see getTypeForServerStorage.
            String type = getTypeForServerStorage();
            try {
                info.put("type", type);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (getUniversalMemoryId() != null) {
            try {
                info.put("universalmemoryid", getUniversalMemoryId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            info.put("isDeleted", getIsDeleted() > 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //Now create the core memories tracker object
        JSONObject tracker = new JSONObject();
        try {
            tracker.put("info", info);
            tracker.put("Type", MEMORIES_TRACKER_TYPE);
            tracker.put("_id", getGuid());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return tracker;
    }

    /**
     * Maps the local value "familyandfriends" to "familyfriends"; any other value, including null,
     * is returned unchanged.
     */
    private String getTypeForServerStorage () {
        if (this.getType() != null && this.getType().equals("familyandfriends")) {
            return "familyfriends";
        }
        else {
            return getType();
        }
    }

    /**
     * Inverse of getTypeForServerStorage: "familyfriends" becomes "familyandfriends" and other
     * values pass through. A null argument would throw NullPointerException at equals.
     */
    private static String getTypeForLocalStorage (String remoteType) {
        if (remoteType.equals("familyfriends")) {
            return "familyandfriends";
        } else {
            return remoteType;
        }
    }


    /**
     * Builds an unsaved Memories bound to the application's database manager. Its random
     * constructor guid is replaced by "_id" when that key exists. Top-level and info fields are
     * copied only when present, and server dates are kept as the strings received.
     */
    public static Memories getMemoriesFromJson(JSONObject trackerJson) {

        final Memories memory = new Memories(Application.get().getDatabaseManager());

        if (null != trackerJson) {
            String guid = trackerJson.optString("_id", null);
            if (null != guid) {
                memory.setGuid(guid);
            }

            String userId = trackerJson.optString("UserId", null);
            if (null != userId) {
                memory.setUserId(userId);
            }

            String createDate = trackerJson.optString("CreateDate", null);
            if (null != createDate) {
                memory.setServerCreateDate(createDate);
            }

            String updateDate = trackerJson.optString("UpdateDate", null);
            if (null != updateDate) {
                memory.setServerUpdateDate(updateDate);
            }

            JSONObject info = trackerJson.optJSONObject("info");
            if (null != info) {
                String title = info.optString("title", null);
                if (null != title) {
                    memory.setTitle(title);
                }

                String description = info.optString("description", null);
                if (null != description) {
                    memory.setDescription(description);
                }

                // optString without a fallback returns "" for a missing key, never null, so an
                // absent type is stored as "" after passing through getTypeForLocalStorage
                // unchanged.
                String type = info.optString("type");
                if (null != type) {
                    memory.setType(getTypeForLocalStorage(type));
                }

                // As with type, a missing key yields "" here rather than null.
                String universalMemoryId = info.optString("universalmemoryid");
                if (null != universalMemoryId) {
                    memory.setUniversalMemoryId(universalMemoryId);
                }

                // A missing or non-boolean isDeleted reads as false and is stored as 0; true is
                // stored as 1.
                boolean isDeleted = info.optBoolean("isDeleted", false);
                if(isDeleted) {
                    memory.setIsDeleted(1);
                }
                else {
                    memory.setIsDeleted(0);
                }
            }
        }

        return memory;
    }

    public static void addOtherIfDoesNotExist() {
        // Only add the default "Untitled" memory once.
        long count = Memories.getCount(Application
                        .get()
                        .getDatabaseManager(),
                "title= 'Untitled'");
        // The count tests only the title, so a matching row of any type, deleted or not, prevents
        // a second one from being created.
        if (count == 0) {
            Memories memory = new Memories(Application.get().getDatabaseManager());

            memory.setType("other");
            memory.setTitle("Untitled");

            memory.setDirty(1);
            // The fixed guid "0" overrides the random guid given by the constructor;
            // mapMediaMemoryGuidToLocalId treats memory guid "0" as this default or unsorted
            // memory.
            memory.setGuid("0");


            memory.save();
        }
    }

    /**
     * Always sets the local baby id on a non-null media object; with a null map the memory fields
     * are left as they are. Otherwise the media ends with either a resolved local memory id and
     * guid, or memory id 0 and guid "0" as unsorted.
     */
    public static void mapMediaMemoryGuidToLocalId(MediaObject mediaObject, Map<String, Integer> memoryGuidsToLocalIds, int localBabyId) {
        if (null != mediaObject) {
            mediaObject.setBabyId(localBabyId);

            // if there's no map to look ids up in, leave the memory as it is
            if (null != memoryGuidsToLocalIds) {
                String memoryGuid = mediaObject.getMemoryGuid();
                if (null != memoryGuid && !memoryGuid.isEmpty()) {
                    Integer localMemoryId = null;

                    if (memoryGuid.equals("0")) {
                        // Must run before the lookup below so the default memory row has been
                        // created if it did not yet exist.
                        Memories.addOtherIfDoesNotExist(); // Ensure there is a default memory for Other type.
                        Memories mem = Memories.findOneByUniversalMemoryId(Application.get().getDatabaseManager(), memoryGuid);
                        // Tests bit 0x01 of the association mask; e.g. a mask of 3 gives 3 & 1 =
                        // 1, so the media takes the found memory's local id, while a mask of 2
                        // gives 0 and memory id 0. The guid stays "0" either way. If no memory is
                        // found, control falls through to the unsorted default below.
                        if (mem != null){
                            // test for family and friends type and set associated group
                            if ((mediaObject.getAssociationMask() & 0x01) == 0x01) {
                                // family and friends
                                // memory id comes from db
                                mediaObject.setMemoryId((int) mem.getId());
                                mediaObject.setMemoryGuid("0");
                            } else {
                                // memory id is set to 0 b/c its not a fam & friend
                                mediaObject.setMemoryId(0);
                                mediaObject.setMemoryGuid("0");
                            }
                            return;
                        }
                    } else {
                        Memories mem = Memories.findOneByUniversalMemoryId(Application.get().getDatabaseManager(), memoryGuid);
                        if (null != mem) {
                            // The map is keyed by the local memory's own guid, not by the incoming
                            // universal id, so an incoming id first resolves to a Memories row and
                            // then to a local id through that row's guid.
                            localMemoryId = memoryGuidsToLocalIds.get(mem.getGuid());
                            if (localMemoryId != null) {
                                mediaObject.setMemoryId(localMemoryId);
                                // set to the local memory guid
                                mediaObject.setMemoryGuid(mem.getGuid());
                                return;
                            }
                        }
                    }
                    // memory does not exist. default to unsorted.
                    mediaObject.setMemoryId(0);
                    // Reached when no memory has this universal id or its guid is not in the map.
                    mediaObject.setMemoryGuid("0");
                }
                else {
                    // no memory guid. default to unsorted.
                    mediaObject.setMemoryId(0);
                    mediaObject.setMemoryGuid("0");
                }
            }
        }
    }
}
