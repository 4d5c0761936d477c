/*
 * Exercises the member profile screen. It covers the member's own header and five tabbed lists,
 * another member's profile with two lists, bookmark and follow toggles, paging after a pull or a
 * failed load, logout, and a header that folds when the lists are dragged. Tests reach the profile
 * through the main screen's left menu, start ProfileActivity from the intent left there, and get
 * each tab's list by finding the fragment of the wanted class. Extra rows and the page size are
 * set through store(name). The server's "store" field is swapped out for a while to make a request
 * fail. listed(route) checks the server's count after each toggle.
 */
package com.valredex.hongkongcard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.view.*;
import android.widget.*;
import com.afollestad.materialdialogs.*;
import com.valredex.hongkongcard.activity.*;
import com.valredex.hongkongcard.activity.LauncherActivity;
import com.valredex.hongkongcard.activity.MainActivity;
import com.valredex.hongkongcard.activity.fragment.*;
import com.valredex.hongkongcard.core.HKC;
import com.valredex.hongkongcard.utility.AlertReceiver;
import org.junit.Test;
import org.robolectric.shadows.*;

public class ProfileJobsTest extends JobsTestBase {

    /**
     * The menu entry only leaves an intent on the main screen, and start() turns it into the
     * profile. Without a login first there is no member for the profile to show.
     */
    static ProfileActivity ownProfile() throws Exception {
        MainActivity main = launchToMain();
        tapLeft(main, "會員專區");
        return start(ProfileActivity.class, started(main));
    }

    /**
     * Takes the first attached fragment of the given class and waits until its topic list shows a
     * row. It throws AssertionError when no such fragment is attached.
     */
    static ListView tab(ProfileActivity profile, Class<? extends Fragment> cls) throws Exception {
        for (Fragment f : profile.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) {
                ListView list = f.getView().findViewById(R.id.topic_listview);
                waitFor(() -> count(list) > 0);
                return list;
            }
        }
        throw new AssertionError("no tab " + cls);
    }

    @Test
    public void ownProfileShowsTheMemberAndItsFiveLists() throws Exception {
        login("demo@example.com", "password");
        ProfileActivity profile = ownProfile();
        // The whole header is compared as one string, so adding, removing or reordering any text
        // in it breaks this assertion.
        assertEquals("示範會員\ndemo@example.com\n白金卡會員\n積分: 120\n查看會員權限\n修改會員資料\n我的主題\n我的回覆\n收藏主題\n其他收藏\n我的關注\n",
                texts(profile.findViewById(R.id.header)));
        assertEquals(4, count(tab(profile, ProfileMyTopicFragment.class)));
        assertTrue(texts(row(tab(profile, ProfileMyTopicFragment.class), 0)).contains("日本賞櫻簽賬攻略"));
        ListView comments = tab(profile, ProfileMyCommentFragment.class);
        // The comments tab spans more than one page. Reaching the end loads the next page, and the
        // wait expects six rows in all.
        scrollToEnd(comments);
        waitFor(() -> count(comments) == 6);
        assertTrue(texts(row(tab(profile, ProfileMyFavoriteFragment.class), 0)).contains("申請白金卡被拒，點算好？"));
        assertEquals("博客\n日本賞櫻簽賬攻略\n", texts(row(tab(profile, ProfileMyOtherFavoriteFragment.class), 0)));
        assertEquals("卡神阿明\n取消追蹤\n", texts(row(tab(profile, ProfileFollowerFragment.class), 0)));

        // A single ACTION_DOWN, with no up event or click, is enough to start the permission page.
        profile.findViewById(R.id.user_permission).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        Intent web = started(profile);
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://m.portal.example/permission_table.php?gid=2", web.getStringExtra("url"));
        // Because the default passed is true, this fails both when the extra is true and when it
        // is missing.
        assertFalse(web.getBooleanExtra("is_show_nav", true));
    }

    @Test
    public void otherFavouritesOpenTheirScreenAndALongPressTogglesTheBookmark() throws Exception {
        login("demo@example.com", "password");
        ProfileActivity profile = ownProfile();
        ListView list = tab(profile, ProfileMyOtherFavoriteFragment.class);
        // The first three rows are a blog, a privilege and a welcome offer, in that order, and
        // each tap must start the matching screen.
        Class<?>[] screens = {BlogActivity.class, PrivilegeActivity.class, WelcomeOfferActivity.class};
        for (int i = 0; i < 3; i++) {
            tapRow(list, i);
            assertEquals(screens[i].getName(), startedScreen(profile));
        }

        longPress(list, 0);
        // The long press shows a MaterialDialog whose custom view holds the title and the bookmark
        // toggle.
        View menu = ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView();
        assertEquals("日本賞櫻簽賬攻略", text(menu.findViewById(R.id.dialog_topic_title)));
        assertTrue(text(menu.findViewById(R.id.dialog_bookmark_btn_icon_text)).endsWith("移除收藏"));
        click(menu.findViewById(R.id.dialog_bookmark_btn));
        waitFor(() -> "您已移除收藏。".equals(ShadowToast.getTextOfLatestToast()));
        // Removing the bookmark only hides the row's mark and keeps the row. The server's
        // favourites drop from three to two.
        assertEquals(View.INVISIBLE, row(list, 0).findViewById(R.id.favorite_status).getVisibility());
        assertEquals(2, listed("favorites/all"));

        longPress(list, 0);
        assertTrue(text(menu.findViewById(R.id.dialog_bookmark_btn_icon_text)).endsWith("加入收藏"));
        click(menu.findViewById(R.id.dialog_bookmark_btn));
        waitFor(() -> "您已成功收藏。".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.favorite_status).getVisibility());
        // Adding the bookmark back brings the server's count back to three.
        assertEquals(3, listed("favorites/all"));
    }

    /**
     * A list of two pages, the first of n rows: flung back up and pulled while page 2 loads, it
     * shows page 1 alone; its end reached while the stand-in fails, then reached again, it loads
     * page 2.
     */
    static void pullDuringALoadThenAFailedPage(ListView list, int n, String firstRow) throws Exception {
        // The cast assumes the list sits directly inside a SwipeRefreshLayout.
        android.support.v4.widget.SwipeRefreshLayout swipe = (android.support.v4.widget.SwipeRefreshLayout) list.getParent();
        scrollToEnd(list);
        // Scrolling to the end has just started the request for page 2. Jumping to the top and
        // pulling before it finishes must leave page 1 alone: n rows with the same first row.
        list.setSelection(0);
        pull(swipe);
        waitFor(() -> !swipe.isRefreshing());
        assertEquals(n, count(list));
        assertEquals(firstRow, texts(row(list, 0)));

        // The working object is kept so that it can be put back. While the field is null, the next
        // page request fails.
        Object working = field(server(), "store");
        setField(server(), "store", null);
        // Clearing the old toast makes the wait below see only a toast raised by the failed load.
        ShadowToast.reset();
        scrollToEnd(list);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        setField(server(), "store", working);
        scrollToEnd(list);
        // Both callers arrange exactly one row on page 2, so a good second attempt ends at n + 1.
        waitFor(() -> count(list) == n + 1);
    }

    @Test
    public void otherFavouritesPageOnAfterAPullOrAFailure() throws Exception {
        login("demo@example.com", "password");
        java.util.List<String[]> favs = store("favs");
        // Three blog bookmarks, 4102 to 4104 for user 1, join the three seeded ones. The six are
        // then paged as five and one, which matches n = 5 in the helper.
        for (int i = 2; i <= 4; i++) {
            favs.add(new String[] {"1", "blog", "410" + i});
        }
        ListView list = tab(ownProfile(), ProfileMyOtherFavoriteFragment.class);
        pullDuringALoadThenAFailedPage(list, 5, "博客\n網購退稅小貼士\n");
    }

    @Test
    public void followingPagesOnAfterAPullOrAFailure() throws Exception {
        login("demo@example.com", "password");
        java.util.Map<String, org.json.JSONObject> users = store("users");
        java.util.Set<String> follows = store("follows");
        // Ten copies of user 3 get uids 90 to 99 and are followed by user 1 through "1>9i" keys.
        // With the seeded follow there are eleven rows: ten on page 1 at page size 10 and one on
        // page 2.
        for (int i = 0; i < 10; i++) { // ten short rows a page, so that the list scrolls
            users.put("9" + i, new org.json.JSONObject(users.get("3").toString()).put("uid", "9" + i).put("nickname", "會員" + i));
            follows.add("1>9" + i);
        }
        ((org.json.JSONObject) store("settings")).put("page_size", 10);
        // The page size is set before the profile opens, so it is already in place for the first
        // load.
        ListView list = tab(ownProfile(), ProfileFollowerFragment.class);
        pullDuringALoadThenAFailedPage(list, 10, "會員9\n取消追蹤\n");
    }

    static void longPress(ListView list, int position) throws Exception {
        // The listener is called directly with the row view and with the position used as the id.
        // Letting the looper run afterwards gives the dialog time to show.
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, position), position, position);
        waitFor(() -> true);
    }

    @Test
    public void followingRowsFollowAndUnfollowAndFollowTheirProfile() throws Exception {
        login("demo@example.com", "password");
        ProfileActivity profile = ownProfile();
        ListView following = tab(profile, ProfileFollowerFragment.class);
        // The seeded follow makes the first tap an unfollow. The row's label changes and the
        // server's follows become empty, and the second tap restores both.
        click(row(following, 0).findViewById(R.id.follow_btn));
        waitFor(() -> texts(row(following, 0)).equals("卡神阿明\n追蹤\n"));
        assertEquals(0, listed("follows"));
        click(row(following, 0).findViewById(R.id.follow_btn));
        waitFor(() -> texts(row(following, 0)).equals("卡神阿明\n取消追蹤\n"));
        assertEquals(1, listed("follows"));

        // The member's own profile unfollows; coming back, the row says so.
        tapRow(following, 0);
        Intent toMing = started(profile);
        // The other member's profile is started from the intent the row tap left on this profile.
        ProfileActivity ming = start(ProfileActivity.class, toMing);
        click(ming.findViewById(R.id.user_follow_btn));
        waitFor(() -> text(ming.findViewById(R.id.user_follow_btn)).equals("追蹤"));
        click(bar(ming, R.id.action_bar_left_icon));
        // The other profile's result has to reach the first profile before its row can show the
        // new state.
        returnTo(profile, toMing, ming);
        assertEquals("卡神阿明\n追蹤\n", texts(row(following, 0)));
    }

    @Test
    public void anotherMembersProfileHasTwoListsAndAFollowButton() throws Exception {
        login("demo@example.com", "password");
        MainActivity main = launchToMain();
        // Tapping the top of share row 1 opens that poster's profile, which belongs to a member
        // other than the one logged in.
        click(row(ShareJobsTest.shareList(main), 1).findViewById(R.id.relativeLayout_top));
        ProfileActivity kitty = start(ProfileActivity.class, started(main));
        // The second text, which holds the email on the member's own profile, is empty here, and
        // only two tabs follow the follow button.
        assertEquals("旅遊達人Kitty\n\n金卡會員\n積分: 300\n追蹤\n我的主題\n我的回覆\n", texts(kitty.findViewById(R.id.header)));
        assertEquals(View.INVISIBLE, bar(kitty, R.id.action_bar_right_icon).getVisibility());
        assertTrue(texts(row(tab(kitty, ProfileMyTopicFragment.class), 0)).contains("有冇人想換迎新行李箱？"));

        TextView follow = (TextView) kitty.findViewById(R.id.user_follow_btn);
        follow.performClick();
        // The label changes to 處理中 and the button is disabled during the click, before the server
        // answers.
        assertEquals("處理中", text(follow));
        assertFalse(follow.isEnabled());
        waitFor(() -> text(follow).equals("取消追蹤"));
        assertEquals("您已成功追蹤。", ShadowToast.getTextOfLatestToast());
        // The seeded follow plus this new one make two.
        assertEquals(2, listed("follows"));
    }

    @Test
    public void logoutAsksFirstThenCancelsTheAlertAlarmsAndRelaunchesLoggedOut() throws Exception {
        login("demo@example.com", "password");
        ProfileActivity profile = ownProfile();
        AlarmManager alarms = (AlarmManager) profile.getSystemService(Context.ALARM_SERVICE);
        // Two alarms for AlertReceiver, with request codes 401 and 402, are set a day ahead.
        // Logging out has to cancel both.
        for (int id : new int[] {401, 402}) {
            alarms.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 86400000L, PendingIntent.getBroadcast(profile, id,
                    new Intent(profile, AlertReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT));
        }
        click(bar(profile, R.id.action_bar_right_icon));
        MaterialDialog ask = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("立即登出？", text(ask.getContentView()));
        // The negative button changes nothing: the member stays logged in and both alarms stay
        // scheduled.
        click(ask.getActionButton(DialogAction.NEGATIVE));
        assertTrue(HKC.isLoggedIn());
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());

        click(bar(profile, R.id.action_bar_right_icon));
        click(((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE));
        waitFor(profile::isFinishing);
        assertFalse(HKC.isLoggedIn());
        assertEquals("登出成功", ShadowToast.getTextOfLatestToast());
        assertEquals(LauncherActivity.class.getName(), startedScreen(profile));
        // The alarms are only known to be cancelled some time after the screen finishes, so the
        // test waits instead of asserting.
        waitFor(() -> shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test
    public void theHeaderFoldsAsTheListsAreDraggedUpAndComesBackDown() throws Exception {
        login("demo@example.com", "password");
        ProfileActivity profile = ownProfile();
        tab(profile, ProfileMyTopicFragment.class);
        View header = profile.findViewById(R.id.header);
        View pager = profile.findViewById(R.id.viewpager);
        int height = profile.getResources().getDimensionPixelSize(R.dimen.viewpager_header_height);
        // Dragging 180 px up, from 200 to 20, folds the header by its full height and lifts the
        // pager to 0. Dragging 200 px down undoes both. The 0.5 px tolerance allows for float
        // translations.
        drag(profile, 200, 20);
        assertEquals(-height, ViewCompat.getTranslationY(header), 0.5f);
        assertEquals(0, ViewCompat.getTranslationY(pager), 0.5f);
        drag(profile, 20, 220);
        assertEquals(0, ViewCompat.getTranslationY(header), 0.5f);
        assertEquals(height, ViewCompat.getTranslationY(pager), 0.5f);
    }

    /** A finger drag over the profile screen from one height to another, slowly. */
    static void drag(ProfileActivity profile, int fromY, int toY) throws Exception {
        View layout = profile.findViewById(R.id.layout);
        // Every event shares the same down time t, and each event time is counted from it.
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            // Integer steps move linearly. For 200 to 20 the offset is -180 * i / 10 = -18i, so
            // the moves land at 182, 164 and so on down to 20.
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * i / 10, 0));
        }
        // The up event comes 100 ms after the last move, and settle() lets any running movement
        // finish before the translations are read.
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, 100, toY, 0));
        settle();
    }
}
