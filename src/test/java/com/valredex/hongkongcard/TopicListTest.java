/*
 * Exercises TopicListFragment, the topic list of a category opened from the main left menu,
 * against the server's topics. The tests cover paging five topics at a time through the page
 * picker on the action bar title and by scrolling, and pull to refresh. They also cover a jump or
 * pull arriving while a page still loads, and the status colour of each row from read history.
 * Bookmarking and removing history from the long-press dialog are checked, as is the right-hand
 * sub-category menu.
 */
package com.valredex.hongkongcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.valredex.hongkongcard.activity.MainActivity;
import com.valredex.hongkongcard.activity.fragment.TopicListFragment;
import com.valredex.hongkongcard.model.Category;
import com.valredex.hongkongcard.utility.slidemenu.SlidingMenu;

import java.util.Arrays;
import org.junit.Test;

/** Job 1: the topic list of a forum category. */
public class TopicListTest extends ForumTestBase {
    @Test
    public void theTitleJumpsToAPageAndScrollingLoadsTheNext() throws Exception {
        MainActivity main = launchToMain();
        Fragment list = open(main, "全部討論", TopicListFragment.class);
        // The first page holds five topics: 102, then 111 down to 108.
        assertEquals(Arrays.asList("102", "111", "110", "109", "108"), ids(list));

        main.findViewById(R.id.action_bar_title).performClick();
        ListView pages = (ListView) dialogView(R.id.dialog_category_page_list);
        // Eleven topics at five per page round up to three picker entries, the last holding only
        // 101.
        assertEquals(3, pages.getCount());
        // Index 1 jumps to page 2, and the list is replaced by 107 down to 103.
        pages.performItemClick(null, 1, 1);
        waitFor(() -> ids(list).contains("107"));
        assertEquals(Arrays.asList("107", "106", "105", "104", "103"), ids(list));

        // Scrolling to the end after the jump adds page 3's single topic, and the footer text
        // appears.
        scroll(list, true);
        waitFor(() -> ids(list).size() == 6);
        assertEquals("101", ids(list).get(5));
        assertEquals(View.VISIBLE, list.getView().findViewById(R.id.list_footer_text).getVisibility());
    }

    @Test
    public void pullingDownReloadsTheFirstPage() throws Exception {
        MainActivity main = launchToMain();
        Fragment list = open(main, "全部討論", TopicListFragment.class);
        scroll(list, true);
        waitFor(() -> ids(list).size() == 10);
        // After logging in, a reply to 101 changes its place on page one, which only a reload
        // shows.
        login("ming@example.com", "password2");
        reply(main, "101", "頂");
        // Back to the top first, because SwipeRefreshLayout only starts a refresh when the list
        // can't scroll further up.
        scroll(list, false);
        pull(list);
        waitFor(() -> ids(list).size() == 5);
        // The pull drops all ten loaded rows and fetches page one again, where 101 now comes
        // second.
        assertEquals(Arrays.asList("102", "101", "111", "110", "109"), ids(list));
    }

    @Test
    public void aJumpOrAPullReplacesAPageStillLoading() throws Exception {
        MainActivity main = launchToMain();
        Fragment list = open(main, "全部討論", TopicListFragment.class);
        // Page 2 is asked for, and the jump to page 3 comes before its answer.
        scroll(list, true);
        // Indices 2 and 0 are pages 3 and 1. After each pick, the list holds only the chosen
        // page's rows, never page 2's late answer.
        for (int page : new int[] {2, 0}) {
            main.findViewById(R.id.action_bar_title).performClick();
            ((ListView) dialogView(R.id.dialog_category_page_list)).performItemClick(null, page, page);
            waitFor(() -> !ids(list).isEmpty());
            assertEquals(page == 2 ? Arrays.asList("101") : Arrays.asList("102", "111", "110", "109", "108"), ids(list));
        }
        // Back from the last page, the footer waits for more.
        assertEquals(View.VISIBLE, list.getView().findViewById(R.id.list_footer_loading).getVisibility());

        // Likewise a pull before page 2's answer.
        scroll(list, true);
        // Scrolling down sends page 2's request, and scrolling back up lets the pull start before
        // that answer.
        scroll(list, false);
        pull(list);
        // Waits until the refresh spinner stops, then expects page one alone.
        waitFor(() -> !((SwipeRefreshLayout) list.getView().findViewById(R.id.topic_swipe_refresh_layout)).isRefreshing());
        assertEquals(Arrays.asList("102", "111", "110", "109", "108"), ids(list));
    }

    @Test
    public void theStatusBarShowsReadNewAndBookmarked() throws Exception {
        login("demo@example.com", "password");
        // Topic 101 is read at time 1000 ms, long before 102, which is read now; 103 has no
        // record.
        read("101", 1000, 1);
        read("102", System.currentTimeMillis(), 1);
        Fragment list = open(launchToMain(), "新手討論區", TopicListFragment.class);
        // Each row's status gets its own ARGB colour, so the old read, the recent read and the
        // unread topic each show a different colour.
        assertEquals(0xFFE74C3C, status(list, "101"));
        assertEquals(0xFF999999, status(list, "102"));
        assertEquals(0xFF2150A2, status(list, "103"));
    }

    @Test
    public void bookmarkingNeedsLoginThenTogglesOnTheServer() throws Exception {
        Fragment list = open(launchToMain(), "新手討論區", TopicListFragment.class);
        longPress(list, "101");
        // Before login, the bookmark button only shows the toast asking the user to log in.
        dialogView(R.id.dialog_bookmark_btn).performClick();
        toast("請先登入為會員");

        login("demo@example.com", "password");
        // Two rounds, add and then remove: the dialog's icon text flips each time, and the
        // server's has_collect follows it.
        for (boolean add : new boolean[] {true, false}) {
            longPress(list, "101");
            assertEquals(add ? "\uE604 加入收藏" : "\uE602 移除收藏",
                    ((TextView) dialogView(R.id.dialog_bookmark_btn_icon_text)).getText().toString());
            dialogView(R.id.dialog_bookmark_btn).performClick();
            // Polls the server's topic content, so the toast check runs only once the toggle has
            // reached the server.
            waitFor(() -> api("forums/content?id=101").getBoolean("has_collect") == add);
            toast(add ? "您已成功收藏。" : "您已移除收藏。");
        }
    }

    @Test
    public void removingTheHistoryForgetsTheReadPage() throws Exception {
        // 101 is recorded as read up to page 2. 103 has no record, so its dialog hides the history
        // button.
        read("101", System.currentTimeMillis(), 2);
        Fragment list = open(launchToMain(), "新手討論區", TopicListFragment.class);
        longPress(list, "103");
        assertEquals(View.GONE, dialogView(R.id.dialog_history_btn).getVisibility());

        longPress(list, "101");
        assertEquals(View.VISIBLE, dialogView(R.id.dialog_history_btn).getVisibility());
        dialogView(R.id.dialog_history_btn).performClick();
        assertNull(history("101"));
        // Once the record is removed, the row's status marker is INVISIBLE, which keeps its space
        // in the row layout.
        assertEquals(View.INVISIBLE, row(list, "101").findViewById(R.id.topic_list_status).getVisibility());
    }

    @Test
    public void theRightMenuOpensASubCategory() throws Exception {
        MainActivity main = launchToMain();
        open(main, "伸手討論區", TopicListFragment.class);
        // The right icon is GONE in 伸手討論區, but it shows and works in 新手討論區.
        assertEquals(View.GONE, main.findViewById(R.id.action_bar_right_icon).getVisibility());

        open(main, "新手討論區", TopicListFragment.class);
        main.findViewById(R.id.action_bar_right_icon).performClick();
        // The icon opens the sliding menu's secondary menu; the sliding menu is the decor view's
        // first child.
        assertTrue(((SlidingMenu) ((ViewGroup) main.getWindow().getDecorView()).getChildAt(0)).isSecondaryMenuShowing());
        ListView ranges = main.findViewById(R.id.menu_main_right_list);
        assertEquals("申請心得", ((Category) ranges.getItemAtPosition(2)).getName());
        ranges.performItemClick(null, 2, 2);
        // Waits until the section fragment has a view that lists only 103, because picking the
        // sub-category puts a new list in place.
        waitFor(() -> section(main).getView() != null && ids(section(main)).equals(Arrays.asList("103")));
        assertEquals("申請心得 ▼", text(main, R.id.action_bar_title));
    }
}
