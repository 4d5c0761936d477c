/*
 * Runs a search over API's "search" endpoint, optionally narrowed to one category path and one
 * range. The handler puts several things into one map for MyCallback.onSuccess: the raw data array
 * under "items", the paging numbers, the totals for each kind, and the range array when present.
 */
package com.valredex.hongkongcard.api.request;

import android.app.Activity;

import com.valredex.hongkongcard.api.API;
import com.valredex.hongkongcard.api.MyCallback;
import com.valredex.hongkongcard.api.MyRequest;
import com.valredex.hongkongcard.api.MyResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchRequest extends MyRequest
{
	public SearchRequest(Activity activity)
	{
		super(activity);
	}

	public void search(String searchText, String category, String rangeId, int page, final MyCallback callback)
	{
		RequestParams get = new RequestParams();
		get.put("q", searchText);
		get.put("page", page);
		
		// range_id is sent only when given, so a null rangeId leaves it out of the query.
		if (rangeId != null)
			get.put("range_id", rangeId);
		
		// category becomes a path segment. For example, null gives "search" and "forum" gives
		// "search/forum".
		String url = "search";
		
		if (category != null)
			url += "/" + category;

		API.get(url, get, new MyResponseHandler(activity, callback) {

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
						
						// Items stay an unparsed JSONArray, so building models from them is up to
						// the caller.
						respObj.put("items", response.getJSONArray("data"));
						
						// has() guards the optional range array. A reply without it still
						// succeeds, and the map simply lacks a "range" key.
						if (response.has("range"))
							respObj.put("range", response.getJSONArray("range"));
						
						respObj.put("area", response.optString("area", ""));
						// These totals use optInt without a default, so a missing count becomes 0,
						// not -1 as for the paging fields above.
						respObj.put("total_forum", response.optInt("total_forum"));
						respObj.put("total_merchant", response.optInt("total_merchant"));
						respObj.put("total_privilege", response.optInt("total_privilege"));
						respObj.put("total_welcome", response.optInt("total_welcome"));
						respObj.put("total_blog", response.optInt("total_blog"));
						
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
