/*
 * Supplies the merchant-specific parts of a SearchResultFragment tab: the MERCHANT type, a
 * SearchMerchantAdapter, the turning of a JSON result array into merchant rows, and opening a
 * tapped row in MerchantActivity. The base class calls these hooks, and mAdapter is only set once
 * createAdapter has run, so clearItems and addItems depend on that order.
 */
package com.valredex.hongkongcard.activity.fragment;

import android.content.Intent;
import android.widget.BaseAdapter;

import com.valredex.hongkongcard.activity.MerchantActivity;
import com.valredex.hongkongcard.adapter.SearchMerchantAdapter;
import com.valredex.hongkongcard.model.HKCType;
import com.valredex.hongkongcard.model.Merchant;

import org.json.JSONArray;

/**
 * Merchant tab of the tabbed search; a row opens the merchant.
 */
public class SearchMerchantFragment extends SearchResultFragment {

    /**
     * The same object that createAdapter returns, kept with its own type so that clear and
     * addItemList can be called on it.
     */
    private SearchMerchantAdapter mAdapter;

    @Override
    protected HKCType getType() {
        return HKCType.MERCHANT;
    }

    @Override
    protected BaseAdapter createAdapter() {
        mAdapter = new SearchMerchantAdapter(getActivity());
        return mAdapter;
    }

    @Override
    protected void clearItems() {
        mAdapter.clear();
    }

    @Override
    protected void addItems(JSONArray items) {
        // Unlike the blog and forum tabs, merchant results are turned into a list rather than a
        // map before they are added.
        mAdapter.addItemList(Merchant.makeAllAsArrayList(items));
    }

    @Override
    protected void openItem(Object item) {
        Intent intent = new Intent(getActivity(), MerchantActivity.class);
        // The tapped item is cast to Merchant and passed under "item", the key MerchantActivity
        // reads its merchant from.
        intent.putExtra("item", (Merchant) item);
        startActivity(intent);
    }
}
