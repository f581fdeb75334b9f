/*
 * Checks three Baby 101 pieces directly, without walking through the tab screens: search ranking
 * over the content database's library table, how ContentTypeResolver chooses a type from a
 * Content's category and URL, and the login screen's tour video handed to the player. The search
 * and video tests launch the app first, so the bundled content and the login screen are present;
 * the type test only builds a Content by hand.
 */
package com.beltenex.baby.baby101;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.beltenex.baby.AppHost;
import com.beltenex.baby.registration.LoginActivity;
import com.beltenex.baby.settings.VideoPlayerActivity;
import com.beltenex.stubserver.StubServers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/** Baby 101: categories, article lists, native and remote articles, search; the tour video. */
@RunWith(RobolectricTestRunner.class)
public class Baby101Test {

    private static final String SAFE_SLEEP = "<article><metadata_section><title>Safe Sleep Basics</title>"
            + "<wbmd_prim_revw_dt>05/04/2021 10:00:00</wbmd_prim_revw_dt></metadata_section>"
            + "<content_section><title>Safe Sleep Basics</title><p>Place your baby on the back.</p>"
            + "<ul><li><p>Firm mattress</p></li><li><p>No pillows</p></li></ul></content_section></article>";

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
    public void searchRanksTitlePrefixThenTitleThenKeywordsAndNoMatchIsEmpty() {
        AppHost.launch();
        AppHost.run(2500);
        android.database.sqlite.SQLiteDatabase db = com.beltenex.baby.Application.get().getContentDbManager().getWritableDatabase();
        // The four rows are a title-prefix match, a keyword-only match, one in the Summary
        // category, and one reusing the bundled safe-sleep URL under a new title. They sit
        // alongside the bundled rows.
        db.execSQL("INSERT INTO library (category, subcategory, url, title, dctmid, section, subsection, metricsid, keywords)"
                + " VALUES ('Baby & Toddler Care', '', 'articles/sleep-training.html', 'Sleep Training', 'x1', '1', '0', '2001', ''),"
                + " ('Baby & Toddler Care', '', 'articles/crib-safety.html', 'Crib Safety', 'x2', '1', '0', '2002', 'sleep,crib'),"
                + " ('Summary', '', 'articles/sleep-summary.html', 'Sleep Summary', 'x3', '1', '0', '2003', ''),"
                + " ('Baby & Toddler Care', '', 'articles/safe-sleep-basics.html', 'Safe Sleep Again', 'x4', '1', '0', '2004', '')");

        StringBuilder order = new StringBuilder();
        for (com.beltenex.baby.database.objects.Content c : com.beltenex.baby.search.SupportSearch.searchDisplayController("SLEEP")) {
            order.append(c.getTitle()).append('|');
        }
        // prefix, then title (alphabetical; of two rows with one URL the first by title stays), then keywords;
        // Summary rows are skipped
        assertEquals("Sleep Training|How Much Sleep Does a Baby Need?|Safe Sleep Again|Crib Safety|", order.toString());
        assertEquals(0, com.beltenex.baby.search.SupportSearch.searchDisplayController("zzzz").size());
    }

    @Test
    public void contentTypeFollowsTipsVideoSlideshowQuizNonNativeThenArticle() {
        com.beltenex.baby.database.objects.Content c = new com.beltenex.baby.database.objects.Content();
        c.setCategory("Parenting Tips");
        c.setUrl("https://x.example/video/slideshow");
        // The same URL gives TIPS under "Parenting Tips" but VIDEO under "Milestones", so the tips
        // category outranks the URL. Below, ".../slideshow-quiz" yields SLIDESHOW despite
        // containing "quiz", a remote URL matching none of these yields NONNATIVE, and a relative
        // path yields ARTICLE.
        assertEquals(ContentTypeResolver.ContentType.TIPS, ContentTypeResolver.getContentType(c));
        c.setCategory("Milestones");
        assertEquals(ContentTypeResolver.ContentType.VIDEO, ContentTypeResolver.getContentType(c));
        c.setUrl("https://x.example/ss/slideshow-quiz");
        assertEquals(ContentTypeResolver.ContentType.SLIDESHOW, ContentTypeResolver.getContentType(c));
        c.setUrl("https://x.example/ss/quiz");
        assertEquals(ContentTypeResolver.ContentType.QUIZ, ContentTypeResolver.getContentType(c));
        c.setUrl("https://x.example/ss/page");
        assertEquals(ContentTypeResolver.ContentType.NONNATIVE, ContentTypeResolver.getContentType(c));
        c.setUrl("articles/fever.html");
        assertEquals(ContentTypeResolver.ContentType.ARTICLE, ContentTypeResolver.getContentType(c));
    }

    @Test
    public void tourVideoOpensThePlayerWithItsUrl() {
        LoginActivity login = (LoginActivity) AppHost.launch();
        AppHost.run(2500);
        // The handler is called directly with a null view. The intent it starts is taken from the
        // shadow application without running it, and AppHost.start launches that intent
        // separately.
        login.onVideoClicked(null);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), next.getComponent().getClassName());
        // Only the end of the video URL is checked, not its host.
        assertTrue(next.getStringExtra("videourl").endsWith("/baby-app-low.mp4"));
        Activity player = AppHost.start(next);
        assertTrue(player instanceof VideoPlayerActivity);
    }
}
