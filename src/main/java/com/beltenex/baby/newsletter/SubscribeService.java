/*
 * Subscribes a child and an email address to a newsletter through two chained server calls.
 * subscribe first POSTs the child's details as JSON to the add-child endpoint. On a success reply,
 * or on a reply carrying code 109, it then sends a GET to the mapping endpoint with the child's
 * date of birth. If the first call fails in any other way, or the GET does not report success, it
 * saves the subscribe_newsletter flag in Settings so the subscription can be retried. Both calls
 * run as AsyncTasks with the saved auth cookie in their headers.
 */
package com.beltenex.baby.newsletter;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.beltenex.baby.database.objects.Babies;
import com.beltenex.baby.network.DoGet;
import com.beltenex.baby.network.DoPost;
import com.beltenex.baby.network.NetworkUtil;
import com.beltenex.baby.network.ResponseDelegate;
import com.beltenex.baby.regapi.NetworkResponseHandler;
import com.beltenex.baby.utils.JsonUtil;
import com.beltenex.baby.utils.Settings;
import com.beltenex.core.Tracking;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * The SubscribeService class handles subscribing a user to a newsletter
 */
public class SubscribeService
{
	/**
	 * The domain is prepended and the formatted query string is appended to build the GET URL.
	 */
	public static final String GET_MAPPING = "/api/reg/regapi.svc/jsonp/getnlappmapping?";
	/**
	 * Holds the encoded date of birth and the current time in milliseconds, so the URL differs on
	 * every call.
	 */
	public static final String GET_MAPPING_QUERY_STRING = "dob=%s&_=%s";
	public static final String ADD_CHILD_TO_CDS = "/api/reg/regapi.svc/cds/addchild";

	/**
	 * Created on the first getInstance call, which fixes both the domain and the context for all
	 * later calls.
	 */
	private static SubscribeService instance;

	// used for settings and tracking
	private Context context;
	private String domain;

	private SubscribeService(String domain)
	{
		// A null or empty domain falls back to the default base URL.
		if (domain == null || domain.isEmpty())
		{
			domain = "https://www.beltenex.com";
		}

		this.domain = domain;
	}

	public static SubscribeService getInstance(Context context)
	{
		if (instance == null)
		{
			String domain = "https://www.beltenex.com";
			if (context != null)
			{
				// The setting is read only when the singleton is first built, so later changes to
				// it are not seen.
				domain = Settings.singleton(context).getSetting("registration_base_url", "https://www.beltenex.com");
			}
			instance = new SubscribeService(domain);
			instance.context = context;
		}

		return instance;
	}

	/**
	 * Call this method to subscribe the passed in baby to a BelteNex newsletter
	 * @param baby the baby to subscribe
	 * @param email the email address to subscribe
	 */
	public void subscribe(final Babies baby, final String email)
	{
		final SubscribeService service = this;

		// The handler decides between moving on to the GET call and saving the retry flag.
		doAddChildCall(baby, email, new NetworkResponseHandler(){
			@Override
			public void onResult(boolean success, Object obj, final String response, int statusCode)
			{
				// success, or known failure code 109
				if (success || isKnownFailure(response))
				{
					// do jsonp call
					service.doJsonpCall(baby);
				}
				else
				{
					// remember that the user still needs to be subscribed
					Settings.singleton(service.context).saveBoolean("subscribe_newsletter", true);
				}
			}
		});

		return;
	}

	private boolean isKnownFailure(String response)
	{
		// A missing "d" or "code" key throws a JSONException, which leaves the result false.
		boolean result = false;

		JSONObject object;
		try
		{
			object = JsonUtil.getJsonObject(response);
			JSONObject code = object.getJSONObject("d");
			result = code.getInt("code") == 109;
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		return result;
	}

	private void doAddChildCall(final Babies baby, final String email, final NetworkResponseHandler responseHandler)
	{
		// Without a baby or an email this returns before anything is sent, so the handler is never
		// called and no retry flag is saved.
		if (baby == null || email == null || email.isEmpty())
		{
			return;
		}
		// Records an analytics event before the request goes out.
		Hashtable<String, String> omnitureHashtable = new Hashtable<String, String>();
		omnitureHashtable.put("prop20", "beltenex.com/app-bby-profile/nwsltr-signup_bby-nl-single");
		Tracking.getInstance(context).OmnitureTrackingAdHoc(omnitureHashtable);

		String url = domain + ADD_CHILD_TO_CDS;
		// The saved cookies, or an empty string when none are saved, go into the JSON headers.
		String cookie = Settings.singleton(context).getSetting("auth_cookies", "");
		Map<String, String> headers = NetworkUtil.getJsonHeadersWithCookie(cookie);
		DoPost addChildRequest = new DoPost(url, createAddChildBody(baby, email).toString(), headers, new ResponseDelegate(){
			@Override
			public void onResponse(int statusCode, String response, HttpResponse httpResponse, Exception e)
			{
				// Only an HTTP 200 reply with a body is checked for a success stat; any other
				// reply reports failure with status -1.
				if (statusCode == 200 && response != null &&
					responseHandler != null)
				{
					// The status passed on is 0 rather than 200; the handler relies on the success
					// flag and the response text.
					responseHandler.onResult(wasSuccessful(response), null, response, 0);
				}
				else if (responseHandler != null)
				{
					responseHandler.onResult(false, null, response, -1);
				}
			}

		}, 10000, 10000);
		// From Honeycomb on, execute runs tasks one at a time, so the thread pool lets this call
		// run alongside other tasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			addChildRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		}
		else
		{
			addChildRequest.execute(new Void[0]);
		}
	}

	private boolean wasSuccessful(String response)
	{
		boolean result = false;

		try
		{
			JSONObject jsonObject = JsonUtil.getJsonObject(response);
			jsonObject = jsonObject.getJSONObject("d");
			String stat = jsonObject.getString("stat");
			// A stat that contains "success" anywhere counts, for example "success" or
			// "successful"; the GET reply check requires an exact match.
			if (stat != null && stat.contains("success"))
			{
				result = true;
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		return result;
	}

	private String getUrlEscapedString(String value)
	{
		try
		{
			// If the encoding fails, the raw value is returned unencoded.
			return URLEncoder.encode(value, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}

		return value;
	}

	private void doJsonpCall(final Babies baby)
	{
		if (baby == null)
		{
			return;
		}

		// create query string and encode
		String queryString = String.format(GET_MAPPING_QUERY_STRING, getUrlEscapedString(baby.getDobAsMMddYYYY()), System.currentTimeMillis());
		// The date of birth is URL-encoded, so a value such as "a/b" is sent as "a%2Fb".
		String url = domain + GET_MAPPING + queryString;
		String cookie = Settings.singleton(context).getSetting("auth_cookies", "");
		Map<String, String> headers = NetworkUtil.getJsonHeadersWithCookie(cookie);

		DoGet getSubscriptionRequest = new DoGet(url, headers, new ResponseDelegate(){
			@Override
			public void onResponse(int statusCode, String response, HttpResponse httpResponse, Exception e)
			{
				// if the call failed, set a preference to try and subscribe the user again
				boolean successfulReply = statusCode == 200 && successfulJsonpCall(response);
				// A non-200 status or a reply without stat "success" sets the retry flag; a
				// success leaves the flag as it was and never clears it.
				if (!successfulReply)
				{
					Settings.singleton(context).saveBoolean("subscribe_newsletter", true);
				}
			}
			
		});
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			getSubscriptionRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		}
		else
		{
			getSubscriptionRequest.execute(new Void[0]);
		}
	}

	private boolean successfulJsonpCall(String response)
	{
		// A null body counts as failure without attempting to parse it.
		if (response == null)
		{
			return false;
		}

		boolean result = false;

		// parse response
		JSONObject jsonObject;
		try
		{
			jsonObject = JsonUtil.getJsonObject(response);
			// Requires "d.stat" to equal "success" exactly; a missing key fails through
			// JSONException, and a NullPointerException is also caught.
			result = jsonObject.getJSONObject("d").getString("stat").equals("success");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		catch (NullPointerException e)
		{
			e.printStackTrace();
		}

		return result;
	}

	public JSONObject createAddChildBody(Babies baby, String email)
	{
		JSONObject json = new JSONObject();

		// Returns an empty object for missing input; doAddChildCall checks the same case before
		// calling this.
		if (baby == null || email == null || email.isEmpty())
		{
			return json;
		}

		try
		{
			// firstname is always sent empty, and the child's display name goes in "name".
			json.put("firstname", "");
			json.put("name", baby.getDisplayScreenName());
			json.put("dob", baby.getDobAsMMddYYYY());
			json.put("email", email);
			// Sent as 1 in every request.
			json.put("privacy_policy_accept", 1);
			json.put("gender", getGender(baby.getGender()));
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		return json;
	}

	/**
	 * Returns 0 for any string containing "female" in any letter case, such as "Female". Null,
	 * "male" or any other value gives 1.
	 */
	private int getGender(String gender)
	{
		// set female only on strings that explicitly are female
		return gender != null && gender.toLowerCase().contains("female") ? 0 : 1;
	}
}
