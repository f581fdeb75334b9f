/*
 * Downloads the resource at a URL into a local file and reports success through a callback. It
 * runs either as an AsyncTask, with the body in the background and the callback on the UI thread,
 * or synchronously through runOnCallerThread. The params array carries the URL first and the
 * target path second.
 */
package com.beltenex.baby.utils;

import android.os.AsyncTask;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadUrlToFile extends AsyncTask<String, Void, Boolean> {

    /**
     * Receives the outcome in onPostExecute; may be null, in which case the result is dropped.
     */
    private DownloadUrlToFileResult callback;

    /**
     * Single-method listener that gets true only when a 200 response was fully written to disk.
     */
    public interface DownloadUrlToFileResult
    {
        void onResult(boolean success);
    }

    public DownloadUrlToFile(DownloadUrlToFileResult callback)
    {
        this.callback = callback;
    }

    /**
     * Runs the download and the callback directly on the calling thread, skipping AsyncTask
     * scheduling, so it blocks and must not be called on the main thread.
     */
    public void runOnCallerThread(String... params) {
        Boolean success = doInBackground(params);
        onPostExecute(success);
    }

    /**
     * Returns false before any network work when fewer than two params are given or either one is
     * null or empty.
     */
    @Override
    protected Boolean doInBackground(String... params) {
        String url = null;
        String filePath = null;
        if(params != null && params.length >= 2)
        {
            url = params[0];
            filePath = params[1];
        }

        if(url == null || url.isEmpty() || filePath == null || filePath.isEmpty())
            return false;

        HttpURLConnection connection = null;
        InputStream responseStream = null;
        OutputStream resultStream = null;
        try
        {
            URL urlObject = new URL(url);
            // Wraps the connection with Firebase Performance Monitoring so the request is
            // recorded; the cast assumes an http or https URL.
            connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(urlObject.openConnection());
            connection.connect();

            // Any status other than 200, including 204 or a 3xx left unfollowed, counts as failure
            // and writes nothing.
            if(connection.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
                responseStream = connection.getInputStream();
                File file = new File(filePath);
                if(!file.exists())
                {
                    file.createNewFile();
                }
                // Opening the stream truncates an existing file, so a partial earlier download is
                // overwritten rather than appended to.
                resultStream = new FileOutputStream(filePath);

                byte data[] = new byte[4096];
                int readyBytes;
                // Copies in 4096-byte chunks until read returns -1; each write uses the actual
                // count, since a read may fill only part of the buffer.
                while ((readyBytes = responseStream.read(data)) != -1)
                {
                    resultStream.write(data, 0, readyBytes);
                }
                resultStream.close();

                return true;
            } else {
                return false;
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
        finally
        {
            // Releases whatever was opened, in reverse order; close errors are ignored so they
            // cannot change the returned result.
            try
            {
                if(resultStream!=null)
                    resultStream.close();
                if(responseStream != null)
                    responseStream.close();
                if(connection != null)
                    connection.disconnect();
            }
            catch(Exception ex)
            {

            }
        }
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);

        // Null-checks the listener because the constructor accepts null.
        if(callback != null)
            callback.onResult(aBoolean);
    }
}
