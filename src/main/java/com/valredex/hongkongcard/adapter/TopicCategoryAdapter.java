/*
 * Supplies rows that show each TopicCategory's range name for a menu list. Categories are stored
 * in a map keyed by range id, and mKeys keeps those ids in list order. getItem and getView use
 * mKeys to turn a position into a map key.
 */
package com.valredex.hongkongcard.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valredex.hongkongcard.R;
import com.valredex.hongkongcard.model.TopicCategory;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

public class TopicCategoryAdapter extends BaseAdapter{

    private LayoutInflater mInflater;
    private LinkedHashMap<String, TopicCategory> itemList;
    private LinkedList<String> mKeys;

    public TopicCategoryAdapter(Context context)
    {
        mInflater = LayoutInflater.from(context);
        itemList = new LinkedHashMap<String, TopicCategory>();
        mKeys = new LinkedList<String>();
    }

    /**
     * Uses the given map itself as storage and copies its current keys, in iteration order, into
     * mKeys.
     */
    public TopicCategoryAdapter(Context context, LinkedHashMap<String, TopicCategory> itemList)
    {
        mInflater = LayoutInflater.from(context);
        this.itemList = itemList;
        mKeys = new LinkedList<String>();
        String[] keys = itemList.keySet().toArray(new String[itemList.size()]);
        for (int i = 0; i < keys.length; i++){
            mKeys.add(keys[i]);
        }
    }

    public void addItem(TopicCategory topicCategory) {
        // A range id that is already present is skipped, keeping the first category and its
        // position.
        if( !itemList.containsKey(topicCategory.getRangeId()) ){
            itemList.put(topicCategory.getRangeId(), topicCategory);
            mKeys.add(topicCategory.getRangeId());
        }
    }

    public void removeItem(int position)
    {
        // The key is read from mKeys before it is removed there. Reversing the two steps would
        // remove the wrong map entry.
        itemList.remove(
            mKeys.get( ( position ) )
        );
        mKeys.remove(position);
    }

    public void addItemList(LinkedHashMap<String, TopicCategory> itemList){
    	for (Map.Entry<String, TopicCategory> entry : itemList.entrySet()) {
    	    addItem(entry.getValue());
    	}
    }

    public void clear(){
    	// Swaps in new empty collections, so a map passed to the constructor keeps its contents.
    	itemList = new LinkedHashMap<String, TopicCategory>();
        mKeys = new LinkedList<String>();
    }
    
    @Override
    public int getCount()
    {
        return itemList.size();
    }

    @Override
    public Object getItem(int i)
    {
        return itemList.get(
          mKeys.get(i)
        );
    }

    @Override
    public long getItemId(int i)
    {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup)
    {
        TopicCategory item =  itemList.get(
            mKeys.get(i)
        );
        // A fresh row is inflated on every call; the view argument passed in for reuse is not
        // used.
        View rowView = mInflater.inflate(R.layout.menu_create_topic_category, null);
        TextView textView = (TextView) rowView.findViewById(R.id.menu_text_view);
        textView.setText(item.getRangeName());
        return rowView;
    }

}
