/*
 * Converts between the server's JSON payloads and the app's local model objects in both
 * directions, and normalises the numbers and dates they carry. Incoming responses hold a "data"
 * array. parseJsonToTrackerData builds a typed object for each entry from its "Type" string, while
 * parseBabyInfoResponseData builds only Babies, from each entry's "info" object. Outgoing,
 * parseObjectsToJson and parseBabyInfoToObject wrap objects back into a JSONArray. Dates travel as
 * whole seconds from a fixed reference point, and convertReferenceSecondsToEpoch and
 * convertEpochToReferenceDate invert each other at whole-second precision. JSON errors are printed
 * and swallowed, so callers get partial or empty results instead of exceptions.
 */
package com.beltenex.baby.papix;

import com.beltenex.baby.Application;
import com.beltenex.baby.database.objects.Account;
import com.beltenex.baby.database.objects.Babies;
import com.beltenex.baby.database.objects.DiaperTracker;
import com.beltenex.baby.database.objects.Favorites;
import com.beltenex.baby.database.objects.FeedingTracker;
import com.beltenex.baby.database.objects.GrowthTracker;
import com.beltenex.baby.database.objects.Memories;
import com.beltenex.baby.database.objects.Notes;
import com.beltenex.baby.database.objects.NotesAttachments;
import com.beltenex.baby.database.objects.Photos;
import com.beltenex.baby.database.objects.SleepTracker;
import com.beltenex.baby.database.objects.Videos;
import com.beltenex.baby.database.objects.WatchMeGrow;
import com.beltenex.baby.database.objects.Words;
import com.beltenex.baby.photo.BabyData;
import com.beltenex.baby.utils.JsonUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WBPapiXDataParser {

    /**
     * "_id" is read from and written to the outer entry, while the keys below it live inside the
     * entry's "info" object.
     */
    public static final String ID_KEY = "_id";
    public static final String SCREEN_NAME_KEY = "screenName";
    public static final String RELATIONSHIP_KEY = "relationship";
    public static final String COLOR_KEY = "color";
    public static final String DEPENDENT_ID_KEY = "dependentId";
    public static final String PHOTO_GUID_KEY = "photoGuid";
    public static final String DELETED_KEY = "deleted";
    public static final String GENDER_KEY = "gender";
    public static final String DOB_KEY = "dob";
    public static final String OTHER_UNTITLED_MEMORY_GUID = "0";


    /**
     * WatchMeGrow items are written only when the baby and its dependent id are non-null, because
     * their guid is first regenerated from that baby. Other PapiObject and Babies items are
     * written as their own papi JSON, and anything else is skipped. A null list gives an empty
     * array.
     */
    public static JSONArray parseObjectsToJson(Babies baby, List<Object> papiArray) {
        JSONArray jsonArray = new JSONArray();
        if(papiArray != null) {
            for(Object obj : papiArray) {
                if(obj instanceof WatchMeGrow){
                    if(baby != null && baby.getDependentId() != null) {
                        WatchMeGrow temp = (WatchMeGrow)obj;
                        // The guid is overwritten on the passed object itself before serialising,
                        // so the caller's WatchMeGrow keeps the regenerated guid afterwards.
                        temp.setGuid(temp.generateWeekIdGuid(baby));
                        jsonArray.put(((PapiObject) obj).getPapiJson());
                    }
                }
                else {
                    // PapiObject is checked before Babies, so an object that is both is serialised
                    // through the PapiObject path.
                    if (obj instanceof PapiObject) {
                        jsonArray.put(((PapiObject) obj).getPapiJson());
                    } else if (obj instanceof Babies) {
                        jsonArray.put(((Babies) obj).getPapiJson());
                    }
                }
            }
        }
        return jsonArray;
    }

    /**
     * Parses the "data" array of a server response, creating an object for each entry
     * based on its "Type" field.
     */
    public static List<Object> parseJsonToTrackerData(String JsonStr) {
        List<Object> parsedData = new ArrayList<>();
        if(JsonStr != null) {
            JSONObject jObj;
            try {
                jObj = JsonUtil.getJsonObject(JsonStr);
                // getJSONArray throws when "data" is absent or is not an array; the catch below
                // then returns the empty list.
                JSONArray jsonArr = jObj.getJSONArray("data");
                int size = jsonArr.length();

                for(int index = 0; index < size; ++index) {
                    JSONObject jsonObj = jsonArr.getJSONObject(index);
                    // optString yields an empty string when "Type" is absent, which matches no
                    // branch, so such entries and unknown types are dropped. Matching ignores
                    // case, so "FeedingTracker" works as well as "feedingtracker".
                    String type = jsonObj.optString("Type");
                    if (type.equalsIgnoreCase("feedingtracker")) {
                        FeedingTracker item = FeedingTracker.getFeedingFromJson(jsonObj);
                        parsedData.add(item);
                    } else if (type.equalsIgnoreCase("diapertracker")) {
                        DiaperTracker item = DiaperTracker.getDiaperFromJson(jsonObj);
                        parsedData.add(item);
                    } else if (type.equalsIgnoreCase("growthtracker")) {
                        GrowthTracker item = GrowthTracker.getGrowthFromJson(jsonObj);
                        parsedData.add(item);
                    } else if (type.equalsIgnoreCase("sleeptracker")) {
                        SleepTracker item = SleepTracker.getSleepFromJson(jsonObj);
                        parsedData.add(item);
                    } else if (type.equalsIgnoreCase("notetracker")) {
                        Notes item = Notes.getNotesFromJson(jsonObj);
                        parsedData.add(item);
                    } else if (type.equalsIgnoreCase("noteattachmentstracker")) {
                        NotesAttachments item = NotesAttachments.getNoteAttachmentFromJson(jsonObj);
                        parsedData.add(item);
                    } else if (type.equalsIgnoreCase("favoritestracker")) {
                        Favorites item = Favorites.getFavoriteFromJson(jsonObj);
                        parsedData.add(item);
                    } else if (type.equalsIgnoreCase("phototracker")) {
                        Photos item = Photos.getPhotoFromJson(jsonObj);
                        parsedData.add(item);
                    } else if (type.equalsIgnoreCase("usermemoriestracker")) {
                        Memories item = Memories.getMemoriesFromJson(jsonObj);
                        parsedData.add(item);
                    } else if (type.equalsIgnoreCase("watchmegrowtracker")) {
                        WatchMeGrow item = WatchMeGrow.getWatchMeGrowFromJson(jsonObj);
                        parsedData.add(item);
                    } else if (type.equalsIgnoreCase("wordstracker")) {
                        Words item = Words.getWordFromJson(jsonObj);
                        parsedData.add(item);
                    } else if (type.equalsIgnoreCase("babyprofile")) {
                        Babies baby = Babies.getBabyFromJson(jsonObj);
                        parsedData.add(baby);
                    } else if (type.equalsIgnoreCase(BabyData.BABY_DATA_TYPE)) {
                        BabyData data = BabyData.getBabyDataFromJson(jsonObj);
                        parsedData.add(data);
                    } else if (type.equalsIgnoreCase("account")) {
                        Account account = Account.getDataFromJson(jsonObj);
                        parsedData.add(account);
                    } else if (type.equalsIgnoreCase("videotracker")) {
                        Videos video = Videos.getVideoFromJson(jsonObj);
                        parsedData.add(video);
                    }
                }
            } catch (JSONException e) {
                // An exception part-way through keeps the objects parsed before the bad entry and
                // drops that entry and every one after it.
                e.printStackTrace();
            }
        }
        return parsedData;
    }

    /**
     * Every other field is set only when it is present and not JSON null, so missing keys leave
     * the Babies defaults in place. A JSONException gives the same partial result as
     * parseJsonToTrackerData.
     */
    public static List<Babies> parseBabyInfoResponseData(String JsonStr) {
        List<Babies> babyArray = new ArrayList<>();

        if(JsonStr != null) {
            JSONObject jObj;
            try {
                jObj = JsonUtil.getJsonObject(JsonStr);
                JSONArray jsonArr = jObj.getJSONArray("data");
                int size = jsonArr.length();

                for(int index = 0; index < size; ++index) {
                    JSONObject jsonObj = jsonArr.getJSONObject(index);
                    JSONObject babyInfoJson = jsonObj.optJSONObject("info");


                    // isNull is also true for an absent key, so this skips both a missing and an
                    // explicit null screen name.
                    if(babyInfoJson == null || babyInfoJson.isNull(SCREEN_NAME_KEY)) {
                        //screen name is a required field, if not present don't add object
                        continue;
                    }

                    String screenname = babyInfoJson.optString(SCREEN_NAME_KEY);
                    Babies baby = new Babies(Application.get().getDatabaseManager());
                    baby.setScreenName(screenname);

                    if(!jsonObj.isNull(ID_KEY)) {
                        // The guid comes from the entry's outer "_id", not from "info".
                        baby.setGuid(jsonObj.optString(ID_KEY));
                    }
                    if(!babyInfoJson.isNull(RELATIONSHIP_KEY)) {
                        baby.setRelationship(babyInfoJson.optString(RELATIONSHIP_KEY));
                    }
                    if(!babyInfoJson.isNull(COLOR_KEY)) {
                        baby.setColor(babyInfoJson.optString(COLOR_KEY));
                    }
                    if(!babyInfoJson.isNull(DEPENDENT_ID_KEY)) {
                        baby.setDependentId(babyInfoJson.optString(DEPENDENT_ID_KEY));
                    }
                    if(!babyInfoJson.isNull(PHOTO_GUID_KEY)) {
                        baby.setPhotoGuid(babyInfoJson.optString(PHOTO_GUID_KEY));
                    }
                    if(!babyInfoJson.isNull(DELETED_KEY)) {
                        baby.setDeleted(babyInfoJson.optInt(DELETED_KEY));
                    }
                    if(!babyInfoJson.isNull(DOB_KEY)) {
                        // dob arrives as whole seconds from the reference point, so 10 becomes
                        // 978307210000 milliseconds.
                        long seconds = babyInfoJson.optLong(DOB_KEY);
                        baby.setDob(convertReferenceSecondsToEpoch(seconds));
                    }
                    if(!babyInfoJson.isNull(GENDER_KEY)){
                        baby.setGender(babyInfoJson.optString(GENDER_KEY));
                    }

                    babyArray.add(baby);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return babyArray;
    }

    /**
     * This method allows us to convert a fractional value from WeekId to pounds,
     * where the two decimal digits are read as ounces (at most 15).
     */
    public static double convertFractionalFormToLbs(String value){
        // Each ounce is worth 0.0625 pounds. For "7.08" the remainder 0.08 is below 0.15, so
        // scaling to two places keeps 7.08 and gives 8 ounces. Then 0.0625 × 8 gives "0.5000",
        // stripping "0." leaves "5000", and the result is 7.5. "7.10" gives 10 ounces and 7.625.
        if(value != null){
            try {
                BigDecimal bigDecimal = new BigDecimal(value);
                // Negative values fall through to return 0, as do null and unparsable strings.
                if(bigDecimal.signum() == 0 || bigDecimal.signum() == 1) {
                    BigDecimal temp;

                    int smallDecimal = 15;

                    //a remainder of 0.15 or more is capped at 15 ounces
                    if (bigDecimal.remainder(BigDecimal.ONE).compareTo(new BigDecimal("0.15")) >= 0) {
                        // 0.9375 is 15 × 0.0625, the largest ounce fraction, so "7.2" returns
                        // 7.9375.
                        return new BigDecimal(bigDecimal.intValue() + ".9375").doubleValue();
                    } else {
                        // Rounding to two places can lift a remainder such as 0.149 to 0.15, which
                        // gives 15 ounces and still passes the cap below.
                        temp = bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP);
                        //okay since we are assuming that the remainder will be less than or
                        //equal 15 we can cast the double to a int without worrying about
                        //loosing precision, this is used in conjunction with the low value
                        //of the small decimal in order to figure out the total ounces
                        int remainderVal = temp.remainder(BigDecimal.ONE)
                                .multiply(new BigDecimal(100)).intValue();

                        //never more than 15 ounces
                        if(remainderVal > smallDecimal)
                            remainderVal = 15;

                        String poundFraction = new BigDecimal("0.0625")
                                                .multiply(new BigDecimal(remainderVal))
                                                .toPlainString();

                        //the ounces as a fraction of a pound are below 1,
                        //so drop the leading "0." and append the digits to the pounds
                        poundFraction = poundFraction.replaceFirst("0.", "");

                        return new BigDecimal(temp.intValue() + "." + poundFraction).doubleValue();
                    }
                }
            } catch (NumberFormatException e){

            }
        }
        return 0;
    }

    /**
     * Rounds a non-negative value half-up to one place, but a first decimal digit of 9 is cut to
     * .9 so it never rolls over to the next whole number. "3.96" gives 3.9, "3.85" gives 3.9 and
     * "3.84" gives 3.8. Negative, null or unparsable input returns 0.
     */
    public static double convertToSingleDecimal(String value){
        if(value != null) {
            try {
                BigDecimal bigDecimal = new BigDecimal(value);

                if (bigDecimal.signum() != -1) {
                    // For a whole number the remainder prints as "0", which has no "0." prefix and
                    // does not start with 9, so "4" takes the rounding branch and gives 4.0.
                    if (isFirstDigitNumber(bigDecimal.remainder(BigDecimal.ONE), 9)) {
                        //if the first decimal point is 9, keep .9 instead of rounding up to the next whole number.
                        return new BigDecimal(bigDecimal.intValue() + ".9").doubleValue();
                    } else {
                        return bigDecimal.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
                    }
                }
            }catch(NumberFormatException e){

            }
        }

        return 0;
    }

    /**
     * Checks whether the digits after a leading "0." start with the given digit, so it expects a
     * fraction below 1. "0.96" becomes "96" and matches 9. A leading zero counts as the first
     * digit, so "0.096" does not match 9. Null returns false.
     */
    public static boolean isFirstDigitNumber(BigDecimal bigDecimal, int digit){
        if(bigDecimal != null){
            String digits = bigDecimal.toPlainString();
            if(digits.startsWith("0."))
                digits = digits.replaceFirst("0.", "");

            return digits.startsWith("" + digit);
        }
        return false;
    }

    /**
     * Reverses parseBabyInfoResponseData: each baby becomes an entry with an "info" object, "Type"
     * babyprofile and its guid as "_id". Each field is put in its own try, so a failure loses only
     * that field. Color is written from getPapiXColor, not from the plain color.
     */
    public static JSONArray parseBabyInfoToObject(List<Babies> babyArray){
        JSONArray jsonArray = new JSONArray();

        if(babyArray != null) {
            for(Babies baby : babyArray) {

                //to prevent bugs from occurring, we need to make sure we send all objects back
                //with id's otherwise we will try to create objects with a blank object.
                if(baby.getGuid() == null || baby.getGuid().isEmpty()) continue;

                JSONObject childObj = new JSONObject();
                JSONObject babyAttributesObj = new JSONObject();

                try {
                    if (baby.getRelationship() != null)
                        babyAttributesObj.put(RELATIONSHIP_KEY, baby.getRelationship());
                }catch (JSONException e){e.printStackTrace();}
                try {
                    if (baby.getPapiXColor() != null)
                        babyAttributesObj.put(COLOR_KEY, baby.getPapiXColor());
                }catch (JSONException e){e.printStackTrace();}
                try {
                    if (baby.getDependentId() != null)
                        babyAttributesObj.put(DEPENDENT_ID_KEY, baby.getDependentId());
                }catch (JSONException e){e.printStackTrace();}
                try {
                    if (baby.getScreenName() != null)
                        babyAttributesObj.put(SCREEN_NAME_KEY, baby.getScreenName());
                }catch (JSONException e){e.printStackTrace();}
                try {
                    // A dob before the reference point comes out negative and the key is left out.
                    // A dob exactly at the reference point gives 0 and is still written.
                    long secondsFromEpoch = convertEpochToReferenceDate(baby.getDob());
                    if (secondsFromEpoch >= 0)
                        babyAttributesObj.put(DOB_KEY, secondsFromEpoch);
                }catch (JSONException e){e.printStackTrace();}
                try {
                    if (baby.getPhotoGuid() != null)
                        babyAttributesObj.put(PHOTO_GUID_KEY, baby.getPhotoGuid());
                }catch (JSONException e){e.printStackTrace();}
                try {
                    // deleted is always written, unlike the fields above, which are left out when
                    // null.
                    babyAttributesObj.put(DELETED_KEY, baby.getDeleted());
                }catch (JSONException e){e.printStackTrace();}
                try {
                    if(baby.getGender() != null)
                        babyAttributesObj.put(GENDER_KEY, baby.getGender());
                }catch (JSONException e){e.printStackTrace();}


                try {
                    childObj.put("info", babyAttributesObj);
                    childObj.put("Type", "babyprofile");
                    childObj.put(ID_KEY, baby.getGuid());

                    jsonArray.put(childObj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return jsonArray;
    }


    public static long convertEpochToReferenceDate(long timeStamp){
        // Turns milliseconds since the Unix epoch into whole seconds since the reference point.
        // Integer division truncates toward zero, so 978307210999 gives 10 and the leftover 999
        // milliseconds are lost.
        timeStamp = (timeStamp - 978307200000L) / 1000;
        return timeStamp;
    }

    /**
     * Parses fractional seconds and scales them to milliseconds, truncating on the cast: "12.5"
     * gives 12500 and "1.0009" gives 1000. Unparsable text returns 0.
     */
    public static long convertSecondsDoubleStringToMillisecondsLong(String responseFromServer){
        double seconds = 0;
        try{
            seconds = Double.parseDouble(responseFromServer);
        }catch(NumberFormatException e){
            e.printStackTrace();
            return 0;
        }

        return (long)(seconds * 1000);
    }

    /**
     * This will just add the 2001 nsdate epoch time to the seconds from the baby birthday field,
     * allowing for easy parsing.
     */
    public static long convertReferenceSecondsToEpoch(long seconds){
        // 10 seconds gives 978307200000 + 10000 = 978307210000. Scaling seconds to milliseconds
        // before adding keeps the result in epoch milliseconds, so convertEpochToReferenceDate
        // turns it back into 10.
        return 978307200000L + (seconds * 1000);
    }
}
