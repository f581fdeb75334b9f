// Stand-in for the update host (version_url ver.txt, legal_update_url legal-%d.zip, and the content and
// local-notification zips whose URLs ver.txt names) and for the article repository
// (RepositoryService.asmx/GetAssetXml?chronicleID=). ver.txt is the <verinfo> XML VerXmlParser reads,
// built from what was registered here; zips and article XML are the bytes the caller registered.
package com.beltenex.stubserver;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class UpdateService implements StubServers.Service {

    private static final Pattern VER = Pattern.compile("/baby-app-updates/android/ver\\.txt|/baby/ver\\.txt");
    private static final Pattern ZIP = Pattern.compile("/baby-app-updates/android/((?:content|local_notification)-[^/]+\\.zip)");
    private static final Pattern LEGAL = Pattern.compile("(?:/mobile-app-updates|/baby/android)/legal-([^/]+)\\.zip");
    private static final Pattern ARTICLE = Pattern.compile("/api/repository/RepositoryService\\.asmx/GetAssetXml");

    private String contentVersion = "0", legalVersion = "0", legalType = "1", notificationVersion = "0";
    private String updateVersion, updateText, mandatoryUpdateText, minAppVersion;
    private final Map<String, byte[]> zips = new HashMap<>();
    private final Map<String, byte[]> legalZips = new HashMap<>();
    private final Map<String, String> articles = new HashMap<>();

    /** Publishes a content zip; ver.txt then names this version and its URL. */
    public synchronized void setContent(String version, byte[] zip) {
        contentVersion = version;
        zips.put("content-" + version + ".zip", zip);
    }

    /** Publishes a legal zip (served at legal-<version>.zip); type 1-4 shows a notice, 5 forces acceptance. */
    public synchronized void setLegal(String version, String type, byte[] zip) {
        legalVersion = version;
        legalType = type;
        legalZips.put(version, zip);
    }

    public synchronized void setNotifications(String version, byte[] zip) {
        notificationVersion = version;
        zips.put("local_notification-" + version + ".zip", zip);
    }

    /** Announces an app release; minAppVersion (may be null) makes older apps update. */
    public synchronized void setAppUpdate(String version, String text, String mandatoryText, String minAppVersion) {
        this.updateVersion = version;
        this.updateText = text;
        this.mandatoryUpdateText = mandatoryText;
        this.minAppVersion = minAppVersion;
    }

    /** Registers the XML GetAssetXml returns for the chronicle id. */
    public synchronized void putArticle(String chronicleId, String xml) {
        articles.put(chronicleId, xml);
    }

    @Override
    public synchronized boolean handle(StubRequest r) throws IOException {
        if (r.is("GET", VER)) {
            r.text(200, "text/plain; charset=utf-8", verTxt(r.base()));
        } else if (r.is("GET", ZIP)) {
            zip(r, zips.get(r.group(1)));
        } else if (r.is("GET", LEGAL)) {
            zip(r, legalZips.get(r.group(1)));
        } else if (r.is("GET", ARTICLE)) {
            String xml = articles.get(r.query.get("chronicleID"));
            if (xml == null) r.text(404, "text/plain", "no asset " + r.query.get("chronicleID"));
            else r.text(200, "text/xml; charset=utf-8", xml);
        } else {
            return false;
        }
        return true;
    }

    private static void zip(StubRequest r, byte[] bytes) throws IOException {
        if (bytes == null) r.text(404, "text/plain", "not published");
        else r.send(200, "application/zip", bytes);
    }

    private String verTxt(String base) {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<verinfo>\n");
        b.append("<content><ver>").append(contentVersion).append("</ver>");
        if (zips.containsKey("content-" + contentVersion + ".zip")) {
            b.append("<url>").append(base).append("/baby-app-updates/android/content-").append(contentVersion).append(".zip</url>");
        }
        b.append("</content>\n<legal><ver>").append(legalVersion).append("</ver><type>").append(legalType).append("</type></legal>\n");
        if (updateVersion != null) {
            b.append("<update><ver>").append(updateVersion).append("</ver>");
            element(b, "updateText", updateText);
            element(b, "mandatoryUpdateText", mandatoryUpdateText);
            element(b, "minAppVersion", minAppVersion);
            b.append("</update>\n");
        }
        b.append("<local_notification><ver>").append(notificationVersion).append("</ver>");
        if (zips.containsKey("local_notification-" + notificationVersion + ".zip")) {
            b.append("<url>").append(base).append("/baby-app-updates/android/local_notification-")
                    .append(notificationVersion).append(".zip</url>");
        }
        return b.append("</local_notification>\n</verinfo>\n").toString();
    }

    private static void element(StringBuilder b, String name, String value) {
        if (value == null) return;
        String text = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        b.append('<').append(name).append('>').append(text).append("</").append(name).append('>');
    }
}
