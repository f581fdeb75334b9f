package com.beltenex.adLibrary;

/**
 * Load and fail hooks that AdHandler calls after its AdListener callbacks have run, either at once
 * or in request order through ExecuteCallbacksInSubmittedOrderListener.
 */
public interface AdListenerNoSuperCall {

    void onAdLoadedNoSuper();

    void onAdFailedNoSuper();
}
