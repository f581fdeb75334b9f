/*
 * Sends photo GET, multipart upload, POST, PUT and DELETE requests to one of several selectable
 * hosts, and turns the JSON replies into callback results. Every request URL is the current base
 * URL plus the caller's path with its leading slash removed; a path without a leading slash is
 * dropped, so only the base URL is used. Each request carries an Accept header and, if non-empty,
 * the network delegate's cookie. The delegate's haltOperation can veto a request, which reports
 * failure to the callback. Requests run synchronously through executeOnCaller when
 * runOnCallerThread is set, and otherwise on the AsyncTask thread pool; the forceExecute methods
 * always use the pool. Uploads read the local file, optionally scaling, recompressing or
 * converting it to JPEG according to the options delegate, and responses go through
 * handleResponse, which parses the reply's data object into a PhotoDataObject.
 */
package com.beltenex.photo_data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;

import com.beltenex.baby.network.DoDelete;
import com.beltenex.baby.network.DoGet;
import com.beltenex.baby.network.DoPost;
import com.beltenex.baby.network.DoPut;
import com.beltenex.baby.network.ResponseDelegate;
import com.beltenex.baby.utils.DateUtil;
import com.beltenex.baby.utils.JsonUtil;
import com.beltenex.baby.utils.RunOnMainAfterDelayTask;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkPhotoDataAPI implements PhotoDataAPI {

    /**
     * Values for domainMode; getBaseUrl maps each one to a base URL, and ENVIRONMENT_CUSTOM uses
     * customDomain instead of a fixed constant.
     */
    public static final int ENVIRONMENT_PROD = 0;
    public static final int ENVIRONMENT_DEV01 = 1;
    public static final int ENVIRONMENT_DEV02 = 2;
    public static final int ENVIRONMENT_QA00 = 3;
    public static final int ENVIRONMENT_QA01 = 4;
    public static final int ENVIRONMENT_PERF = 5;
    public static final int ENVIRONMENT_CUSTOM = 6;

    /**
     * Every base URL ends in "/" so that a path with its leading slash removed can be appended
     * directly.
     */
    public static final String PHOTO_PROD_DOMAIN = "https://photoapi.example/private/";
    public static final String PHOTO_DEV01_DOMAIN = "http://photoapi.dev01.example/private/";
    public static final String PHOTO_DEV02_DOMAIN = "http://photoapi.dev02.example/private/";
    public static final String PHOTO_QA00_DOMAIN = "http://photoapi.qa00.example/private/";
    public static final String PHOTO_QA01_DOMAIN = "http://photoapi.qa01.example/private/";
    public static final String PHOTO_PERF_DOMAIN = "http://photoapi.perf.example/private/";


    /**
     * Has no members and is discarded after compilation, so it only marks which ints hold an
     * environment constant and restricts nothing.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface DomainMode {
    }

    /**
     * Default options when none are given: no scaling, compression or conversion. Quality 100 and
     * an unbounded maximum dimension mean nothing is shrunk even if these values are read.
     */
    private class NullOptionsDelegate implements PhotoOptionsDelegate {
        @Override
        public int compressionLevel() {
            return 100;
        }

        @Override
        public boolean shouldScale() {
            return false;
        }

        @Override
        public boolean shouldCompress() {
            return false;
        }

        @Override
        public int scalingMaxDimensionLength() {
            return Integer.MAX_VALUE;
        }

        @Override
        public boolean convertToJpg() {
            return false;
        }
    }

    /**
     * Default network delegate: no cookie, a null path (so requests hit the bare base URL), and no
     * request is ever halted.
     */
    private class NullNetworkDelegate implements NetworkPhotoDelegate {
        @Override
        public String getCookie() {
            return null;
        }

        @Override
        public String getPathAndOtherURIForPhoto(PhotoData data) {
            return null;
        }

        @Override
        public boolean haltOperation(String path, Map<String, String> headers, Object data) {
            return false;
        }
    }

    /**
     * Host hooks consulted on every request. getCookie may be called up to three times per
     * request, so it should return a stable value.
     */
    public interface NetworkPhotoDelegate {
        String getCookie();

        String getPathAndOtherURIForPhoto(PhotoData photoData);

        /**
         * Receives the final URL, the headers map and the PhotoData for getPhoto and postPhoto, or
         * null for the path-based methods; returning true cancels the request and reports failure.
         */
        boolean haltOperation(String path, Map<String, String> headers, Object data);
    }

    /**
     * Read only while building an upload body, through readBytes and its helpers.
     */
    public interface PhotoOptionsDelegate {
        boolean shouldScale();

        boolean shouldCompress();

        int scalingMaxDimensionLength();

        int compressionLevel();

        boolean convertToJpg();
    }

    /**
     * Selects the base URL; it starts on production and is changed by setHostMode or
     * setCustomHost.
     */
    private @DomainMode
    int domainMode = ENVIRONMENT_PROD;
    /**
     * Used only in ENVIRONMENT_CUSTOM mode; setCustomHost makes sure it ends in "/".
     */
    private String customDomain;
    /**
     * Never null: the constructor and setter replace null with the default implementation, so no
     * call site needs a null check.
     */
    private PhotoOptionsDelegate photoOptionsDelegate = new NullOptionsDelegate();
    private NetworkPhotoDelegate networkDelegate = new NullNetworkDelegate();
    /**
     * When true, both requests and halt notifications run synchronously on whatever thread called
     * the public method.
     */
    private boolean runOnCallerThread = false;

    /**
     * Indices into the {width, height} array built in shouldResize.
     */
    private static final int LARGEST_DIMENSION_WIDTH = 0;
    private static final int LARGEST_DIMENSION_HEIGHT = 1;
    
    /**
     * Keeps a prepared request together with the URL and headers it was built with, so
     * haltOperation is shown exactly what would be sent before the request is started. call is
     * typed Object, so the executors check its concrete type before casting.
     */
    private class CallData {
        public Object call;
        public Map<String, String> headers;
        public String path;
    }

    /**
     * Uses the default options delegate, so uploads are sent as raw file bytes.
     */
    public NetworkPhotoDataAPI(NetworkPhotoDelegate networkDelegate) {
        this.networkDelegate = networkDelegate ==  null ? new NullNetworkDelegate() :  networkDelegate;
    }

    public NetworkPhotoDataAPI(NetworkPhotoDelegate networkDelegate,PhotoOptionsDelegate photoOptionsDelegate) {
        this.networkDelegate = networkDelegate ==  null ? new NullNetworkDelegate() :  networkDelegate;
        this.photoOptionsDelegate = photoOptionsDelegate == null ? new NullOptionsDelegate() : photoOptionsDelegate;
    }

    /**
     * Builds a GET for the delegate's path and reports the parsed reply through handleResponse.
     */
    @Override
    public void getPhoto(PhotoData photoData, final PhotoDataCallback callback) {

        // A null photo returns without calling the callback at all.
        if (photoData == null) {
            // invalid parameters
            return;
        }

        String baseURLString = getBaseUrl();
        String path = networkDelegate.getPathAndOtherURIForPhoto(photoData);

        // Example: "/photos/42" becomes "photos/42", while "photos/42" becomes "", leaving only
        // the base URL.
        String photoPath = path != null && path.startsWith("/") ? path.replaceFirst("/", "") : "";

        String resultingPath = baseURLString + photoPath;

        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        if (networkDelegate.getCookie() !=  null && !networkDelegate.getCookie().isEmpty()) {
            headers.put("Cookie", networkDelegate.getCookie());
        }

        // The headers map is passed to haltOperation before DoGet is built from the same map, so
        // the delegate sees exactly what will be sent.
        if (continueOperation(resultingPath, headers, photoData, callback) == false) {
            return;
        }

        // Only the status code and body text reach handleResponse; the HttpResponse and callError
        // are not read here.
        DoGet doGet = new DoGet(resultingPath, headers, new ResponseDelegate() {
            @Override
            public void onResponse(int statusCode, String responseText, HttpResponse response, Exception callError) {
                handleResponse(statusCode, responseText, callback);
            }
        });
        // Caller mode bypasses the AsyncTask machinery and runs through executeOnCaller.
        if (runOnCallerThread) {
            doGet.executeOnCaller();

        } else {
            // From Honeycomb on, plain execute() runs AsyncTasks one at a time, so the thread pool
            // is named explicitly to let requests overlap.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                doGet.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                doGet.execute();
            }
        }
    }

    /**
     * Uploads the photo's local file as a single multipart part named photoFile.
     */
    @Override
    public void postPhoto(PhotoData photo, final PhotoDataCallback callback) {
        if (photo == null) {
            // invalid parameters
            return;
        }

        // Each upload gets a fresh UUID-based boundary, which makes it unlikely to appear inside
        // the image bytes.
        String boundary = generateBoundaryString();
        byte[] body = getBody(photo, boundary);
        // An unreadable or undecodable file fails before the halt check, and the callback runs
        // immediately on the calling thread even when runOnCallerThread is false.
        if (body == null) {
            if (callback != null) {
                callback.onResult(false, 0, null, null);
            }
            return;
        }

        Map<String, String> headers = new HashMap<>();
        // The boundary in this header must match the one written into the body, or the server
        // cannot split the parts.
        headers.put("Content-Type", getContentType(boundary));
        headers.put("Accept", "application/json");
        if (networkDelegate.getCookie() !=  null && !networkDelegate.getCookie().isEmpty()) {
            headers.put("Cookie", networkDelegate.getCookie());
        }

        String baseURLString = getBaseUrl();
        String path = networkDelegate.getPathAndOtherURIForPhoto(photo);

        // Same leading-slash rule as getPhoto: a path without a leading slash is reduced to the
        // bare base URL.
        String photoPath = path != null && path.startsWith("/") ? path.replaceFirst("/", "") : "";

        String resultingPath = baseURLString + photoPath;

        // As in getPhoto, the delegate sees the headers before DoPost is built from them; here
        // they include the multipart Content-Type.
        if (continueOperation(resultingPath, headers, photo, callback) == false) {
            return;
        }

        DoPost doPost = new DoPost(resultingPath, body, headers, new ResponseDelegate() {
            @Override
            public void onResponse(int statusCode, String responseText, HttpResponse response, Exception callError) {
                handleResponse(statusCode, responseText, callback);
            }
        }, 45000, 45000);
        if (runOnCallerThread) {
            doPost.executeOnCaller();

        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                doPost.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                doPost.execute();
            }
        }
    }

    /**
     * Sends a POST with no body to an arbitrary path, with the caller's headers added to the
     * defaults.
     */
    @Override
    public void postPath(String path, Map<String, String> headers, final PhotoDataCallback callback) {
        CallData callData = constructPostPath(path, headers, callback);

        if (continueOperation(callData.path, callData.headers, null, callback) == false) {
            return;
        }

        // constructPostPath always stores a DoPost, so this check only guards the cast. A halted
        // request has already notified the callback in continueOperation.
        if (callData.call instanceof DoPost) {
            //Execute network call
            if (runOnCallerThread) {
                ((DoPost)callData.call).executeOnCaller();

            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    ((DoPost)callData.call).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    ((DoPost)callData.call).execute();
                }
            }
        }
    }

    /**
     * Same flow as postPath, but sends a bodiless PUT.
     */
    @Override
    public void putPath(String path, Map<String, String> headers, final PhotoDataCallback callback) {
        CallData callData = constructPutPath(path, headers, callback);

        if (continueOperation(callData.path, callData.headers, null, callback) == false) {
            return;
        }

        if (callData.call instanceof DoPut) {
            //Execute network call
            if (runOnCallerThread) {
                ((DoPut)callData.call).executeOnCaller();

            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    ((DoPut)callData.call).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    ((DoPut)callData.call).execute();
                }
            }
        }

    }

    /**
     * Unlike postPath and putPath, this takes no extra headers, so only Accept and the cookie are
     * sent.
     */
    @Override
    public void deletePath(String path, final PhotoDataCallback callback) {
        final CallData callData = constructDeletePath(path, null, callback);

        if (continueOperation(callData.path, callData.headers, null, callback) == false) {
            return;
        }

        if (callData.call instanceof DoDelete) {
            
            if (runOnCallerThread) {
                ((DoDelete)callData.call).executeOnCaller();

            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    ((DoDelete)callData.call).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    ((DoDelete)callData.call).execute();
                }
            }

        }
    }

    /**
     * Merges the caller's headers over the defaults. Entries with a null or empty key or value are
     * skipped, and because they are added after Accept and Cookie they can replace them; for
     * example, a caller-supplied Accept of "text/plain" overrides "application/json".
     */
    private CallData constructPutPath(String path, Map<String, String> headers, final PhotoDataCallback callback) {
        CallData callData = new CallData();

        Map<String, String> myHeaders = new HashMap<>();
        myHeaders.put("Accept", "application/json");
        if (networkDelegate.getCookie() !=  null && !networkDelegate.getCookie().isEmpty()) {
            myHeaders.put("Cookie", networkDelegate.getCookie());
        }
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                if (key != null && !key.isEmpty() && value != null && !value.isEmpty()) {
                    myHeaders.put(key, value);
                }
            }
        }

        String baseURLString = getBaseUrl();
        String photoPath = path != null && path.startsWith("/") ? path.replaceFirst("/", "") : "";

        String resultingPath = baseURLString + photoPath;

        // The PUT carries no body; all data must travel in the path or headers.
        DoPut doPut = new DoPut(resultingPath, null, myHeaders, new ResponseDelegate() {
            @Override
            public void onResponse(int statusCode, String responseText, HttpResponse response, Exception callError) {
                handleResponse(statusCode, responseText, callback);
            }
        });

        callData.headers = myHeaders;
        callData.path = resultingPath;
        callData.call = doPut;

        return callData;
    }

    /**
     * Same header merge and URL rule as constructPutPath; the DoPost is built with no body.
     */
    private CallData constructPostPath(String path, Map<String, String> headers, final PhotoDataCallback callback) {
        CallData callData = new CallData();

        Map<String, String> myHeaders = new HashMap<>();
        myHeaders.put("Accept", "application/json");
        if (networkDelegate.getCookie() !=  null && !networkDelegate.getCookie().isEmpty()) {
            myHeaders.put("Cookie", networkDelegate.getCookie());
        }
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                if (key != null && !key.isEmpty() && value != null && !value.isEmpty()) {
                    myHeaders.put(key, value);
                }
            }
        }

        String baseURLString = getBaseUrl();
        String photoPath = path != null && path.startsWith("/") ? path.replaceFirst("/", "") : "";

        String resultingPath = baseURLString + photoPath;

        DoPost doPost = new DoPost(resultingPath, null, myHeaders, new ResponseDelegate() {
            @Override
            public void onResponse(int statusCode, String responseText, HttpResponse response, Exception callError) {
                handleResponse(statusCode, responseText, callback);
            }
        }, 20000, 20000);

        callData.headers = myHeaders;
        callData.path = resultingPath;
        callData.call = doPost;

        return callData;
    }

    /**
     * Same header merge and URL rule as constructPutPath; only the forceExecute variant passes
     * caller headers here.
     */
    private CallData constructDeletePath(String path, Map<String, String> headers, final PhotoDataCallback callback) {
        CallData callData = new CallData();

        Map<String, String> myHeaders = new HashMap<>();
        myHeaders.put("Accept", "application/json");
        if (networkDelegate.getCookie() !=  null && !networkDelegate.getCookie().isEmpty()) {
            myHeaders.put("Cookie", networkDelegate.getCookie());
        }
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                if (key != null && !key.isEmpty() && value != null && !value.isEmpty()) {
                    myHeaders.put(key, value);
                }
            }
        }

        String baseURLString = getBaseUrl();
        String photoPath = path != null && path.startsWith("/") ? path.replaceFirst("/", "") : "";

        String resultingPath = baseURLString + photoPath;

        // The request is only built here; the caller decides whether and where it runs.
        DoDelete doDelete = new DoDelete(resultingPath, myHeaders, new ResponseDelegate() {
            @Override
            public void onResponse(int statusCode, String responseText, HttpResponse response, Exception callError) {
                handleResponse(statusCode, responseText, callback);
            }
        });

        callData.headers = myHeaders;
        callData.path = resultingPath;
        callData.call = doDelete;

        return callData;
    }

    /**
     * Always runs the request on the thread pool, ignoring runOnCallerThread; a halt notification
     * in continueOperation still follows that flag.
     */
    public void forceExecutePostOnBackgroundThread(String path, Map<String, String> headers, final PhotoDataCallback callback) {
        CallData callData = constructPostPath(path, headers, callback);

        if (continueOperation(callData.path, callData.headers, null, callback) == false) {
            return;
        }

        if (callData.call instanceof DoPost) {
            //Execute network call
            DoPost call = (DoPost) callData.call;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                call.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                call.execute();
            }
        }
    }

    /**
     * PUT counterpart of forceExecutePostOnBackgroundThread, with the same threading rule.
     */
    public void forceExecutePutOnBackgroundThread(String path, Map<String, String> headers, final PhotoDataCallback callback) {
        CallData callData = constructPutPath(path, headers, callback);

        if (continueOperation(callData.path, callData.headers, null, callback) == false) {
            return;
        }

        if (callData.call instanceof DoPut) {
            //Execute network call
            DoPut call = (DoPut) callData.call;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                call.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                call.execute();
            }
        }
    }

    /**
     * DELETE counterpart that, unlike deletePath, accepts extra headers.
     */
    public void forceExecuteDeleteOnBackgroundThread(String path, Map<String, String> headers, final PhotoDataCallback callback) {
        CallData callData = constructDeletePath(path, headers, callback);

        if (continueOperation(callData.path, callData.headers, null, callback) == false) {
            return;
        }

        if (callData.call instanceof DoDelete) {
            DoDelete call = (DoDelete) callData.call;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                call.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                call.execute();
            }
        }
    }

    /**
     * Returns true when the request may proceed. On a veto it reports (false, 0, null, null) to
     * the callback and returns false, and every caller then returns without starting the request.
     */
    private boolean continueOperation(String path, Map<String, String> headers, PhotoData photoData, final PhotoDataCallback callback) {
        final RunOnMainAfterDelayTask.RunOnMain runOnMain = new RunOnMainAfterDelayTask.RunOnMain() {
            @Override
            public void runOnMain() {
                if (callback != null) {
                    callback.onResult(false, 0, null, null);
                }
            }
        };

        // This check runs before any network work, so a veto costs nothing but the prepared
        // request object.
        if (networkDelegate.haltOperation(path, headers, photoData)) {
            //Cancel the operation and report failure to the callback
            if (runOnCallerThread) {
                // In caller mode the failure callback runs synchronously before this method
                // returns.
                runOnMain.runOnMain();
            } else {
                // Otherwise the callback is handed to a RunOnMainAfterDelayTask built with 0 and
                // started like the network tasks, so the failure arrives after this method
                // returns.
                RunOnMainAfterDelayTask networkResponseTask = new RunOnMainAfterDelayTask(0);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    networkResponseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, runOnMain);
                } else {
                    networkResponseTask.execute(runOnMain);
                }
            }
            return false;
        }

        return true;
    }

    /**
     * Any status other than 200, or a null body, is a failure whose result object is the raw
     * parsed JSON, which may be null. A 200 reply succeeds only if its JSON status is "OK" in any
     * letter case, and its result is always a PhotoDataObject. For example, 201 with a valid body
     * is a failure, and 200 with {"status":"ok"} is a success.
     */
    private void handleResponse(int statusCode, String responseText, PhotoDataCallback callback) {

        if (statusCode != 200 || responseText == null) {
            if (callback != null) {
                callback.onResult(false, statusCode, responseText, getJsonObject(responseText));
            }
            return;
        }

        //No Error!!!!
        if (callback != null) {

            // The body is parsed once and shared by wasSuccessful and parseResponse.
            JSONObject jsonObject = getJsonObject(responseText);

            callback.onResult(wasSuccessful(jsonObject), statusCode, responseText, parseResponse(jsonObject));
        }
    }

    /**
     * Turns a parse error into null, so callers treat unparseable text the same as a missing body.
     */
    private JSONObject getJsonObject(String responseText) {
        JSONObject jsonObject = null;

        try {
            jsonObject = JsonUtil.getJsonObject(responseText);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Always returns a PhotoDataObject. A null input or a missing "data" object yields an empty
     * one, and absent fields leave their setters uncalled.
     */
    private Object parseResponse(JSONObject jsonObject) {
        PhotoDataObject photoDataObject = new PhotoDataObject();

        if (jsonObject != null) {
            try {
                JSONObject dataObject = jsonObject.getJSONObject("data");

                //Here is where we get photoData object from dataObject

                try {
                    // Each field has its own try block so that one bad value, such as an
                    // unparseable date, does not stop the remaining fields from being read.
                    String jsonData = dataObject.optString("ExternalUrl", null);
                    if (jsonData != null) {
                        photoDataObject.setRemotePath(jsonData);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // A missing SizeBytes is stored as 0 rather than skipped.
                    int jsonData = dataObject.optInt("SizeBytes", 0);
                    photoDataObject.setSizeBytes(jsonData);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    String jsonData = dataObject.optString("MimeType", null);
                    if (jsonData != null) {
                        photoDataObject.setMimeType(jsonData);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    String jsonData = dataObject.optString("MD5Hash", null);
                    if (jsonData != null) {
                        photoDataObject.setHash(jsonData);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    String jsonData = dataObject.optString("_id", null);
                    if (jsonData != null) {
                        photoDataObject.setGuid(jsonData);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    String jsonData = dataObject.optString("Name", null);
                    if (jsonData != null) {
                        photoDataObject.setFileName(jsonData);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    String jsonData = dataObject.optString("CreatorId", null);
                    if (jsonData != null) {
                        photoDataObject.setCreatorId(jsonData);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    String jsonData = dataObject.optString("UpdatedBy", null);
                    if (jsonData != null) {
                        photoDataObject.setUpdatedBy(jsonData);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    String jsonData = dataObject.optString("OwnerId", null);
                    if (jsonData != null) {
                        photoDataObject.setOwnerId(jsonData);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    String jsonData = dataObject.optString("CreateDate", null);
                    if (jsonData != null) {
                        // Server date strings are converted through DateUtil before being stored;
                        // a conversion exception is caught just below and leaves the date unset.
                        photoDataObject.setCreateDate(DateUtil.getUtcFromServerDate(jsonData));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    String jsonData = dataObject.optString("UpdateDate", null);
                    if (jsonData != null) {
                        photoDataObject.setUpdateDate(DateUtil.getUtcFromServerDate(jsonData));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return photoDataObject;
    }

    /**
     * A missing "status" key throws JSONException, which is caught and reported as false.
     */
    private boolean wasSuccessful(JSONObject jsonObject) {
        boolean wasSuccess = false;
        try {
            if (jsonObject != null) {
                String status = jsonObject.getString("status");
                if (status != null && status.equalsIgnoreCase("OK")) {
                    wasSuccess = true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return wasSuccess;
    }

    /**
     * Any unrecognised mode value falls through to default and uses production.
     */
    private String getBaseUrl() {
        switch (domainMode) {
            case ENVIRONMENT_PROD:
            default:
                return PHOTO_PROD_DOMAIN;

            case ENVIRONMENT_DEV01:
                return PHOTO_DEV01_DOMAIN;

            case ENVIRONMENT_DEV02:
                return PHOTO_DEV02_DOMAIN;

            case ENVIRONMENT_QA00:
                return PHOTO_QA00_DOMAIN;

            case ENVIRONMENT_QA01:
                return PHOTO_QA01_DOMAIN;

            case ENVIRONMENT_PERF:
                return PHOTO_PERF_DOMAIN;

            case ENVIRONMENT_CUSTOM:
                // A custom mode with a null or empty host also falls back to production.
                if (customDomain != null && !customDomain.isEmpty()) {
                    return customDomain;
                } else {
                    return PHOTO_PROD_DOMAIN;
                }
        }
    }

    private String getContentType(String boundary) {
        return String.format("multipart/form-data; boundary=%s", boundary);
    }

    /**
     * Returns null when the file cannot be read. The body has one part: the opening boundary line,
     * the Content-Disposition and Content-Type headers, a blank line, the image bytes, a CRLF and
     * the closing boundary "--boundary--".
     */
    private byte[] getBody(PhotoData photo, String boundary) {
        String fileType = getFileType(photo);
        String fileName = photo.getFileName();
        byte[] photoData = readBytes(photo.getLocalPath());
        if (photoData == null) {
            return null;
        }
        // Scaling, compression or conversion produce JPEG bytes, so the part is labelled to match.
        if (isJpegData(photoData) && !fileType.equalsIgnoreCase("jpg") && !fileType.equalsIgnoreCase("jpeg")) {
            // Example: "IMG.png" holding JPEG bytes is sent as "IMG.jpg" with type jpeg. A name
            // whose only dot is its first character, such as ".pic", keeps its whole name and
            // becomes ".pic.jpg".
            fileType = "jpeg";
            if (fileName != null) {
                int dot = fileName.lastIndexOf('.');
                fileName = (dot > 0 ? fileName.substring(0, dot) : fileName) + ".jpg";
            }
        }

        // All header text is UTF-8, so a non-ASCII file name is sent as UTF-8 bytes inside the
        // quoted filename.
        byte[] boundaryPrefix = String.format("--%s\r\n", boundary).getBytes(Charset.forName("UTF-8"));
        byte[] contentDisposition = String.format("Content-Disposition: form-data; name=\"photoFile\"; filename=\"%s\"\r\n", fileName).getBytes(Charset.forName("UTF-8"));
        byte[] contentType = String.format("Content-Type: image/%s\r\n\r\n", fileType).getBytes(Charset.forName("UTF-8"));
        byte[] newlineAndPostfix = "\r\n".getBytes(Charset.forName("UTF-8"));
        byte[] postfix = String.format("--%s--\r\n", boundary).getBytes(Charset.forName("UTF-8"));

        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bos.write(boundaryPrefix);
            bos.write(contentDisposition);
            bos.write(contentType);
            bos.write(photoData);
            bos.write(newlineAndPostfix);
            bos.write(postfix);
            return bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * An explicit file type on the photo wins; otherwise the text after the last dot of the local
     * path is used, but only if that dot comes after the last "/" or "\".
     */
    private String getFileType(PhotoData photo) {
        if (photo.getFileType() != null && !photo.getFileType().isEmpty()) {
            return photo.getFileType();
        }
        if (photo.getLocalPath() != null && !photo.getLocalPath().isEmpty()) {
            String path = photo.getLocalPath();

            //Get the last period
            int extPeriod = path.lastIndexOf('.');

            //Get the last seperator
            int dirSepFs = path.lastIndexOf('/');
            int dirSepWin = path.lastIndexOf('\\');
            int dirSep = Math.max(dirSepFs, dirSepWin);

            //If dir sep is after the extension period its part of the name not the extension
            if (extPeriod > dirSep) {
                String extension = path.substring(extPeriod + 1);
                return extension;
            }
        }
        //No type found
        return "";
    }

    /**
     * The UUID makes every boundary different, so two uploads never share one.
     */
    private String generateBoundaryString() {
        String boundary = String.format("Boundary-%s", UUID.randomUUID().toString());
        return boundary;
    }

    /**
     * Tests for the JPEG start-of-image marker FF D8 followed by the FF that opens the next
     * marker; fewer than three bytes is never treated as JPEG.
     */
    private static boolean isJpegData(byte[] data) {
        return data.length >= 3 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xD8 && (data[2] & 0xFF) == 0xFF;
    }

    /**
     * Decodes only the image bounds, without allocating pixels, and compares the longer side with
     * the configured maximum. Example: 4000x3000 with a maximum of 2048 returns true. With the
     * default unbounded maximum it never returns true, and any exception gives false.
     */
    private boolean shouldResize(String photoPath) {
        boolean shouldResize = false;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(photoPath, options);
            int[] dimensions = new int[]{options.outWidth, options.outHeight};

            // A square image takes the height branch, which gives the same answer because both
            // sides are equal.
            if (dimensions[0] > dimensions[1]) {
                //Is wide
                if (dimensions[LARGEST_DIMENSION_WIDTH] > photoOptionsDelegate.scalingMaxDimensionLength()) {
                    shouldResize = true;
                }
            } else {
                //Is Tall
                if (dimensions[LARGEST_DIMENSION_HEIGHT] > photoOptionsDelegate.scalingMaxDimensionLength()) {
                    shouldResize = true;
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }

        return shouldResize;
    }

    /**
     * Chooses among scaling, recompressing, converting and raw reading. Any exception is caught
     * and returns null, which postPhoto reports as a failed upload.
     */
    private byte[] readBytes(String photoPath) {

        byte[] fileBytes = null;

        try {

            // Scaling happens only when the delegate allows it and the image is actually larger
            // than the maximum; smaller images fall through to the other branch.
            if (photoOptionsDelegate.shouldScale() && shouldResize(photoPath)) {
                //TODO: May need to support the user of other file types... Maybe start with mime type

                //We need to rescale the image and compress if necessary
                //Does not compress unless the user sets photo user sets it

                Bitmap bitmap = getScaledAutoBackupBitmap(photoPath);
                if (bitmap != null) {
                    if (photoOptionsDelegate.shouldCompress()) {
                        fileBytes = getBytesFromBitmap(bitmap, photoOptionsDelegate.compressionLevel());
                    } else {
                        // Even without compression, a scaled image is re-encoded as JPEG at
                        // quality 100, which is why getBody may relabel the part.
                        fileBytes = getBytesFromBitmap(bitmap, 100);
                    }
                }

            } else {
                //We dont need to rescale the image, but we may need to change type
                //and/or compress

                if (photoOptionsDelegate.shouldCompress()) {
                    // Compression without scaling decodes the full-size image and re-encodes it as
                    // JPEG at the chosen quality.
                    Bitmap bitmap = BitmapFactory.decodeFile(photoPath, new BitmapFactory.Options());
                    fileBytes = getBytesFromBitmap(bitmap, photoOptionsDelegate.compressionLevel());
                } else {
                    fileBytes = getBytesOfPath(photoPath);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return fileBytes;
    }

    /**
     * Gets a byte[] from the passed in Bitmap
     *
     * @param bitmap The bitmap to be converted
     * @return byte[] from given bitmap
     */
    private byte[] getBytesFromBitmap(Bitmap bitmap, int compressionLevel) {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, compressionLevel, stream);

            ByteArrayInputStream bis = new ByteArrayInputStream(stream.toByteArray());
            BitmapFactory.decodeStream(bis);
            return stream.toByteArray();

        } finally {
            bitmap.recycle();
        }
    }

    /**
     * Gets a byte[] of the file at the given path, converted to JPEG if required
     *
     * @param pathName The path to the file
     * @return byte[] of file at given path
     */
    private byte[] getBytesOfPath(String pathName) throws IOException {
        try {
            // The extension check is case-sensitive, so "photo.JPG" counts as not JPEG and is
            // converted when convertToJpg is set.
            boolean isJpg = pathName.endsWith(".jpg") || pathName.endsWith(".jpeg");

            if (photoOptionsDelegate.convertToJpg() && !isJpg) {
                // Conversion goes through the scaling helper, so the converted image's longer side
                // is set to scalingMaxDimensionLength even when shouldScale is false. A null
                // bitmap falls through to the final return null.
                Bitmap bitmap = getScaledAutoBackupBitmap(pathName);
                if (bitmap != null) {
                    return getBytesFromBitmap(bitmap, 100);
                }
            } else {
                File file = new File(pathName);
                // The buffer is sized from the file length on disk and filled with one read call.
                int size = (int) file.length();
                byte[] bytes = new byte[size];

                BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
                buf.read(bytes, 0, bytes.length);
                buf.close();

                return bytes;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Returns null for a null or empty path, an out-of-memory error while scaling, or any
     * exception. Example: 4000x3000 with a maximum of 1000 is landscape, so the target is 1000x750
     * and the sample size is 4; the file is decoded at 1000x750 and then scaled to exactly that
     * size.
     */
    private Bitmap getScaledAutoBackupBitmap(String photo) {
        try {
            Bitmap bitmap;
            if (photo != null && !photo.isEmpty()) {
                Bitmap srcBitmap = null;
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(photo, options);

                // A square image is treated as landscape, so its width is set to the maximum.
                boolean portrait = options.outHeight > options.outWidth;

                int dstWidth;
                int dstHeight;
                float height = options.outHeight;
                float width = options.outWidth;

                if (!portrait) {
                    dstWidth = photoOptionsDelegate.scalingMaxDimensionLength();
                    dstHeight = (int) (photoOptionsDelegate.scalingMaxDimensionLength() / width * height);
                } else {
                    dstHeight = photoOptionsDelegate.scalingMaxDimensionLength();
                    dstWidth = (int) (photoOptionsDelegate.scalingMaxDimensionLength() * width / height);
                }

                // Decoding at a power-of-two subsample first keeps memory low; the exact target
                // size is reached afterwards by createScaledBitmap.
                options.inSampleSize = findBestSampleSize(options.outWidth, options.outHeight, dstWidth, dstHeight);
                options.inJustDecodeBounds = false;

                // Try to load the bitmap from the storage area, retry until heap runs out of memory
                while (true) {
                    try {
                        srcBitmap = BitmapFactory.decodeFile(photo, options);
                        break;
                    } catch (OutOfMemoryError e) {
                        //Sample size needs to be even
                        options.inSampleSize += 2;
                    }
                }

                // try to scale the bitmap
                try {
                    bitmap = Bitmap.createScaledBitmap(srcBitmap, dstWidth, dstHeight, true);
                    // createScaledBitmap can return its input unchanged, so the source is recycled
                    // only when a new bitmap was made.
                    if (bitmap != srcBitmap) {
                        srcBitmap.recycle();
                    }

                } catch (OutOfMemoryError e) {
                    return null;
                }

                // set result values
                return bitmap;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Returns the largest power of two that does not exceed the smaller of the width and height
     * ratios, and at least 1, so the decoded image stays at least as large as the target in both
     * dimensions. Example: 3000x2000 to 1000x667 gives ratios 3.0 and about 2.999, so the result
     * is 2.
     */
    private static int findBestSampleSize(int actualWidth, int actualHeight, int desiredWidth, int desiredHeight) {
        double wr = (double) actualWidth / desiredWidth;
        double hr = (double) actualHeight / desiredHeight;
        double ratio = Math.min(wr, hr);
        float n = 1.0f;
        while ((n * 2) <= ratio) {
            n *= 2;
        }
        return (int) n;
    }

    //***********GETTERS AND SETTERS**************
    public @DomainMode int getHostMode() {
        return domainMode;
    }

    /**
     * Does not clear customDomain, so switching back to ENVIRONMENT_CUSTOM later reuses the last
     * custom host.
     */
    public void setHostMode(@DomainMode int hostMode) {
        this.domainMode = hostMode;
    }

    /**
     * Affects requests started after this call; it also decides how halt notifications are
     * delivered.
     */
    public void setRunOnCallerThread(boolean runOnCallerThread) {
        this.runOnCallerThread = runOnCallerThread;
    }

    public boolean isRunOnCallerThread() {
        return runOnCallerThread;
    }

    /**
     * Null restores the default options, which turn off scaling, compression and conversion for
     * later uploads.
     */
    public void setPhotoOptionsDelegate(PhotoOptionsDelegate photoOptionsDelegate) {
        this.photoOptionsDelegate = photoOptionsDelegate == null ? new NullOptionsDelegate() : photoOptionsDelegate;
    }

    /**
     * Always switches to custom mode. A non-empty host without a trailing "/" gets one appended,
     * so stripped paths join correctly; a null or empty host makes getBaseUrl fall back to
     * production.
     */
    public void setCustomHost(String host) {
        domainMode = ENVIRONMENT_CUSTOM;
        customDomain = host;
        if (customDomain != null && !customDomain.isEmpty() && !customDomain.endsWith("/")) {
            customDomain += "/";
        }
    }
}
