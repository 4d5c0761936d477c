/*
 * Shows the user's reading history of forum topics in three tabs: the last day, the six days
 * before that, and the thirty days before those. A tab click queries local Realm TopicHistory
 * records into forumIds, newest read first, and sets totalPage; goPage then asks the server for
 * ten topics at a time, and prepareTopicList copies each record's last-read fields onto the
 * returned topics before appending them to the list. The fields currentPage, totalPage, forumIds
 * and isLoadingNextPage are shared by the tab queries, the paging methods and both dialogs.
 * Swiping a row, the topic menu dialog and the action bar icon all delete history records and then
 * update the list.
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.valredex.hongkongcard.R;
import com.valredex.hongkongcard.activity.MainActivity;
import com.valredex.hongkongcard.activity.TopicActivity;
import com.valredex.hongkongcard.adapter.TopicListAdapter;
import com.valredex.hongkongcard.adapter.TopicPageAdapter;
import com.valredex.hongkongcard.api.MyCallback;
import com.valredex.hongkongcard.api.request.ForumRequest;
import com.valredex.hongkongcard.core.HKC;
import com.valredex.hongkongcard.model.Topic;
import com.valredex.hongkongcard.model.TopicHistory;
import com.valredex.hongkongcard.utility.slidemenu.SlidingMenu;
import com.valredex.hongkongcard.view.IconTextView;
import com.valredex.hongkongcard.view.swipedismiss.SwipeDismissListViewTouchListener;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Every load goes through refresh, next or goPage, and each resets or moves the paging fields in a
 * set order, so a new entry point should call one of them rather than changing those fields
 * directly.
 */
public class TopicListHistoryFragment extends ThemeFragment{

  /**
   * Passed to startActivityForResult by both topic-opening paths; onActivityResult accepts a
   * result only when it carries this code.
   */
  private final static int REQUEST_UPDATE_TOPIC_META = 1;

  /**
   * Set in onAttach and cleared in onDetach; prepareTopicList checks it for null because a server
   * answer can arrive after the fragment has been detached.
   */
  private Activity mContext;

  private RelativeLayout tabBtn1;
  private RelativeLayout tabBtn2;
  private RelativeLayout tabBtn3;

  /**
   * The bottom line that is visible marks the selected tab. refresh reads these visibilities to
   * choose which query to run, so no separate tab index exists.
   */
  private View tabBtnBorder1;
  private View tabBtnBorder2;
  private View tabBtnBorder3;

  private LinearLayout mListViewContainer;

  private LinearLayout footerViewContainer;

  protected ProgressBar mFooterProgressBar;
  protected TextView mFooterTextView;
  protected LinearLayout mFooterBtnView;

  private SwipeRefreshLayout mSwipeRefreshLayout;

  private ListView mListView;

  private SwipeDismissListViewTouchListener touchListener;

  private TopicListAdapter mTopicListAdapter;

  private LinearLayout mTopicMenuDialogCancelBtn;
  private LinearLayout mTopicMenuDialogHistoryBtn;
  private LinearLayout mTopicMenuDialogBookmarkBtn;
  private ListView mTopicMenuDialogPageList;

  private TextView mTopicMenuDialogTitle;
  private IconTextView mTopicMenuDialogBookmarkIconText;

  private TopicPageAdapter mTopicMenuPageAdapter;

  private MaterialDialog topicMenuDialog;

  private LinearLayout categoryDialogCancelBtn;
  private LinearLayout categoryDialogRefreshBtn;
  private ListView categoryDialogPageList;

  private TopicPageAdapter categoryPageAdapter;

  private MaterialDialog categoryDialog;

  /**
   * currentPage is the 1-based page last requested, and 0 before the first request; totalPage is
   * the page count of the current tab and feeds the page-jump dialog.
   */
  private int currentPage;
  private int totalPage;

  /**
   * Set by a long press on a row and cleared by every button of the topic menu, so each menu
   * action applies to the row that opened the menu.
   */
  private Topic dialogSelectedTopic;

  /**
   * Forum ids of the selected tab, ordered newest read first; goPage takes limit-sized slices of
   * this array.
   */
  private String[] forumIds;
  /**
   * True while a page request is in flight; next() does nothing while it is set, so scrolling
   * cannot start a second request.
   */
  private boolean isLoadingNextPage;
  /**
   * The callback of the last page request; goPage cancels it so the answer of a replaced request
   * is dropped.
   */
  private MyCallback pageCallback;
  /**
   * Page size, used both to slice forumIds and to compute totalPage.
   */
  private final static int limit = 10;

  /**
   * Builds both dialogs, the tabs and the list, then selects the first tab, which starts the first
   * load. The order matters: switchTheme and the tab click both use the list, footer and adapter,
   * so they run last.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View view = inflater.inflate(R.layout.fragment_topic_list_history, container, false);

    // With no category, the inflated layout is returned with nothing wired up and none of the
    // fields below assigned.
    if(HKC.getCategory() == null)
      return view;

    currentPage = 0;
    totalPage = 1;

    initActionBar();

    dialogSelectedTopic = null;
    topicMenuDialog = new MaterialDialog.Builder(mContext)
        .customView(R.layout.dialog_topic_menu, false)
        .build();

    View dialogView = topicMenuDialog.getCustomView();
    mTopicMenuDialogTitle = (TextView) dialogView.findViewById(R.id.dialog_topic_title);
    mTopicMenuDialogCancelBtn = (LinearLayout) dialogView.findViewById(R.id.dialog_cancel_btn);
    mTopicMenuDialogHistoryBtn =  (LinearLayout) dialogView.findViewById(R.id.dialog_history_btn);
    mTopicMenuDialogBookmarkBtn = (LinearLayout) dialogView.findViewById(R.id.dialog_bookmark_btn);
    mTopicMenuDialogBookmarkIconText = (IconTextView) dialogView.findViewById(R.id.dialog_bookmark_btn_icon_text);

    mTopicMenuDialogPageList = (ListView) dialogView.findViewById(R.id.dialog_page_list);
    mTopicMenuPageAdapter = new TopicPageAdapter();
    mTopicMenuPageAdapter.setLayoutId(R.layout.dialog_topic_page_list_row);
    mTopicMenuDialogPageList.setAdapter(mTopicMenuPageAdapter);

    mTopicMenuDialogPageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      /**
       * Callback method to be invoked when an item in this AdapterView has
       * been clicked.
       * <p/>
       * Implementers can call getItemAtPosition(position) if they need
       * to access the data associated with the selected item.
       *
       * @param parent   The AdapterView where the click happened.
       * @param view     The view within the AdapterView that was clicked (this
       *                 will be a view provided by the adapter)
       * @param position The position of the view in the adapter.
       * @param id       The row id of the item that was clicked.
       */
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows of the page list are 0-based, so the third row opens page 3 of the topic that was
        // long-pressed.
        if(dialogSelectedTopic != null){
          Intent intent = new Intent(mContext, TopicActivity.class);
          intent.putExtra("topic", dialogSelectedTopic);
          intent.putExtra("selected_page", position + 1);
          startActivityForResult(intent, REQUEST_UPDATE_TOPIC_META);
          dialogSelectedTopic = null;
          topicMenuDialog.dismiss();
        }
      }
    });

    // bookmarkBtnOnClick reads dialogSelectedTopic, so the selection is cleared only after the
    // call has returned.
    mTopicMenuDialogBookmarkBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        bookmarkBtnOnClick();
        dialogSelectedTopic = null;
        topicMenuDialog.dismiss();
      }
    });

    mTopicMenuDialogHistoryBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // removeHistoryBtnOnClick needs dialogSelectedTopic, so it must run before the field is
        // cleared.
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

    // Empty until a tab query runs, so goPage finds nothing to request before then.
    forumIds = new String[0];
    tabBtn1 = (RelativeLayout) view.findViewById(R.id.tab1_btn);
    tabBtn2 = (RelativeLayout) view.findViewById(R.id.tab2_btn);
    tabBtn3 = (RelativeLayout) view.findViewById(R.id.tab3_btn);

    tabBtnBorder1 = view.findViewById(R.id.tab1_bottom_line);
    tabBtnBorder2 = view.findViewById(R.id.tab2_bottom_line);
    tabBtnBorder3 = view.findViewById(R.id.tab3_bottom_line);

    // Hides all three lines, then shows this tab's line, so exactly one is visible when refresh
    // chooses the query.
    tabBtn1.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        clearTabSelect();
        tabBtnBorder1.setVisibility(View.VISIBLE);

        refresh();
      }
    });

    tabBtn2.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        clearTabSelect();
        tabBtnBorder2.setVisibility(View.VISIBLE);

        refresh();
      }
    });

    tabBtn3.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        clearTabSelect();
        tabBtnBorder3.setVisibility(View.VISIBLE);

        refresh();
      }
    });

    mListViewContainer = (LinearLayout) view.findViewById(R.id.topic_list_container);
    mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.topic_swipe_refresh_layout);
    mListView = (ListView) view.findViewById(R.id.topic_listview);

    touchListener =
        new SwipeDismissListViewTouchListener(
            mListView,
            new SwipeDismissListViewTouchListener.DismissCallbacks() {
              @Override
              public boolean canDismiss(int position) {
                // The footer sits at position getCount(), so with 10 topics the footer at position
                // 10 cannot be swiped away.
                return position < mTopicListAdapter.getCount();
              }

              @Override
              public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                // Positions arrive in descending order, so removing the highest first leaves the
                // lower positions still pointing at the same items.
                for (int position : reverseSortedPositions) {
                  Topic topic = (Topic) mTopicListAdapter.getItem(position);

                  // Deletes the stored record before the row goes, so the topic does not come back
                  // on the next refresh.
                  deleteHistory(topic.getForumId());

                  mTopicListAdapter.removeItem(position);
                }
                mTopicListAdapter.notifyDataSetChanged();
              }
            });

    mListView.setOnTouchListener(touchListener);
    // ListView keeps a single scroll listener, so the one set further down passes scroll state
    // changes on to this one, which pauses swipes while the list scrolls.
    final AbsListView.OnScrollListener swipeScrollListener = touchListener.makeScrollListener();

    View footerView = LayoutInflater.from(mContext).inflate(R.layout.view_list_footer, null);

    this.footerViewContainer = (LinearLayout) footerView.findViewById(R.id.list_footer_container);
    this.mFooterTextView = (TextView) footerView.findViewById(R.id.list_footer_text);
    this.mFooterProgressBar = (ProgressBar) footerView.findViewById(R.id.list_footer_loading);
    this.mFooterBtnView = (LinearLayout) footerView.findViewById(R.id.list_footer_btn);

    footerView.setEnabled(false);

    // The footer shows a spinner while pages load and a text once the last page has been reached.
    mListView.addFooterView(footerView);

    mTopicListAdapter = new TopicListAdapter();

    mListView.setAdapter(mTopicListAdapter);

    mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {
        swipeScrollListener.onScrollStateChanged(view, scrollState);
      }

      @Override
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Loads the next page only after the list has scrolled away from the top and the last row,
        // which counts the footer, is on screen. For example, first=5, visible=6, total=11 gives
        // 11 >= 11, so next() runs.
        if (firstVisibleItem != 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
          next();
        }
      }
    });

    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
        // The footer row was added without data, so it yields null here and is ignored.
        Topic topic = (Topic)adapterView.getAdapter().getItem(i);
        if(topic != null){
          Intent intent = new Intent(mContext, TopicActivity.class);
          intent.putExtra("topic", topic);
          startActivityForResult(intent, REQUEST_UPDATE_TOPIC_META);
        }
      }
    });

    mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      @Override
      public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long id) {
        Topic topic = (Topic)adapterView.getAdapter().getItem(i);
        if(topic == null)
          return false;
        dialogSelectedTopic = topic;

        updateTopicMenuDialog();
        topicMenuDialog.show();
        return true;
      }
    });

    // Pull-to-refresh reruns the selected tab's query from page 1.
    mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        refresh();
      }
    });

    // Page-jump dialog opened by tapping the action bar title; each row loads one page of the
    // current tab in place of the list.
    categoryDialog = new MaterialDialog.Builder(mContext)
        .customView(R.layout.dialog_category_menu, false)
        .build();
    View categoryDialogView = categoryDialog.getCustomView();
    categoryDialogCancelBtn = (LinearLayout) categoryDialogView.findViewById(R.id.dialog_category_cancel_btn);
    categoryDialogRefreshBtn = (LinearLayout) categoryDialogView.findViewById(R.id.dialog_category_refresh_btn);
    categoryDialogPageList = (ListView) categoryDialogView.findViewById(R.id.dialog_category_page_list);

    categoryPageAdapter = new TopicPageAdapter();
    categoryPageAdapter.setLayoutId(R.layout.dialog_topic_page_list_row);
    categoryDialogPageList.setAdapter(categoryPageAdapter);

    categoryDialogPageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      /**
       * Callback method to be invoked when an item in this AdapterView has
       * been clicked.
       * <p/>
       * Implementers can call getItemAtPosition(position) if they need
       * to access the data associated with the selected item.
       *
       * @param parent   The AdapterView where the click happened.
       * @param view     The view within the AdapterView that was clicked (this
       *                 will be a view provided by the adapter)
       * @param position The position of the view in the adapter.
       * @param id       The row id of the item that was clicked.
       */
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Setting refreshing first makes the answer in goPage clear the list before adding the
        // chosen page, so only that page is shown.
        mSwipeRefreshLayout.setRefreshing(true);
        mTopicListAdapter.clear();
        mTopicListAdapter.notifyDataSetChanged();

        // A tap on the second row sets currentPage to 2 and requests ids 10 to 19 of forumIds.
        currentPage = position+1;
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

    categoryDialogRefreshBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mSwipeRefreshLayout.setRefreshing(true);
        mTopicListAdapter.clear();
        mTopicListAdapter.notifyDataSetChanged();

        // refresh keeps the selected tab and starts again from page 1.
        refresh();
        categoryDialog.dismiss();
      }
    });

    // Needs mListView, footerViewContainer, mListViewContainer and the adapter, which are all
    // assigned above.
    switchTheme();

    isLoadingNextPage = false;
    // Selects the first tab, which runs today() and loads page 1.
    tabBtn1.performClick();

    return view;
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
   * Collects the forum ids read in the last 24 hours, newest first; there is no upper bound, so
   * every later timestamp is included.
   */
  private void today(){
    Realm realm = null;
    try {

      Calendar calendar = Calendar.getInstance();

      // DAY_OF_YEAR arithmetic rolls into the previous year when needed, so January 1 gives a
      // point on December 31.
      calendar.add(Calendar.DAY_OF_YEAR, -1);
      long lastReadTimestamp = calendar.getTimeInMillis();

      realm = Realm.getInstance(mContext);
      RealmResults<TopicHistory> result = realm.where(TopicHistory.class)
          .greaterThanOrEqualTo("lastReadTimestamp", lastReadTimestamp)
          .findAllSorted("lastReadTimestamp", false);

      // Replaces the whole array, so ids from the previous tab never mix into this one.
      forumIds = new String[result.size()];
      for (int i = 0; i < result.size(); i++) {
        TopicHistory history = result.get(i);

        forumIds[i] = history.getForumId();
      }

      // 23 records give ceil(2.3) = 3 pages; no records give 0.
      totalPage = (int) Math.ceil((double) result.size() / (double) limit);
    } finally {
      if (realm != null)
        realm.close();
    }
  }

  /**
   * Collects ids read between 7 days and 1 day before now, newest first.
   */
  private void week(){
    Realm realm = null;
    try {

      Calendar calendar = Calendar.getInstance();

      calendar.add(Calendar.DAY_OF_YEAR, -1);
      long startLastReadTimestamp = calendar.getTimeInMillis();

      // The calendar already stands at minus one day, so minus six more reaches seven days back.
      calendar.add(Calendar.DAY_OF_YEAR, -6);
      long lastReadTimestamp = calendar.getTimeInMillis();

      realm = Realm.getInstance(mContext);
      RealmResults<TopicHistory> result = realm.where(TopicHistory.class)
          .between("lastReadTimestamp", lastReadTimestamp, startLastReadTimestamp)
          .findAllSorted("lastReadTimestamp", false);

      forumIds = new String[result.size()];
      for (int i = 0; i < result.size(); i++) {
        TopicHistory history = result.get(i);

        forumIds[i] = history.getForumId();
      }

      totalPage = (int) Math.ceil((double) result.size() / (double) limit);
    } finally {
      if (realm != null)
        realm.close();
    }
  }

  /**
   * Collects ids read between 37 days and 7 days before now, newest first.
   */
  private void month(){
    Realm realm = null;
    try {
      Calendar calendar = Calendar.getInstance();

      calendar.add(Calendar.DAY_OF_YEAR, -7);
      long startLastReadTimestamp = calendar.getTimeInMillis();

      // The second shift adds to the first, so the lower bound is 7 + 30 = 37 days back.
      calendar.add(Calendar.DAY_OF_YEAR, -30);
      long lastReadTimestamp = calendar.getTimeInMillis();

      realm = Realm.getInstance(mContext);
      RealmResults<TopicHistory> result = realm.where(TopicHistory.class)
          .between("lastReadTimestamp", lastReadTimestamp, startLastReadTimestamp)
          .findAllSorted("lastReadTimestamp", false);

      forumIds = new String[result.size()];
      for (int i = 0; i < result.size(); i++) {
        TopicHistory history = result.get(i);

        forumIds[i] = history.getForumId();
      }

      totalPage = (int) Math.ceil((double) result.size() / (double) limit);
    } finally {
      if (realm != null)
        realm.close();
    }
  }

  /**
   * Removes the first stored record for the forum id, or nothing when none exists; Realm allows
   * writes only inside a transaction.
   */
  private void deleteHistory(String forumId){
    Realm realm = null;
    try {
      realm = Realm.getInstance(mContext);
      RealmResults<TopicHistory> result = realm.where(TopicHistory.class)
          .equalTo("forumId", forumId)
          .findAll();

      // Returning inside the try still runs finally, so the Realm instance is closed on this path
      // too.
      if(result.size() <= 0)
        return;

      realm.beginTransaction();
      result.remove(0);
      realm.commitTransaction();
    } finally {
      if (realm != null)
        realm.close();
    }
  }

  /**
   * Clears the list and paging state and reloads the selected tab from page 1.
   */
  private void refresh(){

    // Besides the spinner, this flag tells the page answer in goPage to clear the list before
    // adding.
    mSwipeRefreshLayout.setRefreshing(true);
    currentPage = 0;
    totalPage = 1;
    // A page still loading is replaced: goPage drops its answer.
    isLoadingNextPage = false;

    mTopicListAdapter.clear();
    mTopicListAdapter.notifyDataSetChanged();

    mFooterProgressBar.setVisibility(View.VISIBLE);
    mFooterTextView.setVisibility(View.GONE);

    // Exactly one line is visible after a tab click; if none were, forumIds would keep its
    // previous contents.
    if(tabBtnBorder1.getVisibility() == View.VISIBLE)
      today();
    else if(tabBtnBorder2.getVisibility() == View.VISIBLE)
      week();
    else if(tabBtnBorder3.getVisibility() == View.VISIBLE)
      month();

    // currentPage is 0 here, so next() asks for page 1.
    next();
  }

  /**
   * Sets up the action bar only when the host class is exactly MainActivity, since the comparison
   * is on the class and not on instanceof. The title opens the page-jump dialog and the right icon
   * asks before deleting all history.
   */
  protected void initActionBar(){
    final Activity activity = getActivity();

    if(activity.getClass() == MainActivity.class){
      ((MainActivity)activity).setActionBarTitle("討論瀏覽記錄");
      ((MainActivity)activity).changeRightIconFont(1);
      ((MainActivity)activity).setRightIconText("\ue616");
      ((MainActivity)activity).changeRightIcon2Font(1);
      ((MainActivity)activity).setRightIcon2Text("f");
      ((MainActivity)activity).setRightIconOnClick(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Only the positive button does anything; it runs deleteAll.
          new MaterialDialog.Builder(mContext)
            .content("確定刪除所有瀏覽記錄？")
            .positiveText("確定")
            .negativeText("取消")
            .callback(new MaterialDialog.ButtonCallback() {
              @Override
              public void onPositive(MaterialDialog dialog) {
                super.onPositive(dialog);
                deleteAll();
              }
            })
            .show();
        }
      });

      ((MainActivity)activity).isShowRightIcon2(false);
      ((MainActivity)activity).isShowRightIcon(true);
      ((MainActivity)activity).isShowRightMenu(false);
      ((MainActivity)activity).setSlidingTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);

      ((MainActivity)activity).setActionBarTitleOnClick(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Fills the page-jump dialog with the current tab's page count and marks the page last
          // requested.
          categoryPageAdapter.setTotalPage(totalPage);
          categoryPageAdapter.setSelectedPage(currentPage);
          categoryPageAdapter.notifyDataSetChanged();
          categoryDialog.show();
        }
      });
    }
  }

  /**
   * Deletes every TopicHistory record in one transaction, then empties the list and reloads the
   * now-empty tab.
   */
  public void deleteAll(){
    Realm realm = null;
    try {
      realm = Realm.getInstance(mContext);
      RealmResults<TopicHistory> result = realm.where(TopicHistory.class)
          .findAll();

      // With no records, it returns before touching the list, so the list and the footer stay as
      // they are.
      if(result.size() <= 0)
        return;

      realm.beginTransaction();
      result.clear();
      realm.commitTransaction();
    } finally {
      if (realm != null)
        realm.close();
    }

    mTopicListAdapter.clear();
    mTopicListAdapter.notifyDataSetChanged();

    refresh();
  }

  /**
   * INVISIBLE rather than GONE keeps each tab's layout space, so the tab row does not shift when
   * the selection changes.
   */
  public void clearTabSelect(){
    tabBtnBorder1.setVisibility(View.INVISIBLE);
    tabBtnBorder2.setVisibility(View.INVISIBLE);
    tabBtnBorder3.setVisibility(View.INVISIBLE);

  }

  /**
   * Deletes the first stored record for the selected topic, resets its last-read fields and takes
   * its row off the list. It does nothing when no topic is selected or no record exists.
   */
  public void removeHistoryBtnOnClick(){
    if(dialogSelectedTopic != null){
      // The instance is taken before the try, so finally can close it without a null check.
      Realm realm = Realm.getInstance(mContext);
      try {
        RealmResults<TopicHistory> result = realm.where(TopicHistory.class)
            .equalTo("forumId", dialogSelectedTopic.getForumId())
            .findAll();

        if(result.size() > 0){
          realm.beginTransaction();
          result.remove(0);
          realm.commitTransaction();

          // -1 marks the topic as never read; updateTopicMenuDialog hides the history button on
          // the same check.
          dialogSelectedTopic.setLastReadPage(-1);
          dialogSelectedTopic.setLastReadPostId(-1);
          dialogSelectedTopic.setLastReadTimestamp(-1L);
          mTopicListAdapter.updateItem(dialogSelectedTopic);
          // Rows are removed by forum id here, whereas the swipe path removes them by position.
          mTopicListAdapter.removeItem(dialogSelectedTopic.getForumId());
          mTopicListAdapter.notifyDataSetChanged();
        }
      } finally {
        realm.close();
      }
    }
  }

  /**
   * Toggles the bookmark of the selected topic on the server: it bookmarks when isHasCollect is
   * false and removes the bookmark otherwise. Guests get a toast and no request.
   */
  public void bookmarkBtnOnClick(){
    if(!HKC.isLoggedIn()){
      HKC.toast("請先登入為會員", Toast.LENGTH_SHORT);
      return;
    }
    if(dialogSelectedTopic != null){
      // Captured because the menu clears dialogSelectedTopic as soon as this method returns, long
      // before the callback runs.
      final Topic topic = dialogSelectedTopic;
      ForumRequest forumRequest = new ForumRequest(mContext);

      if(!topic.isHasCollect()){
        forumRequest.bookmark(topic.getForumId(), new MyCallback() {
          @Override
          public void onSuccess(Object resp) {
            // The local flag changes only after the server confirms, so a failed request leaves
            // the row's bookmark state as it was.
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
      } else{
        forumRequest.unbookmark(topic.getForumId(), new MyCallback() {
          @Override
          public void onSuccess(Object resp) {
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
   * Applies the dark or light selector, background and divider colours, then redraws the rows and
   * keeps the scroll position.
   */
  @Override
  public void switchTheme() {
    if(HKC.isDarkMode()){
      mListView.setSelector(R.drawable.topic_list_dark_selector);
      footerViewContainer.setBackgroundColor(HKC.getAppResources().getColor(R.color.dark_topic_list_default_color));

      mListViewContainer.setBackgroundResource(R.color.dark_topic_list_default_color);

      final ColorDrawable dividerColor = new ColorDrawable(HKC.getAppResources().getColor(R.color.dark_topic_list_divider_color));

      mListView.setDivider(dividerColor);
      mListView.setDividerHeight(1);
    } else{
      mListView.setSelector(R.drawable.topic_list_light_selector);
      footerViewContainer.setBackgroundColor(HKC.getAppResources().getColor(R.color.light_topic_list_default_color));


      mListViewContainer.setBackgroundResource(R.color.light_topic_list_default_color);

      final ColorDrawable dividerColor = new ColorDrawable(HKC.getAppResources().getColor(R.color.light_topic_list_divider_color));

      mListView.setDivider(dividerColor);
      mListView.setDividerHeight(1);
    }

    // Invalidating the adapter makes the rows redraw in the new colours, which can move the list,
    // so the position is restored below.
    mTopicListAdapter.notifyDataSetInvalidated();
    // The first visible row index and its top offset are restored together. A row scrolled half
    // away, with top = -40 at index 12, stays at -40 at index 12.
    final int idx = mListView.getFirstVisiblePosition();
    View vfirst = mListView.getChildAt(0);
    final int pos = (vfirst == null) ? 0 : vfirst.getTop();
    mListView.setSelectionFromTop(idx, pos);
  }

  /**
   * Fills the topic menu from dialogSelectedTopic, which must be non-null; the long-press handler
   * sets it just before calling here.
   */
  private void updateTopicMenuDialog(){
    mTopicMenuDialogTitle.setText("主題 ："+dialogSelectedTopic.getTitle());

    // The page list shows the topic's pages and marks the last page read.
    mTopicMenuPageAdapter.setTotalPage(dialogSelectedTopic.getTotalPage());
    mTopicMenuPageAdapter.setSelectedPage(dialogSelectedTopic.getLastReadPage());
    mTopicMenuPageAdapter.notifyDataSetChanged();

    if(dialogSelectedTopic.isHasCollect()){
      mTopicMenuDialogBookmarkIconText.setText("\ue602 移除收藏");
    } else

      mTopicMenuDialogBookmarkIconText.setText("\ue604 加入收藏");


    // Topics with no history record carry -1, so there is nothing for the history button to
    // delete.
    if(dialogSelectedTopic.getLastReadPage() <= -1){
      mTopicMenuDialogHistoryBtn.setVisibility(View.GONE);
    } else{
      mTopicMenuDialogHistoryBtn.setVisibility(View.VISIBLE);
    }

  }

  /**
   * Copies the stored last-read page, post and time onto each topic of the answer, adds the topics
   * to the list and, on the last page, switches the footer from spinner to text.
   */
  private void prepareTopicList(LinkedHashMap<String, Topic> topicList){

    String[] topicListString = topicList.keySet().toArray(new String[topicList.size()]);
    // An empty answer, or a fragment already detached, skips Realm and the adapter, but the
    // loading flag is still cleared below.
    if(topicListString.length > 0 && mContext != null){
      Realm realm = null;
      try {
        realm = Realm.getInstance(mContext);
        RealmQuery<TopicHistory> query = realm.where(TopicHistory.class);

        // Builds one OR query over all the ids; the ids a, b and c give forumId == a OR b OR c.
        query.equalTo("forumId", topicListString[0]);
        for(int i = 1; i < topicListString.length; i++)
          query.or().equalTo("forumId", topicListString[i]);

        RealmResults<TopicHistory> result = query.findAll();

        for (int i = 0; i < result.size(); i++) {
          TopicHistory history = result.get(i);

          // The query matched only keys of this map, so every lookup finds a topic.
          Topic topic = topicList.get(history.getForumId());
          topic.setLastReadPage(history.getLastReadPage());
          topic.setLastReadPostId(history.getLastReadPostId());
          topic.setLastReadTimestamp(history.getLastReadTimestamp());
        }
      } finally {
        if (realm != null)
          realm.close();
      }

      // Keeps the map's order, which is the order of the server's answer.
      mTopicListAdapter.addItemList(topicList);
      mTopicListAdapter.notifyDataSetChanged();
    }

    // Cleared on every path, so scrolling can ask for the next page.
    isLoadingNextPage = false;

    // With 23 ids, page 3 gives 30 >= 23, so the footer shows its text and no further page is
    // expected.
    if(currentPage*limit >= forumIds.length){
      if(mSwipeRefreshLayout.isRefreshing()){
        mTopicListAdapter.clear();
        mTopicListAdapter.notifyDataSetChanged();
        mSwipeRefreshLayout.setRefreshing(false);
      }
      mFooterProgressBar.setVisibility(View.GONE);
      mFooterTextView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Moves to the page after currentPage unless a request is in flight; the scroll listener and
   * refresh both come here.
   */
  public void next(){
    if(!isLoadingNextPage) {
      currentPage += 1;
      goPage(currentPage);
    }
  }

  /**
   * Requests the slice of forumIds for the given page; past the end it only stops the spinner and
   * shows the end-of-list footer.
   */
  public void goPage(int page){
    currentPage = page;
    // The answer of a request still in flight would fill the list with another page or tab.
    if(pageCallback != null)
      pageCallback.cancel();

    // Page 3 starts at index 20 of forumIds.
    int start = (page-1)*limit;
    int noOfForumId = limit;

    // An empty tab reaches this branch on page 1, since 0 >= 0, so the spinner stops and the list
    // stays empty.
    if(start >= forumIds.length){
      if(mSwipeRefreshLayout.isRefreshing()){
        mTopicListAdapter.clear();
        mTopicListAdapter.notifyDataSetChanged();
        mSwipeRefreshLayout.setRefreshing(false);
      }
      mFooterProgressBar.setVisibility(View.GONE);
      mFooterTextView.setVisibility(View.VISIBLE);
    } else{
      // With 23 ids, page 3 has 20 + 10 >= 23, so the slice shrinks to 3 ids, indices 20 to 22.
      if(start+noOfForumId >= forumIds.length)
        noOfForumId = forumIds.length - start;

      String[] requestForumIds = new String[noOfForumId];
      for(int i = 0; i < noOfForumId; i++){
        requestForumIds[i] = forumIds[start + i];
      }

      // Set before the request so that scroll events are ignored until onSuccess or onError clears
      // it.
      isLoadingNextPage = true;
      ForumRequest request = new ForumRequest(mContext);
      request.forums(requestForumIds, pageCallback = new MyCallback() {
        @Override
        public void onSuccess(Object resp) {
          // A refresh or page jump turns refreshing on, so its first answer replaces the list;
          // answers from scrolling are appended.
          if(mSwipeRefreshLayout.isRefreshing())
            mTopicListAdapter.clear();

          mSwipeRefreshLayout.setRefreshing(false);
          // The answer is a map whose "topic_list" entry maps each forum id to its topic, the key
          // that prepareTopicList matches history records against.
          LinkedHashMap<String, Topic> topicList = (LinkedHashMap<String, Topic>)((HashMap)resp).get("topic_list");
          prepareTopicList(topicList);
        }

        @Override
        public void onError(int errorCode, String errorMsg) {
          // Clears both the spinner and the loading flag, so a later scroll or pull can start a
          // new request.
          mSwipeRefreshLayout.setRefreshing(false);
          isLoadingNextPage = false;
          HKC.toast(errorMsg, Toast.LENGTH_SHORT);
        }
      });
    }
  }
  /**
   * TopicActivity may return the topic with changed fields; the matching row is then updated in
   * place without reloading the page.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    if(requestCode == REQUEST_UPDATE_TOPIC_META && resultCode == Activity.RESULT_OK && data.hasExtra("topic")){
      Topic topic = data.getParcelableExtra("topic");
      if(topic != null){
        mTopicListAdapter.updateItem(topic);
        mTopicListAdapter.notifyDataSetChanged();
      }
    }
  }
}
