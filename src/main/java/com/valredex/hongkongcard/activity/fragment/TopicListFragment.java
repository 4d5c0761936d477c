/*
 * Shows one forum category's topics as a paged list that loads more on scroll, refreshes on
 * pull-down, jumps to a chosen page from a dialog opened by the action bar title, and offers a
 * long-press menu per topic. next() advances currentPage while it differs from totalPage and calls
 * goPage, which asks ForumRequest.forums for that page; each answer sets totalPage, merges stored
 * read history from Realm into the topics in prepareTopicList, then appends them to the adapter.
 * The scroll, refresh, page-jump and create-topic paths all share isLoadingNextPage and
 * pageCallback, so only the newest page request is acted on. Topic and create-topic screens are
 * started for a result, and onActivityResult writes an updated topic back into the list or
 * switches to the category the new topic was posted in.
 */
package com.valredex.hongkongcard.activity.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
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
import com.valredex.hongkongcard.activity.CreateTopicActivity;
import com.valredex.hongkongcard.activity.MainActivity;
import com.valredex.hongkongcard.activity.TopicActivity;
import com.valredex.hongkongcard.adapter.TopicListAdapter;
import com.valredex.hongkongcard.adapter.TopicPageAdapter;
import com.valredex.hongkongcard.api.MyCallback;
import com.valredex.hongkongcard.api.request.ForumRequest;
import com.valredex.hongkongcard.core.HKC;
import com.valredex.hongkongcard.model.Category;
import com.valredex.hongkongcard.model.Topic;
import com.valredex.hongkongcard.model.TopicHistory;
import com.valredex.hongkongcard.utility.slidemenu.SlidingMenu;
import com.valredex.hongkongcard.view.IconTextView;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Relies on onAttach having set mContext before onCreateView runs, since both dialogs and the list
 * footer are built from it.
 */
public class TopicListFragment extends ThemeFragment {
    /**
     * Request code for opening a topic; a RESULT_OK answer may carry an updated Topic under
     * "topic" that replaces its row.
     */
    public static final int REQUEST_UPDATE_TOPIC_META = 1;
    /**
     * Request code for topic creation; a RESULT_OK answer carries "category_id" and "range_id",
     * which choose the category to show next.
     */
    public static final int REQUEST_CREATE_TOPIC = 2;

    /**
     * Host activity, set in onAttach and cleared in onDetach; prepareTopicList checks it for null
     * before opening Realm.
     */
    private Activity mContext;

    private LinearLayout mListViewContainer;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ListView mListView;
    private LinearLayout footerViewContainer;
    /**
     * The footer shows the spinner while more pages may follow, and this text once currentPage
     * reaches totalPage.
     */
    protected TextView mFooterTextView;
    protected ProgressBar mFooterProgressBar;
    protected LinearLayout mFooterBtnView;

    private TopicListAdapter mTopicListAdapter;
    /**
     * Topic the long-press menu acts on. It is set on each long press and cleared after every menu
     * action or cancel, so the menu handlers do nothing when it is null.
     */
    private Topic dialogSelectedTopic;

    private MaterialDialog topicMenuDialog;
    private LinearLayout mTopicMenuDialogCancelBtn;
    private TextView mTopicMenuDialogTitle;
    private LinearLayout mTopicMenuDialogHistoryBtn;
    private LinearLayout mTopicMenuDialogBookmarkBtn;
    private IconTextView mTopicMenuDialogBookmarkIconText;
    private ListView mTopicMenuDialogPageList;
    private TopicPageAdapter mTopicMenuPageAdapter;

    private Category category;
    /**
     * Set while a page request is in flight; goPage drops any call made while it is true. A
     * refresh or page jump clears it first, so its request replaces the one in flight.
     */
    private boolean isLoadingNextPage;
    /**
     * The callback of the last page request; goPage cancels it so a replaced request's answer is
     * dropped.
     */
    private MyCallback pageCallback;
    /**
     * Page count from the latest successful answer. Starting at 1 with currentPage at 0 makes the
     * first next() fetch page 1.
     */
    private int totalPage;
    /**
     * Last page requested, counted from 1; 0 means nothing has been requested yet. next() raises
     * it before the request is sent.
     */
    private int currentPage;

    private MaterialDialog categoryDialog;
    private LinearLayout categoryDialogCancelBtn;
    private LinearLayout categoryDialogRefreshBtn;
    private ListView categoryDialogPageList;
    private TopicPageAdapter categoryPageAdapter;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_topic_list, container, false);
        if (HKC.getCategory() == null) {
            return view;
        }
        currentPage = 0;
        totalPage = 1;

        // After recreation the category comes from the state saved by onSaveInstanceState;
        // otherwise it comes from the fragment arguments.
        Bundle bundle = savedInstanceState;
        if (savedInstanceState == null) {
            bundle = getArguments();
        }

        category = Category.make(bundle);

        // initActionBar reads category, so it has to run after the category is made.
        initActionBar();

        // topic menu dialog
        dialogSelectedTopic = null;
        // Built once and reused; updateTopicMenuDialog refills it before each show.
        topicMenuDialog = new MaterialDialog.Builder(mContext)
                .customView(R.layout.dialog_topic_menu, false)
                .build();

        View topicMenuDialogView = topicMenuDialog.getCustomView();
        mTopicMenuDialogTitle = (TextView) topicMenuDialogView.findViewById(R.id.dialog_topic_title);
        mTopicMenuDialogCancelBtn = (LinearLayout) topicMenuDialogView.findViewById(R.id.dialog_cancel_btn);
        mTopicMenuDialogHistoryBtn = (LinearLayout) topicMenuDialogView.findViewById(R.id.dialog_history_btn);
        mTopicMenuDialogBookmarkBtn = (LinearLayout) topicMenuDialogView.findViewById(R.id.dialog_bookmark_btn);
        mTopicMenuDialogBookmarkIconText = (IconTextView) topicMenuDialogView.findViewById(R.id.dialog_bookmark_btn_icon_text);

        mTopicMenuDialogPageList = (ListView) topicMenuDialogView.findViewById(R.id.dialog_page_list);
        mTopicMenuPageAdapter = new TopicPageAdapter();
        mTopicMenuPageAdapter.setLayoutId(R.layout.dialog_topic_page_list_row);
        mTopicMenuDialogPageList.setAdapter(mTopicMenuPageAdapter);
        // Rows are counted from 0 and pages from 1, so tapping the third row opens the topic at
        // selected_page 3.
        mTopicMenuDialogPageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (dialogSelectedTopic != null) {
                    Intent intent = new Intent(mContext, TopicActivity.class);
                    intent.putExtra("topic", dialogSelectedTopic);
                    intent.putExtra("selected_page", position + 1);
                    startActivityForResult(intent, REQUEST_UPDATE_TOPIC_META);
                    dialogSelectedTopic = null;
                    topicMenuDialog.dismiss();
                }
            }
        });
        // bookmarkBtnOnClick copies the topic into a local before this handler clears the field,
        // so the later network answer still updates the right topic.
        mTopicMenuDialogBookmarkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bookmarkBtnOnClick();
                dialogSelectedTopic = null;
                topicMenuDialog.dismiss();
            }
        });
        mTopicMenuDialogHistoryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeHistoryBtnOnClick();
                dialogSelectedTopic = null;
                topicMenuDialog.dismiss();
            }
        });
        mTopicMenuDialogCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogSelectedTopic = null;
                topicMenuDialog.dismiss();
            }
        });

        // category dialog
        categoryDialog = new MaterialDialog.Builder(mContext)
                .customView(R.layout.dialog_category_menu, false)
                .build();

        View dialogView = categoryDialog.getCustomView();
        categoryDialogCancelBtn = (LinearLayout) dialogView.findViewById(R.id.dialog_category_cancel_btn);
        categoryDialogRefreshBtn = (LinearLayout) dialogView.findViewById(R.id.dialog_category_refresh_btn);
        categoryDialogPageList = (ListView) dialogView.findViewById(R.id.dialog_category_page_list);

        categoryPageAdapter = new TopicPageAdapter();
        categoryPageAdapter.setLayoutId(R.layout.dialog_topic_page_list_row);
        categoryDialogPageList.setAdapter(categoryPageAdapter);
        // Jumps straight to the chosen page: the list is emptied, currentPage becomes position + 1
        // and the loading flag is cleared so goPage does not drop the call. Picking row 4 loads
        // page 5, and later scrolling goes on with page 6.
        categoryDialogPageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mSwipeRefreshLayout.setRefreshing(true);
                mTopicListAdapter.clear();
                mTopicListAdapter.notifyDataSetChanged();
                // Pages after the chosen one may follow, so the footer shows the spinner again.
                mFooterProgressBar.setVisibility(View.VISIBLE);
                mFooterTextView.setVisibility(View.GONE);
                currentPage = position + 1;
                isLoadingNextPage = false;
                goPage(currentPage);
                categoryDialog.dismiss();
            }
        });
        categoryDialogCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                categoryDialog.dismiss();
            }
        });
        // Empties the list at once, then reloads from page 1; because the swipe spinner is on, the
        // success handler clears the adapter again just before adding the new rows.
        categoryDialogRefreshBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSwipeRefreshLayout.setRefreshing(true);
                mTopicListAdapter.clear();
                mTopicListAdapter.notifyDataSetChanged();
                refresh();
                categoryDialog.dismiss();
            }
        });

        mListViewContainer = (LinearLayout) view.findViewById(R.id.topic_list_container);

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.topic_swipe_refresh_layout);

        mListView = (ListView) view.findViewById(R.id.topic_listview);

        // The footer becomes the list's last row; a click on it reaches the item listeners with a
        // null item, which they ignore.
        View footerView = LayoutInflater.from(mContext).inflate(R.layout.view_list_footer, null);
        footerViewContainer = (LinearLayout) footerView.findViewById(R.id.list_footer_container);
        mFooterTextView = (TextView) footerView.findViewById(R.id.list_footer_text);
        mFooterProgressBar = (ProgressBar) footerView.findViewById(R.id.list_footer_loading);
        mFooterBtnView = (LinearLayout) footerView.findViewById(R.id.list_footer_btn);
        footerView.setEnabled(false);
        // Added before setAdapter, which older Android versions require for footers.
        mListView.addFooterView(footerView);

        mTopicListAdapter = new TopicListAdapter();
        mListView.setAdapter(mTopicListAdapter);

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // load the next page once the end of the list is visible
                if (firstVisibleItem != 0 && (firstVisibleItem + visibleItemCount) >= totalItemCount) {
                    next();
                }
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads from the list's wrapping adapter, which returns null for the footer row.
                Topic topic = (Topic) parent.getAdapter().getItem(position);
                if (topic != null) {
                    Intent intent = new Intent(mContext, TopicActivity.class);
                    intent.putExtra("topic", topic);
                    startActivityForResult(intent, REQUEST_UPDATE_TOPIC_META);
                }
            }
        });

        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning false for the footer leaves the long press unconsumed, so no menu
                // opens.
                Topic topic = (Topic) parent.getAdapter().getItem(position);
                if (topic == null) {
                    return false;
                } else {
                    dialogSelectedTopic = topic;
                    updateTopicMenuDialog();
                    topicMenuDialog.show();
                    return true;
                }
            }
        });

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        // switchTheme touches the list, its container and the footer, so it must run after they
        // are looked up.
        switchTheme();

        // Clearing the flag lets next() move currentPage from 0 to 1 and fetch page 1.
        isLoadingNextPage = false;
        next();
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the category is saved, so a recreated fragment starts again from page 1.
        outState.putAll(category.toBundle());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mContext = null;
    }

    /**
     * Sets up MainActivity's action bar for this list. The exact class comparison skips any other
     * host, subclasses included. Called again whenever onActivityResult switches the category.
     */
    private void initActionBar() {
        Activity activity = getActivity();
        if (activity == null || activity.getClass() != MainActivity.class) {
            return;
        }

        // For the category whose name equals this fixed label, the description is shown as the
        // title instead of the name.
        if (category.getName().equals("全部")) {
            ((MainActivity)activity).setActionBarTitle(category.getDesc() + " ▼");
        } else {
            ((MainActivity)activity).setActionBarTitle(category.getName() + " ▼");
        }

        ((MainActivity)activity).changeRightIconFont(2);
        ((MainActivity)activity).setRightIconText("\uE759");
        ((MainActivity)activity).changeRightIcon2Font(1);
        ((MainActivity)activity).setRightIcon2Text("f");

        ((MainActivity)activity).setRightIconOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).showSecondaryMenu();
            }
        });

        ((MainActivity)activity).setRightIcon2OnClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Creating a topic needs a logged-in member; otherwise only a toast is shown.
                if (!HKC.isLoggedIn()) {
                    HKC.toast("請先登入為會員", Toast.LENGTH_SHORT);
                } else {
                    Intent intent = new Intent(getActivity(), CreateTopicActivity.class);
                    intent.putExtra("category", category.toBundle());
                    startActivityForResult(intent, REQUEST_CREATE_TOPIC);
                }
            }
        });

        ((MainActivity)activity).isShowRightIcon2(true);

        // The right icon and the secondary menu are shown only when MainActivity reports at least
        // one right-menu entry.
        if (((MainActivity)activity).getRightMenuCount() > 0) {
            ((MainActivity)activity).isShowRightIcon(true);
            ((MainActivity)activity).isShowRightMenu(true);
        } else {
            ((MainActivity)activity).isShowRightIcon(false);
            ((MainActivity)activity).isShowRightMenu(false);
        }

        ((MainActivity)activity).setSlidingTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        ((MainActivity)activity).setActionBarTitleOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refreshes the page dialog with the current totalPage and currentPage each time
                // it opens, so the page now shown is the one marked.
                categoryPageAdapter.setTotalPage(totalPage);
                categoryPageAdapter.setSelectedPage(currentPage);
                categoryPageAdapter.notifyDataSetChanged();
                categoryDialog.show();
            }
        });
    }

    /**
     * Needs dialogSelectedTopic to be non-null. It fills the title, lists the topic's pages with
     * its last read page marked, labels the bookmark button by the topic's collect state, and
     * hides the remove-history button when there is no read history.
     */
    private void updateTopicMenuDialog() {
        mTopicMenuDialogTitle.setText("主題 ：" + dialogSelectedTopic.getTitle());
        mTopicMenuPageAdapter.setTotalPage(dialogSelectedTopic.getTotalPage());
        mTopicMenuPageAdapter.setSelectedPage(dialogSelectedTopic.getLastReadPage());
        mTopicMenuPageAdapter.notifyDataSetChanged();

        if (dialogSelectedTopic.isHasCollect()) {
            mTopicMenuDialogBookmarkIconText.setText("\uE602 移除收藏");
        } else {
            mTopicMenuDialogBookmarkIconText.setText("\uE604 加入收藏");
        }
        // -1 is the value removeHistoryBtnOnClick writes, so a topic whose history was just
        // removed also hides this button.
        if (dialogSelectedTopic.getLastReadPage() <= -1) {
            mTopicMenuDialogHistoryBtn.setVisibility(View.GONE);
        } else {
            mTopicMenuDialogHistoryBtn.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void switchTheme() {
        if (HKC.isDarkMode()) {
            mListView.setSelector(R.drawable.topic_list_dark_selector);
            footerViewContainer.setBackgroundColor(HKC.getAppResources().getColor(R.color.dark_topic_list_default_color));
            mListViewContainer.setBackgroundResource(R.color.dark_topic_list_default_color);
            ColorDrawable divider = new ColorDrawable(HKC.getAppResources().getColor(R.color.dark_topic_list_divider_color));
            mListView.setDivider(divider);
            mListView.setDividerHeight(1);
        } else {
            mListView.setSelector(R.drawable.topic_list_light_selector);
            footerViewContainer.setBackgroundColor(HKC.getAppResources().getColor(R.color.light_topic_list_default_color));
            mListViewContainer.setBackgroundResource(R.color.light_topic_list_default_color);
            ColorDrawable divider = new ColorDrawable(HKC.getAppResources().getColor(R.color.light_topic_list_divider_color));
            mListView.setDivider(divider);
            mListView.setDividerHeight(1);
        }

        mTopicListAdapter.notifyDataSetInvalidated();
        // keep the current scroll position after redrawing
        int idx = mListView.getFirstVisiblePosition();
        View vfirst = mListView.getChildAt(0);
        int pos = 0;
        if(vfirst != null){
            pos = vfirst.getTop();
        }
        mListView.setSelectionFromTop(idx, pos );
    }

    /**
     * Deletes the stored read history of the selected topic and marks it unread in the list. A
     * Realm instance is opened and closed on each call, and nothing changes when no history is
     * stored.
     */
    public void removeHistoryBtnOnClick() {
        if (dialogSelectedTopic != null) {
            Realm realm = Realm.getInstance(mContext);
            RealmResults<TopicHistory> result = realm.where(TopicHistory.class).equalTo("forumId", dialogSelectedTopic.getForumId()).findAll();
            if (result.size() > 0) {
                realm.beginTransaction();
                // Only the first match is deleted; Realm accepts the write only inside a
                // transaction.
                result.remove(0);
                realm.commitTransaction();
                // update topic
                dialogSelectedTopic.setLastReadPage(-1);
                dialogSelectedTopic.setLastReadPostId(-1);
                dialogSelectedTopic.setLastReadTimestamp(-1L);
                mTopicListAdapter.updateItem(dialogSelectedTopic);
                mTopicListAdapter.notifyDataSetChanged();
            }
            realm.close();
        }
    }

    /**
     * Adds or removes the selected topic's bookmark on the server, chosen by its current collect
     * state. The flag and row change only after the server confirms; on error, the server's
     * message is toasted.
     */
    public void bookmarkBtnOnClick() {
        if (!HKC.isLoggedIn()) {
            HKC.toast("請先登入為會員", Toast.LENGTH_SHORT);
        } else if (dialogSelectedTopic != null) {
            final Topic topic = dialogSelectedTopic;
            ForumRequest request = new ForumRequest(mContext);
            if (!topic.isHasCollect()) {
                request.bookmark(topic.getForumId(), new MyCallback() {
                    @Override
                    public void onSuccess(final Object resp) {
                        topic.setHasCollect(true);
                        mTopicListAdapter.updateItem(topic);
                        mTopicListAdapter.notifyDataSetChanged();
                        HKC.toast("您已成功收藏。", Toast.LENGTH_SHORT);
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        HKC.toast(errorMsg, Toast.LENGTH_SHORT);
                    }
                });
            } else {
                request.unbookmark(topic.getForumId(), new MyCallback() {
                    @Override
                    public void onSuccess(final Object resp) {
                        topic.setHasCollect(false);
                        mTopicListAdapter.updateItem(topic);
                        mTopicListAdapter.notifyDataSetChanged();
                        HKC.toast("您已移除收藏。", Toast.LENGTH_SHORT);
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
     * Resets to page 0 of 1 so next() requests page 1, and puts the spinner back in the footer.
     * A request still in flight is replaced, and its answer dropped.
     */
    private void refresh() {
        currentPage = 0;
        totalPage = 1;
        isLoadingNextPage = false;
        mFooterProgressBar.setVisibility(View.VISIBLE);
        mFooterTextView.setVisibility(View.GONE);
        next();
    }

    /**
     * Copies stored read history into a new page of topics, then appends them. The keys are forum
     * ids, and one query ORs a forumId match for each, so keys A, B and C become forumId A or B or
     * C.
     */
    private void prepareTopicList(LinkedHashMap<String, Topic> topicList) {
        String[] topicListString = topicList.keySet().toArray(new String[topicList.size()]);

        // Skipped when the page is empty or the fragment has been detached; the footer and loading
        // flag below still update.
        if (topicListString.length > 0 && mContext != null) {
            Realm realm = Realm.getInstance(mContext);
            RealmQuery<TopicHistory> query = realm.where(TopicHistory.class);
            query.equalTo("forumId", topicListString[0]);
            for (int i = 1; i < topicListString.length; i++) {
                query.or().equalTo("forumId", topicListString[i]);
            }
            RealmResults<TopicHistory> result = query.findAll();
            for (int i = 0; i < result.size(); i++) {
                TopicHistory item = result.get(i);
                // Each history row matched one of the keys, so its topic is found in the map.
                Topic topic = topicList.get(item.getForumId());
                topic.setLastReadPage(item.getLastReadPage());
                topic.setLastReadPostId(item.getLastReadPostId());
                topic.setLastReadTimestamp(item.getLastReadTimestamp());
            }
            realm.close();

            // Appended only after the merge, so new rows show their last-read data when first
            // drawn.
            mTopicListAdapter.addItemList(topicList);
            mTopicListAdapter.notifyDataSetChanged();
        }

        // At the last page the spinner gives way to the end text, and next() stops too, because
        // currentPage then equals totalPage.
        if (currentPage >= totalPage) {
            mFooterProgressBar.setVisibility(View.GONE);
            mFooterTextView.setVisibility(View.VISIBLE);
        }
        // Cleared here and in onError only, so scroll-driven loads resume once an answer arrives.
        isLoadingNextPage = false;
    }

    /**
     * Requests the following page unless a load is running or the last page is reached. With
     * currentPage 2 and totalPage 5 it fetches page 3; at 5 of 5 it does nothing.
     */
    public void next() {
        if (!isLoadingNextPage && currentPage != totalPage) {
            currentPage++;
            goPage(currentPage);
        }
    }

    /**
     * Sends one page request for the category and range, newest update first, unless another
     * request is marked as running.
     */
    private void goPage(final int page) {
        if (!isLoadingNextPage) {
            isLoadingNextPage = true;
            if (pageCallback != null) {
                pageCallback.cancel();
            }
            ForumRequest request = new ForumRequest(mContext);
            // Stored as it is sent, so the next goPage call can cancel it.
            request.forums(category.getCatId(), category.getRangeId(), page, "updated_at-desc", pageCallback = new MyCallback() {
                @Override
                public void onSuccess(Object resp) {
                    // During a pull-to-refresh the old rows stay visible until this answer arrives
                    // and clears them.
                    if (mSwipeRefreshLayout.isRefreshing()) {
                        mTopicListAdapter.clear();
                    }
                    mSwipeRefreshLayout.setRefreshing(false);
                    HashMap<String, Object> respObj = (HashMap) resp;
                    // The answer is expected to hold "total_page" as an Integer and "topic_list"
                    // as a LinkedHashMap of topics; totalPage follows each answer, so it can grow
                    // or shrink.
                    totalPage = (Integer) respObj.get("total_page");
                    LinkedHashMap<String, Topic> topicList = (LinkedHashMap) respObj.get("topic_list");

                    prepareTopicList(topicList);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    mSwipeRefreshLayout.setRefreshing(false);
                    // Freeing the flag lets the next scroll or refresh send another request.
                    isLoadingNextPage = false;
                    HKC.toast(errorMsg, Toast.LENGTH_SHORT);
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_UPDATE_TOPIC_META) {
            // topic is modified
            if (resultCode == Activity.RESULT_OK && data.hasExtra("topic")) {
                Topic topic = data.getParcelableExtra("topic");
                if (topic != null) {
                    // The returned topic goes to the adapter's updateItem so its row shows the
                    // changes made in the topic screen.
                    mTopicListAdapter.updateItem(topic);
                    mTopicListAdapter.notifyDataSetChanged();
                }
            }
        } else if(requestCode == REQUEST_CREATE_TOPIC) {
            // Switches the list to where the new topic was posted: the range inside the parent
            // category, one level deeper if needed, or the parent itself when it has no ranges.
            // Each switch relabels the action bar and reloads from page 1.
            if (resultCode == Activity.RESULT_OK && data.hasExtra("category_id") && data.hasExtra("range_id")) {
                String categoryId = data.getStringExtra("category_id");
                String rangeId = data.getStringExtra("range_id");
                LinkedHashMap<String, Category> categoryList = HKC.getCategory();
                // An unknown category id leaves the list unchanged.
                if (categoryList == null || !categoryList.containsKey(categoryId)) {
                    return;
                }

                Category parentCategory = categoryList.get(categoryId);
                if (parentCategory.getRange().size() > 0) {
                    LinkedHashMap<String, Category> rangeList = parentCategory.getRange();
                    if (rangeList.containsKey(rangeId)) {
                        this.category = rangeList.get(rangeId);
                        initActionBar();
                        mSwipeRefreshLayout.setRefreshing(true);
                        refresh();
                    } else {
                        // find in sub range
                        for (Map.Entry<String, Category> subEntry : rangeList.entrySet()) {
                            Category subCat = subEntry.getValue();
                            if (subCat.getRange().size() > 0 && subCat.getRange().containsKey(rangeId)) {
                                this.category = subCat.getRange().get(rangeId);
                                initActionBar();
                                mSwipeRefreshLayout.setRefreshing(true);
                                refresh();
                            }
                        }
                    }
                } else {
                    // A category without ranges is shown as it is.
                    this.category = parentCategory;
                    initActionBar();
                    mSwipeRefreshLayout.setRefreshing(true);
                    refresh();
                }
            }
        }
    }


}
