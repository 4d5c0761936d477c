/*
 * Holds one comment on a share, parsed from JSON and carried through a Parcel inside its Share.
 * make fills each field with an opt call and a default. makeAllAsHashMap keys the comments by
 * comment id and skips any whose id stayed -1. writeToParcel and the Parcel constructor must keep
 * the same field order.
 */
package com.valredex.hongkongcard.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareComment implements Parcelable {

    /**
     * -1 when the JSON has no usable comment_id; such comments never enter the map.
     */
    private int commentId = -1;
    /**
     * Read from the comment's own JSON object, not copied from the enclosing Share.
     */
    private int shareId = -1;
    private String content = "";
    private String createTime = "";
    private String updateTime = "";
    private User user = new User();

    public ShareComment() {

    }

    //Parcelling part
    public ShareComment(Parcel in) {
        // Reads follow the exact order of writeToParcel; any change must be made in both places.
        commentId = in.readInt();
        shareId = in.readInt();
        content = in.readString();
        createTime = in.readString();
        updateTime = in.readString();
        user = in.readParcelable(User.class.getClassLoader());
    }

    public static final Parcelable.Creator<ShareComment> CREATOR = new Parcelable.Creator<ShareComment>() {
        public ShareComment createFromParcel(Parcel in) {
            return new ShareComment(in);
        }

        public ShareComment[] newArray(int size) {
            return new ShareComment[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(commentId);
        dest.writeInt(shareId);
        dest.writeString(content);
        dest.writeString(createTime);
        dest.writeString(updateTime);
        // The User is written as a nested Parcelable and read back with User's class loader.
        dest.writeParcelable(user, flags);
    }


    /**
     * A null array throws a NullPointerException, which this catch does not handle; Share.make
     * catches it with its wider Exception handler.
     */
    public static LinkedHashMap<String, ShareComment> makeAllAsHashMap(JSONArray jsonArray) {
        LinkedHashMap<String, ShareComment> itemList = new LinkedHashMap<>();

        try {
            // A non-object element throws JSONException, which stops the loop; the comments parsed
            // so far are still returned.
            for (int i = 0; i < jsonArray.length(); i++) {
                ShareComment item = make(jsonArray.getJSONObject(i));
                // A repeated comment id replaces the earlier comment in place, keeping its first
                // position.
                if (item.commentId != -1) itemList.put(String.valueOf(item.commentId), item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return itemList;
    }

    public static ShareComment make(JSONObject jsonObject) {
        ShareComment item = new ShareComment();

        try {
            item.commentId = jsonObject.optInt("comment_id", -1);
            item.shareId = jsonObject.optInt("share_id", -1);
            item.content = jsonObject.optString("content", "");
            item.createTime = jsonObject.optString("created_at", "");
            item.updateTime = jsonObject.optString("updated_at", "");
            // optJSONObject gives null when "user" is missing or not an object, and that null is
            // passed to User.make.
            item.user = User.make(jsonObject.optJSONObject("user"));

        } catch (Exception e) {
            e.printStackTrace();
        }

        return item;
    }

    public int getCommentId() {
        return commentId;
    }

    public void setCommentId(int commentId) {
        this.commentId = commentId;
    }

    public int getShareId() {
        return shareId;
    }

    public void setShareId(int shareId) {
        this.shareId = shareId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
