/*
 * Wraps the forum endpoints of the remote API: each public method fills a RequestParams, sends it
 * with API.get or API.post to one endpoint path, and passes an anonymous MyResponseHandler bound
 * to the activity and the caller's callback. Results reach the caller only through
 * callback.onSuccess, and only after isSuccess accepts the body. Listing methods turn the
 * response's data array into a LinkedHashMap of Topic and put it in a HashMap next to paging
 * numbers. Action methods such as bookmark, like, edit, create and report report success with
 * null. A JSONException while reading an accepted body goes to responseUnexpectedError instead of
 * the callback.
 */
package com.valredex.hongkongcard.api.request;

import android.app.Activity;

import com.valredex.hongkongcard.api.API;
import com.valredex.hongkongcard.api.MyCallback;
import com.valredex.hongkongcard.api.MyRequest;
import com.valredex.hongkongcard.api.MyResponseHandler;
import com.valredex.hongkongcard.model.HKCType;
import com.valredex.hongkongcard.model.Topic;
import com.valredex.hongkongcard.model.TopicCategory;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no fields of its own; the activity each handler receives is inherited from MyRequest and
 * set through this constructor.
 */
public class ForumRequest extends MyRequest {

	public ForumRequest(Activity activity) {
		super(activity);
	}

	/**
	 * Posts the whole id array as forum_ids and answers with a map holding total_page,
	 * current_page and topic_list, the same shape as the paged forums overload.
	 */
	public void forums(String[] forumIDs, final MyCallback callback) {
		RequestParams params = new RequestParams();
		params.put("forum_ids", forumIDs);
		API.post("forums", null, params, new MyResponseHandler(activity, callback) {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject respJSON) {
				if (isSuccess(respJSON)) {
					try {
						JSONObject jsonObject = respJSON.getJSONObject("response");
						
						HashMap<String, Object> respObj = new HashMap<String, Object>();
						// optInt falls back to -1 when a paging field is absent, so callers must
						// treat -1 as unknown rather than as a page number.
						respObj.put("total_page", jsonObject.optInt("total_page", -1));
						respObj.put("current_page", jsonObject.optInt("current_page", -1));
						
						// getJSONArray throws when data is missing, so a body without it ends in
						// responseUnexpectedError, not in an empty topic list.
						JSONArray topicJSON = jsonObject.getJSONArray("data");
						LinkedHashMap<String, Topic> topicList = Topic.makeAllAsHashMap(topicJSON);
						respObj.put("topic_list", topicList);
						this.callback.onSuccess(respObj);
					} catch (JSONException e) {
						responseUnexpectedError();
					}
				}
			}
		});
	}
	
	/**
	 * Picks at most one filter from catID: null, empty or "-1" sends range_id; "1" sends neither;
	 * any other value, e.g. "7", sends category_id=7 and ignores rangeID.
	 */
	public void forums(String catID, String rangeID, int page, String sort, final MyCallback callback) {
		RequestParams params = new RequestParams();
		if (catID == null || catID.isEmpty() || catID.equals("-1")) {
			params.put("range_id", rangeID);
		} else {
			// Category "1" is left out of the request, so the list is not narrowed by category or
			// range.
			if (!catID.equals("1")) {
				params.put("category_id", catID);
			}
		}
		// page and sort are sent whichever filter branch was taken.
		params.put("page", page);
		params.put("sort", sort);
		
		API.get("forums", params, new MyResponseHandler(activity, callback) {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject respJSON) {
				if (isSuccess(respJSON)) {
					try {
						JSONObject jsonObject = respJSON.getJSONObject("response");
						
						HashMap<String, Object> respObj = new HashMap<String, Object>();
						respObj.put("total_page", jsonObject.optInt("total_page", -1));
						respObj.put("current_page", jsonObject.optInt("current_page", -1));
						
						JSONArray topicJSON = jsonObject.getJSONArray("data");
						LinkedHashMap<String, Topic> topicList = Topic.makeAllAsHashMap(topicJSON);
						respObj.put("topic_list", topicList);
						this.callback.onSuccess(respObj);
					} catch (JSONException e) {
						responseUnexpectedError();
					}
				}
			}
		});
	}

	/**
	 * Leaves object_uid out when uId is null. The answer has the same keys as forums plus credits.
	 */
	public void myForum(String uId, int page, final MyCallback callback) {
		RequestParams params = new RequestParams();
		if (uId != null) {
			params.put("object_uid", uId);
		}
		params.put("page", page);
		API.get("forums/my_forum", params, new MyResponseHandler(activity, callback) {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject respJSON) {
				if (isSuccess(respJSON)) {
					try {
						JSONObject jsonObject = respJSON.getJSONObject("response");
						
						HashMap<String, Object> respObj = new HashMap<String, Object>();
						respObj.put("total_page", jsonObject.optInt("total_page", -1));
						respObj.put("current_page", jsonObject.optInt("current_page", -1));
						// credits comes from the nested user object; getJSONObject throws if user
						// is absent, which turns the whole reply into responseUnexpectedError even
						// when data is present.
						respObj.put("credits", jsonObject.getJSONObject("user").optString("credits"));
						
						JSONArray topicJSON = jsonObject.getJSONArray("data");
						LinkedHashMap<String, Topic> topicList = Topic.makeAllAsHashMap(topicJSON);
						respObj.put("topic_list", topicList);
						this.callback.onSuccess(respObj);
					} catch (JSONException e) {
						responseUnexpectedError();
					}
				}
			}
		});
	}
	
	/**
	 * Same request and answer shape as myForum but against the comments endpoint; each entry is
	 * still parsed with Topic.makeAllAsHashMap.
	 */
	public void myComment(String uId, int page, final MyCallback callback) {
		RequestParams params = new RequestParams();
		if (uId != null) {
			params.put("object_uid", uId);
		}
		params.put("page", page);
		API.get("forums/my_comments", params, new MyResponseHandler(activity, callback) {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject respJSON) {
				if (isSuccess(respJSON)) {
					try {
						JSONObject jsonObject = respJSON.getJSONObject("response");
						
						HashMap<String, Object> respObj = new HashMap<String, Object>();
						respObj.put("total_page", jsonObject.optInt("total_page", -1));
						respObj.put("current_page", jsonObject.optInt("current_page", -1));
						respObj.put("credits", jsonObject.getJSONObject("user").optString("credits"));
						
						JSONArray topicJSON = jsonObject.getJSONArray("data");
						LinkedHashMap<String, Topic> topicList = Topic.makeAllAsHashMap(topicJSON);
						respObj.put("topic_list", topicList);
						this.callback.onSuccess(respObj);
					} catch (JSONException e) {
						responseUnexpectedError();
					}
				}
			}
		});
	}
	
	/**
	 * Sends no user id, only the page, and also requires a user object in the response for
	 * credits.
	 */
	public void favoriteForum(int page, final MyCallback callback) {
		RequestParams params = new RequestParams();
		params.put("page", page);
		API.get("favorites/forum", params, new MyResponseHandler(activity, callback) {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject respJSON) {
				if (isSuccess(respJSON)) {
					try {
						JSONObject jsonObject = respJSON.getJSONObject("response");
						
						HashMap<String, Object> respObj = new HashMap<String, Object>();
						respObj.put("total_page", jsonObject.optInt("total_page", -1));
						respObj.put("current_page", jsonObject.optInt("current_page", -1));
						respObj.put("credits", jsonObject.getJSONObject("user").optString("credits"));
						
						JSONArray topicJSON = jsonObject.getJSONArray("data");
						LinkedHashMap<String, Topic> topicList = Topic.makeAllAsHashMap(topicJSON);
						respObj.put("topic_list", topicList);
						this.callback.onSuccess(respObj);
					} catch (JSONException e) {
						responseUnexpectedError();
					}
				}
			}
		});
	}

	/**
	 * page is passed as a String here, unlike the int used by the listing methods.
	 */
	public void post(String forumId, String page, final MyCallback callback) {
		RequestParams params = new RequestParams();
		params.put("id", forumId);
		params.put("page", page);
		API.get("forums/content", params, new MyResponseHandler(activity, callback) {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject respJSON) {
				if (isSuccess(respJSON)) {
					try {
						JSONObject responseJSON = respJSON.getJSONObject("response");
						JSONObject topicJSON = responseJSON.getJSONObject("topic");
						
						HashMap<String, Object> respObj = new HashMap<String, Object>();
						// Paging is read from the nested topic object, not from the response level
						// as in the listing methods.
						respObj.put("total_page", topicJSON.optInt("total_page", -1));
						respObj.put("current_page", topicJSON.optInt("current_page", -1));
						// has_collect sits on the response object and defaults to false when
						// absent.
						respObj.put("has_collect", responseJSON.optBoolean("has_collect"));
						respObj.put("title", topicJSON.optString("title"));
						respObj.put("rating_support", topicJSON.optInt("rating_support"));
						respObj.put("rating_oppose", topicJSON.optInt("rating_oppose"));
						// The posts themselves are not parsed here; respStr carries the whole body
						// as text for the caller to read.
						respObj.put("respStr", respJSON.toString());
						this.callback.onSuccess(respObj);
					} catch (JSONException e) {
						responseUnexpectedError();
					}
				}
			}
		});
	}

	/**
	 * Adds the forum to favorites under object_id; success is signalled with null and the response
	 * body is not read.
	 */
	public void bookmark(String forumId, final MyCallback callback) {
		RequestParams params = new RequestParams();
		params.put("object_id", forumId);
		API.post("favorites/forum/add", null, params, new MyResponseHandler(activity, callback) {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject respJSON) {
				if (isSuccess(respJSON)) {
					this.callback.onSuccess(null);
				}
			}
		});
	}

	/**
	 * Mirror of bookmark against the delete endpoint, with the same object_id parameter and null
	 * result.
	 */
	public void unbookmark(String forumId, final MyCallback callback) {
		RequestParams params = new RequestParams();
		params.put("object_id", forumId);
		API.post("favorites/forum/delete", null, params, new MyResponseHandler(activity, callback) {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject respJSON) {
				if (isSuccess(respJSON)) {
					this.callback.onSuccess(null);
				}
			}
		});
	}

	/**
	 * Rating is sent with GET, not POST; the counts are not returned, so a caller that shows them
	 * must refetch, e.g. through post.
	 */
	public void like(String forumId, final MyCallback callback) {
		RequestParams params = new RequestParams();
		params.put("object_id", forumId);
		API.get("rating/support", params, new MyResponseHandler(activity, callback) {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject respJSON) {
				if (isSuccess(respJSON)) {
					this.callback.onSuccess(null);
				}
			}
		});
	}

	/**
	 * Same as like but against the oppose endpoint.
	 */
	public void dislike(String forumId, final MyCallback callback) {
		RequestParams params = new RequestParams();
		params.put("object_id", forumId);
		API.get("rating/oppose", params, new MyResponseHandler(activity, callback) {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject respJSON) {
				if (isSuccess(respJSON)) {
					this.callback.onSuccess(null);
				}
			}
		});
	}

	/**
	 * Answers with a String array of the entries in response.data, in array order.
	 */
	public void gallery(String forumId, final MyCallback callback) {
		RequestParams params = new RequestParams();
		params.put("id", forumId);
		API.get("forums/gallery", params, new MyResponseHandler(activity, callback) {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject respJSON) {
				if (isSuccess(respJSON)) {
					try {
						JSONObject responseJSON = respJSON.getJSONObject("response");
						JSONArray dataArray = responseJSON.getJSONArray("data");
						// The array length equals the data length, so an empty data array gives an
						// empty, non-null array.
						String[] urls = new String[dataArray.length()];
						for (int i = 0; i < dataArray.length(); i++) {
							urls[i] = dataArray.getString(i);
						}
						this.callback.onSuccess(urls);
					} catch (JSONException e) {
						responseUnexpectedError();
					}
				}
			}
		});
	}

	/**
	 * Chooses endpoint and id field from type, which must be non-null because equals is called on
	 * it. The answer is the max_page Integer, -1 when absent.
	 */
	public void reply(String forumId, String content, String type, final MyCallback callback) {
		RequestParams params = new RequestParams();
		params.put("content", content);
		params.put("device", "A");
		
		String url = null;
		// A forum-type reply goes to comments/create with forum_id; any other type, e.g. "abc",
		// goes to reply/abc/post with the id under id.
		if (type.equals(HKCType.FORUM.getType())) {
			url = "comments/create";
			params.put("forum_id", forumId);
		} else {
			url = String.format("reply/%s/post", type);
			params.put("id", forumId);
		}
		API.post(url, null, params, new MyResponseHandler(activity, callback) {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject respJSON) {
				if (isSuccess(respJSON)) {
					try {
						int totalPage = respJSON.getJSONObject("response").optInt("max_page", -1);
						this.callback.onSuccess(totalPage);
					} catch (JSONException e) {
						responseUnexpectedError();
					}
				}
			}
		});
	}
	
	/**
	 * Sends the new title and content for the topic with the same device value used by reply and
	 * create; success yields null.
	 */
	public void editTopic(String forumId, String title, String content, final MyCallback callback) {
		RequestParams params = new RequestParams();
		params.put("forum_id", forumId);
		params.put("title", title);
		params.put("content", content);
		params.put("device", "A");
		API.post("forums/update", null, params, new MyResponseHandler(activity, callback) {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject respJSON) {
				if (isSuccess(respJSON)) {
					this.callback.onSuccess(null);
				}
			}
		});
	}
	
	/**
	 * Needs both the forum id and the post id; the post is named by id, the forum by forum_id.
	 */
	public void editReply(String forumId, String postId, String content, final MyCallback callback) {
		RequestParams params = new RequestParams();
		params.put("forum_id", forumId);
		params.put("id", postId);
		params.put("content", content);
		params.put("device", "A");
		API.post("comments/update", null, params, new MyResponseHandler(activity, callback) {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject respJSON) {
				if (isSuccess(respJSON)) {
					this.callback.onSuccess(null);
				}
			}
		});
	}

	/**
	 * Sends the file as the userfile part and answers with the URL string found in response.data.
	 */
	public void uploadImage(File image, final MyCallback callback) {
		RequestParams params = new RequestParams();
		try {
			params.put("userfile", image, "multipart/form-data");
		} catch (Exception e) {}
		API.post("upload", null, params, new MyResponseHandler(activity, callback) {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject respJSON) {
				if (isSuccess(respJSON)) {
					try {
						// Missing data gives an empty string, not null, so callers check isEmpty.
						String url = respJSON.getJSONObject("response").optString("data", "");
						this.callback.onSuccess(url);
					} catch (JSONException e) {
						responseUnexpectedError();
					}
				}
			}
		});
	}

	/**
	 * Sends no parameters and answers with a LinkedHashMap of TopicCategory built from
	 * response.data.
	 */
	public void topicCategory(final MyCallback callback) {
		RequestParams params = new RequestParams();
		API.get("menu/rangelist", params, new MyResponseHandler(activity, callback) {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject respJSON) {
				if (isSuccess(respJSON)) {
					try {
						JSONArray dataJSON = respJSON.getJSONObject("response").getJSONArray("data");
						LinkedHashMap<String, TopicCategory> topicCategoryList = TopicCategory.makeAllAsHashMap(dataJSON);
						this.callback.onSuccess(topicCategoryList);
					} catch (JSONException e) {
						responseUnexpectedError();
					}
				}
			}
		});
	}

	/**
	 * Both category_id and range_id are always sent, even when one is null, unlike the filter
	 * choice in forums; success yields null.
	 */
	public void create(String categoryId, String rangeId, String title, String content, final MyCallback callback) {
		RequestParams params = new RequestParams();
		params.put("category_id", categoryId);
		params.put("range_id", rangeId);
		params.put("title", title);
		params.put("content", content);
		params.put("device", "A");
		API.post("forums/create", null, params, new MyResponseHandler(activity, callback) {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject respJSON) {
				if (isSuccess(respJSON)) {
					this.callback.onSuccess(null);
				}
			}
		});
	}

	/**
	 * Files feedback with type "1" and object set to the forum id. postId is used only inside the
	 * ourl page link built from forumId and postId.
	 */
	public void report(String forumId, String postId, String content, final MyCallback callback) {
		RequestParams params = new RequestParams();
		params.put("type", "1");
		params.put("object", forumId);
		params.put("content", content);
		params.put("ourl", "http://www.forum-site.example/forum/forum_show.php?id="+forumId+"&p="+postId);
		API.post("feedback", null, params, new MyResponseHandler(activity, callback) {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject respJSON) {
				if (isSuccess(respJSON)) {
					this.callback.onSuccess(null);
				}
			}
		});
	}
}
