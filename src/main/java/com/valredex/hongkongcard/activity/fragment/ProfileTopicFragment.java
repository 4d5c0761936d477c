/*
 * Shows a paged topic list for a profile tab. onCreateView builds the list with a footer, resets
 * paging to page 0 of 1 and calls next, which asks the subclass's goPage for the following page.
 * The subclass's callback passes that page to prepareTopicList, which adds read state from the
 * Realm topic history, appends the rows, updates the footer and clears isLoadingNextPage.
 * currentPage, totalPage and isLoadingNextPage are shared with subclasses and together decide
 * whether next fetches anything. A topic opened in TopicActivity comes back through
 * onActivityResult to update its row.
 */
package com.valredex.hongkongcard.activity.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valredex.hongkongcard.R;
import com.valredex.hongkongcard.activity.TopicActivity;
import com.valredex.hongkongcard.adapter.TopicListAdapter;
import com.valredex.hongkongcard.core.HKC;
import com.valredex.hongkongcard.model.Topic;
import com.valredex.hongkongcard.model.TopicHistory;
import com.valredex.hongkongcard.model.User;
import com.valredex.hongkongcard.utility.AbsListViewDelegate;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.LinkedHashMap;

/**
 * A profile tab listing topics page by page, with pull-to-refresh and load-more on scroll. The
 * subclasses fetch a page in goPage and hand its topics to prepareTopicList. A tapped topic opens
 * in TopicActivity.
 */
public abstract class ProfileTopicFragment extends BaseViewPagerFragment {

    /**
     * Public request code, matched again in onActivityResult when TopicActivity returns.
     */
    public static final int REQUEST_UPDATE_TOPIC_META = 1;

    /**
     * Kept across recreation by onSaveInstanceState, and read back in onCreateView.
     */
    protected User user = null;
    protected SwipeRefreshLayout mSwipeRefreshLayout;
    protected TopicListAdapter mTopicListAdapter;
    /**
     * Set while a page request is running, and cleared by prepareTopicList or by the subclass's
     * error path. next does nothing while it is set.
     */
    protected boolean isLoadingNextPage;
    /**
     * Counts the pages already requested, and next stops once it equals totalPage. For example, 0
     * of 1 fetches page 1, and 1 of 1 fetches nothing.
     */
    protected int currentPage;
    protected int totalPage;

    private LinearLayout mListViewContainer;
    private ListView mListView;
    private LinearLayout footerViewContainer;
    private TextView mFooterTextView;
    private ProgressBar mFooterProgressBar;
    private AbsListViewDelegate mAbsListViewDelegate = new AbsListViewDelegate();

    /**
     * Requests the given page; the callback must end in prepareTopicList, or clear
     * isLoadingNextPage on error.
     */
    protected abstract void goPage(int page);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_topic_list, container, false);

        // Reset each time the view is built, so a rebuilt view starts again from page 1.
        currentPage = 0;
        totalPage = 1;

        // Saved state wins over the arguments; "user" is absent for the current user's own lists.
        Bundle finalBundle = savedInstanceState == null ? getArguments() : savedInstanceState;
        if (finalBundle != null && finalBundle.containsKey("user")) {
            user = finalBundle.getParcelable("user");
        }

        mListViewContainer = (LinearLayout) view.findViewById(R.id.topic_list_container);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.topic_swipe_refresh_layout);
        mListView = (ListView) view.findViewById(R.id.topic_listview);

        // Inflated with mContext, the host activity set in onAttach, so the fragment must be
        // attached at this point.
        View footerView = LayoutInflater.from(mContext).inflate(R.layout.view_list_footer, null);
        footerViewContainer = (LinearLayout) footerView.findViewById(R.id.list_footer_container);
        mFooterTextView = (TextView) footerView.findViewById(R.id.list_footer_text);
        mFooterProgressBar = (ProgressBar) footerView.findViewById(R.id.list_footer_loading);
        footerView.setEnabled(false);
        // The footer is added before setAdapter, which older platform versions require for footer
        // views.
        mListView.addFooterView(footerView);

        mTopicListAdapter = new TopicListAdapter();
        mListView.setAdapter(mTopicListAdapter);

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            // For example, 20 topics plus the footer make 21 items, and with row 12 first and 9
            // rows visible, 12 + 9 >= 21 calls next. A first visible row of 0 is excluded, so a
            // short first page that fits on screen does not load more pages by itself.
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Reaching the footer asks for the next page; the first page is asked for below.
                if (firstVisibleItem != 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    next();
                }
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The footer gives null.
                Topic topic = (Topic) parent.getAdapter().getItem(position);
                if (topic != null) {
                    Intent intent = new Intent(mContext, TopicActivity.class);
                    intent.putExtra("topic", topic);
                    // Started for a result so that onActivityResult can update this row's read
                    // state when the topic is closed.
                    startActivityForResult(intent, REQUEST_UPDATE_TOPIC_META);
                }
            }
        });

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        // Needs the list, the footer container and the adapter, which are all set up above.
        switchTheme();

        isLoadingNextPage = false;
        // With paging reset to 0 of 1 above, this requests page 1.
        next();
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (user != null) {
            outState.putParcelable("user", user);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void switchTheme() {
        boolean dark = HKC.isDarkMode();
        int listColor = HKC.getAppResources().getColor(dark ? R.color.dark_topic_list_default_color : R.color.light_topic_list_default_color);
        mListView.setSelector(dark ? R.drawable.topic_list_dark_selector : R.drawable.topic_list_light_selector);
        footerViewContainer.setBackgroundColor(listColor);
        mListViewContainer.setBackgroundColor(listColor);
        mListView.setDivider(new ColorDrawable(HKC.getAppResources().getColor(dark ? R.color.dark_topic_list_divider_color : R.color.light_topic_list_divider_color)));
        mListView.setDividerHeight(1);

        // Rows are rebuilt with the new colours; the list keeps its row and offset.
        mTopicListAdapter.notifyDataSetInvalidated();
        // For example, if row 5 is first and its top sits 30 px above the list edge, this calls
        // setSelectionFromTop(5, -30) and the list stays where it was.
        int idx = mListView.getFirstVisiblePosition();
        View vfirst = mListView.getChildAt(0);
        mListView.setSelectionFromTop(idx, vfirst == null ? 0 : vfirst.getTop());
    }

    /**
     * Starts again from page 1. Rows are kept until the answer comes; goPage's callback drops them
     * first when the swipe spinner is showing.
     */
    protected void refresh() {
        currentPage = 0;
        totalPage = 1;
        mFooterProgressBar.setVisibility(View.VISIBLE);
        mFooterTextView.setVisibility(View.GONE);
        next();
    }

    public void next() {
        // Both conditions must hold: no request may be running, and the last page must not have
        // been reached.
        if (!isLoadingNextPage && currentPage != totalPage) {
            currentPage++;
            goPage(currentPage);
        }
    }

    /**
     * Adds a page of topics with their read state from the topic history, then shows the end text
     * in the footer once the last page is in.
     */
    protected void prepareTopicList(LinkedHashMap<String, Topic> topicList) {
        // The map keys are the topics' forum ids, and they are used both for the history query and
        // to find each topic again.
        String[] forumIds = topicList.keySet().toArray(new String[topicList.size()]);

        // An empty page, or a fragment that is no longer attached, skips the history lookup and
        // adds no rows, but the footer and the loading flag below are still updated.
        if (forumIds.length > 0 && mContext != null) {
            RealmQuery<TopicHistory> query = Realm.getInstance(mContext).where(TopicHistory.class);
            // The query is chained into forumId = k1 OR forumId = k2 and so on. For example, keys
            // ["7", "9"] match history rows for 7 or 9.
            query.equalTo("forumId", forumIds[0]);
            for (int i = 1; i < forumIds.length; i++) {
                query.or().equalTo("forumId", forumIds[i]);
            }
            RealmResults<TopicHistory> result = query.findAll();
            for (int i = 0; i < result.size(); i++) {
                TopicHistory item = result.get(i);
                // Every history row found has one of this page's keys, so the lookup finds a
                // topic.
                Topic topic = topicList.get(item.getForumId());
                // The read state is copied onto the topic objects before they are added, so the
                // rows show it straight away.
                topic.setLastReadPage(item.getLastReadPage());
                topic.setLastReadPostId(item.getLastReadPostId());
                topic.setLastReadTimestamp(item.getLastReadTimestamp());
            }

            mTopicListAdapter.addItemList(topicList);
            mTopicListAdapter.notifyDataSetChanged();
        }

        // For example, after page 3 of 3 the footer shows the end text, and after page 2 of 3 it
        // keeps showing the spinner.
        if (currentPage >= totalPage) {
            mFooterProgressBar.setVisibility(View.GONE);
            mFooterTextView.setVisibility(View.VISIBLE);
        } else {
            mFooterProgressBar.setVisibility(View.VISIBLE);
            mFooterTextView.setVisibility(View.GONE);
        }
        // Cleared last, so that a next call made by scrolling can fetch the following page.
        isLoadingNextPage = false;
    }

    @Override
    public void hearShake() {
        // A shake changes the theme only when the shake-to-switch setting is on.
        if (HKC.isShakeToSwitch()) {
            switchTheme();
        }
    }

    @Override
    public boolean isViewBeingDragged(MotionEvent event) {
        // Lets the host judge whether this list is being dragged, by passing the event and the
        // ListView to the delegate.
        return mAbsListViewDelegate.isViewBeingDragged(event, mListView);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // TopicActivity hands back the topic with its new read state.
        if (requestCode == REQUEST_UPDATE_TOPIC_META && resultCode == Activity.RESULT_OK
                && data != null && data.hasExtra("topic")) {
            Topic topic = data.getParcelableExtra("topic");
            if (topic != null) {
                // Replaces the matching row's data with the returned topic, which carries its new
                // read state.
                mTopicListAdapter.updateItem(topic);
                mTopicListAdapter.notifyDataSetChanged();
            }
        }
    }
}
