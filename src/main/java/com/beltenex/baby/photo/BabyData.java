package com.beltenex.baby.photo;

import com.beltenex.baby.database.objects.Babies;
import com.beltenex.baby.papix.PapiObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Media opt-in information about a baby, synced with the server as a "babydata" object.
 */
public class BabyData implements PapiObject{

    /**
     * This is the key used in the reference to these objects.
     * e.g.
     <pre>

       {
         "Type" : "babydata",
         "info" : {
         },
         "_id" : "f506887A-2355-4843-9968-A4228655DC84_babydata",
       }
     </pre>
     */
    public static final String BABY_DATA_TYPE = "babydata";

    // The baby this information is about.  Don't change this baby object
    private Babies b; // This is the baby

    // The media owners opt in status
    private int mediaOwnerOptIn;

    // the server created
    private String serverCreateDate;

    // the server updated
    private String serverUpdateDate;

    // the opt in date in milliseconds
    private long optInDate;

    private BabyData(){}

    /**
     * Builds an object for upload. The server create and update dates stay null.
     */
    public static BabyData getInstance(Babies baby, int ownerOptIn, long optInDate){
        BabyData bd = new BabyData();
        bd.b = baby;
        bd.mediaOwnerOptIn = ownerOptIn;
        bd.optInDate = optInDate;
        return bd;
    }

    @Override
    public String getGuid(){
        // The guid is the baby's guid plus "_babydata", the _id form shown above. Without a baby
        // it is "".
        if(b!=null)
            return b.getGuid()+"_babydata";
        return "";
    }

    @Override
    public void setGuid(String guid) {
        // The guid is derived from the baby, so it can't be set
    }

    @Override
    public int getIsDeleted(){
        // Currently this value is irrelevant and always 0
        return 0;
    }

    @Override
    public void setIsDeleted(int value){
        // Currently this value is irrelevant
    }

    @Override
    public String getUserId() {
        // Currently this value is irrelevant
        return null;
    }

    @Override
    public void setUserId(String newValue){
        // Currently this value is irrelevant
    }

    @Override
    public JSONObject getPapiJson() {
        JSONObject r = new JSONObject();
        JSONObject info = new JSONObject();

        try {
            info.put("mediaOptIn", mediaOwnerOptIn);
            // optInDate is held in milliseconds but sent as a string of whole seconds, e.g.
            // 1234567890 ms becomes "1234567".
            info.put("optInDate", "" + getOptInDate() / 1000);
        }catch(JSONException e){e.printStackTrace();}

        try {
            r.put("info", info);
            r.put("Type", BABY_DATA_TYPE);
            r.put("_id", getGuid());
        }catch(JSONException e){e.printStackTrace();}

        return r;
    }

    @Override
    public String getServerCreateDate(){
        return serverCreateDate;
    }

    @Override
    public void setServerCreateDate(String createDate){
        this.serverCreateDate=createDate;
    }

    @Override
    public String getServerUpdateDate(){
        return this.serverUpdateDate;
    }

    @Override
    public void setServerUpdateDate(String updateDate){
        this.serverUpdateDate=updateDate;
    }

    // Returns the media owner's opt in flag.
    public int isMediaOwnerOptIn(){
        return mediaOwnerOptIn;
    }

    // Update the local babydata object with the given opt in flag.
    public void setMediaOwnerOptIn(int mediaOwnerOptIn) {
        this.mediaOwnerOptIn = mediaOwnerOptIn;
    }

    /**
     * Creates a baby data object based in the json
     * {
     * "_id" : "f506887A-2355-4843-9968-A4228655DC84_babydata",
     * "info" : {"mediaOptIn" : 1, "optInDate" : "1234567"},
     * "Type" : "babydata"
     * }
     */
    public static BabyData getBabyDataFromJson(JSONObject jsonObj) {
        BabyData bd = new BabyData();
        if(jsonObj!=null) {
            String guid = jsonObj.optString("_id");

            if(!guid.isEmpty()) {
                bd.setGuid(guid);
            }

            // The null fallback leaves absent dates unset instead of storing "".
            String createDate = jsonObj.optString("CreateDate", null);
            String updateDate = jsonObj.optString("UpdateDate", null);

            if(createDate != null)
                bd.setServerCreateDate(createDate);
            if(updateDate != null)
                bd.setServerUpdateDate(updateDate);

            JSONObject info = jsonObj.optJSONObject("info");

            // Without an info object the opt-in flag and the date keep their defaults of 0.
            if(info != null) {
                bd.setMediaOwnerOptIn(info.optInt("mediaOptIn"));
                // A missing optInDate reads as "0" and stays 0.
                String optinDateString = info.optString("optInDate", "0");
                try {
                    //if this value is 0 or the value is going to result in overflow of longs
                    //just leave this 0 in the app, no issues will occur if we send 0 back in our
                    //applications state.
                    long optInDate = Long.parseLong(optinDateString);
                    // The division guards the x1000 against overflow. A negative value also fails
                    // this test, because Long.MAX_VALUE divided by a negative number is negative,
                    // so negatives become 0 as well. e.g. "1234567" becomes 1234567000.
                    if(optInDate != 0
                            && 1000 > Long.MAX_VALUE / optInDate)
                        optInDate = 0;
                    else
                        optInDate *= 1000;

                    bd.setOptInDate(optInDate);
                } catch (NumberFormatException e) {
                    // ignore invalid format
                    bd.setOptInDate(0);
                }
            }
        }
        return bd;
    }

    public void setOptInDate(long newOptInDate){ optInDate = newOptInDate;}

    public long getOptInDate(){ return optInDate;}
}
