/*
 * Loads a user's forum topics page by page into the inherited topic list, reusing the parent's
 * paging fields and replacing only goPage(). If a user is given and their uid differs from the
 * logged-in user's uid, that uid is sent; otherwise uid stays null and the request asks for the
 * current user's own topics. The response sets totalPage, updates the credits shown by the hosting
 * ProfileActivity and passes the ordered topic map to prepareTopicList().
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

public class ProfileMyTopicFragment extends ProfileTopicFragment {

    /**
     * The user is stored only when non-null, so the "user" key is absent when no user is given.
     */
    public static ProfileMyTopicFragment newInstance(User user, int index){
        ProfileMyTopicFragment fragment = new ProfileMyTopicFragment();
        Bundle args = new Bundle();
        if(user != null)
            args.putParcelable("user",user);
        args.putInt("BaseFragment.BUNDLE_FRAGMENT_INDEX", index);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected void goPage(final int page) {
        // While a page is loading, this call does nothing.
        if (!isLoadingNextPage) {
            isLoadingNextPage = true;
            // check get self post or other user post
            String uid = null;
            // Because uids are compared, a user object for the signed-in member still sends a null
            // uid. The comparison calls HKC.getCurrentUser() whenever user is set.
            if (user != null && !user.getUid().equals(HKC.getCurrentUser().getUid())) {
                uid = user.getUid();
            }
            ForumRequest request = new ForumRequest(getActivity());
            request.myForum(uid, page, new MyCallback() {
                @Override
                public void onSuccess(Object resp) {
                    // clear list when refreshing
                    if (mSwipeRefreshLayout.isRefreshing()) {
                        mTopicListAdapter.clear();
                    }
                    // disable swipe refresh
                    mSwipeRefreshLayout.setRefreshing(false);

                    HashMap<String, Object> respObj = (HashMap<String, Object>) resp;
                    // set current total pages
                    totalPage = (Integer) respObj.get("total_page");

                    // update credit text
                    if (mContext!=null) ((ProfileActivity) mContext).setCurrentUserCredits((String) respObj.get("credits"));

                    // pass result
                    LinkedHashMap<String, Topic> topicLinkedMap = (LinkedHashMap<String, Topic>) respObj.get("topic_list");
                    // A LinkedHashMap keeps the topics in the order they were put into the map.
                    prepareTopicList(topicLinkedMap);

                    // The analytics label uses index 0 of profile_tabs, and isAdded() guards the
                    // resource lookup.
                    if(isAdded())
                        ga.send("會員專區 - " + getResources().getStringArray(R.array.profile_tabs)[0]);
                }

                // Stops the refresh spinner and clears the loading flag so a later scroll can try
                // again, then shows the server's message.
                @Override
                public void onError(int errorCode, String errorMsg) {
                    // disable swipe refresh
                    mSwipeRefreshLayout.setRefreshing(false);
                    // reset load status
                    isLoadingNextPage = false;

                    HKC.toast(errorMsg, Toast.LENGTH_SHORT);
                }
            });
        }
    }
}
