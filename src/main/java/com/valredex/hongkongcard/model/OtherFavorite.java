package com.valredex.hongkongcard.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A welcome offer, privilege or blog in the current user's favourites (favorites/all). type is
 * also the path segment of favorites/<type>/add and favorites/<type>/delete.
 */
public class OtherFavorite {
    private String id;
    private String title;
    private String type;
    private boolean hasCollect;

    /**
     * Reads "id", "title", "type" and "has_collect"; entries without an id are dropped. Listed
     * items are favourites, so has_collect defaults to true.
     */
    public static ArrayList<OtherFavorite> makeAllAsArrayList(JSONArray jsonArray) {
        ArrayList<OtherFavorite> itemList = new ArrayList<OtherFavorite>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject json = jsonArray.optJSONObject(i);
            if (json == null || !json.has("id")) {
                continue;
            }
            OtherFavorite item = new OtherFavorite();
            item.id = json.optString("id");
            item.title = json.optString("title", "");
            item.type = json.optString("type", "");
            item.hasCollect = json.optBoolean("has_collect", true);
            itemList.add(item);
        }
        return itemList;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public boolean isHasCollect() {
        return hasCollect;
    }

    public void setHasCollect(boolean hasCollect) {
        this.hasCollect = hasCollect;
    }
}
