/*
 * Fills the inherited topic list with pages of the comments view from ForumRequest.myComment.
 * goPage sends the page number asked for and, only when the profile shown belongs to another user,
 * that user's id; a null id is sent for the signed-in user's own profile. On success the rows are
 * cleared first if a swipe refresh is showing, and the total page count and credits are taken from
 * the response.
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

public class ProfileMyCommentFragment extends ProfileTopicFragment {

    public static ProfileMyCommentFragment newInstance(User user, int index) {
        ProfileMyCommentFragment f = new ProfileMyCommentFragment();
        Bundle args = new Bundle();
        if (user != null) {
            args.putParcelable("user", user);
        }
        args.putInt("BaseFragment.BUNDLE_FRAGMENT_INDEX", index);
        f.setArguments(args);
        return f;
    }

    @Override
    protected void goPage(int page) {
        // One request at a time; onError releases this flag, while onSuccess leaves it to
        // prepareTopicList.
        if (isLoadingNextPage) {
            return;
        }

        isLoadingNextPage = true;

        String uid = null;
        // For example, viewing one's own profile leaves uid null, and viewing another member's
        // sends their id; HKC.getCurrentUser() must be non-null whenever user is set.
        if (user != null && !user.getUid().equals(HKC.getCurrentUser().getUid())) {
            uid = user.getUid();
        }

        ForumRequest request = new ForumRequest(getActivity());
        request.myComment(uid, page, new MyCallback() {
            @Override
            public void onSuccess(Object resp) {
                // Old rows are dropped only when a swipe refresh is showing, so a scroll load
                // appends instead.
                if (mSwipeRefreshLayout.isRefreshing()) {
                    mTopicListAdapter.clear();
                }
                mSwipeRefreshLayout.setRefreshing(false);

                HashMap<String, Object> respObj = (HashMap<String, Object>) resp;
                totalPage = (Integer) respObj.get("total_page");
                if (mContext != null) {
                    ((ProfileActivity)mContext).setCurrentUserCredits((String) respObj.get("credits"));
                }

                LinkedHashMap<String, Topic> topicList = (LinkedHashMap<String, Topic>) respObj.get("topic_list");
                prepareTopicList(topicList);

                if (isAdded()) {
                    // Reports the view under the tab name at index 1 of profile_tabs, and only
                    // while the fragment is attached.
                    ga.send("會員專區 - " + getResources().getStringArray(R.array.profile_tabs)[1]);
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
