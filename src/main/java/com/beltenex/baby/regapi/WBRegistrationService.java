/*
 * Sends sign-up and login requests through a replaceable RegistrationAPI and turns each JSON reply
 * into one NetworkResponseHandler.onResult call. That call carries a success flag, an optional
 * error map or message, and an integer result code. A successful sign-up chains into login with
 * onSignUp set, so the same login parser reports failures after registration with their own codes.
 * A successful login stores the matching Set-Cookie values and the email through Settings, using
 * the context held by the singleton. It also sets a beacon property from the sign-up type and
 * reports that type as the result code. getInstance has to run first, because it sets both the api
 * and the context that the success path reads.
 */
package com.beltenex.baby.regapi;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import com.beltenex.baby.Application;
import com.beltenex.baby.network.ResponseDelegate;
import com.beltenex.baby.utils.BabyUtils;
import com.beltenex.baby.utils.JsonUtil;
import com.beltenex.baby.utils.Settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is a wrapper for the registration api retrieved from the network.
 * It creates the JSON and deciphers the JSON into {@link NetworkResponseHandler}
 *
 */
public class WBRegistrationService {
	/**
	 * On success the result code is the parsed sign-up type, so these two values also reach
	 * callers as success codes, not only as beacon selectors.
	 */
	public static final int REGISTRATION_NEW_USER_CODE = 1;
	public static final int REGISTRATION_NEWSLETTER_UPGRADE = 2;
	public static final int GENERIC_FAILURE_CODE = 2415123;
	public static final int LOGIN_CANNOT_CONNECT = 66125123;
	public static final int SUCCESSFUL_REG_BUT_LOGIN_CANNOT_CONNECT = 140242;
    public static final int SUCCESSFUL_REG_BUT_LOGIN_GENERIC_ERROR = 9940242;

	/**
	 * Reported when login gets a 200 reply with stat "success" but the HttpResponse object is
	 * null.
	 */
	public static final int INCORRECT_NAME_PASSWORD = -1;

    /**
     * A failed login with this code is the only case that carries a readable message. A successful
     * login whose sign-up type is null or not numeric also reports 0, but with the success flag
     * true.
     */
    public static final int SERVER_ERROR = 0;
    /**
     * Tells the callback that its second argument is a map of field errors keyed by PASSWORD_KEY
     * and EMAIL_KEY.
     */
    public static final int CHECK_ERROR_MAP = 1023412;
    public static final int CONNECTION_ISSUE = 4349230;
    public static final String PASSWORD_KEY = "password";
    public static final String EMAIL_KEY = "email";

    private RegistrationAPI api;
    /**
     * Shared by every caller. Each getInstance call replaces its api and context, so the most
     * recent caller's values apply to everyone holding the instance.
     */
    private static WBRegistrationService instance;
    private Context context;

    private WBRegistrationService(RegistrationAPI api) {
        this.api = api;
    }

    /**
     * Reads the base URL from the "reg_base_url" setting. A null context skips Settings and keeps
     * the default. A new network API is built on every call.
     */
    public static WBRegistrationService getInstance(Context context) {
        Context appContext = getAppContext(context);
        String baseUrl = "https://regapi.beltenex.com";
        if (appContext != null) {
           baseUrl = Settings.singleton(appContext).getSetting("reg_base_url", "https://regapi.beltenex.com");
        }
        return getInstance(appContext, new WBNetworkRegistrationAPI(baseUrl));
    }

    /**
     * Get this class
     * @param api is the API you wish to communicate over, if null - default uses a default API implementation {@link WBNetworkRegistrationAPI}
     * @return the singleton of this class with the provided api
     */
    public static WBRegistrationService getInstance(Context context, RegistrationAPI api) {
        Context appContext = getAppContext(context);

        // A null api falls back to the default base URL and ignores any stored "reg_base_url"
        // setting.
        if(api == null)
            api = new WBNetworkRegistrationAPI("https://regapi.beltenex.com");
        if(instance == null)
            instance = new WBRegistrationService(api);
        else
            instance.api = api;

        // Overwritten on every call, even with null, and later read by onSuccessfulLogin to save
        // settings.
        instance.context = appContext;

        return instance;
    }

    /**
     * Uses onSignUp false, so connection failures report LOGIN_CANNOT_CONNECT and parse failures
     * report GENERIC_FAILURE_CODE.
     */
    public void login(String email, String password, final String signUpType, final NetworkResponseHandler callback) {
        login(email, password, signUpType, callback, false);
    }

    /**
     * Login with a provided email/password
     *
     * @param email is the user's email
     * @param password is the user's password
     * @param callback is the response handler
     */
    public void login(final String email, String password, final String signUpType, final NetworkResponseHandler callback, final boolean onSignUp) {
        // Any status other than 200 maps straight to a cannot-connect code. A 200 reply is parsed
        // from its "d" object, and any missing key falls to the catch below.
        this.api.login(email, password, new ResponseDelegate() {
            @Override
            public void onResponse(int code, String data, HttpResponse response, Exception error) {
                if(code == 200) {
                    try {
                        JSONObject authObject = JsonUtil.getJsonObject(data).getJSONObject("d");
                        String stat = authObject.getString("stat");
                        if(stat != null && stat.equals("success")) {
                            onSuccessfulLogin(email, signUpType, response, callback);
                        } else if (callback != null){
                            int errorCode = authObject.getInt("code");

                            // Only code 0 gets a message taken from the reply. Every other code is
                            // passed through unchanged with a null message, for the caller to
                            // interpret.
                            if(errorCode == SERVER_ERROR) {
                                String errorMessage = extractErrorMessage(authObject);
                                callback.onResult(false, null, errorMessage, errorCode);
                            } else {
                                callback.onResult(false, null, null, errorCode);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if(onSignUp)
                            callback.onResult(false, null, null, SUCCESSFUL_REG_BUT_LOGIN_GENERIC_ERROR);
                        else
                            callback.onResult(false, null, null, GENERIC_FAILURE_CODE);
                    }
                } else {
                    if(onSignUp)
                        callback.onResult(false, null, null, SUCCESSFUL_REG_BUT_LOGIN_CANNOT_CONNECT);
                    else
                        callback.onResult(false, null, null, LOGIN_CANNOT_CONNECT);
                }
            }
        });
    }

    /**
     * Reads data.msg and strips its HTML, so "<b>Wrong</b> password" becomes "Wrong password". The
     * fixed text is used only when msg is empty. A missing "data" or "msg" throws, and login's
     * catch turns that into a generic failure code.
     */
    private String extractErrorMessage(JSONObject authObject) throws JSONException {
        JSONObject data = authObject.getJSONObject("data");
        if(data != null) {
            String readable = data.getString("msg");
            if(readable != null && !readable.isEmpty()) {
                return Html.fromHtml(readable).toString();
            }
        }
        return "Sign In Error, please try again.";
    }

    /**
     * Sign up then attempt to log on successfully
     * @param email is the user's email
     * @param password is the user's password
     * @param callback is the response handler
     */
    public void signUpThenSignInOnSuccess(final String email, final String password, final String signUpType, final NetworkResponseHandler callback) {
        // A status other than 200 reports CONNECTION_ISSUE, and a reply that fails to parse
        // reports GENERIC_FAILURE_CODE. Only stat "success" moves on to login.
        this.api.signUp(email, password, signUpType, new ResponseDelegate() {
            @Override
            public void onResponse(int code, String data, HttpResponse response, Exception error) {
                if(code == 200) {
                    try {
                        JSONObject json = JsonUtil.getJsonObject(data).getJSONObject("d");
                        String status = json.getString("stat");
                        // Read before stat is checked, so a reply without "code" fails with
                        // GENERIC_FAILURE_CODE even when stat is "success".
                        String signUpError = json.getString("code");
                        if(status != null && status.equals("success")) {
                            // The server's "code" value, not the caller's signUpType, goes on to
                            // login as the sign-up type. onSuccessfulLogin parses it into the
                            // success result, so 1 reports a new user and 2 a newsletter upgrade.
                            // This login runs with onSignUp true, so failures report the
                            // SUCCESSFUL_REG_BUT_LOGIN codes.
                            onSuccessfulSignUpTryToSignIn(email, password, signUpError, callback);
                        } else {
                            handleServerError(json, callback);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.onResult(false, null, null, GENERIC_FAILURE_CODE);
                    }
                } else {
                    callback.onResult(false, null, null, CONNECTION_ISSUE);
                }
            }
        });
    }

    /**
     * Field errors come from data.errors and go back with CHECK_ERROR_MAP. A missing "data" or
     * "errors" key throws to the caller's catch, which reports GENERIC_FAILURE_CODE.
     */
    private void handleServerError(JSONObject json, NetworkResponseHandler callback) throws JSONException {
        JSONObject data = json.getJSONObject("data");
        if(data != null) {
            JSONArray errors = data.getJSONArray("errors");
            if(errors != null) {
                Map<String, String> errorMap = extractMessages(errors);
                if(callback != null)
                    callback.onResult(false, errorMap, null, CHECK_ERROR_MAP);
                return;
            }
        }

        // fail safe.
        if(callback != null)
            callback.onResult(false, null, null, GENERIC_FAILURE_CODE);
    }

    /**
     * Entries named "password" fill PASSWORD_KEY, and entries named "email_address" or "user_name"
     * both fill EMAIL_KEY. Other names are ignored, and an entry that fails to parse is logged and
     * skipped. A later entry overwrites an earlier one with the same key. For example,
     * [{nm:"user_name",msg:"Taken"},{nm:"password",msg:"Too short"}] gives {email:"Taken",
     * password:"Too short"}. An empty array gives an empty map.
     */
    private Map<String, String> extractMessages(JSONArray errors) {
        Map<String, String> errorMap = new HashMap<String, String>();
        if(errors != null) {
            for(int i = 0; i < errors.length(); i++) {
                try {
                    JSONObject object = errors.getJSONObject(i);
                    if(object != null) {
                        String name = object.getString("nm");
                        if(name != null) {
                            if(name.equals("password")) {
                                handlePasswordError(object, errorMap);
                            } else if (name.equals("email_address") || name.equals("user_name")) {
                                handleEmailError(object, errorMap);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return errorMap;
    }

    private void handleEmailError(JSONObject json, Map<String, String> errorMap) throws JSONException {
        String errorMessage = extractMessage(json);
        if(errorMessage != null)
            errorMap.put(EMAIL_KEY, errorMessage);
    }

    private void handlePasswordError(JSONObject json, Map<String, String> errorMap) throws JSONException {
        String errorMessage = extractMessage(json);
        if(errorMessage != null)
            errorMap.put(PASSWORD_KEY, errorMessage);
    }

    /**
     * Strips HTML and trims surrounding whitespace. Unlike extractErrorMessage, an empty result is
     * kept, so a blank msg still enters the map as "".
     */
    private String extractMessage(JSONObject json) throws JSONException {
        String message = json.getString("msg");
        if(message != null) {
            Spanned fromHtml = Html.fromHtml(message);
            if(fromHtml != null)
                return fromHtml.toString().trim();
        }
        return null;
    }

    private void onSuccessfulSignUpTryToSignIn(String email, String password, final String signUpType, NetworkResponseHandler callback) {
        login(email, password, signUpType, callback, true);
    }

    /**
     * Cookies are saved only when at least one matched, so with no match an earlier "auth_cookies"
     * value stays in place. The email is saved in every case. The cookie string goes to the
     * callback as both its second and third arguments. signUpType "2" reports code 2, while null
     * or "abc" reports 0.
     */
    private void onSuccessfulLogin(String email, String signUpType, HttpResponse response, NetworkResponseHandler callback) {
        if(response != null) {
            int finalRegistrationType = 0;
            String cookie = extractCookieString(response);
            if(!cookie.isEmpty()) {
                Settings.singleton(this.context).saveSetting("auth_cookies", cookie);
                BabyUtils.updateRegIDinSP(this.context, cookie);
            }
            Settings.singleton(this.context).saveSetting("preference_user_email", email);

            setupBeaconForSignUpType(signUpType);

            if(signUpType != null)
                try {
                    finalRegistrationType = Integer.parseInt(signUpType);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

            callback.onResult(true, cookie, cookie, finalRegistrationType);
        } else {
            callback.onResult(false, null, null, INCORRECT_NAME_PASSWORD);
        }
    }

    /**
     * Only types 1 and 2 set prop20. Any other number, or text that is not a number, leaves the
     * beacon unchanged.
     */
    private void setupBeaconForSignUpType(String signUpRespType) {
        if(signUpRespType != null)
            try {
                int type = Integer.parseInt(signUpRespType);
                if(type == REGISTRATION_NEW_USER_CODE) {
                    Application.get().getmBeacon().put("prop20", "beltenex.com/app-bby-registration/register-bby_reg-success_f-bby");
                } else if (type == REGISTRATION_NEWSLETTER_UPGRADE) {
                    Application.get().getmBeacon().put("prop20", "beltenex.com/app-bby-registration/register-bby_reg-upgrd-suc_bby");
                }
            } catch (NumberFormatException e) { }
    }

    /**
     * Gathers every element of every Set-Cookie header whose name contains "WBMD" and joins them
     * as name=value pairs separated by "; ". For example, the headers "WBMDA=x" and "other=y,
     * WBMDB=z" give "WBMDA=x; WBMDB=z". With no matches the result is an empty string.
     */
    private String extractCookieString(HttpResponse response) {
        List<String> cookieValues = new ArrayList<String>();
        boolean hasHeader = response != null && response.getHeaders("Set-Cookie") != null &&
                            response.getHeaders("Set-Cookie").length > 0;
        if(hasHeader) {
            Header[] cookies = response.getHeaders("Set-Cookie");
            for(Header header : cookies) {
                if(header != null && header.getElements() != null) {
                    HeaderElement[] elements = header.getElements();
                    for(HeaderElement element : elements) {
                        if(element.getName() != null && element.getName().contains("WBMD"))
                            cookieValues.add(element.getName() + "=" + element.getValue());
                    }
                }
            }
        }
        return TextUtils.join("; ", cookieValues);
    }

    /**
     * Keeps the application context where there is one, so the long-lived singleton never holds a
     * shorter-lived context. A null input returns null.
     */
    private static Context getAppContext(Context context) {
        Context appContext = context;
        if (context != null && context.getApplicationContext() != null) {
            appContext = context.getApplicationContext();
        }
        return appContext;
    }

}
