/*
 * Runs a keyword search against API's "query" endpoint, sending keyword, page, sort, type and sub
 * as GET parameters. When isSuccess accepts the reply, the handler copies the paging counts and
 * the synonym string into a map, together with a LinkedHashMap of SearchResult. It then passes
 * that map to MyCallback.onSuccess.
 */
package com.valredex.hongkongcard.api.request;

import android.app.Activity;

import com.valredex.hongkongcard.api.API;
import com.valredex.hongkongcard.api.MyCallback;
import com.valredex.hongkongcard.api.MyRequest;
import com.valredex.hongkongcard.api.MyResponseHandler;
import com.valredex.hongkongcard.model.SearchResult;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchQueryRequest extends MyRequest
{
	public SearchQueryRequest(Activity activity)
	{
		super(activity);
	}
	
	public void search(String searchText, int page, String sortBy, String type, String sub, final MyCallback callback)
	{
		RequestParams get = new RequestParams();
		get.put("keyword", searchText);
		get.put("page", page);
		get.put("sort", sortBy);
		get.put("type", type);
		get.put("sub", sub);
		
		API.get("query", get, new MyResponseHandler(activity, callback) {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject respJSON)
			{
				if (isSuccess(respJSON))
				{
					try
					{
						JSONObject response = respJSON.getJSONObject("response");
						HashMap<String, Object> respObj = new HashMap<String, Object>();

						// This endpoint's reply uses capitalised keys (TotalPages, TotalRecords,
						// CurrentPage, SearchResult, Synonym), unlike the lowercase keys read by
						// the other requests. A missing count becomes -1 and a missing synonym
						// becomes "".
						respObj.put("total_page", response.optInt("TotalPages", -1));
						respObj.put("total_record", response.optInt("TotalRecords", -1));
						respObj.put("current_page", response.optInt("CurrentPage", -1));
						
						LinkedHashMap<String, Object> searchResultList = SearchResult.makeAllAsHashMap(response.getJSONArray("SearchResult"));
						respObj.put("searchResultList", searchResultList);
						respObj.put("synonym", response.optString("Synonym", ""));
						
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
