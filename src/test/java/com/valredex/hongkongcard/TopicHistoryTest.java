package com.valredex.hongkongcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.valredex.hongkongcard.activity.MainActivity;
import com.valredex.hongkongcard.activity.fragment.TopicListHistoryFragment;

import java.util.Arrays;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Job 2: the topics read today, this week and this month. */
public class TopicHistoryTest extends ForumTestBase {
    private static final long HOUR = 3600000L, DAY = 24 * HOUR;

    @Test
    public void theTabsListWhatWasReadTodayThisWeekAndThisMonth() throws Exception {
        long now = System.currentTimeMillis();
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
    }

    @Test
    public void aTabShowsTenTopicsAPageNewestFirst() throws Exception {
        long now = System.currentTimeMillis();
        for (int id = 101; id <= 111; id++) {
            read(String.valueOf(id), now - id * 60000L, 1);
        }
        Fragment history = open(launchToMain(), "瀏覽記錄", TopicListHistoryFragment.class);
        assertEquals(Arrays.asList("101", "102", "103", "104", "105", "106", "107", "108", "109", "110"), ids(history));
        scroll(history, true);
        waitFor(() -> ids(history).size() == 11);
        assertEquals("111", ids(history).get(10));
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
        float y = at[1] + list.getChildAt(0).getTop() + 20;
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
        main.findViewById(R.id.action_bar_right_icon).performClick();
        assertEquals("確定刪除所有瀏覽記錄？",
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
        answer(DialogAction.POSITIVE);
        waitFor(() -> ids(history).isEmpty());
        assertNull(history("101"));
    }
}
