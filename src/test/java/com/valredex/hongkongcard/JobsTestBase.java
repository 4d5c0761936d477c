package com.valredex.hongkongcard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.valredex.hongkongcard.activity.MainActivity;
import com.valredex.hongkongcard.core.HKC;
import com.valredex.hongkongcard.model.Category;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Helpers of the search, profile and share tests: the app's own views clicked as a user would. */
public abstract class JobsTestBase extends AppTestBase {

    /** Taps the left menu's entry of that name. */
    static void openSection(MainActivity main, String name) throws Exception {
        ListView menu = main.findViewById(R.id.menu_main_left_list);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((Category) menu.getAdapter().getItem(i)).getName().equals(name)) {
                menu.performItemClick(null, i, i);
                waitFor(() -> true);
                return;
            }
        }
        throw new AssertionError("no menu entry " + name);
    }

    /** A view of the custom action bar (framework or support). */
    static View bar(Activity a, int id) {
        View custom = a.getActionBar() != null ? a.getActionBar().getCustomView()
                : ((android.support.v7.app.AppCompatActivity) a).getSupportActionBar().getCustomView();
        return custom.findViewById(id);
    }

    static void click(View v) throws Exception {
        v.performClick();
        waitFor(() -> true);
    }

    /** The row the list shows at that position (headers and footers counted), as its adapter draws it. */
    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** Scrolls a list to its last row, as a finger flinging it up does. */
    static void scrollToEnd(ListView list) throws Exception {
        list.setSelection(list.getAdapter().getCount() - 1);
        waitFor(() -> list.getFirstVisiblePosition() > 0);
    }

    /** A pull down on a list: the layout shows its spinner and tells its listener, as after the gesture. */
    static void pull(SwipeRefreshLayout swipe) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        waitFor(() -> true);
    }

    static void tapRow(AdapterView<?> list, int position) throws Exception {
        list.performItemClick(list instanceof ListView ? row((ListView) list, position) : null, position, position);
        waitFor(() -> true);
    }

    static int count(ListView list) {
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** All visible text under a view, one line each. */
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        texts(view, out);
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    static Intent started(Activity a) {
        Intent next = shadowOf(a).getNextStartedActivity();
        if (next == null) {
            throw new AssertionError("nothing started");
        }
        return next;
    }

    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Picks an item of the latest single-choice MaterialDialog and confirms. */
    static void choose(int index) throws Exception {
        MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
        d.setSelectedIndex(index);
        d.getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> true);
    }

    static void confirm() throws Exception {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> true);
    }

    /** Reads the server's answer to a GET, as the logged-in user (if any). */
    static JSONObject api(String pathAndQuery) throws Exception {
        return api(pathAndQuery, HKC.isLoggingIn() ? HKC.getCurrentUser().getUserToken() : null);
    }

    static JSONObject api(String pathAndQuery, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server().baseUrl() + pathAndQuery).openConnection();
        if (token != null) {
            c.setRequestProperty("user_token", token);
        }
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            in.transferTo(b);
            return new JSONObject(b.toString("UTF-8"));
        }
    }
}
