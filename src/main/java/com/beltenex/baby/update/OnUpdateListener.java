/*
 * Callbacks for update progress and outcome; UnzipContentTask calls onUpdateComplete and hands the
 * listener to ZipUtils.unzip.
 */
package com.beltenex.baby.update;

public interface OnUpdateListener {

    public void onUpdateAvailable(String sUpdateText);
    public void onUpdateNotAvailable(String sNoUpdateText);
    public void onUpdateComplete(boolean success);
    public void onNetworkError(int Cause);
    public void onProgressUpdate(int current);
    public void setProgressMessage(String message);
    public void setMaxProgress(int max);
}
