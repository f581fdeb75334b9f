package com.beltenex.photo_data;

/**
 * A callback interface for communicating with PhotoDataAPI implementations.
 *
 */
public interface PhotoDataCallback {
    /**
     * A callback for a PhotoDataAPI method to communicate the result of an operation.
     * @param success true if the call succeeded.
     * @param status a status code for this operation.
     * @param errorMsg an error message, if any.
     * @param returnValue the return value of the operation, or null if there isn't one.
     */
    public void onResult(boolean success, int status, String errorMsg, Object returnValue);
}
