package com.valredex.hongkongcard.activity.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valredex.hongkongcard.R;
import com.valredex.hongkongcard.activity.SearchResultActivity;
import com.valredex.hongkongcard.api.MyCallback;
import com.valredex.hongkongcard.api.request.SearchRequest;
import com.valredex.hongkongcard.core.HKC;
import com.valredex.hongkongcard.model.HKCType;

import org.json.JSONArray;

import java.util.HashMap;

/**
 * One tab of the tabbed search (SearchResultActivity): the results of "search/<type>" for the
 * argument searchText, page by page, within the sub-category picked in the right menu. Subclasses
 * give the type, the adapter, the parsing of a page and what a tapped row opens.
 */
public abstract class SearchResultFragment extends Fragment {

    /**
     * Response keys of each type's total, in HKCType order.
     */
    private static final String[] TOTAL_KEYS = {"total_welcome", "total_privilege", "total_merchant", "total_blog", "total_forum"};

    private String searchText;
    /**
     * The picked sub-category; null for all of them.
     */
    private String rangeId;
    private boolean isCategoryChanged;
    private boolean isLoadingNextPage;
    private int currentPage;
    private int totalPage;
    private MyCallback pendingCallback;

    private BaseAdapter mAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ProgressBar mFooterProgressBar;
    private TextView mFooterTextView;

    protected abstract HKCType getType();

    protected abstract BaseAdapter createAdapter();

    protected abstract void clearItems();

    /**
     * Adds the items of one page, as the raw "data" array of the response.
     */
    protected abstract void addItems(JSONArray items);

    protected abstract void openItem(Object item);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_topic_list, container, false);
        searchText = getArguments().getString("searchText");
        currentPage = 0;
        totalPage = 1;
        isLoadingNextPage = false;

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.topic_swipe_refresh_layout);
        ListView listView = (ListView) view.findViewById(R.id.topic_listview);

        View footerView = inflater.inflate(R.layout.view_list_footer, null);
        mFooterTextView = (TextView) footerView.findViewById(R.id.list_footer_text);
        mFooterProgressBar = (ProgressBar) footerView.findViewById(R.id.list_footer_loading);
        footerView.setEnabled(false);
        listView.addFooterView(footerView);

        mAdapter = createAdapter();
        listView.setAdapter(mAdapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (firstVisibleItem != 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    next();
                }
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The footer gives null.
                Object item = parent.getAdapter().getItem(position);
                if (item != null) {
                    openItem(item);
                }
            }
        });
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload();
            }
        });

        next();
        return view;
    }

    /**
     * Shows the results of one sub-category from its first page: "all" shows every sub-category.
     * The tab's count then follows the new results.
     */
    public void changeCategory(String rangeId) {
        this.rangeId = "all".equals(rangeId) ? null : rangeId;
        isCategoryChanged = true;
        // Before the view exists, its first load picks the category up.
        if (mAdapter == null) {
            return;
        }
        clearItems();
        mAdapter.notifyDataSetChanged();
        mSwipeRefreshLayout.setRefreshing(true);
        reload();
    }

    /**
     * Starts again from page 1, dropping an answer still on its way.
     */
    private void reload() {
        if (pendingCallback != null) {
            pendingCallback.cancel();
        }
        isLoadingNextPage = false;
        currentPage = 0;
        totalPage = 1;
        mFooterProgressBar.setVisibility(View.VISIBLE);
        mFooterTextView.setVisibility(View.GONE);
        next();
    }

    /**
     * A total_page missing from the answer (-1) stops paging after page 1.
     */
    private void next() {
        if (isLoadingNextPage || currentPage >= totalPage) {
            return;
        }
        isLoadingNextPage = true;
        currentPage++;
        final int page = currentPage;
        pendingCallback = new MyCallback() {
            @Override
            @SuppressWarnings("unchecked")
            public void onSuccess(Object resp) {
                HashMap<String, Object> respObj = (HashMap<String, Object>) resp;
                if (mSwipeRefreshLayout.isRefreshing()) {
                    clearItems();
                }
                mSwipeRefreshLayout.setRefreshing(false);
                totalPage = (Integer) respObj.get("total_page");
                addItems((JSONArray) respObj.get("items"));
                mAdapter.notifyDataSetChanged();

                if (getActivity() instanceof SearchResultActivity) {
                    SearchResultActivity activity = (SearchResultActivity) getActivity();
                    int position = getType().ordinal();
                    // The sub-categories of this type fill the right menu of this tab.
                    if (page == 1 && rangeId == null) {
                        activity.setRightMenu(position, respObj);
                    }
                    if (page == 1 && isCategoryChanged) {
                        isCategoryChanged = false;
                        activity.setDisplayResultCount(position, (Integer) respObj.get(TOTAL_KEYS[position]));
                    }
                }

                boolean isLastPage = currentPage >= totalPage;
                mFooterProgressBar.setVisibility(isLastPage ? View.GONE : View.VISIBLE);
                mFooterTextView.setVisibility(isLastPage ? View.VISIBLE : View.GONE);
                isLoadingNextPage = false;
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                mSwipeRefreshLayout.setRefreshing(false);
                isLoadingNextPage = false;
                HKC.toast(errorMessage, Toast.LENGTH_SHORT);
            }
        };
        new SearchRequest(getActivity()).search(searchText, getType().getType(), rangeId, page, pendingCallback);
    }
}
