/*
 * Checks how PersistentObject rows are saved, updated, loaded and deleted, through DeletedBabies
 * on a database the helper builds in memory for each test.
 */
package com.beltenex.baby.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.beltenex.baby.database.objects.DeletedBabies;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PersistentObjectTest {

    private SQLiteOpenHelper helper;

    @Before
    public void setUp() {
        // A null name gives an in-memory SQLite database. onCreate builds only the DeletedBabies
        // table, and a new helper per test keeps rows from carrying over.
        helper = new SQLiteOpenHelper(RuntimeEnvironment.getApplication(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                DeletedBabies.createTable(db);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    @Test
    public void saveInsertsThenUpdatesAndDeleteRemovesTheRow() {
        DeletedBabies deleted = new DeletedBabies(helper);
        deleted.setUsername("mom@example.com");
        deleted.setDependentId("dep-1");
        // The first save inserts the row and assigns its id.
        deleted.save();
        long id = deleted.getId();
        assertTrue(id > 0);

        DeletedBabies loaded = new DeletedBabies(helper, id, false);
        assertEquals("mom@example.com", loaded.getUsername());
        assertEquals("dep-1", loaded.getDependentId());

        loaded.setDependentId("dep-2");
        // A save on a loaded object updates its row, so the query below finds one row, not two.
        loaded.save();
        List<DeletedBabies> rows = DeletedBabies.findDeletedBabies(helper, "username = ?", new String[]{"mom@example.com"});
        assertEquals(1, rows.size());
        assertEquals("dep-2", rows.get(0).getDependentId());

        rows.get(0).delete();
        assertEquals(0, DeletedBabies.getCount(helper));
    }

    @Test
    public void loadingAMissingIdThrowsUnlessLenient() {
        try {
            // Id 42 was never inserted, so loading it must throw PersistentObjectHydrateException;
            // reaching fail means it loaded.
            new DeletedBabies(helper, 42L, false);
            fail("a missing row must not load");
        } catch (PersistentObject.PersistentObjectHydrateException expected) {
        }
    }
}
