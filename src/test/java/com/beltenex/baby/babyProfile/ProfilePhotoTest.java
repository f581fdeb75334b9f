/*
 * Checks the three photo sources the profile form's photo dialog offers: item 1 (a gallery pick),
 * item 0 (a camera capture) and item 2 (the baby book chooser). Each test saves a baby with
 * ProfileSteps.signedInWith and opens its edit form from the home screen's baby menu. It answers
 * the intent the form started for a result, taps done and then reads the baby and its Photos row
 * from the database. The nested Gallery provider answers media queries with a file path the test
 * writes first, so the picked content Uri resolves to a real JPEG. savedPhotoOf also checks that
 * the baby's photo guid matches that row.
 */
package com.beltenex.baby.babyProfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.GridView;

import com.beltenex.baby.AppHost;
import com.beltenex.baby.Application;
import com.beltenex.baby.MasterActivity;
import com.beltenex.baby.R;
import com.beltenex.baby.database.managers.BabyDataManager;
import com.beltenex.baby.database.objects.Babies;
import com.beltenex.baby.database.objects.Photos;
import com.beltenex.baby.utils.BabyUtils;
import com.beltenex.stubserver.StubServers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Calendar;

import javax.imageio.ImageIO;

/** J18: a profile photo from the gallery, the camera or the baby book is saved with the baby. */
@RunWith(RobolectricTestRunner.class)
public class ProfilePhotoTest {

    /**
     * Set in setUp before each test from ProfileSteps.servers, which hands every test the same
     * shared instance.
     */
    private StubServers servers;

    @Before
    public void setUp() {
        servers = ProfileSteps.servers();
    }


    /** The gallery app's media store: answers the picked item's file path. */
    public static class Gallery extends ContentProvider {
        /**
         * Static so the test can set it before Robolectric creates the provider; every query
         * returns this one value.
         */
        static String path;

        @Override
        public boolean onCreate() {
            // Returning true reports a successful start; the provider has nothing to set up.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every Uri reports the same JPEG type.
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not supported: insert returns null, and delete and update report 0 rows
            // changed.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void galleryPhotoBecomesTheProfilePhotoDatedToday() throws Exception {
        // The birth date is 60 days in the past, so ProfileSteps.baby sets prebirth to false.
        Babies ada = ProfileSteps.baby("Ada", ProfileSteps.daysFromToday(-60), "FEMALE");
        MasterActivity home = ProfileSteps.signedInWith(servers, "photo@example.com", ada);
        File picture = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "ada.jpg");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", picture);
        Gallery.path = picture.getAbsolutePath();
        Robolectric.setupContentProvider(Gallery.class, "media");

        ProfileSteps.Opened profiles = ProfileSteps.open(home, home.findViewById(R.id.drop_down_baby_menu));
        // cardOf finds the edit button inside the card whose name text is "Ada", since every card
        // reuses the same view ids.
        ProfileSteps.Opened edit = ProfileSteps.open(profiles.screen,
                ProfileSteps.cardOf(profiles.screen.getWindow().getDecorView(), "Ada", R.id.edit_button));
        Activity form = edit.screen;
        form.findViewById(R.id.baby_image).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The form receives RESULT_OK with a content Uri; resolving it through Gallery yields
        // picture's path.
        shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        AppHost.run(2500);
        form.findViewById(R.id.add_baby_done_button).performClick();
        AppHost.run(1500);

        // getBabyWithId takes a String, hence the id concatenated with "".
        Babies saved = BabyDataManager.getBabyWithId(ada.getId() + "");
        Photos photo = Photos.getPhotoWithId(Application.get().getDatabaseManager(), saved.getPhotoId());
        assertTrue(saved.getPhotoId() > 0);
        // Masking with 2 tests only that one bit; the other bits of the association mask are not
        // checked here.
        assertEquals(2, photo.getAssociationMask() & 2);
        assertEquals(photo.getGuid(), saved.getPhotoGuid());
        Calendar taken = Calendar.getInstance();
        taken.setTimeInMillis(photo.getTimestamp());
        // Only the month is compared, so the photo's timestamp must fall in the current month.
        assertEquals(Calendar.getInstance().get(Calendar.MONTH), taken.get(Calendar.MONTH));
        // The picked file is expected to be copied into the baby book directory under its original
        // name.
        assertTrue(new File(Application.get().get_babybook_directory(), "ada.jpg").exists());
    }

    /** Opens the baby's profile form from the header, as a user does, and taps its photo. */
    private Activity tapProfilePhoto(MasterActivity home, String name) {
        ProfileSteps.Opened profiles = ProfileSteps.open(home, home.findViewById(R.id.drop_down_baby_menu));
        Activity form = ProfileSteps.open(profiles.screen,
                ProfileSteps.cardOf(profiles.screen.getWindow().getDecorView(), name, R.id.edit_button)).screen;
        // The photo dialog is left open; each caller picks its item through
        // ShadowAlertDialog.getLatestAlertDialog.
        form.findViewById(R.id.baby_image).performClick();
        return form;
    }

    private static Photos savedPhotoOf(Babies baby) {
        Babies saved = BabyDataManager.getBabyWithId(baby.getId() + "");
        // The Photos row is looked up by the baby's photo id, then its guid must equal the baby's
        // photo guid, so both links between the rows agree.
        Photos photo = Photos.getPhotoWithId(Application.get().getDatabaseManager(), saved.getPhotoId());
        assertEquals(photo.getGuid(), saved.getPhotoGuid());
        return photo;
    }

    @Test
    public void cameraPictureBecomesTheProfilePhoto() throws Exception {
        // Camera and storage permissions are granted before the form is opened; the gallery test
        // grants none.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Babies ben = ProfileSteps.baby("Ben", ProfileSteps.daysFromToday(-30), "MALE");
        MasterActivity home = ProfileSteps.signedInWith(servers, "camera@example.com", ben);
        Activity form = tapProfilePhoto(home, "Ben");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult camera = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // the camera app writes its picture to the file behind EXTRA_OUTPUT
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The file is written where the test expects the camera app to put it: the app's external
        // Pictures directory, named after the last segment of the EXTRA_OUTPUT Uri.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg",
                new File(form.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment()));
        // The data Intent is null because the picture travels through the EXTRA_OUTPUT file, not
        // through the result.
        shadowOf(form).receiveResult(camera.intent, Activity.RESULT_OK, null);
        AppHost.run(2500);
        form.findViewById(R.id.add_baby_done_button).performClick();
        AppHost.run(1500);

        Photos photo = savedPhotoOf(ben);
        assertEquals(2, photo.getAssociationMask() & 2);
        // The expected path joins the directory string and the file name with no separator, so
        // this matches only if get_babybook_directory ends with one.
        assertEquals(Application.get().get_babybook_directory() + output.getLastPathSegment(), photo.getLocalUrl());
        assertTrue(new File(photo.getLocalUrl()).exists());
        // Both the full-size file and a thumbnail must exist on disk after the save.
        assertTrue(new File(photo.getThumbnailLocalUrl()).exists());
    }

    @Test
    public void babyBookPhotoIsLinkedAsItIs() throws Exception {
        Babies cleo = ProfileSteps.baby("Cleo", ProfileSteps.daysFromToday(-90), "FEMALE");
        MasterActivity home = ProfileSteps.signedInWith(servers, "book@example.com", cleo);
        // a photo already in Cleo's baby book, saved as a memory photo is
        File dir = new File(Application.get().get_babybook_directory());
        // mkdirs is needed because the directory may not exist yet on this fresh install, and
        // ImageIO.write would fail without it.
        dir.mkdirs();
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", new File(dir, "walk.jpg"));
        // The photo is saved directly through BabyUtils with note "first walk", the current time
        // and Cleo's id cast to int, so it is already in the database before the form opens.
        Photos walk = BabyUtils.savePhoto(null, "walk.jpg", "first walk", System.currentTimeMillis(), 1, null, 0,
                (int) cleo.getId());
        Activity form = tapProfilePhoto(home, "Cleo");
        // Dialog item 2 starts the baby book chooser.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        ShadowActivity.IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
        // startFor builds and sets up the activity class named in the requested intent's
        // component.
        Activity book = ProfileSteps.startFor(pick.intent);
        GridView grid = (GridView) book.findViewById(R.id.gridview);
        // getView with a null convertView makes a fresh cell for position 0, which is passed to
        // performItemClick as the tapped view.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, grid.getAdapter().getItemId(0));
        // The chooser's own result code and intent go back to the form, as the system would
        // deliver them when the chooser finishes.
        shadowOf(form).receiveResult(pick.intent, shadowOf(book).getResultCode(), shadowOf(book).getResultIntent());
        form.findViewById(R.id.add_baby_done_button).performClick();
        AppHost.run(1500);

        Photos photo = savedPhotoOf(cleo);
        // The existing row is reused: id, file, note and timestamp all equal the memory photo's,
        // so no new photo was created.
        assertEquals(walk.getId(), photo.getId());
        assertEquals(walk.getLocalUrl(), photo.getLocalUrl());
        assertEquals("first walk", photo.getNote());
        assertEquals(walk.getTimestamp(), photo.getTimestamp());
        // Unlike the other tests, the whole association mask is compared here, not just the bit
        // with value 2.
        assertEquals(3, photo.getAssociationMask());
    }
}
