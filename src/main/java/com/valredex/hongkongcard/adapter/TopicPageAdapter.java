/*
 * Lists page numbers from 1 to totalPage for a page picker and marks the selected page with an
 * icon. A list shows changes to totalPage, selectedPage or layoutId only after it redraws, for
 * example after notifyDataSetChanged.
 */
package com.valredex.hongkongcard.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valredex.hongkongcard.R;
import com.valredex.hongkongcard.view.IconTextView;

public class TopicPageAdapter extends BaseAdapter {
    /**
     * totalPage defaults to 1, so one row shows. selectedPage is 1-based, and its default of -1
     * puts the icon on no row.
     */
    private int totalPage = 1, selectedPage = -1, layoutId;

    public TopicPageAdapter(){
        super();
        layoutId = R.layout.menu_topic_page_list_row;
    }

    public TopicPageAdapter(int totalPage){
        super();
        this.totalPage = totalPage;
        layoutId = R.layout.menu_topic_page_list_row;
    }

    public void setTotalPage(int totalPage){
        this.totalPage = totalPage;
    }

    public void setSelectedPage(int selectedPage){
        this.selectedPage = selectedPage;
    }

    public int getLayoutId() {
        return layoutId;
    }

    /**
     * Used only when a new row is inflated; rows already created keep the earlier layout.
     */
    public void setLayoutId(int layoutId) {
        this.layoutId = layoutId;
    }

    @Override
    public int getCount() {
        return totalPage;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;

        if(view == null){
            holder = new ViewHolder();
            LayoutInflater layoutInflater = LayoutInflater.from(
                    viewGroup.getContext()
            );

            view = layoutInflater.inflate(layoutId, null);
            holder.pageTextView = (TextView) view.findViewById(R.id.topic_page_textview);
            holder.selectedIconView = (IconTextView) view.findViewById(R.id.topic_page_selected_icon);
            view.setTag(holder);
        }else{
            holder = (ViewHolder) view.getTag();
        }

        // Positions are 0-based and labels are 1-based: position 0 shows page 1, and with
        // selectedPage 3 the icon appears at position 2.
        holder.pageTextView.setText("第 " + (i+1) + " 頁");

        holder.selectedIconView.setVisibility(((i+1 == selectedPage?View.VISIBLE:View.GONE)));

        return view;
    }

    static class ViewHolder{
        TextView pageTextView;
        IconTextView selectedIconView;
    }
}
