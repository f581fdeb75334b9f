/*
 * Launches the app as a new user against stub servers and checks where that user lands: the login
 * form, a general.db file in the app directory, a bundled library entry found by its URL, and no
 * recorded server request containing one fixed address. setUp and tearDown start and stop the
 * servers around each test.
 */
package com.beltenex.baby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.beltenex.baby.database.managers.LibraryDataManager;
import com.beltenex.baby.registration.LoginActivity;
import com.beltenex.stubserver.StubServers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The program's start; run alone (see README) it prints what the screen shows. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private StubServers servers;

    @Before
    public void setUp() {
        servers = AppHost.startServers();
    }

    @After
    public void tearDown() {
        servers.stop();
    }

    @Test
    public void newUserGetsTheBundledContentAndTheLoginForm() {
        Activity top = AppHost.launch();
        AppHost.run(3000);
        String screen = AppHost.screen(top);
        System.out.println("SCREEN " + screen);

        assertTrue(top instanceof LoginActivity);
        // Labels appear in brackets in the screen dump; "[Password" leaves the bracket open so
        // that any longer label starting with that word still matches.
        assertTrue(screen, screen.contains("[Sign In]") && screen.contains("[Password"));
        assertTrue(new File(Application.get().getApp_Directory(), "general.db").exists());
        assertEquals("Safe Sleep Basics", LibraryDataManager.findOneByUrl(
                Application.get().getContentDbManager(), "articles/safe-sleep-basics.html").getTitle());
        // Every request the stub servers recorded is checked, and the request text itself is the
        // failure message.
        for (String request : servers.requests()) {
            assertTrue(request, !request.contains("203.0.113.10"));
        }
    }
}
