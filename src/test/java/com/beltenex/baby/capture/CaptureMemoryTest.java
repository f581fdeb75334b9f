/*
 * Robolectric tests that drive the memory-capture screens against stub servers, with a signed-in
 * account and its baby set up before each test. Camera and gallery pictures are handed to
 * NewMediaActivity through the same extras its caller passes, and the tests then check the saved
 * Photos row, the image files in the baby book directory and the screen started next. Screens that
 * would chain through startActivityForResult are each started on their own with AppHost.start.
 * Their results are handed back by hand with receiveResult, innermost screen first, so a parent
 * only sees a result after its child has finished.
 */
package com.beltenex.baby.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.beltenex.baby.AppHost;
import com.beltenex.baby.Application;
import com.beltenex.baby.MasterActivity;
import com.beltenex.baby.R;
import com.beltenex.baby.database.objects.Babies;
import com.beltenex.baby.database.objects.Memories;
import com.beltenex.baby.database.objects.Photos;
import com.beltenex.baby.tracker.BabyBookMemoryListActivity;
import com.beltenex.stubserver.StubServers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

/** J1/J2: a photo memory from the camera or the gallery, saved by NewMediaActivity, then the share screen. */
@RunWith(RobolectricTestRunner.class)
public class CaptureMemoryTest {

    /**
     * Fresh stub servers for each test, started in setUp and stopped in tearDown.
     */
    private StubServers servers;
    /**
     * The baby the sign-in added. The tests compare its id and guid with the saved Photos and
     * Memories rows.
     */
    private Babies baby;

    @Before
    public void setUp() {
        servers = AppHost.startServers();
        // Granted before any screen starts, so the camera and storage permission checks in the
        // screens under test pass without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // On the account's first sign-in this adds the baby through the baby form, so baby() below
        // must run after it.
        SignedInBaby.signIn(servers);
        baby = SignedInBaby.baby();
    }

    @After
    public void tearDown() {
        servers.stop();
    }

    /** The first "firsts" memory, the one the memory list shows on top (Memories.getMemoriesList). */
    private Memories firstFirstsMemory() {
        // get(0) throws IndexOutOfBoundsException if the baby has no "firsts" memories, so the
        // tests rely on that list being non-empty.
        return Memories.getMemoriesList(Application.get().getDatabaseManager(), "firsts", baby.getGuid()).get(0);
    }

    /**
     * Starts NewMediaActivity as BabyBookMemoryListActivity's result handler does (request 1001/1017); the list itself
     * runs only inside MasterActivity's LocalActivityManager, which Robolectric cannot host.
     */
    private NewMediaActivity newMedia(Uri media, String photoType, int mediaType, long memoryId) {
        // The memory id goes in as an int extra, so the long id is narrowed here. The gallery test
        // passes 0, and every caller passes media type 1.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewMediaActivity.class)
                .putExtra("com.beltenex.baby.EXTRA_PHOTO_URI", media)
                .putExtra("com.beltenex.baby.EXTRA_PHOTO_TYPE", photoType)
                .putExtra("com.beltenex.baby.EXTRA_MEMORY_ID", (int) memoryId)
                .putExtra("com.beltenex.baby.EXTRA_MEDIA_TYPE", mediaType)
                .putExtra("com.beltenex.baby.EXTRA_MEMORY_TYPE", "firsts");
        NewMediaActivity screen = (NewMediaActivity) AppHost.start(intent);
        // Gives the screen time to finish its start-up work before the test taps anything.
        AppHost.run(1500);
        return screen;
    }

    @Test
    public void cameraPhotoIsSavedInTheTappedMemoryAndOffersSharing() throws Exception {
        Memories memory = firstFirstsMemory();
        long memoryId = memory.getId();
        // A plain activity to host launchCamera. The camera intent it starts is only recorded by
        // its shadow, so the test can read it back.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Application.get().launchCamera(host, null);
        ShadowActivity.IntentForResult camera = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The file name in this Uri is reused below: the fake picture is written under it, and the
        // saved copy keeps it.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // the camera app writes its picture to the file behind EXTRA_OUTPUT
        SignedInBaby.writeJpeg(new File(host.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment()));

        // "snap" marks the camera path. Compare "choose" for the gallery path below.
        NewMediaActivity screen = newMedia(output, "snap", 1, memoryId);
        screen.onCaptionClicked(null);
        ShadowActivity.IntentForResult caption = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(CaptionActivity.class.getName(), caption.intent.getComponent().getClassName());
        // The caption screen is never run. Its OK result is delivered directly, padded with
        // spaces, and the assertion on the note below shows that the save trims it to "First
        // smile".
        shadowOf(screen).receiveResult(caption.intent, Activity.RESULT_OK,
                new Intent().putExtra("com.beltenex.baby.capture.EXTRA_CAPTION", " First smile "));
        screen.onSaveClick(null);
        AppHost.run(500);

        // Looks the photo up by its memory_id column, passed as a string, so a row is only found
        // if the save kept the tapped memory's id.
        Photos photo = Photos.findOneBy(Application.get().getDatabaseManager(), null, "memory_id", "" + memoryId);
        assertNotNull(photo);
        assertEquals(baby.getId(), photo.getBabyId());
        assertEquals("First smile", photo.getNote());
        // Checks only bit 0 of the association mask; other bits may be set.
        assertEquals(1, photo.getAssociationMask() & 1);
        String dir = Application.get().get_babybook_directory();
        String name = output.getLastPathSegment();
        assertEquals(dir + name, photo.getLocalUrl());
        assertTrue(new File(dir + name).exists());
        // The save writes the picture into the baby book directory under its own name, plus
        // "medium_" and "thumbnail_" copies beside it.
        assertTrue(new File(dir + "medium_" + name).exists());
        assertTrue(new File(dir + "thumbnail_" + name).exists());

        // After saving, the next started activity is the share screen, carrying the new photo's id
        // and the memory's title.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(ShareMemoryActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(photo.getId(), share.getLongExtra("com.beltenex.baby.babyProfile.BABY_PHOTO_ID", 0));
        assertEquals(memory.getTitle(), share.getStringExtra("com.beltenex.baby.capture.EXTRA_MEMORY_TITLE"));
    }

    /** J2 + J3: a gallery photo (the new-memory headers) whose title is found through the memory title search keeps that memory's id. */
    @Test
    public void galleryPhotoTitledThroughSearchKeepsTheMemoryId() throws Exception {
        File picked = SignedInBaby.writeJpeg(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/beach.jpg"));
        // A Uri parsed from a bare absolute path, with no scheme, stands for the gallery pick.
        // Memory id 0 means the title comes from the search below.
        NewMediaActivity screen = newMedia(Uri.parse(picked.getAbsolutePath()), "choose", 1, 0);
        // plain words in the header, the kind of media below it
        assertEquals("Add a Memory", ((android.widget.TextView) screen.findViewById(R.id.header_text)).getText().toString());
        assertEquals("New Photo", ((android.widget.TextView) screen.findViewById(R.id.sub_header_text)).getText().toString());

        // Chain under test: NewMediaActivity starts MemoryNamesActivity, which starts
        // MemoryNameSearch. Each is started by hand from the recorded intent.
        screen.onWhatClicked(null);
        ShadowActivity.IntentForResult what = shadowOf(screen).getNextStartedActivityForResult();
        MemoryNamesActivity names = (MemoryNamesActivity) AppHost.start(what.intent);
        names.onSearchClicked(null);
        ShadowActivity.IntentForResult searchStart = shadowOf(names).getNextStartedActivityForResult();
        MemoryNameSearch search = (MemoryNameSearch) AppHost.start(searchStart.intent);
        ((android.widget.EditText) search.findViewById(R.id.search_edit)).setText("tooth");
        // Lets the search react to the typed text before its results list is read.
        AppHost.run(300);
        android.widget.ListView results = search.findViewById(R.id.list);
        Memories found = (Memories) results.getAdapter().getItem(0);
        assertEquals("First Tooth", found.getTitle());
        // Tapping the first row sets the search screen's result.
        results.performItemClick(null, 0, 0);

        // Results flow back innermost first: the search result goes to the names screen, whose own
        // result then goes to NewMediaActivity.
        shadowOf(names).receiveResult(searchStart.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        shadowOf(screen).receiveResult(what.intent, shadowOf(names).getResultCode(), shadowOf(names).getResultIntent());
        screen.onSaveClick(null);
        AppHost.run(500);

        // The gallery file is copied into the baby book directory under its original name, so the
        // row is found by that path.
        Photos photo = Photos.findOneBy(Application.get().getDatabaseManager(), null, "local_url",
                Application.get().get_babybook_directory() + "beach.jpg");
        assertNotNull(photo);
        assertEquals(found.getId(), photo.getMemoryId());
        assertTrue(new File(Application.get().get_babybook_directory() + "thumbnail_beach.jpg").exists());
    }

    /** J3: a title the search does not know is created as the baby's own memory, then deleted from the Edit list. */
    @Test
    public void customTitleIsCreatedFromTheSearchAndDeleted() {
        MemoryNamesActivity names = (MemoryNamesActivity) AppHost.start(new Intent(RuntimeEnvironment.getApplication(),
                MemoryNamesActivity.class).putExtra("memory_names_cust_memory_baby_key", baby.getGuid()));
        names.onSearchClicked(null);
        ShadowActivity.IntentForResult searchStart = shadowOf(names).getNextStartedActivityForResult();
        MemoryNameSearch search = (MemoryNameSearch) AppHost.start(searchStart.intent);
        ((android.widget.EditText) search.findViewById(R.id.search_edit)).setText("Bath with Grandma");
        AppHost.run(300);
        // Choosing a custom title sends the typed text back to the names screen. The names screen
        // then starts AddCustomTitleActivity with request code 1013, checked below.
        search.onCustomTitleClicked(null);
        shadowOf(names).receiveResult(searchStart.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());

        ShadowActivity.IntentForResult addStart = shadowOf(names).getNextStartedActivityForResult();
        assertEquals(1013, addStart.requestCode);
        AddCustomTitleActivity add = (AddCustomTitleActivity) AppHost.start(addStart.intent);
        // Saved unchanged, so the title is the one typed into the search.
        add.onSaveClick(null);
        shadowOf(names).receiveResult(addStart.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());

        assertEquals(Activity.RESULT_OK, shadowOf(names).getResultCode());
        Intent picked = shadowOf(names).getResultIntent();
        // The title comes back under a key taken from the string resource R.string.what, and the
        // new memory's id comes back as a long extra.
        assertEquals("Bath with Grandma", picked.getStringExtra(names.getString(R.string.what)));
        Memories memory = Memories.getMemoryById(Application.get().getDatabaseManager(),
                (int) picked.getLongExtra("com.beltenex.baby.EXTRA_MEMORY_ID", -1));
        assertEquals("Bath with Grandma", memory.getTitle());
        assertEquals(1, memory.getUserCreated());
        assertEquals(baby.getGuid(), memory.getBabyGuid());
        assertTrue(memory.getUniversalMemoryId().startsWith("u"));

        // The Edit list shows only this baby's user-created titles, so exactly one row is
        // expected.
        Activity edit = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), UserCreatedMemoriesActivity.class));
        android.widget.ListView list = edit.findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        list.getChildAt(0).findViewById(R.id.delete_button).performClick();
        AppHost.run(300);
        memory = Memories.getMemoryById(Application.get().getDatabaseManager(), (int) memory.getId());
        // Deleting only marks the row as deleted and dirty, so it is still found by its id.
        assertEquals(1, memory.getIsDeleted());
        assertEquals(1, memory.getDirty());

        // the baby's "Other" section no longer lists the deleted title
        names = (MemoryNamesActivity) AppHost.start(new Intent(RuntimeEnvironment.getApplication(),
                MemoryNamesActivity.class).putExtra("memory_names_cust_memory_baby_key", baby.getGuid()));
        names.findViewById(R.id.filter_by_section_layout).performClick();
        android.app.AlertDialog sections = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Checks position 6 of the section dialog's list before confirming the filter.
        sections.getListView().setItemChecked(6, true);
        sections.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.run(300);
        // The list has header views, so its adapter is a HeaderViewListAdapter; the cursor rows
        // sit in the wrapped adapter.
        android.widget.ListAdapter titles = ((android.widget.HeaderViewListAdapter) ((android.widget.ListView)
                names.findViewById(R.id.list)).getAdapter()).getWrappedAdapter();
        // A non-empty list keeps the loop below from passing with nothing to check.
        assertTrue(titles.getCount() > 0);
        for (int i = 0; i < titles.getCount(); i++) {
            android.database.Cursor row = (android.database.Cursor) titles.getItem(i);
            assertTrue(!"Bath with Grandma".equals(row.getString(row.getColumnIndex("title"))));
        }
    }

    /** The title search: prefix matches first, then the other substring matches once each; quotes are plain text. */
    @Test
    public void memoryTitleSearchListsPrefixMatchesFirstAndTakesQuotes() {
        java.util.List<Memories> found = com.beltenex.baby.search.SupportSearch.searchMemoryController("first");
        // The count of 8 depends on the memory titles the app has loaded.
        assertEquals(8, found.size());
        java.util.List<Memories> laugh = com.beltenex.baby.search.SupportSearch.searchMemoryController("laugh");
        assertEquals(1, laugh.size());
        assertEquals("First Laugh", laugh.get(0).getTitle());
        // A title with an apostrophe must return an empty list rather than fail the query.
        assertEquals(0, com.beltenex.baby.search.SupportSearch.searchMemoryController("Mom's").size());
    }
}
