/*
 * Keeps a list of users keyed by uid: itemList holds each user and mKeys holds the display order,
 * and clear replaces both together. Pages are merged in with addItemList, which skips uids already
 * present. A changed user comes back through updateItem, which keeps its position. getView binds
 * one row and routes its follow button to the listener set with setBtnOnClickListener, passing
 * only the uid.
 */
package com.valredex.hongkongcard.adapter;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.valredex.hongkongcard.R;
import com.valredex.hongkongcard.core.HKC;
import com.valredex.hongkongcard.model.User;

import info.hoang8f.widget.FButton;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Users keyed by uid, in the order first added. Each row has the avatar, the nickname and a follow
 * button labelled and coloured like the profile screen's.
 */
public class FollowerAdapter extends BaseAdapter {

    /**
     * Receives the uid of the row whose follow button was tapped. The row's User can then be
     * fetched with getUser.
     */
    public interface OnFollowBtnClickListener {
        void onClick(String userId);
    }

    private LinkedHashMap<String, User> itemList;
    private LinkedList<String> mKeys;
    private OnFollowBtnClickListener btnOnClickListener;
    /**
     * Avatar options: the image is cached in memory and on disk, cleared before each load so a
     * recycled row never shows the previous user's picture, and drawn with a 20 dp corner radius
     * converted to pixels.
     */
    private DisplayImageOptions roundOptions = new DisplayImageOptions.Builder()
            .resetViewBeforeLoading(true)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .displayer(new RoundedBitmapDisplayer(HKC.dp2px(20)))
            .build();

    /**
     * clear() creates both collections, so a new adapter starts empty and ready for addItemList.
     */
    public FollowerAdapter() {
        clear();
    }

    public void setBtnOnClickListener(OnFollowBtnClickListener listener) {
        btnOnClickListener = listener;
    }

    /**
     * Returns null for a uid not in the list.
     */
    public User getUser(String userId) {
        return itemList.get(userId);
    }

    public void addItemList(LinkedHashMap<String, User> userList) {
        // Only the values are read. Each user is keyed by getUid() rather than by the map's own
        // key, so a duplicate uid, whether within the page or from earlier pages, keeps the first
        // user and its position.
        for (Map.Entry<String, User> entry : userList.entrySet()) {
            User user = entry.getValue();
            if (!itemList.containsKey(user.getUid())) {
                itemList.put(user.getUid(), user);
                mKeys.add(user.getUid());
            }
        }
    }

    /**
     * Replaces the listed user with the same uid; unknown users are ignored.
     */
    public void updateItem(User user) {
        // A null user is ignored. Putting an existing key into a LinkedHashMap keeps its insertion
        // position, and mKeys is left alone, so the row stays where it was.
        if (user != null && itemList.containsKey(user.getUid())) {
            itemList.put(user.getUid(), user);
        }
    }

    public void clear() {
        // Nothing here notifies the list, so the view changes only after notifyDataSetChanged is
        // called.
        itemList = new LinkedHashMap<String, User>();
        mKeys = new LinkedList<String>();
    }

    @Override
    public int getCount() {
        return itemList.size();
    }

    @Override
    public Object getItem(int i) {
        // Looks up the uid at position i in mKeys, then the user under it. getCount uses the map's
        // size, which matches the key count because every addition touches both collections.
        return itemList.get(mKeys.get(i));
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are inflated against the parent without being attached, so the row layout's
        // parameters apply. No holder is kept, so every field is bound again below.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.follower_list_row, parent, false);
        }
        final User user = (User) getItem(position);

        ImageLoader.getInstance().displayImage(user.getPresentIconUrl(), (ImageView) convertView.findViewById(R.id.avatar), roundOptions);
        TextView nickname = (TextView) convertView.findViewById(R.id.author);
        nickname.setText(user.getNickname());
        // The colour is set on every bind so rows follow a switch to dark mode: white in dark
        // mode, near-black otherwise.
        nickname.setTextColor(HKC.isDarkMode() ? Color.WHITE : Color.rgb(17, 17, 17));

        FButton followBtn = (FButton) convertView.findViewById(R.id.follow_btn);
        // Followed users get a light grey button with dark grey text, and others a blue button
        // with white text, each matching its label.
        if (user.isFollowed()) {
            followBtn.setText("取消追蹤");
            followBtn.setButtonColor(0xFFF3F3F3);
            followBtn.setTextColor(0xFF5E5E5E);
        } else {
            followBtn.setText("追蹤");
            followBtn.setButtonColor(0xFF3498DB);
            followBtn.setTextColor(Color.WHITE);
        }
        // The click is ignored when no listener is set. The uid passed is the one bound to this
        // row on this bind.
        followBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (btnOnClickListener != null) {
                    btnOnClickListener.onClick(user.getUid());
                }
            }
        });
        return convertView;
    }
}
