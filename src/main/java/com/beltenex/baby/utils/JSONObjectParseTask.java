package com.beltenex.baby.utils;

import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Parse the given String on a separate thread to avoid holding up the main thread. 
 * This might be useful for large Strings that can take time to parse an turn into 
 * a JsonObject.
 */
public class JSONObjectParseTask extends AsyncTask<String, Void, JSONObject> {

	// Used as the call back when this operation is complete.
	private CallBack callback;

	/*
	 * Initialize this Task with the given CallBack.
	 */
	public JSONObjectParseTask(CallBack callback) {
		// The callback may be null; the parse still runs and its result is dropped.
		this.callback = callback;
	}

	/*
	 * Parse the first given String into a JSON Object on this background thread.
	 * 
	 * @param to the array of Strings to parse - use just the first String.
	 * @return the JSONObject or null if it could not be parsed into such an object.
	 */
	@Override
	protected JSONObject doInBackground(String... to) {

		// Get the first string.
		JSONObject ret = null;
		// Only the first string is parsed and any extra ones are ignored. A null or empty argument
		// array yields null, but a null first string yields an empty JSONObject.
		if (to != null && to.length > 0) {

			// Try to parse and get the result.
			String strJson = to[0];
			try {
				ret = JsonUtil.getJsonObject(strJson);
			} // Log the error and return null.
			catch (JSONException e) {

				// A malformed string ends up as a null result rather than an exception.
				e.printStackTrace();
			}
		}
		return ret;
	}

	/*
	 * Fire the call back if any.
	 * 
	 * @return void
	 */
	@Override
	protected void onPostExecute(JSONObject result) {
		// This runs on the main thread, so the callback can touch views directly.
		super.onPostExecute(result);

		// Fire the call back.
		if (this.callback != null) {
			callback.onResult(result);
		}
	}

	/*
	 * Stand alone interface to use as the call back for this class.
	 */
	public interface CallBack {

		/*
		 * Fired on completion of the given parse operation.
		 * 
		 * @param the returned JSONObject or null of there was an error.
		 * @return void
		 */
		public void onResult(JSONObject result);
	}
}
