/*
 * Sends login and sign-up requests as form-encoded POST bodies to the registration service. Each
 * call builds the URL from the base domain and a path constant, fills a form body and starts a
 * DoPost task. The caller's ResponseDelegate gets the reply unchanged, with no parsing here.
 */
package com.beltenex.baby.regapi;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import com.beltenex.baby.network.DoPost;
import com.beltenex.baby.network.ResponseDelegate;

import java.util.HashMap;
import java.util.Map;

/**
 * Implementation of registration service
 */
public class WBNetworkRegistrationAPI implements RegistrationAPI {

    /**
     * Sent as the appid form field in both login and sign-up bodies.
     */
    public static final String APP_ID = "YOUR_APP_ID";

    public static final String SIGN_UP_PATH = "/regapi.svc/json/register";
    public static final String LOGIN_PATH = "/regapi.svc/json/login";

    private String domain;

    public WBNetworkRegistrationAPI(String domain) {

        // A null or empty domain falls back to the fixed default base address.
        if(domain == null || domain.isEmpty()) {
            domain = "https://www.regservice.example";
        }

        this.domain = domain;
    }

    @Override
    public void login(String email, String password, ResponseDelegate delegate) {

        String url = domain + LOGIN_PATH;

        // Email and password are percent-encoded with Uri.encode so characters such as & or =
        // cannot break the form fields; rememberme is always false.
        String body = String.format("username=%s&password=%s&rememberme=false&appid=%s", Uri.encode(email), Uri.encode(password), APP_ID);

        Map<String,String> headers = new HashMap<>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");

        // The two 20000 values passed here differ from the 15000 used by the dependent requests.
        DoPost doPost = new DoPost(url, body, headers, delegate, 20000, 20000);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            doPost.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            doPost.execute();
    }

    @Override
    public void signUp(String email, String password, String dob, ResponseDelegate delegate) {

        String url = domain + SIGN_UP_PATH;

        // Unlike email and password, dob is inserted as given, so it must already be in the format
        // the service expects; both acceptance fields are always sent as 1.
        String body = String.format("email_address=%s&password=%s&privacy_policy_accept=1&term_condition_accept=1&appid=%s&dtob=%s", Uri.encode(email), Uri.encode(password), APP_ID, dob);

        Map<String,String> headers = new HashMap<>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");

        DoPost doPost = new DoPost(url, body, headers, delegate, 20000, 20000);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            doPost.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            doPost.execute();
    }
}
