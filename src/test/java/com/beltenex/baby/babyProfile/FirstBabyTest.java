/*
 * Drives a first-time sign-in through the add-baby form and checks what the form stores and shows.
 * setUp takes the shared servers from ProfileSteps before the test. The test signs in and expects
 * the add/edit profile form. It submits the form once with a birth date but no name, then fills
 * every field and submits again. It reads the saved Babies row back, compares each field with the
 * choices made, and follows to MasterActivity, whose header must show the new name.
 */
package com.beltenex.baby.babyProfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.TextView;

import com.beltenex.baby.AppHost;
import com.beltenex.baby.Application;
import com.beltenex.baby.MasterActivity;
import com.beltenex.baby.R;
import com.beltenex.baby.database.managers.BabyDataManager;
import com.beltenex.baby.database.objects.Babies;
import com.beltenex.stubserver.StubServers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** J15 from the start: a new user signs in and adds the first baby. */
@RunWith(RobolectricTestRunner.class)
public class FirstBabyTest {

    /**
     * Assigned in setUp before each test; ProfileSteps.servers keeps one instance for the whole
     * JVM, so this is the same object every time.
     */
    private StubServers servers;

    @Before
    public void setUp() {
        servers = ProfileSteps.servers();
    }


    @Test
    public void signInThenFirstBabyIsSavedAndHomeShowsIt() {
        Activity profile = ProfileSteps.signIn(servers, "mom@example.com", "secret1");
        // AppHost.screen(profile) is the assertion message, so a failure reports what the screen
        // shows instead of a bare false.
        assertTrue(AppHost.screen(profile), profile instanceof AddOrEditBabyProfileActivity);

        // a birth date but no name: the code's message, nothing saved
        ProfileSteps.pickDate(profile, ProfileSteps.daysFromToday(-20));
        // Done is tapped with the name field still empty: validation must stop the save, which the
        // next lines check through the dialog text and the row count.
        profile.findViewById(R.id.add_baby_done_button).performClick();
        AlertDialog required = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please enter name.", org.robolectric.Shadows.shadowOf(required).getMessage().toString());
        required.dismiss();
        // The Babies table is still empty, so nothing was written before the name check failed.
        assertEquals(0, Babies.findAllBabiesAsList(Application.get().getDatabaseManager(), null, null).size());

        ProfileSteps.fill(profile, "Lily", ProfileSteps.daysFromToday(-20), true, 0, 1);
        profile.findViewById(R.id.add_baby_done_button).performClick();
        AppHost.run(2500);

        List<Babies> babies = Babies.findAllBabiesAsList(Application.get().getDatabaseManager(), null, null);
        assertEquals(1, babies.size());
        Babies lily = babies.get(0);
        assertEquals("Lily", lily.getScreenName());
        assertEquals("FEMALE", lily.getGender());
        assertEquals(profile.getResources().getStringArray(R.array.relationships)[0], lily.getRelationship());
        assertEquals(profile.getResources().getStringArray(R.array.colors)[1], lily.getColor());
        assertEquals("mom@example.com", lily.getUsername());
        // Ids are compared because getCurrentBaby returns its own object, not the instance read
        // from the list.
        assertEquals(lily.getId(), BabyDataManager.getCurrentBaby(profile).getId());
        // the dependent the profile server made is linked to it
        assertNotNull(lily.getDependentId());

        // follow starts the activity the app asked for after the save.
        Activity home = ProfileSteps.follow();
        assertTrue(home instanceof MasterActivity);
        AppHost.run(1500);
        assertEquals("Lily", ((TextView) home.findViewById(R.id.baby_main_name)).getText().toString());
    }
}
