package com.valredex.hongkongcard.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Base of the keyed list adapters. itemList holds the items by key and mKeys their display order,
 * so both must change together. Subclasses pick the key in addItem and bind rows in getView.
 */
public abstract class HKCListAdapter extends BaseAdapter {
    protected Context mContext;
    protected LayoutInflater layoutInflater;
    protected ImageLoader imageLoader;
    protected DisplayImageOptions options;
    protected LinkedHashMap<String, Object> itemList;
    protected List<String> mKeys;

    public HKCListAdapter(Context context) {
        mContext = context;
        layoutInflater = LayoutInflater.from(context);
        imageLoader = ImageLoader.getInstance();
        options = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        itemList = new LinkedHashMap<String, Object>();
        mKeys = new LinkedList<String>();
    }

    /**
     * Adds an item under its key unless the key is already listed.
     */
    public abstract void addItem(Object item);

    /**
     * Replaces an item whose key is already listed; unknown keys are dropped.
     */
    public abstract void setItem(Object item);

    public void addItemList(LinkedHashMap<String, Object> list) {
        for (Map.Entry<String, Object> entry : list.entrySet()) {
            addItem(entry.getValue());
        }
    }

    public void clear() {
        itemList = new LinkedHashMap<String, Object>();
        mKeys = new LinkedList<String>();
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
}
