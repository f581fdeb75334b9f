package com.beltenex.baby.utils;

import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * JsonUtil routines
 */
public final class JsonUtil {
    private JsonUtil() {
        // prevent instances
    }

    /**
     * Strips away characters that would cause the JsonObject parsing
     * to fail on devices before Build.VERSION_CODES.HONEYCOMB.
     */
    private static String getJsonStringForPre11(String strJson) {
        final StringBuilder sb = new StringBuilder("");
        char c[] = strJson.toCharArray();
        for (int i = 0; i < c.length; ++i) {
            if (c[i] < '\ufde8') {
                sb.append(c[i]);
            }
        }
        return sb.toString();
    }

    /**
     * Returns a <code>JSONObject</code> for this string.
     * Calling toString on a JSONObject will provide the
     * equivalent JSON String.
     *
     * @param strJson the JSON String
     * @return the <code>JSONObject</code>.
     * @throws JSONException if for some reason the parse to
     *                       JSONObject fails.
     */
    public static JSONObject getJsonObject(String strJson) throws JSONException {
        // A null string yields an empty object instead of throwing.
        if (strJson != null) {
            // From HONEYCOMB on, the string is parsed unchanged. Older devices get the filtered
            // copy.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                return new JSONObject(strJson);
            } else {
                return new JSONObject(getJsonStringForPre11(strJson));
            }
        } else {
            return new JSONObject();
        }

    }
}
