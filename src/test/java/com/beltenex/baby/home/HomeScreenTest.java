/*
 * Signs in an account whose baby was born nine days ago and checks the home header and the week's
 * content cards inside MasterActivity. The test steps between weeks with the header arrows, checks
 * that a milestone card's picture loads, and opens an article by clicking a card. stepTo taps an
 * arrow until the header shows the wanted week, and text reads a TextView's string. The screen
 * dump from AppHost.screen is searched for bracketed texts.
 */
package com.beltenex.baby.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.beltenex.baby.AppHost;
import com.beltenex.baby.MasterActivity;
import com.beltenex.baby.R;
import com.beltenex.baby.babyProfile.ProfileSteps;
import com.beltenex.baby.database.objects.Feed;
import com.beltenex.stubserver.StubServers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J21-J22: the home header and the week's content cards, stepping weeks and opening a card. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    private StubServers servers;

    @Before
    public void setUp() {
        servers = ProfileSteps.servers();
    }


    @Test
    public void headerAndWeekCardsFollowTheBabysAgeAndACardOpensItsArticle() {
        // Nine days old is one full week, hence "1 week old" in the header and the Week 1 cards.
        MasterActivity master = ProfileSteps.signedInWith(servers, "home@example.com",
                ProfileSteps.baby("Ada", ProfileSteps.daysFromToday(-9), "FEMALE"));
        assertEquals("Ada", text(master, R.id.baby_main_name));
        assertEquals("1 week old", text(master, R.id.baby_main_age));
        // The home screen runs inside MasterActivity's LocalActivityManager, so it is reached
        // through the current activity there.
        Activity home = master.getLocalActivityManager().getCurrentActivity();
        assertTrue(String.valueOf(home), home instanceof HomeActivity);
        String screen = AppHost.screen(home);
        assertTrue(screen, screen.contains("[Week 1]") && screen.contains("[Safe Sleep Basics]")
                && screen.contains("[Feed your baby whenever they show hunger cues.]"));

        // One tap on the next arrow moves to Week 2, whose cards replace Week 1's.
        home.findViewById(R.id.home_header_view_next_root).performClick();
        AppHost.run(300);
        screen = AppHost.screen(home);
        assertTrue(screen, screen.contains("[Week 2]") && screen.contains("[Your Baby's First Checkup]")
                && !screen.contains("[Safe Sleep Basics]"));
        // week 8: the First Smile milestone card shows its picture
        stepTo(home, R.id.home_header_view_next_root, "Week 8");
        ListView cards = (ListView) home.findViewById(R.id.lstVerticalFeed);
        ImageView smile = null;
        // Only the child views on screen are checked. Adding the first visible position maps each
        // child index to its adapter item.
        for (int i = 0; i < cards.getChildCount(); i++) {
            Object item = cards.getItemAtPosition(cards.getFirstVisiblePosition() + i);
            if (item instanceof Feed && "First Smile".equals(((Feed) item).getTitle())) {
                smile = (ImageView) cards.getChildAt(i).findViewById(R.id.imgWeeklyMilestone);
            }
        }
        assertNotNull(AppHost.screen(home), smile);
        // Waits for the picture to load before checking that the image view has a drawable.
        AppHost.run(1000);
        assertNotNull(smile.getDrawable());
        stepTo(home, R.id.home_header_view_prev_root, "Week 1");

        // Walks the adapter rather than the visible children. getView builds a row view for the
        // click, so the card need not be on screen.
        for (int i = 0; i < cards.getAdapter().getCount(); i++) {
            Object item = cards.getAdapter().getItem(i);
            if (item instanceof Feed && "Safe Sleep Basics".equals(((Feed) item).getTitle())) {
                cards.performItemClick(cards.getAdapter().getView(i, null, cards), i, i);
            }
        }
        AppHost.run(1500);
        // The article replaces the home screen as the manager's current activity, and its intent
        // carries the card's title.
        Activity article = master.getLocalActivityManager().getCurrentActivity();
        assertTrue(String.valueOf(article), article != home);
        assertEquals("Safe Sleep Basics", article.getIntent().getStringExtra("com.beltenex.baby.EXTRA_BABY_101_TITLE"));
    }

    /** Taps the header arrow until the header shows that week. */
    private static void stepTo(Activity home, int arrow, String week) {
        // At most 10 taps, stopping as soon as the header shows the week. The assertion after the
        // loop fails if it never got there.
        for (int i = 0; i < 10 && !week.equals(text(home, R.id.home_header_view_text)); i++) {
            home.findViewById(arrow).performClick();
            AppHost.run(300);
        }
        assertEquals(week, text(home, R.id.home_header_view_text));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
