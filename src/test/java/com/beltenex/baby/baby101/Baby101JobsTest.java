/*
 * Drives the Baby 101 tab the way a signed-in user does: categories, article lists, a natively
 * drawn article fetched from the stub update service, its cross links, a web-page fallback for an
 * article the service lacks, and the search screen. Screens live inside the tabbed host's
 * LocalActivityManager, so each step taps something, waits with AppHost.run, and then reads
 * current(). click and rowText find list rows by the bracketed text of their text views. Back
 * steps go through the host's onBackPressed and check that the very same earlier screen instance
 * is in front again.
 */
package com.beltenex.baby.baby101;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.beltenex.baby.AppHost;
import com.beltenex.baby.MasterActivity;
import com.beltenex.baby.R;
import com.beltenex.baby.capture.SignedInBaby;
import com.beltenex.baby.database.objects.Babies;
import com.beltenex.baby.native_article.ArticleActivity;
import com.beltenex.stubserver.StubServers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** J13-J14: reading Baby 101 articles from the tab and searching them, as a signed-in user does. */
@RunWith(RobolectricTestRunner.class)
public class Baby101JobsTest {

    /**
     * The article document served for one id. Its review date feeds the "Reviewed on" line, and it
     * has one link of each cross-link kind: one by chronic_id, resolved through the object element
     * whose friendlyurl is /children/call-the-doctor, and one by a plain href.
     */
    private static final String FEVER = "<article><metadata_section><title>Fever in Babies</title>"
            + "<wbmd_prim_revw_dt>05/04/2021 10:00:00</wbmd_prim_revw_dt></metadata_section>"
            + "<content_section><title>Fever in Babies</title>"
            + "<section_group><section_header>What Is a Fever?</section_header>"
            + "<p>A fever is a temperature of 100.4 F or higher.</p>"
            + "<ul><li><p>Check the temperature</p></li><li><p>Offer fluids</p></li></ul>"
            + "<p>If it lasts, <a chronic_id=\"091e9c5e80001006\">call the doctor</a> or read"
            + " <a href=\"https://www.cdc.example/fever\">fever advice</a>.</p></section_group></content_section>"
            + "<object chronic_id=\"091e9c5e80001006\"><target siteid=\"8\" friendlyurl=\"/children/call-the-doctor\"/></object>"
            + "</article>";

    private StubServers servers;
    /**
     * The tab host; every screen this test reaches is looked up through it, and its back handling
     * is used for the back steps.
     */
    private MasterActivity master;

    @Before
    public void setUp() {
        servers = AppHost.startServers();
        // Each test starts signed in, with the Baby Info tab tapped and given a second to open.
        master = SignedInBaby.signIn(servers);
        master.findViewById(R.id.menu_baby_info).performClick();
        AppHost.run(1000);
    }

    @After
    public void tearDown() {
        servers.stop();
    }

    @Test
    public void aCategoryListsItsArticlesANativeOneIsFetchedAndShownAFailedOneOpensTheWebPage() {
        Activity info = current();
        assertTrue(String.valueOf(info), info instanceof BabyInfoActivity);
        String screen = AppHost.screen(info);
        assertTrue(screen, screen.contains("[Baby & Toddler Care]") && screen.contains("[Illnesses & Emergencies]")
                && screen.contains("[Just for Moms]"));

        // The article is registered before its list opens, so the fetch made when its row is
        // tapped finds it.
        servers.updates.putArticle("091e9c5e80001005", FEVER);
        Activity list = click(info, "Illnesses & Emergencies");
        assertTrue(String.valueOf(list), list instanceof BabyArticleListActivity);
        screen = AppHost.screen(list);
        assertTrue(screen, screen.contains("[Fever in Babies]") && screen.contains("[When to Call the Doctor]"));

        Activity article = click(list, "Fever in Babies");
        assertTrue(String.valueOf(article), article instanceof ArticleActivity);
        screen = AppHost.screen(article);
        assertTrue(screen, screen.contains("[Fever in Babies") && screen.contains("What Is a Fever?")
                && screen.contains("A fever is a temperature of 100.4 F or higher.")
                && screen.contains("Check the temperature") && screen.contains("Offer fluids"));
        ListView body = (ListView) article.findViewById(R.id.article_frag_listview);
        body.setSelection(body.getAdapter().getCount() - 1);  // scrolled to the end
        AppHost.run(300);
        screen = AppHost.screen(article);
        // The document's 05/04/2021 10:00:00 review date is expected on screen as May 04, 2021, in
        // the last body row.
        assertTrue(screen, screen.contains("[Reviewed on May 04, 2021]"));

        // cross links: another article on the mobile site by its id, an outside page by its address
        assertCrossLinkOpens(article, "call the doctor", "http://www.m.portal.example/children/call-the-doctor");
        assertCrossLinkOpens(article, "fever advice", "https://www.cdc.example/fever");

        // no article on the service for this one: the web page of its URL instead
        master.onBackPressed();
        AppHost.run(500);
        // == checks that back returns the same list instance rather than a newly built one.
        assertTrue(String.valueOf(current()), current() == list);
        Activity remote = click(list, "When to Call the Doctor");
        assertTrue(String.valueOf(remote), remote instanceof BabyRemoteArticleActivity);
        assertLoadsBundledFile(remote, "articles/when-to-call-the-doctor.html");
    }

    @Test
    public void aCategoryWithSubCategoriesListsThemAndASearchOpensItsArticleOrShowsNoResult() {
        Activity support = click(current(), "Baby & Toddler Care");
        assertTrue(String.valueOf(support), support instanceof BabySupportActivity);
        Activity list = click(support, "Sleeping & Napping");
        assertTrue(String.valueOf(list), list instanceof BabyArticleListActivity);
        String screen = AppHost.screen(list);
        assertTrue(screen, screen.contains("[Safe Sleep Basics]") && screen.contains("[How Much Sleep Does a Baby Need?]")
                && !screen.contains("[Diaper Rash Care]"));

        ListView rows = (ListView) list.findViewById(R.id.list);
        // Row 0 is the search header; its freshly built view is clicked directly.
        rows.getAdapter().getView(0, null, rows).performClick();  // the search header
        AppHost.run(500);
        Activity search = current();
        assertTrue(String.valueOf(search), search instanceof Baby101SearchActivity);
        EditText field = (EditText) search.findViewById(androidx.appcompat.R.id.search_src_text);
        // "feve" is a prefix of "Fever", so partial input must already match, while "Milestones: 2
        // Months" must not.
        type(field, "feve");
        screen = AppHost.screen(search);
        assertTrue(screen, screen.contains("[Fever in Babies]") && !screen.contains("[Milestones: 2 Months]"));
        Activity local = click(search, "Fever in Babies");
        assertTrue(String.valueOf(local), local instanceof BabyArticleActivity);
        assertLoadsBundledFile(local, "articles/fever-in-babies.html");

        master.onBackPressed();
        AppHost.run(500);
        assertTrue(String.valueOf(current()), current() == search);
        // The field is emptied first so that it holds exactly "zzq", which no title matches.
        field.setText("");
        type(field, "zzq");
        screen = AppHost.screen(search);
        assertTrue(screen, screen.contains("[No results]") && !screen.contains("[Fever in Babies]"));
    }

    /**
     * Scrolls the body to row 1 and scans only the rows laid out then, so the link must be among
     * those visible rows. It fires the link's ClickableSpan, checks the remote screen's URL and
     * swallow-event extras, then goes back and expects the article in front again. It throws with
     * the screen dump if no visible row holds the text.
     */
    private void assertCrossLinkOpens(Activity article, String text, String url) {
        ListView body = (ListView) article.findViewById(R.id.article_frag_listview);
        body.setSelection(1);
        AppHost.run(300);
        for (int i = 0; i < body.getChildCount(); i++) {
            TextView view = (TextView) body.getChildAt(i).findViewById(R.id.native_article_text);
            // Rows without a native_article_text view, or whose text is plain rather than Spanned,
            // give null here and then at = -1, so they are skipped.
            Spanned shown = view == null || !(view.getText() instanceof Spanned) ? null : (Spanned) view.getText();
            int at = shown == null ? -1 : shown.toString().indexOf(text);
            if (at >= 0) {
                // The span covering the link's first character, [at, at + 1), is the link's own;
                // [0] expects at least one such span.
                shown.getSpans(at, at + 1, ClickableSpan.class)[0].onClick(view);
                AppHost.run(1000);
                Activity remote = current();
                assertTrue(String.valueOf(remote), remote instanceof BabyRemoteArticleActivity);
                assertEquals(url, remote.getIntent().getStringExtra("com.beltenex.baby.EXTRA_BABY_REMOTE_URL"));
                assertTrue(remote.getIntent().getBooleanExtra("com.beltenex.baby.EXTRA_SWALLOW_EVENT", false));
                master.onBackPressed();
                AppHost.run(500);
                assertTrue(String.valueOf(current()), current() == article);
                return;
            }
        }
        throw new AssertionError("no link " + text + " in " + AppHost.screen(article));
    }

    /**
     * Each character is appended, with a 300 ms run after it so that each keystroke's update is
     * processed; "feve" therefore takes four steps and 1200 ms.
     */
    private static void type(EditText field, String text) {
        for (char c : text.toCharArray()) {
            field.append(String.valueOf(c));
            AppHost.run(300);
        }
    }

    private static void assertLoadsBundledFile(Activity screen, String url) {
        String loaded = shadowOf((WebView) screen.findViewById(R.id.webView)).getLastLoadedUrl();
        // The URL must be a file URL ending in the bundled path.
        assertTrue(loaded, loaded.startsWith("file:///") && loaded.endsWith(url));
        assertTrue(loaded, new File(loaded.substring("file://".length()).replace("//", "/")).isFile());
    }

    /**
     * The screen in front inside the tab host, not the host activity itself.
     */
    private Activity current() {
        return master.getLocalActivityManager().getCurrentActivity();
    }

    /** Taps the list row showing the text; returns the screen then in front. */
    private Activity click(Activity screen, String text) {
        // Rows are built afresh from the adapter at each position. The first row whose text
        // contains the bracketed label is clicked with its adapter id, followed by a 1500 ms wait;
        // if no row matches, it throws with the screen dump.
        ListView list = (ListView) screen.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            if (rowText(row).contains("[" + text + "]")) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                AppHost.run(1500);
                return current();
            }
        }
        throw new AssertionError("no row " + text + " in " + AppHost.screen(screen));
    }

    /**
     * Recursive: a TextView, including subclasses such as buttons, adds "[its text]", a ViewGroup
     * adds its children's text in order, and any other view adds nothing. For example, a row
     * holding "Fever in Babies" and "3 min" gives "[Fever in Babies][3 min]", which contains
     * "[Fever in Babies]".
     */
    private static String rowText(android.view.View row) {
        StringBuilder out = new StringBuilder();
        if (row instanceof android.widget.TextView) {
            out.append('[').append(((android.widget.TextView) row).getText()).append(']');
        } else if (row instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) row;
            for (int i = 0; i < group.getChildCount(); i++) {
                out.append(rowText(group.getChildAt(i)));
            }
        }
        return out.toString();
    }
}
