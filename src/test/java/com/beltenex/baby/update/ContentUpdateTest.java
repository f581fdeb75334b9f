/*
 * Drives the app's start-up update check against StubServers, whose update host is loaded per test
 * with a content zip, a legal zip or an app-update entry. The app is launched through AppHost,
 * usually twice, because the first start only unpacks the bundled content and a later start runs
 * the check. Each test then reads the stored settings, the content database, the recorded request
 * lines, the latest dialog or the next started activity. The servers are started fresh before each
 * test and stopped after it. versionRules calls UpdateProcessUtil directly, without launching the
 * app.
 */
package com.beltenex.baby.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import androidx.test.platform.app.InstrumentationRegistry;

import com.beltenex.baby.AppHost;
import com.beltenex.baby.Application;
import com.beltenex.baby.MandatoryLegalWebViewActivity;
import com.beltenex.baby.MasterActivity;
import com.beltenex.baby.babyProfile.ProfileSteps;
import com.beltenex.baby.database.managers.LibraryDataManager;
import com.beltenex.baby.utils.Settings;
import com.beltenex.stubserver.StubServers;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

/** Start-up update check against the stand-in update host (ver.txt, content and legal zips). */
@RunWith(RobolectricTestRunner.class)
public class ContentUpdateTest {

    /**
     * The stub hosts for one test; requests() returns the request lines they received, such as
     * "GET /path", which the tests count and search.
     */
    private StubServers servers;

    @Before
    public void setUp() {
        servers = AppHost.startServers();
    }

    @After
    public void tearDown() {
        servers.stop();
    }

    /**
     * The app's settings store, where contentVersion, legalVersion and preference_session_count
     * are kept as strings.
     */
    private static Settings settings() {
        return Settings.singleton(RuntimeEnvironment.getApplication());
    }

    /** First start unpacks the bundled content; the second start (content present) checks for updates. */
    private static Activity startTwice() {
        // The first launch only unpacks the bundled content; the update check runs on the second
        // launch, and that activity is returned.
        AppHost.launch();
        AppHost.run(2500);
        Activity second = AppHost.launch();
        AppHost.run(4000);
        return second;
    }

    /** A zip locked with the password the app passes, holding the given files (name, file). */
    private static byte[] zip(File dir, File... files) throws Exception {
        // nanoTime keeps the names apart when one directory gets more than one zip.
        File out = new File(dir, "pkg-" + System.nanoTime() + ".zip");
        ZipParameters params = new ZipParameters();
        params.setEncryptFiles(true);
        params.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
        // The files go into the archive encrypted with standard ZIP encryption under the password
        // the app opens them with; the archive is then read back as bytes for the stub host to
        // serve.
        new ZipFile(out, "ZIP_PASSWORD_PLACEHOLDER".toCharArray()).addFiles(java.util.Arrays.asList(files), params);
        return Files.readAllBytes(out.toPath());
    }

    /** The server's content: the bundled database (unpacked by a first start) with one more article, zipped. */
    private static byte[] contentWithTummyTime() throws Exception {
        // general.db exists in the app directory only after a first start has unpacked it, and
        // copying it leaves the app's own file untouched.
        File work = Files.createTempDirectory("content").toFile();
        File db = new File(work, "general.db");
        Files.copy(new File(Application.get().getApp_Directory(), "general.db").toPath(), db.toPath());
        SQLiteDatabase sql = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // The bundled database has no Tummy Time article, so finding this row after an update
        // proves the served database replaced the bundled one.
        sql.execSQL("INSERT INTO library (category, subcategory, url, title, dctmid, section, subsection, metricsid, xpg, keywords)"
                + " VALUES ('Milestones', '', 'articles/tummy-time.html', 'Tummy Time', '091e9c5e8000100c', '3', '0', '1012', '', 'tummy')");
        sql.close();
        return zip(work, db);
    }

    @Test
    public void newerContentVersionReplacesTheContentDatabase() throws Exception {
        AppHost.launch();
        AppHost.run(2500);
        // Version 9 is offered only after the first start, so it is picked up by the second
        // start's check.
        servers.updates.setContent("9", contentWithTummyTime());

        AppHost.launch();
        AppHost.run(5000);

        assertEquals("9", settings().getSetting("contentVersion", ""));
        assertNotNull(LibraryDataManager.findOneByTitle(Application.get().getContentDbManager(), "Tummy Time"));
        assertTrue(servers.requests().toString(), servers.requests().contains("GET /baby-app-updates/android/content-9.zip"));

        // a later start in a new process: Android creates the application again (its onCreate opens the
        // content database; the host keeps one Application object); version 9 stays, no second download
        AppHost.newProcess();
        Application.get().onCreate();
        AppHost.launch();
        AppHost.run(5000);
        assertEquals("9", settings().getSetting("contentVersion", ""));
        // Across both later starts, content-9.zip was requested exactly once.
        assertEquals(servers.requests().toString(), 1,
                Collections.frequency(servers.requests(), "GET /baby-app-updates/android/content-9.zip"));
    }

    @Test
    public void decimalContentVersionIsDownloadedAndStored() throws Exception {
        AppHost.launch();
        AppHost.run(2500);
        // A decimal version is served so the test can check how the version is stored and how it
        // is read back.
        servers.updates.setContent("9.5", contentWithTummyTime());

        AppHost.launch();
        AppHost.run(5000);

        // The download URL and the stored setting keep "9.5" as given, while getContentVersion
        // returns only its whole part, 9.
        assertTrue(servers.requests().toString(), servers.requests().contains("GET /baby-app-updates/android/content-9.5.zip"));
        assertEquals("9.5", settings().getSetting("contentVersion", ""));
        assertEquals(9, Application.get().getContentVersion());
        assertNotNull(LibraryDataManager.findOneByTitle(Application.get().getContentDbManager(), "Tummy Time"));
    }

    @Test
    public void mandatoryLegalUpdateOpensTheAgreementAndAgreeStoresTheVersion() throws Exception {
        // Legal version 17 (type 5) is offered against the bundled 16, in a zip that holds the
        // legalcombined.html the app unpacks.
        File work = Files.createTempDirectory("legal").toFile();
        File html = new File(work, "legalcombined.html");
        Files.write(html.toPath(), "<html><body>New terms</body></html>".getBytes("UTF-8"));
        servers.updates.setLegal("17", "5", zip(work, html));

        startTwice();

        // message 9 → dialog 2006 → the mandatory legal screen; nothing is stored before "Agree"
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(MandatoryLegalWebViewActivity.class.getName(), next.getComponent().getClassName());
        // The new HTML is already unpacked while legalVersion is still 16, so leaving the screen
        // without agreeing keeps the old version.
        assertEquals("16", settings().getSetting("legalVersion", ""));
        assertTrue(new String(Files.readAllBytes(new File(Application.get().getApp_Directory(), "legalcombined.html").toPath()),
                "UTF-8").contains("New terms"));

        // Only the Agree click stores 17, and it also finishes the legal screen.
        MandatoryLegalWebViewActivity legal = (MandatoryLegalWebViewActivity) AppHost.start(next);
        legal.onAgreeClick(null);
        assertEquals("17", settings().getSetting("legalVersion", ""));
        assertTrue(legal.isFinishing());
    }

    @Test
    public void minAppVersionAboveTheAppShowsTheMandatoryUpdate() {
        // The minimum app version is set far above the app's own version, so the check must show
        // the mandatory dialog with the mandatory text.
        servers.updates.setAppUpdate("999.0", "A new version is available.", "Please update to continue.", "999.0");

        startTwice();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals("Mandatory Update", shadowOf(dialog).getTitle().toString());
        assertEquals("Please update to continue.", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void updateServerDownKeepsBundledContentAndStillPromptsToRate() {
        AppHost.launch();
        AppHost.run(2500);
        // With the update host down, the second start's check fails. A session count of 5 makes
        // the rating prompt due on this start.
        servers.stop();
        settings().saveSetting("preference_session_count", "5");

        AppHost.launch();
        AppHost.run(8000);

        // The bundled content version 8, legal version 16 and bundled article all remain after the
        // failed check.
        assertEquals("8", settings().getSetting("contentVersion", ""));
        assertEquals("16", settings().getSetting("legalVersion", ""));
        assertNotNull(LibraryDataManager.findOneByTitle(Application.get().getContentDbManager(), "Safe Sleep Basics"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(RuntimeEnvironment.getApplication().getString(com.beltenex.baby.R.string.rate_title),
                shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void aSignedInUsersFifthSessionPromptsToRateOnHome() {
        MasterActivity home = ProfileSteps.signedInWith(servers, "rate@example.com",
                ProfileSteps.baby("Ada", ProfileSteps.daysFromToday(-30), "FEMALE"));
        // each time the user leaves the app and starts it again is a session; the fifth asks for a rating
        for (int i = 0; i < 5 && Integer.parseInt(settings().getSetting("preference_session_count", "0")) < 5; i++) {
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
            InstrumentationRegistry.getInstrumentation().callActivityOnStop(home);
            AppHost.launch();
            home = (MasterActivity) AppHost.followNextStart();
            AppHost.run(1000);
        }

        assertEquals("5", settings().getSetting("preference_session_count", ""));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(RuntimeEnvironment.getApplication().getString(com.beltenex.baby.R.string.rate_title),
                shadowOf(dialog).getTitle().toString());
        // The prompt must belong to the latest home activity, not to one from an earlier session.
        assertSame(home, dialog.getOwnerActivity());
    }

    @Test
    public void versionRules() {
        com.beltenex.core.UpdateProcessUtil util = new com.beltenex.core.UpdateProcessUtil(RuntimeEnvironment.getApplication());
        // Returns true only when the second version is newer. Parts are compared as numbers, so
        // 2.10 is newer than 2.9, and equal versions give false.
        assertTrue(util.updateVersion("2.3.1", "2.4"));
        assertTrue(util.updateVersion("2.4", "2.4.1"));
        assertTrue(util.updateVersion("2.9", "2.10"));
        assertTrue(!util.updateVersion("2.4.1", "2.4"));
        assertTrue(!util.updateVersion("2.4", "2.4"));
        // the app is 1.0: a newer optional version without a minimum is optional; min wins over it
        assertEquals("optional_app_update", util.checkForAppUpgrade("1.1", "1.0", RuntimeEnvironment.getApplication()));
        // A minimum of 2.0 is above the 1.0 app, so the answer is mandatory even though 3.0 alone
        // would be optional.
        assertEquals("mandatory_app_update", util.checkForAppUpgrade("3.0", "2.0", RuntimeEnvironment.getApplication()));
        // The same version and no minimum give null: nothing to offer.
        assertNull(util.checkForAppUpgrade("1.0", null, RuntimeEnvironment.getApplication()));
    }
}
