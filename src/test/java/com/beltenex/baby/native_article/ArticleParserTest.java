/*
 * Checks that an article's XML, parsed the way the article screen does it, yields its title first
 * and each paragraph and list-item text exactly once.
 */
package com.beltenex.baby.native_article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ArticleParserTest {

    /**
     * The list items wrap paragraphs, so a text inside a list item could be emitted both as a
     * paragraph and as an item; the second test checks it is not.
     */
    private static final String ARTICLE = "<article>"
            + "<metadata_section><title>Sleep basics</title>"
            + "<wbmd_prim_revw_dt>05/04/2021 10:00:00</wbmd_prim_revw_dt></metadata_section>"
            + "<content_section><title>Sleep basics</title>"
            + "<p>Babies sleep a lot.</p>"
            + "<ul><li><p>Back to sleep</p></li><li><p>Firm mattress</p></li></ul>"
            + "</content_section></article>";

    /** ARTICLE as ArticleActivity gets it: DownloadParseXmlWithSax feeding ArticleParser. */
    private static ArrayList<Object> parse() {
        ArticleParser parser = new ArticleParser(RuntimeEnvironment.getApplication());
        DownloadParseXmlWithSax task = new DownloadParseXmlWithSax(parser, null);
        // The XML is fed straight in, and doInBackground runs the task body on the test thread, so
        // the output is ready when it returns.
        task.useRawNetWorkData(ARTICLE);
        assertTrue(task.doInBackground("unused"));
        return parser.getOutput();
    }

    /**
     * Joins the outputs' toString values with '|' into one string for searching.
     */
    private static String joined(ArrayList<Object> output) {
        StringBuilder text = new StringBuilder();
        for (Object o : output) {
            text.append(o).append('|');
        }
        return text.toString();
    }

    /** An article as ArticleActivity gets it: DownloadParseXmlWithSax feeding ArticleParser. */
    @Test
    public void parsesTitleParagraphsAndLists() {
        ArrayList<Object> output = parse();
        String all = joined(output);
        assertEquals("Sleep basics", output.get(0).toString().trim());
        assertTrue(all, all.contains("Babies sleep a lot."));
        assertTrue(all, all.contains("Back to sleep"));
        assertTrue(all, all.contains("Firm mattress"));
    }

    @Test
    public void eachTextAppearsOnceAfterParagraphsAndListItems() {
        String all = joined(parse());
        for (String expected : new String[] {"Babies sleep a lot.", "Back to sleep", "Firm mattress"}) {
            int first = all.indexOf(expected);
            // indexOf equal to lastIndexOf means exactly one occurrence, so "Back to sleep" found
            // at two places fails.
            assertTrue(all, first >= 0 && first == all.lastIndexOf(expected));
        }
    }
}
