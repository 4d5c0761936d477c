/*
 * Blog-specific HKCListFragment: it supplies a BlogListAdapter, opens BlogActivity for a tapped
 * blog, and writes a blog returned from there back into the list. Pages of blogs are fetched for
 * the category's range and handed to prepareList, with page loading, refreshing and totalPage
 * shared with the base class.
 */
package com.valredex.hongkongcard.activity.fragment;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.valredex.hongkongcard.activity.BlogActivity;
import com.valredex.hongkongcard.adapter.BlogListAdapter;
import com.valredex.hongkongcard.api.MyCallback;
import com.valredex.hongkongcard.api.request.BlogRequest;
import com.valredex.hongkongcard.core.HKC;
import com.valredex.hongkongcard.model.Blog;
import com.valredex.hongkongcard.model.Category;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class BlogListFragment extends HKCListFragment {
	@Override
	protected void startHKCActivity(Object item) {
		final Intent intent = new Intent(mContext, BlogActivity.class);
		intent.putExtra("item", (Blog) item);
		// Request code 0 is not checked on return; onActivityResult acts on any RESULT_OK.
		startActivityForResult(intent, 0);
	}

	@Override
	protected void initListAdapter() {
		mListAdapter = new BlogListAdapter(mContext);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {		
		if (resultCode == Activity.RESULT_OK) {
			// setItem puts the blog sent back by BlogActivity into the list, and a missing extra
			// leaves the list as it is.
			Blog blog = data.getParcelableExtra("item");
			if (blog != null) {
				mListAdapter.setItem(blog);
				mListAdapter.notifyDataSetChanged();
			}
		}
	}
	
	@Override
	protected void goPage(int page) {
		// isLoadingNextPage blocks a second request while one is in flight; the error path clears
		// it here.
		if (!isLoadingNextPage) {
			isLoadingNextPage = true;	
			BlogRequest request = new BlogRequest(mContext);
			// When rangeId is the string form of Category.TYPE_BLOG, null is sent in its place.
			request.blogs(category.getRangeId().equals(Integer.toString(Category.TYPE_BLOG)) ? null :category.getRangeId(), page, new MyCallback() {
				@Override
				public void onSuccess(Object resp){
					// Only a pull-to-refresh clears the old rows; other page loads append to them.
					if (mSwipeRefreshLayout.isRefreshing()) {
						mListAdapter.clear();
					}
					mSwipeRefreshLayout.setRefreshing(false);

					HashMap<String, Object> respObj = (HashMap<String, Object>) resp;
					// totalPage is stored for the base class's paging.
					totalPage = (Integer) respObj.get("total_page");
					LinkedHashMap<String, Object> blogList = (LinkedHashMap<String, Object>) respObj.get("blogList");
					prepareList(blogList);
				}

				@Override
				public void onError(int errorCode, String errorMsg){
					mSwipeRefreshLayout.setRefreshing(false);
					isLoadingNextPage = false;
					HKC.toast(errorMsg, Toast.LENGTH_SHORT);
				}
			});
		}
	}
}
