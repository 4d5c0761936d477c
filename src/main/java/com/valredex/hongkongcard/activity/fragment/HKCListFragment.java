/*
 * An abstract fragment that shows a paged list of items for one category, with pull-to-refresh, a
 * page-picker dialog and a slide-in search bar with suggestions. Subclasses supply goPage,
 * initListAdapter and startHKCActivity. Paging runs through next(), which bumps currentPage and
 * calls goPage; the subclass is expected to hand the results back through prepareList, which
 * appends them and updates the footer. The scroll listener, refresh() and the page dialog all feed
 * this loop, and they share currentPage, totalPage and isLoadingNextPage. When hosted by
 * MainActivity, initActionBar wires the action bar title to the page dialog and an icon to the
 * search bar toggle.
 */
package com.valredex.hongkongcard.activity.fragment;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.valredex.hongkongcard.R;
import com.valredex.hongkongcard.activity.MainActivity;
import com.valredex.hongkongcard.adapter.HKCListAdapter;
import com.valredex.hongkongcard.adapter.TopicPageAdapter;
import com.valredex.hongkongcard.core.HKC;
import com.valredex.hongkongcard.model.Category;
import com.valredex.hongkongcard.utility.slidemenu.SlidingMenu;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public abstract class HKCListFragment extends Fragment {

    protected View suggestListHeader;
    protected View suggestListContainer;
    protected Activity mContext;
    protected EditText searchBar;
    protected ListView suggestList;
    /**
     * Holds the search history while the search bar is empty, and suggested words once text is
     * typed; the onTextChanged listener swaps its contents.
     */
    protected ArrayAdapter<String> suggestListAdapter;

    protected LinearLayout categoryDialogCancelBtn;
    protected LinearLayout categoryDialogRefreshBtn;
    protected ListView categoryDialogPageList;
    /**
     * Drives the page list in the category dialog; it is given totalPage and currentPage each time
     * the dialog is opened from the action bar title.
     */
    protected TopicPageAdapter categoryPageAdapter;

    protected HKCListAdapter mListAdapter;

    protected Category category;

    /**
     * The last page requested so far; 0 means none has been requested yet. next() and the dialog's
     * page list advance it before calling goPage, so it already holds the new page while that page
     * loads.
     */
    protected int currentPage = 0;
    /**
     * Starts at 1 so the first next() call loads page 1. In this class it is only ever reset to 1,
     * so a larger count has to come from the subclass, before prepareList compares it.
     */
    protected int totalPage = 1;

    protected ListView mListView;
    protected TextView mFooterTextView;
    protected ProgressBar mFooterProgressBar;

    protected MaterialDialog categoryDialog;

    protected SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * While true, next() does nothing, which stops the scroll listener from requesting the same
     * page repeatedly; prepareList sets it back to false.
     */
    protected boolean isLoadingNextPage = false;

    /**
     * Tracks which way the next tap on the search icon animates the bar, and is flipped as soon as
     * the animation starts.
     */
    protected boolean isSearchBarShow = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_hkc_list, container, false);

        // A saved state is preferred over the arguments, because onSaveInstanceState writes the
        // category's fields into it; the arguments are only used on first creation.
        Bundle finalBundle = savedInstanceState;

        if (savedInstanceState == null) {
            finalBundle = getArguments();
        }

        category = Category.make(finalBundle);

        // Paging and search-bar state are reset here because the view can be rebuilt while the
        // fragment's fields survive.
        currentPage = 0;
        totalPage = 1;
        isLoadingNextPage = false;

        isSearchBarShow = false;

        // Runs before mSwipeRefreshLayout and the list are looked up; this is safe only because
        // the listeners it installs read them later, when tapped.
        initActionBar();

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
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                mSwipeRefreshLayout.setRefreshing(true);

                mListAdapter.clear();
                mListAdapter.notifyDataSetChanged();

                // Rows are zero-based and pages one-based: tapping the third row (position 2) sets
                // currentPage to 3 and calls goPage(3) directly. This skips next(), so it is not
                // blocked by isLoadingNextPage.
                currentPage = position + 1;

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

                mListAdapter.clear();
                mListAdapter.notifyDataSetChanged();

                refresh();
                categoryDialog.dismiss();
            }
        });


        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);

        mListView = (ListView) view.findViewById(R.id.listview);
        // Hook for subclasses, called before the footer and headers are added; the default does
        // nothing.
        removeDividerHeight();

        View footerView = inflater.inflate(R.layout.view_list_footer, null);
        mFooterTextView = (TextView) footerView.findViewById(R.id.list_footer_text);
        mFooterProgressBar = (ProgressBar) footerView.findViewById(R.id.list_footer_loading);

        // Footers added this way carry null data, so tapping one reaches the item click listener
        // with a null item, which that listener ignores.
        footerView.setEnabled(false);
        mListView.addFooterView(footerView);

        initHeaderView(inflater);

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Fires once the last visible row reaches the total count, which includes the
                // footer. The firstVisibleItem check stops it from firing at the top. For example,
                // with only the footer present, first=0, visible=1 and total=1, so nothing is
                // requested until the user has scrolled.
                if (firstVisibleItem != 0 && (firstVisibleItem + visibleItemCount) >= totalItemCount) {
                    next();
                }
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


                // The adapter from parent includes the header and footer rows, so a position lines
                // up with an item without any offset.
                Object item = parent.getAdapter().getItem(position);

                if (item != null) {
                    startHKCActivity(item);

                }
            }
        });

        initListAdapter();

        mListView.setAdapter(mListAdapter);

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                refresh();

            }
        });

        searchBar = (EditText) view.findViewById(R.id.search_bar);
        suggestListContainer = view.findViewById(R.id.suggest_list_container);
        suggestList = (ListView) view.findViewById(R.id.suggest_list);

        View header = inflater.inflate(R.layout.search_suggest_header, null);

        suggestListHeader = header.findViewById(R.id.header_container);

        // Added as not selectable, so tapping the header does nothing. Positions in the suggest
        // list still count it, and the header-aware adapter returned by parent.getAdapter() takes
        // care of that offset.
        suggestList.addHeaderView(header, null, false);

        ArrayList<String> searchHistory = HKC.getSearchHistory(mContext);

        // The header is shown only while there is history, which is why it is hidden on an empty
        // history and toggled again in onTextChanged.
        if (searchHistory.size() > 0) {

            suggestListHeader.setVisibility(View.VISIBLE);
            suggestList.setHeaderDividersEnabled(true);
        }

        suggestListAdapter = new ArrayAdapter<>(mContext, R.layout.search_suggest_list_item, searchHistory);

        suggestList.setVisibility(View.GONE);
        suggestList.setAdapter(suggestListAdapter);

        searchBar.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus) {

                    suggestList.setVisibility(View.VISIBLE);

                } else {

                    suggestList.setVisibility(View.GONE);

                }

            }
        });

        searchBar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Non-empty text replaces the history with matching suggestions and hides the
                // history header. Clearing the text puts the history and its header back, but only
                // if any history exists; otherwise the list stays empty.
                if (s.length() > 0) {

                    suggestListAdapter.clear();

                    suggestListHeader.setVisibility(View.GONE);
                    suggestList.setHeaderDividersEnabled(false);

                    suggestListAdapter.addAll(HKC.getSuggestWordList(mContext, s.toString()));

                } else {

                    suggestListAdapter.clear();

                    if (!HKC.getSearchHistory(mContext).isEmpty()) {

                        suggestListHeader.setVisibility(View.VISIBLE);
                        suggestList.setHeaderDividersEnabled(true);

                        suggestListAdapter.addAll(HKC.getSearchHistory(mContext));

                    }
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        searchBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // && binds tighter than ||, so the Enter-key test is one alternative. The null
                // check is needed because soft-keyboard actions can arrive with no KeyEvent.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || event != null
                        && event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

                    HKC.startSearchResultActivity(mContext, v.getText().toString());

                    return true;
                }
                return false;
            }
        });

        suggestList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                HKC.startSearchResultActivity(mContext, (String) parent.getAdapter().getItem(position));

            }
        });

        // Loads the first page: currentPage goes from 0 to 1 and goPage(1) is called.
        isLoadingNextPage = false;
        next();

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Lets onCreateView rebuild the same category with Category.make when the fragment is
        // recreated.
        outState.putAll(category.toBundle());
        super.onSaveInstanceState(outState);

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // mContext is set only while attached and cleared in onDetach; prepareList checks it, so
        // results that arrive after detaching are not added to the adapter.
        mContext = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mContext = null;
    }

    protected void initActionBar() {

        Activity activity = getActivity();

        // Compares the exact class, so the action bar is configured only when the host is
        // MainActivity itself, not a subclass of it.
        if (activity.getClass() == MainActivity.class) {

            // For the one category name matched here, the title shows the category's description
            // instead of its name.
            if (category.getName().equals("全部")){

                ((MainActivity) activity).setActionBarTitle(category.getDesc() + " ▼");

            }else {

                ((MainActivity) activity).setActionBarTitle(category.getName() + " ▼");

            }


            ((MainActivity) activity).isShowRightIcon2(true);
            ((MainActivity) activity).changeRightIcon2Font(2);
            ((MainActivity) activity).setRightIcon2Text("\ue765");
            ((MainActivity)activity).setRightIcon2OnClick(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (isSearchBarShow) {

                        isSearchBarShow = false;

                        // Slides the bar up by 50dp over 300ms. The suggestions are hidden at the
                        // start so they don't stay on screen while the bar moves; the bar itself
                        // is hidden, and the keyboard dismissed, only at the end.
                        ObjectAnimator hideBarAnim = ObjectAnimator.ofFloat(searchBar, "translationY", 0, -HKC.dp2px(50));
                        hideBarAnim.setDuration(300);
                        hideBarAnim.addListener(new Animator.AnimatorListener() {

                            @Override
                            public void onAnimationStart(Animator animation) {

                                suggestListContainer.setVisibility(View.GONE);

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {

                                searchBar.setVisibility(View.GONE);
                                suggestListContainer.setVisibility(View.GONE);

                                if (mContext.getCurrentFocus() != null) {
                                    InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Activity.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(mContext.getCurrentFocus().getWindowToken(), 0);
                                }
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }

                        });
                        hideBarAnim.start();

                    } else {

                        isSearchBarShow = true;

                        // The reverse slide, from 50dp above into place. The bar is made visible
                        // at the start so the slide can be seen, and the suggestions appear only
                        // once it has settled.
                        ObjectAnimator showBarAnim = ObjectAnimator.ofFloat(searchBar, "translationY", -HKC.dp2px(50), 0);
                        showBarAnim.setDuration(300);
                        showBarAnim.addListener(new Animator.AnimatorListener() {

                            @Override
                            public void onAnimationStart(Animator animation) {

                                searchBar.setVisibility(View.VISIBLE);

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {

                                searchBar.setVisibility(View.VISIBLE);
                                suggestListContainer.setVisibility(View.VISIBLE);

                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }

                        });
                        showBarAnim.start();

                    }

                }
            });

            // The secondary-menu icon and the right menu are shown only when MainActivity reports
            // at least one right-menu entry; otherwise both are hidden.
            if (((MainActivity) activity).getRightMenuCount() > 0) {

                ((MainActivity) activity).changeRightIconFont(2);
                ((MainActivity) activity).setRightIconText("\ue759");
                ((MainActivity) activity).isShowRightIcon(true);
                ((MainActivity) activity).isShowRightMenu(true);
                ((MainActivity) activity).setRightIconOnClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MainActivity) getActivity()).showSecondaryMenu();
                    }
                });

            } else {

                ((MainActivity) activity).isShowRightIcon(false);
                ((MainActivity) activity).isShowRightMenu(false);

            }

            ((MainActivity)activity).setSlidingTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
            ((MainActivity) activity).setActionBarTitleOnClick(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The dialog's adapter is synced with the current paging state every time the
                    // dialog opens, so it reflects pages learned since the previous opening.
                    categoryPageAdapter.setTotalPage(totalPage);
                    categoryPageAdapter.setSelectedPage(currentPage);
                    categoryPageAdapter.notifyDataSetChanged();
                    categoryDialog.show();

                }
            });


        }


    }

    /**
     * Hook for subclasses to add header rows to mListView; it runs after the footer is added and
     * before the adapter is set. The default adds nothing.
     */
    protected void initHeaderView(LayoutInflater inflater) {

    }

    protected void removeDividerHeight() {

    }

    /**
     * Starts again from page 1 and shows the footer spinner. It does not clear the adapter itself;
     * the dialog's refresh button does that before calling it. Like any next() call, it is ignored
     * while isLoadingNextPage is true.
     */
    protected void refresh() {

        currentPage = 0;
        totalPage = 1;
        mFooterProgressBar.setVisibility(View.VISIBLE);
        mFooterTextView.setVisibility(View.GONE);

        next();

    }

    protected void next() {

        // Stops once the last known page has been requested. For example, with totalPage 3 and
        // currentPage 3, scrolling to the bottom makes no further request.
        if (isLoadingNextPage || currentPage == totalPage) {
            return;
        } else {

            currentPage++;

            goPage(currentPage);
        }

    }

    /**
     * Called with one loaded page of items, keyed by string in display order.
     */
    protected void prepareList(LinkedHashMap<String, Object> itemList) {

        String[] listString = itemList.keySet().toArray(new String[itemList.size()]);

        // An empty map adds nothing, but it still updates the footer and clears the loading flag
        // below.
        if (listString.length > 0) {

            if (mContext != null) {

                mListAdapter.addItemList(itemList);
                mListAdapter.notifyDataSetChanged();

            }
        }

        // The footer shows its end-of-list text once currentPage has reached totalPage, and the
        // spinner otherwise.
        if (currentPage >= totalPage) {

            mFooterProgressBar.setVisibility(View.GONE);
            mFooterTextView.setVisibility(View.VISIBLE);

        } else {

            mFooterProgressBar.setVisibility(View.VISIBLE);
            mFooterTextView.setVisibility(View.GONE);

        }

        isLoadingNextPage = false;
    }

    /**
     * Loads the given one-based page and is expected to pass the items to prepareList.
     */
    protected abstract void goPage(int page);

    /**
     * Must assign mListAdapter; onCreateView sets it on the list right after this call.
     */
    protected abstract void initListAdapter();

    protected abstract void startHKCActivity(Object item);

}
