/*
 * Holds one outgoing push: app group id, recipient external user ids, and JSON payload.
 */
package com.beltenex.baby.push;

import java.util.List;

import org.json.JSONObject;

public class AppBoyMessage {
    public String appGroupId;
    public List<String> externalUserIds;
    public JSONObject message;
}
