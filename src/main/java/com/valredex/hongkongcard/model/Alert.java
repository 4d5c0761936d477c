package com.valredex.hongkongcard.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;

/**
 * A monthly payment alert: a title and the day of month (1 to 31) it fires on. It travels in
 * alarm and notification intents, so it is Parcelable.
 */
public class Alert implements Parcelable {
    private int alertId;
    private String title;
    private int date;

    public Alert() {
        alertId = -1;
        title = "";
        date = 1;
    }

    protected Alert(Parcel in) {
        alertId = in.readInt();
        title = in.readString();
        date = in.readInt();
    }

    public static Alert make(JSONObject json) {
        Alert item = new Alert();
        item.alertId = json.optInt("alert_id", -1);
        item.title = json.optString("title", "");
        item.date = json.optInt("date", 1);
        return item;
    }

    /**
     * Keyed by the alert id as a String, in array order. Entries without an id are skipped.
     */
    public static LinkedHashMap<String, Object> makeAllAsHashMap(JSONArray jsonArray) {
        LinkedHashMap<String, Object> itemList = new LinkedHashMap<String, Object>();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                Alert item = make(jsonArray.getJSONObject(i));
                if (item.alertId != -1) {
                    itemList.put(String.valueOf(item.alertId), item);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return itemList;
    }

    public int getAlertId() {
        return alertId;
    }

    public String getTitle() {
        return title;
    }

    public int getDate() {
        return date;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(alertId);
        dest.writeString(title);
        dest.writeInt(date);
    }

    public static final Creator<Alert> CREATOR = new Creator<Alert>() {
        @Override
        public Alert createFromParcel(Parcel in) {
            return new Alert(in);
        }

        @Override
        public Alert[] newArray(int size) {
            return new Alert[size];
        }
    };
}
