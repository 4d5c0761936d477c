/*
 * Lists shares, posts a share with an image, loads one share with its comments, posts a comment
 * and likes a share, all through API's "appshare" endpoints. Reads go through API.get. Writes go
 * through API.post with an empty query and the form fields in the body. Each anonymous
 * MyResponseHandler acts only when isSuccess accepts the body. List calls build a map of paging
 * data and parsed models, while write calls pass the raw "response" object to
 * MyCallback.onSuccess.
 */
package com.valredex.hongkongcard.api.request;

import android.app.Activity;

import com.valredex.hongkongcard.R;
import com.valredex.hongkongcard.api.API;
import com.valredex.hongkongcard.api.MyCallback;
import com.valredex.hongkongcard.api.MyRequest;
import com.valredex.hongkongcard.api.MyResponseHandler;
import com.valredex.hongkongcard.model.Share;
import com.valredex.hongkongcard.model.ShareComment;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareRequest extends MyRequest
{
	public ShareRequest(Activity activity)
	{
		super(activity);
	}
	
	/**
	 * Result map holds "total_page" and "current_page", each -1 when absent, and "shareList", a
	 * LinkedHashMap from Share.makeAllAsHashMap over the response's "data" array.
	 */
	public void getShare(int page, final MyCallback callback)
	{
		RequestParams get = new RequestParams();
		get.put("page", page);

		API.get("appshare", get, new MyResponseHandler(activity, callback) {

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
						
						LinkedHashMap<String, Object> shareList = Share.makeAllAsHashMap(response.getJSONArray("data"));
						respObj.put("shareList", shareList);
						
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
	
	/**
	 * The image part is added unconditionally. If adding it throws any exception, the call ends
	 * through onError and no request is made.
	 */
	public void postShare(String content, File image, final MyCallback callback)
	{
		RequestParams get = new RequestParams();
		RequestParams post = new RequestParams();
		
		post.put("content", content);
		
		try
		{
			post.put("image", image, "multipart/form-data");
		}
		catch (Exception e)
		{
			// The image cannot be read: nothing is posted.
			callback.onError(API.ERROR_OOPS, activity.getString(R.string.image_not_found));
			return;
		}

		API.post("appshare", get, post, new MyResponseHandler(activity, callback) {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject respJSON)
			{
				if (isSuccess(respJSON))
				{
					try
					{
						JSONObject response = respJSON.getJSONObject("response");
						
						callback.onSuccess(response);
					}
					catch (JSONException e)
					{
						this.responseUnexpectedError();
					}
				}
			}
		});
	}
	
	/**
	 * shareId and page travel in the query. The reply's "data" object supplies both the Share
	 * itself and, under its "comments" array, the comments.
	 */
	public void getShareComment(int shareId, int page, final MyCallback callback)
	{
		RequestParams get = new RequestParams();
		
		get.put("share_id", shareId);
		get.put("page", page);
		
		API.get("appshare/show", get, new MyResponseHandler(activity, callback) {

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
						// comment_count falls back to -1 like the paging fields.
						respObj.put("comment_count", response.optInt("comment_count", -1));
						respObj.put("share", Share.make(response.getJSONObject("data")));
						
						// "data" is read twice, once whole for Share.make and once for its
						// comments array. A missing comments array throws JSONException, so no
						// partial map reaches the caller.
						LinkedHashMap<String, ShareComment> shareCommentList = ShareComment.makeAllAsHashMap(response.getJSONObject("data").getJSONArray("comments"));
						respObj.put("shareCommentList", shareCommentList);
						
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
	
	/**
	 * share_id and content go in the POST body, not the query, and the caller receives the raw
	 * "response" object.
	 */
	public void postShareComment(int shareId, String comment, final MyCallback callback)
	{
		RequestParams get = new RequestParams();
		RequestParams post = new RequestParams();
		
		post.put("share_id", shareId);
		post.put("content", comment);

		API.post("appshare/comment", get, post, new MyResponseHandler(activity, callback) {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject respJSON)
			{
				if (isSuccess(respJSON))
				{
					try
					{
						JSONObject response = respJSON.getJSONObject("response");
						
						callback.onSuccess(response);
					}
					catch (JSONException e)
					{
						this.responseUnexpectedError();
					}
				}
			}
		});
	}
	
	/**
	 * Posts only share_id to appshare/like and hands back the raw "response" object, the same
	 * shape postShareComment returns.
	 */
	public void likeShare(int shareId, final MyCallback callback)
	{
		RequestParams get = new RequestParams();
		RequestParams post = new RequestParams();
		
		post.put("share_id", shareId);
		
		API.post("appshare/like", get, post, new MyResponseHandler(activity, callback) {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject respJSON)
			{
				if (isSuccess(respJSON))
				{
					try
					{
						JSONObject response = respJSON.getJSONObject("response");
						
						callback.onSuccess(response);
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
