/*
 * Photo and path operations that return nothing directly; each takes a PhotoDataCallback, whose
 * onResult carries success, status, error message and any return value.
 */
package com.beltenex.photo_data;

import java.util.Map;

public interface PhotoDataAPI {
    public void postPhoto(PhotoData data, PhotoDataCallback callback);
    public void postPath(String path, Map<String,String> args, PhotoDataCallback callback);
    public void deletePath(String path, PhotoDataCallback callback);
    public void getPhoto(PhotoData photo, PhotoDataCallback callback);
    public void putPath(String path, Map<String,String> args, PhotoDataCallback callback);
}
