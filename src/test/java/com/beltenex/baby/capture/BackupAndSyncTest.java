package com.beltenex.baby.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.beltenex.baby.AppHost;
import com.beltenex.baby.Application;
import com.beltenex.baby.database.objects.Babies;
import com.beltenex.baby.database.objects.Photos;
import com.beltenex.baby.photo.service.UploadPhotoService;
import com.beltenex.stubserver.StubServers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.Map;

/** J16/J17: a saved photo memory reaches the data service (PapiX) and is backed up to the photo API. */
@RunWith(RobolectricTestRunner.class)
public class BackupAndSyncTest {

    private StubServers servers;
    private Babies baby;

    @Before
    public void setUp() {
        servers = AppHost.startServers();
        baby = SignedInBaby.signIn(servers, "dep-7");
    }

    @After
    public void tearDown() {
        servers.stop();
    }

    @Test
    public void savedPhotoIsSyncedToPapiXAndUploadedToThePhotoApi() throws Exception {
        File picked = SignedInBaby.writeJpeg(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/park.jpg"));
        NewMediaActivity screen = (NewMediaActivity) AppHost.start(new Intent(RuntimeEnvironment.getApplication(), NewMediaActivity.class)
                .putExtra("com.beltenex.baby.EXTRA_PHOTO_URI", Uri.parse(picked.getAbsolutePath()))
                .putExtra("com.beltenex.baby.EXTRA_PHOTO_TYPE", "choose")
                .putExtra("com.beltenex.baby.EXTRA_MEDIA_TYPE", 1));
        AppHost.run(1000);
        screen.onSaveClick(null);
        AppHost.run(3000);

        String owner = servers.accounts.account(SignedInBaby.EMAIL).userId;
        Photos photo = Photos.findOneBy(Application.get().getDatabaseManager(), null, "local_url",
                Application.get().get_babybook_directory() + "park.jpg");
        assertNotNull(photo);
        // J16: the photo entry reached the data service and the row is clean again
        List<Map<String, Object>> records = servers.papix.records(owner, "dep-7");
        boolean found = false;
        for (Map<String, Object> record : records) {
            found |= "phototracker".equals(record.get("Type")) && photo.getGuid().equals(record.get("_id"));
        }
        assertTrue(servers.requests() + " " + records, found);
        photo = Photos.getPhotoWithId(Application.get().getDatabaseManager(), (int) photo.getId());
        assertEquals(0, photo.getDirty());

        // J17: the save asked for the upload service; run it as Android would
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(service);
        assertEquals(UploadPhotoService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(UploadPhotoService.class, service).create().startCommand(0, 1);
        AppHost.run(4000);
        photo = Photos.getPhotoWithId(Application.get().getDatabaseManager(), (int) photo.getId());
        assertEquals(servers.requests().toString(), 1, photo.getBackedUp());
        assertNotNull(servers.photos.photo(owner, "dep-7", photo.getGuid() + ".jpg"));
    }
}
