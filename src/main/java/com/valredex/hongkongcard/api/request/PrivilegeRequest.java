/*
 * Loads privilege lists, a single privilege's details and its gallery image URLs through GET calls
 * to API. Each method fills RequestParams, and an anonymous MyResponseHandler parses the
 * "response" object only when isSuccess accepts the body. The result goes to MyCallback.onSuccess.
 * A JSONException from a required key leads to responseUnexpectedError instead. The results use
 * fixed string keys that callers read back.
 */
package com.valredex.hongkongcard.api.request;

import android.app.Activity;

import com.valredex.hongkongcard.api.API;
import com.valredex.hongkongcard.api.MyCallback;
import com.valredex.hongkongcard.api.MyRequest;
import com.valredex.hongkongcard.api.MyResponseHandler;
import com.valredex.hongkongcard.model.Bank;
import com.valredex.hongkongcard.model.Privilege;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrivilegeRequest extends MyRequest
{
	public PrivilegeRequest(Activity activity)
	{
		super(activity);
	}
	
	public void privileges(String bankId, int page, final MyCallback callback)
	{
		RequestParams get = new RequestParams();
		// bankid and c=latest are only sent together, and only for a non-null bankId. For example,
		// bankId "5" with page 2 sends bankid=5, c=latest and page=2, while a null bankId sends
		// page=2 alone.
		if (bankId != null)
		{
			get.put("bankid", bankId);
			get.put("c", "latest");
		}
		
		get.put("page", page);
		
		API.get("privilege", get, new MyResponseHandler(activity, callback) {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject respJSON)
			{
				if (isSuccess(respJSON))
				{
					try
					{
						JSONObject response = respJSON.getJSONObject("response");
						HashMap<String, Object> respObj = new HashMap<String, Object>();

						// -1 marks a paging field the server left out, so callers can tell it
						// apart from a real page number.
						respObj.put("total_page", response.optInt("total_page", -1));
						respObj.put("current_page", response.optInt("current_page", -1));
						
						LinkedHashMap<String, Object> privilegeList = Privilege.makeAllAsHashMap(response.getJSONArray("data"));
						respObj.put("privilegeList", privilegeList);
						
						// Only the first entry of the "bank" array becomes a Bank. With an empty
						// array no "bank" key is put, so callers must allow it to be absent. The
						// array itself is still required, and a missing one throws JSONException.
						if (response.getJSONArray("bank").length() > 0)
							respObj.put("bank", Bank.make(response.getJSONArray("bank").getJSONObject(0)));
						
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
	
	public void privilege(String privilegeId, final MyCallback callback)
	{
		RequestParams get = new RequestParams();
		get.put("id", privilegeId);
		
		API.get("privilege/show", get, new MyResponseHandler(activity, callback) {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject respJSON)
			{
				if (isSuccess(respJSON))
				{
					try
					{
						JSONObject response = respJSON.getJSONObject("response");
						JSONObject privilege =  response.getJSONObject("Privilege");
						HashMap<String, Object> respObj = new HashMap<String, Object>();

						// The whole Privilege object is passed on as JSON text, beside the few
						// fields lifted out below. optString and optBoolean give "" and false when
						// a field is missing.
						respObj.put("privilege", privilege.toString());
						respObj.put("title", privilege.optString("title"));
						respObj.put("has_collect", privilege.optBoolean("has_collect"));
						respObj.put("forum_id", privilege.optString("forumID"));
						respObj.put("forum_count", privilege.optString("forumCount"));
						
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

	public void gallery(String privilegeId, final MyCallback callback)
	{
		RequestParams get = new RequestParams();
		get.put("id", privilegeId);
		
		API.get("privilege/gallery", get, new MyResponseHandler(activity, callback) {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject respJSON)
			{
				if (isSuccess(respJSON))
				{
					try
					{
						JSONArray dataArray = respJSON.getJSONObject("response").getJSONArray("data");
						// The array is sized to the data length, so each index holds one URL, and
						// an empty data array yields a zero-length array. Unlike the other
						// methods, onSuccess receives the String[] itself rather than a map.
						String[] urls = new String[dataArray.length()]; 
						
						for (int i = 0; i < dataArray.length(); i++)
							urls[i] = dataArray.getString(i);
						
						callback.onSuccess(urls);
					}
					catch (JSONException e)
					{
						this.responseUnexpectedError();
					}
				}
			}
		});
	}
}
