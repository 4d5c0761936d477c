/*
 * Supplies the forum-specific parts of a SearchResultFragment tab: the FORUM type, a
 * SearchForumAdapter, the turning of a JSON result array into topic rows, and opening a tapped row
 * in TopicActivity. The base class calls these hooks, and mAdapter is only set once createAdapter
 * has run, so clearItems and addItems depend on that order.
 */
package com.valredex.hongkongcard.activity.fragment;

import android.content.Intent;
import android.widget.BaseAdapter;

import com.valredex.hongkongcard.activity.TopicActivity;
import com.valredex.hongkongcard.adapter.SearchForumAdapter;
import com.valredex.hongkongcard.model.HKCType;
import com.valredex.hongkongcard.model.Topic;

import org.json.JSONArray;

/**
 * Forum tab of the tabbed search; a row opens the topic.
 */
public class SearchForumFragment extends SearchResultFragment {

    /**
     * The same object that createAdapter returns, kept with its own type so that clear and
     * addItemList can be called on it.
     */
    private SearchForumAdapter mAdapter;

    @Override
    protected HKCType getType() {
        return HKCType.FORUM;
    }

    @Override
    protected BaseAdapter createAdapter() {
        mAdapter = new SearchForumAdapter(getActivity());
        return mAdapter;
    }

    @Override
    protected void clearItems() {
        mAdapter.clear();
    }

    @Override
    protected void addItems(JSONArray items) {
        // Topic.makeSearchResultAsHashMap turns the JSON array into the map form this adapter
        // takes.
        mAdapter.addItemList(Topic.makeSearchResultAsHashMap(items));
    }

    @Override
    protected void openItem(Object item) {
        Intent intent = new Intent(getActivity(), TopicActivity.class);
        // The tapped item is cast to Topic and passed under the "topic" key, the same key the
        // profile topic lists use when they open TopicActivity.
        intent.putExtra("topic", (Topic) item);
        startActivity(intent);
    }
}
