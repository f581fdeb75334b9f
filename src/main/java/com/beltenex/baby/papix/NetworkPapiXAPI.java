/*
 * Performs the BabyPapiX calls over HTTP through a shared Volley request queue. Each method
 * formats a URL from the configured domain and a path template, attaches JSON Accept and
 * stored-cookie headers, submits the request and reports through the callback. A response counts
 * as successful only when its JSON "code" field equals 1; the raw response string is then passed
 * on with 1 as the third argument. Any other code, a parse error or a network error yields false,
 * null and 0. The profile query parses its response on a background AsyncTask before reporting.
 */
package com.beltenex.baby.papix;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.beltenex.baby.network.RequestHeader;
import com.beltenex.baby.network.VolleyNetworking;
import com.beltenex.baby.utils.JSONObjectParseTask;
import com.beltenex.baby.utils.JsonUtil;
import com.beltenex.baby.utils.Settings;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkPapiXAPI implements BabyPapiXAPI {
	/**
	 * Used only to read stored cookies from Settings.
	 */
	private Context context;
	private VolleyNetworking volleyNetworking;
	/**
	 * Base URL prepended to every path template; it becomes part of the format string in getUrl.
	 */
	private String domain;

	/**
	 * getUrl fills the %s slots in order: data type, user id, then the URL-escaped filter.
	 */
	private static final String GET_DEPENDENT_DATA_PATH_WITH_FILTER = "/api/svcgateway/papix/papi.svc/auth/data/baby/query/%s/%s?count=10000&$filter=%s";
	/**
	 * Two slots, data type then user id; the record itself travels in the POST body.
	 */
	private static final String ADD_DEPENDENT_DATA_PATH = "/api/svcgateway/papix/papi.svc/auth/data/baby/coll/%s/%s";
	/**
	 * Same three slots; getAllBabyProfileData fills both of the first two with the user id.
	 */
	private static final String GET_BABY_PROFILE_DATA_PATH = "/api/svcgateway/papix/papi.svc/auth/data/baby/query/%s/%s?count=10000&$filter=%s";

	public NetworkPapiXAPI( Context context, String domain ) {
		// Delegates using the shared VolleyNetworking instance for this context.
		this( context, VolleyNetworking.getInstance( context ), domain );
	}

	public NetworkPapiXAPI( Context context, VolleyNetworking volleyNetworking, String domain ) {
		// Null arguments are replaced by the shared networking instance and a built-in default
		// domain, so neither field is null after construction.
		if ( volleyNetworking == null ) { volleyNetworking = VolleyNetworking.getInstance( context ); }
		if ( domain == null ) { domain =  "https://www.parenting.example"; }

		this.context = context;
		this.domain = domain;
		this.volleyNetworking = volleyNetworking;
	}

	@Override
	public void getData( final String userId, final String dataType, String dataBlob, String authToken, final BabyPapiXCallback callback ) {
		// The filter is escaped before formatting so that spaces and quotes survive inside the
		// query string.
		dataBlob = getUrlEscapedString( dataBlob );
		final String url = getUrl( GET_DEPENDENT_DATA_PATH_WITH_FILTER, dataType, userId, dataBlob );

		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Accept", "application/json");
		headers.put( "Cookie", getCookie() );
		// The auth token header is sent only for a non-empty token; otherwise the request carries
		// the cookie alone.
		if ( authToken != null && !authToken.isEmpty() )
			headers.put( "wbmd-auth", authToken );

		final RequestHeader request = new RequestHeader(Request.Method.GET, url, headers, null,
				new Response.Listener<String>() {
					@Override
					public void onResponse( String response ) {
						try {
							// A body without an integer "code" field throws JSONException, which
							// is reported as a failure below.
							int code = JsonUtil.getJsonObject( response ).getInt( "code" );
							// Code 1 succeeds, any other code reports failure.
							if ( code == 1 ) {
								// The third argument is a fixed 1 on success and 0 on failure, not
								// the body length.
								if ( callback != null ) callback.onResult( true, response, 1 );
							} else if ( callback != null ) callback.onResult( false, null, 0 );
						} catch ( JSONException e ) {
							e.printStackTrace();
							if ( callback != null )
								callback.onResult( false, null, 0 );
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse( VolleyError error ) {
						if ( callback != null )
							callback.onResult( false, null, 0 );
					}
				}
		);

		// Returns at once; the callback fires later, once the queue completes or fails the
		// request.
		volleyNetworking.submitRequest( request );
	}

	@Override
	public void addData( Object dataObject, String generatedJSON, String userId, String dataType, String authToken, final BabyPapiXCallback callback ) {
		final String url = getUrl( ADD_DEPENDENT_DATA_PATH, dataType, userId );

		Map<String, String> headers = new HashMap<String, String>();
		headers.put( "Accept", "application/json" );
		headers.put( "Cookie", getCookie() );		
		if ( authToken != null && !authToken.isEmpty() )
			headers.put( "wbmd-auth", authToken );		

		// generatedJSON is sent as the request body; the response is judged by the same "code"
		// rule as in getData.
		final RequestHeader request = new RequestHeader( Request.Method.POST, url, headers, generatedJSON,
				new Response.Listener<String>() {
					@Override
					public void onResponse( String response ) {
						try {
							int code = JsonUtil.getJsonObject( response ).getInt( "code" );
							// Same reporting rules as getData.
							if ( code == 1 ) {
								if ( callback != null ) callback.onResult( true, response, 1 );
							} else if ( callback != null ) callback.onResult( false, null, 0 );
						} catch ( JSONException e ) {
							e.printStackTrace();
							if ( callback != null )
								callback.onResult( false, null, 0 );
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse( VolleyError error ) {
						if ( callback != null )
							callback.onResult( false, null, 0 );
					}
				}
		);

		volleyNetworking.submitRequest( request );
	}

    @Override
    public void getAllBabyProfileData( String userId, final BabyPapiXCallback callback ) {
        // Selects this user's records of type babyprofile; the user id is placed between single
        // quotes exactly as given.
        String filter = "UserId eq '" + userId + "' and Type eq 'babyprofile'";
        filter = getUrlEscapedString( filter );
        final String url = getUrl( GET_BABY_PROFILE_DATA_PATH, userId, userId, filter );

        Map<String, String> headers = new HashMap<String, String>();
        // Only Accept and Cookie are sent; this query takes no auth token.
        headers.put( "Accept", "application/json" );
        headers.put( "Cookie", getCookie() );

        final RequestHeader request = new RequestHeader( Request.Method.GET, url, headers, null,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse( final String response ) {

                        // Parse the response off the main thread before reporting the result.
                        JSONObjectParseTask json_parse = new JSONObjectParseTask( new JSONObjectParseTask.CallBack() {
                        
                            @Override
                            public void onResult( JSONObject result ) {
                                try {
                                    // A null parse result counts as failure, and on success the
                                    // callback receives the original response string, not the
                                    // parsed object.
                                    if ( result != null && result.getInt( "code" ) == 1 ) {
                                        if ( callback != null ) {
                                            callback.onResult( true, response, 1 );
                                        }
                                    } else {
                                        if ( callback != null ) callback.onResult( false, null, 0 );
                                    }
                                    
                                } catch ( JSONException e ) {
                                    e.printStackTrace();
                                    if ( callback != null )
                                        callback.onResult( false, null, 0 );
                                }
                            }
                        } );
                        
                        // On API level 11 and above, the thread-pool executor keeps the parse from
                        // queuing behind other AsyncTasks on the default serial executor.
                        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) { 
                           json_parse.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, new String[] {response} );
                         } else {
                           json_parse.execute( new String[] {response} );
                         }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse( VolleyError error ) {
                        if ( callback != null )
                            callback.onResult( false, null, 0 );
                    }
                }
                );

        volleyNetworking.submitRequest( request );

    }

	private String getUrlEscapedString( String url ) {
		try {
			// Uses UTF-8 form encoding, so UserId eq 'u1' becomes UserId+eq+%27u1%27; on
			// UnsupportedEncodingException the text is returned unescaped.
			return URLEncoder.encode( url, "UTF-8" );
		} catch ( UnsupportedEncodingException e ) {
			e.printStackTrace();
			return url;
		}
	}

	private String getUrl( String path, String... args ) {
		// The domain is part of the format string. Callers must pass at least as many args as the
		// path has %s slots, or String.format throws; extra args are ignored.
		String url = String.format( domain + path, args );
		return url;
	}

	private String getCookie() {
		Settings settings = Settings.singleton( context );
		// Returns an empty string when no cookies are stored, so the Cookie header is then sent
		// empty.
		String authCookies = settings.getSetting( "auth_cookies", "" );
		return authCookies;
	}
}
