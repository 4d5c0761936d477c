/*
 * Holds merchant search results, deduplicated by merchant id in first-seen order, and binds each
 * one to a row of the search_wp_list_row layout. clear resets both collections and addItemList
 * appends. getItem reads position i of mKeys, then looks that id up in itemList.
 */
package com.valredex.hongkongcard.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valredex.hongkongcard.R;
import com.valredex.hongkongcard.model.Merchant;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;

/**
 * Merchant search results keyed by merchant id, kept in the order first added; a row shows the
 * name, the phone number and the address.
 */
public class SearchMerchantAdapter extends BaseAdapter {

    private LayoutInflater layoutInflater;
    private LinkedHashMap<String, Merchant> itemList;
    private LinkedList<String> mKeys;

    public SearchMerchantAdapter(Context context) {
        layoutInflater = LayoutInflater.from(context);
        clear();
    }

    public void clear() {
        itemList = new LinkedHashMap<String, Merchant>();
        mKeys = new LinkedList<String>();
    }

    public void addItemList(ArrayList<Merchant> merchants) {
        for (Merchant merchant : merchants) {
            // "-1" is Merchant's default id, set when the JSON has no merchant_id, so such
            // merchants are left out. Of two merchants with the same id, only the first is kept.
            if (!merchant.getMerchantId().equals("-1") && !itemList.containsKey(merchant.getMerchantId())) {
                itemList.put(merchant.getMerchantId(), merchant);
                mKeys.add(merchant.getMerchantId());
            }
        }
    }

    @Override
    public int getCount() {
        return itemList.size();
    }

    @Override
    public Object getItem(int i) {
        return itemList.get(mKeys.get(i));
    }

    @Override
    public long getItemId(int i) {
        // The position itself, so a row's id changes when rows shift.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.search_wp_list_row, null);
        }
        // The views are looked up again on every bind. The bank_name view carries the phone number
        // and short_content carries the address.
        Merchant merchant = (Merchant) getItem(position);
        ((TextView) convertView.findViewById(R.id.title)).setText(merchant.getMerchantName());
        ((TextView) convertView.findViewById(R.id.bank_name)).setText(merchant.getTel());
        ((TextView) convertView.findViewById(R.id.short_content)).setText(merchant.getAddress());
        return convertView;
    }
}
