/*
 * Fills in the welcome offer side of the search tab that SearchResultFragment runs, which asks for
 * the adapter once while it builds its view.
 */
package com.valredex.hongkongcard.activity.fragment;

import android.content.Intent;
import android.widget.BaseAdapter;

import com.valredex.hongkongcard.activity.WelcomeOfferActivity;
import com.valredex.hongkongcard.adapter.SearchWelcomeOfferAdapter;
import com.valredex.hongkongcard.model.HKCType;
import com.valredex.hongkongcard.model.WelcomeOffer;

import org.json.JSONArray;

/**
 * Welcome offer tab of the tabbed search; a row opens the card's welcome offer.
 */
public class SearchWelcomeOfferFragment extends SearchResultFragment {

    private SearchWelcomeOfferAdapter mAdapter;

    @Override
    protected HKCType getType() {
        return HKCType.WELCOME_OFFER;
    }

    @Override
    protected BaseAdapter createAdapter() {
        mAdapter = new SearchWelcomeOfferAdapter(getActivity());
        return mAdapter;
    }

    @Override
    protected void clearItems() {
        // This runs only after createAdapter has set mAdapter, because the base class skips
        // clearing while its view is absent.
        mAdapter.clear();
    }

    @Override
    protected void addItems(JSONArray items) {
        mAdapter.addItemList(WelcomeOffer.makeSearchResultAsHashMap(items));
    }

    @Override
    protected void openItem(Object item) {
        Intent intent = new Intent(getActivity(), WelcomeOfferActivity.class);
        // The tapped row's object, cast to WelcomeOffer, goes to the new screen under the extra
        // key "item".
        intent.putExtra("item", (WelcomeOffer) item);
        startActivity(intent);
    }
}
