/*
 * Copies bundled zip archives out of raw resources into a target directory and unzips them there
 * on a background thread, reporting completion to an OnUpdateListener. The first parameter is the
 * target directory, and any further parameters name the archives; with none, content.zip is used.
 * With oldBehavior true the listener is called from inside doInBackground, otherwise onPostExecute
 * calls it with the returned result.
 */
package com.beltenex.baby.update;

import android.os.AsyncTask;
import android.os.StatFs;
import android.util.Log;

import com.beltenex.baby.Application;
import com.beltenex.baby.R;
import com.beltenex.baby.utils.ZipUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UnzipContentTask extends AsyncTask<String, Float, Boolean> {
    OnUpdateListener mUpdatable;
    private boolean oldBehavior;

    public UnzipContentTask(OnUpdateListener updateable,boolean oldBehavior) {
        mUpdatable = updateable;
        this.oldBehavior = oldBehavior;
    }

    @Override
    protected Boolean doInBackground(String... params) {

        try {
            File zipFileDir = new File(params[0]);
            File storageDir = new File(Application.get().getApp_Directory());
            // Below 41 MB free nothing is extracted: the memory flag is cleared and true is still
            // returned. Example: 10,000 free blocks of 4,096 bytes give about 39.06 MB, so
            // extraction is skipped.
            if(megabytesAvailable(storageDir) < 41){
                Application.get().setMemoryAvailable(false);
                if (oldBehavior){
                mUpdatable.onUpdateComplete(true);
                }
                return true;
            }
            // A directory that does not exist reports canWrite false, so this creates it along
            // with any missing parents.
            if (!zipFileDir.canWrite()) {
                zipFileDir.mkdirs();
            }
            if(params.length == 1){
                extractZip(zipFileDir, "content.zip");
            }
            else{
                // Starts at 1 because params[0] is the target directory.
                for(int i =1; i<params.length;i++){
                    Log.v("UNZip", params[i]);
                    extractZip(zipFileDir, params[i]);
                }
            }
            if (oldBehavior) {
                mUpdatable.onUpdateComplete(true);
            }
            Log.v("UnzipContentTask","Finsihed");
            return true;
        } catch (Exception e) {
            // Any extraction failure returns false, which reaches the listener through
            // onPostExecute when oldBehavior is false.
            Log.e("UnzipContentTask", "Extraction failed", e);
            if (oldBehavior) {
                mUpdatable.onUpdateComplete(false);
            }
        }
        return false;

    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if(!oldBehavior)
        mUpdatable.onUpdateComplete(result);
    }

    private void extractZip(File zipFileDir,String name) throws IOException {
        // A name containing legal reads R.raw.legal; every other name, such as content.zip, reads
        // R.raw.content.
        int zipResource = (name.contains("legal")) ? R.raw.legal : R.raw.content;
        InputStream zipIs = Application.get().getApplicationContext()
                .getResources().openRawResource(zipResource);
        BufferedInputStream zin = new BufferedInputStream(zipIs, 4096);

        File localZipFile = new File(zipFileDir.getPath() + "/" + name);
        if(!localZipFile.exists()) {
            localZipFile.createNewFile();
        }
        OutputStream zos = new FileOutputStream(localZipFile);

        int byteCount = 0;
        byte[] buffer = new byte[4096];
        // The first pass writes zero bytes, and each later pass writes the previous read until
        // read returns -1 at end of stream.
        while (byteCount != -1) {
            zos.write(buffer, 0, byteCount);
            byteCount = zin.read(buffer, 0, 4096);
        }
        zos.close();
        try {
            ZipUtils.unzip(name, zipFileDir.getPath(), "ZIP_PASSWORD_PLACEHOLDER",
                    mUpdatable);
            // The copied archive is deleted only after a successful unzip. On failure it stays on
            // disk and the error is rethrown wrapped in an IOException.
            localZipFile.delete();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("UnzipContentTask", e.getMessage());
            zipIs.close();
            throw new IOException(e);
        }
        zipIs.close();
    }
    public static float megabytesAvailable(File f) {
        StatFs stat = new StatFs(f.getPath());
        // The casts to long keep block size times block count from overflowing int before the
        // division by 1,048,576 bytes per megabyte.
        float mbAvailable = ((long)stat.getBlockSize() * (long)stat.getAvailableBlocks()) / 1048576f;
        Log.i("UnzipContentTask",Float.valueOf(mbAvailable).toString());
        return mbAvailable;
    }

}
