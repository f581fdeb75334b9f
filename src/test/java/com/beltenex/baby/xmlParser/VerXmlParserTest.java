/*
 * Parses a complete ver.txt sample with VerXmlParser as a SAX handler and checks that each
 * section's values land in their own UpdateData fields.
 */
package com.beltenex.baby.xmlParser;

import static org.junit.Assert.assertEquals;

import com.beltenex.baby.update.UpdateData;

import org.junit.Test;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.SAXParserFactory;

/**
 * Plain JUnit: the parser needs only the JDK's SAX support, so no Robolectric runner is used.
 */
public class VerXmlParserTest {

    /** ver.txt as the update service serves it, parsed the way MasterUpdater parses it. */
    @Test
    public void readsEachSectionIntoItsOwnFields() throws Exception {
        // Content and local_notification both carry ver and url elements, so the checks show the
        // parser keys values by section and does not let a later section overwrite an earlier one.
        String ver = "<verinfo>"
                + "<content><ver>9</ver><url>http://127.0.0.1/content.zip</url></content>"
                + "<legal><ver>17</ver><type>5</type></legal>"
                + "<update><ver>2.1</ver><minAppVersion>1.5</minAppVersion>"
                + "<updateText>New things</updateText><mandatoryUpdateText>Must update</mandatoryUpdateText></update>"
                + "<local_notification><ver>3</ver><url>http://127.0.0.1/notif.zip</url></local_notification>"
                + "</verinfo>";
        VerXmlParser parser = new VerXmlParser();
        SAXParserFactory spf = SAXParserFactory.newInstance();
        // Namespace-aware SAX, with the parser object itself acting as the handler that fills
        // UpdateData.
        spf.setNamespaceAware(true);
        spf.newSAXParser().parse(new ByteArrayInputStream(ver.getBytes()), parser);

        UpdateData data = parser.getUpdateData();
        assertEquals("9", data.getContentVersion());
        assertEquals("http://127.0.0.1/content.zip", data.getContentUrl());
        assertEquals("17", data.getLegalVersion());
        assertEquals("5", data.getLegalType());
        assertEquals("2.1", data.getUpdateVersion());
        assertEquals("1.5", data.getMinAppVersion());
        assertEquals("Must update", data.getMandatoryUpdateText());
        assertEquals("3", data.getNotificationVersion());
        assertEquals("http://127.0.0.1/notif.zip", data.getNotificationUrl());
    }
}
