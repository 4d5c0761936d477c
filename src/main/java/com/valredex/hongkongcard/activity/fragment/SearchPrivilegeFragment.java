/*
 * Fills in the privilege side of the search tab that SearchResultFragment runs. The base class
 * asks for the adapter once while it builds its view, passes each page's raw data through
 * addItems, and hands a tapped row to openItem. The adapter is kept under its own type so clear
 * and addItemList can be called on it.
 */
package com.valredex.hongkongcard.activity.fragment;

import android.content.Intent;
import android.widget.BaseAdapter;

import com.valredex.hongkongcard.activity.PrivilegeActivity;
import com.valredex.hongkongcard.adapter.SearchPrivilegeAdapter;
import com.valredex.hongkongcard.model.HKCType;
import com.valredex.hongkongcard.model.Privilege;

import org.json.JSONArray;

/**
 * Privilege tab of the tabbed search; a row opens the privilege.
 */
public class SearchPrivilegeFragment extends SearchResultFragment {

    private SearchPrivilegeAdapter mAdapter;

    @Override
    protected HKCType getType() {
        return HKCType.PRIVILEGE;
    }

    @Override
    protected BaseAdapter createAdapter() {
        mAdapter = new SearchPrivilegeAdapter(getActivity());
        return mAdapter;
    }

    @Override
    protected void clearItems() {
        // This runs only after createAdapter has set mAdapter, because the base class skips
        // clearing while its view does not exist yet.
        mAdapter.clear();
    }

    @Override
    protected void addItems(JSONArray items) {
        mAdapter.addItemList(Privilege.makeSearchResultAsHashMap(items));
    }

    @Override
    protected void openItem(Object item) {
        Intent intent = new Intent(getActivity(), PrivilegeActivity.class);
        // The row object, cast to Privilege, goes to the new screen under the extra key "item".
        intent.putExtra("item", (Privilege) item);
        startActivity(intent);
    }
}
