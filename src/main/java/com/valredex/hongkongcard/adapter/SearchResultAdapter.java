package com.valredex.hongkongcard.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valredex.hongkongcard.R;
import com.valredex.hongkongcard.model.HKCType;
import com.valredex.hongkongcard.model.SearchResult;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * The mixed search results of SearchResultActivityV2, kept in the order first added. Each row
 * shows the title and the name of its content type.
 */
public class SearchResultAdapter extends BaseAdapter {

    private LayoutInflater layoutInflater;
    private String[] typeNames;
    private LinkedHashMap<String, SearchResult> itemList;
    private LinkedList<String> mKeys;

    public SearchResultAdapter(Context context) {
        layoutInflater = LayoutInflater.from(context);
        // Tab names in HKCType order, e.g. the name of "WelcomeOffer" is the welcome offer tab's.
        typeNames = context.getResources().getStringArray(R.array.result_tabs);
        clear();
    }

    public void clear() {
        itemList = new LinkedHashMap<String, SearchResult>();
        mKeys = new LinkedList<String>();
    }

    /**
     * A key already listed (from an earlier page) keeps its first copy and position.
     */
    public void addItemList(LinkedHashMap<String, SearchResult> items) {
        for (Map.Entry<String, SearchResult> entry : items.entrySet()) {
            if (!itemList.containsKey(entry.getKey())) {
                itemList.put(entry.getKey(), entry.getValue());
                mKeys.add(entry.getKey());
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
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.search_result_list_row, parent, false);
        }
        SearchResult item = (SearchResult) getItem(position);
        ((TextView) convertView.findViewById(R.id.title)).setText(item.getTitle());

        String typeName = "";
        for (HKCType type : HKCType.values()) {
            if (type.getType().equalsIgnoreCase(item.getContentType()) && type.ordinal() < typeNames.length) {
                typeName = typeNames[type.ordinal()];
            }
        }
        ((TextView) convertView.findViewById(R.id.content_type)).setText(typeName);
        return convertView;
    }
}
