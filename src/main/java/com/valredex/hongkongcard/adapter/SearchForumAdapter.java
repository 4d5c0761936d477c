/*
 * Collects Topic search results in an ordered map keyed by forum id, with a parallel list of keys
 * that fixes row order to the order in which topics were first added. addItem and addItemList grow
 * both collections together, and clear swaps in empty ones. updateItem merges reading progress,
 * page count, ratings and the collect flag into a topic already held, in place. getView shows
 * title, creator name and range name, reusing rows through a ViewHolder tag.
 */
package com.valredex.hongkongcard.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valredex.hongkongcard.R;
import com.valredex.hongkongcard.core.HKC;
import com.valredex.hongkongcard.model.Topic;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

public class SearchForumAdapter extends BaseAdapter {

	private LayoutInflater layoutInflater;
	private LinkedHashMap<String, Topic> itemList;//all data
	private LinkedList<String> mKeys; //key set for post

	public SearchForumAdapter(Context context) {
		layoutInflater = LayoutInflater.from(context);
		itemList = new LinkedHashMap<String, Topic>();
		mKeys = new LinkedList<String>();
	}

	/**
	 * A topic whose forum id is already present is dropped, so the first one added is kept; map
	 * and key list always grow together, so getCount and getItem stay consistent.
	 */
	public void addItem(Topic topic) {
		if (!itemList.containsKey(topic.getForumId())) {
			itemList.put(topic.getForumId(), topic);
			mKeys.add(topic.getForumId());//add key
		}
	}

	public void addItemList(LinkedHashMap<String, Topic> topicList) {
		for (Map.Entry<String, Topic> topicEntry : topicList.entrySet()) {
			Topic topic = topicEntry.getValue();
			addItem(topic);
		}
	}

	/**
	 * Fresh collections replace the old ones; the list must be notified afterwards to drop its
	 * rows.
	 */
	public void clear() {
		itemList = new LinkedHashMap<String, Topic>();
		mKeys = new LinkedList<String>();
	}
	
	/**
	 * Topics not already held are ignored rather than added. Each counter overwrites only when it
	 * is above zero, e.g. lastReadPage 3 replaces the stored value while 0 keeps it. The collect
	 * flag is copied unconditionally.
	 */
	public void updateItem(Topic topic) {//update topic info
		if (itemList.containsKey(topic.getForumId())) {
			Topic topicObject = itemList.get(topic.getForumId());
			if (topic.getLastReadPage() > 0)
				topicObject.setLastReadPage(topic.getLastReadPage());
			if (topic.getLastReadTimestamp() > 0) {
				// Log output only; it reads the stored topic's last reply time, which must
				// therefore be set whenever a read timestamp arrives.
				HKC.log("called " + topic.getLastReadTimestamp() + " " + topicObject.getLastReplyTime().getTimeInMillis());
				topicObject.setLastReadTimestamp(topic.getLastReadTimestamp());
			}
			if (topic.getTotalPage() > 0)
				topicObject.setTotalPage(topic.getTotalPage());
			if (topic.getRatingSupport() > 0)
				topicObject.setRatingSupport(topic.getRatingSupport());
			if (topic.getRatingOppose() > 0)
				topicObject.setRatingOppose(topic.getRatingOppose());
			topicObject.setHasCollect(topic.isHasCollect());
		}
	}
	
	@Override
	public int getCount() {
		return itemList.size();
	}
	
	@Override
	public Object getItem(int i) {
		// Position to key through the key list, then key to topic through the map.
		return itemList.get(mKeys.get(i));
	}
	
	@Override
	public long getItemId(int i) {
		return i;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		Topic topic = (Topic)getItem(position);

		if (convertView == null) {
			// Inflated only when no recycled view is offered; otherwise the holder stored in the
			// tag saves repeating the findViewById lookups.
			convertView = layoutInflater.inflate(R.layout.search_bf_list_row, null);

			viewHolder = new ViewHolder();
			viewHolder.title = (TextView) convertView.findViewById(R.id.title);
			viewHolder.author = (TextView) convertView.findViewById(R.id.author);
			viewHolder.rangeName = (TextView) convertView.findViewById(R.id.other_info);

			convertView.setTag(viewHolder);

		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		viewHolder.title.setText(topic.getTitle());
		viewHolder.author.setText(topic.getCreateUserName());
		viewHolder.rangeName.setText(topic.getRangeName());

		return convertView;
	}

	static class ViewHolder {
		TextView title;
		TextView rangeName;
		TextView author;
	}
}
