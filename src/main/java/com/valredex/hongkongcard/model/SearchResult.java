package com.valredex.hongkongcard.model;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One row of the mixed search list (endpoint "query"). contentType is one of "Privilege",
 * "WelcomeOffer", "Forum", "Blog" or "Merchant"; page is the forum page the match is on.
 */
public class SearchResult {
    private String contentType;
    private String id;
    private String title;
    private int page;

    /**
     * Reads "ContentType", "ID", "Title" and "Page" (default 1), the capitalised keys of this
     * endpoint. Keys are content type plus id, since ids of different types may clash; entries
     * without an id are dropped.
     */
    public static LinkedHashMap<String, Object> makeAllAsHashMap(JSONArray jsonArray) {
        LinkedHashMap<String, Object> itemList = new LinkedHashMap<String, Object>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject json = jsonArray.optJSONObject(i);
            if (json == null || !json.has("ID")) {
                continue;
            }
            SearchResult item = new SearchResult();
            item.contentType = json.optString("ContentType", "");
            item.id = json.optString("ID");
            item.title = json.optString("Title", "");
            item.page = json.optInt("Page", 1);
            itemList.put(item.contentType + "_" + item.id, item);
        }
        return itemList;
    }

    public String getContentType() {
        return contentType;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getPage() {
        return page;
    }
}
