/*
 * Sends a push by posting its JSON body, with a JSON content-type header, to the push service's
 * send endpoint through an asynchronous POST task. createBody maps the message fields to
 * "app_group_id", an "external_user_ids" array, and "messages", which holds the payload object.
 */
package com.beltenex.baby.push;

import android.os.AsyncTask;

import com.beltenex.baby.network.DoPost;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkAppBoyMessageAPI implements AppBoyMessageApi {
    private static final String ENDPOINT = "https://api.appboy.com/messages/send";

    @Override
    public void sendMessage(AppBoyMessage message) {
        // A null message sends nothing.
        if (message != null) {
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("Content-Type", "application/json");

            // send the message to appboy
            DoPost post = new DoPost(ENDPOINT, createBody(message).toString(), headers, null);
            // SERIAL_EXECUTOR runs queued posts one at a time in submission order. This call only
            // queues the request and returns before it completes.
            post.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, null);
        }
    }

    /**
     * Creates the body of the message
     */
    public JSONObject createBody(AppBoyMessage message) {
        JSONObject body = new JSONObject();

        try {
            body.put("app_group_id", message.appGroupId);
            // The array keeps the list's order. A JSONException here leaves this key and every
            // later key out of the body, which is still returned.
            body.put("external_user_ids", new JSONArray(message.externalUserIds));
            body.put("messages", message.message);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return body;
    }
}
