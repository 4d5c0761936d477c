/*
 * Manages follows and favorites through API: it lists followed users and favorites page by page,
 * and adds or removes a follow or a bookmark. The two list calls send a GET with a page number and
 * build a map holding paging data, the user's credits and the parsed models. The four write calls
 * send a POST with one id and a null query. Once isSuccess accepts the reply they call
 * MyCallback.onSuccess(null), so their callers get no data back.
 */
package com.valredex.hongkongcard.api.request;

import android.app.Activity;

import com.valredex.hongkongcard.api.API;
import com.valredex.hongkongcard.api.MyCallback;
import com.valredex.hongkongcard.api.MyRequest;
import com.valredex.hongkongcard.api.MyResponseHandler;
import com.valredex.hongkongcard.model.OtherFavorite;
import com.valredex.hongkongcard.model.User;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserRequest extends MyRequest
{
	public UserRequest(Activity activity)
	{
		super(activity);
	}
	
	public void followed(int page, final MyCallback callback)
	{
		RequestParams get = new RequestParams();
		get.put("page", page);
		
		API.get("follows", get, new MyResponseHandler(activity, callback) {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject respJSON)
			{
				if (isSuccess(respJSON))
				{
					try
					{
						JSONObject response = respJSON.getJSONObject("response");
						
						HashMap<String, Object> respObj = new HashMap<String, Object>();
						
						respObj.put("total_page", response.optInt("total_page", -1));
						respObj.put("current_page", response.optInt("current_page", -1));
						// The "user" object is required, because without it getJSONObject throws
						// and responseUnexpectedError runs instead of onSuccess. Credits are kept
						// as a string, "" when the field is missing.
						respObj.put("credits", response.getJSONObject("user").optString("credits"));
						
						JSONArray userJSON = response.getJSONArray("data");
						LinkedHashMap<String, User> userList = User.makeAllAsHashMap(userJSON);
						
						// Each user in the list has setFollowed(true) called before the map is
						// handed over, so views of this list see every entry as followed.
						for (Map.Entry<String, User> entry : userList.entrySet())
							entry.getValue().setFollowed(true);
						
						respObj.put("user_list", userList);
						
						callback.onSuccess(respObj);
					}
					catch (JSONException e)
					{
						this.responseUnexpectedError();
					}
				}
			}
		});
	}
	
	public void follow(String userId, final MyCallback callback)
	{
		RequestParams post = new RequestParams();
		
		post.put("object_uid", userId);
		
		// A null is passed for the query params where other requests pass an empty RequestParams.
		// The user id travels as object_uid in the body.
		API.post("follows/add", null, post, new MyResponseHandler(activity, callback) {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject respJSON)
			{
				if (isSuccess(respJSON))
					callback.onSuccess(null);
			}
		});
	}
	
	public void unfollow(String userId, final MyCallback callback)
	{
		RequestParams post = new RequestParams();
		
		post.put("object_uid", userId);
		
		// Same as follow except for the endpoint, follows/delete.
		API.post("follows/delete", null, post, new MyResponseHandler(activity, callback) {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject respJSON)
			{
				if (isSuccess(respJSON))
					callback.onSuccess(null);
			}
		});
	}
	
	public void bookmark(String id, String type, final MyCallback callback)
	{
		RequestParams post = new RequestParams();
		
		post.put("object_id", id);
		
		// type becomes a path segment, so type "abc" posts to "favorites/abc/add". The bookmarked
		// id goes in the body as object_id.
		API.post("favorites/" + type + "/add", null, post, new MyResponseHandler(activity, callback) {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject respJSON)
			{
				if (isSuccess(respJSON))
					callback.onSuccess(null);
			}
		});
	}
	
	public void unbookmark(String id, String type, final MyCallback callback)
	{
		RequestParams post = new RequestParams();
		
		post.put("object_id", id);
		
		// Uses the same path scheme as bookmark but ending in /delete, so type "abc" posts to
		// "favorites/abc/delete".
		API.post("favorites/" + type + "/delete", null, post, new MyResponseHandler(activity, callback) {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject respJSON)
			{
				if (isSuccess(respJSON))
					callback.onSuccess(null);
			}
		});
	}
	
	public void favorites(int page, final MyCallback callback)
	{
		RequestParams get = new RequestParams();
		get.put("page", page);
		
		API.get("favorites/all", get, new MyResponseHandler(activity, callback) {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject respJSON)
			{
				if (isSuccess(respJSON))
				{
					try
					{
						JSONObject response = respJSON.getJSONObject("response");
						
						HashMap<String, Object> respObj = new HashMap<String, Object>();
						
						respObj.put("total_page", response.optInt("total_page", -1));
						respObj.put("current_page", response.optInt("current_page", -1));
						// Credits are read the same way as in followed and need the same "user"
						// object. The items become an ArrayList of OtherFavorite built from the
						// response's "data" array.
						respObj.put("credits", response.getJSONObject("user").optString("credits"));
						
						ArrayList<OtherFavorite> itemList = OtherFavorite.makeAllAsArrayList(response.getJSONArray("data"));
						respObj.put("itemList", itemList);
						
						callback.onSuccess(respObj);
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
