package com.valredex.hongkongcard;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.valredex.hongkongcard.activity.MainActivity;
import com.valredex.hongkongcard.activity.TopicActivity;
import com.valredex.hongkongcard.activity.fragment.TopicListFragment;
import com.valredex.hongkongcard.api.MyCallback;
import com.valredex.hongkongcard.api.request.ForumRequest;
import com.valredex.hongkongcard.core.HKC;
import com.valredex.hongkongcard.model.Category;
import com.valredex.hongkongcard.model.Topic;
import com.valredex.hongkongcard.model.TopicHistory;

import io.realm.Realm;
import io.realm.RealmResults;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Steps of the forum screens shared by their tests. */
public abstract class ForumTestBase extends AppTestBase {
    /** Taps the left-menu entry and returns the section it shows, once loaded. */
    static Fragment open(MainActivity main, String name, Class<? extends Fragment> type) throws Exception {
        tapLeft(main, name);
        waitFor(() -> type.isInstance(section(main)) && section(main).getView() != null);
        waitFor(() -> !ids(section(main)).isEmpty() || section(main).getView().findViewById(R.id.list_footer_text).getVisibility() == View.VISIBLE);
        return section(main);
    }


    /** Drags the list to its end (or top). */
    static void scroll(Fragment f, boolean down) {
        ListView l = rows(f);
        for (int i = 0; i < 30 && l.canScrollVertically(down ? 1 : -1); i++) {
            l.scrollListBy((down ? 1 : -1) * l.getHeight() / 2);
        }
    }

    static ListView rows(Fragment f) {
        return f.getView().findViewById(R.id.topic_listview);
    }

    static List<String> ids(Fragment f) {
        List<String> out = new ArrayList<>();
        ListView list = rows(f);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof Topic) {
                out.add(((Topic) list.getItemAtPosition(i)).getForumId());
            }
        }
        return out;
    }

    /** The topic's row as the list draws it. */
    static View row(Fragment f, String forumId) {
        ListView list = rows(f);
        return list.getAdapter().getView(ids(f).indexOf(forumId), null, list);
    }

    /** The colour of the topic's status bar. */
    static int status(Fragment list, String forumId) {
        return ((ColorDrawable) row(list, forumId).findViewById(R.id.topic_list_status).getBackground()).getColor();
    }

    static void longPress(Fragment f, String forumId) {
        ListView list = rows(f);
        int i = ids(f).indexOf(forumId);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(i), i, i);
    }

    /** Waits for the app to toast that text. */
    static void toast(String text) throws Exception {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static View dialogView(int id) {
        return ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView().findViewById(id);
    }

    /** Taps a button of the latest dialog. */
    static void answer(DialogAction button) {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(button).performClick();
    }

    /** Puts a reading position in the Realm history as TopicActivity keeps it. */
    static void read(String forumId, long when, int page) throws Exception {
        Realm realm = Realm.getInstance(RuntimeEnvironment.getApplication());
        realm.beginTransaction();
        realm.createOrUpdateObjectFromJson(TopicHistory.class, new JSONObject().put("forumId", forumId)
                .put("lastReadTimestamp", when).put("lastReadPage", page).put("lastReadPostId", -1));
        realm.commitTransaction();
    }

    static TopicHistory history(String forumId) {
        RealmResults<TopicHistory> found = Realm.getInstance(RuntimeEnvironment.getApplication())
                .where(TopicHistory.class).equalTo("forumId", forumId).findAll();
        return found.size() > 0 ? found.get(0) : null;
    }

    /** The server's "response" to a GET, as the signed-in user. */
    static JSONObject api(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server().baseUrl() + path).openConnection();
        if (HKC.isLoggedIn()) {
            c.setRequestProperty("user_token", HKC.getCurrentUser().getUserToken());
        }
        return new JSONObject(new String(c.getInputStream().readAllBytes(), UTF_8)).getJSONObject("response");
    }

    /** A reply by the signed-in user, through the app's request. */
    static void reply(Activity a, String forumId, String text) throws Exception {
        boolean[] done = new boolean[1];
        new ForumRequest(a).reply(forumId, text, "forum", new MyCallback() {
            @Override
            public void onSuccess(Object resp) {
                done[0] = true;
            }

            @Override
            public void onError(int code, String msg) {
                throw new AssertionError(msg);
            }
        });
        waitFor(() -> done[0]);
    }

    /** A finger dragged across the view. */
    static void drag(View v, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 20; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t += 10, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 20, y0 + (y1 - y0) * i / 20, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    /** Lets the screen's animations run out. */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** A pull down on the list. */
    static void pull(Fragment f) throws Exception {
        ViewGroup swipe = f.getView().findViewById(R.id.topic_swipe_refresh_layout);
        drag(swipe, 100, 10, 100, 900);
        // The spinner's view animation ends in a drawn frame, which Robolectric never draws.
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        for (int i = 0; i < swipe.getChildCount(); i++) {
            if (swipe.getChildAt(i).getAnimation() != null) {
                end.invoke(swipe.getChildAt(i));
            }
        }
    }

    /** A post as the server keeps it, by page and place on the page. */
    static JSONObject post(String forumId, int page, int i) throws Exception {
        return api("forums/content?id=" + forumId + "&page=" + page).getJSONArray("data").getJSONObject(i);
    }

    /** Starts the activity `from` asked for last, which must be of that class. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).peekNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    /** Taps the topic's row and returns the screen it starts. */
    static TopicActivity openTopic(MainActivity main, Fragment list, String forumId) {
        int i = ids(list).indexOf(forumId);
        rows(list).performItemClick(rows(list).getChildAt(i), i, i);
        return next(main, TopicActivity.class);
    }

    /** From the start: the category's list, then the topic's screen. */
    static TopicActivity openTopic(String category, String forumId) throws Exception {
        MainActivity main = launchToMain();
        return openTopic(main, open(main, category, TopicListFragment.class), forumId);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The page's window.android. */
    static TopicActivity.WebAppInterface bridge(TopicActivity a) {
        return (TopicActivity.WebAppInterface) shadowOf((WebView) a.findViewById(R.id.webview)).getJavascriptInterface("android");
    }

    static String pageUrl(TopicActivity a) {
        return shadowOf((WebView) a.findViewById(R.id.webview)).getLastLoadedUrl();
    }
}
