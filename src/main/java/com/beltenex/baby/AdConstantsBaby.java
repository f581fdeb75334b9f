/*
 * Builds maps of string key/value targeting parameters for ad requests and holds the ad unit IDs,
 * zone, section and position codes, and key names those maps use. Both getAdSpecificParameter
 * overloads fill the same base entries: environment, affiliate, optional position, app section,
 * app version without dots, SDK level, site section and subsection, and session ID. Each then
 * passes the map to updatePropertiesWithBabySpecificParameters, which sets or removes the
 * relationship entry for the baby whose ID is stored in settings. The Activity overload also turns
 * blank sections into "0" and adds page-type and category-exclusion entries. getBabyAgeAdParameter
 * works on its own, turning a birth date into an age code and keeping the feed age strings in a
 * shared static cache after the first successful load.
 */
package com.beltenex.baby;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.beltenex.baby.database.managers.FeedDataManager;
import com.beltenex.baby.database.objects.Babies;
import com.beltenex.baby.utils.DateUtil;
import com.beltenex.baby.utils.Settings;
import com.beltenex.baby.utils.Trace;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class AdConstantsBaby {

    private static final String TAG = "AdConstantsBaby";

    // CONSTANTS
    public static final boolean SHOW_AD = true;

    // Ad unit ID
    public static final String AD_UNIT_ID = "/4312434/consmobileapp/babymobileappandroid";
    /**
     * The sensitive-topic unit is the main ad unit path with one more path segment appended.
     */
    public static final String AD_UNIT_SENSITIVE_TOPIC_ID = AD_UNIT_ID +"/st-cbmappand";

    public static final String AD_AFFILIATE_ID = "56";

    public static final String AD_POS_BANNER_AD = "1006";
    public static final String AD_POS_SPONSOR_AD = "1020";

    public static final String HOME_AD_ZONE = "342196";
    public static final String BANNER_AD_ZONE = "252319";
    public static final String SPONSOR_AD_ZONE = "252321";

    public static final String AD_BELTENEX_SECTION_NONE = "0";
    public static final String AD_BELTENEX_SUB_SECTION_NONE = "0";

    public static final String AD_APP_SECTION_AD_BAR_HOMEPAGE = "604";
    public static final String AD_APP_SECTION_AD_SPONSOR_BABY101 = "611";
    public static final String AD_APP_SECTION_AD_BAR_BABY101_SEARCH = "620";
    public static final String AD_APP_SECTION_AD_BAR_JOURNAL = "609";
    public static final String AD_APP_SECTION_AD_BAR_WEBVIEW = "612";

    public static final int AD_SPONSOR_AD_INITIAL_ROW_POS_NONE = 0;
    public static final int AD_SPONSOR_AD_BABY101_MAIN_ROW_POS = 2;

    public static final int AD_SPONSOR_AD_SUBSEQUENT_ROW_POS_NONE = 0;
    public static final int AD_SPONSOR_AD_BABY101_SUBSEQUENT_ROW_POS = 8;

    // Sections that have different ad spec
    public static final String AD_SECTION_INTENT = "ad_section";

    // Ad Parameter Keys
    public static final String POS_KEY = "pos";
    public static final String APP_KEY = "app";
    public static final String MAPP_KEY = "mapp";
    public static final String OS_KEY ="os";
    public static final String SECT_KEY = "sect";
    public static final String SBS_KEY = "sbs";
    public static final String SESSION_KEY = "ses";
    public static final String BABY_RELATIONSHIP_KEY = "pr";
    public static final String SECONDARY_TOPIC = "sec";
    // XPG keys
    public static final String XPG_KEY = "pt";
    public static final String BC_KEY = "excl_cat";

    public static final String ENV_KEY = "env";

    public static final String AFFILIATE_KEY = "affiliate";

    // Age range strings from the content feed, loaded once
    public static List<String> feedAgeCache = null;

    /**
     * Section and subsection are stored exactly as passed, so a null or blank value still becomes
     * an entry, unlike in the Activity overload.
     */
    public static HashMap<String, String> getAdSpecificParameter(Context context, String appSection, String belteNexSection, String belteNexSubSection, String pos, String topic) {
        Trace.i(TAG, "Get Ad appsec="+ appSection + " sec="+ belteNexSection +" subsec="+belteNexSubSection+" pos="+pos);
        HashMap<String, String> properties = new HashMap<>();

        // The integer environment is boxed only to get its decimal string, e.g. 2 becomes "2".
        int adprUnit = Application.get().ENV;
        properties.put(ENV_KEY, ((Integer)adprUnit).toString());
        properties.put(AFFILIATE_KEY, AD_AFFILIATE_ID);
        if (pos != null) { // position on the page
            properties.put(POS_KEY, pos);
        }
        // section in the app
        properties.put(APP_KEY, appSection);
        // Falls back to "16" when no version is stored, and dots are stripped, so "5.2.1" is sent
        // as "521".
        String appVersion = Settings.singleton(context).getSetting("preference_app_version", "16");
        if (appVersion != null) {
            appVersion = appVersion.replace(".","");
            properties.put(MAPP_KEY, appVersion);
        }
        // SDK level as a decimal string, e.g. 33 becomes "33".
        String os = "" + Build.VERSION.SDK_INT;
        properties.put(OS_KEY, os);
        // section on BelteNex.com
        properties.put(SECT_KEY, belteNexSection);
        // subsection on BelteNex.com
        properties.put(SBS_KEY, belteNexSubSection);

        // Defaults to an empty string, so the session key is present even before any session ID is
        // stored.
        properties.put(SESSION_KEY, Settings.singleton(context).getSetting("session_id", ""));

        // Runs after the base entries are in place and only touches the relationship key.
        updatePropertiesWithBabySpecificParameters(context, properties);

        return properties;
    }

    /**
     * Same base entries as the Context overload, with blank-section handling and the extra
     * page-type and exclusion keys.
     */
    public static HashMap<String, String> getAdSpecificParameter(Activity context, String appSection, String belteNexSection, String belteNexSubSection, String pos, String topicId, String xpg_sec, String baby_xpg_segmentation) {
        Trace.i(TAG,"Get Ad appsec="+ appSection + " sec="+ belteNexSection +" subsec="+belteNexSubSection+" pos="+pos);
        HashMap<String, String> properties = new HashMap<>();

        int adprUnit = Application.get().ENV;
        properties.put(ENV_KEY, ((Integer)adprUnit).toString());
        properties.put(AFFILIATE_KEY, AD_AFFILIATE_ID);
        if (pos != null) { // position on the page
            properties.put(POS_KEY, pos);
        }
        // section in the app
        properties.put(APP_KEY, appSection);
        String appVersion = Settings.singleton(context).getSetting("preference_app_version", "16");
        if (appVersion != null) {
            appVersion = appVersion.replace(".","");
            properties.put(MAPP_KEY, appVersion);
        }
        String os = "" + Build.VERSION.SDK_INT;
        properties.put(OS_KEY, os);
        // A null section is left out of the map entirely rather than stored as a null value.
        if (belteNexSection != null) { // section on BelteNex.com
            // A whitespace-only section is sent as "0", the same value as AD_BELTENEX_SECTION_NONE.
            if(belteNexSection.trim().equalsIgnoreCase("")) {
                belteNexSection = "0";
            }
            properties.put(SECT_KEY, belteNexSection);
        }
        if(belteNexSubSection != null) { // subsection on BelteNex.com
            if(belteNexSubSection.trim().equalsIgnoreCase("")) {
                belteNexSubSection = "0";
            }
            properties.put(SBS_KEY, belteNexSubSection);
        }

        // The same non-blank page value goes under both "pt" and "art".
        if(xpg_sec != null && !xpg_sec.trim().equalsIgnoreCase("")) {
            properties.put(XPG_KEY, xpg_sec);
            properties.put("art", xpg_sec);
        }

        if(baby_xpg_segmentation != null && !baby_xpg_segmentation.trim().equalsIgnoreCase("")) {
            String baby_xpg_segmentation_string = bcSegmentationString(baby_xpg_segmentation);
            // When every segment is empty, the joined string is blank and no exclusion key is
            // added.
            if(baby_xpg_segmentation_string != null && !baby_xpg_segmentation_string.trim().equalsIgnoreCase("")) {
                properties.put(BC_KEY, bcSegmentationString(baby_xpg_segmentation));
            }
        }

        properties.put(SESSION_KEY, Settings.singleton(context).getSetting("session_id", ""));

        updatePropertiesWithBabySpecificParameters(context, properties);

        return properties;
    }

    /**
     * Splits on "_" and joins the parts so the first part becomes the value itself and each later
     * part is appended as "&bc=part"; "a_b_c" gives "a&bc=b&bc=c". Leading empty parts are skipped
     * because retVal is still empty, so "_a_b" gives "a&bc=b", but an empty middle part is kept:
     * "a__b" gives "a&bc=&bc=b".
     */
    private static String bcSegmentationString(String segmentationString) {
        String retVal = "";

        String[] segmentationItems = segmentationString.split("_");

        for(String segment : segmentationItems) {
            if(retVal.equalsIgnoreCase("")) {
                retVal = retVal.concat(segment);
            } else {
                //We do it this way to satisfy format requirement
                retVal = retVal.concat("&bc="+segment);
            }
        }
        return retVal;
    }

    /**
     * Only a mapping of 1 or more is sent; zero, a negative value or a null baby yields null, and
     * the caller then removes the key.
     */
    private static String convertBabyRelationshipToAdParameter(Babies selectedBaby) {
        int relationship;

        if(selectedBaby == null) {
            return null;
        }

        relationship = selectedBaby.getRelationshipAdMapping();

        if(relationship >= 1) {
            return relationship +"";
        } else {
            return null;
        }
    }

    /**
     * Maps the feed's age label, case-insensitively, to a short code: "Newborn" gives "n0", "One
     * Year" gives "w52", "Week 5" gives "w5", "Month 3" gives "m3"; any other label gives null.
     */
    private static String convertBabyAgeToAdParameter(String age) {
        String ageStr = null;
        String strippedYearWeek = null;
        String strippedYearMonth = null;

        if (age == null) {
            return null;
        }

        // Trim some whitespace and convert the age string to
        // all lowercase chars for easier comparison to our
        // expected values
        age = age.toLowerCase().trim();
        // A string that is blank after trimming is treated like null.
        if (age.isEmpty()) {
            return null;
        }

        if (age.equals("newborn")) {
            ageStr = "n0";
        } else if (age.equals("one year")) {
            ageStr = "w52";
        } else if (age.startsWith("week ")) {
            strippedYearWeek = age.replace("week ", "");
            ageStr = "w" + strippedYearWeek;
        } else if (age.startsWith("month ")) {
            strippedYearMonth = age.replace("month ", "");
            ageStr = "m" + strippedYearMonth;
        }

        return ageStr;
    }

    /**
     * Settings come from the application context, and the passed context is only checked for null;
     * if either argument is null the map is left as it was.
     */
    public static void updatePropertiesWithBabySpecificParameters(Context context, HashMap<String, String> properties) {
        if(context != null && properties != null) {
            Settings settings = Settings.singleton(Application.get().getApplicationContext());

            // With no baby selected, the ID defaults to "1".
            String selectedBabyId = settings.getSetting("preference_selected_baby", "1");
            // Looks up the baby row whose _id equals the stored ID; if none is found, the map is
            // not changed.
            Babies selectedBaby = Babies.findOneBy(Application.get().getDatabaseManager(), null, "_id", selectedBabyId);

            if(selectedBaby != null) {
                String relationship = convertBabyRelationshipToAdParameter(selectedBaby);

                if(relationship != null) {
                    properties.put(BABY_RELATIONSHIP_KEY, relationship);
                } else {
                    // Removing rather than skipping clears a relationship value left from an
                    // earlier call on the same map.
                    properties.remove(BABY_RELATIONSHIP_KEY);
                }
            }
        }
    }

    /**
     * Given a selected baby, return the correct baby age param
     */
    public static String getBabyAgeAdParameter (Babies selectedBaby) {
        // A null baby returns null.
        String ageParam = null;

        if (selectedBaby != null) {

            // Convert the date of birth to a local calendar for comparison
            Calendar selectedBabyDOBCal = Calendar.getInstance();
            selectedBabyDOBCal.setTime(selectedBaby.getDobAsDate());

            // A birth date later than now returns "p0" before the feed cache is touched.
            if (selectedBabyDOBCal.compareTo(DateUtil.getNow()) > 0) {
                // Baby was born in the future, so return the prenatal age
                return "p0";
            }

            // Load the feed age ranges once
            if (feedAgeCache == null) {
                // The cache is static and shared by every caller, and the shown code never
                // refreshes it; if the load returns null, the next call tries again.
                feedAgeCache = FeedDataManager.getAgeStrings(Application.get().getContentDbManager());
            }

            // The matched range label is converted to a code, e.g. "Week 12" becomes "w12".
            String babyAgeStr = DateUtil.getContentAgeRangeForBabyDob(selectedBabyDOBCal, feedAgeCache);
            ageParam = convertBabyAgeToAdParameter(babyAgeStr);
        }

        return ageParam;
    }
}
