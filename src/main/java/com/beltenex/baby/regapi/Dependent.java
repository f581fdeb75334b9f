/*
 * Holds a dependent's person fields as strings and turns them into JSON bodies for two calls. The
 * update body nests selected fields under "personDataField" beside "personIdField". The add body
 * is flat and carries every field. Day and month are normalised through integer parsing in both
 * bodies. Gender selects fixed numeric codes in both.
 */
package com.beltenex.baby.regapi;

import org.json.JSONException;
import org.json.JSONObject;

public class Dependent {

    public String lastNameField;
    public String emailAddressField;
    public String prefixField;
    public String mOBField;
    public String addressField;
    public int permissionToMarketField;
    public String yOBField;
    public String photoField;
    public String extraDetailsField;
    public String firstNameField;
    public String dOBField;
    public String suffixField;
    public String middleNameField;
    public String genderField;
    public String personIdField;
    public String relationshipField;

    //Update call
    public JSONObject getUpdateDependentJsonObject() {
        // Wraps the person data built below with the person id that identifies who is updated.
        JSONObject updateDependentJsonObject = new JSONObject();
        JSONObject personDataField = configurePersonDataField();
        try {
            updateDependentJsonObject.put("personDataField", personDataField);
            // org.json drops the key when the value is null, so a null personIdField leaves no
            // "personIdField" key.
            updateDependentJsonObject.put("personIdField", personIdField);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return updateDependentJsonObject;
    }

    private JSONObject configurePersonDataField() {
        JSONObject personDataField = new JSONObject();
        try {

            // An empty first name is left out here, while the add body only skips null.
            if(firstNameField != null && !firstNameField.isEmpty()) {
                personDataField.put("firstNameField", firstNameField);
            }

            // Birth date fields are sent only when all three parts are non-empty. A non-numeric
            // part throws NumberFormatException, which the JSONException handler does not catch,
            // so it reaches the caller.
            if(dOBField != null && !dOBField.isEmpty() && mOBField != null && !mOBField.isEmpty()
                    && yOBField != null && !yOBField.isEmpty()) {
                // Parsing already drops leading zeros, "07" → 7 → "7", so removeLeadingZero finds
                // nothing left to strip.
                personDataField.put("dOBField", removeLeadingZero("" + Integer.parseInt(dOBField)));
                personDataField.put("mOBField", removeLeadingZero("" + Integer.parseInt(mOBField)));
                // The year is sent exactly as stored here, unlike the add body, which parses it.
                personDataField.put("yOBField", yOBField);
            }

            if(genderField != null) {
                // Gender "1" sends gender 1 with relationship 2, and "2" sends gender 2 with
                // relationship 3. Any other value omits both keys.
                if (genderField.equals("1")) {
                    personDataField.put("genderField", 1);
                    personDataField.put("relationshipField", 2);
                } else if (genderField.equals("2")) {
                    personDataField.put("genderField", 2);
                    personDataField.put("relationshipField", 3);
                }
            }

            // These keys are always sent as fixed values (0 or JSON null), whatever the object's
            // own fields hold.
            personDataField.put("permissionToMarketField", 0);
            personDataField.put("addressField", JSONObject.NULL);
            personDataField.put("emailAddressField", JSONObject.NULL);
            personDataField.put("extraDetailsField", JSONObject.NULL);
            personDataField.put("lastNameField", JSONObject.NULL);
            personDataField.put("middleNameField", JSONObject.NULL);
            personDataField.put("photoField", JSONObject.NULL);
            personDataField.put("prefixField", JSONObject.NULL);
            personDataField.put("suffixField", JSONObject.NULL);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return personDataField;
    }

    private String removeLeadingZero(String input) {
        if (input != null) {
            // Strips zeros only at the start and never the last character: "007" → "7", "000" →
            // "0".
            return input.replaceFirst("^0+(?!$)", "");
        }
        return null;
    }

    public JSONObject getAddDependentJsonObject() {
        JSONObject addDependentJsonObject = new JSONObject();
        try {
            if (firstNameField != null) {
                addDependentJsonObject.put("firstNameField", firstNameField);
            }
            if (dOBField != null && !dOBField.isEmpty() && mOBField != null && !mOBField.isEmpty()
                    && yOBField != null && !yOBField.isEmpty()) {
                addDependentJsonObject.put("dOBField", removeLeadingZero("" + Integer.parseInt(dOBField)));
                addDependentJsonObject.put("mOBField", removeLeadingZero("" + Integer.parseInt(mOBField)));
                addDependentJsonObject.put("yOBField", "" + Integer.parseInt(yOBField));
            }
            // Any gender except "1", including null or unknown values, is sent as 2.
            if(genderField != null) {
                if (genderField.equals("1")) {
                    addDependentJsonObject.put("genderField", 1);
                } else if (genderField.equals("2")) {
                    addDependentJsonObject.put("genderField", 2);
                } else {
                    addDependentJsonObject.put("genderField", 2);
                }
            } else {
                addDependentJsonObject.put("genderField", 2);
            }
            addDependentJsonObject.put("permissionToMarketField", 0);
            // Null fields become JSONObject.NULL so the key is still present with a JSON null
            // value instead of being dropped.
            addDependentJsonObject.put("addressField", (addressField == null ? JSONObject.NULL : addressField));
            addDependentJsonObject.put("emailAddressField", (emailAddressField == null ? JSONObject.NULL : emailAddressField));
            addDependentJsonObject.put("extraDetailsField", (extraDetailsField == null ? JSONObject.NULL : extraDetailsField));
            addDependentJsonObject.put("lastNameField", (lastNameField == null ? JSONObject.NULL : lastNameField));
            addDependentJsonObject.put("middleNameField", (middleNameField == null ? JSONObject.NULL : middleNameField));
            addDependentJsonObject.put("photoField", (photoField == null ? JSONObject.NULL : photoField));
            addDependentJsonObject.put("prefixField", (prefixField == null ? JSONObject.NULL : prefixField));
            addDependentJsonObject.put("suffixField", (suffixField == null ? JSONObject.NULL : suffixField));
            // A non-null relationship is sent as an int; non-numeric text throws
            // NumberFormatException past the JSONException handler.
            addDependentJsonObject.put("relationshipField", (relationshipField == null ? JSONObject.NULL : Integer.parseInt(relationshipField)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return addDependentJsonObject;
    }
}
