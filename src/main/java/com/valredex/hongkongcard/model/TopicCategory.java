/*
 * Holds one topic category, with a range id, a range name and a category id, parsed from JSON and
 * passed as a Parcelable. makeAllAsHashMap keys the categories by rangeId in array order and drops
 * any whose id stayed "-1". The Parcel constructor reads the three strings in the order
 * writeToParcel writes them.
 */
package com.valredex.hongkongcard.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopicCategory implements Parcelable {

    private String rangeId;
    private String rangeName;
    private String catId;

    public TopicCategory() {
        // "-1" marks a category with no range id; makeAllAsHashMap leaves such entries out.
        rangeId = "-1";
        rangeName = "";
        // The constructor default is "-1", but make turns a missing category_id into an empty
        // string instead.
        catId = "-1";
    }

    //Parcelling part
    public TopicCategory(Parcel in) {
        // Same order as writeToParcel: rangeId, rangeName, catId.
        rangeId = in.readString();
        rangeName = in.readString();
        catId = in.readString();
    }

    public static final Parcelable.Creator<TopicCategory> CREATOR = new Parcelable.Creator<TopicCategory>() {
        public TopicCategory createFromParcel(Parcel in) {
            return new TopicCategory(in);
        }

        public TopicCategory[] newArray(int size) {
            return new TopicCategory[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(rangeId);
        dest.writeString(rangeName);
        dest.writeString(catId);

    }


    /**
     * parse json to hashmap
     */
    public static LinkedHashMap<String, TopicCategory> makeAllAsHashMap(JSONArray jsonArray) {

        LinkedHashMap<String, TopicCategory> itemList = new LinkedHashMap<>();

        try {
            // A non-object element throws JSONException; the empty catch ends the loop and returns
            // the categories parsed so far.
            for (int i = 0; i < jsonArray.length(); i++) {
                TopicCategory item = make(jsonArray.getJSONObject(i));
                // A repeated rangeId replaces the earlier category but keeps its first position in
                // the map.
                if (item.rangeId != null && !item.rangeId.equals("-1"))
                    itemList.put(item.rangeId, item);
            }
        } catch (JSONException e) {
        }

        return itemList;
    }


    /**
     * parse one json object to a single category
     */
    public static TopicCategory make(JSONObject jsonObject) {
        TopicCategory item = new TopicCategory();
        try {
            // Category JSON uses the fm_range_id key, unlike the range_id key that Topic.make
            // reads.
            item.rangeId = jsonObject.optString("fm_range_id", "-1");
            item.rangeName = jsonObject.optString("fm_range_name", "");
            item.catId = jsonObject.optString("category_id", "");

        } catch (Exception e) {
            e.printStackTrace();
        }

        return item;
    }


    public String getRangeId() {
        return rangeId;
    }

    public void setRangeId(String rangeId) {
        this.rangeId = rangeId;
    }

    public String getRangeName() {
        return rangeName;
    }

    public void setRangeName(String rangeName) {
        this.rangeName = rangeName;
    }

    public String getCatId() {
        return catId;
    }

    public void setCatId(String catId) {
        this.catId = catId;
    }
}
