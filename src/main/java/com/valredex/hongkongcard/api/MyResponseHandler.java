/*
 * Turns the library's parsed JSON replies and transport failures into calls on a MyCallback.
 * Request classes subclass it anonymously and override onSuccess. They go on only when isSuccess
 * accepts the reply envelope; isSuccess reports server-side errors itself. Transport failures land
 * in the three onFailure overloads, which each pick one API error code. A cancelled callback gets
 * nothing from these paths. The optional activity is used only to show the logout dialog on an
 * invalid token.
 */
package com.valredex.hongkongcard.api;

import android.app.Activity;
import android.content.DialogInterface;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.valredex.hongkongcard.activity.ActivityHelper;
import com.valredex.hongkongcard.core.HKC;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.net.SocketTimeoutException;

import org.apache.http.Header;
import org.apache.http.client.HttpResponseException;
import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyResponseHandler extends JsonHttpResponseHandler {
    protected MyCallback callback;
    final protected Activity activity;

    public MyResponseHandler(MyCallback callback) {
        this.callback = callback;
        this.activity = null;
    }

    public MyResponseHandler(Activity activity, MyCallback callback) {
        this.callback = callback;
        this.activity = activity;
    }

    /**
     * Returns true only for an uncancelled callback whose reply has "success": true; a missing
     * "success" counts as false. On failure the body must carry error_code and error_msg. For
     * example, {"success":false,"error_code":-98,"error_msg":"..."} goes to invalidTokenError,
     * while any other code goes to onError. If either key is missing, the JSONException becomes
     * ERROR_OOPS.
     */
    public boolean isSuccess(JSONObject respJSON) {
        boolean result = false;

        try {
            if (!callback.isCanceled()) {
                boolean isSuccess = respJSON.optBoolean("success", false);

                if (!isSuccess) {
                    int errorCode = respJSON.getInt("error_code");

                    if (errorCode == API.ERROR_INVALID_TOKEN) {
                        invalidTokenError(respJSON.getString("error_msg"));
                    } else {
                        callback.onError(errorCode, respJSON.getString("error_msg"));
                    }
                } else {
                    result = true;
                }
            }
        } catch (JSONException e) {
            responseUnexpectedError();
        }

        return result;
    }

    /**
     * Clears the stored user first, so the logout happens even when there is no activity for the
     * dialog. The callback gets no onError in this case. The dialog is posted to the activity's UI
     * thread, and dismissing it relaunches through ActivityHelper.reLaunch.
     */
    public void invalidTokenError(String errorMsg) {
        HKC.removeCurrentUser();

        if(activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    new AlertDialogWrapper.Builder(activity)
                            .setMessage(errorMsg)
                            .setNegativeButton("確定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    ActivityHelper.reLaunch(activity);
                                }
                            })
                            .create()
                            .show();
                }
            });
        }
    }

    /**
     * All four of these helpers do nothing when there is no callback or it was cancelled;
     * otherwise they report a fixed code and message from API.
     */
    public void responseUnexpectedError() {
        if (callback != null) {
            if (!callback.isCanceled()) {
                callback.onError(API.ERROR_OOPS, API.ERROR_OOPS_STRING);
            }
        }
    }

    public void responseServerBusyError() {
        if (callback != null) {
            if (!callback.isCanceled()) {
                callback.onError(API.ERROR_SERVER_BUSY, API.ERROR_SERVER_BUSY_STRING);
            }
        }
    }

    public void responseTimeOutError() {
        if (callback != null) {
            if (!callback.isCanceled()) {
                callback.onError(API.ERROR_TIMEOUT, API.ERROR_TIMEOUT_STRING);
            }
        }
    }

    public void responseNoNetworkAvailable() {
        if (callback != null) {
            if (!callback.isCanceled()) {
                callback.onError(API.ERROR_NO_NETWORK_AVAILABLE, API.ERROR_NO_NETWORK_AVAILABLE_STRING);
            }
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        super.onFailure(statusCode, headers, throwable, errorResponse);

        // Connectivity is checked before the throwable, so while offline even a timeout is
        // reported as ERROR_NO_NETWORK_AVAILABLE. Otherwise an HttpResponseException maps to
        // server busy, a connect or socket timeout to ERROR_TIMEOUT, and anything else to
        // ERROR_OOPS.
        if(!HKC.isNetworkAvailable()) {
            responseNoNetworkAvailable();
        }
        else {
            if (throwable instanceof HttpResponseException) {
                //伺服器忙
                responseServerBusyError();
            } else if (throwable instanceof ConnectTimeoutException || throwable instanceof SocketTimeoutException) {
                //連接逾時。
                responseTimeOutError();
            } else {
                //未知的錯誤。
                responseUnexpectedError();
            }
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
        // Same classification as the JSONObject overload, for failures whose body parsed as a JSON
        // array.
        super.onFailure(statusCode, headers, throwable, errorResponse);

        if(!HKC.isNetworkAvailable()) {
            responseNoNetworkAvailable();
        }
        else {
            if (throwable instanceof HttpResponseException) {
                //伺服器忙
                responseServerBusyError();
            } else if (throwable instanceof ConnectTimeoutException || throwable instanceof SocketTimeoutException) {
                //連接逾時。
                responseTimeOutError();
            } else {
                //未知的錯誤。
                responseUnexpectedError();
            }
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String string, Throwable throwable) {
        // Reached for a failure body that is not JSON; unlike the other two overloads, it does not
        // call the superclass.
        if(!HKC.isNetworkAvailable()) {
            responseNoNetworkAvailable();
        }
        else {
            if (throwable instanceof HttpResponseException) {
                //伺服器忙
                responseServerBusyError();
            } else if (throwable instanceof ConnectTimeoutException || throwable instanceof SocketTimeoutException) {
                //連接逾時。
                responseTimeOutError();
            } else {
                //未知的錯誤。
                responseUnexpectedError();
            }
        }
    }

    @Override
    protected Object  parseResponse(byte[] responseBody) throws org.json.JSONException {
        // Logs the whole raw body through HKC.log, decoded with the platform default charset,
        // before the superclass parses it.
        HKC.log(new String(responseBody));
        return super.parseResponse(responseBody);
    }
}
