/*
 * Checks the history screen that the main menu entry 瀏覽記錄 opens, after read records are seeded
 * with read(id, time, page). The tests cover the three time tabs and ten topics per page, newest
 * first. They also cover a tab or page picked while an earlier load is still pending, swiping a
 * row away, and the bin icon clearing everything once confirmed. Each check reads back the topic
 * ids the fragment shows, and after a delete it checks whether history(id) still finds a record.
 */
package com.valredex.hongkongcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.valredex.hongkongcard.activity.MainActivity;
import com.valredex.hongkongcard.activity.fragment.TopicListHistoryFragment;

import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Job 2: the topics read today, this week and this month. */
public class TopicHistoryTest extends ForumTestBase {
    /**
     * Spans in milliseconds for dating seeded reads back from now; DAY is 86,400,000.
     */
    private static final long HOUR = 3600000L, DAY = 24 * HOUR;

    @Test
    public void theTabsListWhatWasReadTodayThisWeekAndThisMonth() throws Exception {
        long now = System.currentTimeMillis();
        // Reads from an hour, three days, ten days and sixty days ago. Each of the three tabs then
        // shows exactly one id, and the sixty-day record shows in none.
        read("101", now - HOUR, 1);
        read("103", now - 3 * DAY, 1);
        read("104", now - 10 * DAY, 1);
        read("105", now - 60 * DAY, 1);
        Fragment history = open(launchToMain(), "瀏覽記錄", TopicListHistoryFragment.class);
        assertEquals(Arrays.asList("101"), ids(history));
        history.getView().findViewById(R.id.tab2_btn).performClick();
        waitFor(() -> ids(history).equals(Arrays.asList("103")));
        history.getView().findViewById(R.id.tab3_btn).performClick();
        waitFor(() -> ids(history).equals(Arrays.asList("104")));
        // A tab tapped while another tab's page loads shows its own topics.
        history.getView().findViewById(R.id.tab2_btn).performClick();
        history.getView().findViewById(R.id.tab1_btn).performClick();
        // Waiting for rows and then asserting the exact list checks that tab2's late answer
        // neither replaced tab1's rows nor was added to them.
        waitFor(() -> !ids(history).isEmpty());
        assertEquals(Arrays.asList("101"), ids(history));
    }

    @Test
    public void aTabShowsTenTopicsAPageNewestFirst() throws Exception {
        long now = System.currentTimeMillis();
        for (int id = 101; id <= 111; id++) {
            // Each record is dated id minutes back, so 101 is the newest and 111 the oldest, and
            // newest-first order matches id order.
            read(String.valueOf(id), now - id * 60000L, 1);
        }
        MainActivity main = launchToMain();
        Fragment history = open(main, "瀏覽記錄", TopicListHistoryFragment.class);
        List<String> first = Arrays.asList("101", "102", "103", "104", "105", "106", "107", "108", "109", "110");
        assertEquals(first, ids(history));
        // Scrolling to the end loads the second page, which holds only the eleventh and oldest
        // record, 111.
        scroll(history, true);
        waitFor(() -> ids(history).size() == 11);
        assertEquals("111", ids(history).get(10));

        // Page 1 picked while page 2 still loads shows page 1 alone.
        for (int page = 1; page >= 0; page--) {
            // Each pass opens the page picker from the action bar title. Index 1 (page 2) is
            // picked first, then index 0 (page 1) before page 2 has answered.
            main.findViewById(R.id.action_bar_title).performClick();
            ((ListView) dialogView(R.id.dialog_category_page_list)).performItemClick(null, page, page);
        }
        waitFor(() -> ids(history).size() >= 10);
        // Exactly the first ten ids, so page 2's late rows were not added after page 1.
        assertEquals(first, ids(history));
    }

    @Test
    public void swipingARowAwayForgetsIt() throws Exception {
        long now = System.currentTimeMillis();
        read("101", now - HOUR, 1);
        read("102", now - 2 * HOUR, 1);
        Fragment history = open(launchToMain(), "瀏覽記錄", TopicListHistoryFragment.class);
        ListView list = rows(history);
        int[] at = new int[2];
        list.getLocationOnScreen(at);
        // Screen y of a point 20 px into the first row: the list's top on screen plus the row's
        // top.
        float y = at[1] + list.getChildAt(0).getTop() + 20;
        // A finger that scrolls the list and then slides sideways swipes nothing away.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, y, 0));
        for (int i = 1; i <= 20; i++) {
            // The first ten moves stay at x 20 while y climbs 5 px each, 50 px in all. The next
            // ten slide right to the full width; step 15, for example, is at x 20 + (width - 20) /
            // 2.
            float x = i <= 10 ? 20 : 20 + (list.getWidth() - 20) * (i - 10) / 10f;
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, y - 5 * Math.min(i, 10), 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 210, MotionEvent.ACTION_UP, list.getWidth(), y - 50, 0));
        settle();
        assertEquals(Arrays.asList("101", "102"), ids(history));

        // A plain sideways drag across the first row removes 101 from the list and from stored
        // history, while 102 stays.
        drag(list, 20, y, list.getWidth(), y);
        settle();

        assertEquals(Arrays.asList("102"), ids(history));
        assertNull(history("101"));
        assertNotNull(history("102"));
    }

    @Test
    public void theBinDeletesAllHistoryAfterAsking() throws Exception {
        read("101", System.currentTimeMillis() - HOUR, 1);
        MainActivity main = launchToMain();
        Fragment history = open(main, "瀏覽記錄", TopicListHistoryFragment.class);
        // The bin is the action bar's right icon, and it opens a confirmation dialog before
        // anything is deleted.
        main.findViewById(R.id.action_bar_right_icon).performClick();
        assertEquals("確定刪除所有瀏覽記錄？",
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
        answer(DialogAction.POSITIVE);
        // Only after the positive answer does the list empty and the stored record go.
        waitFor(() -> ids(history).isEmpty());
        assertNull(history("101"));
    }
}
