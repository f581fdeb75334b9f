/*
 * Tests NetworkPhotoDataAPI.getPhoto against a loopback HTTP server started for each test, which
 * answers every request under /private/ with a photo JSON body that echoes the requested id. The
 * API is pointed at that server and set to run on the caller's thread, so the callback has already
 * filled result when get returns and the assertions can read it at once. One test checks that a
 * 200 reply gives success with a parsed PhotoDataObject; the other checks that a 409 reply gives
 * failure, its status and a JSONObject.
 */
package com.beltenex.photo_data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NetworkPhotoDataAPITest {

    private HttpServer server;
    private NetworkPhotoDataAPI api;
    /**
     * Slots 0 to 2 hold the callback's success flag, status code and value.
     */
    private final Object[] result = new Object[4];

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which the host URL reads back from getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/private/", exchange -> {
            // The host ends in /private and the delegate adds /photos/<guid>, so "abc" arrives as
            // /private/photos/abc and cutting the prefix leaves abc.
            String guid = exchange.getRequestURI().getPath().substring("/private/photos/".length());
            boolean signedIn = "auth=1".equals(exchange.getRequestHeaders().getFirst("Cookie"));
            // "taken" gets 409 even with the cookie; other ids get 200 only when the Cookie header
            // is exactly auth=1, as the delegate sends it, else 401.
            int status = guid.equals("taken") ? 409 : (signedIn ? 200 : 401);
            byte[] body = ("{\"status\":\"OK\",\"data\":{\"_id\":\"" + guid + "\",\"ExternalUrl\":\"http://127.0.0.1/img/"
                    + guid + "\",\"SizeBytes\":12}}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        api = new NetworkPhotoDataAPI(new NetworkPhotoDataAPI.NetworkPhotoDelegate() {
            public String getCookie() {
                return "auth=1";
            }

            public String getPathAndOtherURIForPhoto(PhotoData photoData) {
                return "/photos/" + photoData.getGuid();
            }

            public boolean haltOperation(String path, Map<String, String> headers, Object data) {
                return false;
            }
        });
        api.setCustomHost("http://127.0.0.1:" + server.getAddress().getPort() + "/private");
        api.setRunOnCallerThread(true);
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once, so it does not outlive the test.
        server.stop(0);
    }

    private void get(String guid) {
        PhotoDataObject photo = new PhotoDataObject();
        photo.setGuid(guid);
        api.getPhoto(photo, (success, status, text, value) -> {
            result[0] = success;
            result[1] = status;
            result[2] = value;
        });
    }

    @Test
    public void okStatusGivesSuccessAndTheParsedPhoto() {
        get("abc");
        assertEquals(true, result[0]);
        assertEquals(200, result[1]);
        PhotoDataObject photo = (PhotoDataObject) result[2];
        assertEquals("abc", photo.getGuid());
        assertEquals("http://127.0.0.1/img/abc", photo.getRemotePath());
        assertEquals(12, photo.sizeBytes());
    }

    @Test
    public void conflictIsReportedAsFailureWithItsStatus() {
        get("taken");
        assertFalse((Boolean) result[0]);
        assertEquals(409, result[1]);
        assertTrue(result[2] instanceof org.json.JSONObject);
    }
}
