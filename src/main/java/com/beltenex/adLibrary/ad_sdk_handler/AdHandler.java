/*
 * Receives the ad SDK's load and failure events and routes each one either to the
 * ExecuteCallbacksInSubmittedOrderListener, if one is set, passing this handler, or directly to
 * the subclass hooks onAdLoadedNoSuper and onAdFailedNoSuper. Each instance carries a GUID string,
 * random by default, that callers can read or replace.
 */
package com.beltenex.adLibrary.ad_sdk_handler;

import com.google.android.gms.ads.AdListener;
import com.beltenex.adLibrary.AdListenerNoSuperCall;
import com.beltenex.adLibrary.ExecuteCallbacksInSubmittedOrderListener;

import java.util.UUID;

/**
 * Base listener for an ad that gets loaded
 */
public abstract class AdHandler extends AdListener implements AdListenerNoSuperCall {
    /**
     * While null, events go straight to the subclass hooks; once set, only the listener is told
     * and the hooks are not called from here.
     */
    private ExecuteCallbacksInSubmittedOrderListener executeCallbacksInSubmittedOrderListener;
    /**
     * A fresh random UUID string per instance, assigned when the object is created.
     */
    private String guid= UUID.randomUUID().toString();

    public void onAdLoaded() {
        super.onAdLoaded();
        if(executeCallbacksInSubmittedOrderListener != null) {
            executeCallbacksInSubmittedOrderListener.onAdLoaded(this);
        }else{
            onAdLoadedNoSuper();
        }
    }

    /**
     * The error code goes only to the superclass; neither the listener nor onAdFailedNoSuper
     * receives it.
     */
    public void onAdFailedToLoad(int errorCode) {
        super.onAdFailedToLoad(errorCode);
        if(executeCallbacksInSubmittedOrderListener != null) {
            executeCallbacksInSubmittedOrderListener.onAdFailed(this);
        }else{
            onAdFailedNoSuper();
        }

    }

    public void setExecuteCallbacksInSubmittedOrderListener(ExecuteCallbacksInSubmittedOrderListener executeCallbacksInSubmittedOrderListener) {
        this.executeCallbacksInSubmittedOrderListener = executeCallbacksInSubmittedOrderListener;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }
}
