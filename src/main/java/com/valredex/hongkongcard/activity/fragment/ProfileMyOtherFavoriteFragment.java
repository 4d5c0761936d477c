/*
 * Shows a paged list of favorite items (welcome offers, privileges and blog posts) with
 * swipe-to-refresh and loading on scroll. onCreateView builds the views and calls next(), which
 * increments currentPage and hands it to goPage(). goPage() sends a favorites request, and its
 * callback sets totalPage, appends the items through prepareItemList() and clears
 * isLoadingNextPage, so the next scroll to the bottom can load another page. A long press stores
 * selectedPosition and selectedItem, then shows a menu dialog whose bookmark button toggles the
 * item's collected state on the server and in the adapter. switchTheme() restyles the list for
 * dark or light mode, also when the device is shaken.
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

import com.afollestad.materialdialogs.MaterialDialog;
import com.valredex.hongkongcard.R;
import com.valredex.hongkongcard.activity.BlogActivity;
import com.valredex.hongkongcard.activity.PrivilegeActivity;
import com.valredex.hongkongcard.activity.ProfileActivity;
import com.valredex.hongkongcard.activity.WelcomeOfferActivity;
import com.valredex.hongkongcard.adapter.OtherFavoriteAdapter;
import com.valredex.hongkongcard.api.MyCallback;
import com.valredex.hongkongcard.api.request.UserRequest;
import com.valredex.hongkongcard.core.HKC;
import com.valredex.hongkongcard.model.Blog;
import com.valredex.hongkongcard.model.OtherFavorite;
import com.valredex.hongkongcard.model.Privilege;
import com.valredex.hongkongcard.model.User;
import com.valredex.hongkongcard.model.WelcomeOffer;
import com.valredex.hongkongcard.utility.AbsListViewDelegate;
import com.valredex.hongkongcard.view.IconTextView;

import java.util.ArrayList;
import java.util.HashMap;

public class ProfileMyOtherFavoriteFragment extends BaseViewPagerFragment {

    /**
     * Read from the saved state or the arguments under the key "user", and written back in
     * onSaveInstanceState; it stays null when neither holds it.
     */
    protected User user = null;

    protected LinearLayout mListViewContainer;
    protected SwipeRefreshLayout mSwipeRefreshLayout;
    protected ListView mListView;
    protected OtherFavoriteAdapter mListAdapter;
    protected LinearLayout footerViewContainer;
    protected TextView mFooterTextView;
    protected ProgressBar mFooterProgressBar;
    protected LinearLayout mFooterBtnView;

    // topic menu dialog
    protected TextView mTopicMenuDialogTitle;
    /**
     * Built once per view creation and reused for every long press; updateTopicMenuDialog()
     * rewrites its title and bookmark label before each show.
     */
    protected MaterialDialog topicMenuDialog;
    protected LinearLayout mTopicMenuDialogCancelBtn;
    protected LinearLayout mTopicMenuDialogBookmarkBtn;
    protected IconTextView mTopicMenuDialogBookmarkIconText;

    /**
     * currentPage is the last page asked for and totalPage the count from the last response;
     * next() stops once they are equal. They start at 0 and 1, so the first next() loads page 1.
     */
    protected int currentPage;
    protected int totalPage;
    protected boolean isLoadingNextPage;
    // The callback of the last page request; a refresh cancels it, so its answer is dropped.
    private MyCallback pageCallback;
    /**
     * selectedPosition is -1 and selectedItem is null whenever no long-pressed item is pending.
     * The long click sets both, and either dialog button clears both.
     */
    protected int selectedPosition;
    protected OtherFavorite selectedItem;

    protected AbsListViewDelegate mAbsListViewDelegate = new AbsListViewDelegate();

    /**
     * Only the fragment index goes into the arguments, so "user" is present only if saved state
     * brings it.
     */
    public static ProfileMyOtherFavoriteFragment newInstance(int index) {
        ProfileMyOtherFavoriteFragment fragment = new ProfileMyOtherFavoriteFragment();
        Bundle args = new Bundle();
        args.putInt("BaseFragment.BUNDLE_FRAGMENT_INDEX", index);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_topic_list, container, false);

        // The counters are reset on every view creation, so a recreated view starts again from
        // page 1 and does not keep earlier paging.
        currentPage = 0;
        totalPage = 1;
        // Saved state takes precedence over the arguments. When the fragment comes from
        // newInstance, the arguments are set, so the fallback bundle exists.
        Bundle finalBundle = savedInstanceState;
        if (finalBundle == null) {
            finalBundle = getArguments();
        }
        if (finalBundle.containsKey("user")) {
            this.user = finalBundle.getParcelable("user");
        }

        selectedPosition = -1;
        selectedItem = null;

        // 加入我的最愛...dialog
        topicMenuDialog = new MaterialDialog.Builder(mContext)
                .customView(R.layout.dialog_topic_menu, false)
                .build();
        // setup topic menu dialog
        View topicMenuDialogView = topicMenuDialog.getCustomView();
        mTopicMenuDialogTitle = (TextView) topicMenuDialogView.findViewById(R.id.dialog_topic_title);
        mTopicMenuDialogCancelBtn = (LinearLayout) topicMenuDialogView.findViewById(R.id.dialog_cancel_btn);
        mTopicMenuDialogBookmarkBtn = (LinearLayout) topicMenuDialogView.findViewById(R.id.dialog_bookmark_btn);
        mTopicMenuDialogBookmarkIconText = (IconTextView) topicMenuDialogView.findViewById(R.id.dialog_bookmark_btn_icon_text);

        LinearLayout topicMenuDialogHistoryBtn = (LinearLayout) topicMenuDialogView.findViewById(R.id.dialog_history_btn);
        ListView topicMenuDialogPageList = (ListView) topicMenuDialogView.findViewById(R.id.dialog_page_list);
        View borderBottom = topicMenuDialogView.findViewById(R.id.border_bottom);
        // The dialog layout also has a history button, a page list and a bottom border. They are
        // hidden so only the title, bookmark and cancel buttons show.
        topicMenuDialogHistoryBtn.setVisibility(View.GONE);
        topicMenuDialogPageList.setVisibility(View.GONE);
        borderBottom.setVisibility(View.GONE);
        // bookmark
        mTopicMenuDialogBookmarkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // bookmarkBtnOnClick() copies the selection into locals before the next two lines
                // clear it, so the request callbacks still update the right row.
                bookmarkBtnOnClick();
                selectedPosition = -1;
                selectedItem = null;
                topicMenuDialog.dismiss();
            }
        });
        // cancel
        mTopicMenuDialogCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedPosition = -1;
                selectedItem = null;
                topicMenuDialog.dismiss();
            }
        });

        // list view container
        mListViewContainer = (LinearLayout) v.findViewById(R.id.topic_list_container);
        // swipe refresh layout
        mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.topic_swipe_refresh_layout);
        // setup listview
        mListView = (ListView) v.findViewById(R.id.topic_listview);
        // footer view
        LayoutInflater listInflater = LayoutInflater.from(mContext);
        // Inflated without a parent, because addFooterView attaches it to the list.
        View footerView = listInflater.inflate(R.layout.view_list_footer, null);
        footerViewContainer = (LinearLayout) footerView.findViewById(R.id.list_footer_container);
        mFooterTextView = (TextView) footerView.findViewById(R.id.list_footer_text);
        mFooterProgressBar = (ProgressBar) footerView.findViewById(R.id.list_footer_loading);
        mFooterBtnView = (LinearLayout) footerView.findViewById(R.id.list_footer_btn);
        footerView.setEnabled(false);
        mListView.addFooterView(footerView);
        // setup list adapter
        mListAdapter = new OtherFavoriteAdapter(mContext);
        // set listview to use adapter
        mListView.setAdapter(mListAdapter);
        // listview scroll change listener
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // do nothing
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Loads the next page once the last row is visible. The firstVisibleItem != 0 test
                // keeps a list that fits on one screen, including the empty list at start, from
                // loading again on every scroll callback. For example, 20 rows plus the footer
                // give totalItemCount 21; with first row 12 and 9 rows visible, 12 + 9 >= 21, so
                // next() is called. Repeated calls while a page loads are blocked in next() and
                // goPage().
                if (firstVisibleItem != 0 && (firstVisibleItem + visibleItemCount >= totalItemCount)) {
                    next();
                }
            }
        });
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // listview item click listener
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The AdapterView returns a footer-wrapping adapter, whose item at the footer
                // position is null, so a tap on the footer does nothing.
                OtherFavorite item = (OtherFavorite) parent.getAdapter().getItem(position);
                if (item == null) return;
                String itemId = item.getId();
                String title = item.getTitle();
                // Each case builds a minimal model holding only the id and title. The id goes into
                // both the type's own id field and the forum id, and the model is passed as the
                // "item" extra to the matching activity. Any other type string does nothing.
                switch (item.getType()) {
                    case "welcomeoffer": {
                        WelcomeOffer wo = new WelcomeOffer();
                        wo.setCardId(itemId);
                        wo.setForumId(itemId);
                        wo.setTitle(title);
                        wo.setCardName(title);
                        Intent intent = new Intent(mContext, WelcomeOfferActivity.class);
                        intent.putExtra("item", wo);
                        startActivity(intent);
                        break;
                    }

                    case "privilege": {
                        Privilege privilege = new Privilege();
                        privilege.setNewsId(itemId);
                        privilege.setForumId(itemId);
                        privilege.setTitle(title);
                        Intent intent = new Intent(mContext, PrivilegeActivity.class);
                        intent.putExtra("item", privilege);
                        startActivity(intent);
                        break;
                    }

                    case "blog": {
                        Blog blog = new Blog();
                        blog.setArticleId(itemId);
                        blog.setForumId(itemId);
                        blog.setTitle(title);
                        Intent intent = new Intent(mContext, BlogActivity.class);
                        intent.putExtra("item", blog);
                        startActivity(intent);
                        break;
                    }
                }
            }
        });
        // listview item long click listener - show menu
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning false for the footer leaves that long press unhandled. Returning true
                // otherwise consumes it, so no click follows.
                OtherFavorite item = (OtherFavorite) parent.getAdapter().getItem(position);
                if (item == null) return false;
                // set picked topic
                selectedPosition = position;
                selectedItem = item;
                // update dialog
                updateTopicMenuDialog();
                // show topic menu dialog
                topicMenuDialog.show();
                return true;
            }
        });
        // setup swipe refresh layout
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
        // switch theme here
        switchTheme();
        // load more...
        isLoadingNextPage = false;
        // The first page loads here, since isLoadingNextPage is false and currentPage 0 differs
        // from totalPage 1.
        next();
        return v;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only a non-null user is saved, which matches the containsKey check when the view is
        // recreated.
        if (user != null) {
            outState.putParcelable("user", user);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Requires a logged-in user and a pending selection. Position and item are copied to finals
     * because the dialog handler clears the fields as soon as this returns, well before the
     * request answers. On success the item's flag flips and its row is redrawn; on error only the
     * message is shown and the flag stays as it was.
     */
    public void bookmarkBtnOnClick() {
        if (!HKC.isLoggedIn()) {
            // alert is not logging in
            HKC.toast("請先登入為會員", Toast.LENGTH_SHORT);
            return;
        }

        if (selectedItem == null || selectedPosition == -1) {
            // don't do anything
            return;
        }

        final int position = selectedPosition;
        final OtherFavorite item = selectedItem;
        // The request is built on the hosting context cast to Activity.
        UserRequest request = new UserRequest((Activity) mContext);
        if (!item.isHasCollect()) {
            // bookmark
            request.bookmark(item.getId(), item.getType(), new MyCallback() {
                @Override
                public void onSuccess(Object resp) {
                    item.setHasCollect(true);
                    // The item is the same object that was changed in place; setItem puts it back
                    // at the saved list position before the redraw.
                    mListAdapter.setItem(position, item);
                    mListAdapter.notifyDataSetChanged();

                    HKC.toast("您已成功收藏。", Toast.LENGTH_SHORT);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    HKC.toast(errorMsg, Toast.LENGTH_SHORT);
                }
            });
        } else {
            // un-bookmark
            request.unbookmark(item.getId(), item.getType(), new MyCallback() {
                @Override
                public void onSuccess(Object resp) {
                    item.setHasCollect(false);
                    mListAdapter.setItem(position, item);
                    mListAdapter.notifyDataSetChanged();

                    HKC.toast("您已移除收藏。", Toast.LENGTH_SHORT);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    HKC.toast(errorMsg, Toast.LENGTH_SHORT);
                }
            });
        }
    }

    /**
     * Needs selectedItem to be set, so it is called from the long click only after the selection
     * is stored. The label depends on whether the item is already collected, so the single button
     * offers either removal or addition.
     */
    public void updateTopicMenuDialog() {
        mTopicMenuDialogTitle.setText(selectedItem.getTitle());

        if (selectedItem.isHasCollect()) {
            mTopicMenuDialogBookmarkIconText.setText("\ue602 移除收藏");
        } else {
            mTopicMenuDialogBookmarkIconText.setText("\ue604 加入收藏");
        }
    }

    /**
     * Picks the selector, footer, background and divider colors for the current mode. The divider
     * height is set again after each new divider drawable.
     */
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
        // Invalidating makes the list rebuild its rows in the new colors, which would lose the
        // scroll offset; the lines below restore it.
        mListAdapter.notifyDataSetInvalidated();

        // keep the scroll position after notifyDataSetInvalidated()
        int idx = mListView.getFirstVisiblePosition();
        View vfirst = mListView.getChildAt(0);
        int pos = 0;
        if (vfirst != null) pos = vfirst.getTop();
        mListView.setSelectionFromTop(idx, pos);
    }

    /**
     * Resetting to page 0 of 1 makes next() reload page 1. The footer shows the spinner again
     * until prepareItemList() decides. A page still loading is replaced, and its answer dropped.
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

    /**
     * Guards against both a load still running and a request past the last page. currentPage is
     * incremented before the request, so it names the page being loaded. For example, with
     * currentPage 2 and totalPage 3 the call loads page 3; after that, equality stops further
     * calls.
     */
    public void next() {
        if (!isLoadingNextPage && currentPage != totalPage) {
            // load more post
            currentPage++;
            goPage(currentPage);
        }
    }

    protected void goPage(final int page) {
        // This flag stops the repeated onScroll calls from starting overlapping requests. It is
        // cleared only in prepareItemList(), onError() or refresh().
        if (!isLoadingNextPage) {
            isLoadingNextPage = true;

            UserRequest request = new UserRequest(getActivity());
            // The callback is also stored in pageCallback so refresh() can cancel it.
            request.favorites(page, pageCallback = new MyCallback() {
                @Override
                public void onSuccess(Object resp) {
                    // clear list when refreshing
                    if (mSwipeRefreshLayout.isRefreshing()) {
                        // During a swipe refresh the old rows stay on screen until the first page
                        // arrives; they are cleared here, just before the new rows are added.
                        mListAdapter.clear();
                    }
                    // disable swipe refresh
                    mSwipeRefreshLayout.setRefreshing(false);

                    HashMap<String, Object> respObj = (HashMap<String, Object>) resp;
                    // set current total page
                    totalPage = (Integer) respObj.get("total_page");

                    // update credit text
                    if (mContext!=null)((ProfileActivity) mContext).setCurrentUserCredits((String) respObj.get("credits"));

                    // pass result
                    ArrayList<OtherFavorite> itemList = (ArrayList<OtherFavorite>) respObj.get("itemList");
                    prepareItemList(itemList);

                    // isAdded() guards getResources(), which needs an attached fragment. Index 3
                    // of profile_tabs names this tab in the analytics event.
                    if(isAdded())
                        ga.send("會員專區 - " + getResources().getStringArray(R.array.profile_tabs)[3]);
                }

                // On failure the counters roll back: if page 3 fails, currentPage becomes 2, so
                // the next next() asks for page 3 again instead of skipping it.
                @Override
                public void onError(int errorCode, String errorMsg) {
                    // disable swipe refresh
                    mSwipeRefreshLayout.setRefreshing(false);
                    // reset load status
                    isLoadingNextPage = false;
                    // the failed page is asked for again by the next load
                    currentPage = page - 1;

                    HKC.toast(errorMsg, Toast.LENGTH_SHORT);
                }
            });
        }
    }

    /**
     * Appends a page, then sets the footer: after the last page it shows the end text, and
     * otherwise the spinner stays for the next load. An empty page, or a detached fragment with no
     * context, adds no rows but still updates the footer and frees the loader. For example,
     * currentPage 3 of totalPage 3 hides the spinner.
     */
    public void prepareItemList(ArrayList<OtherFavorite> itemList) {
        if (itemList.size() > 0 && mContext != null) {
            // add to list
            mListAdapter.addItemList(itemList);
            mListAdapter.notifyDataSetChanged();
        }

        // if is last page, show footer text instead of loading indicator
        if (currentPage >= totalPage) {
            mFooterProgressBar.setVisibility(View.GONE);
            mFooterTextView.setVisibility(View.VISIBLE);
        } else {
            mFooterProgressBar.setVisibility(View.VISIBLE);
            mFooterTextView.setVisibility(View.GONE);
        }

        // reset load status
        isLoadingNextPage = false;
    }

    @Override
    public void hearShake() {
        // Shaking restyles the list only when shake-to-switch is turned on.
        if (HKC.isShakeToSwitch()) {
            switchTheme();
        }
    }

    @Override
    public boolean isViewBeingDragged(MotionEvent event) {
        // Reports, through the delegate, whether mListView is being dragged for this touch event.
        return mAbsListViewDelegate.isViewBeingDragged(event, mListView);
    }
}
