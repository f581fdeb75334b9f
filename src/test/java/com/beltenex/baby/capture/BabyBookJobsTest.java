/*
 * Drives the Baby Book tab of MasterActivity and the screens it opens: the welcome page's first
 * memory, a category memory list with a camcorder clip, the photo chooser, the memory browser with
 * share and delete, and a Favorites card. setUp starts servers, grants camera and storage
 * permissions and signs in through SignedInBaby; tearDown stops the servers after each test. Tab
 * screens live in MasterActivity's LocalActivityManager, so top reads the current child. follow
 * pauses the children and starts the next requested activity. deliverResult routes a result to a
 * child through the host's dispatchActivityResult, called by reflection. saveNewMedia runs the
 * NewMediaActivity and ShareMemoryActivity pair that follows each capture and returns its result
 * to the asking screen.
 */
package com.beltenex.baby.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ComponentCaller;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TextView;

import com.beltenex.baby.AppHost;
import com.beltenex.baby.Application;
import com.beltenex.baby.MasterActivity;
import com.beltenex.baby.R;
import com.beltenex.baby.database.objects.Babies;
import com.beltenex.baby.database.objects.Memories;
import com.beltenex.baby.database.objects.Photos;
import com.beltenex.baby.tracker.BabyBookGridActivity;
import com.beltenex.baby.tracker.BabyBookMemoryListActivity;
import com.beltenex.stubserver.StubServers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

/** J4-J12: the Baby Book tab of MasterActivity and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class BabyBookJobsTest {


    /**
     * Started fresh in each setUp and stopped in tearDown, so no test sees another's server state.
     */
    private StubServers servers;
    /**
     * The signed-in baby; its id keys the welcome-page setting and its guid and id filter the
     * database queries below.
     */
    private Babies baby;
    /**
     * The host activity; every Baby Book screen except those started through follow or
     * AppHost.start is a child inside it.
     */
    private MasterActivity master;

    @Before
    public void setUp() {
        servers = AppHost.startServers();
        // Permissions are granted before sign-in so that camera and storage use later in each test
        // is not refused.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        master = SignedInBaby.signIn(servers);
        baby = SignedInBaby.baby();
    }

    @After
    public void tearDown() {
        servers.stop();
    }

    private Activity top() {
        // Each tab is an activity embedded by the LocalActivityManager; the current one is the
        // screen the selected tab shows.
        return master.getLocalActivityManager().getCurrentActivity();
    }

    private Activity openBabyBook() {
        // onTabClicked is called directly with the tab's view instead of a click.
        master.onTabClicked(master.findViewById(R.id.menu_baby_book));
        AppHost.run(1000);
        return top();
    }

    private Activity openTile(int position) {
        // a returning user: the baby book's welcome page was seen before
        com.beltenex.baby.utils.Settings.singleton(master).saveSetting("preference_has_viewed_baby_book_" + baby.getId(), "true");
        Activity book = openBabyBook();
        GridView grid = (GridView) book.findViewById(R.id.gridview);
        // The child view is passed only when the grid has laid out that many children; otherwise
        // null goes in, with the position and the adapter's item id still supplied.
        grid.performItemClick(grid.getChildCount() > position ? grid.getChildAt(position) : null, position,
                grid.getAdapter().getItemId(position));
        AppHost.run(800);
        return top();
    }

    /** The activity the app asked for last, started. */
    private Activity follow() {
        // getNextStartedActivity removes the intent from the application's queue; null means the
        // app started nothing, and the assertion reports that.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("nothing was started", next);
        // Children are paused before the new activity starts, as the system does when another
        // activity covers the host; deliverResult resumes them.
        master.getLocalActivityManager().dispatchPause(false);
        return AppHost.start(next);
    }

    /** Hands a result back to the hosted screen that asked, as the system does. */
    private void deliverResult(Activity child, int requestCode, int resultCode, Intent data) {
        // mEmbeddedID is the id under which the LocalActivityManager registered the child; passing
        // it as the who argument routes the result to that child instead of the host.
        String who = ReflectionHelpers.getField(child, "mEmbeddedID");
        // The reflective call must match the platform method's full parameter list (who, request
        // code, result code, data, ComponentCaller, reason); a mismatch throws instead of
        // delivering.
        ReflectionHelpers.callInstanceMethod(master, "dispatchActivityResult",
                ReflectionHelpers.ClassParameter.from(String.class, who),
                ReflectionHelpers.ClassParameter.from(int.class, requestCode),
                ReflectionHelpers.ClassParameter.from(int.class, resultCode),
                ReflectionHelpers.ClassParameter.from(Intent.class, data),
                ReflectionHelpers.ClassParameter.from(ComponentCaller.class, null),
                ReflectionHelpers.ClassParameter.from(String.class, "ACTIVITY_RESULT"));
        // Resuming the children pairs with the pause in follow, returning the hosted screen to the
        // resumed state.
        master.getLocalActivityManager().dispatchResume();
        AppHost.run(500);
    }

    private static void chooseItem(AlertDialog dialog, String item) {
        // Items are matched by exact label text; the first match is clicked, and a label not in
        // the dialog fails with an AssertionError.
        CharSequence[] items = shadowOf(dialog).getItems();
        for (int i = 0; i < items.length; i++) {
            if (item.equals(items[i].toString())) {
                shadowOf(dialog).clickOnItem(i);
                AppHost.run(300);
                return;
            }
        }
        throw new AssertionError("no item " + item);
    }

    /** A gallery app's answer: the picked file's Uri. */
    private static Intent picked(String name) throws Exception {
        // The JPEG is written under DCIM/Camera on external storage and returned as a file Uri in
        // the result's data.
        File file = SignedInBaby.writeJpeg(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + name));
        return new Intent().setData(Uri.fromFile(file));
    }

    /** Saves the NewMediaActivity the screen started and hands its result back to that screen. */
    private void saveNewMedia(Activity screen, int requestCode) {
        Activity media = follow();
        // The String form of the activity is the assertion message, so a wrong screen is named in
        // the failure.
        assertTrue(String.valueOf(media), media instanceof NewMediaActivity);
        ((NewMediaActivity) media).onSaveClick(null);
        AppHost.run(500);
        Intent share = shadowOf(media).getNextStartedActivity();
        assertEquals(ShareMemoryActivity.class.getName(), share.getComponent().getClassName());
        Activity shareScreen = AppHost.start(share);
        // Backing out of the share screen finishes it; its result code and intent are what reach
        // the screen that asked.
        shareScreen.onBackPressed();
        AppHost.run(300);
        deliverResult(screen, requestCode, shadowOf(shareScreen).getResultCode(), shadowOf(shareScreen).getResultIntent());
    }

    /** J5: the welcome page's first memory from the gallery, then the grid with that photo as the Other tile's cover. */
    @Test
    public void firstMemoryFromTheWelcomePageThenTheGridWithItsCover() throws Exception {
        Activity book = openBabyBook();
        assertTrue(String.valueOf(book), book instanceof BabyBookGridActivity);
        // With no memories yet the book shows its empty-state view.
        assertEquals(android.view.View.VISIBLE, book.findViewById(R.id.no_memories).getVisibility());
        android.view.View add = book.findViewById(R.id.bttn_add_memory);
        add.performClick();
        AppHost.run(300);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        chooseItem(dialog, book.getString(R.string.choose_gallery));
        Intent gallery = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        deliverResult(book, 1017, Activity.RESULT_OK, picked("park.jpg"));
        saveNewMedia(book, 1004);
        String text = ((TextView) book.findViewById(R.id.bttn_add_memory)).getText().toString();
        assertEquals(book.getString(R.string.go_to_babybook), text);

        book.findViewById(R.id.bttn_add_memory).performClick();
        AppHost.run(500);
        GridView grid = (GridView) book.findViewById(R.id.gridview);
        // The grid is expected to hold 9 tiles.
        assertEquals(9, grid.getAdapter().getCount());
        // the Other tile's cover is the new photo (its memory is the shared "Untitled" one)
        Photos photo = Photos.findOneBy(Application.get().getDatabaseManager(), null, "local_url",
                Application.get().get_babybook_directory() + "park.jpg");
        assertNotNull(photo);
        com.beltenex.baby.tracker.BabyBookHelper helper = ReflectionHelpers.getField(book, "babyBookHelper");
        // getLastUrl(8) is the cover of the ninth tile, the last one; its second element must be
        // the new photo, while tile 1, with no media, has no cover at all.
        assertEquals(photo.getId(), ((Photos) helper.getLastUrl(8).second).getId());
        assertEquals(null, helper.getLastUrl(1));
    }

    /** The group view of a memory in the category list, as laid out. */
    private static android.view.View group(ExpandableListView list, int position) {
        // measure(0, 0) uses an unspecified size, then a 1080x5000 layout creates the group rows;
        // without this getChildAt would return null.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 5000);
        return list.getChildAt(position);
    }

    /** J4: a category's milestone titles, a camcorder video added to an empty one, the progress count. */
    @Test
    public void categoryMemoryGetsACamcorderVideoAndCountsTowardProgress() throws Exception {
        // Tile 1 opens the memory list whose groups must equal the "firsts" memories of this baby.
        Activity list = openTile(1);
        AppHost.run(500);
        assertTrue(String.valueOf(list), list instanceof BabyBookMemoryListActivity);
        List<Memories> firsts = Memories.getMemoriesList(Application.get().getDatabaseManager(), "firsts", baby.getGuid());
        ExpandableListView memories = (ExpandableListView) list.findViewById(android.R.id.list);
        assertEquals(firsts.size(), memories.getExpandableListAdapter().getGroupCount());
        String screen = AppHost.screen(list);
        assertTrue(screen, screen.contains("[" + firsts.get(0).getTitle() + "]"));
        TextView percentage = (TextView) list.findViewById(R.id.percentage);
        // No memory in the category has media yet, so progress reads 0%.
        assertEquals("0%", percentage.getText().toString());

        // The first group's laid-out view is clicked, which opens the capture choices dialog.
        memories.performItemClick(group(memories, 0), 0, memories.getExpandableListAdapter().getGroupId(0));
        AppHost.run(300);
        chooseItem((AlertDialog) ShadowDialog.getLatestDialog(), list.getString(R.string.launch_camcorder));
        Intent camcorder = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(android.provider.MediaStore.ACTION_VIDEO_CAPTURE, camcorder.getAction());
        // the camcorder app answers with the clip it recorded
        File clip = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/VID_1.mp4");
        clip.getParentFile().mkdirs();
        // Only a few bytes are written, enough for a non-empty file at the path the result names.
        java.nio.file.Files.write(clip.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        // The clip's file Uri comes back as RESULT_OK data to the list screen that started the
        // capture.
        deliverResult(list, 1026, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));
        saveNewMedia(list, 1004);

        com.beltenex.baby.database.objects.Videos video = com.beltenex.baby.database.objects.Videos.findOneBy(
                Application.get().getDatabaseManager(), null, "memory_id", "" + firsts.get(0).getId());
        assertNotNull(video);
        assertEquals(baby.getId(), video.getBabyId());
        assertTrue(new File(video.getLocalUrl()).exists());
        // Progress is 100 divided by the number of memories using integer division: with 8
        // memories, one with media gives 100 / 8 = 12, shown as "12%".
        assertEquals((100 / firsts.size()) + "%", percentage.getText().toString());

        // the baby book chooser of a profile photo leaves videos out: a book of one video shows its empty state
        Intent choose = new Intent(RuntimeEnvironment.getApplication(), com.beltenex.baby.babyProfile.ChooseBabyBookActivity.class);
        // The chooser is started without INCLUDE_VIDEOS, so the book's only item, a video, is left
        // out and no_media is visible.
        assertEquals(android.view.View.VISIBLE, AppHost.start(choose).findViewById(R.id.no_media).getVisibility());
        // with a photo too, a recycled cell shows what it is bound to now
        Photos photo = new Photos(Application.get().getDatabaseManager());
        photo.setBabyId((int) baby.getId());
        photo.setLargeUrl(SignedInBaby.writeJpeg(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/hat.jpg")).getAbsolutePath());
        // The photo row has only a baby id and a large-file path, enough for the chooser to list
        // it.
        photo.save();
        GridView grid = (GridView) AppHost.start(choose).findViewById(R.id.gridview);
        android.view.View cell = grid.getAdapter().getView(1, null, grid);
        // The cell built for position 1 is handed back as convertView for position 0; it must come
        // back visible, so state left from the earlier binding does not persist.
        assertEquals(android.view.View.VISIBLE, grid.getAdapter().getView(0, cell, grid).getVisibility());
        // With INCLUDE_VIDEOS true the grid lists both items; a cell built for position 0 and
        // reused for position 1 must show that item's play button.
        grid = (GridView) AppHost.start(new Intent(choose).putExtra("com.beltenex.baby.babyProfile.INCLUDE_VIDEOS", true)).findViewById(R.id.gridview);
        cell = grid.getAdapter().getView(0, null, grid);
        assertEquals(android.view.View.VISIBLE, grid.getAdapter().getView(1, cell, grid).findViewById(R.id.play_button).getVisibility());
    }

    /** J6 opened from a notification for a baby, with no photo named: the browser pages through the baby's media. */
    @Test
    public void memoryBrowserOpenedForABabyWithNoPhotoNamedShowsItsMedia() throws Exception {
        SignedInBaby.saveNewPhoto("nap.jpg");
        // BABY_ID carries the baby's dependent id, and no photo is named, so the browser has to
        // find the baby's media itself.
        Activity browser = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), com.beltenex.baby.memoryBrowser.MemoryBrowserActivity.class)
                .putExtra("com.beltenex.baby.LOAD_PHOTO_MEMORY_BROWSER_MODE", true)
                .putExtra("com.beltenex.baby.babyProfile.BABY_ID", baby.getDependentId()));
        AppHost.run(3000);
        assertTrue(!browser.isFinishing());
        android.widget.AdapterView<?> pages = (android.widget.AdapterView<?>) browser.findViewById(R.id.listview);
        assertEquals(1, pages.getAdapter().getCount());
    }

    /** J6 + J8 + J7: "view all" of a category opens the browser with age, place, date and caption; share by e-mail; delete. */
    @Test
    public void memoryBrowserShowsTheMemorySharesItByEmailAndDeletesIt() throws Exception {
        // Index 1 takes the second "firsts" memory, so the photo does not land on the first one.
        Memories memory = Memories.getMemoriesList(Application.get().getDatabaseManager(), "firsts", baby.getGuid()).get(1);
        File file = SignedInBaby.writeJpeg(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/smile.jpg"));
        NewMediaActivity media = (NewMediaActivity) AppHost.start(new Intent(RuntimeEnvironment.getApplication(), NewMediaActivity.class)
                .putExtra("com.beltenex.baby.EXTRA_PHOTO_URI", Uri.parse(file.getAbsolutePath()))
                .putExtra("com.beltenex.baby.EXTRA_PHOTO_TYPE", "choose")
                .putExtra("com.beltenex.baby.EXTRA_MEMORY_ID", (int) memory.getId())
                .putExtra("com.beltenex.baby.EXTRA_MEDIA_TYPE", 1)
                .putExtra("com.beltenex.baby.EXTRA_MEMORY_TYPE", "firsts"));
        media.onCaptionClicked(null);
        shadowOf(media).receiveResult(shadowOf(media).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("com.beltenex.baby.capture.EXTRA_CAPTION", "Big grin"));
        media.onSaveClick(null);
        AppHost.run(500);
        // The saved photo is found by its memory id, so it is the row this memory now owns.
        Photos photo = Photos.findOneBy(Application.get().getDatabaseManager(), null, "memory_id", "" + memory.getId());
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        Activity list = openTile(1);
        ((BabyBookMemoryListActivity) list).onViewAllClicked(null);
        Activity browser = follow();
        assertTrue(String.valueOf(browser), browser instanceof com.beltenex.baby.memoryBrowser.MemoryBrowserActivity);
        assertEquals("Big grin", ((TextView) browser.findViewById(R.id.caption)).getText().toString());
        assertEquals(memory.getTitle(), ((TextView) browser.findViewById(R.id.memory)).getText().toString());
        // The date shown is the photo's timestamp in the "MMM dd, yyyy" format.
        assertEquals(android.text.format.DateFormat.format("MMM dd, yyyy", photo.getTimestamp()).toString(),
                ((TextView) browser.findViewById(R.id.date)).getText().toString());
        assertEquals("12 weeks old", ((TextView) browser.findViewById(R.id.label)).getText().toString());

        // J8: share by e-mail with the photo file attached
        browser.findViewById(R.id.share).performClick();
        AppHost.run(300);
        // Share option 0, then size option 3, are chosen by their labels from the app's arrays.
        chooseItem((AlertDialog) ShadowDialog.getLatestDialog(), browser.getResources().getStringArray(R.array.share_photo_array)[0]);
        chooseItem((AlertDialog) ShadowDialog.getLatestDialog(), browser.getResources().getStringArray(R.array.share_photo_size)[3]);
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The started intent is a chooser; the e-mail intent sits in its EXTRA_INTENT.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        Uri stream = email.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(photo.getLocalUrl(), stream.getPath());
        assertTrue(new File(stream.getPath()).length() > 0);

        // J7: delete it
        browser.findViewById(R.id.trash).performClick();
        AppHost.run(300);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.run(300);
        // The row still exists after the delete, with isDeleted set to 1, and the browser
        // finishes.
        photo = Photos.getPhotoWithId(Application.get().getDatabaseManager(), (int) photo.getId());
        assertEquals(1, photo.getIsDeleted());
        assertTrue(browser.isFinishing());
    }

    /** J10: a favorite added from an empty Favorites card is saved for the baby and listed on its card. */
    @Test
    public void favoriteIsAddedFromItsCardAndListed() {
        // Tile 3 opens FavoritesActivity, as the next line asserts.
        Activity favorites = openTile(3);
        assertTrue(String.valueOf(favorites), favorites instanceof com.beltenex.baby.tracker.FavoritesActivity);
        android.widget.AdapterView<?> gallery = (android.widget.AdapterView<?>) favorites.findViewById(R.id.Gallery01);
        // A card built for position 0 with no convertView; its add button starts the favorite
        // editor.
        android.view.View card = gallery.getAdapter().getView(0, null, gallery);
        card.findViewById(R.id.add_new_button).performClick();
        Activity editor = follow();
        ((android.widget.EditText) editor.findViewById(R.id.favorite_type_center_text)).setText("Blue blanket");
        editor.findViewById(R.id.save_button).performClick();
        AppHost.run(300);
        assertTrue(editor.isFinishing());
        // The editor has finished; its result goes back to the favorites screen under request code
        // 100.
        deliverResult(favorites, 100, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());

        List<com.beltenex.baby.database.objects.Favorites> saved = com.beltenex.baby.database.objects.Favorites
                .findManyByTypeAndBabyId(Application.get().getDatabaseManager(), 0, (int) baby.getId(), null);
        assertEquals(1, saved.size());
        assertEquals("Blue blanket", saved.get(0).getTitle());
        // The new favorite is saved with dirty set to 1.
        assertEquals(1, saved.get(0).getDirty());
        // The card is rebuilt after the result, and its list_layout must now be visible to show
        // the saved favorite.
        card = gallery.getAdapter().getView(0, null, gallery);
        assertEquals(android.view.View.VISIBLE, card.findViewById(R.id.list_layout).getVisibility());
    }
}
