/*
 * Callback receiving a success flag, result object, raw reply and code.
 */
package com.beltenex.baby.regapi;

public interface NetworkResponseHandler {

    void onResult(boolean success, Object delegateObject, String httpResponse, int statusCode);
}
