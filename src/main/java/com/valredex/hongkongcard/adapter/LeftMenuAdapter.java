package com.valredex.hongkongcard.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valredex.hongkongcard.R;
import com.valredex.hongkongcard.core.HKC;
import com.valredex.hongkongcard.model.Category;

import java.util.LinkedHashMap;

/**
 * Lists the top-level categories in map insertion order, the same order MainActivity indexes
 * with. The clicked row is highlighted, and the profile row (type 3) carries the forum-notice
 * badge, which is registered with HKC.setNoticeCount so the menu can refresh it.
 */
public class LeftMenuAdapter extends BaseAdapter {

    private LinkedHashMap<String, Category> itemList;
    private String[] mKeys;
    private int clickPosition = -1;

    public LeftMenuAdapter(LinkedHashMap<String, Category> itemList) {
        this.itemList = itemList;
        mKeys = itemList.keySet().toArray(new String[itemList.size()]);
    }

    public void setClickPosition(int clickPosition) {
        this.clickPosition = clickPosition;
    }

    @Override
    public int getCount() {
        return mKeys.length;
    }

    @Override
    public Object getItem(int i) {
        return itemList.get(mKeys[i]);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    static class ViewHolder {
        TextView textView;
        TextView noticeView;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        Category menuItem = itemList.get(mKeys[i]);

        if (view == null) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.menu_main_left_row, null);
            holder = new ViewHolder();
            holder.textView = (TextView) view.findViewById(R.id.list_left_menu_text);
            holder.noticeView = (TextView) view.findViewById(R.id.list_left_menu_notice);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        holder.textView.setText(menuItem.getName());
        view.setBackgroundColor(i == clickPosition ? 0xFF2150A2 : Color.TRANSPARENT);

        if (menuItem.getType() == Category.TYPE_PROFILE) {
            HKC.setNoticeCount(holder.noticeView);
            showNotice(holder.noticeView);
        } else {
            // A recycled profile row no longer carries the badge.
            if (HKC.getNoticeCount() == holder.noticeView) {
                HKC.setNoticeCount(null);
            }
            holder.noticeView.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * Same rules as MainActivity's refresh: empty or 0 hides the badge, 1 to 99 shows the number,
     * more shows "99+".
     */
    private void showNotice(TextView noticeView) {
        int count = 0;
        if (HKC.isLoggedIn()) {
            try {
                count = Integer.parseInt(HKC.getCurrentUser().getForumNotice());
            } catch (NumberFormatException e) {
                count = 0;
            }
        }
        if (count > 0) {
            noticeView.setText(count <= 99 ? String.valueOf(count) : "99+");
            noticeView.setVisibility(View.VISIBLE);
        } else {
            noticeView.setVisibility(View.GONE);
        }
    }
}
