/*
 * Fills HKCListFragment's paged list with privileges. It creates a PrivilegeListAdapter, fetches
 * one page at a time through PrivilegeRequest, and opens a tapped privilege in PrivilegeActivity,
 * or in WebViewActivity when it is external. goPage sets isLoadingNextPage to block overlapping
 * requests and clears it on error, while a successful page goes to prepareList.
 */
package com.valredex.hongkongcard.activity.fragment;

import android.content.Intent;
import android.widget.Toast;

import com.valredex.hongkongcard.activity.PrivilegeActivity;
import com.valredex.hongkongcard.activity.WebViewActivity;
import com.valredex.hongkongcard.adapter.PrivilegeListAdapter;
import com.valredex.hongkongcard.api.MyCallback;
import com.valredex.hongkongcard.api.request.PrivilegeRequest;
import com.valredex.hongkongcard.core.HKC;
import com.valredex.hongkongcard.model.Category;
import com.valredex.hongkongcard.model.Privilege;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Supplies the privilege request, adapter and detail screen to HKCListFragment.
 */
public class PrivilegeListFragment extends HKCListFragment {
    @Override
    protected void startHKCActivity(Object item) {
        Privilege privilege = (Privilege) item;
        // External privileges open their URL in the web view, the rest go whole to
        // PrivilegeActivity as "item".
        if (!privilege.isExternal()) {
            Intent intent = new Intent(mContext, PrivilegeActivity.class);
            intent.putExtra("item", privilege);
            startActivity(intent);
        } else {
            Intent intent = new Intent(mContext, WebViewActivity.class);
            intent.putExtra("url", privilege.getExternalUrl());
            startActivity(intent);
        }
    }

    @Override
    protected void initListAdapter() {
        mListAdapter = new PrivilegeListAdapter(mContext);
    }

    @Override
    protected void goPage(int page) {
        // A call made while a page is still loading is ignored rather than queued.
        if (!isLoadingNextPage) {
            isLoadingNextPage = true;
            // The category's range id is compared as a string with the decimal form of
            // Category.TYPE_PRIVILEGE. On a match null is sent, and any other id, such as "5", is
            // sent as it is.
            PrivilegeRequest request = new PrivilegeRequest(mContext);
            // Range "12" means every bank, so no bank id is sent.
            request.privileges(category.getRangeId().equals(Integer.toString(Category.TYPE_PRIVILEGE)) ? null : category.getRangeId(), page, new MyCallback() {
                @Override
                public void onSuccess(Object resp) {
                    // A pull-to-refresh replaces the list, a page load appends to it.
                    if (mSwipeRefreshLayout.isRefreshing()) {
                        // This runs before setRefreshing(false) below, because that call would
                        // turn off the spinner that this check reads.
                        mListAdapter.clear();
                    }
                    mSwipeRefreshLayout.setRefreshing(false);

                    HashMap<String, Object> respObj = (HashMap<String, Object>) resp;
                    // The page count comes from the "total_page" value of each answer, so a later
                    // page can change it.
                    totalPage = (Integer) respObj.get("total_page");
                    prepareList((LinkedHashMap<String, Object>) respObj.get("privilegeList"));
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    mSwipeRefreshLayout.setRefreshing(false);
                    // Clearing the flag lets the next scroll or pull-to-refresh try the request
                    // again.
                    isLoadingNextPage = false;
                    HKC.toast(errorMsg, Toast.LENGTH_SHORT);
                }
            });
        }
    }
}
