package com.beltenex.baby.utils;

/**
 * Used in a callback where the operation can either succeed or fail.
 * 
 * @param <T> - the return object for success.
 */
public interface OperationCallback<T> {
    public void onSuccess(T object);
    /**
     * Failure carries an untyped Object, so callers must check what they receive.
     */
    public void onFailure(Object object);
}
