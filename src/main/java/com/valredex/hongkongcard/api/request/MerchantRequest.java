/*
 * Fetches a merchant's branches and its privileges by merchant id through GET calls to API. Each
 * method puts the id in the query, then an anonymous MyResponseHandler bound to the activity
 * unpacks the "response" object into a map with fixed string keys. That map goes to the caller's
 * MyCallback.onSuccess only when isSuccess accepts the reply body.
 */
package com.valredex.hongkongcard.api.request;

import android.app.Activity;

import com.valredex.hongkongcard.api.API;
import com.valredex.hongkongcard.api.MyCallback;
import com.valredex.hongkongcard.api.MyRequest;
import com.valredex.hongkongcard.api.MyResponseHandler;
import com.valredex.hongkongcard.model.Merchant;
import com.valredex.hongkongcard.model.Privilege;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MerchantRequest extends MyRequest
{
	public MerchantRequest(Activity activity)
	{
		super(activity);
	}
	
	/**
	 * Result map holds "itemList", an ArrayList of Merchant built from the response's "data"
	 * array.
	 */
	public void branch(String merchantId, final MyCallback callback)
	{
		RequestParams get = new RequestParams();
		get.put("id", merchantId);
		
		API.get("merchant/address", get, new MyResponseHandler(activity, callback) {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject respJSON)
			{
				if (isSuccess(respJSON))
				{
					try
					{
						JSONObject response = respJSON.getJSONObject("response");
						HashMap<String, Object> respObj = new HashMap<String, Object>();
						
						ArrayList<Merchant> itemList = Merchant.makeAllAsArrayList(response.getJSONArray("data"));
						respObj.put("itemList", itemList);
						
						callback.onSuccess(respObj);
					}
					catch (JSONException e)
					{
						// A missing "response" or "data" key makes getJSONObject or getJSONArray
						// throw JSONException, so onSuccess is skipped and responseUnexpectedError
						// is called instead.
						this.responseUnexpectedError();
						e.printStackTrace();
					}
				}
			}
		});
	}
	
	/**
	 * Result map holds "link", which is the response's "website" string or "" when that key is
	 * absent, and "itemList", a LinkedHashMap of Privilege keyed by string and built from the
	 * "data" array.
	 */
	public void privilege(String merchantId, final MyCallback callback)
	{
		RequestParams get = new RequestParams();
		get.put("id", merchantId);
		
		API.get("merchant/privilege", get, new MyResponseHandler(activity, callback) {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject respJSON)
			{
				if (isSuccess(respJSON))
				{
					try
					{
						JSONObject response = respJSON.getJSONObject("response");
						HashMap<String, Object> respObj = new HashMap<String, Object>();
						
						LinkedHashMap<String, Privilege> itemList = Privilege.makeSearchResultAsHashMap(response.getJSONArray("data"));						
						respObj.put("link", response.optString("website", ""));
						respObj.put("itemList", itemList);
						
						callback.onSuccess(respObj);
					}
					catch (JSONException e)
					{
						this.responseUnexpectedError();
						e.printStackTrace();
					}
				}
			}
		});
	}

}
