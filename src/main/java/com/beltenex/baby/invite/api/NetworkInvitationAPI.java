/*
 * Sends invitation requests to a remote invitation service and turns its JSON replies into calls
 * on a WBInvitationServiceHandler. Each public operation builds a URL from the configured domain
 * plus one of the path constants, then passes it to get or post. Those two attach JSON headers and
 * the stored auth cookie and run a DoGet or DoPost task in the background. When the task answers,
 * a non-200 status or a null body becomes an invalid-response result. Otherwise the body is parsed
 * for its "code" field, and for list reads its "data" array is turned into WBInvitation objects.
 * Results reach a non-null handler through onResult as a success flag, a list, the raw response
 * and a code.
 */
package com.beltenex.baby.invite.api;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Pair;

import com.beltenex.baby.network.DoGet;
import com.beltenex.baby.network.DoPost;
import com.beltenex.baby.network.ResponseDelegate;
import com.beltenex.baby.utils.JsonUtil;
import com.beltenex.baby.utils.Settings;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkInvitationAPI implements WBInvitationAPI {

    public static final String SEND_INVITATION_PATH = "/InvitationAPI.svc/invite";
    /**
     * The %s in this and the next two paths is filled with the invitation's id by String.format.
     */
    public static final String UPDATE_INVITATION_PATH = "/Invitationapi.svc/invitation/%s";
    public static final String REVOKE_INVITATION_PATH = "/Invitationapi.svc/invitation/%s/revoke";
    public static final String UPDATE_INVITATION_ROLE_PATH = "/Invitationapi.svc/invitation/%s/role";
    public static final String GET_INVITATION_PATH = "/InvitationAPI.svc/invitation/source/12";
    public static final String GET_ACCEPTED_INVITATION_PATH = "/Invitationapi.svc/invitation/source/12/accepted";
    public static final String GET_SENT_INVITATIONS_PATH = "/InvitationAPI.svc/invitation/source/12/sent";

    public static final String CLAIM_INVITATION_PATH = "/Invitationapi.svc/token/claim";
    public static final String ACCEPT_INVITATION_PATH = "/Invitationapi.svc/token/accept";

    public static final String AUTH_CODE_KEY = "AuthCode";
    public static final String FROM_EMAIL_ADDRESS_KEY = "FromEmailAddres";
    public static final String FROM_USER_ID_KEY = "FromUserId";
    public static final String TO_USER_ID_KEY = "ToUserId";
    public static final String DEPENDANT_ID_KEY = "DependantId";
    public static final String DEPENDANT_NAME_KEY = "DependantName";
    public static final String DEPENDENT_DOB_KEY = "DependentDOB";
    public static final String DEPENDANT_GENDER_KEY = "DependantGender";
    public static final String DEPENDANT_RELATIONSHIP_KEY = "DependantRelationship";
    public static final String TO_EMAIL_ADDRESS_KEY = "ToEmailAddress";
    public static final String ROLE_KEY= "Role";
    public static final String COMMENT_KEY = "Comment";
    public static final String FROM_NAME_KEY = "FromName";
    public static final String RECIPIENT_NAME_KEY = "RecepientName";
    public static final String STATUS_KEY = "Status";
    public static final String INVITATION_ID_KEY = "InvitationId";
    public static final String TOKEN_KEY = "Token";

    /**
     * The only "code" value treated as success; any other value from the service is passed to the
     * handler unchanged as the failure code.
     */
    public static final int WBINVITATION_SUCCESS_CODE = 1;
    public static final int WBINVITATION_SERVICE_ERROR_GENERAL = -1;
    public static final int WBINVITATION_SERVICE_ERROR_TOKEN_CLAIMED = -2;
    public static final int WBINVITATION_SERVICE_ERROR_UNAUTHORIZED = -3;
    public static final int WBINVITATION_SERVICE_ERROR_UNAUTHENTICATED = -4;
    /**
     * Produced locally by onUnexpectedResponseFormat when the status is not 200, the body is null,
     * or the JSON cannot be read.
     */
    public static final int WBINVITATION_SERVICE_ERROR_INVALID_RESPONSE = -5; //Not returned by service
    /**
     * Reported synchronously, with a null response string and no network call, when an operation
     * is given a null invitation.
     */
    public static final int WBINVITATION_SERVICE_APP_ERROR = -99; //ERROR IN APP (ex: data sent to api was nil..etc.)

    public static final String SOURCE_ID = "12";

    private Context context;
    private String domain;
    /**
     * May be null when the two-argument constructor is used; it is handed as is to every DoGet and
     * DoPost.
     */
    private HttpClient httpClient;


    /**
     * Delegates with a null HttpClient.
     */
    public NetworkInvitationAPI(Context context, String domain) {
        this(context, null, domain);
    }

    public NetworkInvitationAPI(Context context, HttpClient httpClient, String domain) {
        super();
        // A null or empty domain falls back to the built-in default base address, so every URL
        // built later has a base.
        if(domain == null || domain.isEmpty()) {
            domain = "https://member.app.example/api/invitation";
        }
        this.httpClient = httpClient;
        this.context = context;
        this.domain = domain;

    }

    @Override
    public void sendInvite(WBInvitation invitation, WBInvitationServiceHandler handler) {
        if(invitation != null) {
            String url = domain + SEND_INVITATION_PATH;
            Map<String, String> params = invitation.getMapForSendingInvitation();
            String jsonData = new JSONObject(params).toString();

            post(url, jsonData, handler);
        } else {
            // Call callback and send error
            if(handler != null)
                handler.onResult(false, new ArrayList<WBInvitation>(), null, WBINVITATION_SERVICE_APP_ERROR);

        }
    }

    /**
     * Same flow as sendInvite, but the invitation id goes into the path and the body comes from
     * the update map, which carries no dependent or owner id.
     */
    @Override
    public void updateInvite(WBInvitation invitation, WBInvitationServiceHandler handler) {
        if(invitation != null) {
            // A null invitation id is formatted as the text "null", so the request still goes out.
            String url = domain + String.format(UPDATE_INVITATION_PATH, invitation.getInvitationId());
            Map<String, String> params = invitation.getUpdateInvitationDictionary();
            JSONObject jo = new JSONObject(params);
            String jsonData = jo.toString();

            post(url, jsonData, handler);

        } else {
            // Call callback and send error
            if(handler != null)
                handler.onResult(false, new ArrayList<WBInvitation>(), null, WBINVITATION_SERVICE_APP_ERROR);

        }
    }

    @Override
    public void revokeInvite(WBInvitation invitation, WBInvitationServiceHandler handler) {
        // Posts an empty body and uses a stricter check than the default. Success needs code 1 and
        // a "data" value that isSuccess accepts. For example, {"code":1,"data":"true"} succeeds,
        // while {"code":1,"data":"0"} fails with code 1.
        if(invitation != null) {
            String url = domain + String.format(REVOKE_INVITATION_PATH, invitation.getInvitationId());
            String jsonData = "";

            post(url, jsonData, handler, new HandleResponse() {
                @Override
                public void handleResponse(String response, WBInvitationServiceHandler handler) {
                    try {
                        JSONObject jo = JsonUtil.getJsonObject(response);
                        // getInt throws JSONException when "code" is missing or not numeric, which
                        // ends in the invalid-response result.
                        int code = jo.getInt("code");
                        if(code == WBINVITATION_SUCCESS_CODE) {
                            // A missing "data" field also throws here, so a code-1 reply without
                            // data becomes an invalid response rather than a plain failure.
                            String data = jo.getString("data");
                            if(isSuccess(data)) {
                                if(handler != null) {
                                    handler.onResult(true, new ArrayList<WBInvitation>(), response, WBINVITATION_SUCCESS_CODE);
                                }
                                return;
                            }
                        }
                        // Reached on any code other than 1, or on code 1 with unaccepted data; in
                        // the latter case the failure carries code 1.
                        if(handler != null) {
                            handler.onResult(false, new ArrayList<WBInvitation>(), response, code);
                        }


                    } catch (JSONException e) {
                        onUnexpectedResponseFormat(response, handler);
                    }
                }
            });

        } else {
            // Call callback and send error
            if(handler != null)
                handler.onResult(false, new ArrayList<WBInvitation>(), null, WBINVITATION_SERVICE_APP_ERROR);

        }
    }

    /**
     * Accepts both numeric and boolean text. "1" gives true and "2" gives false; "TRUE" gives
     * true, while "yes" or null give false.
     */
    private boolean isSuccess(String response) {
        boolean success = false;
        if (response != null) {
            // First try parsing as an int. A value of 1 should indicate a value of true.
            try {
                success = Integer.parseInt(response) == 1;
            } catch (NumberFormatException e) {
                // If we couldn't parse as an int, try treating it as a boolean.
                // Any value other than "true" (ignoring case) should be interpreted as false.
                success = Boolean.parseBoolean(response);
            }
        }
        return success;
    }

    @Override
    public void updateInvitationRole(WBInvitation invitation, WBInvitationServiceHandler handler) {
        if(invitation != null) {
            String url = domain + String.format(UPDATE_INVITATION_ROLE_PATH, invitation.getInvitationId());
            Map<String, String> params = invitation.getUpdateInvitationRoleDictionary();
            String jsonData = new JSONObject(params).toString();

            post(url, jsonData, handler, new HandleResponse() {
                @Override
                public void handleResponse(String response, WBInvitationServiceHandler handler) {
                    try {
                        JSONObject jo = JsonUtil.getJsonObject(response);
                        int code = jo.getInt("code");
                        if(code == WBINVITATION_SUCCESS_CODE) {
                            String data = jo.getString("data");
                            if(data != null && data.toLowerCase().equals("ok")) {
                                if(handler != null) {
                                    handler.onResult(true, new ArrayList<WBInvitation>(), response, WBINVITATION_SUCCESS_CODE);
                                }
                                return;
                            }
                        }
                        if(handler != null) {
                            handler.onResult(false, new ArrayList<WBInvitation>(), response, code);
                        }


                    } catch (JSONException e) {
                        onUnexpectedResponseFormat(response, handler);
                    }
                }
            });

        } else {
            // Call callback and send error
            if(handler != null)
                handler.onResult(false, new ArrayList<WBInvitation>(), null, WBINVITATION_SERVICE_APP_ERROR);
        }
    }

    /**
     * This and the next two getters differ only in path; parsing and reporting happen in
     * handleGetResponse.
     */
    @Override
    public void getInvitations(WBInvitationServiceHandler handler) {
        get(domain + GET_INVITATION_PATH, handler);
    }

    @Override
    public void getAcceptedInvites(WBInvitationServiceHandler handler) {
        get(domain + GET_ACCEPTED_INVITATION_PATH, handler);
    }

    @Override
    public void getSentInvitations(WBInvitationServiceHandler handler) {
        get(domain + GET_SENT_INVITATIONS_PATH, handler);
    }

    /**
     * The list is filled only when the code is 1; for other codes the data is not read and the
     * list stays empty. A null response throws JSONException, so callers take the same path as for
     * malformed JSON. One malformed array element throws and discards the whole list.
     */
    public Pair<Integer, List<WBInvitation>> parseGetServerResponse(String response) throws JSONException {
        if(response == null) {
            throw new JSONException("Unable to parse a null response");
        }
        List<WBInvitation> invitations = new ArrayList<WBInvitation>();
        JSONObject jo = JsonUtil.getJsonObject(response);
        int code = jo.getInt("code");
        if(code == WBINVITATION_SUCCESS_CODE) {
            JSONArray jsonData = jo.getJSONArray("data");
            for ( int i = 0; i < jsonData.length(); i++ ) {
                invitations.add(getInvitation(jsonData, i));
            }
        }

        return new Pair<Integer, List<WBInvitation>>(code, invitations);

    }

    /**
     * Copies one array element into a new WBInvitation. Keys that are absent or JSON null are
     * skipped and leave the object's defaults. optString turns a numeric value into its text form.
     */
    private WBInvitation getInvitation(JSONArray jsonData, int position) throws JSONException {
        WBInvitation invitation = new WBInvitation();
        JSONObject invitationItem = jsonData.getJSONObject(position);
        if (invitationItem.isNull(COMMENT_KEY) == false)
            invitation.setComment( invitationItem.optString(COMMENT_KEY) );

        if (invitationItem.isNull(DEPENDANT_ID_KEY) == false)
            invitation.setDependentId(invitationItem.optString(DEPENDANT_ID_KEY));

        if (invitationItem.isNull(DEPENDANT_NAME_KEY) == false)
            invitation.setDependentName(invitationItem.optString(DEPENDANT_NAME_KEY));

        if (invitationItem.isNull(FROM_EMAIL_ADDRESS_KEY) == false)
            invitation.setFromEmailAddress(invitationItem.optString(FROM_EMAIL_ADDRESS_KEY));

        if (invitationItem.isNull(DEPENDENT_DOB_KEY) == false)
            invitation.setBabyDOB(invitationItem.optString(DEPENDENT_DOB_KEY));

        if (invitationItem.isNull(DEPENDANT_GENDER_KEY) == false)
            invitation.setBabyGender( invitationItem.optString(DEPENDANT_GENDER_KEY) );

        if (invitationItem.isNull(DEPENDANT_RELATIONSHIP_KEY) == false)
            invitation.setBabyRelationship( invitationItem.optString(DEPENDANT_RELATIONSHIP_KEY) );

        if (invitationItem.isNull(FROM_NAME_KEY) == false)
            invitation.setFromName( invitationItem.optString(FROM_NAME_KEY) );

        if (invitationItem.isNull(FROM_USER_ID_KEY) == false) {
            String fromUserId = invitationItem.optString(FROM_USER_ID_KEY);
            invitation.setFromUserId(fromUserId);
            // The sender id also becomes the collaborator owner id, so parsed invitations keep the
            // two equal.
            invitation.setCollaboratorOwnerId(fromUserId);
        }

        if (invitationItem.isNull(TO_USER_ID_KEY) == false)
            invitation.setToUserId(invitationItem.optString(TO_USER_ID_KEY) );

        // Unknown role text is ignored by setRoleByString, leaving the role null.
        if (invitationItem.isNull(ROLE_KEY) == false)
            invitation.setRoleByString( invitationItem.optString(ROLE_KEY) );

        if (invitationItem.isNull(INVITATION_ID_KEY) == false)
            invitation.setInvitationId( invitationItem.optString(INVITATION_ID_KEY) );

        // Status is not null-checked: optInt yields 0 for a missing or null value, and setStatus
        // maps 0 to a null status.
        invitation.setStatus( invitationItem.optInt(STATUS_KEY) );

        if (invitationItem.isNull(TO_EMAIL_ADDRESS_KEY) == false)
            invitation.setToEmailAddress( invitationItem.optString(TO_EMAIL_ADDRESS_KEY) );

        if (invitationItem.isNull(TOKEN_KEY) == false)
            invitation.setToken( invitationItem.optString(TOKEN_KEY) );

        if (invitationItem.isNull(RECIPIENT_NAME_KEY) == false)
            invitation.setRecipientName(  invitationItem.optString(RECIPIENT_NAME_KEY) );

        if (invitationItem.isNull(AUTH_CODE_KEY) == false)
            invitation.setAuthCode(  invitationItem.optString(AUTH_CODE_KEY) );


        return invitation;
    }

    /**
     * Runs the request on AsyncTask's thread pool from Honeycomb on, so several requests can run
     * at once instead of queueing on the serial executor that execute uses there. Older releases
     * use plain execute. Unlike post, no timeout values are passed.
     */
    public void get(String url, final WBInvitationServiceHandler handler) {

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        headers.put("Accept", "application/json");
        // The cookie is read from Settings on every request, so a changed login applies to the
        // next call; it is empty if none is stored.
        headers.put("Cookie", this.getCookie() );

        DoGet httpGet = new DoGet(url, headers, new ResponseDelegate() {
            @Override
            public void onResponse(int status, String response, HttpResponse httpResponse, Exception exception) {
                // On failure, the response string passed on is null even when an error body
                // exists, so handlers see only the invalid-response code.
                if(response == null || status != HttpURLConnection.HTTP_OK) {
                    onUnexpectedResponseFormat(null, handler);
                } else {
                    handleGetResponse(response, handler);
                }
            }
        }, httpClient);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            httpGet.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            httpGet.execute();
        }

    }

    /**
     * Turns the parsed pair into a handler call. Code 1 passes the parsed list; any other code
     * passes an empty list and that code.
     */
    private void handleGetResponse(String response, WBInvitationServiceHandler handler) {
        try {
            Pair<Integer, List<WBInvitation>> result = parseGetServerResponse(response);
            if(result.first == WBINVITATION_SUCCESS_CODE) {
                if(handler != null) {
                    handler.onResult(true, result.second, response, WBINVITATION_SUCCESS_CODE);
                }
            } else {
                if(handler != null) {
                    handler.onResult(false, new ArrayList<WBInvitation>(), response, result.first);
                }
            }

        } catch (JSONException e) {
            onUnexpectedResponseFormat(response, handler);
        }
    }


    /**
     * Same transport as get, but the callback runs a custom HandleResponse when one is given and
     * the default code check otherwise.
     */
    public void post(String url, String jsonParams, final WBInvitationServiceHandler handler, final HandleResponse handleResponse) {

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");
        headers.put("Cookie", this.getCookie() );

        DoPost postHttp = new DoPost(url, jsonParams, headers, new ResponseDelegate() {
            @Override
            public void onResponse(int status, String response, HttpResponse httpResponse, Exception exception) {
                if(response == null || status != HttpURLConnection.HTTP_OK) {
                    onUnexpectedResponseFormat(null, handler);
                } else {
                    // A custom handler replaces the default check entirely and must call the
                    // WBInvitationServiceHandler itself.
                    if(handleResponse != null) {
                        handleResponse.handleResponse(response, handler);
                    } else {
                        defaultHandlePostResponse(response, handler);
                    }

                }
            }
        }, httpClient, 20000, 20000);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            postHttp.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            postHttp.execute();
        }

    }



    /**
     * Posts with the default response handling.
     */
    public void post(String url, String jsonParams, final WBInvitationServiceHandler handler) {
        post(url, jsonParams, handler, null);
    }

    /**
     * Looks only at "code": 1 is success with an empty list, and any other value is failure with
     * that code. "data" is never examined.
     */
    private void defaultHandlePostResponse(String response, WBInvitationServiceHandler handler) {
        try {
            JSONObject jo = JsonUtil.getJsonObject(response);
            int code = jo.getInt("code");
            if (code == WBINVITATION_SUCCESS_CODE) {
                if (handler != null) {
                    handler.onResult(true, new ArrayList<WBInvitation>(), response, WBINVITATION_SUCCESS_CODE);
                }
            } else {
                if (handler != null) {
                    handler.onResult(false, new ArrayList<WBInvitation>(), response, code);
                }
            }

        } catch (JSONException e) {
            onUnexpectedResponseFormat(response, handler);
        }
    }

    /**
     * Every transport or parse failure funnels here with an empty list; response is null for
     * transport failures and the raw text for parse failures.
     */
    private void onUnexpectedResponseFormat(String response, WBInvitationServiceHandler handler) {
        if(handler != null) {
            handler.onResult(false, new ArrayList<WBInvitation>(), response, WBINVITATION_SERVICE_ERROR_INVALID_RESPONSE);
        }
    }

    private String getCookie() {
        return Settings.singleton(this.context).getSetting("auth_cookies", "");
    }

    /**
     * Lets revoke and role updates apply their own success rules while sharing post's headers,
     * threading and status checks.
     */
    private interface HandleResponse {
        /**
         * For a successful response you must call the {@link WBInvitationServiceHandler#onResult(boolean, java.util.List, String, int)}
         * handler back
         */
        public void handleResponse(String response, WBInvitationServiceHandler handler);
    }


}
