/*
 * Supplies the blog-specific parts of a SearchResultFragment tab: the BLOG type, a
 * SearchBlogAdapter, the turning of a JSON result array into blog rows, and opening a tapped row
 * in BlogActivity. The base class calls these hooks, and mAdapter is only set once createAdapter
 * has run, so clearItems and addItems depend on that order.
 */
package com.valredex.hongkongcard.activity.fragment;

import android.content.Intent;
import android.widget.BaseAdapter;

import com.valredex.hongkongcard.activity.BlogActivity;
import com.valredex.hongkongcard.adapter.SearchBlogAdapter;
import com.valredex.hongkongcard.model.HKCType;
import com.valredex.hongkongcard.model.Blog;

import org.json.JSONArray;

/**
 * Blog tab of the tabbed search; a row opens the article.
 */
public class SearchBlogFragment extends SearchResultFragment {

    /**
     * The same object that createAdapter returns, kept with its own type so that clear and
     * addItemList can be called on it.
     */
    private SearchBlogAdapter mAdapter;

    @Override
    protected HKCType getType() {
        return HKCType.BLOG;
    }

    @Override
    protected BaseAdapter createAdapter() {
        mAdapter = new SearchBlogAdapter(getActivity());
        return mAdapter;
    }

    @Override
    protected void clearItems() {
        mAdapter.clear();
    }

    @Override
    protected void addItems(JSONArray items) {
        // Blog.makeSearchResultAsHashMap turns the JSON array into the map form this adapter
        // takes.
        mAdapter.addItemList(Blog.makeSearchResultAsHashMap(items));
    }

    @Override
    protected void openItem(Object item) {
        Intent intent = new Intent(getActivity(), BlogActivity.class);
        // The tapped item is cast to Blog and passed whole under the "item" key.
        intent.putExtra("item", (Blog) item);
        startActivity(intent);
    }
}
