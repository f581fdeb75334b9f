/*
 * Delivers ad load results to the app in the order the requests were submitted. Each handler's
 * guid is queued with queueRequest before its ad loads; when a result arrives for a guid that is
 * queued but not first, its callback is held back. When the first queued guid reports, its
 * callback runs and then held callbacks are drained as long as they match the next guid in the
 * queue. For a queue of A, B, C where C loads first, C waits until A and then B have reported.
 */
package com.beltenex.adLibrary;

import com.beltenex.adLibrary.ad_sdk_handler.AdHandler;

import java.util.ArrayList;
import java.util.List;

public class ExecuteCallbacksInSubmittedOrderListener {
    /**
     * Guids in submission order; the head is the next result allowed to run.
     */
    private List<String> requestQueue = new ArrayList<String>();
    /**
     * Callbacks that arrived early, kept with their guid until their request reaches the head.
     */
    private List<AdCallbackWrapper> callbacksForLaterUnordered = new ArrayList<AdCallbackWrapper>();

    private class AdCallbackWrapper {
        public String guid;
        public Runnable callback;
    }

    public ExecuteCallbacksInSubmittedOrderListener() {

    }

    /**
     * Null guids are ignored, which keeps every queue entry usable in equals checks.
     */
    public void queueRequest(String ad) {
        if (ad != null) {
            requestQueue.add(ad);
        }
    }

    public void onAdLoaded(final AdHandler callback) {
        handleCallbackResult(callback.getGuid(), new Runnable() {
            @Override
            public void run() {
                callback.onAdLoadedNoSuper();
            }
        });
    }

    public void onAdFailed(final AdHandler callback) {
        handleCallbackResult(callback.getGuid(), new Runnable() {
            @Override
            public void run() {
                callback.onAdFailedNoSuper();
            }
        });
    }

    /**
     * Runs the callback at once when the queue is empty, when the guid is at the head (removing
     * it), or when the guid was never queued; otherwise parks it. Each immediate run is followed
     * by a drain so results that waited on this one can follow.
     */
    private void handleCallbackResult(String guid, Runnable callback) {
        boolean callOnLoad = false;

        if (requestQueue.size() > 0) {
            String ad = requestQueue.get(0);
            if (ad.equals(guid)) {
                requestQueue.remove(0);
                callOnLoad = true;
            } else if (!requestQueue.contains(guid)) {
                // This guid was never queued, so its result runs at once like an unordered handler.
                callOnLoad = true;
            } else {
                AdCallbackWrapper wrapper = new AdCallbackWrapper();
                wrapper.guid = guid;
                wrapper.callback = callback;
                callbacksForLaterUnordered.add(wrapper);
            }
        } else {
            callOnLoad = true;
        }

        if (callOnLoad) {
            callback.run();
            runQueuedCallbacks();
        }
    }

    /**
     * Stops at the first head whose result has not arrived, so a request that never reports holds
     * back every later one.
     */
    private void runQueuedCallbacks() {
        while (requestQueue.size() > 0) {
            String ad = requestQueue.get(0);
            if (ad == null) {
                break;
            }
            AdCallbackWrapper wrapper = findCallbackInList(ad);
            if (wrapper == null) {
                break;
            }
            requestQueue.remove(ad);
            callbacksForLaterUnordered.remove(wrapper);
            wrapper.callback.run();
        }
    }

    private AdCallbackWrapper findCallbackInList(String guid) {
        for (AdCallbackWrapper i : callbacksForLaterUnordered) {
            if (guid.equals(i.guid)) {
                return i;
            }
        }
        return null;
    }
}
