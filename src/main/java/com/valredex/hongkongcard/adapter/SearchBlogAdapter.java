/*
 * Holds blog search results for a list, deduplicated by article id in first-seen order, and binds
 * each one to a row showing its title, author and category. clear starts empty collections,
 * addItemList appends new ids, and getItem maps a position through mKeys to the stored blog.
 */
package com.valredex.hongkongcard.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valredex.hongkongcard.R;
import com.valredex.hongkongcard.model.Blog;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Blog search results keyed by article id, kept in the order first added; rows as the forum
 * results' (title, author, category).
 */
public class SearchBlogAdapter extends BaseAdapter {

    private LayoutInflater layoutInflater;
    private LinkedHashMap<String, Blog> itemList;
    private LinkedList<String> mKeys;

    public SearchBlogAdapter(Context context) {
        layoutInflater = LayoutInflater.from(context);
        clear();
    }

    /**
     * Neither this nor addItemList calls notifyDataSetChanged, so the list shows the change only
     * after that is called.
     */
    public void clear() {
        itemList = new LinkedHashMap<String, Blog>();
        mKeys = new LinkedList<String>();
    }

    public void addItemList(LinkedHashMap<String, Blog> items) {
        for (Map.Entry<String, Blog> entry : items.entrySet()) {
            Blog blog = entry.getValue();
            // The key is the blog's own article id, not the entry key of the map passed in; a
            // repeated id keeps the first copy and its position.
            if (!itemList.containsKey(blog.getArticleId())) {
                itemList.put(blog.getArticleId(), blog);
                mKeys.add(blog.getArticleId());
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
            convertView = layoutInflater.inflate(R.layout.search_bf_list_row, null);
        }
        Blog blog = (Blog) getItem(position);
        ((TextView) convertView.findViewById(R.id.title)).setText(blog.getTitle());
        ((TextView) convertView.findViewById(R.id.author)).setText(blog.getAuthor());
        ((TextView) convertView.findViewById(R.id.other_info)).setText(blog.getCategory());
        return convertView;
    }
}
