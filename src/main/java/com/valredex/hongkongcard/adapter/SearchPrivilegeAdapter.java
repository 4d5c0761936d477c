/*
 * Holds Privilege search results in an ordered map keyed by news id, with a list of keys in
 * arrival order that gives each row its position. Entries are added singly or in batches, a
 * repeated news id is ignored, and clear replaces both collections. getView shows title, bank name
 * and short content, reusing inflated rows through a ViewHolder tag.
 */
package com.valredex.hongkongcard.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valredex.hongkongcard.R;
import com.valredex.hongkongcard.model.Privilege;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

public class SearchPrivilegeAdapter extends BaseAdapter {

	private LayoutInflater layoutInflater;
	private LinkedHashMap<String, Privilege> itemList;//all data
	private LinkedList<String> mKeys; //key set for post

	public SearchPrivilegeAdapter(Context context) {
		layoutInflater = LayoutInflater.from(context);
		itemList = new LinkedHashMap<String, Privilege>();
		mKeys = new LinkedList<String>();
	}

	/**
	 * New empty collections replace the old ones; notify the list afterwards so it stops showing
	 * removed rows.
	 */
	public void clear() {
		itemList = new LinkedHashMap<String, Privilege>();
		mKeys = new LinkedList<String>();
	}

	public void addItemList(LinkedHashMap<String, Privilege> items) {
		for (Map.Entry<String, Privilege> itemEntry : items.entrySet()) {
			Privilege offer = itemEntry.getValue();
			addItem(offer);
		}
	}

	/**
	 * The first offer stored under a news id wins; later ones with the same id are skipped, so no
	 * row appears twice.
	 */
	public void addItem(Privilege offer) {
		if (!itemList.containsKey(offer.getNewsId())) {
			itemList.put(offer.getNewsId(), offer);
			mKeys.add(offer.getNewsId());//add key
		}
	}
	
	@Override
	public int getCount() {
		return itemList.size();
	}
	
	@Override
	public Object getItem(int i) {
		// Position indexes the key list, and the key then fetches the privilege from the map.
		return itemList.get(mKeys.get(i));
	}
	
	@Override
	public long getItemId(int i) {
		return i;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		Privilege privilege = (Privilege)getItem(position);

		if (convertView == null) {
			// The row layout is inflated only for a new view; recycled views take their holder
			// from the tag.
			convertView = layoutInflater.inflate(R.layout.search_wp_list_row, null);

			viewHolder = new ViewHolder();
			viewHolder.title = (TextView) convertView.findViewById(R.id.title);
			viewHolder.bankName = (TextView) convertView.findViewById(R.id.bank_name);
			viewHolder.shortContent = (TextView) convertView.findViewById(R.id.short_content);

			convertView.setTag(viewHolder);

		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Text is set on every bind, because a recycled row still shows the previous privilege's
		// text.
		viewHolder.title.setText(privilege.getTitle());
		viewHolder.bankName.setText(privilege.getBankName());
		viewHolder.shortContent.setText(privilege.getShortContent());

		return convertView;
	}

	static class ViewHolder {
		TextView title;
		TextView bankName;
		TextView shortContent;
	}
}
