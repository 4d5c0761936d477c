/*
 * Holds a member's profile as strings plus a followed flag, and moves it between an Android
 * Parcel, SharedPreferences, a single JSON object and a JSON array. Parcel writing and reading use
 * one fixed field order, so a round trip restores all fifteen fields. The SharedPreferences path
 * saves and restores only twelve of them, uid through forum notice. lastName, firstName and tel
 * are left out of that path, so a User rebuilt by make(SharedPreferences) has "" for those three.
 * The JSON path fills all fifteen fields and uses the uid as the map key.
 */
package com.valredex.hongkongcard.model;

import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User implements Parcelable {

    private String uid;
    private String email;
    private String nickname;
    private String gender;
    private String presentIconUrl;
    private String credits;
    private String userType;
    private String groupId;
    private String userCardTypeName;
    private String userToken;
    private boolean isFollowed;
    private String forumNotice;
    private String lastName;
    private String firstName;
    private String tel;

    /**
     * Every string starts as "" except forumNotice, which starts as "0". These are the same
     * defaults that make(SharedPreferences) and make(JSONObject) use for missing keys, so a
     * missing value looks the same whichever way the object was built.
     */
    public User() {
        this.uid = "";
        this.email = "";
        this.nickname = "";
        this.gender = "";
        this.presentIconUrl = "";
        this.credits = "";
        this.userType = "";
        this.groupId = "";
        this.userCardTypeName = "";
        this.userToken = "";
        this.isFollowed = false;
        this.forumNotice = "0";
        this.lastName = "";
        this.firstName = "";
        this.tel = "";
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding, removing or reordering
     * a field in one method without the other shifts every later value into the wrong field.
     * isFollowed comes back as a byte, and any non-zero value means true.
     */
    public User(Parcel in) {
        uid = in.readString();
        email = in.readString();
        nickname = in.readString();
        gender = in.readString();
        presentIconUrl = in.readString();
        credits = in.readString();
        userType = in.readString();
        groupId = in.readString();
        userCardTypeName = in.readString();
        userToken = in.readString();
        isFollowed = in.readByte() != 0;
        forumNotice = in.readString();
        lastName = in.readString();
        firstName = in.readString();
        tel = in.readString();
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getPresentIconUrl() {
        return presentIconUrl;
    }

    public void setPresentIconUrl(String presentIconUrl) {
        this.presentIconUrl = presentIconUrl;
    }

    public String getCredits() {
        return credits;
    }

    public void setCredits(String credits) {
        this.credits = credits;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getUserCardTypeName() {
        return userCardTypeName;
    }

    public void setUserCardTypeName(String userCardTypeName) {
        this.userCardTypeName = userCardTypeName;
    }

    public String getUserToken() {
        return userToken;
    }

    public void setUserToken(String userToken) {
        this.userToken = userToken;
    }

    public boolean isFollowed() {
        return isFollowed;
    }

    public void setFollowed(boolean followed) {
        isFollowed = followed;
    }

    public String getForumNotice() {
        return forumNotice;
    }

    public void setForumNotice(String forumNotice) {
        this.forumNotice = forumNotice;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(uid);
        parcel.writeString(email);
        parcel.writeString(nickname);
        parcel.writeString(gender);
        parcel.writeString(presentIconUrl);
        parcel.writeString(credits);
        parcel.writeString(userType);
        parcel.writeString(groupId);
        parcel.writeString(userCardTypeName);
        parcel.writeString(userToken);
        // The flag is written as a single byte, 1 or 0, and the Parcel constructor reads it back
        // at the same position.
        parcel.writeByte((byte) (isFollowed ? 1 : 0));
        parcel.writeString(forumNotice);
        parcel.writeString(lastName);
        parcel.writeString(firstName);
        parcel.writeString(tel);
    }

    /**
     * Android calls createFromParcel to rebuild a User from the Parcel constructor. newArray only
     * allocates an array whose slots are all null.
     */
    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    /**
     * These keys are shared by make(SharedPreferences) and toEditor, so saved values are read back
     * under the same names. They are not all the JSON keys: the icon is stored as
     * "present_icon_url" but read from JSON as "present_icon".
     */
    public static final String UID = "uid";
    public static final String EMAIL = "email";
    public static final String NICKNAME = "nickname";
    public static final String GENDER = "gender";
    public static final String PRESENT_ICON_URL = "present_icon_url";
    public static final String CREDITS = "credits";
    public static final String USER_TYPE = "user_type";
    public static final String GROUP_ID = "group_id";
    public static final String USER_CARD_TYPE_NAME = "user_card_type_name";
    public static final String IS_FOLLOWED = "is_followed";
    public static final String USER_TOKEN = "user_token";
    public static final String FORUM_NOTICE = "forum_notice_count";

    /**
     * A key that is absent from the preferences falls back to "" for strings, "0" for the forum
     * notice count and false for isFollowed. No names or phone number are read, so those three
     * fields keep the constructor's "" values.
     */
    public static User make(SharedPreferences userData) {
        User user = new User();
        user.uid = userData.getString(UID, "");
        user.email = userData.getString(EMAIL, "");
        user.nickname = userData.getString(NICKNAME, "");
        user.gender = userData.getString(GENDER, "");
        user.presentIconUrl = userData.getString(PRESENT_ICON_URL, "");
        user.credits = userData.getString(CREDITS, "");
        user.userType = userData.getString(USER_TYPE, "");
        user.groupId = userData.getString(GROUP_ID, "");
        user.userCardTypeName = userData.getString(USER_CARD_TYPE_NAME, "");
        user.userToken = userData.getString(USER_TOKEN, "");
        user.isFollowed = userData.getBoolean(IS_FOLLOWED, false);
        user.forumNotice = userData.getString(FORUM_NOTICE, "0");
        return user;
    }

    /**
     * Builds an insertion-ordered map keyed by uid. It skips objects whose uid is "-1", which is
     * what make(JSONObject) sets when "uid" is missing. If a uid repeats, the later object
     * replaces the value but keeps the first position. For example,
     * [{"uid":"7"},{"nickname":"a"},{"uid":"7","nickname":"b"}] yields a single entry, "7",
     * holding nickname "b". A JSONException, such as an element that is not an object, silently
     * ends the loop, and the entries parsed before it are returned.
     */
    public static LinkedHashMap<String, User> makeAllAsHashMap(JSONArray jsonArray) {
        LinkedHashMap<String, User> itemList = new LinkedHashMap<>();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                User item = User.make(jsonArray.getJSONObject(i));
                if (item.uid != null && !item.uid.equals("-1")) {
                    itemList.put(item.uid, item);
                }
            }
        } catch (JSONException e) {
        }
        return itemList;
    }

    /**
     * Uses optString and optBoolean, so a missing key gives a default instead of throwing.
     * optString turns non-string values into text, for example a numeric uid 42 becomes "42". Any
     * other exception is printed, and the partly filled object is returned; fields not reached
     * keep the constructor defaults.
     */
    public static User make(JSONObject json) {
        User item = new User();
        try {
            item.uid = json.optString("uid", "-1");
            item.email = json.optString("email", "");
            item.nickname = json.optString("nickname", "");
            item.gender = json.optString("gender", "");
            item.presentIconUrl = json.optString("present_icon", "");
            item.credits = json.optString("credits", "");
            item.userType = json.optString("user_type", "");
            item.groupId = json.optString("group_id", "");
            item.userCardTypeName = json.optString("user_card_type_name", "");
            item.userToken = json.optString("user_token", "");
            item.isFollowed = json.optBoolean("is_followed", false);
            item.forumNotice = json.optString("forum_notice_count", "0");
            item.lastName = json.optString("last_name", "");
            item.firstName = json.optString("first_name", "");
            item.tel = json.optString("tel", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return item;
    }

    /**
     * Clears every existing key in the preferences before putting the twelve stored fields, so
     * keys from an earlier save are removed. Nothing is written until the caller calls apply() or
     * commit() on the returned editor. Android performs the clear first on commit, regardless of
     * the order of calls.
     */
    public SharedPreferences.Editor toEditor(SharedPreferences userData) {
        SharedPreferences.Editor editor = userData.edit();
        editor.clear();
        editor.putString(UID, this.uid);
        editor.putString(EMAIL, this.email);
        editor.putString(NICKNAME, this.nickname);
        editor.putString(GENDER, this.gender);
        editor.putString(PRESENT_ICON_URL, this.presentIconUrl);
        editor.putString(CREDITS, this.credits);
        editor.putString(USER_TYPE, this.userType);
        editor.putString(GROUP_ID, this.groupId);
        editor.putString(USER_CARD_TYPE_NAME, this.userCardTypeName);
        editor.putString(USER_TOKEN, this.userToken);
        editor.putBoolean(IS_FOLLOWED, this.isFollowed);
        editor.putString(FORUM_NOTICE, this.forumNotice);
        return editor;
    }

}
