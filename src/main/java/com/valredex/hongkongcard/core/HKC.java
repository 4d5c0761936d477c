/*
 * Application subclass that sets up push, analytics trackers and image loading at startup, then
 * acts as a process-wide store reached through static methods. onCreate must run first: it saves
 * the application context into a static field that many helpers use. It also loads the current
 * user, the theme and notification switches, the app version and the last suggest-list time from
 * SharedPreferences into static fields. The setters write those fields back to the same preference
 * files and keys with synchronous commit. Search suggestions and search history live in Realm,
 * while the suggest list's refresh time is kept in preferences so isNeedUpdateWordList can compare
 * it with a daily 4am mark.
 */
package com.valredex.hongkongcard.core;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.widget.TextView;
import android.widget.Toast;

import com.valredex.hongkongcard.R;
import com.valredex.hongkongcard.activity.SearchResultActivityV2;
import com.valredex.hongkongcard.model.Category;
import com.valredex.hongkongcard.model.SearchHistory;
import com.valredex.hongkongcard.model.SearchTerm;
import com.valredex.hongkongcard.model.User;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParsePush;
import com.parse.SaveCallback;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;

public class HKC extends Application{
    public static final boolean IS_DEV = true;
    /**
     * Application context set in onCreate. Every helper that reads preferences, resources or
     * system services without a Context argument depends on it being non-null.
     */
    private static Context context;
    /**
     * Loaded from the user_data preferences at startup and replaced only through setCurrentUser,
     * which also persists it.
     */
    private static User currentUser;
    private static JSONArray wotArray;


    private static boolean isDarkMode; // app theme
    private static boolean isShakeToSwitch; // app theme by shaking device
    private static boolean isAllowReplyNotice; //push notification for friend reply and re-reply
    private static boolean isAllowPaymentNotice; //push notification for payment notice
    private static boolean isAllowShareNotice; //push notification for sharing status to friends
    /**
     * fromAlert, fromShare, alertPos and sharePos are in-memory only: nothing writes them to
     * preferences, so they reset when the process restarts.
     */
    private static boolean fromAlert = false;
    private static boolean fromShare = false;
    private static int alertPos;
    private static int sharePos;

    //Google Analytics
    private static String PROPERTY_ID;
    public static int GENERAL_TRACKER = 0;
    /**
     * Cache of one Tracker per TrackerName, filled lazily by getTracker.
     */
    private static HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    //Realm Suggest List update time
    private static String lastUpdateSuggestListTime;
    private static String suggestWordList;


    private static LinkedHashMap<String, Category> category;

    /**
     * Width then height of the display in pixels, filled in onCreate and zero until then.
     */
    public static final int[] SCREEN_SIZE = new int[2];
    /**
     * Replaced by the display's densityDpi in onCreate; dp2px(float) divides it by the default
     * density.
     */
    public static int DPI = 1;

    private static TextView noticeCount;

    private static String currentAppVersion;


    @Override
    public void onCreate() {
        super.onCreate();
        // Stored before anything else because the preference reads below and the static helpers go
        // through this field.
        context = getApplicationContext();

        // The Parse server address can be overridden with the hkc.parse_url system property;
        // otherwise the built-in URL is used.
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_production_app_id))
                .clientKey(null)
                .server(System.getProperty("hkc.parse_url", "https://parse.cardapp.example:1337/parse"))
                .build()
        );


        // Saves the current installation in the background and, when done, logs its device token,
        // object id and app version. The ParseException is not inspected, so the logging runs even
        // after a failed save.
        ParseInstallation.getCurrentInstallation().saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {

                String pushToken = (String) ParseInstallation.getCurrentInstallation().get("deviceToken");

                String pushID = ParseInstallation.getCurrentInstallation().getObjectId();

                String appVersion = (String) ParseInstallation.getCurrentInstallation().get("appVersion");


                HKC.log("push token:", "" + pushToken);

                HKC.log("push objectId:", "" + pushID);

                HKC.log("push appVersion:", "" + appVersion);

            }
        });

        // Subscribes to the channel named by an empty string and logs either success or the
        // exception text.
        ParsePush.subscribeInBackground("", new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    HKC.log("com.parse.push", "successfully subscribed to the broadcast channel.");
                } else {
                    HKC.log("com.parse.push", "failed to subscribe for push" + e.toString());
                }
            }
        });

        // Get tracker ID.
        PROPERTY_ID = getAppResources().getString(R.string.ga_id);

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        SCREEN_SIZE[0] = displayMetrics.widthPixels;
        SCREEN_SIZE[1] = displayMetrics.heightPixels;
        // densityDpi is in dots per inch, for example 480 on a screen three times the 160
        // baseline.
        DPI = displayMetrics.densityDpi;


        SharedPreferences prefs = context.getSharedPreferences("user_data", 0);
        // User.make builds the user from the user_data file that setCurrentUser writes.
        currentUser = User.make(prefs);

        SharedPreferences settingData = context.getSharedPreferences("setting", 0);
        // Defaults: dark mode and shake-to-switch start off, the three notice switches start on,
        // and the stored version starts as an empty string.
        isDarkMode = settingData.getBoolean("is_dark_mode", false);
        isShakeToSwitch = settingData.getBoolean("is_shake_to_switch", false);
        isAllowReplyNotice = settingData.getBoolean("is_allow_reply_notice", true);
        isAllowPaymentNotice = settingData.getBoolean("is_allow_payment_notice", true);
        isAllowShareNotice = settingData.getBoolean("is_allow_share_notice", true);
        currentAppVersion = settingData.getString("current_version", "");

        SharedPreferences suggestWordData = context.getSharedPreferences("suggest_word_data", 0);
        // A null time, meaning no list has been saved yet, makes isNeedUpdateWordList return true.
        lastUpdateSuggestListTime = suggestWordData.getString("last_update_time", null);


        initImageLoader(context);
    }

    /**
     * Synchronized so two threads cannot both create a tracker for the same name. APP_TRACKER uses
     * the ga_id string loaded in onCreate, GLOBAL_TRACKER uses the global_tracker XML, and any
     * other name uses the ecommerce XML. Each new tracker has advertising-id collection turned on
     * before it is cached and reused on later calls.
     */
    synchronized public Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            analytics.getLogger().setLogLevel(0);
            Tracker t;
            if (trackerId == TrackerName.APP_TRACKER) {
                t = analytics.newTracker(PROPERTY_ID);
            }
            else if (trackerId == TrackerName.GLOBAL_TRACKER) {
                t = analytics.newTracker(R.xml.global_tracker);
            }
            else {
                t = analytics.newTracker(R.xml.ecommerce_tracker);
            }
            t.enableAdvertisingIdCollection(true);
            mTrackers.put(trackerId, t);

        }
        return mTrackers.get(trackerId);
    }

    public static ArrayList<String> getSuggestWordList(Context context, String searchText) {
        Realm realm = Realm.getInstance(context);
        // case-insensitive prefix match
        RealmResults<SearchTerm> realmResults = realm.where(SearchTerm.class).beginsWith("term", searchText, false).findAll();
        ArrayList<String> suggestWordList = new ArrayList<String>();
        for (SearchTerm searchTerm : realmResults) {
            suggestWordList.add(searchTerm.getTerm());
        }
        // The terms were copied into plain strings above because the Realm results belong to this
        // instance and cannot be read after it is closed.
        realm.close();
        return suggestWordList;
    }

    /**
     * Replaces the whole suggest list. Ids run 1, 2, 3 in list order, and clearing plus inserting
     * happen in one transaction. Afterwards it stamps the refresh time both in memory and in
     * suggest_word_data.
     */
    public static void setSuggestWordList(ArrayList<String> searchTerms, Context context) {
        ArrayList<SearchTerm> realmArrayList = new ArrayList<>();

        for (int i = 0; i < searchTerms.size(); i++) {
            SearchTerm searchTerm = new SearchTerm();
            searchTerm.setId(i+1);
            searchTerm.setTerm(searchTerms.get(i));
            realmArrayList.add(searchTerm);
        }

        Realm realm = Realm.getInstance(context);
        realm.beginTransaction();
        realm.clear(SearchTerm.class);
        realm.copyToRealm(realmArrayList);
        realm.commitTransaction();
        realm.close();

        Calendar c = Calendar.getInstance();
        // isNeedUpdateWordList parses this value back with the same pattern, so the two patterns
        // must stay identical.
        DateFormat timeStampFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        String timeStamp = timeStampFormat.format(c.getTime());
        lastUpdateSuggestListTime = timeStamp;
        SharedPreferences suggestWordData = HKC.context.getSharedPreferences("suggest_word_data", 0);
        SharedPreferences.Editor editor = suggestWordData.edit();
        editor.putString("last_update_time", timeStamp);
        editor.commit();
    }

    /**
     * Returns true when no refresh time is stored, or when the most recent 4am has passed since
     * the last refresh. Example at 03:00 on day D: the mark moves to 04:00 on D-1, so a refresh
     * stamped 23:00 on D-1 gives false and one stamped 02:00 on D-1 gives true. If the stored
     * string cannot be parsed, lastUpdateTimeCal stays at the time this call began, which is
     * normally after the mark, so the result is false.
     */
    public static boolean isNeedUpdateWordList() {
        if (lastUpdateSuggestListTime == null) {
            return true;
        }
        Calendar updateTimeCal = Calendar.getInstance();
        Calendar lastUpdateTimeCal = Calendar.getInstance();

        //update time is 4am
        updateTimeCal.set(Calendar.HOUR_OF_DAY, 4);
        updateTimeCal.set(Calendar.MINUTE, 0);
        updateTimeCal.set(Calendar.SECOND, 0);
        if (updateTimeCal.after(Calendar.getInstance())) updateTimeCal.add(Calendar.DATE, -1); // before 4am: yesterday's

        try {
            DateFormat f = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            lastUpdateTimeCal.setTime(f.parse(lastUpdateSuggestListTime));
        } catch (java.text.ParseException e) {
            e.printStackTrace();
        }

        return updateTimeCal.after(lastUpdateTimeCal);
    }

    /**
     * Records a search term. Blank or whitespace-only input is ignored, a new term gets a new row,
     * and a repeated term reuses its existing row. Either way the row gets the next id (current
     * maximum plus one, or 1 for an empty table) and the current timestamp, so repeating a search
     * moves it to the top of getSearchHistory. Example: with rows 1 to 3, searching an existing
     * term again gives that row id 4.
     */
    public static void addSearchHistory(Context context, String searchTerm) {
        searchTerm = searchTerm.trim();
        if (searchTerm.equals("")) {
            return;
        }

        Realm realm = Realm.getInstance(context);
        Calendar c = Calendar.getInstance();
        DateFormat timeStampFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        String timeStamp = timeStampFormat.format(c.getTime());

        RealmQuery<SearchHistory> query = realm.where(SearchHistory.class);
        int maxId;

        if (query.count() == 0) {
            maxId = 1;
        } else {
            // Computed before the term filter is added to query, so this is the maximum over all
            // rows.
            maxId = (int) query.maximumInt("id") + 1;
        }

        SearchHistory term;
        realm.beginTransaction();
        // equalTo narrows query itself, so findFirst below returns the row holding this term.
        if (query.equalTo("term", searchTerm).count() == 0) {
            term = realm.createObject(SearchHistory.class);
        } else {
            term = query.findFirst();
        }
        term.setId(maxId);
        term.setTerm(searchTerm);
        term.setInsertTimeStamp(timeStamp);
        realm.commitTransaction();
        realm.close();
    }

    public static ArrayList<String> getSearchHistory(Context context) {
        Realm realm = Realm.getInstance(context);
        // Sorted descending by the timestamp string. The yyyy/MM/dd HH:mm:ss format sorts
        // lexically in time order, so the newest searches come first.
        RealmResults<SearchHistory> realmResults = realm.where(SearchHistory.class).findAllSorted("insertTimeStamp", false);
        ArrayList<String> searchHistory = new ArrayList<String>();

        for (SearchHistory sh : realmResults) {
            searchHistory.add(sh.getTerm());
        }
        realm.close();
        return searchHistory;

    }

    /**
     * History is recorded before the activity starts. The extra carries the term as given, while
     * history stores it trimmed.
     */
    public static void startSearchResultActivity(Context context, String searchTerm) {
        addSearchHistory(context, searchTerm);
        Intent intent = new Intent(context, SearchResultActivityV2.class);
        intent.putExtra("searchText", searchTerm);
        context.startActivity(intent);
    }


    /**
     * Logs at debug level under a fixed tag; the two-argument form takes its own tag.
     */
    public static final void log(String s) {
        Log.d("_OQO", s);
    }

    public static final void log(String tag, String value) {
        Log.d(tag, value);
    }

    public static boolean isLoggedIn() {
        // False when no user is loaded or when the stored user's token is an empty string.
        return currentUser != null && !currentUser.getUserToken().isEmpty();
    }

    public static User getCurrentUser() {
        return currentUser;
    }

    /**
     * Sets the in-memory user first, then commits it to user_data through User.toEditor; passing
     * null throws a NullPointerException at that call.
     */
    public static void setCurrentUser(User user) {
        currentUser = user;
        SharedPreferences prefs = context.getSharedPreferences("user_data", 0);
        SharedPreferences.Editor editor = currentUser.toEditor(prefs);
        editor.commit();
    }

    public static void removeCurrentUser() {

        // Signing out stores a fresh User rather than null, so getCurrentUser keeps returning an
        // object, and that object's values are written to user_data.
        setCurrentUser(new User());
    }

    public static boolean isDarkMode() {
        return isDarkMode;
    }

    /**
     * Each settings setter follows this shape: update the field, then commit synchronously under
     * the same key onCreate reads, so the value survives a restart.
     */
    public static void setDarkMode(boolean darkMode) {
        isDarkMode = darkMode;
        SharedPreferences prefs = context.getSharedPreferences("setting", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("is_dark_mode", isDarkMode);
        editor.commit();
    }

    public static boolean isShakeToSwitch() {
        return isShakeToSwitch;
    }

    public static void setShakeToSwitch(boolean isShakeToSwitch) {
        HKC.isShakeToSwitch = isShakeToSwitch;
        SharedPreferences prefs = context.getSharedPreferences("setting", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("is_shake_to_switch", HKC.isShakeToSwitch);
        editor.commit();
    }

    public static boolean isAllowReplyNotice() {
        return isAllowReplyNotice;
    }

    public static void setAllowReplyNotice(boolean allowReplyNotice) {
        isAllowReplyNotice = allowReplyNotice;
        SharedPreferences prefs = context.getSharedPreferences("setting", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("is_allow_reply_notice", isAllowReplyNotice);
        editor.commit();
    }

    public static boolean isAllowPaymentNotice() {
        return isAllowPaymentNotice;
    }

    public static void setAllowPaymentNotice(boolean allowPaymentNotice) {
        isAllowPaymentNotice = allowPaymentNotice;
        SharedPreferences prefs = context.getSharedPreferences("setting", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("is_allow_payment_notice", isAllowPaymentNotice);
        editor.commit();
    }

    public static boolean isAllowShareNotice() {
        return isAllowShareNotice;
    }

    public static void setAllowShareNotice(boolean allowShareNotice) {
        isAllowShareNotice = allowShareNotice;
        SharedPreferences prefs = context.getSharedPreferences("setting", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("is_allow_share_notice", isAllowShareNotice);
        editor.commit();
    }


    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives null and so false; a link that is still connecting counts as
        // available.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    public static LinkedHashMap<String, Category> getCategory() {
        return category;
    }

    /**
     * Held in memory only and null until some caller sets it.
     */
    public static void setCategory(LinkedHashMap<String, Category> category) {
        HKC.category = category;
    }


    /**
     * Scales by DPI over the 160 dpi baseline and truncates. Example: DPI 480 gives scale 3, so
     * 10.5dp becomes 31.5 and returns 31. Before onCreate, DPI is 1, so results come out far too
     * small.
     */
    public static int dp2px(float dp) {
        float scale = (DPI / (float) DisplayMetrics.DENSITY_DEFAULT);
        return (int)(dp * scale);
    }


    /**
     * length is passed straight to Toast.makeText, so it should be Toast.LENGTH_SHORT or
     * Toast.LENGTH_LONG.
     */
    public static void toast(String message, int length) {
        Toast toast = Toast.makeText(context, message, length);
        toast.show();
    }

    public static Resources getAppResources() {
        return context.getResources();
    }

    /**
     * Configures the shared ImageLoader. Worker threads run below normal priority, only one size
     * of each image is kept in memory, disk files are named by MD5, and the newest queued request
     * is served first.
     */
    public static void initImageLoader(Context context) {
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .diskCacheSize(50 * 1024 * 1024) // 50 MiB
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();
        ImageLoader.getInstance().init(config);
    }

    /**
     * Get suitable dimension measured in pixel for a given value in DP
     *
     * @param dp Value in DP
     * @return Value in pixel
     */
    public static int dp2px(int dp) {
        // Reads the live display metrics rather than DPI, and the cast truncates the float result.
        // Calling this before onCreate fails because context is still null.
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, dm);
    }

    /**
     * Stores a view reference for later lookup; getNoticeCount returns it unchanged, or null if it
     * was never set.
     */
    public static void setNoticeCount(TextView notice) {
        noticeCount = notice;
    }

    public static TextView getNoticeCount() {
        return noticeCount;
    }

    /**
     * Plain holder: the array is kept as passed, with no copy or persistence.
     */
    public static void setWotArray(JSONArray jsonArray) {
        wotArray = jsonArray;
    }

    public static JSONArray getWotArray() {
        return wotArray;
    }

    public static boolean isFromAlert() {
        return fromAlert;
    }

    public static void setFromAlert(boolean fromAlert) {
        HKC.fromAlert = fromAlert;
    }

    public static boolean isFromShare() {
        return fromShare;
    }

    public static void setFromShare(boolean fromShare) {
        HKC.fromShare = fromShare;
    }

    public static int getAlertPos() {
        return alertPos;
    }

    public static void setAlertPos(int alertPos) {
        HKC.alertPos = alertPos;
    }

    public static int getSharePos() {
        return sharePos;
    }

    public static void setSharePos(int sharePos) {
        HKC.sharePos = sharePos;
    }

    public static String getCurrentAppVersion() {
        return currentAppVersion;
    }

    /**
     * Persists under current_version, the key onCreate reads with an empty-string default.
     */
    public static void setCurrentAppVersion(String currentAppVersion) {
        HKC.currentAppVersion = currentAppVersion;
        SharedPreferences prefs = context.getSharedPreferences("setting", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("current_version", HKC.currentAppVersion);
        editor.commit();
    }



    /**
     * Enum used to identify the tracker that needs to be used for tracking.
     */
    public enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER,
        /**
         * getTracker gives any value other than the first two, including this one, the ecommerce
         * XML configuration.
         */
        ECOMMERCE_TRACKER,
    }



}
