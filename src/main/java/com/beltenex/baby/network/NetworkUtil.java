package com.beltenex.baby.network;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Helpers for the Apache HTTP requests (DoGet, DoPost, DoPut, DoDelete) and their headers.
 */
public class NetworkUtil {

    private NetworkUtil() {
    }

    /** JSON request headers carrying the given cookie (an empty cookie is still sent). */
    public static Map<String, String> getJsonHeadersWithCookie(String cookie) {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        headers.put("Accept", "application/json");
        headers.put("Cookie", cookie == null ? "" : cookie);
        return headers;
    }

    /** The response body as UTF-8 text, or null when there is no body. */
    public static String getStringResponse(HttpResponse response) throws IOException {
        if (response == null) {
            return null;
        }
        HttpEntity entity = response.getEntity();
        return entity == null ? null : EntityUtils.toString(entity, "UTF-8");
    }

    /** The HTTP status code, or -1 without a response. */
    public static int getStatusCode(HttpResponse response) {
        if (response == null) {
            return -1;
        }
        StatusLine statusLine = response.getStatusLine();
        return statusLine == null ? -1 : statusLine.getStatusCode();
    }
}
