/*
 * Sends dependent and user-id requests to the registration service and turns its JSON replies into
 * Dependent lists or a user id for a NetworkResponseHandler. Each public call builds a URL from
 * the base domain and one path constant, and gets JSON headers carrying the cookie from the
 * GetCookie provider. It then starts a DoGet or DoPost task whose ResponseDelegate sends non-200
 * replies straight to the handler as failures and passes 200 replies to a matching handle method.
 * Those methods check the reply's "code" field and read its data array. Dependent lists from the
 * service have single-digit day and month values padded to two digits.
 */
package com.beltenex.baby.regapi;

import android.os.AsyncTask;
import android.os.Build;

import com.beltenex.baby.network.DoGet;
import com.beltenex.baby.network.DoPost;
import com.beltenex.baby.network.NetworkUtil;
import com.beltenex.baby.network.ResponseDelegate;
import com.beltenex.baby.utils.JsonUtil;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkProfileAPI implements ProfileAPI {

    public static final String ADD_DEPENDENT_PATH = "/api/reg/regapi.svc/json2/adddependent2";
    public static final String UPDATE_DEPENDENT_PATH = "/api/reg/regapi.svc/json2/updatedependent2";
    public static final String DELETE_DEPENDENT_PATH = "/api/reg/regapi.svc/json2/deletedep";
    public static final String GET_DEPENDENT_PATH = "/api/reg/regapi.svc/json2/personas";
    public static final String GET_USER_PATH = "/api/reg/regapi.svc/json2/user";

    /**
     * Base address that every path constant is appended to.
     */
    private String domain;
    /**
     * Asked for the cookie anew on every request, so a cookie changed after construction is still
     * used.
     */
    private GetCookie getCookie;


    public NetworkProfileAPI(String domain, GetCookie cookieObject) {

        // A null or empty domain falls back to the fixed default base address.
        if(domain == null || domain.isEmpty()) {
            domain = "https://www.regservice.example";
        }

        this.domain = domain;
        this.getCookie = cookieObject;
    }

    @Override
    public void addDependents(final List<Dependent> dependents, final NetworkResponseHandler handler) {

        // An empty or null list returns without calling the handler, so callers get no callback at
        // all in that case.
        if(dependents == null || dependents.isEmpty()) {
            return;
        }

        String url = domain + ADD_DEPENDENT_PATH;

        Map<String, String> headers = NetworkUtil.getJsonHeadersWithCookie(getCookie());
        // Body is a JSON array with one add-object per dependent, in list order.
        JSONArray array = createAddDependentRequestBody(dependents);
        DoPost doPost = new DoPost(url, array.toString(), headers, new ResponseDelegate() {
            @Override
            public void onResponse(int statusCode, String httpResponse, HttpResponse response, Exception exception) {

                // Only HTTP 200 is parsed; any other status reaches the handler as failure with no
                // reply text and code -1.
                if(statusCode == HttpURLConnection.HTTP_OK) {
                    handleAddDependentsResponse(httpResponse, handler);

                } else {
                    handler.onResult(false, null, null,-1);
                }
            }
        }, 15000, 15000);
        // From HONEYCOMB on, plain execute() runs tasks one at a time on a serial executor, so the
        // thread pool is requested explicitly to let this request run alongside other tasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            doPost.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            doPost.execute();
    }

    @Override
    public void getDependents(final NetworkResponseHandler handler) {
        String url = domain + GET_DEPENDENT_PATH;

        Map<String, String> headers = NetworkUtil.getJsonHeadersWithCookie(getCookie());

        ResponseDelegate delegate = new ResponseDelegate() {
            @Override
            public void onResponse(int statusCode, String httpResponse, HttpResponse response, Exception exception) {
                if(statusCode == HttpURLConnection.HTTP_OK) {
                    // Parsing is moved to a ParseDependents task instead of being done inside this
                    // callback.
                    handleGetDependentsResponse(handler, httpResponse);

                } else {
                    handler.onResult(false, null, null,-1);
                }

            }
        };
        DoGet doGet = new DoGet(url, headers, delegate);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            doGet.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            doGet.execute();
    }

    @Override
    public void getUserId(final NetworkResponseHandler handler) {
        String url = domain + GET_USER_PATH;

        Map<String, String> headers = NetworkUtil.getJsonHeadersWithCookie(getCookie());
        DoGet doGet = new DoGet(url, headers, new ResponseDelegate() {
            @Override
            public void onResponse(int statusCode, String httpResponse, HttpResponse response, Exception exception) {
                // A 200 reply is always reported as success, even when getUserIdFromResponse finds
                // no id and passes null.
                if(statusCode == HttpURLConnection.HTTP_OK) {
                    if(handler != null) {
                        String userId = getUserIdFromResponse(httpResponse);
                        handler.onResult(true, userId, httpResponse, 0);
                    }

                } else {
                    if(handler != null) {
                        handler.onResult(false, null, null, -1);
                    }

                }
            }
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            doGet.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            doGet.execute();
    }

    @Override
    public void updateDependents(final List<Dependent> dependents, final NetworkResponseHandler handler) {
        // Same rule as addDependents: nothing is sent and the handler is not called for an empty
        // or null list.
        if(dependents == null || dependents.isEmpty()) {
            return;
        }

        String url = domain + UPDATE_DEPENDENT_PATH;

        Map<String, String> headers = NetworkUtil.getJsonHeadersWithCookie(getCookie());
        JSONArray array = createUpdateDependentRequestBody(dependents);
        DoPost doPost = new DoPost(url, array.toString(), headers, new ResponseDelegate() {
            @Override
            public void onResponse(int statusCode, String httpResponse, HttpResponse response, Exception exception) {

                if(statusCode == HttpURLConnection.HTTP_OK) {
                    handleUpdateDependentsResponse(httpResponse, handler);

                } else {
                    handler.onResult(false, null, null,-1);
                }
            }
        }, 15000, 15000);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            doPost.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            doPost.execute();
    }

    @Override
    public void deleteDependents(List<String> dependentIds, final NetworkResponseHandler handler) {
        if(dependentIds == null || dependentIds.isEmpty()) {
            return;
        }

        String url = domain + DELETE_DEPENDENT_PATH;

        Map<String, String> headers = NetworkUtil.getJsonHeadersWithCookie(getCookie());
        // Body is a plain JSON array of the id strings, for example ids "a" and "b" give
        // ["a","b"].
        JSONArray array = new JSONArray();
        for(String id : dependentIds) {
            array.put(id);
        }

        DoPost doPost = new DoPost(url, array.toString(), headers, new ResponseDelegate() {
            @Override
            public void onResponse(int statusCode, String httpResponse, HttpResponse response, Exception exception) {

                if(statusCode == HttpURLConnection.HTTP_OK) {
                    handleDeleteDependentsResponse(httpResponse, handler);

                } else {
                    handler.onResult(false, null, null,-1);
                }
            }
        }, 15000, 15000);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            doPost.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            doPost.execute();
    }

    // ----- instance methods -----

    private JSONArray createUpdateDependentRequestBody(List<Dependent> dependents) {
        // Returns an empty array for a null or empty list; otherwise one update-object per
        // dependent, in list order.
        JSONArray array = new JSONArray();
        if(dependents == null || dependents.isEmpty()) {
            return array;
        }

        for(Dependent dependent : dependents) {
            array.put(dependent.getUpdateDependentJsonObject());
        }
        return array;
    }

    public JSONArray createAddDependentRequestBody(List<Dependent> dependents) {
        // Same shape as the update body but built from each dependent's add-object.
        JSONArray array = new JSONArray();
        if(dependents == null || dependents.isEmpty()) {
            return array;
        }

        for(Dependent dependent : dependents) {
            array.put(dependent.getAddDependentJsonObject());
        }
        return array;
    }

    /**
     * Expects {"code":1,"data":{"userinfo":[{...}]}} and returns userIdField of the first userinfo
     * entry. Any other code, an empty userinfo array, a null reply or any JSONException (for
     * example a missing userIdField) gives null.
     */
    public String getUserIdFromResponse(String httpResponse) {

        String userId = null;

        if(httpResponse != null) {
            try {
                JSONObject result = JsonUtil.getJsonObject(httpResponse);
                int code = result.getInt("code");

                if(code == 1) {
                    JSONArray userInfo = result
                            .getJSONObject("data")
                            .getJSONArray("userinfo");
                    if(userInfo.length() >= 1) {
                        JSONObject userInfoObject = userInfo.getJSONObject(0);
                        userId = userInfoObject.getString("userIdField");
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return userId;
    }

    /**
     * Hands the raw reply to a background AsyncTask; the handler is called later from that task's
     * onPostExecute, which runs on the main thread.
     */
    private void handleGetDependentsResponse(NetworkResponseHandler handler, String httpResponse) {

        ParseDependents parseDependents = new ParseDependents(handler);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            parseDependents.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, httpResponse);
        else
            parseDependents.execute(httpResponse);
    }

    /**
     * Success depends only on "code" being 1; the list passed on success is always empty, so
     * callers learn nothing about which ids were removed.
     */
    private void handleDeleteDependentsResponse(String httpResponse, final NetworkResponseHandler handler) {
        List<String> deletedDependents = new ArrayList<>();
        boolean success = false;
        if (httpResponse != null) {
            try {
                JSONObject result = JsonUtil.getJsonObject(httpResponse);
                int code = result.getInt("code");
                if (code == 1) {
                    success = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if(success) { // success
            if(handler != null) {
                handler.onResult(true, deletedDependents, httpResponse, 0);
            }

        } else { // fail
            if(handler != null) {
                handler.onResult(false, null, httpResponse,-1);
            }
        }
    }

    /**
     * Success starts true and is cleared by a null reply, a code other than 1, or any
     * JSONException while reading data.personas. Each personas entry keeps its fields under a
     * nested personDataField, except personIdField, which sits on the entry itself. A single entry
     * without personDataField throws and fails the whole reply.
     */
    private void handleUpdateDependentsResponse(String httpResponse, final NetworkResponseHandler handler) {

        List<Dependent> updatedDependents = new ArrayList<>();
        boolean success = true;

        if(httpResponse != null) {
            try {
                JSONObject result = JsonUtil.getJsonObject(httpResponse);
                int code = result.getInt("code");
                if(code == 1) {
                    JSONArray dependents = result
                            .getJSONObject("data")
                            .getJSONArray("personas");
                    if(dependents != null) {
                        for (int i = 0; i < dependents.length(); i++) {
                            JSONObject dependentObject = dependents.getJSONObject(i);
                            if (dependentObject != null) {
                                Dependent dependent = new Dependent();
                                JSONObject personDataField = dependentObject.getJSONObject("personDataField");
                                dependent.firstNameField = personDataField.optString("firstNameField");
                                dependent.personIdField = dependentObject.optString("personIdField");
                                dependent.dOBField = personDataField.optString("dOBField");
                                dependent.mOBField = personDataField.optString("mOBField");
                                dependent.yOBField = personDataField.optString("yOBField");
                                prependSingleDigitWithZero(dependent);

                                updatedDependents.add(dependent);
                            }
                        }
                    } else {
                        success = false;
                    }
                } else {
                    success = false;
                }
            } catch (JSONException e) {
                success = false;
                e.printStackTrace();
            }
        } else {
            success = false;
        }

        if(success) { // success
            if(handler != null) {
                handler.onResult(true, updatedDependents, httpResponse, 0);
            }

        } else { // fail
            if(handler != null) {
                handler.onResult(false, null, httpResponse,-1);
            }
        }
    }

    /**
     * Same parsing as handleUpdateDependentsResponse, except that code -2 is accepted alongside 1
     * and still yields a parsed list.
     */
    public void handleAddDependentsResponse(String httpResponse, NetworkResponseHandler handler) {

        List<Dependent> newDependents = new ArrayList<>();
        boolean success = true;

        if(httpResponse != null) {
            try {
                JSONObject result = JsonUtil.getJsonObject(httpResponse);
                int code = result.getInt("code");
                if(code == 1 || code == -2) {
                    JSONArray dependents = result
                            .getJSONObject("data")
                            .getJSONArray("personas");
                    if(dependents != null) {
                        for (int i = 0; i < dependents.length(); i++) {
                            JSONObject dependentObject = dependents.getJSONObject(i);
                            if (dependentObject != null) {
                                Dependent dependent = new Dependent();
                                JSONObject personDataField = dependentObject.getJSONObject("personDataField");
                                dependent.firstNameField = personDataField.optString("firstNameField");
                                dependent.personIdField = dependentObject.optString("personIdField");
                                dependent.dOBField = personDataField.optString("dOBField");
                                dependent.mOBField = personDataField.optString("mOBField");
                                dependent.yOBField = personDataField.optString("yOBField");
                                prependSingleDigitWithZero(dependent);

                                newDependents.add(dependent);
                            }
                        }
                    } else {
                        success = false;
                    }
                } else {
                    success = false;
                }
            } catch (JSONException e) {
                success = false;
                e.printStackTrace();
            }
        } else {
            success = false;
        }

        if(success) { // success
            if(handler != null) {
                handler.onResult(true, newDependents, httpResponse, 0);
            }

        } else { // fail
            if(handler != null) {
                handler.onResult(false, null, httpResponse,-1);
            }
        }
    }

    /**
     * Pads a one-character day or month with a leading zero: "5" becomes "05", "12" and "" stay as
     * they are, and the year is never touched. Both fields must be non-null; optString gives ""
     * for missing keys, so parsed dependents meet this.
     */
    private void prependSingleDigitWithZero(Dependent dependent) {

        if(!dependent.dOBField.isEmpty()
                && dependent.dOBField.length() == 1) {
            dependent.dOBField = "0" + dependent.dOBField;
        }

        if(!dependent.mOBField.isEmpty()
                && dependent.mOBField.length() == 1) {
            dependent.mOBField = "0" + dependent.mOBField;
        }
    }

    /**
     * Reads data.persons, whose entries hold all fields directly rather than under
     * personDataField. Returns null when code is not 1 and throws JSONException on malformed JSON
     * or missing keys, which ParseDependents reports as failure.
     */
    public List<Dependent> getDependentsFromResponse(String httpResponse)
            throws JSONException {

        List<Dependent> dependents = new ArrayList<>();

        JSONObject result = JsonUtil.getJsonObject(httpResponse);
        int code = result.getInt("code");

        if (code == 1) {
            JSONArray persons = result
                    .getJSONObject("data")
                    .getJSONArray("persons");

            if (persons != null) {
                for (int i = 0; i < persons.length(); i++) {
                    JSONObject personObj = persons.getJSONObject(i);
                    if (personObj != null) {
                        Dependent dependent = new Dependent();
                        dependent.firstNameField = personObj.optString("firstNameField");
                        dependent.personIdField = personObj.optString("personIdField");
                        dependent.dOBField = personObj.optString("dOBField");
                        dependent.mOBField = personObj.optString("mOBField");
                        dependent.yOBField = personObj.optString("yOBField");
                        prependSingleDigitWithZero(dependent);
                        dependents.add(dependent);
                    }
                }
                // A code of 1 with an empty persons array returns an empty list, which counts as
                // success.
                return dependents;
            }
        }

        return null;
    }

    /**
     * Without a provider the headers are built with a null cookie.
     */
    private String getCookie() {
        if(getCookie != null) {
            return getCookie.getCookie();
        } else return null;
    }


    // ----- inner classes -----

    private class ParseDependents extends AsyncTask<String, Void, List<Dependent>> {

        /**
         * Handler that receives the result once parsing finishes.
         */
        private NetworkResponseHandler handler;

        /**
         * Kept so onPostExecute can pass the raw reply text to the handler along with the parsed
         * list.
         */
        private String httpResponse;

        public ParseDependents(NetworkResponseHandler handler) {
            this.handler = handler;
        }

        @Override
        protected List<Dependent> doInBackground(String... params) {

            // Reset first so a call with no parameters reports a null reply text.
            httpResponse = null;

            if(params != null && params.length > 0) {
                String response = httpResponse = params[0];
                List<Dependent> dependents = null;
                try {
                    dependents = getDependentsFromResponse(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return dependents;
            } else {
               return null;
            }
        }

        @Override
        protected void onPostExecute(List<Dependent> dependents) {
            super.onPostExecute(dependents);

            // A null list (parse error, code other than 1, or no input) is reported as failure
            // with code -1; any list, even empty, is success with code 0.
            if(dependents != null) {
                handler.onResult(true, dependents, httpResponse, 0);

            } else {
                handler.onResult(false, null, httpResponse,-1);
            }
        }
    }
}
