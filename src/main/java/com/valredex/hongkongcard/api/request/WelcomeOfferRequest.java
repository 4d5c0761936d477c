/*
 * Builds GET requests for welcome offers and turns their JSON replies into HashMaps for a
 * MyCallback. Each method fills RequestParams, hands an anonymous MyResponseHandler to API.get,
 * and in onSuccess first checks isSuccess, then reads the "response" object. The list call returns
 * paging numbers, an ordered offer map and an optional bank. The single-offer call returns the raw
 * offer JSON plus a few fields pulled out of it. Any JSONException while reading a reply goes to
 * responseUnexpectedError instead of the callback.
 */
package com.valredex.hongkongcard.api.request;

import android.app.Activity;

import com.valredex.hongkongcard.api.API;
import com.valredex.hongkongcard.api.MyCallback;
import com.valredex.hongkongcard.api.MyRequest;
import com.valredex.hongkongcard.api.MyResponseHandler;
import com.valredex.hongkongcard.model.Bank;
import com.valredex.hongkongcard.model.WelcomeOffer;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeOfferRequest extends MyRequest{

    public WelcomeOfferRequest(Activity activity) {
        super(activity);
    }

    /**
     * Fetches one page of offers for a bank. The callback map carries total_page, current_page and
     * welcomeOfferList, and carries bank only when the reply's bank array is non-empty, so callers
     * must allow bank to be absent.
     */
    public void offers(String bankId, int page, final MyCallback callback){
        RequestParams params = new RequestParams();
        params.put("bankid", bankId);
        params.put("page", page);

        API.get("welcomeoffer", params, new MyResponseHandler(activity, callback){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject respJSON) {
                if(isSuccess(respJSON)){
                    try {
                        JSONObject response = respJSON.getJSONObject("response");
                        HashMap<String, Object> respObj = new HashMap<String, Object>();
                        // Missing paging numbers become -1 rather than failing, so -1 means the
                        // server sent none.
                        respObj.put("total_page", response.optInt("total_page", -1));
                        respObj.put("current_page", response.optInt("current_page", -1));

                        // Unlike the paging fields, data is required: getJSONArray throws when it
                        // is absent, which sends the whole reply to the error path.
                        LinkedHashMap<String, Object> welcomeOfferList = WelcomeOffer.makeAllAsHashMap(response.getJSONArray("data"));
                        respObj.put("welcomeOfferList", welcomeOfferList);

                        // Only the first bank entry is used. An absent bank key throws, while an
                        // empty array simply leaves bank out of the map.
                        if(response.getJSONArray("bank").length() > 0){
                            respObj.put("bank", Bank.make(response.getJSONArray("bank").getJSONObject(0)));
                        }

                        this.callback.onSuccess(respObj);
                    } catch (JSONException e) {
                        responseUnexpectedError();
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Fetches one offer by id. The map holds wo (the whole response re-serialised as a string),
     * title, has_collect, forum_id and forum_count. WelcomeOffer, its base object and Comment are
     * required, so if any is absent the reply ends in responseUnexpectedError.
     */
    public void offer(String cardId, final MyCallback callback){
        RequestParams params = new RequestParams();
        params.put("id", cardId);

        API.get("welcomeoffer/simple", params, new MyResponseHandler(activity, callback) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject respJSON) {
                if (isSuccess(respJSON)) {
                    try {
                        JSONObject response = respJSON.getJSONObject("response");
                        HashMap<String, Object> respObj = new HashMap<String, Object>();
                        respObj.put("wo", response.toString());

                        respObj.put("title", response.getJSONObject("WelcomeOffer").getJSONObject("base").optString("cardname"));
                        respObj.put("has_collect", response.getJSONObject("WelcomeOffer").optBoolean("has_collect"));

                        JSONObject forum = response.getJSONObject("Comment");

                        respObj.put("forum_id", forum.optString("ForumID"));
                        // Both values are read with optString, so numeric JSON values arrive as
                        // strings and missing ones as empty strings.
                        respObj.put("forum_count", forum.optString("Count"));

                        this.callback.onSuccess(respObj);
                    }catch (JSONException e){
                        responseUnexpectedError();
                        e.printStackTrace();
                    }
                }
            }
        });
    }


}
