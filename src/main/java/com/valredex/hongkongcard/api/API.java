/*
 * Holds one static AsyncHttpClient that all API calls share, set up once with basic auth, a device
 * user agent and a timeout. get and post resolve a relative path against API_URL. Before each send
 * they set or clear the user_token header from HKC's login state. MyResponseHandler later maps
 * failures onto the ERROR_ codes and strings declared here.
 */
package com.valredex.hongkongcard.api;

import android.content.Context;
import android.os.Build;

import com.valredex.hongkongcard.core.HKC;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class API {
    /**
     * The only server error_code that MyResponseHandler handles itself, by logging the user out
     * instead of calling onError.
     */
    public static final int ERROR_INVALID_TOKEN = -98;
    public static final int ERROR_LOGGED_OUT = -99;
    /**
     * These codes and -999 are produced on the device, not by the server, and each is paired with
     * the message string of the same name.
     */
    public static final int ERROR_TIMEOUT = -9997;
    public static final int ERROR_SERVER_BUSY = -9998;
    public static final int ERROR_NO_NETWORK_AVAILABLE = -9999;
    public static final int ERROR_OOPS = -999;
    public static final String ERROR_TIMEOUT_STRING = "連接逾時，請確保網絡穩定。";
    public static final String ERROR_SERVER_BUSY_STRING = "對不起，服務器發生問題，請稍候再試。";
    public static final String ERROR_NO_NETWORK_AVAILABLE_STRING = "對不起，網路發生問題，請確保連線正常。";
    public static final String ERROR_OOPS_STRING = "遇到未知錯誤";

    public static AsyncHttpClient client;
    public static String userAgent;
    private static String API_URL;

    static {
        // Can be overridden through the hkc.api_url system property; paths are appended directly,
        // so it needs a trailing slash.
        API_URL = System.getProperty("hkc.api_url", "https://api.service.example/api2/v4/");

        client = new AsyncHttpClient();
        client.setBasicAuth("<API_USERNAME>", "<API_PASSWORD>");
        userAgent = "HKCard-Android/4.1.5 Android/" + Build.VERSION.RELEASE +" " + Build.MANUFACTURER + "/" + Build.MODEL;
        client.setUserAgent(userAgent);
        // In milliseconds, so a request gives up after 20 seconds.
        client.setTimeout(20000);
    }

    public static void addHeader(String key, String value) {
        client.addHeader(key, value);
    }

    public static void removeHeader(String key) {
        client.removeHeader(key);
    }

    public static void cancelAll(Context context) {
        client.cancelRequests(context, true);
    }

    public static void getImage(String url, BinaryHttpResponseHandler responseHandler) {
        client.get(url, responseHandler);
    }

    public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        String absoluteUrl = getAbsoluteUrl(url);

        // The header is set or removed on every call because headers persist on the shared client,
        // so a token from an earlier session would otherwise keep being sent after logout.
        if(HKC.isLoggedIn()) {
            addHeader("user_token", HKC.getCurrentUser().getUserToken());
        }
        else {
            removeHeader("user_token");
        }

        client.get(absoluteUrl, params, responseHandler);
    }

    public static void post(String url, RequestParams getParams, RequestParams postParams, AsyncHttpResponseHandler responseHandler) {
        String absoluteUrl = getAbsoluteUrl(url);

        if(HKC.isLoggedIn()) {
            addHeader("user_token", HKC.getCurrentUser().getUserToken());
        }
        else {
            removeHeader("user_token");
        }

        // Any non-null getParams becomes a query string, even with no entries; only postParams
        // goes in the body.
        if(getParams != null) {
            absoluteUrl = absoluteUrl + "?" + getParams.toString();
        }
        client.post(absoluteUrl, postParams, responseHandler);
    }

    public static String getAbsoluteUrl(String url) {
        return url.indexOf("http://") == -1?(API_URL + url):url;
    }
}
