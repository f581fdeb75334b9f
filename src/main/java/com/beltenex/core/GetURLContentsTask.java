/*
 * Downloads the text at one URL on a background thread, trying up to three times with a two-second
 * pause between attempts. It then hands the text, or null, to a listener on the UI thread. The
 * ParseListener from the constructor takes priority. The GetURLContentsListener set through the
 * setter is called only when that ParseListener is null.
 */
package com.beltenex.core;

import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.beltenex.baby.xmlParser.ParseListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class GetURLContentsTask extends AsyncTask<String, Double, String> {

    /**
     * Counts failed attempts across the loop; three null results from connect end the retries.
     */
    private int numOfTry = 0;
    private ParseListener _pl;
    private GetURLContentsListener getURLContentsListener;

	public GetURLContentsTask(ParseListener pl){
		_pl = pl;
	}

	@Override
	protected String doInBackground(String... params) {
		String res = null;
		try {
			while (numOfTry < 3) {
				// Only the first parameter is fetched; any further URLs are ignored.
				res = connect(params[0]);
				if (res != null)
					return res;
				numOfTry++;
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					// Restores the interrupt flag and stops retrying, so the task returns the last
					// null result.
					Thread.currentThread().interrupt();
					break;
				}

			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	@Override
	protected void onPostExecute(String result) {
        // At most one listener is notified, and it is called even when result is null.
        if (_pl != null)
		    _pl.onComplete(result);
        else if (getURLContentsListener != null)
            getURLContentsListener.onContentsDownloaded(result);
	}

    public void setGetURLContentsListener(GetURLContentsListener getURLContentsListener) {
        this.getURLContentsListener = getURLContentsListener;
    }

    public GetURLContentsListener getGetURLContentsListener() {
        return getURLContentsListener;
    }

    private String connect(String url) {
		HttpURLConnection conn = null;
		InputStream in = null;
		try {
			conn = (HttpURLConnection)
                    FirebasePerfUrlConnection.instrument(new URL(url).openConnection());

			// Both values are in milliseconds: 30 seconds to connect and 30 seconds for each read.
			conn.setReadTimeout(30000);
			conn.setConnectTimeout(30000);

			in = conn.getInputStream();

			ByteArrayOutputStream content = new ByteArrayOutputStream();

			int readBytes = 0;
			byte[] sBuffer = new byte[1024];
			// Appends 1024-byte chunks until read returns -1 at the end of the stream.
			while ((readBytes = in.read(sBuffer)) > 0) {
				content.write(sBuffer, 0, readBytes);
			}

			// Return result from buffered stream
			String dataAsString = new String(content.toByteArray());

			content.flush();
			content.close();
			in.close();

			return dataAsString;
		} catch (Exception e) {
			// Any failure is logged and null is returned, which makes doInBackground wait and try
			// again.
			Log.i(getClass().getName(), e.getMessage(), e);

		} finally {
			// This runs on success as well; closing an already closed stream has no effect.
			if (in != null) {
				try {
					in.close();
				} catch (IOException ignored) {
				}
			}
			if (conn != null)
				conn.disconnect();
		}
		return null;

	}


}
