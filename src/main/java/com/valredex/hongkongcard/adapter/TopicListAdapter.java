/*
 * Binds Topic items into forum thread rows showing range, title, author, reply time, reply and
 * rating counts, a coloured status strip, and bold styling for topics with a notice. Topics are
 * stored in a map keyed by forum id, with mKeys holding the same ids in display order, and every
 * add or remove keeps the two in step. updateItem merges newer read and rating data into the
 * stored Topic in place. getView caches views in a ViewHolder that records the theme it was styled
 * for, reapplies switchTheme only when HKC.isDarkMode() has changed, then sets the title colour,
 * notice styling and status strip for the row.
 */
package com.valredex.hongkongcard.adapter;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valredex.hongkongcard.R;
import com.valredex.hongkongcard.core.HKC;
import com.valredex.hongkongcard.model.Topic;
import com.valredex.hongkongcard.utility.Utility;
import com.valredex.hongkongcard.view.IconTextView;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

public class TopicListAdapter extends BaseAdapter {
    private LinkedHashMap<String, Topic> itemList;
    private LinkedList<String> mKeys;

    public TopicListAdapter()
    {
        itemList = new LinkedHashMap<String, Topic>();
        mKeys = new LinkedList<String>();
    }

    public TopicListAdapter(LinkedHashMap<String, Topic> itemList)
    {
        // Stores the given map itself and copies its keys, in iteration order, into mKeys.
        this.itemList = itemList;
        mKeys = new LinkedList<String>();
        String[] keys = itemList.keySet().toArray(new String[itemList.size()]);
        for (int i = 0; i < keys.length; i++){
            mKeys.add(keys[i]);
        }
    }

    public void addItem(Topic topic) {
        //Add Item To Item List
        if( !itemList.containsKey(topic.getForumId()) ){
            itemList.put(topic.getForumId(), topic);
            mKeys.add(topic.getForumId());
        }
    }

    public void removeItem(int position)
    {
        //Remove Item At Certain Position
        itemList.remove(
            mKeys.get( ( position ) )
        );
        mKeys.remove(position);
    }

    public void removeItem(String forumId)
    {
        // Removing by id does not give a position, so mKeys is rebuilt from the map's remaining
        // keys, keeping their order.
        itemList.remove(forumId);
        mKeys = new LinkedList<String>();
        String[] keys = itemList.keySet().toArray(new String[itemList.size()]);
        for (int i = 0; i < keys.length; i++){
            mKeys.add(keys[i]);
        }
    }

    /**
     * Topics whose forum id is already present are skipped by addItem, so appending a page that
     * overlaps the list adds only the new topics.
     */
    public void addItemList(LinkedHashMap<String, Topic> topicList){
        for (Map.Entry<String, Topic> entry : topicList.entrySet()) {
            addItem(entry.getValue());
        }
    }
    
    /**
     * Changes the stored Topic in place, and only if its forum id is present. Positive values for
     * read page, read timestamp, total page and ratings overwrite the stored ones, while zero or
     * negative values leave them unchanged. For example, an update with totalPage 5 and
     * ratingSupport 0 changes only totalPage. The collect and notice flags are always copied.
     * Nothing redraws until the caller calls notifyDataSetChanged.
     */
    public void updateItem(Topic topic){
    	if( itemList.containsKey(topic.getForumId()) ){
    		Topic data = itemList.get(topic.getForumId());
    		
    		if(topic.getLastReadPage() > 0){
    			data.setLastReadPage(topic.getLastReadPage());
    		}
    		
    		if(topic.getLastReadTimestamp() > 0){
    			// Logs the incoming read timestamp next to the stored last reply time in
    			// milliseconds.
    			HKC.log("called " + topic.getLastReadTimestamp() + " " + data.getLastReplyTime().getTimeInMillis());
    			
    			data.setLastReadTimestamp(topic.getLastReadTimestamp());
    		}
    		
    		if(topic.getTotalPage() > 0){
    			data.setTotalPage(topic.getTotalPage());
    		}
    		
    		if(topic.getRatingSupport() > 0){
    			data.setRatingSupport(topic.getRatingSupport());
    		}
    		
            if(topic.getRatingOppose() > 0){
            	data.setRatingOppose(topic.getRatingOppose());
    		}
            
            data.setHasCollect(topic.isHasCollect());
            data.setHasNotice(topic.isHasNotice());
    	}
    }

    /**
     * Replaces both collections rather than clearing them, so a map passed to the constructor
     * keeps its contents.
     */
    public void clear(){
        itemList = new LinkedHashMap<String, Topic>();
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
		Topic topic =  itemList.get(
            mKeys.get(i)
        );
		
		// A new holder starts with hasNotice false, so the switchTheme call below leaves the
		// container background alone; the notice styling further down sets it.
		if( view == null ){
			ViewHolder holder = new ViewHolder();
			view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.topic_list_row, null);
			holder.container = (RelativeLayout) view.findViewById(R.id.topic_list_row_container);
			holder.statusView = view.findViewById(R.id.topic_list_status);
			holder.rangeTextView = (TextView) view.findViewById(R.id.topic_list_range_name);
			holder.titleTextView = (TextView) view.findViewById(R.id.topic_list_title);
			holder.userTextView = (TextView) view.findViewById(R.id.topic_list_username);
			holder.replyTimeTextView = (TextView) view.findViewById(R.id.topic_list_reply_time);
			holder.replyCountIconView = (IconTextView) view.findViewById(R.id.topic_list_reply_count_icon);
			holder.replyCountTextView = (TextView) view.findViewById(R.id.topic_list_reply_count);
			holder.supportCountIconView = (IconTextView) view.findViewById(R.id.topic_list_like_icon);
			holder.supportCountTextView = (TextView) view.findViewById(R.id.topic_list_like);
			holder.opposeCountIconView = (IconTextView) view.findViewById(R.id.topic_list_dislike_icon);
			holder.opposeCountTextView =  (TextView) view.findViewById(R.id.topic_list_dislike);
			holder.hasNoticeTextView = (IconTextView) view.findViewById(R.id.topic_has_notice);
            // Records the theme this holder was styled for, which later binds compare with
            // HKC.isDarkMode().
            holder.isDarkMode = HKC.isDarkMode();
            holder.isTop = false;

            switchTheme(holder);
			view.setTag(holder);
		}
		
		ViewHolder holder = (ViewHolder) view.getTag();

		// isTop and hasNotice are refreshed before the theme check, so switchTheme, if it runs,
		// sees this row's notice state.
		holder.isTop = topic.isTop();
		holder.hasNotice = topic.isHasNotice();

        // Only rows styled under the other theme are recoloured, so a theme switch reaches each
        // recycled row on its next bind.
        if(holder.isDarkMode != HKC.isDarkMode()){
            switchTheme(holder);
            holder.isDarkMode = HKC.isDarkMode();
        }

		// The title colour is set on every bind because top (pinned) rows override the theme colour.
		if(holder.isTop){
			holder.titleTextView.setTextColor(Color.rgb(25, 181, 254));
		}else{
			if( HKC.isDarkMode() ){
				holder.titleTextView.setTextColor(Color.rgb(255, 255, 255));
			}else{
				holder.titleTextView.setTextColor(Color.rgb(17, 17, 17));
			}
		}

		// Both branches set every affected field, so a recycled row never keeps the other state.
		if(holder.hasNotice){
			holder.rangeTextView.setTypeface(null, Typeface.BOLD);
			holder.titleTextView.setTypeface(null, Typeface.BOLD);
			holder.userTextView.setTypeface(null, Typeface.BOLD);
			holder.replyTimeTextView.setTypeface(null, Typeface.BOLD);
			holder.replyTimeTextView.setTextColor(Color.rgb(85, 172, 238));
			holder.hasNoticeTextView.setVisibility(View.VISIBLE);
			holder.hasNoticeTextView.changeTypeface(Typeface.ITALIC);
			if( HKC.isDarkMode() ){
				holder.container.setBackgroundColor(Color.rgb(119, 119, 119));
			}else{
				holder.container.setBackgroundColor(Color.argb(51, 215, 235, 255));
			}
		}else{
			holder.rangeTextView.setTypeface(null, Typeface.NORMAL);
			holder.titleTextView.setTypeface(null, Typeface.NORMAL);
			holder.userTextView.setTypeface(null, Typeface.NORMAL);
			holder.replyTimeTextView.setTypeface(null, Typeface.NORMAL);
			if( HKC.isDarkMode() ) {
                holder.replyTimeTextView.setTextColor(Color.rgb(170, 170, 170));
            }else{
                holder.replyTimeTextView.setTextColor(Color.GRAY);
            }
			holder.container.setBackgroundColor(Color.TRANSPARENT);
			holder.hasNoticeTextView.setVisibility(View.GONE);
		}
		
		// Status strip priority: a topic whose lastReadPage is not -1 and that has new replies
		// comes first, then a collected topic, then one with lastReadPage not -1 and nothing new.
		// Otherwise the strip is INVISIBLE, which keeps its space in the layout. For example, a
		// collected topic with lastReadPage 2 and new replies gets the first colour.
		if(topic.getLastReadPage() != -1 && topic.isHasNew()){
			holder.statusView.setVisibility(View.VISIBLE);
			holder.statusView.setBackgroundColor(0xFFE74C3C);
		}else if(topic.isHasCollect()){
			holder.statusView.setVisibility(View.VISIBLE);
			holder.statusView.setBackgroundColor(0xFF2150A2);
		}else if(topic.getLastReadPage() != -1 && !topic.isHasNew()){
			holder.statusView.setVisibility(View.VISIBLE);
			holder.statusView.setBackgroundColor(0xFF999999);
		}else{
			holder.statusView.setVisibility(View.INVISIBLE);
		}
		
		holder.rangeTextView.setText(topic.getRangeName());
		
		// An empty updateTime falls back to the formatted last reply time.
		if("".equals(topic.getUpdateTime())){
			holder.replyTimeTextView.setText(Utility.toDateString(topic.getLastReplyTime()));
		}else{
			holder.replyTimeTextView.setText(topic.getUpdateTime());
		}
		
		holder.titleTextView.setText(topic.getTitle());
		holder.userTextView.setText(topic.getCreateUserName());
        // Counts are turned into strings because TextView.setText(int) would treat the number as a
        // string resource id.
        holder.replyCountTextView.setText(topic.getReplyCount() + "");
		holder.supportCountTextView.setText(topic.getRatingSupport() + "");
		holder.opposeCountTextView.setText(topic.getRatingOppose() + "");

		return view;
	}
	
	/**
	 * isDarkMode, isTop and hasNotice record how the row was last styled, so getView can tell
	 * whether the theme needs to be reapplied.
	 */
	static class ViewHolder {
		RelativeLayout container;
	    View statusView;
	    TextView rangeTextView;
	    TextView titleTextView;
	    TextView userTextView;
	    TextView replyTimeTextView;
	    IconTextView replyCountIconView;
	    TextView replyCountTextView;
	    IconTextView supportCountIconView;
		TextView supportCountTextView;
		IconTextView opposeCountIconView;
		TextView opposeCountTextView;
		IconTextView hasNoticeTextView;	    
		boolean isDarkMode;
		boolean isTop;
		boolean hasNotice;
	}

    /**
     * Sets every theme-dependent text colour for the current HKC.isDarkMode(); the reply and
     * rating colours are the same in both themes. The container background is changed here only
     * for notice rows, because getView sets the background for the other rows.
     */
    private void switchTheme(ViewHolder viewHolder){
        if( HKC.isDarkMode() ){
			if(viewHolder.hasNotice){
				viewHolder.container.setBackgroundColor(Color.rgb(119, 119, 119));
			}
            viewHolder.rangeTextView.setTextColor( Color.rgb(170, 170, 170) );
            viewHolder.replyTimeTextView.setTextColor( Color.rgb(170, 170, 170) );
            viewHolder.titleTextView.setTextColor( Color.rgb(255, 255, 255) );
            viewHolder.userTextView.setTextColor( Color.rgb(204, 204, 204) );

            viewHolder.replyCountTextView.setTextColor( Color.rgb(46, 204, 113) );
            viewHolder.replyCountIconView.setTextColor( Color.rgb(46, 204, 113) );
            viewHolder.supportCountTextView.setTextColor( Color.rgb(25, 181, 254) );
            viewHolder.supportCountIconView.setTextColor( Color.rgb(25, 181, 254) );
            viewHolder.opposeCountTextView.setTextColor( Color.rgb(214, 69, 65) );
            viewHolder.opposeCountIconView.setTextColor( Color.rgb(214, 69, 65) );
        }else{
			if(viewHolder.hasNotice){
				viewHolder.container.setBackgroundColor(Color.argb(51, 215, 235, 255));
			}
			viewHolder.rangeTextView.setTextColor( Color.rgb(136, 136, 136) );
			viewHolder.replyTimeTextView.setTextColor( Color.rgb(136, 136, 136) );
            viewHolder.titleTextView.setTextColor( Color.rgb(17, 17, 17) );
            viewHolder.userTextView.setTextColor( Color.rgb(102, 102, 102) );

            viewHolder.replyCountTextView.setTextColor( Color.rgb(46, 204, 113) );
            viewHolder.replyCountIconView.setTextColor( Color.rgb(46, 204, 113) );
            viewHolder.supportCountTextView.setTextColor( Color.rgb(25, 181, 254) );
            viewHolder.supportCountIconView.setTextColor( Color.rgb(25, 181, 254) );
            viewHolder.opposeCountTextView.setTextColor( Color.rgb(214, 69, 65) );
            viewHolder.opposeCountIconView.setTextColor( Color.rgb(214, 69, 65) );
        }
    }
}
