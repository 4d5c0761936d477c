/*
 * Robolectric tests of the search results screen. They cover how it starts from a search bar, what
 * each kind of result opens, paging at the list end, pull to refresh, and the synonym offer when
 * nothing matches. They also cover the inline bar with history and suggestions, and the filter
 * screen whose result is handed back to the results. The search helper writes the term into the
 * history and starts the results screen with the same searchText extra the home bar uses. It then
 * waits until rows or the synonym panel appear. titles reads the visible list back as one string,
 * so a test compares all results in a single assertion.
 */
package com.valredex.hongkongcard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.*;
import com.valredex.hongkongcard.activity.*;
import com.valredex.hongkongcard.activity.MainActivity;
import com.valredex.hongkongcard.core.HKC;
import com.valredex.hongkongcard.model.Topic;
import java.util.List;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

public class SearchJobsTest extends JobsTestBase {

    /** The results screen as HKC.startSearchResultActivity starts it from a search bar. */
    static SearchResultActivityV2 search(String term) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The term goes into the history first, as starting from a search bar does.
        HKC.addSearchHistory(app, term);
        SearchResultActivityV2 s = start(SearchResultActivityV2.class,
                new Intent(app, SearchResultActivityV2.class).putExtra("searchText", term));
        // Both outcomes end the wait, since a search with no hits shows the synonym panel instead
        // of rows and waiting only for rows would never return.
        waitFor(() -> count(list(s)) > 0 || s.findViewById(R.id.ll_synonym).getVisibility() == View.VISIBLE);
        return s;
    }

    static ListView list(Activity s) {
        return s.findViewById(R.id.listview);
    }

    static String titles(ListView list) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < count(list); i++) {
            // Newlines inside a row become spaces and each row ends with '|', so a row reads as
            // the kind, a space, the title, then a bar.
            b.append(texts(row(list, i)).replace('\n', ' ')).append('|');
        }
        return b.toString();
    }

    @Test
    public void aSearchFromTheHomeBarListsResultsAndATopicOpensAtThePageFound() throws Exception {
        MainActivity main = launchToMain();
        EditText bar = main.findViewById(R.id.main_fragment_container).findViewById(R.id.search_bar);
        bar.setText("信貸評分");
        bar.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The bar only starts the results screen; the test builds it from the captured intent and
        // checks the history has just this term.
        Intent toResults = started(main);
        assertEquals(List.of("信貸評分"), HKC.getSearchHistory(main));
        SearchResultActivityV2 results = start(SearchResultActivityV2.class, toResults);
        waitFor(() -> count(list(results)) == 1);
        assertEquals("搜尋：信貸評分", text(bar(results, R.id.action_bar_title)));
        assertEquals("討論區 新手請問第一張信用卡應該點揀？ |", titles(list(results)));
        tapRow(list(results), 0);
        Intent topic = started(results);
        // The topic travels as a parcelable; selected_page 2 is the page holding the match, and
        // the -1 default makes a missing extra fail.
        assertEquals("101", ((Topic) topic.getParcelableExtra("topic")).getForumId());
        assertEquals(2, topic.getExtras().getInt("selected_page", -1));
    }

    @Test
    public void eachKindOfResultOpensItsOwnScreen() throws Exception {
        SearchResultActivityV2 results = search("旅遊");
        // Each index is the row tapped at that step, so this order must match the result order for
        // 旅遊.
        Class<?>[] screens = {TopicActivity.class, WelcomeOfferActivity.class, TopicActivity.class, PrivilegeActivity.class, BlogActivity.class};
        for (int i = 0; i < screens.length; i++) {
            tapRow(list(results), i);
            assertEquals(screens[i].getName(), startedScreen(results));
        }
        results = search("海景");
        tapRow(list(results), 1);
        assertEquals(MerchantActivity.class.getName(), startedScreen(results));
    }

    @Test
    public void anOfferPrivilegeOrBlogOpenedFromTheResultsTakesAReply() throws Exception {
        login("demo@example.com", "password");
        String[] terms = {"旅遊", "海景", "手機"}; // items that have no comment topic yet
        int[] rows = {1, 0, 0};
        Class<?>[] screens = {WelcomeOfferActivity.class, PrivilegeActivity.class, BlogActivity.class};
        for (int i = 0; i < rows.length; i++) {
            SearchResultActivityV2 results = search(terms[i]);
            tapRow(list(results), rows[i]);
            // The item screen is built from the intent the tap started, then a reply is sent from
            // it.
            Activity item = OffersTestBase.page(screens[i].asSubclass(Activity.class), started(results));
            OffersTestBase.replyFrom(item, "請問仲有冇得做？"); // the reply screen closes once the server took it
        }
    }

    @Test
    public void resultsPageOnAsTheListEndsAndPullingDownStartsAgain() throws Exception {
        SearchResultActivityV2 results = search("卡");
        ListView list = list(results);
        assertEquals(5, count(list));
        // Pages arrive five rows at a time until the last holds two, so the count grows 5, 10, 15,
        // then 17.
        for (int n : new int[] {10, 15, 17}) {
            scrollToEnd(list);
            waitFor(() -> count(list) == n);
        }
        // The list is put back at its top before pulling; after the refresh only the first page of
        // 5 rows remains.
        list.setSelection(0);
        waitFor(() -> list.getFirstVisiblePosition() == 0);
        pull(results.findViewById(R.id.swipe_refresh_layout));
        waitFor(() -> count(list) == 5);
    }

    @Test
    public void pullingDownWhileTheNextPageLoadsStartsAgainFromTheFirst() throws Exception {
        SearchResultActivityV2 results = search("卡");
        ListView list = list(results);
        String first = titles(list);
        scrollToEnd(list); // the second page is asked for
        SwipeRefreshLayout swipe = results.findViewById(R.id.swipe_refresh_layout);
        pull(swipe);
        waitFor(() -> !swipe.isRefreshing());
        // The late second page must not precede or replace the fresh first page, so the list still
        // starts with the first page's titles.
        assertTrue(titles(list).startsWith(first));
    }

    @Test
    public void whenNothingIsFoundTheSynonymIsOfferedUnderEachKind() throws Exception {
        // cashback finds nothing, so the panel offers the synonym 現金回贈 once for each kind.
        SearchResultActivityV2 results = search("cashback");
        assertEquals(View.VISIBLE, results.findViewById(R.id.ll_synonym).getVisibility());
        assertEquals("在申請信用卡搜尋「現金回贈」", text(results.findViewById(R.id.btn_welcomeoffer)));
        // Picking the welcome offer kind searches the synonym in that kind only, retitles the bar
        // and hides the panel.
        click(results.findViewById(R.id.btn_welcomeoffer));
        waitFor(() -> count(list(results)) == 3);
        assertEquals("搜尋：現金回贈", text(bar(results, R.id.action_bar_title)));
        assertEquals(View.GONE, results.findViewById(R.id.ll_synonym).getVisibility());
        assertEquals("申請信用卡 渣打現金回贈卡 |申請信用卡 恒生白金卡 |申請信用卡 匯豐白金Visa卡 |", titles(list(results)));
    }

    @Test
    public void theInlineBarOffersHistoryThenSuggestionsAndSearchesThePickedOne() throws Exception {
        launchToMain();
        SearchResultActivityV2 results = search("里數");
        EditText bar = results.findViewById(R.id.search_bar);
        ListView suggest = results.findViewById(R.id.suggest_list);
        click(bar(results, R.id.action_bar_right_icon_2));
        settle();
        assertEquals(View.VISIBLE, bar.getVisibility());
        // Row 0 of the suggestion list is a header with its header container shown, so the first
        // real entry sits at position 1.
        assertEquals("里數", suggest.getAdapter().getItem(1));
        assertEquals(View.VISIBLE, suggest.getAdapter().getView(0, null, suggest).findViewById(R.id.header_container).getVisibility());

        // A blank term is refused with a toast and leaves the history as it was.
        bar.setText("   ");
        bar.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("請輸入搜尋關鍵字", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("里數"), HKC.getSearchHistory(results));

        Thread.sleep(1000); // the history's time stamps count whole seconds
        bar.setText("白");
        assertEquals("白金卡", suggest.getAdapter().getItem(1));
        // Position 1 is the first suggestion under the header; picking it runs a new search for
        // that suggestion.
        suggest.performItemClick(null, 1, 1);
        waitFor(() -> count(list(results)) == 5 && !((SwipeRefreshLayout) results.findViewById(R.id.swipe_refresh_layout)).isRefreshing());
        assertEquals("搜尋：白金卡", text(bar(results, R.id.action_bar_title)));
        assertTrue(HKC.getSearchHistory(results).containsAll(List.of("白金卡", "里數")));
        // After the search the inline bar is hidden again.
        settle();
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void theFilterNarrowsTheKindThenItsSubCategoriesAndTheOrder() throws Exception {
        SearchResultActivityV2 results = search("卡");
        SearchFilterActivity filter = openFilter(results);
        assertEquals("在討論區搜尋「卡」", text(filter.findViewById(R.id.btn_forum)));
        click(filter.findViewById(R.id.btn_forum));
        returnResult(results, filter);
        // Splitting on the kind label gives one more part than the rows that carry it, so 6 parts
        // mean all 5 rows are forum results.
        waitFor(() -> count(list(results)) == 5 && titles(list(results)).split("討論區").length == 6);

        filter = openFilter(results);
        assertEquals(View.VISIBLE, filter.findViewById(R.id.relativeLayout_category).getVisibility());
        click(filter.findViewById(R.id.textView_forumAll));
        assertEquals("全選", text(filter.findViewById(R.id.textView_forumAll)));
        click(filter.findViewById(R.id.spinnerForumCategory));
        // The first sub category in the dialog is picked, which the filter's result reports as sub
        // 2.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        ((RadioButton) filter.findViewById(R.id.sort_date)).setChecked(true);
        click(filter.findViewById(R.id.btn_submit));
        assertEquals("2", shadowOf(filter).getResultIntent().getStringExtra("sub"));
        returnResult(results, filter);
        waitFor(() -> count(list(results)) == 2);
        assertEquals("討論區 申請白金卡被拒，點算好？ |討論區 新手請問第一張信用卡應該點揀？ |", titles(list(results)));

        filter = openFilter(results);
        // Reopening the filter keeps the date order and the sub category, and submitting again
        // sends the same sub.
        assertTrue(((RadioButton) filter.findViewById(R.id.sort_date)).isChecked());
        assertEquals("全選", text(filter.findViewById(R.id.textView_forumAll)));
        click(filter.findViewById(R.id.btn_submit));
        assertEquals("2", shadowOf(filter).getResultIntent().getStringExtra("sub"));
    }

    static SearchFilterActivity openFilter(SearchResultActivityV2 results) throws Exception {
        // The right bar icon opens the filter; it is built from the intent the results screen
        // started.
        click(bar(results, R.id.action_bar_right_icon));
        return start(SearchFilterActivity.class, started(results));
    }

    static void returnResult(SearchResultActivityV2 results, SearchFilterActivity filter) throws Exception {
        // The filter must have finished before its result is fed back; returnTo gets a fresh
        // intent naming the filter class.
        assertTrue(filter.isFinishing());
        returnTo(results, new Intent(results, SearchFilterActivity.class), filter);
    }
}
