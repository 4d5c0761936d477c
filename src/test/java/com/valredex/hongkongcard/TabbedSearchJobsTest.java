/*
 * Drives SearchResultActivity through its tabbed result pager, starting it directly with a
 * searchText extra. tabbedSearch waits until the pager's container is visible. currentList finds
 * the fragment for the page now shown and waits for its topic list to fill. rows turns that list
 * into one short string. The tests check the label and count of each tab in the strip, which page
 * the pager opens on, and what the right-hand range menu shows and does. They also check which
 * screen a tapped row starts.
 */
package com.valredex.hongkongcard;

import static org.junit.Assert.*;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.*;
import android.widget.ListView;
import com.valredex.hongkongcard.activity.*;
import com.valredex.hongkongcard.model.Topic;
import com.valredex.hongkongcard.utility.slidemenu.SlidingMenu;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The older, tabbed search screen: no route leads to it; it starts with its extra searchText. */
public class TabbedSearchJobsTest extends JobsTestBase {

    /**
     * Returns only once the pager container is VISIBLE, so callers can read the tabs and pager
     * straight away.
     */
    static SearchResultActivity tabbedSearch(String term) throws Exception {
        SearchResultActivity s = start(SearchResultActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SearchResultActivity.class).putExtra("searchText", term));
        waitFor(() -> s.findViewById(R.id.viewpager_container).getVisibility() == View.VISIBLE);
        return s;
    }

    static ListView currentList(SearchResultActivity s) throws Exception {
        ViewPager pager = s.findViewById(R.id.pager);
        for (Fragment f : s.getSupportFragmentManager().getFragments()) {
            // A page's fragment is found by its tag ending in ':' plus the pager's current
            // position; position 3 matches a tag ending in ':3'.
            if (f.getTag().endsWith(":" + pager.getCurrentItem())) {
                ListView list = f.getView().findViewById(R.id.topic_listview);
                // Waits for at least one row, so a list whose page is still loading is never
                // returned empty.
                waitFor(() -> count(list) > 0);
                return list;
            }
        }
        // Fails the test when no attached fragment's tag matches the current position.
        throw new AssertionError("no current tab");
    }

    static String rows(ListView list) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < count(list); i++) {
            // Keeps only the first text line of each row and ends each entry with '|', so two rows
            // give 'A|B|'.
            b.append(texts(row(list, i)).split("\n")[0]).append('|');
        }
        return b.toString();
    }

    @Test
    public void theTabsCountEachKindAndTheRangeMenuNarrowsTheTab() throws Exception {
        SearchResultActivity s = tabbedSearch("卡");
        // The strip's text alternates each tab's label with its count, across five kinds of
        // result.
        assertEquals("申請信用卡\n6\n最新優惠\n2\n商戶\n0\n博客\n3\n討論區\n6\n", texts(s.findViewById(R.id.tabs)));
        assertEquals(0, ((ViewPager) s.findViewById(R.id.pager)).getCurrentItem());
        assertEquals("匯豐白金Visa卡|恒生白金卡|Citibank旅遊卡|東亞銀聯雙幣卡|渣打現金回贈卡|", rows(currentList(s)));
        assertEquals(View.VISIBLE, bar(s, R.id.action_bar_right_icon).getVisibility());
        ListView menu = s.findViewById(R.id.menu_main_right_list);
        assertEquals("全部\n", texts(row(menu, 0)));
        assertEquals("匯豐銀行\n", texts(row(menu, 1)));
        // Tapping the second range entry narrows the first tab to that bank, so both its list and
        // its count in the strip drop to 2.
        tapRow(menu, 1);
        ListView list = currentList(s);
        // Waits for exactly two rows, because right after the tap the list can still hold the
        // unfiltered rows.
        waitFor(() -> count(list) == 2);
        assertEquals("匯豐白金Visa卡|匯豐運通卡|", rows(list));
        assertTrue(texts(s.findViewById(R.id.tabs)).startsWith("申請信用卡\n2\n"));

        // The strip is the first child of the tabs view and holds one child per tab, so child 3 is
        // the fourth tab, the blog tab.
        ViewGroup strip = (ViewGroup) ((ViewGroup) s.findViewById(R.id.tabs)).getChildAt(0);
        click(strip.getChildAt(3));
        assertEquals(3, ((ViewPager) s.findViewById(R.id.pager)).getCurrentItem());
        ListView blogs = currentList(s);
        assertEquals(3, count(blogs));
        tapRow(blogs, 0);
        assertEquals(BlogActivity.class.getName(), startedScreen(s));
    }

    @Test
    public void theRangeMenuOfTheKindFoundOpensWithASwipeFromTheEdge() throws Exception {
        SearchResultActivity s = tabbedSearch("星光影城");
        // For this term the pager opens on position 1 rather than 0.
        assertEquals(1, ((ViewPager) s.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(View.VISIBLE, bar(s, R.id.action_bar_right_icon).getVisibility());
        // The sliding menu is the decor view's first child. A drag from 5 px inside its right edge
        // across to x 50 at the same height opens it.
        SlidingMenu menu = (SlidingMenu) ((ViewGroup) s.getWindow().getDecorView()).getChildAt(0);
        ForumTestBase.drag(menu, menu.getWidth() - 5, 200, 50, 200);
        assertTrue(menu.isMenuShowing());
    }

    @Test
    public void itOpensOnTheKindFoundAndHidesTheMenuOfASingleRange() throws Exception {
        SearchResultActivity s = tabbedSearch("信貸評分");
        // Only the last tab has a result, so the pager opens on position 4, and the right icon is
        // GONE.
        assertEquals("申請信用卡\n0\n最新優惠\n0\n商戶\n0\n博客\n0\n討論區\n1\n", texts(s.findViewById(R.id.tabs)));
        assertEquals(4, ((ViewPager) s.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(View.GONE, bar(s, R.id.action_bar_right_icon).getVisibility());
        ListView topics = currentList(s);
        tapRow(topics, 0);
        Intent topic = started(s);
        assertEquals(TopicActivity.class.getName(), topic.getComponent().getClassName());
        // The started TopicActivity gets the tapped row as a Topic parcelable under the extra
        // 'topic'.
        assertEquals("101", ((Topic) topic.getParcelableExtra("topic")).getForumId());
    }
}
