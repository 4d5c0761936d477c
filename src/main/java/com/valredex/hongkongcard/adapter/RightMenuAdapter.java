/*
 * Supplies rows for a list of Category entries held in an insertion-ordered map, showing each
 * category's name, a back marker for back-type entries and an icon when the category's range is
 * non-empty. A key array, taken from the map each time a map is assigned, turns list positions
 * into map keys, so positions follow the map's insertion order. getLeftMenuIndex searches in that
 * same order by name. Rows are inflated once and reused through a ViewHolder kept in the view's
 * tag.
 */
package com.valredex.hongkongcard.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valredex.hongkongcard.R;
import com.valredex.hongkongcard.model.Category;
import com.valredex.hongkongcard.view.IconTextView;

import java.util.LinkedHashMap;

public class RightMenuAdapter extends BaseAdapter {

	private LinkedHashMap<String, Category> itemList;//all menu categories
	/**
	 * Key snapshot in map order, rebuilt only when a map is assigned; after changing the map, pass
	 * it through setItemList again so that getItem positions and getCount agree.
	 */
	private String[] mKeys; //keys for categories
	private OnClickListener mOnClickListener;

	public RightMenuAdapter() {
		itemList = new LinkedHashMap<String, Category>();
		mKeys = itemList.keySet().toArray(new String[itemList.size()]);
	}

	public RightMenuAdapter(LinkedHashMap<String, Category> itemList) {
		this.itemList = itemList;
		mKeys = itemList.keySet().toArray(new String[itemList.size()]);
	}

	/**
	 * Swaps the data and rebuilds the key snapshot; the list only redraws once the caller notifies
	 * it of the change.
	 */
	public void setItemList(LinkedHashMap<String, Category> itemList) {
		this.itemList = itemList;
		mKeys = itemList.keySet().toArray(new String[itemList.size()]);
	}
	
	@Override
	public int getCount() {
		return itemList.size();
	}
	
	@Override
	public Object getItem(int i) {
		// Position i is looked up through the i-th key, e.g. with keys [a, b, c] position 1
		// returns the Category stored under b.
		return itemList.get(mKeys[i]);
	}
	
	@Override
	public long getItemId(int i) {
		return i;
	}

	class ViewHolder {
		TextView textView;
		//shown when back action available
		IconTextView backIconView;
		IconTextView iconView;
	}
	
	@Override
	public View getView(final int i, View view, ViewGroup viewGroup) {
		ViewHolder viewHolder;
		
		final Category menuItem = itemList.get(mKeys[i]);
		
		if (view == null) {
			viewHolder = new ViewHolder();

			LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
			view = inflater.inflate(R.layout.menu_main_right_row, null);

			viewHolder.textView = (TextView) view.findViewById(R.id.list_right_menu_text);
			
			viewHolder.backIconView = (IconTextView)view.findViewById(R.id.list_right_menu_back);
			viewHolder.iconView = (IconTextView) view.findViewById(R.id.list_right_menu_icon);
			//add icon text
			viewHolder.iconView.setText("\ue60b");
			viewHolder.backIconView.setText("\ue60c");

			view.setTag(viewHolder);

		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		
		viewHolder.textView.setText(menuItem.getName());
        // Both branches set visibility because a recycled row may still carry the previous
        // category's state.
        if (menuItem.getType() == Category.TYPE_BACK) {
        	viewHolder.backIconView.setVisibility(View.VISIBLE);
        } else {
        	viewHolder.backIconView.setVisibility(View.GONE);
        }
        //set icon available only when expandable menu
        if (menuItem.getRange().size() <= 0) {
        	// INVISIBLE rather than GONE keeps the icon's space in the layout when the category
        	// has no range entries.
        	viewHolder.iconView.setVisibility(View.INVISIBLE);
        } else {
        	viewHolder.iconView.setVisibility(View.VISIBLE);
        }

		return view;
	}
	
	/**
	 * Linear search in map order that returns the first position whose category name matches, or
	 * -1 when none does; a null name throws because equals is called on it.
	 */
	public int getLeftMenuIndex(String name) {
		for (int i=0; i<itemList.size(); i++)
			if (name.equals(itemList.get(mKeys[i]).getName()))
				return i;
		return -1;
	}
	
	public void setOnClickListener(OnClickListener onClickListener) {
		this.mOnClickListener = onClickListener;
	}
}
