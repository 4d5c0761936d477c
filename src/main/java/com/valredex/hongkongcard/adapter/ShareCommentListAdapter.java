/*
 * Shows ShareComment entries with a rounded avatar, the author's nickname in bold colored HTML
 * ahead of the comment text, and the creation time. Tapping a row opens the author's profile when
 * the user is logged in and otherwise shows a toast. Entries live in a map keyed by the comment id
 * as a string, plus a key list that fixes row order. addItem appends unseen ids, while
 * updateItemList puts a new batch first and keeps earlier entries after it. Fields are protected,
 * so subclasses work on the same storage.
 */
package com.valredex.hongkongcard.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valredex.hongkongcard.R;
import com.valredex.hongkongcard.activity.ProfileActivity;
import com.valredex.hongkongcard.core.HKC;
import com.valredex.hongkongcard.model.ShareComment;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

public class ShareCommentListAdapter extends BaseAdapter {

	protected LayoutInflater layoutInflater;
	protected LinkedHashMap<String, Object> itemList;
	protected LinkedList<String> mKeys; //key set for ShareComment
	protected ImageLoader imageLoader;
	protected Context mContext;
	
	private DisplayImageOptions roundOptions;
	
	public ShareCommentListAdapter(Context context) {
		mContext = context;
		layoutInflater = LayoutInflater.from(mContext);
		itemList = new LinkedHashMap<String, Object>();
		mKeys = new LinkedList<String>();
		imageLoader = ImageLoader.getInstance();
		// Built once and shared by every row: reset before loading so a recycled row does not show
		// the previous avatar, cache in memory and on disk, use RGB_565 for lower memory use, and
		// round the corners with a 20dp radius converted to pixels.
		roundOptions = new DisplayImageOptions.Builder()
		.resetViewBeforeLoading(true)
		.cacheInMemory(true).cacheOnDisk(true)
		.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.displayer(new RoundedBitmapDisplayer(HKC.dp2px(20)))
		.build();
	}
	
	public void addItemList(LinkedHashMap<String, ShareComment> itemList) {
		for (Map.Entry<String, ShareComment> shareCommentItem : itemList.entrySet()) {
			ShareComment sc = shareCommentItem.getValue();
			addItem(sc);
		}
	}

	/**
	 * Keys are the comment id as a string, so an id already present is skipped and the first
	 * stored comment stays.
	 */
	public void addItem(ShareComment shareComment) {
		//check existence
		if (!itemList.containsKey(String.valueOf(shareComment.getCommentId()))) {
			itemList.put(String.valueOf(shareComment.getCommentId()), shareComment);
			mKeys.add(String.valueOf(shareComment.getCommentId()));//add key
		}
	}

	public void updateItemList(LinkedHashMap<String, ShareComment> items) {
		//backup previous
		LinkedHashMap<String, Object> oldItemList = (LinkedHashMap<String, Object>) itemList.clone();
		LinkedList<String> oldKeys = (LinkedList<String>) mKeys.clone();
		// With old keys [5, 4] and a new batch [7, 5], the order becomes [7, 5, 4]; for the shared
		// id 5 the map keeps the earlier object, because putAll runs last.
		itemList.clear();
		mKeys.clear();
		for (Map.Entry<String, ShareComment> shareCommentItem : items.entrySet()) {
			ShareComment sc = shareCommentItem.getValue();
			addItem(sc);
		}
		//append previous items after the new ones, each key once
		itemList.putAll(oldItemList);
		for (String key : oldKeys) {
			// The contains check keeps each key once, so a row count matching the map size holds.
			if (!mKeys.contains(key)) mKeys.add(key);
		}
	}
	
	static class ViewHolder {
		ImageView avatar;
		TextView content;
		TextView time;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		final ShareComment shareComment = (ShareComment)getItem(position);

		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.share_comment_list_row, null);
			viewHolder = new ViewHolder();
			viewHolder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
			viewHolder.content = (TextView) convertView.findViewById(R.id.textView_content);
			viewHolder.time = (TextView) convertView.findViewById(R.id.textView_time);
			convertView.setTag(viewHolder);

		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		//load avatar icon
		imageLoader.displayImage(shareComment.getUser().getPresentIconUrl(), viewHolder.avatar, roundOptions);
		// The nickname is wrapped in bold colored tags and followed by a space and the content,
		// and the whole string is parsed as HTML.
		viewHolder.content.setText(Html.fromHtml("<strong><font color=\"#4057a2\">"
				+ shareComment.getUser().getNickname() + "</font></strong> " + shareComment.getContent()));
		viewHolder.time.setText(shareComment.getCreateTime());
		// The listener is replaced on every bind so that it captures this row's comment rather
		// than one from a recycled row.
		convertView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Login is checked at click time, so a login made after the row was drawn takes
				// effect.
				if (!HKC.isLoggedIn()) {//require login first
					HKC.toast(mContext.getString(R.string.require_login), Toast.LENGTH_SHORT);
				} else {
					Intent intent = new Intent(mContext, ProfileActivity.class);
					// ProfileActivity receives the comment's author under the "user" key.
					intent.putExtra("user", shareComment.getUser());
					mContext.startActivity(intent);
				}
			}
		});
		return convertView;
	}

	@Override
	public int getCount() {
		return itemList.size();
	}

	@Override
	public Object getItem(int position) {
		// Position selects a key from the key list, which fetches the comment from the map.
		return itemList.get(mKeys.get(position));
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
