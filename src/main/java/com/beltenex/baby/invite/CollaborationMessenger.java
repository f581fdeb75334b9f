/*
 * Sends collaboration requests to a remote service over HTTP: tagging a collaborator to a
 * dependent with POST, untagging with DELETE on the same path, and posting a "photouploaded"
 * message with a list of parameters. A single shared instance holds the host, device token and
 * HTTP client, and every getInstance call rewrites all three before returning it. Each request
 * builds a JSON body, attaches JSON and cookie headers, and runs a background task whose response
 * handler reports success only for status 200 with a JSON "code" of 1. Photo messages can also be
 * deferred: queuePhotoMessage stores a key in a settings set, and onPhotoUpload sends the message
 * only when that key is found, removing it first.
 */
package com.beltenex.baby.invite;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.beltenex.baby.Application;
import com.beltenex.baby.database.objects.Babies;
import com.beltenex.baby.database.objects.Photos;
import com.beltenex.baby.invite.api.WBInvitation;
import com.beltenex.baby.network.DoDelete;
import com.beltenex.baby.network.DoPost;
import com.beltenex.baby.network.ResponseDelegate;
import com.beltenex.baby.utils.OperationCallback;
import com.beltenex.baby.utils.Settings;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a JSON message to collaboration service to notify other users, if a new photo is uploaded.
 *
 */
public class CollaborationMessenger implements CollaborationMessaging {

    /**
     * JSON keys shared by the request bodies; the dependent id is always sent under the person id
     * key.
     */
    private static final String OWNER_ID_KEY = "ownerid";
    private static final String PERSON_ID_KEY = "personid";
    private static final String USER_ID_KEY = "userid";
    /**
     * Tag and untag both target this path and differ in HTTP method, POST versus DELETE; untag
     * also adds the user id to the body.
     */
    public static final String TAG_PATH = "/api/svcgateway/collabmsg/collab/babymobileapp/tag";
    /**
     * Photo messages go to this path followed by a slash and NEW_PHOTO_MESSAGE_TYPE, so the full
     * path ends in "/message/photouploaded".
     */
    public static final String MESSAGE_PATH = "/api/svcgateway/collabmsg/collab/babymobileapp/message";
    public static final String NEW_PHOTO_MESSAGE_TYPE = "photouploaded";
    /**
     * Texts handed to onFailure when argument checks fail; failures in the network response are
     * reported with null instead.
     */
    public static final String TAG_USER_INVALID_ARGUMENT_MESSAGE = "Owner id/dependent id cannot be null or empty.";
    public static final String UNTAG_USER_INVALID_ARGUMENT_MESSAGE = "Owner id/user id/dependent id cannot be null or empty.";
    public static final String MESSAGE_INVALID_ARGUMENT_MESSAGE = "Owner id/dependent id cannot be null or empty.";
    private static final String DEVICE_TOKEN = "deviceToken";
    /**
     * Replaced on every getInstance call, so a client passed to an earlier call is dropped when a
     * later call passes null and a new default client is built.
     */
    private HttpClient httpClient;
    /**
     * Only the initial value; getInstance always overwrites it with the configured or default base
     * URL.
     */
    private String host = "https://www.babyapp.example";
    /**
     * Reloaded from settings on each getInstance call and empty when unset; tagUser adds it to the
     * body only when it is non-empty.
     */
    private String deviceToken;
    /**
     * Created lazily and shared by all callers, so the configuration set by one getInstance call
     * is seen by every holder of the instance.
     */
    private static CollaborationMessenger instance;

    private CollaborationMessenger() {
        // preventing instantiation
    }

    /**
     * Passes a null client, so a default client is built.
     */
    public static CollaborationMessenger getInstance(Context ctx) {
        return getInstance(ctx, null);
    }

    /**
     * Passes a null context, so getHostFromEnv falls back to the built-in default host.
     */
    public static CollaborationMessenger getInstance(HttpClient httpClient) {
        return getInstance(null, httpClient);
    }

    /**
     * Creates the instance on first use only, then on every call reconfigures host, device token
     * and client, so the returned object reflects the latest arguments.
     */
    public static CollaborationMessenger getInstance(Context context, HttpClient httpClient) {
        if (instance == null) {
            instance = new CollaborationMessenger();
        }
        instance.host = getHostFromEnv(context);

        // An absent token yields the empty-string default, which tagUser treats as having no
        // token.
        instance.deviceToken = Settings.singleton(context).getSetting("FirebaseDeviceToken", "");

        // Without a supplied client, a fresh one with 10-second socket and connection timeouts is
        // created on each call.
        if (httpClient == null) {
            HttpParams httpParams = new BasicHttpParams();

            // max timeout to receive a server response
            HttpConnectionParams.setSoTimeout(httpParams, 10000);
            // max timeout to establish a connection to the server
            HttpConnectionParams.setConnectionTimeout(httpParams, 10000);

            httpClient = new DefaultHttpClient(httpParams);
        }
        instance.httpClient = httpClient;
        return instance;
    }

    /**
     * Tag a user to a dependent.
     *
     * @param ownerId     The owner id.
     * @param dependentId The dependent id.
     * @param callback    The callback.
     */
    @Override
    public void tagUser(final String ownerId, String dependentId, final OperationCallback<Object> callback) {
        // Rejects null or empty ids before any network work; for example, an empty dependent id
        // calls onFailure with the tag message and sends nothing.
        if (ownerId == null || ownerId.isEmpty() || dependentId == null || dependentId.isEmpty()) {
            if (callback != null) {
                callback.onFailure(TAG_USER_INVALID_ARGUMENT_MESSAGE);
            }
            return;
        }
        String url = host + TAG_PATH;
        Map<String, String> headers = getJsonCookieHeaders();
        JSONObject requestJsonBody = new JSONObject();
        try {
            requestJsonBody.put(OWNER_ID_KEY, ownerId);
            requestJsonBody.put(PERSON_ID_KEY, dependentId);
            // The token is optional and is added only when non-empty; untag requests never include
            // it.
            if (deviceToken != null && !deviceToken.equalsIgnoreCase("")) {
                requestJsonBody.put(DEVICE_TOKEN,deviceToken);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The request runs as an asynchronous task, so the callback fires from the response
        // handler after this method has returned.
        DoPost doPost = new DoPost(url, requestJsonBody.toString(), headers,
                new ResponseDelegate() {
                    @Override
                    public void onResponse(int statusCode, String responseStr, HttpResponse response,
                                           Exception exception) {
                        boolean isSuccess = false;

                        try {
                            // Success needs a non-null body, HTTP 200 and a JSON "code" equal to
                            // 1; for example, status 200 with {"code":0} falls through to
                            // onFailure(null).
                            if (responseStr != null && statusCode == 200) {
                                JSONObject resObj = new JSONObject(responseStr);
                                int resCode = resObj.getInt("code");
                                if (resCode == 1) {
                                    isSuccess = true;
                                    if (callback != null) {
                                        callback.onSuccess(null);
                                    }
                                }
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }

                        // if it reaches here, it is a failure
                        if (!isSuccess && callback != null) {
                            callback.onFailure(null);
                        }
                    }
                }, httpClient, 20000, 20000);

        // API 11 and later run the task on the shared thread pool so it can proceed in parallel
        // with other tasks; older versions use plain execute.
        if (Build.VERSION.SDK_INT >= 11) {
            doPost.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            doPost.execute();
        }
    }

    /**
     * Untag a user from a dependent.
     *
     * @param ownerId     The owner id.
     * @param userId      The user id.
     * @param dependentId The dependent id.
     * @param callback    The callback.
     */
    @Override
    public void untagUser(final String ownerId, String userId, String dependentId, final OperationCallback<Object> callback) {
        // All three ids are required; the user id names the collaborator to remove from the
        // dependent.
        if (ownerId == null || ownerId.isEmpty() || userId == null || userId.isEmpty() ||
                dependentId == null || dependentId.isEmpty()) {
            if (callback != null) {
                callback.onFailure(UNTAG_USER_INVALID_ARGUMENT_MESSAGE);
            }
            return;
        }
        // Same path as tagging; the DELETE method is what makes this request an untag.
        String url = host + TAG_PATH;
        Map<String, String> headers = getJsonCookieHeaders();
        JSONObject requestJsonBody = new JSONObject();
        try {
            requestJsonBody.put(OWNER_ID_KEY, ownerId);
            requestJsonBody.put(PERSON_ID_KEY, dependentId);
            requestJsonBody.put(USER_ID_KEY, userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The response handling mirrors tagUser: only status 200 with JSON code 1 counts as
        // success.
        DoDelete doDelete = new DoDelete(url, requestJsonBody.toString(), headers,
                new ResponseDelegate() {
                    @Override
                    public void onResponse(int statusCode, String responseStr, HttpResponse response,
                                           Exception exception) {
                        boolean isSuccess = false;

                        try {
                            if (responseStr != null && statusCode == 200) {
                                JSONObject resObj = new JSONObject(responseStr);
                                int resCode = resObj.getInt("code");
                                if (resCode == 1) {
                                    isSuccess = true;
                                    if (callback != null) {
                                        callback.onSuccess(null);
                                    }
                                }
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }

                        // if it reaches here, it is a failure
                        if (!isSuccess && callback != null) {
                            callback.onFailure(null);
                        }
                    }
                }, httpClient, 20000, 20000);
        if (Build.VERSION.SDK_INT >= 11) {
            doDelete.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            doDelete.execute();
        }
    }

    /**
     * Send a new photo upload message.
     *
     * @param ctx         The context.
     * @param ownerId     The owner id.
     * @param dependentId The dependent id.
     * @param babyName    The baby's name.
     * @param photoId     The photo id.
     * @param senderName  The sender's name.
     * @param callback    The callback.
     */
    @Override
    public void sendNewPhotoMessage(Context ctx, String ownerId, String dependentId, String babyName, String photoId,
                                    String senderName,
                                    OperationCallback<Object> callback) {
        // Only null ids are rejected here; empty strings are passed on to the request builder.
        if (ownerId != null && dependentId != null) {
            sendNewPhotoMessageForUserConfig(ctx, ownerId, dependentId, babyName, photoId, senderName, callback);
            return;
        }
        if (callback != null) {
            callback.onFailure(MESSAGE_INVALID_ARGUMENT_MESSAGE);
        }
    }

    /**
     * Builds the photo message body with owner and person ids at the top level and a msgParams
     * array of name/value objects made by getKeyValue.
     */
    private void sendNewPhotoMessageForUserConfig(Context ctx, String ownerId, String dependentId,
                                                  String babyName, String photoId,
                                                  String senderName,
                                                  final OperationCallback<Object> callback) {
        String url = host + MESSAGE_PATH + "/" + CollaborationMessenger.NEW_PHOTO_MESSAGE_TYPE;
        Map<String, String> headers = getJsonCookieHeaders();
        JSONObject requestJsonBody = new JSONObject();
        try {
            requestJsonBody.put(OWNER_ID_KEY, ownerId);
            requestJsonBody.put(PERSON_ID_KEY, dependentId);
            // Falls back to "Baby" when no name is given; for example, babyName "" sends baby_name
            // "Baby".
            String dependentName = "Baby";
            if (babyName != null && !babyName.isEmpty()) {
                dependentName = babyName;
            }
            JSONArray jsonArray = new JSONArray();
            // sender_name and photo_id are added only when non-empty, while deviceToken,
            // upload_count, baby_name and person_id are always present.
            if (senderName != null && !senderName.isEmpty()) {
                jsonArray.put(getKeyValue("sender_name", senderName));
            }
            // This token comes from getFirebaseToken on the passed context, not from the
            // deviceToken field that tagUser uses.
            jsonArray.put(getKeyValue("deviceToken", Settings.singleton(ctx).getFirebaseToken()));
            // Each message reports a single upload, so the count is fixed at "1".
            jsonArray.put(getKeyValue("upload_count", "1"));
            jsonArray.put(getKeyValue("baby_name", dependentName));
            jsonArray.put(getKeyValue("person_id", dependentId));
            if (photoId != null && !photoId.isEmpty()) {
                jsonArray.put(getKeyValue("photo_id", photoId));
            }
            requestJsonBody.put("msgParams", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The response handling matches tagUser.
        DoPost doPost = new DoPost(url, requestJsonBody.toString(), headers,
                new ResponseDelegate() {
                    @Override
                    public void onResponse(int statusCode, String responseStr, HttpResponse response,
                                           Exception exception) {
                        boolean isSuccess = false;
                        try {
                            if (responseStr != null && statusCode == 200) {
                                JSONObject resObj = new JSONObject(responseStr);
                                int resCode = resObj.getInt("code");
                                if (resCode == 1) {
                                    isSuccess = true;
                                    if (callback != null) {
                                        callback.onSuccess(null);
                                    }
                                }
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }

                        // if it reaches here, it is a failure
                        if (!isSuccess && callback != null) {
                            callback.onFailure(null);
                        }
                    }
                }, httpClient, 20000, 20000);
        if (Build.VERSION.SDK_INT >= 11) {
            doPost.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            doPost.execute();
        }
    }

    /**
     * Attempt to send a new photo upload message from a queued pending photo.
     *
     * @param ctx        The context.
     * @param baby       The baby the photo belongs to.
     * @param photoGuid  The photo guid.
     * @param senderName The sender's name.
     */
    public void onPhotoUpload(Context ctx, Babies baby, String photoGuid, String senderName) {
        // Sends only for photos queued earlier: the owner_dependent_guid key must already be in
        // the queued set, and it is removed before sending, so a repeated broadcast for the same
        // photo finds no key and sends nothing.
        if (ctx != null && baby != null && photoGuid != null) {
            Set<String> pendingMessages = Settings.singleton(ctx).getSet("pref_queued_collab_photo_message");
            if (pendingMessages != null) {
                // These ids must equal the values passed to queuePhotoMessage, or the built key
                // will not match the queued one.
                String ownerId = baby.getOwnerId(ctx);
                String dependentId = baby.getDependentId();
                String key = getQueuedPhotoMessageData(ownerId, dependentId, photoGuid);
                if (pendingMessages.contains(key)) {
                    Settings.singleton(ctx).removeFromSet("pref_queued_collab_photo_message", key);
                    // No callback is passed, so the outcome of this deferred send is not reported.
                    sendNewPhotoMessage(ctx, baby, photoGuid, senderName, null);
                }
            }
        }
    }

    /**
     * Takes the owner id, dependent id and screen name from the baby and delegates to the id-based
     * overload, which then checks the ids for null.
     */
    public void sendNewPhotoMessage(Context ctx, Babies baby, String photoGuid, String senderName,
                                    OperationCallback<Object> callback) {
        if (ctx == null || baby == null) {
            if (callback != null) {
                callback.onFailure(MESSAGE_INVALID_ARGUMENT_MESSAGE);
            }
        } else {
            String ownerId = baby.getOwnerId(ctx);
            String dependentId = baby.getDependentId();
            String dependentName = baby.getScreenName();
            sendNewPhotoMessage(ctx, ownerId, dependentId, dependentName, photoGuid, senderName, callback);
        }
    }

    /**
     * Call tagUser for User that has accepted an invite.
     *
     * @param ownerId     The owner id.
     * @param invitations The invitations.
     * @param callback    The callback.
     */
    public void tagUserWithInvites(String ownerId, List<WBInvitation> invitations, OperationCallback<Object> callback) {

        // A null or empty owner id, or a null list, does nothing and never calls the callback.
        if (ownerId != null && !ownerId.isEmpty() && invitations != null) {

            // create a collection of strings for distinct invitations
            Set<String> invitationTrackingSet = new HashSet<String>();

            for (WBInvitation invite : invitations) {

                if (invite != null) {
                    String inviteeId = invite.getCollaboratorOwnerId();
                    String babyFbId = invite.getDependentId();
                    String inviterId = ownerId;

                    if (inviteeId != null && babyFbId != null) {
                        // The composite key skips duplicates, and its inviter part is always
                        // ownerId, so [A/baby1, A/baby1, B/baby1] sends two tag requests, not
                        // three.
                        String trackingEntry = inviteeId + "|" + babyFbId + "|" + inviterId;
                        if (!invitationTrackingSet.contains(trackingEntry)) {
                            invitationTrackingSet.add(trackingEntry);
                            // The collaborator's owner id is passed as tagUser's owner id, and the
                            // callback can fire once for each distinct request rather than once
                            // overall.
                            tagUser(inviteeId, babyFbId, callback);
                        }
                    }
                }
            }
        }
    }

    /**
     * Add a pending collaboration photo message to the settings.
     *
     * @param ctx           The context.
     * @param fragmentOwner The fragmentOwner id.
     * @param babyFbId      The baby's Invite id.
     * @param photo         The photo to be queued.
     */
    public void queuePhotoMessage(Context ctx, String fragmentOwner, String babyFbId, Photos photo) {
        // Only photos that have a guid and have the lowest bit of their association mask set are
        // queued; for example, mask 3 is queued and mask 2 is not.
        boolean shouldAddPendingMessage = (photo != null &&
                photo.getGuid() != null &&
                (photo.getAssociationMask() & 1) == 1);
        if (ctx != null && fragmentOwner != null && babyFbId != null && shouldAddPendingMessage) {
            String key = getQueuedPhotoMessageData(fragmentOwner, babyFbId, photo.getGuid());
            // Stored in the same settings set that onPhotoUpload checks, under the key format
            // built by getQueuedPhotoMessageData.
            Settings.singleton(ctx).addToSet("pref_queued_collab_photo_message", key);
        }
    }

    /**
     * Uses the api_base_url setting when a context is present and the value is non-empty, and the
     * built-in default otherwise.
     */
    private static String getHostFromEnv(Context ctx) {
        if (ctx != null) {
            String host = Settings.singleton(ctx).getSetting("api_base_url", "https://www.babyapp.example");
            if (host != null && !host.isEmpty()) {
                return host;
            }
        }
        return "https://www.babyapp.example";
    }

    /**
     * Joins the three parts with underscores, e.g. "o1_d2_g3"; queuing and lookup both rely on
     * this same format.
     */
    private String getQueuedPhotoMessageData(String fragmentOwner, String babyFbId, String photoGuid) {
        return fragmentOwner + "_" + babyFbId + "_" + photoGuid;
    }

    /**
     * Wraps one message parameter as {"paramname": key, "paramvalue": value}, the shape used for
     * each msgParams entry.
     */
    private JSONObject getKeyValue(String key, String value) {
        JSONObject kv = new JSONObject();
        try {
            kv.put("paramname", key);
            kv.put("paramvalue", value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return kv;
    }

    /**
     * Every request sends and accepts JSON and carries the stored auth cookies, which are read
     * again for each request.
     */
    private Map<String, String> getJsonCookieHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");
        headers.put("Cookie", getCookie());
        return headers;
    }

    /**
     * Reads through the application object rather than the context given to getInstance; an absent
     * setting yields an empty Cookie header.
     */
    private String getCookie() {
        return Settings.singleton(Application.get()).getSetting("auth_cookies", "");
    }

}
