/*
 * Shows a paged list of users from UserRequest.followed in a swipe-to-refresh ListView, with a
 * footer row that shows a spinner while pages remain and a text once the last page is in. next()
 * asks for one page at a time, guarded by isLoadingNextPage and the currentPage/totalPage
 * counters; its callback feeds prepareUserList, which appends rows and releases the guard.
 * Scrolling to the footer and a swipe refresh both reach the server through next(). A row's follow
 * button toggles follow state through UserRequest, and tapping a row opens ProfileActivity, whose
 * returned user replaces the matching row.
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
import android.widget.Toast;

import com.valredex.hongkongcard.R;
import com.valredex.hongkongcard.activity.ProfileActivity;
import com.valredex.hongkongcard.adapter.FollowerAdapter;
import com.valredex.hongkongcard.api.MyCallback;
import com.valredex.hongkongcard.api.request.UserRequest;
import com.valredex.hongkongcard.core.HKC;
import com.valredex.hongkongcard.model.User;
import com.valredex.hongkongcard.utility.AbsListViewDelegate;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class ProfileFollowerFragment extends BaseViewPagerFragment {

    /**
     * Request code passed to startActivityForResult for a row's profile, and matched again in
     * onActivityResult.
     */
    public static final int REQUEST_PROFILE = 1;

    // View
    protected LinearLayout mListViewContainer;
    protected SwipeRefreshLayout mSwipeRefreshLayout;
    protected ListView mListView;
    protected FollowerAdapter mListAdapter;
    protected TextView mFooterTextView;
    protected LinearLayout mFooterBtnView;
    protected ProgressBar mFooterProgressBar;
    protected LinearLayout footerViewContainer;

    // variable
    protected boolean isLoadingNextPage;
    // The callback of the last page request; a refresh cancels it, so its answer is dropped.
    private MyCallback pageCallback;
    /**
     * Number of pages asked for so far: raised before each request and lowered again if that
     * request fails.
     */
    protected int currentPage;
    /**
     * Page count from the last response; starting at 1 lets the first next() run before the server
     * has reported the real total.
     */
    protected int totalPage;
    protected User user = null;

    // Delegate
    protected AbsListViewDelegate mAbsListViewDelegate = new AbsListViewDelegate();

    /**
     * Only the fragment index goes into the arguments, so user is set in onCreateView only when a
     * saved state carries it.
     */
    public static ProfileFollowerFragment newInstance(int index) {
        ProfileFollowerFragment f = new ProfileFollowerFragment();
        Bundle args = new Bundle();
        args.putInt("BaseFragment.BUNDLE_FRAGMENT_INDEX", index);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_topic_list, container, false);

        currentPage = 0;
        totalPage = 1;

        // A saved state wins over the arguments; the arguments must exist, as newInstance ensures,
        // or containsKey would be called on null.
        Bundle finalBundle = savedInstanceState;
        if (finalBundle == null) {
            finalBundle = getArguments();
        }
        if (finalBundle.containsKey("user")) {
            user = finalBundle.getParcelable("user");
        }
        // View
        mListViewContainer = (LinearLayout) view.findViewById(R.id.topic_list_container);

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.topic_swipe_refresh_layout);

        mListView = (ListView) view.findViewById(R.id.topic_listview);

        View footerView = LayoutInflater.from(mContext).inflate(R.layout.view_list_footer, null);
        footerViewContainer = (LinearLayout) footerView.findViewById(R.id.list_footer_container);
        mFooterTextView = (TextView) footerView.findViewById(R.id.list_footer_text);
        mFooterProgressBar = (ProgressBar) footerView.findViewById(R.id.list_footer_loading);
        mFooterBtnView = (LinearLayout)footerView.findViewById(R.id.list_footer_btn);
        footerView.setEnabled(false);
        // The footer is added without a data object, so the adapter returns null for its position
        // and the click handler's null check skips it.
        mListView.addFooterView (footerView);

        mListAdapter = new FollowerAdapter();
        mListAdapter.setBtnOnClickListener(new FollowerAdapter.OnFollowBtnClickListener() {
            @Override
            public void onClick(String userId) {
                followBtnClick(userId);
            }
        });

        mListView.setAdapter(mListAdapter);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // do nothing
            }

            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

                // At the top of the list no page is loaded, so a short first page whose rows and
                // footer all fit on screen (e.g. first 0, visible 6, total 6) does not pull
                // further pages on its own.
                if (firstVisibleItem == 0) {
                    return;
                }
                // totalItemCount includes the footer, so this fires once the footer comes into
                // view: first 10 + visible 8 >= total 18 calls next(), which its own guard turns
                // away while a page is loading or the last one is in.
                if ((firstVisibleItem + visibleItemCount >= totalItemCount)) {
                    next();
                }
            }
        });

        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener () {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
                User obj = (User) adapterView.getAdapter().getItem(i);

                if (obj != null) {
                    Intent intent = new Intent(mContext, ProfileActivity.class);
                    intent.putExtra("user", obj);
                    startActivityForResult(intent, REQUEST_PROFILE);
                }
            }
        });

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        // Must run after the list, footer and adapter exist, since it styles all three.
        switchTheme();

        isLoadingNextPage = false;
        // With currentPage 0 and totalPage 1, this first call requests page 1.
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
        if (HKC.isDarkMode()) {
            mListView.setSelector(R.drawable.topic_list_dark_selector);
            footerViewContainer.setBackgroundColor(HKC.getAppResources().getColor(R.color.dark_topic_list_default_color));
            mListViewContainer.setBackgroundResource(R.color.dark_topic_list_default_color);
            ColorDrawable dividerColor = new ColorDrawable(HKC.getAppResources().getColor(R.color.dark_topic_list_divider_color));
            mListView.setDivider(dividerColor);
            mListView.setDividerHeight(1);
        } else {
            mListView.setSelector(R.drawable.topic_list_light_selector);
            footerViewContainer.setBackgroundColor(HKC.getAppResources().getColor(R.color.light_topic_list_default_color));
            mListViewContainer.setBackgroundResource(R.color.light_topic_list_default_color);
            ColorDrawable dividerColor = new ColorDrawable(HKC.getAppResources().getColor(R.color.light_topic_list_divider_color));
            mListView.setDivider(dividerColor);
            mListView.setDividerHeight(1);
        }

        // Invalidating rebuilds every row so each picks up the new colours.
        mListAdapter.notifyDataSetInvalidated();

        // Keep the current list position after redrawing
        int idx = mListView.getFirstVisiblePosition();
        View vfirst = mListView.getChildAt(0);
        int pos = 0;
        if (vfirst != null) {
            pos = vfirst.getTop();
        }
        mListView.setSelectionFromTop(idx, pos);
    }

    /**
     * Counters are reset but rows are kept. When the swipe is refreshing, onSuccess in next()
     * clears them before adding page 1. A request still loading is replaced, and its answer
     * dropped.
     */
    private void refresh() {
        currentPage = 0;
        totalPage = 1;
        isLoadingNextPage = false;
        if (pageCallback != null) pageCallback.cancel();
        mFooterProgressBar.setVisibility(View.VISIBLE);
        mFooterTextView.setVisibility(View.GONE);

        next();
    }

    private void followBtnClick(String userId) {
        // The adapter looks the user up by id; a null result, such as an id no longer in the list,
        // leaves the click without effect.
        final User user = mListAdapter.getUser(userId);

        if (user != null) {
            UserRequest request = new UserRequest(getActivity());
            // The current flag picks the call; it is flipped only in onSuccess, so a failed
            // request leaves the row and its button as they were.
            if (user.isFollowed()) {
                request.unfollow(user.getUid(), new MyCallback() {
                    @Override
                    public void onSuccess(Object resp) {
                        HKC.toast("您已取消追蹤。", Toast.LENGTH_SHORT);
                        user.setFollowed(false);
                        mListAdapter.notifyDataSetChanged();

                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        HKC.toast(errorMsg, Toast.LENGTH_SHORT);
                    }
                });
            } else {
                request.follow(user.getUid(), new MyCallback() {
                    @Override
                    public void onSuccess(Object resp) {
                        HKC.toast("您已成功追蹤。", Toast.LENGTH_SHORT);
                        user.setFollowed(true);
                        mListAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        HKC.toast(errorMsg, Toast.LENGTH_SHORT);
                    }
                });
            }
        }
    }

    /**
     * Appends the page to the adapter's rows; once the counter reaches the total, the footer
     * switches from its spinner to its end text, then the loading guard is released so scrolling
     * can ask for the next page.
     */
    protected void prepareUserList(LinkedHashMap<String, User> userList) {
        mListAdapter.addItemList(userList);
        mListAdapter.notifyDataSetChanged();

        if (currentPage >= totalPage) {
            mFooterProgressBar.setVisibility(View.GONE);
            mFooterTextView.setVisibility(View.VISIBLE);
        }

        isLoadingNextPage = false;
    }

    public void next() {
        // Stops a second request while one is pending and stops after the last page: with
        // totalPage 3, the calls for pages 1, 2 and 3 pass and the fourth returns here.
        if (isLoadingNextPage || (currentPage == totalPage)) {
            return;
        }
        isLoadingNextPage = true;
        // Raised before the request so the call asks for the page after those already loaded.
        currentPage++;

        UserRequest request = new UserRequest(getActivity());
        // Kept in pageCallback so refresh() can cancel this request.
        request.followed(currentPage, pageCallback = new MyCallback() {
            @Override
            public void onSuccess(Object resp) {
                // A swipe leaves the spinner showing, so old rows are cleared only for a refresh
                // and the new page replaces them; a scroll load just appends.
                if(mSwipeRefreshLayout.isRefreshing()) {
                    mListAdapter.clear();
                }
                mSwipeRefreshLayout.setRefreshing(false);

                HashMap<String, Object> respObj = (HashMap<String, Object>)resp;
                // The server's count replaces the starting value of 1 and bounds later next()
                // calls.
                totalPage = (Integer) respObj.get("total_page");
                // The host activity is cast to ProfileActivity, so this fragment must be shown
                // inside one.
                if (mContext != null) {
                    ((ProfileActivity) mContext).setCurrentUserCredits((String) respObj.get("credits"));
                }

                LinkedHashMap<String, User> userList = (LinkedHashMap<String, User>) respObj.get("user_list");
                prepareUserList(userList);

                // getResources needs the fragment attached; the answer can arrive after it has
                // been detached.
                if(isAdded()) {
                    ga.send("會員專區 - " + getResources().getStringArray(R.array.profile_tabs)[4]);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                mSwipeRefreshLayout.setRefreshing(false);
                isLoadingNextPage = false;
                // The failed page is asked for again by the next load.
                currentPage--;
                HKC.toast(errorMsg, Toast.LENGTH_SHORT);
            }
        });
    }

    @Override
    public void hearShake() {
        // A shake switches the theme only when the shake setting is on.
        if (HKC.isShakeToSwitch()) {
            switchTheme();
        }
    }

    @Override
    public boolean isViewBeingDragged(MotionEvent event) {
        return mAbsListViewDelegate.isViewBeingDragged(event, mListView);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PROFILE) {
            // Only a successful result with a user extra updates a row; any other result leaves
            // the list unchanged.
            if (resultCode == Activity.RESULT_OK && data.hasExtra("user")) {
                User user = data.getParcelableExtra("user");
                mListAdapter.updateItem(user);
                mListAdapter.notifyDataSetChanged();
            }
        }
    }
}
