package com.valredex.hongkongcard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.valredex.hongkongcard.activity.MainActivity;
import com.valredex.hongkongcard.activity.ReplyActivity;
import com.valredex.hongkongcard.activity.ShareDirectActivity;
import com.valredex.hongkongcard.core.HKC;
import com.valredex.hongkongcard.model.Category;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** Helpers of the offer, privilege, blog and web-view tests: menus, list rows, detail pages and their bridge. */
abstract class OffersTestBase extends AppTestBase {
    /** Taps the left-menu entry, or else the right-menu entry, of each name in turn; returns the section opened. */
    static Fragment menu(MainActivity main, String... names) throws Exception {
        next:
        for (String name : names) {
            for (int id : new int[] {R.id.menu_main_left_list, R.id.menu_main_right_list}) {
                ListView list = main.findViewById(id);
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    if (name.equals(((Category) list.getAdapter().getItem(i)).getName())) {
                        list.performItemClick(null, i, i);
                        waitFor(() -> true);
                        continue next;
                    }
                }
            }
            throw new AssertionError("no menu entry " + name);
        }
        return section(main);
    }

    /** The list of a list section once it shows at least n rows. */
    static ListView rows(Fragment list, int n) throws Exception {
        ListView lv = list.getView().findViewById(R.id.listview);
        waitFor(() -> lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount() >= n);
        return lv;
    }

    /** Taps data row i (after the headers) and returns the intent it starts. */
    static Intent tapRow(Activity main, ListView lv, int i) {
        int pos = i + lv.getHeaderViewsCount();
        lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
        return shadowOf(main).getNextStartedActivity();
    }

    /** Starts the screen with a parcelled copy of the intent, as the system hands it over. */
    static <T extends Activity> T start(Class<T> type, Intent intent) {
        Parcel p = Parcel.obtain();
        intent.writeToParcel(p, 0);
        p.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(p);
        p.recycle();
        return Robolectric.buildActivity(type, copy).setup().get();
    }

    /** The intent with which ShareDirectActivity opens the screen of an hkcard:// link. */
    static Intent link(String url) {
        Intent route = new Intent(RuntimeEnvironment.getApplication(), ShareDirectActivity.class).putExtra("url", url);
        return shadowOf(start(ShareDirectActivity.class, route)).getNextStartedActivity();
    }

    /** Starts a detail screen, finishes loading its page as the WebView would and waits for the answer it injects. */
    static <T extends Activity> T page(Class<T> type, Intent intent) throws Exception {
        T a = start(type, intent);
        ShadowWebView web = loaded(a);
        waitFor(() -> web.getLastLoadedUrl().startsWith("javascript:onSuccessResponse("));
        return a;
    }

    /** Tells the activity that its page has finished loading, as the WebView does. */
    static ShadowWebView loaded(Activity a) {
        WebView view = a.findViewById(R.id.web_content);
        ShadowWebView web = shadowOf(view);
        web.getWebViewClient().onPageFinished(view, web.getLastLoadedUrl());
        return web;
    }

    static String lastJs(Activity a) {
        return shadowOf((WebView) a.findViewById(R.id.web_content)).getLastLoadedUrl();
    }

    /** What the activity handed its page in onSuccessResponse(...). */
    static JSONObject pageData(Activity a) throws Exception {
        String js = lastJs(a);
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    static CharSequence text(Activity a, int id) {
        return ((android.widget.TextView) a.findViewById(id)).getText();
    }

    /** Runs a bridge call on a thread of its own, as the page's JavaScript bridge does, then lets the main looper run. */
    static void fromPage(Runnable call) throws Exception {
        AtomicReference<Throwable> failed = new AtomicReference<>();
        Thread t = new Thread(() -> {
            try {
                call.run();
            } catch (Throwable e) {
                failed.set(e);
            }
        });
        t.start();
        t.join();
        if (failed.get() != null) {
            throw new AssertionError("bridge call failed", failed.get());
        }
        waitFor(() -> true);
    }

    static Object bridge(Activity a) {
        return shadowOf((WebView) a.findViewById(R.id.web_content)).getJavascriptInterface("Android");
    }

    /** A GET to the API stand-in as the logged-in user: its "response". */
    static JSONObject serverGet(String route) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server().baseUrl() + route).openConnection();
        c.setRequestProperty("user_token", HKC.getCurrentUser().getUserToken());
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("response");
    }

    /** Taps the screen's reply button, writes the comment in the reply screen it opens and hands the result back. */
    static void replyFrom(Activity screen, String text) throws Exception {
        click(screen, R.id.reply_btn);
        IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        org.junit.Assert.assertEquals(ReplyActivity.class.getName(), started.intent.getComponent().getClassName());
        ReplyActivity reply = start(ReplyActivity.class, started.intent);
        ((EditText) reply.findViewById(R.id.reply_content)).setText(text);
        actionBar(reply).findViewById(R.id.action_bar_right_icon).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(reply::isFinishing);
        shadowOf(screen).receiveResult(started.intent, shadowOf(reply).getResultCode(), shadowOf(reply).getResultIntent());
    }

    static void click(Activity a, int id) throws Exception {
        a.findViewById(id).performClick();
        waitFor(() -> true);
    }

    static View actionBar(Activity a) {
        return a.getActionBar().getCustomView();
    }
}
