package com.valredex.hongkongcard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.*;
import android.widget.*;
import com.afollestad.materialdialogs.*;
import com.valredex.hongkongcard.activity.MainActivity;
import com.valredex.hongkongcard.core.HKC;
import com.valredex.hongkongcard.model.Category;
import java.io.*;
import java.lang.reflect.*;
import java.net.*;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.*;
import java.util.concurrent.*;

/** Helpers of the search, profile and share tests: the app's own views clicked as a user would. */
public abstract class JobsTestBase extends AppTestBase {

    /** A view of the custom action bar. */
    static View bar(Activity a, int id) {
        return (a.getActionBar() != null ? a.getActionBar().getCustomView()
                : ((android.support.v7.app.AppCompatActivity) a).getSupportActionBar().getCustomView()).findViewById(id);
    }

    /** Lets animations run out. */
    static void settle() {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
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

    static void tapRow(ListView list, int position) throws Exception {
        list.performItemClick(row(list, position), position, position);
        waitFor(() -> true);
    }

    static int count(ListView list) {
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** All visible text under a view, a line each. */
    static String texts(View view) {
        String out = "";
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView) {
            out = ((TextView) view).getText() + "\n";
        }
        for (int i = 0; view.getVisibility() == View.VISIBLE && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out += texts(((ViewGroup) view).getChildAt(i));
        }
        return out;
    }

    static Intent started(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    /** The class name of the screen an activity started. */
    static String startedScreen(Activity a) {
        return started(a).getComponent().getClassName();
    }

    static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    /** Hands what a started screen finished with back to the screen that started it. */
    static void returnTo(Activity caller, Intent request, Activity done) throws Exception {
        shadowOf(caller).receiveResult(request, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        waitFor(() -> true);
    }

    /** A picture as a camera or the gallery leaves it. */
    static void writePhoto(Uri to) throws Exception {
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xFF3498DB);
        try (FileOutputStream out = new FileOutputStream(to.getPath())) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Picks an item of the latest single-choice dialog and confirms. */
    static void choose(int index) throws Exception {
        MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
        d.setSelectedIndex(index);
        click(d.getActionButton(DialogAction.POSITIVE));
    }

    /** How many items a list answer of the server holds. */
    static int listed(String pathAndQuery) throws Exception {
        return api(pathAndQuery).getJSONObject("response").getJSONArray("data").length();
    }

    /** The server's answer to a GET, as the logged-in user (if any). */
    static JSONObject api(String pathAndQuery) throws Exception {
        URLConnection c = new URL(server().baseUrl() + pathAndQuery).openConnection();
        if (HKC.isLoggedIn()) {
            c.setRequestProperty("user_token", HKC.getCurrentUser().getUserToken());
        }
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
        }
    }
}
