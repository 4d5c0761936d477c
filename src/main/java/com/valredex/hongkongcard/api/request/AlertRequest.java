/*
 * Calls the alert endpoints: listing alerts, optionally for one date, and adding, updating and
 * deleting one. Each method builds RequestParams and sends them through API.get or API.post. An
 * anonymous MyResponseHandler handles the reply and forwards data to the caller's MyCallback only
 * after isSuccess accepts it. A missing "response" or "data" key in an accepted reply becomes
 * ERROR_OOPS.
 */
package com.valredex.hongkongcard.api.request;

import android.app.Activity;

import com.valredex.hongkongcard.api.API;
import com.valredex.hongkongcard.api.MyCallback;
import com.valredex.hongkongcard.api.MyRequest;
import com.valredex.hongkongcard.api.MyResponseHandler;
import com.valredex.hongkongcard.model.Alert;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertRequest extends MyRequest {
    public AlertRequest(Activity activity) {
        super(activity);
    }

    /**
     * Fetches alerts with no filter. Alert.makeAllAsHashMap converts the reply's response.data
     * array. onSuccess receives a HashMap whose single key "alertList" holds that ordered map.
     */
    public void getAlert(MyCallback callback) {
        RequestParams getParams = new RequestParams();

        API.get("alert", getParams, new MyResponseHandler(activity, callback) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject respJSON) {
                // isSuccess has already reported any server error or skipped a cancelled callback,
                // so a false result just ends this handler.
                if(isSuccess(respJSON)) {
                    try {
                        JSONObject response = respJSON.getJSONObject("response");
                        HashMap<String, Object> respObj = new HashMap<String, Object>();
                        LinkedHashMap<String, Object> alertList = Alert.makeAllAsHashMap(response.getJSONArray("data"));
                        respObj.put("alertList", alertList);
                        callback.onSuccess(respObj);
                    } catch (JSONException e) {
                        responseUnexpectedError();
                    }
                }
            }
        });
    }

    /**
     * Same as the unfiltered getAlert but sends date as a query parameter; the callback gets the
     * same one-key HashMap.
     */
    public void getAlert(int date, MyCallback callback) {
        RequestParams getParams = new RequestParams();
        getParams.put("date", date);

        API.get("alert", getParams, new MyResponseHandler(activity, callback) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject respJSON) {
                if (isSuccess(respJSON)) {
                    try {
                        JSONObject response = respJSON.getJSONObject("response");
                        HashMap<String, Object> respObj = new HashMap<String, Object>();
                        LinkedHashMap<String, Object> alertList = Alert.makeAllAsHashMap(response.getJSONArray("data"));
                        respObj.put("alertList", alertList);
                        callback.onSuccess(respObj);
                    } catch (JSONException e) {
                        responseUnexpectedError();
                    }
                }
            }
        });
    }

    /**
     * Sends title and date in the POST body; the empty getParams still goes through API.post's
     * query-string step. onSuccess receives the raw "response" JSONObject, not a map.
     */
    public void addAlert(String title, int date, MyCallback callback) {
        RequestParams getParams = new RequestParams();
        RequestParams postParams = new RequestParams();
        postParams.put("title", title);
        postParams.put("date", date);

        API.post("alert/add", getParams, postParams, new MyResponseHandler(activity, callback) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject respJSON) {
                if(isSuccess(respJSON)) {
                    try {
                        JSONObject response = respJSON.getJSONObject("response");
                        callback.onSuccess(response);
                    } catch (JSONException e) {
                        responseUnexpectedError();
                    }
                }
            }
        });
    }

    /**
     * Posts alert_id together with the new title and date; like addAlert, the callback receives
     * the "response" JSONObject unchanged.
     */
    public void updateAlert(int alertId, String title, int date, MyCallback callback) {
        RequestParams getParams = new RequestParams();
        RequestParams postParams = new RequestParams();
        postParams.put("alert_id", alertId);
        postParams.put("title", title);
        postParams.put("date", date);

        API.post("alert/update", getParams, postParams, new MyResponseHandler(activity, callback) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject respJSON) {
                if(isSuccess(respJSON)) {
                    try {
                        JSONObject response = respJSON.getJSONObject("response");
                        callback.onSuccess(response);
                    } catch (JSONException e) {
                        responseUnexpectedError();
                    }
                }
            }
        });
    }

    /**
     * Posts only alert_id. An accepted reply still needs a "response" object, or the callback gets
     * ERROR_OOPS instead of onSuccess.
     */
    public void deleteAlert(int alertId, MyCallback callback) {
        RequestParams getParams = new RequestParams();
        RequestParams postParams = new RequestParams();
        postParams.put("alert_id", alertId);

        API.post("alert/delete", getParams, postParams, new MyResponseHandler(activity, callback) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject respJSON) {
                if(isSuccess(respJSON)) {
                    try {
                        JSONObject response = respJSON.getJSONObject("response");
                        callback.onSuccess(response);
                    } catch (JSONException e) {
                        responseUnexpectedError();
                    }
                }
            }
        });
    }
}
