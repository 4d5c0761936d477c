/*
 * Sends app-wide requests through API: startup config, search suggestions, push-notice settings,
 * home data, login and logout. Each uses an anonymous MyResponseHandler that calls the caller's
 * callback only when isSuccess accepts the body. config is the one method that changes shared
 * state: for a logged-in user it writes the notice count and card type name onto HKC's current
 * User and stores it back. Several methods hand back the raw response JSONObject, while both login
 * methods build a User with User.make.
 */
package com.valredex.hongkongcard.api.request;

import android.app.Activity;

import com.valredex.hongkongcard.api.API;
import com.valredex.hongkongcard.api.MyCallback;
import com.valredex.hongkongcard.api.MyRequest;
import com.valredex.hongkongcard.api.MyResponseHandler;
import com.valredex.hongkongcard.core.HKC;
import com.valredex.hongkongcard.model.Category;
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

public class GeneralRequest extends MyRequest {

	public GeneralRequest(Activity activity) {
		super(activity);
	}

	/**
	 * Answers with a map of version, message, open, update and category, the last being the parsed
	 * menu with merged ranges.
	 */
	public void config(final MyCallback callback) {
		RequestParams params = new RequestParams();
		// p=4 and device are sent on every config call.
		params.put("p", 4);
		params.put("device", "A");
		API.get("config", params, new MyResponseHandler(activity, callback) {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject respJSON) {
				if (isSuccess(respJSON)) {
					try {
						JSONObject jsonObject = respJSON.getJSONObject("response");
						
						HashMap<String, Object> respObj = new HashMap<String, Object>();
						
						JSONArray menuJSON = jsonObject.getJSONArray("menu");
						
						// The user is updated only when HKC reports a login; a missing
						// current_user object then throws and ends in responseUnexpectedError.
						if (HKC.isLoggedIn()) {
							String forumNotice = jsonObject.getJSONObject("current_user").optString("forum_notice_count");
							String userCardTypeName = jsonObject.getJSONObject("current_user").optString("user_card_type_name");
							User user = HKC.getCurrentUser();
							user.setForumNotice(forumNotice);
							user.setUserCardTypeName(userCardTypeName);
							// The User is changed in place and then passed back through
							// setCurrentUser, so whatever that setter does with it also runs here.
							HKC.setCurrentUser(user);
						}
						
						// These lookups run after the user update, so a body without
						// config.android still leaves the user changed while the caller gets
						// responseUnexpectedError.
						String currentVersion = jsonObject.getJSONObject("config").getJSONObject("android").optString("version");
						String alertMsg = jsonObject.getJSONObject("config").getJSONObject("android").optString("alert_msg");
						boolean openAlert = jsonObject.getJSONObject("config").getJSONObject("android").optBoolean("open_alert", false);
						boolean forcedUpdate = jsonObject.getJSONObject("config").getJSONObject("android").optBoolean("forced_update", false);
						
						LinkedHashMap<String, Category> catList = Category.makeAllAsHashMap(menuJSON);
						// Category "1" collects the ranges of categories 1 to 4
						Category allCat = catList.get("1");
						// Each menu key must parse as an int. With keys "1", "2" and "5", the
						// ranges of "1" and "2" are added to category "1" and "5" is skipped.
						for (Map.Entry<String, Category> entry : catList.entrySet()) {
							if (Integer.parseInt(entry.getKey()) >= 1 && Integer.parseInt(entry.getKey()) <= 4) {
								Category cat = entry.getValue();
								for (Map.Entry<String, Category> subEntry : cat.getRange().entrySet()) {
									Category subCat = subEntry.getValue();
									allCat.addRange(subCat);
								}
							}
						}
						
						respObj.put("version", currentVersion);
						respObj.put("message", alertMsg);
						respObj.put("open", openAlert);
						respObj.put("update", forcedUpdate);
						
						respObj.put("category", catList);
						this.callback.onSuccess(respObj);
					} catch (JSONException e) {
						responseUnexpectedError();
					}
				}
			}
		});
	}
	
	/**
	 * Answers with a map whose suggestWordList holds the response.data strings in array order;
	 * empty data gives an empty list.
	 */
	public void getSuggestedJson(final MyCallback callback) {
		RequestParams params = new RequestParams();
		API.get("suggest/full", params, new MyResponseHandler(activity, callback) {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject respJSON) {
				if (isSuccess(respJSON)) {
					try {
						JSONArray jsonArray = respJSON.getJSONObject("response").getJSONArray("data");
						
						HashMap<String, Object> respObj = new HashMap<String, Object>();
						ArrayList<String> suggestWordList = new ArrayList<String>();
						for (int i = 0; i < jsonArray.length(); i++) {
							suggestWordList.add(jsonArray.getString(i));
						}
						respObj.put("suggestWordList", suggestWordList);
						this.callback.onSuccess(respObj);
					} catch (JSONException e) {
						responseUnexpectedError();
					}
				}
			}
		});
	}

	/**
	 * The query params stay empty and both fields go in the form; the caller receives the response
	 * object unparsed.
	 */
	public void setReplyNotice(final String objectId, final boolean pushSubscribed,final MyCallback callback) {
		RequestParams params = new RequestParams();
		RequestParams formParams = new RequestParams();
		formParams.put("PushSubscribed", Boolean.valueOf(pushSubscribed));
		formParams.put("ObjectId", objectId);
		API.post("notice", params, formParams, new MyResponseHandler(activity, callback) {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject respJSON) {
				if (isSuccess(respJSON)) {
					try {
						JSONObject jsonObject = respJSON.getJSONObject("response");
						this.callback.onSuccess(jsonObject);
					} catch (JSONException e) {
						responseUnexpectedError();
					}
				}
			}
		});
	}
	
	/**
	 * Like setReplyNotice but against notice/update, and it also sends isAndroid=1 in the form.
	 */
	public void updateObjectId(String objectId, boolean pushSubscribed,final MyCallback callback) {
		RequestParams params = new RequestParams();
		RequestParams formParams = new RequestParams();
		formParams.put("ObjectId", objectId);
		formParams.put("isAndroid", 1);
		formParams.put("PushSubscribed", Boolean.valueOf(pushSubscribed));
		API.post("notice/update", params, formParams, new MyResponseHandler(activity, callback) {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject respJSON) {
				if (isSuccess(respJSON)) {
					try {
						JSONObject jsonObject = respJSON.getJSONObject("response");
						this.callback.onSuccess(jsonObject);
					} catch (JSONException e) {
						responseUnexpectedError();
					}
				}
			}
		});
	}
	
	/**
	 * Asks the homepage endpoint with device set and hands back the response object without
	 * building any model from it.
	 */
	public void getTagCloud(final MyCallback callback) {
		RequestParams params = new RequestParams();
		params.put("device","A");
		API.get("homepage", params, new MyResponseHandler(activity, callback) {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject respJSON) {
				if (isSuccess(respJSON)) {
					try {
						JSONObject jsonObject = respJSON.getJSONObject("response");
						this.callback.onSuccess(jsonObject);
					} catch (JSONException e) {
						responseUnexpectedError();
					}
				}
			}
		});
	}
	
	/**
	 * Credentials and push objectId go in the form and the query params are empty; success yields
	 * the User from User.make.
	 */
	public void login(String email, String password, String objectId, int isAndroid, final MyCallback callback) {
		RequestParams params = new RequestParams();
		RequestParams formParams = new RequestParams();
		formParams.put("email", email);
		formParams.put("passwd", password);
		formParams.put("objectId", objectId);
		formParams.put("isAndroid", isAndroid);
		API.post("login", params, formParams, new MyResponseHandler(activity, callback) {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject respJSON) {
				if (isSuccess(respJSON)) {
					try {
						JSONObject jsonObject = respJSON.getJSONObject("response");
						this.callback.onSuccess(User.make(jsonObject));
					} catch (JSONException e) {
						responseUnexpectedError();
					}
				}
			}
		});
	}

	/**
	 * Sends the access token as fb_token with null query params and answers with a User built the
	 * same way as login.
	 */
	public void fbLogin(String accessToken, String objectId, int isAndroid, final MyCallback callback) {
		RequestParams formParams = new RequestParams();
		formParams.put("fb_token", accessToken);
		formParams.put("objectId", objectId);
		formParams.put("isAndroid", isAndroid);
		API.post("login/facebook", null, formParams, new MyResponseHandler(activity, callback) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject respJSON) {
				if (isSuccess(respJSON)) {
					try {
						JSONObject jsonObject = respJSON.getJSONObject("response");
						this.callback.onSuccess(User.make(jsonObject));
					} catch (JSONException e) {
						responseUnexpectedError();
					}
				}
			}
		});
	}

	/**
	 * Passes the whole body to the callback, not its response object as the other methods do.
	 */
	public void logout(String objectId, final MyCallback callback) {
		RequestParams params = new RequestParams();
		params.put("objectId", objectId);
		API.get("logout", params, new MyResponseHandler(activity, callback) {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject respJSON) {
				if (isSuccess(respJSON)) {
					this.callback.onSuccess(respJSON);
				}
			}
		});
	}
}
