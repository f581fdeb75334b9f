package com.beltenex.baby.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.beltenex.baby.AppHost;
import com.beltenex.baby.Application;
import com.beltenex.baby.MasterActivity;
import com.beltenex.baby.R;
import com.beltenex.baby.database.objects.Babies;
import com.beltenex.baby.database.objects.Photos;
import com.beltenex.baby.invite.InviteFlowTest;
import com.beltenex.baby.photo.service.DownloadPhotoService;
import com.beltenex.baby.photo.service.UploadPhotoService;
import com.beltenex.baby.settings.AccountSettingsActivity;
import com.beltenex.stubserver.StubServers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * J16/J17: a saved photo memory reaches the data service (PapiX), is backed up to the photo API and a
 * second install of the account downloads it; with photo backup off nothing is uploaded.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupAndSyncTest {

    private StubServers servers;

    @Before
    public void setUp() {
        servers = AppHost.startServers();
    }

    @After
    public void tearDown() {
        servers.stop();
    }

    /** Opens the Baby Book scrolled down to the Other tile, whose cover is the new photo; the download the app asked for. */
    private static Intent downloadAskedByTheBabyBook(MasterActivity home) {
        home.onTabClicked(home.findViewById(R.id.menu_baby_book));
        AppHost.run(1500);
        android.widget.GridView grid = home.getLocalActivityManager().getCurrentActivity().findViewById(R.id.gridview);
        grid.setSelection(grid.getAdapter().getCount() - 1);
        AppHost.run(500);
        return SignedInBaby.startedService(DownloadPhotoService.class);
    }

    /** The app installed afresh (another phone): a new process and none of the local data of the last one. */
    private void freshInstall() {
        Application app = Application.get();
        File prefs = new File(app.getDataDir(), "shared_prefs");
        for (String file : prefs.list() == null ? new String[0] : prefs.list()) {
            app.getSharedPreferences(file.replace(".xml", ""), 0).edit().clear().commit();
        }
        app.getDatabaseManager().close();
        app.getContentDbManager().close();
        for (String db : app.databaseList()) {
            app.deleteDatabase(db);
        }
        Application.deleteDir(app.getFilesDir());
        shadowOf(app).clearStartedServices();
        shadowOf(app).clearNextStartedActivities();
        AppHost.newProcess();
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("local_server", servers.baseUrl()).commit();
        app.reloadDatabaseManagers();
    }

    @Test
    public void savedPhotoIsSyncedBackedUpAndDownloadedByASecondInstallUnlessBackupIsOff() throws Exception {
        SignedInBaby.signIn(servers);
        Babies baby = SignedInBaby.baby();
        Photos photo = SignedInBaby.saveNewPhoto("park.jpg");

        String owner = servers.accounts.account(SignedInBaby.EMAIL).userId;
        // J16: the photo entry reached the data service and the row is clean again
        List<Map<String, Object>> records = servers.papix.records(owner, baby.getDependentId());
        boolean found = false;
        for (Map<String, Object> record : records) {
            found |= "phototracker".equals(record.get("Type")) && photo.getGuid().equals(record.get("_id"));
        }
        assertTrue(servers.requests() + " " + records, found);
        photo = Photos.getPhotoWithId(Application.get().getDatabaseManager(), (int) photo.getId());
        assertEquals(0, photo.getDirty());

        // J17: the save asked for the upload service; run it as Android would
        Intent service = SignedInBaby.startedService(UploadPhotoService.class);
        assertNotNull(service);
        Robolectric.buildService(UploadPhotoService.class, service).create().startCommand(0, 1);
        AppHost.run(4000);
        photo = Photos.getPhotoWithId(Application.get().getDatabaseManager(), (int) photo.getId());
        assertEquals(servers.requests().toString(), 1, photo.getBackedUp());
        assertNotNull(servers.photos.photo(owner, baby.getDependentId(), photo.getGuid() + ".jpg"));

        // a second install signs in to the account; its Baby Book downloads the photo
        freshInstall();
        MasterActivity home = SignedInBaby.signIn(servers);
        service = downloadAskedByTheBabyBook(home);
        Photos synced = Photos.getPhotoWithGuid(Application.get().getDatabaseManager(), photo.getGuid());
        assertNotNull(servers.requests().toString(), synced);
        assertNotNull("no download was asked for", service);
        Robolectric.buildService(DownloadPhotoService.class, service).create().startCommand(0, 1);
        AppHost.run(4000);
        synced = Photos.getPhotoWithId(Application.get().getDatabaseManager(), (int) synced.getId());
        assertEquals(Application.get().get_babybook_directory() + photo.getGuid() + ".jpg", synced.getLocalUrl());
        assertTrue(new File(synced.getLocalUrl()).isFile());

        // photo backup off in Account settings: a new photo is saved but not uploaded
        InviteFlowTest.drainStarted();
        InviteFlowTest.tapSettingsRow(home, "Account");
        Activity settings = InviteFlowTest.follow(AccountSettingsActivity.class);
        settings.findViewById(R.id.accountsettings_layout_photobackup_root).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.run(2000);
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        Photos kept = SignedInBaby.saveNewPhoto("swing.jpg");
        assertNull(SignedInBaby.startedService(UploadPhotoService.class));
        assertEquals(0, Photos.getPhotoWithId(Application.get().getDatabaseManager(), (int) kept.getId()).getBackedUp());
        // nor by the upload service when something else starts it
        Robolectric.buildService(UploadPhotoService.class, new Intent(Application.get(), UploadPhotoService.class)).create().startCommand(0, 1);
        AppHost.run(3000);
        assertNull(servers.photos.photo(owner, baby.getDependentId(), kept.getGuid() + ".jpg"));

        // and a third install of the opted-out account downloads nothing
        freshInstall();
        assertNull(downloadAskedByTheBabyBook(SignedInBaby.signIn(servers)));
        assertEquals("", Photos.getPhotoWithGuid(Application.get().getDatabaseManager(), photo.getGuid()).getLocalUrl());
    }
}
