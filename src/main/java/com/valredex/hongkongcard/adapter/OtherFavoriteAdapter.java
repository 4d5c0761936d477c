package com.valredex.hongkongcard.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valredex.hongkongcard.R;
import com.valredex.hongkongcard.core.HKC;
import com.valredex.hongkongcard.model.HKCType;
import com.valredex.hongkongcard.model.OtherFavorite;

import java.util.ArrayList;

/**
 * The favourite welcome offers, privileges and blogs of the profile screen, in server order. A row
 * shows the title, the kind of item and a bookmark mark while it is still collected.
 */
public class OtherFavoriteAdapter extends BaseAdapter {

    private LayoutInflater layoutInflater;
    private String[] typeNames;
    private ArrayList<OtherFavorite> itemList = new ArrayList<OtherFavorite>();

    public OtherFavoriteAdapter(Context context) {
        layoutInflater = LayoutInflater.from(context);
        typeNames = context.getResources().getStringArray(R.array.result_tabs);
    }

    public void addItemList(ArrayList<OtherFavorite> list) {
        itemList.addAll(list);
    }

    public void setItem(int position, OtherFavorite item) {
        if (position >= 0 && position < itemList.size()) {
            itemList.set(position, item);
        }
    }

    public void clear() {
        itemList = new ArrayList<OtherFavorite>();
    }

    @Override
    public int getCount() {
        return itemList.size();
    }

    @Override
    public Object getItem(int i) {
        return itemList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.other_favorite_list_row, parent, false);
        }
        OtherFavorite item = itemList.get(position);

        TextView title = (TextView) convertView.findViewById(R.id.title);
        title.setText(item.getTitle());
        // Rows are rebuilt on a theme switch, so the title colour follows the current mode.
        title.setTextColor(HKC.isDarkMode() ? Color.WHITE : Color.rgb(17, 17, 17));

        String typeName = "";
        for (HKCType type : HKCType.values()) {
            if (type.getType().equals(item.getType()) && type.ordinal() < typeNames.length) {
                typeName = typeNames[type.ordinal()];
            }
        }
        ((TextView) convertView.findViewById(R.id.content_type)).setText(typeName);
        // Same colour as a collected topic in the topic list.
        convertView.findViewById(R.id.favorite_status).setVisibility(item.isHasCollect() ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }
}
