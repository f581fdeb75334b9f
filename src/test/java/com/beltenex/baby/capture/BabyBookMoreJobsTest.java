/*
 * Drives the Baby Book, Journal and sync flows of the app end to end under Robolectric: each test
 * signs a baby in against the stub servers, opens a tab of MasterActivity, clicks through hosted
 * and started screens, then reads the rows left in the database. The helpers share the master
 * activity, the baby and the servers set up before each test. Screens hosted in a tab are read
 * through top(). Activities the app starts are taken from the started-activity queue by follow().
 * Their results go back through deliverResult or returnTo, so a flow must call follow() before
 * returnTo() on the screen that asked.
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
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.beltenex.baby.AppHost;
import com.beltenex.baby.Application;
import com.beltenex.baby.MasterActivity;
import com.beltenex.baby.R;
import com.beltenex.baby.database.objects.Babies;
import com.beltenex.baby.database.objects.Memories;
import com.beltenex.baby.database.objects.Photos;
import com.beltenex.baby.database.objects.WatchMeGrow;
import com.beltenex.baby.memoryBrowser.MemoryBrowserActivity;
import com.beltenex.baby.tracker.WatchMeGrowActivity;
import com.beltenex.baby.tracker.WatchMeGrowEmptyActivity;
import com.beltenex.baby.utils.Settings;
import com.beltenex.stubserver.StubServers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** J9, J11, J12, J18 and J7's delete of media linked in several places, from the Baby Book tab. */
@RunWith(RobolectricTestRunner.class)
public class BabyBookMoreJobsTest {

    /**
     * Started fresh for each test and stopped after it; the tests also use it to sign in, to post
     * a photo and to read the requests it received.
     */
    private StubServers servers;
    private Babies baby;
    private MasterActivity master;

    @Before
    public void setUp() {
        servers = AppHost.startServers();
        // Granted before any screen is started, so every flow below runs with camera and storage
        // permission already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        master = SignedInBaby.signIn(servers);
        baby = SignedInBaby.baby();
    }

    @After
    public void tearDown() {
        // Each test starts its own servers, so each must stop them here, even when the test fails.
        servers.stop();
    }

    private Activity top() {
        // The screen embedded in the current tab, as opposed to an activity started on its own
        // through AppHost.start.
        return master.getLocalActivityManager().getCurrentActivity();
    }

    private Activity openTile(int position) {
        // a returning user: the baby book's welcome page was seen before
        Settings.singleton(master).saveSetting("preference_has_viewed_baby_book_" + baby.getId(), "true");
        master.onTabClicked(master.findViewById(R.id.menu_baby_book));
        AppHost.run(1000);
        GridView grid = (GridView) top().findViewById(R.id.gridview);
        // The click is made with a null view; only the position and the adapter's id for it are
        // passed to the grid's listener.
        grid.performItemClick(null, position, grid.getAdapter().getItemId(position));
        AppHost.run(800);
        return top();
    }

    /** The activity the app asked for last, started. */
    private Activity follow() {
        // Takes the next intent from the application's queue of started activities, which is why
        // memoryPhoto clears that queue after its own save.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("nothing was started", next);
        // Hosted screens are paused as the system would do when another activity comes to the
        // front; deliverResult resumes them again.
        master.getLocalActivityManager().dispatchPause(false);
        return AppHost.start(next);
    }

    /** Hands a result back to the hosted screen that asked, as the system does. */
    private void deliverResult(Activity child, int requestCode, int resultCode, Intent data) {
        // mEmbeddedID names the child inside its host, and dispatchActivityResult routes the
        // result by that name to the child's onActivityResult, as the framework does for
        // activities embedded through LocalActivityManager.
        String who = ReflectionHelpers.getField(child, "mEmbeddedID");
        ReflectionHelpers.callInstanceMethod(master, "dispatchActivityResult",
                ReflectionHelpers.ClassParameter.from(String.class, who),
                ReflectionHelpers.ClassParameter.from(int.class, requestCode),
                ReflectionHelpers.ClassParameter.from(int.class, resultCode),
                ReflectionHelpers.ClassParameter.from(Intent.class, data),
                ReflectionHelpers.ClassParameter.from(ComponentCaller.class, null),
                ReflectionHelpers.ClassParameter.from(String.class, "ACTIVITY_RESULT"));
        // Undoes the pause made in follow(), so the screen that asked is resumed after it receives
        // its result.
        master.getLocalActivityManager().dispatchResume();
        AppHost.run(500);
    }

    /** Finishes the started screen and hands its result back to the hosted screen that asked. */
    private void returnTo(Activity asker, int requestCode, Activity finished) {
        // Only a screen that has called finish has its result code and intent set, so the check
        // guards against handing back an unset result.
        assertTrue(finished.isFinishing());
        deliverResult(asker, requestCode, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    private static void chooseItem(AlertDialog dialog, String item) {
        CharSequence[] items = shadowOf(dialog).getItems();
        for (int i = 0; i < items.length; i++) {
            // Items are matched on their shown text, so callers pass the label from the app's
            // string resources and not a position.
            if (item.equals(items[i].toString())) {
                shadowOf(dialog).clickOnItem(i);
                AppHost.run(300);
                return;
            }
        }
        // Reached when no item of the dialog carries the label, so a changed menu fails the test
        // here rather than clicking the wrong item.
        throw new AssertionError("no item " + item);
    }

    /** A memory photo saved through NewMediaActivity, as J2 leaves it. */
    private Photos memoryPhoto(String name) throws Exception {
        // Uses the second memory of the "firsts" list; its id goes into the intent extras below
        // and is used again to find the saved photo.
        Memories memory = Memories.getMemoriesList(Application.get().getDatabaseManager(), "firsts", baby.getGuid()).get(1);
        File file = SignedInBaby.writeJpeg(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + name));
        NewMediaActivity media = (NewMediaActivity) AppHost.start(new Intent(RuntimeEnvironment.getApplication(), NewMediaActivity.class)
                .putExtra("com.beltenex.baby.EXTRA_PHOTO_URI", Uri.parse(file.getAbsolutePath()))
                .putExtra("com.beltenex.baby.EXTRA_PHOTO_TYPE", "choose")
                .putExtra("com.beltenex.baby.EXTRA_MEMORY_ID", (int) memory.getId())
                .putExtra("com.beltenex.baby.EXTRA_MEDIA_TYPE", 1)
                .putExtra("com.beltenex.baby.EXTRA_MEMORY_TYPE", "firsts"));
        // Saves the way the Save button would, with a null view.
        media.onSaveClick(null);
        AppHost.run(500);
        // Whatever the save started is dropped, so the next follow() sees only the activities the
        // test itself triggers.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // The photo row is found by the memory it was saved for, which ties the returned Photos to
        // that memory.
        Photos photo = Photos.findOneBy(Application.get().getDatabaseManager(), null, "memory_id", "" + memory.getId());
        assertNotNull(photo);
        return photo;
    }

    /** J9 then J7: a baby book photo becomes week 1's photo; deleting it from "view all" asks and unlinks it everywhere. */
    @Test
    public void weeklyPhotoFromTheBabyBookThenDeletedEverywhere() throws Exception {
        Photos photo = memoryPhoto("smile.jpg");
        // Tile 2 with no weekly row for this baby starts the empty screen rather than hosting the
        // strip; the test checks this on the next line.
        Activity book = openTile(2);
        Activity empty = follow();
        assertTrue(String.valueOf(empty), empty instanceof WatchMeGrowEmptyActivity);
        ((WatchMeGrowEmptyActivity) empty).onAddWeeklyPhoto(null);
        // The empty screen's result goes back to the Baby Book screen that asked, which then hosts
        // WatchMeGrowActivity, read through top().
        returnTo(book, 1010, empty);
        Activity wmg = top();
        assertTrue(String.valueOf(wmg), wmg instanceof WatchMeGrowActivity);

        AdapterView<?> strip = (AdapterView<?>) wmg.findViewById(R.id.Gallery01);
        View card = strip.getAdapter().getView(0, null, strip);
        View week1 = card.findViewById(R.id.top_left);
        // The frame's tag holds the week number, so the top-left frame of card 0 is week 1.
        assertEquals(1, week1.getTag());
        week1.performClick();
        AppHost.run(300);
        chooseItem((AlertDialog) ShadowDialog.getLatestDialog(), wmg.getString(R.string.baby_book_choose));
        Activity chooser = follow();
        GridView grid = (GridView) chooser.findViewById(R.id.gridview);
        // Only one photo is offered, the memory photo saved at the start, so position 0 is that
        // photo.
        assertEquals(1, grid.getAdapter().getCount());
        grid.performItemClick(null, 0, grid.getAdapter().getItemId(0));
        returnTo(wmg, 1005, chooser);

        WatchMeGrow week = WatchMeGrow.findOneByWeekIdAndBabyId(Application.get().getDatabaseManager(), 1, (int) baby.getId());
        assertNotNull(week);
        assertEquals(photo.getId(), week.getPhotoId());
        assertEquals(photo.getGuid(), week.getPhotoGuid());
        // Week guids are the baby's dependent id followed by the week number, here
        // "_1_watchmegrowguid" for week 1.
        assertEquals(baby.getDependentId() + "_1_watchmegrowguid", week.getGuid());
        assertEquals(1, week.getDirty());
        photo = Photos.getPhotoWithId(Application.get().getDatabaseManager(), (int) photo.getId());
        // After the link the mask is the OR of 1, which the memory photo already carries, and 4.
        assertEquals(1 | 4, photo.getAssociationMask());
        // the strip shows the photo in week 1's frame
        card = strip.getAdapter().getView(0, null, strip);
        assertEquals(View.VISIBLE, ((View) card.findViewById(R.id.top_left).findViewById(R.id.image).getParent()).getVisibility());

        // J7: "view all" of the baby book, trash, and the linked-in-several-places confirmation
        master.onTabClicked(master.findViewById(R.id.menu_baby_book));
        AppHost.run(800);
        master.findViewById(R.id.button_view_all).performClick();
        AppHost.run(300);
        // View all is started by the master activity itself, so its intent is read from the
        // master's shadow and not from the application's queue.
        Intent browse = ((ShadowActivity) Shadow.extract(master)).getNextStartedActivity();
        assertEquals(MemoryBrowserActivity.class.getName(), browse.getComponent().getClassName());
        Activity browser = AppHost.start(browse);
        browser.findViewById(R.id.trash).performClick();
        AppHost.run(300);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.run(300);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Confirm Delete", shadowOf(confirm).getTitle().toString());
        assertEquals("This Photo is used in: BabyBook, Watch Me Grow, and will be deleted everywhere.",
                shadowOf(confirm).getMessage().toString());
        // In this confirmation the delete is tied to the negative button, and the asserts that
        // follow rely on that.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.run(300);

        photo = Photos.getPhotoWithId(Application.get().getDatabaseManager(), (int) photo.getId());
        // The photo is cleared of every link (mask 0, memory id 0) and marked deleted, and the
        // week row is marked deleted and left dirty.
        assertEquals(0, photo.getAssociationMask());
        assertEquals(0, photo.getMemoryId());
        assertEquals(1, photo.getIsDeleted());
        week = WatchMeGrow.findOneByWeekIdAndBabyId(Application.get().getDatabaseManager(), 1, (int) baby.getId());
        assertEquals(1, week.getIsDeleted());
        assertEquals(1, week.getDirty());
    }

    /** J11: a first word with a baby book photo, added from its month's card, saved and listed on it. */
    @Test
    public void wordWithABabyBookPhotoIsAddedFromItsMonthCard() throws Exception {
        Photos photo = memoryPhoto("first-word.jpg");
        Activity words = openTile(4);
        // Tile 4 hosts the words screen directly, with no started screen in between.
        assertTrue(String.valueOf(words), words instanceof com.beltenex.baby.tracker.WordsActivity);
        AdapterView<?> cards = (AdapterView<?>) words.findViewById(R.id.Gallery01);
        // swiped to the first month's card
        cards.setSelection(1);
        // The plus button is found on a view built by the adapter for card 1, not on a view the
        // strip already shows.
        cards.getAdapter().getView(1, null, cards).findViewById(R.id.plus_button).performClick();
        Activity editor = follow();
        ((android.widget.EditText) editor.findViewById(R.id.favorite_type_center_text)).setText("Mama");
        editor.findViewById(R.id.mediaButton).performClick();
        AppHost.run(300);
        chooseItem((AlertDialog) ShadowDialog.getLatestDialog(), editor.getString(R.string.baby_book_choose));
        // The editor was started on its own, not hosted in a tab, so its request is read from its
        // own shadow and answered with receiveResult instead of deliverResult.
        Intent choose = shadowOf(editor).getNextStartedActivityForResult().intent;
        Activity chooser = AppHost.start(choose);
        GridView grid = (GridView) chooser.findViewById(R.id.gridview);
        grid.performItemClick(null, 0, grid.getAdapter().getItemId(0));
        assertTrue(chooser.isFinishing());
        shadowOf(editor).receiveResult(choose, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        AppHost.run(300);
        editor.findViewById(R.id.save_button).performClick();
        AppHost.run(300);
        // The words screen is hosted, so the editor's result has to be routed back to it through
        // the master.
        returnTo(words, 100, editor);

        java.util.List<com.beltenex.baby.database.objects.Words> saved = com.beltenex.baby.database.objects.Words
                .findManyByBaby(Application.get().getDatabaseManager(), "" + baby.getId());
        assertEquals(1, saved.size());
        assertEquals("Mama", saved.get(0).getTitle());
        assertEquals(photo.getId(), saved.get(0).getPhotoId());
        assertEquals(photo.getGuid(), saved.get(0).getPhotoGuid());
        assertEquals(1, saved.get(0).getDirty());
        // The memory photo keeps its 1 and gains 32 once a word uses it.
        assertEquals(1 | 32, Photos.getPhotoWithId(Application.get().getDatabaseManager(), (int) photo.getId()).getAssociationMask());
        // The card is rebuilt from the adapter so that its list shows the saved word.
        android.widget.ListView list = (android.widget.ListView) cards.getAdapter().getView(1, null, cards).findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        java.util.ArrayList<View> shown = new java.util.ArrayList<View>();
        row.findViewsWithText(shown, "Mama", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, shown.size());
    }

    /** J11: a word added from this month's card keeps the card's date the editor shows, not today's. */
    @Test
    public void wordAddedFromThisMonthsCardIsSavedWithTheCardsDate() throws Exception {
        Activity words = openTile(4);
        AdapterView<?> cards = (AdapterView<?>) words.findViewById(R.id.Gallery01);
        java.util.Calendar born = java.util.Calendar.getInstance();
        born.setTime(baby.getDobAsDate());
        java.util.Calendar now = java.util.Calendar.getInstance();
        // The index counts months from the birth month and adds 1, since card 1 is the birth
        // month. For example, born March 2023 and now June 2024 (Calendar.MONTH 2 and 5) gives 12
        // × 1 + 5 − 2 + 1 = 16.
        int card = 12 * (now.get(java.util.Calendar.YEAR) - born.get(java.util.Calendar.YEAR))
                + now.get(java.util.Calendar.MONTH) - born.get(java.util.Calendar.MONTH) + 1;
        cards.setSelection(card);
        cards.getAdapter().getView(card, null, cards).findViewById(R.id.plus_button).performClick();
        Activity editor = follow();
        // The editor shows the first day of the card's month as MM/01/yyyy; Calendar.MONTH counts
        // from 0, hence the + 1, so June 2024 reads "06/01/2024".
        String cardDate = String.format("%02d/01/%d", now.get(java.util.Calendar.MONTH) + 1, now.get(java.util.Calendar.YEAR));
        assertEquals(cardDate, ((android.widget.TextView) editor.findViewById(R.id.when_center_text)).getText().toString());
        ((android.widget.EditText) editor.findViewById(R.id.favorite_type_center_text)).setText("Ball");
        editor.findViewById(R.id.save_button).performClick();
        AppHost.run(300);
        returnTo(words, 100, editor);

        java.util.List<com.beltenex.baby.database.objects.Words> saved = com.beltenex.baby.database.objects.Words
                .findManyByBaby(Application.get().getDatabaseManager(), "" + baby.getId());
        assertEquals(1, saved.size());
        // The saved date is formatted the same way, so the word keeps the card's date and not
        // today's date.
        assertEquals(cardDate, android.text.format.DateFormat.format("MM/dd/yyyy", saved.get(0).getDateAsDate()).toString());
    }

    /** J12: a new note from the Journal's notepad with a baby book photo attached, saved, then deleted. */
    @Test
    public void noteWithABabyBookPhotoIsSavedThenDeleted() throws Exception {
        Photos photo = memoryPhoto("bath.jpg");
        master.onTabClicked(master.findViewById(R.id.menu_journal));
        AppHost.run(800);
        GridView trackers = (GridView) top().findViewById(R.id.gridview);
        // Position 5 of the Journal grid opens the notepad, which is hosted, so it is read with
        // top().
        trackers.performItemClick(null, 5, trackers.getAdapter().getItemId(5));
        AppHost.run(500);
        Activity notepad = top();
        assertTrue(String.valueOf(notepad), notepad instanceof com.beltenex.baby.tracker.NotepadActivity);
        notepad.findViewById(R.id.notepad_add_new_note_button).performClick();
        AppHost.run(500);
        Activity editor = top();
        assertTrue(String.valueOf(editor), editor instanceof com.beltenex.baby.tracker.NoteAddActivity);
        ((android.widget.EditText) editor.findViewById(R.id.note_text)).setText("First bath, loved it");
        ((com.beltenex.baby.tracker.NoteAddActivity) editor).onClipClick(null);
        AppHost.run(300);
        chooseItem((AlertDialog) ShadowDialog.getLatestDialog(), editor.getString(R.string.baby_book_choose));
        Activity chooser = follow();
        GridView grid = (GridView) chooser.findViewById(R.id.gridview);
        grid.performItemClick(null, 0, grid.getAdapter().getItemId(0));
        // The note editor is hosted, so the chooser's result goes back to it through the master.
        returnTo(editor, 1005, chooser);
        // No save button is pressed: leaving the editor with back is what saves the note, as the
        // asserts that follow show.
        editor.onBackPressed();
        AppHost.run(500);

        java.util.List<com.beltenex.baby.database.objects.Notes> notes = com.beltenex.baby.database.objects.Notes
                .findEntriesByBabyId(Application.get().getDatabaseManager(), (int) baby.getId());
        assertEquals(1, notes.size());
        com.beltenex.baby.database.objects.Notes note = notes.get(0);
        assertEquals("First bath, loved it", note.getText());
        assertEquals(1, note.getDirty());
        java.util.List<com.beltenex.baby.database.objects.NotesAttachments> attached =
                com.beltenex.baby.database.objects.NotesAttachments.findManyByNoteId(Application.get().getDatabaseManager(), (int) note.getId());
        assertEquals(1, attached.size());
        // An attachment of type 1 points at the chosen photo by id and guid and at the note by its
        // guid.
        assertEquals(1, attached.get(0).getAttachmentType());
        assertEquals(photo.getId(), attached.get(0).getAttachmentId());
        assertEquals(photo.getGuid(), attached.get(0).getAttachmentGuid());
        assertEquals(note.getGuid(), attached.get(0).getNoteGuid());
        // Attaching to a note adds 128 to the memory photo's 1.
        assertEquals(1 | 128, Photos.getPhotoWithId(Application.get().getDatabaseManager(), (int) photo.getId()).getAssociationMask());

        // the note, opened from the list, is deleted with its attachment
        AdapterView<?> list = (AdapterView<?>) notepad.findViewById(R.id.notepad_list);
        list.performItemClick(null, 0, list.getAdapter().getItemId(0));
        AppHost.run(500);
        editor = top();
        ((com.beltenex.baby.tracker.NoteAddActivity) editor).onTrashClick(null);
        AppHost.run(300);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.run(500);
        note = com.beltenex.baby.database.objects.Notes.findOneById(Application.get().getDatabaseManager(), (int) note.getId());
        assertEquals(1, note.getIsDeleted());
        attached = com.beltenex.baby.database.objects.NotesAttachments.findManyByNoteId(Application.get().getDatabaseManager(), (int) note.getId());
        assertEquals(1, attached.get(0).getIsDeleted());
        // The note and its attachment are marked deleted, and the photo drops back to 1, its link
        // to the memory alone.
        assertEquals(1, Photos.getPhotoWithId(Application.get().getDatabaseManager(), (int) photo.getId()).getAssociationMask());
    }

    /** Another phone of the same account uploads a photo to the photo API, as the app's backup does. */
    private byte[] uploadFromAnotherPhone(String fileName) throws Exception {
        // The JPEG is written to the cache directory, so it is not a file the app's own media
        // flows already know.
        File made = SignedInBaby.writeJpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), fileName));
        byte[] bytes = java.nio.file.Files.readAllBytes(made.toPath());
        String owner = servers.accounts.account(SignedInBaby.EMAIL).userId;
        // The upload path is built from the account's user id and the baby's dependent id; the
        // same user id is also sent as a query parameter.
        java.net.HttpURLConnection post = (java.net.HttpURLConnection) new java.net.URL(servers.baseUrl() + "/private/"
                + owner + "/babyapp/" + baby.getDependentId() + "/babybook/" + fileName + "?userid=" + owner).openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        // The cookie comes from signing in to the stub accounts, so the post is made as the same
        // account as the app.
        post.setRequestProperty("Cookie", servers.accounts.signIn(SignedInBaby.EMAIL));
        post.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0undary");
        try (java.io.OutputStream out = post.getOutputStream()) {
            // The multipart body is written by hand: one part named photoFile carrying the JPEG,
            // with the same boundary as the Content-Type header and CRLF line ends.
            out.write(("--b0undary\r\nContent-Disposition: form-data; name=\"photoFile\"; filename=\"" + fileName
                    + "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
            out.write(bytes);
            out.write("\r\n--b0undary--\r\n".getBytes("UTF-8"));
        }
        // The raw bytes are returned so the test can compare them with the file the app downloads.
        assertEquals(200, post.getResponseCode());
        return bytes;
    }

    /** J18: a week's photo known only from the sync is downloaded from the photo API when the strip shows it. */
    @Test
    public void weeklyPhotoThatIsOnlyOnTheServerIsDownloadedWhenShown() throws Exception {
        byte[] onServer = uploadFromAnotherPhone("srv-photo-1.jpg");
        // the rows a sync leaves for media added on the other phone: no local files yet
        Photos photo = new Photos(Application.get().getDatabaseManager());
        photo.setBabyId((int) baby.getId());
        photo.setGuid("srv-photo-1");
        // Mask 4 alone is the state for a photo used only by a week.
        photo.setAssociationMask(4);
        photo.setTimestamp(System.currentTimeMillis());
        photo.save();
        WatchMeGrow week = new WatchMeGrow(Application.get().getDatabaseManager());
        week.setBabyId((int) baby.getId());
        week.setWeekId(1);
        week.setPhotoId((int) photo.getId());
        week.setPhotoGuid("srv-photo-1");
        week.setGuid(baby.getDependentId() + "_1_watchmegrowguid");
        week.save();

        // With a week row present, tile 2 hosts WatchMeGrowActivity directly instead of starting
        // the empty screen.
        Activity wmg = openTile(2);
        assertTrue(String.valueOf(wmg), wmg instanceof WatchMeGrowActivity);
        AdapterView<?> strip = (AdapterView<?>) wmg.findViewById(R.id.Gallery01);
        // Building the view of card 0 is what makes the strip ask for the photo.
        strip.getAdapter().getView(0, null, strip);
        AppHost.run(300);
        Intent service;
        do {
            // the backup service the app also starts is another job (J17)
            service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertNotNull("no download was asked for", service);
        } while (!com.beltenex.baby.photo.service.DownloadPhotoService.class.getName().equals(service.getComponent().getClassName()));
        // The service is created from the queued intent and run by hand, with no flags and start
        // id 1.
        org.robolectric.Robolectric.buildService(com.beltenex.baby.photo.service.DownloadPhotoService.class, service)
                .create().startCommand(0, 1);
        AppHost.run(4000);

        photo = Photos.getPhotoWithId(Application.get().getDatabaseManager(), (int) photo.getId());
        String local = Application.get().get_babybook_directory() + "srv-photo-1.jpg";
        // The downloaded file is named after the photo guid plus .jpg in the baby book directory,
        // and its bytes must match those uploaded.
        assertEquals(local, photo.getLocalUrl());
        assertTrue(java.util.Arrays.equals(onServer, java.nio.file.Files.readAllBytes(new File(local).toPath())));
        assertTrue(new File(photo.getThumbnailLocalUrl()).exists());
        assertTrue(new File(photo.getLargeUrl()).exists());
        assertEquals(1, photo.getBackedUp());
        // The stub servers must have seen a GET under /private/, the path the photo was posted to.
        assertTrue(servers.requests().toString(), servers.requests().toString().contains("GET /private/"));
    }

    /** Slip 5: a PapiX answer with a code other than 1 counts as a failed batch, so the media upload finishes. */
    @Test
    public void mediaUploadFinishesWhenPapiXRefusesABatch() throws Exception {
        Photos photo = memoryPhoto("refused.jpg");
        // Time for any upload started by the save, before the photo is marked dirty again for this
        // test.
        AppHost.run(2000);
        photo = Photos.getPhotoWithId(Application.get().getDatabaseManager(), (int) photo.getId());
        photo.setDirty(1);
        photo.save();
        // a PapiX gateway that answers, but refuses the entries
        com.sun.net.httpserver.HttpServer refusing = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        // The handler runs on the server's own thread while the test reads the list, hence a list
        // that is safe to share between threads.
        java.util.List<String> posted = new java.util.concurrent.CopyOnWriteArrayList<String>();
        refusing.createContext("/", exchange -> {
            posted.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
            // A 200 answer whose code is 0, which the test treats as a refused batch and not as a
            // broken connection.
            byte[] body = "{\"code\":0,\"data\":\"not accepted\"}".getBytes("UTF-8");
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        refusing.start();
        try {
            // the app's server URLs now lead to it (the host's local_server setting)
            android.preference.PreferenceManager.getDefaultSharedPreferences(master).edit()
                    .putString("local_server", "http://127.0.0.1:" + refusing.getAddress().getPort()).commit();
            // A one-slot array, since the anonymous callback can only write through a final
            // reference.
            final boolean[] finished = new boolean[1];
            com.beltenex.baby.papix.WBPapiXManager.getInstance(master).uploadMediaEntries(baby,
                    new com.beltenex.baby.papix.BabyPapiXCallback() {
                        @Override
                        public void onResult(boolean success, Object responseData, int responseCode) {
                            finished[0] = true;
                        }
                    });
            // At most 20 rounds of AppHost.run(250); the loop ends as soon as the callback has
            // run.
            for (int i = 0; i < 20 && !finished[0]; i++) {
                AppHost.run(250);
            }
            assertTrue("the upload never finished", finished[0]);
            assertTrue(posted.toString(), posted.size() > 0 && posted.get(0).startsWith("POST /api/svcgateway/papix/"));
            // The refused photo stays dirty, so it is still marked for upload.
            assertEquals(1, Photos.getPhotoWithId(Application.get().getDatabaseManager(), (int) photo.getId()).getDirty());
        } finally {
            // Runs even when an assert fails, so the gateway is always stopped.
            refusing.stop(0);
        }
    }
}
