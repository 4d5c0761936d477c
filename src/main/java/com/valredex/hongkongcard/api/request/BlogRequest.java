/*
 * Calls the blog endpoints: a paged list filtered by category, one post by id, and a post's
 * gallery. All three are GET requests. Their anonymous MyResponseHandler reshapes the reply's
 * response.data into plain Java values before calling MyCallback.onSuccess. They report ERROR_OOPS
 * when the expected keys are missing.
 */
package com.valredex.hongkongcard.api.request;

import android.app.Activity;

import com.valredex.hongkongcard.api.API;
import com.valredex.hongkongcard.api.MyCallback;
import com.valredex.hongkongcard.api.MyRequest;
import com.valredex.hongkongcard.api.MyResponseHandler;
import com.valredex.hongkongcard.model.Blog;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlogRequest extends MyRequest {
    public BlogRequest(Activity activity) {
        super(activity);
    }

    /**
     * category and page go out as query parameters on the blog endpoint.
     */
    public void blogs(String category, int page, MyCallback callback) {
        RequestParams getParams = new RequestParams();
        getParams.put("category", category);
        getParams.put("page", page);

        API.get("blog", getParams, new MyResponseHandler(activity, callback) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject respJSON) {
                if(isSuccess(respJSON)) {
                    try {
                        JSONObject response = respJSON.getJSONObject("response");
                        HashMap<String, Object> respObj = new HashMap<String, Object>();
                        // -1 marks an omitted page counter, so a reply without total_page gives
                        // total_page = -1. blogList comes from Blog.makeAllAsHashMap.
                        respObj.put("total_page", response.optInt("total_page", -1));
                        respObj.put("current_page", response.optInt("current_page", -1));
                        LinkedHashMap<String, Object> blogList = Blog.makeAllAsHashMap(response.getJSONArray("data"));
                        respObj.put("blogList", blogList);
                        callback.onSuccess(respObj);
                    } catch (JSONException e) {
                        responseUnexpectedError();
                        // Besides the ERROR_OOPS callback, the parse failure is also printed as a
                        // stack trace.
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    public void blog(String blogId,  MyCallback callback) {
        RequestParams getParams = new RequestParams();
        getParams.put("id", blogId);

        // The post id goes out as the "id" query parameter of blog/show.
        API.get("blog/show", getParams, new MyResponseHandler(activity, callback) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject respJSON) {
                if(isSuccess(respJSON)) {
                    try {
                        JSONObject response = respJSON.getJSONObject("response");
                        JSONObject data = response.getJSONObject("data");
                        HashMap<String, Object> respObj = new HashMap<String, Object>();
                        // The whole data object is passed on as a JSON string under "blog", beside
                        // a few fields read from it. The server's forumID and forumCount are
                        // renamed forum_id and forum_count. optString gives "" and optBoolean
                        // gives false for absent fields, so only a missing response or data object
                        // fails parsing.
                        respObj.put("blog", data.toString());
                        respObj.put("title", data.optString("title"));
                        respObj.put("has_collect", data.optBoolean("has_collect"));
                        respObj.put("forum_id", data.optString("forumID"));
                        respObj.put("forum_count", data.optString("forumCount"));
                        callback.onSuccess(respObj);
                    } catch (JSONException e) {
                        responseUnexpectedError();
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    public void gallery(String blogId,  MyCallback callback) {
        RequestParams getParams = new RequestParams();
        getParams.put("id", blogId);

        API.get("blog/gallery", getParams, new MyResponseHandler(activity, callback) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject respJSON) {
                if(isSuccess(respJSON)) {
                    try {
                        JSONArray dataArray = respJSON.getJSONObject("response").getJSONArray("data");
                        // Copies each element of response.data as a string into an array of the
                        // same length; an empty array gives an empty String[].
                        String[] resultData = new String[dataArray.length()];

                        for(int i = 0; i < dataArray.length(); i++) {
                            resultData[i] = dataArray.getString(i);
                        }

                        // Unlike the other two methods, onSuccess receives this String array
                        // rather than a HashMap.
                        callback.onSuccess(resultData);
                    } catch (JSONException e) {
                        responseUnexpectedError();
                    }
                }
            }
        });
    }
}
