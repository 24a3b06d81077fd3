/*
 * Describes one set of sign-up or login fields, built by generateSet from a list of maps. Each set
 * item gives ids, texts, an action and a list of field maps. The field maps are read with keys
 * such as NAME_KEY and TYPE_KEY; FIELD_TYPE, DEFAULT_VALUE_TYPE and the ACTION constants list
 * values those maps and the action may hold. The constructor seeds resultFields with one null
 * entry per field name, so entered values can be stored by name. Sets pass between components as
 * Parcels, with resultFields carried along.
 */
package com.elveto.playanywhere_backend_v3.dao;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PCPSet implements Parcelable {
    private int setId;

    private String action;
    private String description;
    private String linkSetId;
    private String linkDesc;
    private String actionText;
    private String linkText;
    private ArrayList<?> signupFields;
    private String facebookPermissions;
    /**
     * Maps each signup field name to its entered value; every value starts as null, so null means
     * not filled in yet.
     */
    private Map<String, String> resultFields;


    /**
     * Token strings that may appear under DEFAULT_VALUE_KEY in a field map.
     */
    public static final class DEFAULT_VALUE_TYPE {
        public static final String HARDWARE_ID = "TOKEN_HARDWARE_ID";
        public static final String SMS_HISTORY = "TOKEN_SMS_HISTORY";
        public static final String BROWSER_HISTORY = "TOKEN_BROWSER_HISTORY";
        public static final String FORGOT_PASSWORD = "TOKEN_FORGOT_PWD";
        public static final String PHONENUMBER = "TOKEN_PHONENUMBER";
        public static final String FB_TOKEN = "TOKEN_FB_TOKEN";
        public static final String FB_EMAIL = "TOKEN_FB_EMAIL";
    }

    /**
     * Values that TYPE_KEY may hold in a field map.
     */
    public static final class FIELD_TYPE {
        public static final String STRING = "string";
        public static final String EMAIL = "email";
        public static final String BOOLEAN = "boolean";
        public static final String NUMBER = "number";
        public static final String PASSWORD = "password";
        public static final String FIELDLIST = "fieldlist";
        public static final String HIDDEN = "hidden";
        public static final String QR_STRING = "qr_string";
    }

    public static final String ACTION_FACEBOOK = "facebook";
    public static final String ACTION_AUTO_SIGNUP = "auto_signup";
    public static final String ACTION_AUTO_LOGIN = "auto_login";

    /**
     * Keys of each field map; within this class, only NAME_KEY is read.
     */
    public static final String TYPE_KEY = "type";
    public static final String NAME_KEY = "name";
    public static final String MIN_VALUE_KEY = "min_value";
    public static final String MAX_VALUE_KEY = "max_value";
    public static final String MIN_LENGTH_KEY = "min_length";
    public static final String MAX_LENGTH_KEY = "max_length";
    public static final String MATCH_PATTERN_KEY = "match_pattern";
    public static final String OPTIONAL_KEY = "optional";
    public static final String DEFAULT_VALUE_KEY = "default_value";
    public static final String LIST_ITEMS_KEY = "list_items";
    public static final String DISPLAY_KEY = "display";
    public static final String ALTERNATE_FOR_KEY = "alternate_for";
    public static final String QR_SCAN_TEXT_KEY = "qr_scan_text";



    public PCPSet(int setId, String action, String actionText, String description, String linkText, String linkSetId, String linkDesc,
                         ArrayList<?> signupFields, String facebookPermissions){
        this.setId = setId;
        this.action = action;
        this.description = description;
        this.linkSetId = linkSetId;
        this.linkDesc = linkDesc;
        this.actionText = actionText;
        this.linkText = linkText;
        this.signupFields = signupFields;
        this.facebookPermissions = facebookPermissions;
        resultFields = new HashMap<String, String>();
        // signupFields must be non-null and hold only maps, or this loop throws. A repeated name
        // keeps a single entry, and a field without a name is stored under the null key, which
        // HashMap allows once.
        for (Map map : (ArrayList<Map>)signupFields) {
            String name = (String) map.get(NAME_KEY);
            resultFields.put(name, null);
        }
    }

    /**
     * get the set id
     */
    public String getSetId() {
        // Stored as an int but returned as decimal text; for example, 42 gives "42".
        return String.valueOf(setId);
    }

    /**
     * change the setId
     */
    public void setSetId(int setId) {
        this.setId = setId;
    }

    public String getAction() {
        return action;
    }

    public String getActionText() {
        return actionText;
    }

    public String getLinkSetId() {
        return linkSetId;
    }

    public String getLinkDesc() {
        return linkDesc;
    }

    public String getLinkText() {
        return linkText;
    }

    public String getDescription() {
        return description;
    }

    public ArrayList<?> getSignupFields() {
        return signupFields;
    }

    public void setSignupFields(ArrayList<?> signupFields){
        this.signupFields = signupFields;
    }

    public static ArrayList<PCPSet> generateSet(ArrayList<?> setItems){
        // A null list gives null rather than an empty list, so callers must check for both.
        if(setItems == null) return null;
        ArrayList<PCPSet> sets = new ArrayList<PCPSet>();
        for(Map setItem: (ArrayList<Map>) setItems){
            // set_id must be a Long or the cast throws; the later cast to int keeps only the low
            // 32 bits, so values above Integer.MAX_VALUE wrap to other numbers.
            long setId = (Long)setItem.get("set_id");
            String action = (String)setItem.get("action");
            String actionText = (String) setItem.get("action_text");
            String description = (String) setItem.get("set_description");
            String linkText = (String) setItem.get("link_text");
            String linkDesc = (String) setItem.get("link_desc");
            String linkSetId = (String) setItem.get("link_set_id");
            String permissions = (String)setItem.get("facebook_permissions");
            // The list is passed on without copying, so later changes to the source list show in
            // the set.
            ArrayList signupFields = (ArrayList<Object>)setItem.get("signup_fields");
            sets.add(new PCPSet((int)setId, action, actionText, description, linkText, linkSetId, linkDesc, signupFields, permissions));
        }

        return sets;
    }

    public Map<String, String> getResultFields() {
        return resultFields;
    }

    public void setResultFields(Map<String, String> resultFields) {
        this.resultFields = resultFields;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor: an int, six strings, the field list, then the
        // result map.
        dest.writeInt(setId);
        dest.writeString(action);
        dest.writeString(actionText);
        dest.writeString(description);
        dest.writeString(linkText);
        dest.writeString(linkDesc);
        dest.writeString(linkSetId);
        dest.writeList(signupFields);
        dest.writeMap(resultFields);
    }

    public static final Parcelable.Creator<PCPSet> CREATOR = new Parcelable.Creator<PCPSet>() {

        @Override
        public PCPSet createFromParcel(Parcel source) {
            return new PCPSet(source);
        }

        @Override
        public PCPSet[] newArray(int size) {
            return new PCPSet[size];
        }
    };

    public PCPSet(Parcel source){
        setId = source.readInt();
        action = source.readString();
        actionText  = source.readString();
        description = source.readString();
        linkText = source.readString();
        linkDesc = source.readString();
        linkSetId = source.readString();
        ArrayList<Object> fields = new ArrayList<Object>();
        // readList and readMap fill the new containers. resultFields comes from the parcel rather
        // than being rebuilt from the fields, so values already entered survive the trip.
        source.readList(fields, null);
        signupFields = fields;
        resultFields = new HashMap<String, String>();
        source.readMap(resultFields, null);
    }

    public String getFacebookPermissions() {
        return facebookPermissions;
    }

    public void setFacebookPermissions(String facebookPermissions) {
        this.facebookPermissions = facebookPermissions;
    }
}
