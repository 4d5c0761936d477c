/*
 * Fills the inherited topic list with pages of favourite topics from ForumRequest.favoriteForum.
 * Each time the fragment starts, the refresh spinner is turned on before refresh() runs, so the
 * success callback sees it and replaces the old rows instead of appending to them. Unlike the
 * comments fragment, both the total and the current page number are taken from the response.
 */
package com.valredex.hongkongcard.activity.fragment;

import android.os.Bundle;
import android.widget.Toast;

import com.valredex.hongkongcard.R;
import com.valredex.hongkongcard.activity.ProfileActivity;
import com.valredex.hongkongcard.api.MyCallback;
import com.valredex.hongkongcard.api.request.ForumRequest;
import com.valredex.hongkongcard.core.HKC;
import com.valredex.hongkongcard.model.Topic;
import com.valredex.hongkongcard.model.User;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class ProfileMyFavoriteFragment extends ProfileTopicFragment {

    public static ProfileMyFavoriteFragment newInstance(User user, int index) {
        ProfileMyFavoriteFragment f = new ProfileMyFavoriteFragment();
        Bundle args = new Bundle();
        if (user != null) {
            args.putParcelable("user", user);
        }
        args.putInt("BaseFragment.BUNDLE_FRAGMENT_INDEX", index);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The spinner must be set before refresh(); onSuccess checks isRefreshing to decide
        // whether to clear the rows it then refills.
        mSwipeRefreshLayout.setRefreshing(true);
        refresh();
    }

    @Override
    protected void goPage(int page) {
        // Turns away a second request while one is pending; onError clears the flag.
        if (isLoadingNextPage) {
            return;
        }

        isLoadingNextPage = true;

        ForumRequest request = new ForumRequest(getActivity());
        request.favoriteForum(page, new MyCallback() {
            @Override
            public void onSuccess(Object resp) {
                if (mSwipeRefreshLayout.isRefreshing()) {
                    mTopicListAdapter.clear();
                }
                mSwipeRefreshLayout.setRefreshing(false);

                HashMap<String, Object> respObj = (HashMap<String, Object>) resp;
                totalPage = (Integer) respObj.get("total_page");
                // The page counter follows the page the server answered with, not the page number
                // that was sent.
                currentPage = (Integer) respObj.get("current_page");
                if (mContext != null) {
                    ((ProfileActivity)mContext).setCurrentUserCredits((String) respObj.get("credits"));
                }

                LinkedHashMap<String, Topic> topicList = (LinkedHashMap<String, Topic>) respObj.get("topic_list");
                prepareTopicList(topicList);

                if(isAdded()) {
                    // Reports the view under the tab name at index 2 of profile_tabs, only while
                    // the fragment is attached.
                    ga.send("會員專區 - " + getResources().getStringArray(R.array.profile_tabs)[2]);
                }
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
