/*
 * Lists shares page by page inside the base list fragment and links the list to the screens that
 * create shares and comment on them. goPage fetches one page through ShareRequest. It clears the
 * adapter first when a pull-to-refresh is active, then hands the page to prepareList. Tapping an
 * item opens the comment screen, and its result replaces that share in the adapter; creating a
 * share triggers a full refresh instead. When MainActivity hosts the fragment, initActionBar sets
 * the title, a search bar toggle, a create button and a title tap that opens the page picker
 * dialog.
 */
package com.valredex.hongkongcard.activity.fragment;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.valredex.hongkongcard.R;
import com.valredex.hongkongcard.activity.MainActivity;
import com.valredex.hongkongcard.activity.ShareActivity;
import com.valredex.hongkongcard.activity.ShareCommentActivity;
import com.valredex.hongkongcard.adapter.ShareListAdapter;
import com.valredex.hongkongcard.api.MyCallback;
import com.valredex.hongkongcard.api.request.ShareRequest;
import com.valredex.hongkongcard.core.HKC;
import com.valredex.hongkongcard.model.Share;
import com.valredex.hongkongcard.utility.slidemenu.SlidingMenu;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class ShareFragment extends HKCListFragment {
    /**
     * Request codes that onActivityResult uses to tell the comment screen's result apart from the
     * create screen's.
     */
    public static final int REQUEST_CREATE_SHARE = 0x1;
    public static final int REQUEST_CREATE_COMMENT = 0x2;

    @Override
    protected void startHKCActivity(Object item) {
        // The item must be a Share, because it is cast and sent under "item"; the comment screen's
        // answer comes back under REQUEST_CREATE_COMMENT.
        Intent intent = new Intent(mContext, ShareCommentActivity.class);
        Share share = (Share) item;
        intent.putExtra("item", share);
        startActivityForResult(intent, REQUEST_CREATE_COMMENT);
    }

    @Override
    protected void initListAdapter() {
        mListAdapter = new ShareListAdapter(mContext);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CREATE_COMMENT) {
            if (resultCode == Activity.RESULT_OK) {
                // Only an OK result carrying a non-null "share" extra changes the list; the
                // adapter's setItem receives the updated share, and the view is then redrawn.
                if (data.hasExtra("share")) {
                    Share share = data.getParcelableExtra("share");
                    if (share != null) {
                        mListAdapter.setItem(share);
                        mListAdapter.notifyDataSetChanged();
                    }
                }
            }
        } else if (requestCode == REQUEST_CREATE_SHARE) {
            if (resultCode == Activity.RESULT_OK) {
                // The refreshing state is set before refresh so that goPage's success path, which
                // clears the list only while the layout is refreshing, replaces the old items
                // instead of keeping them.
                mSwipeRefreshLayout.setRefreshing(true);
                refresh();
            }
        }
    }

    @Override
    protected void goPage(int pageNum) {
        // The flag blocks a second request while one is in flight; onError clears it so that a
        // failed page can be requested again.
        if (!isLoadingNextPage) {
            isLoadingNextPage = true;
            ShareRequest request = new ShareRequest(mContext);
            request.getShare(pageNum, new MyCallback() {
                @Override
                public void onSuccess(Object resp) {
                    // Example: on pull-to-refresh isRefreshing is true, so the adapter is emptied
                    // before the page arrives; when a later page is loaded it is false, and the
                    // items already shown are kept for prepareList.
                    if(mSwipeRefreshLayout.isRefreshing()){
                        mListAdapter.clear();
                    }
                    mSwipeRefreshLayout.setRefreshing(false);
                    HashMap<String, Object> respObj = (HashMap<String, Object>) resp;
                    // The response map must hold total_page as an Integer and shareList as a
                    // LinkedHashMap, whose insertion order keeps the shares in the order received.
                    totalPage = (Integer) respObj.get("total_page");
                    LinkedHashMap<String, Object> shareList = (LinkedHashMap<String, Object>) respObj.get("shareList");
                    prepareList(shareList);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    mSwipeRefreshLayout.setRefreshing(false);
                    isLoadingNextPage = false;
                    HKC.toast(errorMsg, Toast.LENGTH_SHORT);
                }
            });
        }
    }

    @Override
    protected void removeDividerHeight() {
        // A divider height of zero removes the gaps between share rows.
        mListView.setDividerHeight(0);
    }

    @Override
    protected void initActionBar() {
        Activity activity = getActivity();
        // The bar is set up only when the host's class is exactly MainActivity; a subclass or any
        // other host leaves the bar untouched.
        if (activity.getClass() == MainActivity.class) {
            //set action bar title and right icons
            if (category.getName().equals("全部"))
                ((MainActivity) activity).setActionBarTitle(category.getDesc() + " ▼");
            else
                ((MainActivity) activity).setActionBarTitle(category.getName() + " ▼");
            ((MainActivity) activity).isShowRightIcon2(true);
            ((MainActivity) activity).changeRightIcon2Font(2);
            ((MainActivity) activity).setRightIcon2Text("\uE765");
            ((MainActivity) activity).setRightIcon2OnClick(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag flips on the click, not when the animation ends, so a second tap
                    // during the 300 ms slide starts the opposite animation.
                    if (isSearchBarShow) {
                        isSearchBarShow = false;
                        // Hiding slides the bar from its place to 50 dp above it. Suggestions
                        // vanish when the slide starts, but the bar is hidden only at the end so
                        // the slide stays visible.
                        ObjectAnimator anim = ObjectAnimator.ofFloat(searchBar, "translationY", 0, -HKC.dp2px(50));
                        anim.setDuration(300);
                        anim.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                suggestListContainer.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                searchBar.setVisibility(View.GONE);
                                suggestListContainer.setVisibility(View.GONE);
                                // The keyboard is hidden only if some view has focus, because its
                                // window token is needed for the call.
                                if (mContext.getCurrentFocus() != null) {
                                    InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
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
                        anim.start();
                    } else {
                        isSearchBarShow = true;
                        // Showing makes the bar visible before it slides down from 50 dp above its
                        // place, and reveals the suggestions only once the bar has arrived.
                        ObjectAnimator anim = ObjectAnimator.ofFloat(searchBar, "translationY", -HKC.dp2px(50), 0);
                        anim.setDuration(300);
                        anim.addListener(new Animator.AnimatorListener() {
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
                        anim.start();
                    }
                }
            });

            ((MainActivity) activity).isShowRightIcon(true);
            ((MainActivity) activity).changeRightIconFont(2);
            ((MainActivity) activity).setRightIconText("\uE785");
            ((MainActivity) activity).setRightIconOnClick(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Creating a share needs a login. Its result returns under
                    // REQUEST_CREATE_SHARE, which refreshes the list.
                    if (!HKC.isLoggedIn()) {
                        HKC.toast(mContext.getString(R.string.require_login), Toast.LENGTH_SHORT);
                    } else {
                        Intent intent = new Intent(mContext, ShareActivity.class);
                        startActivityForResult(intent, REQUEST_CREATE_SHARE);
                    }
                }
            });

            ((MainActivity) activity).isShowRightMenu(false);
            ((MainActivity) activity).setSlidingTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
            ((MainActivity) activity).setActionBarTitleOnClick(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Before each show, the picker receives the latest totalPage and currentPage,
                    // so it reflects their values at the moment of the tap.
                    categoryPageAdapter.setTotalPage(totalPage);
                    categoryPageAdapter.setSelectedPage(currentPage);
                    categoryPageAdapter.notifyDataSetChanged();
                    categoryDialog.show();
                }
            });
        }
    }
}
