/*
 * Reads and edits the user profile through API's "userinfo" GET and "userinfo/edit" POST calls.
 * getProfile hands the caller a map holding a User parsed from the response's "data" object.
 * editProfile posts the form fields, plus an optional image as a multipart part, and passes the
 * raw "response" JSONObject to onSuccess once isSuccess accepts the reply.
 */
package com.valredex.hongkongcard.api.request;

import android.app.Activity;

import com.valredex.hongkongcard.R;
import com.valredex.hongkongcard.api.API;
import com.valredex.hongkongcard.api.MyCallback;
import com.valredex.hongkongcard.api.MyRequest;
import com.valredex.hongkongcard.api.MyResponseHandler;
import com.valredex.hongkongcard.model.User;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileRequest extends MyRequest
{
	public ProfileRequest(Activity activity)
	{
		super(activity);
	}
	
	public void getProfile(final MyCallback callback)
	{
		RequestParams get = new RequestParams();
		
		// An empty RequestParams is still passed, so the query carries no fields of its own.
		API.get("userinfo", get, new MyResponseHandler(activity, callback) {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject respJSON)
			{
				if (isSuccess(respJSON))
				{
					try
					{
						JSONObject response = respJSON.getJSONObject("response");
						HashMap<String, Object> respObj = new HashMap<String, Object>();
						
						User user = User.make(response.getJSONObject("data"));
						respObj.put("user", user);
						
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
	 * Every form field is posted on each call, not only the changed ones. default_icon carries
	 * isDefault as a boolean, and the query params stay empty.
	 */
	public void editProfile(String password, String confirmPassword, String lastName, String firstName, String phone, String gender, File image, boolean isDefault, final MyCallback callback)
	{
		RequestParams get = new RequestParams();
		RequestParams post = new RequestParams();
		
		post.put("password", password);
		post.put("verify_password", confirmPassword);
		post.put("last_name", lastName);
		post.put("first_name", firstName);
		post.put("tel", phone);
		post.put("gender", gender);
		post.put("default_icon", isDefault);
		
		// The image is optional here. With a null File no image part is added and the edit still
		// goes ahead.
		if (image != null)
		{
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
		}
		
		API.post("userinfo/edit", get, post, new MyResponseHandler(activity, callback) {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject respJSON)
			{
				if (isSuccess(respJSON))
				{
					try
					{
						JSONObject response = respJSON.getJSONObject("response");
						// The caller gets the unwrapped "response" object rather than a map, so
						// reading its fields is left to the callback.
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
