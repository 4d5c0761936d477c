/*
 * Holds one share post with its author and comments, built from the server's JSON and passed
 * between Android components as a Parcelable. make reads each field with an opt call, so a missing
 * key leaves a default (-1 for the id and counts, an empty string, false) instead of throwing;
 * makeAllAsHashMap then drops shares whose id stayed -1 and keys the rest by that id in array
 * order. writeToParcel and the Parcel constructor must handle the fields in the same order, and
 * the comment map is flattened into a key list and a value list for the trip.
 */
package com.valredex.hongkongcard.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Share implements Parcelable {

    /**
     * -1 marks a share whose JSON had no usable share_id; makeAllAsHashMap leaves such shares out.
     */
    private int shareId = -1;
    private String content = "";
    private String image = "";
    private String publishTime = "";
    private String updateTime = "";
    /**
     * Both counts default to -1, so a count missing from the JSON can be told apart from a real
     * zero.
     */
    private int likeCount = -1;
    private int replyCount = -1;
    private boolean isLiked = false;
    private User author = new User();
    /**
     * Keys are comment ids as strings, in the order ShareComment.makeAllAsHashMap met them in the
     * JSON array.
     */
    private LinkedHashMap<String, ShareComment> comments = new LinkedHashMap<>();

    /**
     * commentKeys and commentValues are parallel lists used only to carry comments through a
     * Parcel. They are rebuilt from comments on every write.
     */
    ArrayList<String> commentKeys = new ArrayList<>();
    ArrayList<ShareComment> commentValues = new ArrayList<>();

    public Share() {

    }

    //Parcelling part
    public Share(Parcel in) {
        // The reads must match the order of writeToParcel exactly: moving one read shifts every
        // later field onto the wrong value.
        shareId = in.readInt();
        content = in.readString();
        image = in.readString();
        publishTime = in.readString();
        updateTime = in.readString();
        likeCount = in.readInt();
        replyCount = in.readInt();
        isLiked = in.readByte() != 0;
        // Uses User's class loader so the Parcel can rebuild the nested User.
        author = in.readParcelable(User.class.getClassLoader());
        // The cast is unchecked because readSerializable returns Object; it holds because
        // writeToParcel wrote an ArrayList of String here.
        commentKeys = (ArrayList<String>) in.readSerializable();
        commentValues = new ArrayList<>();
        in.readTypedList(commentValues, ShareComment.CREATOR);
        comments = new LinkedHashMap<>();

        // Pairs commentKeys[i] with commentValues[i] to rebuild the map. This relies on both lists
        // having the same length, which holds because they were built from one map.
        if (commentKeys.size() > 0) {
            for (int i = 0; i < commentKeys.size(); i++) {
                comments.put(commentKeys.get(i), commentValues.get(i));
            }
        }
    }

    public static final Parcelable.Creator<Share> CREATOR = new Parcelable.Creator<Share>() {
        public Share createFromParcel(Parcel in) {
            return new Share(in);
        }

        public Share[] newArray(int size) {
            return new Share[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(shareId);
        dest.writeString(content);
        dest.writeString(image);
        dest.writeString(publishTime);
        dest.writeString(updateTime);
        dest.writeInt(likeCount);
        dest.writeInt(replyCount);
        // The flag travels as a byte, 1 or 0, and the constructor turns any nonzero byte back into
        // true.
        dest.writeByte((byte) (this.isLiked ? 1 : 0));
        dest.writeParcelable(author, flags);

        // keySet and values of one LinkedHashMap iterate in the same insertion order, so index i
        // in both lists belongs to the same entry.
        commentKeys = new ArrayList(comments.keySet());
        commentValues = new ArrayList(comments.values());

        // Keys go as one serialized ArrayList, and values as a typed list that the constructor
        // reads back with ShareComment.CREATOR.
        dest.writeSerializable(commentKeys);
        dest.writeTypedList(commentValues);
    }

    /**
     * Used when parsing JSON
     * parse json to hashmap
     * use for loop to call make single method
     */
    public static LinkedHashMap<String, Object> makeAllAsHashMap(JSONArray jsonArray) {
        LinkedHashMap<String, Object> itemList = new LinkedHashMap<>();

        try {
            // If an element is not a JSON object, getJSONObject throws, the catch ends the loop,
            // and only the shares parsed before it are returned.
            for (int i = 0; i < jsonArray.length(); i++) {
                Share item = make(jsonArray.getJSONObject(i));
                // For example share_id 42 is stored under "42"; a repeated id replaces the earlier
                // share but keeps its original place in the map.
                if (item.shareId != -1) itemList.put(String.valueOf(item.shareId), item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return itemList;
    }

    /**
     * Used when parsing JSON
     * parse one json object to a single share
     */
    public static Share make(JSONObject jsonObject) {
        Share item = new Share();

        try {
            item.shareId = jsonObject.optInt("share_id", -1);
            item.content = jsonObject.optString("content", "");
            item.image = jsonObject.optString("image", "");
            item.publishTime = jsonObject.optString("created_at", "");
            item.updateTime = jsonObject.optString("updated_at", "");
            item.likeCount = jsonObject.optInt("like_count", -1);
            item.replyCount = jsonObject.optInt("comment_count", -1);
            item.isLiked = jsonObject.optBoolean("liked", false);
            item.author = User.make(jsonObject.optJSONObject("user"));

            // Comments are parsed only when comment_count is positive; with 0 or a missing count
            // (-1) the map stays empty, even if the JSON holds comments.
            if (item.replyCount > 0) {
                // When "comments" is missing, optJSONArray gives null, and the
                // NullPointerException from the inner loop is caught below, so comments keeps its
                // empty map.
                item.comments = ShareComment.makeAllAsHashMap(jsonObject.optJSONArray("comments"));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return item;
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

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getPublishTime() {
        return publishTime;
    }

    public void setPublishTime(String publishTime) {
        this.publishTime = publishTime;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public int getReplyCount() {
        return replyCount;
    }

    public void setReplyCount(int replyCount) {
        this.replyCount = replyCount;
    }

    public boolean isLiked() {
        return isLiked;
    }

    public void setIsLiked(boolean isLiked) {
        this.isLiked = isLiked;
    }

    public User getAuthor() {
        return author;
    }

    public void setAuthor(User author) {
        this.author = author;
    }

    public LinkedHashMap<String, ShareComment> getComments() {
        return comments;
    }

    public void setComments(LinkedHashMap<String, ShareComment> comments) {
        this.comments = comments;
    }

}
