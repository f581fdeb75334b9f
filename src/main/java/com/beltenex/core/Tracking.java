/*
 * Builds tables of tracking variables and sends them to Adobe Mobile Analytics as page states or
 * actions. getInstance must run first, because it stores the application context in the static
 * field that setTrackingDefaults and both send methods read. OmnitureTrackingPage merges the
 * defaults, the caller's values and the application's pending beacon table. It records the page
 * name as the last page viewed and calls trackState. OmnitureTrackingAdHoc sends an action named
 * after that last page. Before each send, transformDict renames internal prop keys to reporting
 * names through dictOmnitureMap.
 */
package com.beltenex.core;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;
import com.beltenex.baby.Application;
import com.beltenex.baby.database.objects.Babies;
import com.beltenex.baby.utils.BabyUtils;
import com.beltenex.baby.utils.Settings;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

/** Tracking class
 * Tracks user behavior and sends it to Adobe Analytics
 * 
 *
 */
public class Tracking {
    public static final String OMNITURE_TRACKING_SERVER = "tracking.example";
    public static final String OMNITURE_ACCOUNT = "YOUR_REPORT_SUITE_ID";
    public static final String OMNITURE_CURRENCY_CODE = "USD";
    public static final String SITE_CLASS_CODE = "prop2";
    public static final String USER_TYPE_CODE = "prop19";
    public static final String TOPIC_ID_VAR = "prop4";
    public static final String CONTENT_CLASSIFICATION_GROUP_VAR = "prop5";
    public static final String CONTENT_CLASSIFICATION_VAR = "prop6";
    public static final String ASSET_ID_VAR = "prop7";
    public static final String PUBLICATION_SOURCE = "prop8";
    public static final String PAGE_NUMBER = "prop9";
    public static final String BUSINESS_UNIT_VAR = "prop1";
    public static final String APP_NAME_VAR = "prop3";
    public static final String APP_VERSION_DEVICE_TYPE = "prop23";
    public static final String MODULE_ID_C_VAR = "prop20";
    public static final String REFERING_QUERY_TEXT = "prop21";
    public static final String SEARCH_LOCATION_VAR="prop22";
    public static final String VISITOR_ID_VAR="visitorID";
    public static final String S_PACKAGE_TYPE_VAR = "prop30";
    public static final String S_PACKAGE_NAME_VAR = "prop31";
    public static final String LINK_TEXT = "prop32";
    
    /** The Segmentation App variable.*/
    public static final String SEGMENTATION_APP = "prop39";
   
    
	public static final String SEARCH_TERMS = "prop10";
	public static final String SEARCH_FILTER_NAME = "prop11";
    public static final String SEARCH_RESULTS_COUNT = "prop12";  
   
    
    
    public static final String PROGRAM_NAME = "prop15";
    /** The Sponsor URI attribute name */
    public static final String SPONSOR_URI = "prop45";
  
    public static final String IS_ONLINE = "prop14";
   
   
	public static final String APP_NAME = "app-bby";


    //********** Super Center Variables **************************/
    public static final String SUPER_CENTER_NAME = "prop37";
    public static final String HEALTH_CENTER_NAME = "prop38";   
    
   
  
    
    /** The Registered user attribute name */
    public static final String REGISTERED_USER_FLAG = "prop41";
    /** The Registered user id attribute name */
    public static final String REGISTERED_USER_ID = "prop47";
    /** The Device id attribute name */
    public static final String DEVICE_ID_VAR = "prop49";

    public static final String INTERNAL_CAMPAIGN_DRIVER = "prop42";
    public static final String EXTERNAL_CAMPAIGN_DRIVER = "prop43";

    public static final String MPAGE_NAME = "wapp.mpage";
    public static final String MLINK = "wapp.mlink";
    public static final String MMODULE = "wapp.mmodule";
    public static final String PAGE_NAME_VAR = "pageName";
    /**
     * Set once by getInstance; the instance methods read it through Settings and BabyUtils, and
     * their own Hashtable parameter named context hides it inside those methods.
     */
    private static Context context = null;
    private static InputStream debugMobileConfig = null;

    private static Tracking sharedInstance = null;

    /**
     * Shared instance is singleton pattern to use only one instance of a service
     * @param context the context
     * @return the single instance of the class
     */
    public static Tracking getInstance(Context context) {
        // Only the first call stores a context; later calls return the same instance and ignore
        // their argument.
        if (sharedInstance ==  null) {
            context = getApplicationContext(context);
            sharedInstance = new Tracking(context);
            Tracking.context = context;
            
        }
        return sharedInstance;
    }

    private Tracking(Context context) {   

    }

    /**
     * Returns the application context when there is one, otherwise the given context unchanged,
     * which may be null.
     */
    private static Context getApplicationContext(Context context) {
        if(context != null) {
            Context applicationContext = context.getApplicationContext();
            if(applicationContext != null) {
                context = applicationContext;
            }
        }
        return context;
    }


    /**
     * Returns a new table of default page variables on every call. It holds fixed values for eight
     * props, the app version, the login-dependent user type and registration flag, the device and
     * visitor id, the registration id, and fixed "ntc" values for the sponsor, package, center and
     * segmentation props.
     */
    private Hashtable<String, String> setTrackingDefaults() {

        // The two arrays are paired by index, so they must keep the same length and order; for
        // example, keys[2], APP_NAME_VAR, gets values[2], APP_NAME.
        String[] keys = { BUSINESS_UNIT_VAR, SITE_CLASS_CODE, APP_NAME_VAR, TOPIC_ID_VAR, CONTENT_CLASSIFICATION_GROUP_VAR,
                CONTENT_CLASSIFICATION_VAR, ASSET_ID_VAR, PUBLICATION_SOURCE };
        String[] values = { "cns", "ooc", APP_NAME, "ntc", "ntc", "ntc", "ntc", "ntc" };

        Hashtable<String, String> dictContext = new Hashtable<String, String>();

        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            String value = values[i];

            dictContext.put(key, value);
        }

        //Set the APP_VERSION Var
        String versionnumber = BabyUtils.getVersionName(context, getClass());
        // For a version name X the value becomes app-bby_X_android; the variable is left out when
        // getVersionName returns null.
        if (versionnumber != null)
            dictContext.put(APP_VERSION_DEVICE_TYPE, APP_NAME + "_" + versionnumber + "_" + "android");

        
        // The login state is stored as a string, and anything other than "true", in any letter
        // case, counts as logged out.
        boolean isLoggedIn = Boolean.parseBoolean(Settings.singleton(context).getSetting("preference_logged_in_status","false"));
        if(isLoggedIn)
        {
        	String selectedbaby = Settings.singleton(context).getSetting("preference_selected_baby", "1");   
        	String prefUsername = Settings.singleton(context).getSetting("preference_user_email","");    
        	Calendar cal = Calendar.getInstance();
        	
             if(Application.get().getDatabaseManager()!=null){
            	// The selected-baby setting must parse as an integer, otherwise parseInt throws
            	// and no defaults are returned.
            	Long longDob = Babies.findDobByIdAndUsername(Application.get().getDatabaseManager(),Integer.parseInt(selectedbaby),prefUsername);
                if(longDob!=null){
                	cal.setTimeInMillis(longDob);
                }           
             }
    
        	dictContext.put(USER_TYPE_CODE, "consumer");
            dictContext.put(REGISTERED_USER_FLAG, "consumer-full");
        }else
        {
        	dictContext.put(USER_TYPE_CODE, "unregistered");
            dictContext.put(REGISTERED_USER_FLAG, "consumer-unregistered");
        }
        

        // The same uuid setting fills both the device id and the visitor id.
        String prefUuid = Settings.singleton(context).getSetting("uuid" ,"000-0000");
        dictContext.put(DEVICE_ID_VAR, prefUuid);

        // The visitor ID is the device uuid as well
        dictContext.put(VISITOR_ID_VAR, prefUuid);

        String sWhRegId = Settings.singleton(context).getSetting("preference_reg_id" , "");
        // Added only when non-empty, so an unregistered user sends no wapp.regid.
        if(sWhRegId != null && !sWhRegId.equalsIgnoreCase(""))
            dictContext.put(REGISTERED_USER_ID, sWhRegId);

        dictContext.put(SPONSOR_URI, "ntc");
        dictContext.put(S_PACKAGE_NAME_VAR, "ntc");
        dictContext.put(S_PACKAGE_TYPE_VAR, "ntc");

        dictContext.put(SUPER_CENTER_NAME, "ntc");
        dictContext.put(HEALTH_CENTER_NAME, "ntc");

        dictContext.put(SEGMENTATION_APP, "ntc");

        return dictContext;
    }

	

	/**
	 * Sends an action and changes the caller's table in place. A module id such as
	 * "home_banner_tap" splits into mpage "home", mmodule "banner" and mlink "tap", and "home"
	 * also goes under "&&pageName".
	 */
	public void OmnitureTrackingAdHoc(Hashtable<String, String> context) {
        String modulePage = context.get(MODULE_ID_C_VAR);

        // A module id without an underscore is not split, yet the removal below still drops it, so
        // it is not sent.
        if (modulePage != null && modulePage.contains("_")) {
            String[] dash_parts = modulePage.split("_");
            if (dash_parts[0] != null) {// Not null
                context.put(MPAGE_NAME, dash_parts[0]);
                context.put("&&pageName", dash_parts[0]);
            } else {
                context.put(MPAGE_NAME, "Unknown");
                context.put("&&pageName", "Unknown");
            }
            if (dash_parts.length > 1 && dash_parts[1] != null) // Not null
                context.put(MMODULE, dash_parts[1]);
            if (dash_parts.length > 2 && dash_parts[2] != null) // Not null
                context.put(MLINK, dash_parts[2]);
        }

        // The raw module id is removed after splitting, so only its parts reach Analytics.
        context.remove(Tracking.MODULE_ID_C_VAR);

        // App name is required
        if (!context.containsKey(APP_NAME_VAR))
            context.put(APP_NAME_VAR, "app-bby");

        context.put("wapp.server", "bby|mobileappsdk|" + Config.getVersion());
        context.put("wapp.vapi", "VisitorAPI Present");

        // Reads the static context, so getInstance must have stored one.
        String versionnumber = BabyUtils.getVersionName(Tracking.context, getClass());

        if (versionnumber != null)
            context.put(APP_VERSION_DEVICE_TYPE, APP_NAME + "_" + versionnumber + "_" + "android");

        String sWhRegId = Settings.singleton(Tracking.context).getSetting("preference_reg_id", "");

        if (sWhRegId != null && !sWhRegId.isEmpty())
            context.put(REGISTERED_USER_ID, sWhRegId);

        // The action is named after the page most recently recorded by OmnitureTrackingPage.
        Analytics.trackAction(Application.get().getLastPageViewed(), transformDict(context));

    }

    
	/**
	 * Sends a page state. Later sources overwrite earlier ones: defaults first, then the caller's
	 * variables, lowercased, then the beacon entries. The caller's tvars table is changed as well.
	 */
	public void OmnitureTrackingPage(Hashtable<String, String> tvars) {
		Hashtable<String, String> context = setTrackingDefaults();

        tvars.put("wapp.server", "bby|mobileappsdk|"+Config.getVersion());
        tvars.put("wapp.vapi", "VisitorAPI Present");

        String versionnumber = BabyUtils.getVersionName(Tracking.context, getClass());

        if (versionnumber != null)
            tvars.put(APP_VERSION_DEVICE_TYPE, APP_NAME + "_" + versionnumber + "_" + Build.MODEL);

        for (Enumeration<String> e = tvars.keys(); e.hasMoreElements();) {
            String tvar = e.nextElement();
            // A Hashtable holds no null values, so get never returns null here and toLowerCase
            // cannot fail on null.
            context.put(tvar, tvars.get(tvar).toLowerCase());
        }
        
        // To capture and overwrite variables set in the metrics attribute
        if (Application.get().getmBeacon() != null && !Application.get().getmBeacon().isEmpty()) {
        	Hashtable<String, String> table = Application.get().getmBeacon();      	
            for (Enumeration<String> e = table.keys(); e.hasMoreElements();) {
                String key = e.nextElement();
                String value = table.get(key);

                // Hashtable order is unspecified, so a dont_send_metric entry set to true cancels
                // the whole send and clears the beacon, wherever it falls among the other entries.
                if (key.equalsIgnoreCase("dont_send_metric") && value.equalsIgnoreCase("true")) {
                    Application.get().getmBeacon().clear();
                    return;
                }
                
                // A module id from the beacon is only split into mpage, mmodule and mlink and is
                // not stored itself; a value without an underscore is ignored.
                if (key.equalsIgnoreCase(MODULE_ID_C_VAR))
                {                	
                	String modulePage = value.toLowerCase();
                	 if (modulePage.contains("_")) {
                         String[] dash_parts = modulePage.split("_");
                         if (dash_parts.length > 0 && dash_parts[0] != null)// Not null
                             context.put(MPAGE_NAME, dash_parts[0]);
                         if (dash_parts.length > 1 && dash_parts[1] != null) // Not null
                             context.put(MMODULE, dash_parts[1]);
                         if (dash_parts.length > 2 && dash_parts[2] != null) // Not null
                             context.put(MLINK, dash_parts[2]);
                     }
                	                	
                }
                else {
                	context.put(key, value.toLowerCase());
                }
            }
            // Cleared after use, so a beacon applies to one page view only.
            Application.get().getmBeacon().clear();
        }

        // The merged, lowercased page name is saved for later actions, then removed so that it is
        // sent as the state name rather than as a variable.
        String sViewName = context.get(PAGE_NAME_VAR);
        Application.get().setLastPageViewed(sViewName);

        context.remove(PAGE_NAME_VAR);
        if (context.containsKey("&&pageName"))
            context.remove("&&pageName");

        if (context.get(CONTENT_CLASSIFICATION_VAR) == null)
            context.put(CONTENT_CLASSIFICATION_VAR, "mobileapp");
        
        if(context.containsKey("finishing_all_but_home")){
        	context.remove("finishing_all_but_home");
        }
        
        // Logs each transformed variable at verbose level; transformDict runs again for the send
        // and builds a separate map.
        for(Map.Entry<String, Object> entry : transformDict(context).entrySet()) {
            Log.v("Tracking", entry.getKey() + ": " + entry.getValue());
        }

        Analytics.trackState(sViewName, transformDict(context));

    }
	
	/**
	 * Tracks a swipe to page pageCount of the last viewed page. For last page "Home", the page
	 * name is "home" and the module id is "home_pg-n-swipe", which the page send splits into mpage
	 * "home" and mmodule "pg-n-swipe". prop9 is set to pageCount as text.
	 */
	public void scrollPageTrackingWithCount(int pageCount)
	{
        Hashtable<String, String> dictTrackingInfo = setTrackingDefaults();

        Hashtable<String, String> metrics = new Hashtable<String , String>();

        // Append _pg-n-swipe
        String sViewName = Application.get().getLastPageViewed();

        if (sViewName != null) {
            // This regex replaces whitespace with "_"
            sViewName = sViewName.toLowerCase().replaceAll("\\s", "_");
            // put the metrics attributes into the beacon
            metrics.put(PAGE_NAME_VAR, sViewName);
            metrics.put(MODULE_ID_C_VAR, sViewName+"_pg-n-swipe");
            
            //For tracking page
            dictTrackingInfo.put(PAGE_NAME_VAR, sViewName);
            dictTrackingInfo.put(MODULE_ID_C_VAR, sViewName+"_pg-n-swipe");
        }

        // set the pg number
        dictTrackingInfo.put(PAGE_NUMBER, pageCount+"");

        // OmnitureTrackingPage reads and clears this beacon, so it has to be set before that call.
        Application.get().setmBeacon(metrics);        
        OmnitureTrackingPage(dictTrackingInfo);
	}

   

    /**
     * Renames keys through dictOmnitureMap: prop1 becomes wapp.bu, keys mapped to an empty name
     * such as prop17, prop34 and prop39 are dropped, and keys with no mapping, such as
     * wapp.server, pass through unchanged.
     */
    private static Map<String, Object> transformDict(Hashtable<String, String> fvars) {
        Map<String, Object> dict = new HashMap<String, Object>();

        Set<String> keys = fvars.keySet();

        for (String key : keys) {
            if (dictOmnitureMap.containsKey(key)) {

                String sKey = dictOmnitureMap.get(key);
                if (!sKey.isEmpty())
                    dict.put(sKey, fvars.get(key));
            } else
                dict.put(key, fvars.get(key));
        }

        return dict;
    }

    /**
     * Maps each internal key to its reporting name. The static block below fills it when the class
     * loads and runs after this initializer, because static initializers run in source order.
     */
    public static final HashMap<String, String> dictOmnitureMap = new HashMap<String, String>();
    /**
     * Creates a map of omniture variables for tracking
     */
    static {
        dictOmnitureMap.put(BUSINESS_UNIT_VAR, "wapp.bu");
        dictOmnitureMap.put(SITE_CLASS_CODE, "wapp.class");
        dictOmnitureMap.put(APP_NAME_VAR, "wapp.site");
        dictOmnitureMap.put(TOPIC_ID_VAR, "wapp.topic");
        dictOmnitureMap.put(CONTENT_CLASSIFICATION_GROUP_VAR, "wapp.ccgroup");
        dictOmnitureMap.put(CONTENT_CLASSIFICATION_VAR, "wapp.busref");
        dictOmnitureMap.put(ASSET_ID_VAR, "wapp.asset");
        dictOmnitureMap.put(PUBLICATION_SOURCE, "wapp.pubsource");
        dictOmnitureMap.put(PAGE_NUMBER, "wapp.pagination");
        dictOmnitureMap.put(SEARCH_TERMS, "wapp.query");
        dictOmnitureMap.put(SEARCH_FILTER_NAME, "wapp.filter");
        dictOmnitureMap.put(SEARCH_RESULTS_COUNT, "wapp.results");
        dictOmnitureMap.put(IS_ONLINE, "wapp.offline");
        dictOmnitureMap.put(PROGRAM_NAME, "wapp.spmodule");
        // An empty target name makes transformDict drop this variable instead of sending it.
        dictOmnitureMap.put("prop17", "");
        dictOmnitureMap.put("prop18", "wapp.modulelink");
        dictOmnitureMap.put(USER_TYPE_CODE, "wapp.usergroup");
        dictOmnitureMap.put(MODULE_ID_C_VAR, "wapp.module");
        dictOmnitureMap.put(REFERING_QUERY_TEXT, "wapp.querytext");
        dictOmnitureMap.put(SEARCH_LOCATION_VAR, "wapp.arturl");
        dictOmnitureMap.put(APP_VERSION_DEVICE_TYPE, "wapp.build");
        dictOmnitureMap.put("prop28", "wapp.spbrnd");
        dictOmnitureMap.put("prop29", "wapp.sppgrm");
        dictOmnitureMap.put(S_PACKAGE_TYPE_VAR, "wapp.pkgtyp");    
        dictOmnitureMap.put(S_PACKAGE_NAME_VAR, "wapp.pkgnm");    
        dictOmnitureMap.put(LINK_TEXT, "wapp.lnktxt");
        dictOmnitureMap.put("prop34", "");
    	dictOmnitureMap.put(SUPER_CENTER_NAME, "wapp.section");
    	dictOmnitureMap.put(HEALTH_CENTER_NAME, "wapp.subsection");       
   
        dictOmnitureMap.put(SEGMENTATION_APP, "");
       
        dictOmnitureMap.put("prop40", "wapp.userseg");
        dictOmnitureMap.put(REGISTERED_USER_FLAG, "wapp.registered");
        dictOmnitureMap.put(INTERNAL_CAMPAIGN_DRIVER, "wapp.icd");
        dictOmnitureMap.put(EXTERNAL_CAMPAIGN_DRIVER, "wapp.ecd");
        dictOmnitureMap.put(SPONSOR_URI, "wapp.spuri");
        dictOmnitureMap.put(REGISTERED_USER_ID, "wapp.regid");
        dictOmnitureMap.put(DEVICE_ID_VAR, "wapp.wbmdid");       
    }
}
