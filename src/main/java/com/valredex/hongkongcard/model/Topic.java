/*
 * Holds one forum topic, parsed from two JSON shapes: make reads full topic-list entries, and
 * makeResult reads search results with other key names and fewer fields. Both list builders key
 * topics by forumId in array order and skip topics whose id stayed "-1". Besides server data, a
 * topic carries reading progress (last read page, post and timestamp), and setLastReadTimestamp
 * derives hasNew by comparing that timestamp with lastReplyTime, both in milliseconds.
 * writeToParcel and the Parcel constructor must keep one field order, and getForumId and getTitle
 * carry @Override, so they implement Forum.
 */
package com.valredex.hongkongcard.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Topic implements Forum {

    public static final String FORUM_ID = "forum_id";
    public static final String RANGE_ID = "range_id";
    public static final String TITLE = "title";
    public static final String RANGE_NAME = "range_name";
    public static final String SUPPORT = "support";
    public static final String OPPOSE = "oppose";
    public static final String TOTAL_PAGE = "total_page";
    public static final String LAST_READ_PAGE = "last_read_page";
    public static final String LAST_READ_POST_ID = "last_read_post_id";

    /**
     * HAS_COLLECT is also the JSON key that make reads for hasCollect.
     */
    public static final String HAS_COLLECT = "has_collect";


    /**
     * "-1" stands for no id; both list builders drop topics that still hold it.
     */
    private String forumId;
    private String rangeId;
    private String rangeName;
    private String title;
    private boolean isTop;
    private String createUserId;
    private String createUserName;
    private int ratingSupport;
    private int ratingOppose;
    private int replyCount;
    private int totalPage;
    /**
     * Epoch milliseconds; make converts the server's seconds by multiplying by 1000.
     */
    private Calendar lastReplyTime;
    private int lastReadPage;
    private int lastReadPostId;
    /**
     * -1 until set; it is compared in milliseconds with lastReplyTime, so callers must pass
     * milliseconds.
     */
    private long lastReadTimestamp;

    private boolean hasCollect;
    private boolean hasNotice;
    /**
     * make never sets this; it changes only through setLastReadTimestamp, setHasNew or
     * unparcelling.
     */
    private boolean hasNew;
    private String updateTime;

    //Parcelling part
    public Topic(Parcel in) {
        // The reads must match writeToParcel field for field; a mismatch shifts every later value.
        forumId = in.readString();
        rangeId = in.readString();
        rangeName = in.readString();
        title = in.readString();
        ratingSupport = in.readInt();
        ratingOppose = in.readInt();
        replyCount = in.readInt();
        totalPage = in.readInt();
        lastReadPage = in.readInt();
        lastReadPostId = in.readInt();
        lastReadTimestamp = in.readLong();
        hasCollect = in.readByte() != 0;
        hasNotice = in.readByte() != 0;
        // A new Calendar is created and only the instant is restored, so any time zone of the
        // sender's Calendar is not carried over.
        lastReplyTime = Calendar.getInstance();
        lastReplyTime.setTimeInMillis(in.readLong());
        updateTime = in.readString();
        createUserId = in.readString();
        createUserName = in.readString();
        isTop = in.readByte() != 0;
        hasNew = in.readByte() != 0;
    }

    public static final Parcelable.Creator<Topic> CREATOR = new Parcelable.Creator<Topic>() {
        public Topic createFromParcel(Parcel in) {
            return new Topic(in);
        }

        public Topic[] newArray(int size) {
            return new Topic[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(forumId);
        dest.writeString(rangeId);
        dest.writeString(rangeName);
        dest.writeString(title);
        dest.writeInt(ratingSupport);
        dest.writeInt(ratingOppose);
        dest.writeInt(replyCount);
        dest.writeInt(totalPage);
        dest.writeInt(lastReadPage);
        dest.writeInt(lastReadPostId);
        dest.writeLong(lastReadTimestamp);
        dest.writeByte((byte) (this.hasCollect ? 1 : 0));
        dest.writeByte((byte) (this.hasNotice ? 1 : 0));
        dest.writeLong(lastReplyTime.getTimeInMillis());
        dest.writeString(updateTime);
        dest.writeString(createUserId);
        dest.writeString(createUserName);
        dest.writeByte((byte) (this.isTop ? 1 : 0));
        dest.writeByte((byte) (this.hasNew ? 1 : 0));
    }


    /**
     * Used when parsing JSON
     * parse json to hashmap
     * use for loop to call make single method
     */
    public static LinkedHashMap<String, Topic> makeAllAsHashMap(JSONArray jsonArray) {
        LinkedHashMap<String, Topic> itemList = new LinkedHashMap<>();

        try {
            // A non-object element throws JSONException, and the empty catch ends the loop
            // silently, returning the topics parsed so far.
            for (int i = 0; i < jsonArray.length(); i++) {
                Topic item = make(jsonArray.getJSONObject(i));
                if (item.forumId != null && !item.forumId.equals("-1"))
                    itemList.put(item.forumId, item);
            }
        } catch (JSONException e) {
        }

        return itemList;
    }


    /**
     * Used when parsing JSON
     * parse one json object to a single topic
     */
    public static Topic make(JSONObject jsonObject) {
        Topic item = new Topic();
        try {
            item.forumId = jsonObject.optString("forum_id", "-1");
            item.rangeId = jsonObject.optString("range_id", "-1");
            item.rangeName = jsonObject.optString("range_name", "");
            item.title = jsonObject.optString("title", "");
            item.isTop = jsonObject.optBoolean("istop", false);
            item.createUserId = jsonObject.optString("post_uid", "-1");
            item.createUserName = jsonObject.optString("post_user", "");
            item.ratingSupport = jsonObject.optInt("rating_support", 0);
            item.ratingOppose = jsonObject.optInt("rating_oppose", 0);
            item.replyCount = jsonObject.optInt("reply_count", 0);
            item.totalPage = jsonObject.optInt("total_page", 0);
            // Example: last_reply_time 1500000000 seconds becomes 1500000000000 ms; a missing
            // value gives 0, the epoch start.
            item.lastReplyTime.setTimeInMillis(jsonObject.optLong("last_reply_time", 0) * 1000);
            item.hasCollect = jsonObject.optBoolean(HAS_COLLECT, false);
            item.hasNotice = jsonObject.optBoolean("notice", false);

            // optLong without a fallback gives 0 for a missing key, so when both keys are missing,
            // or both hold the same number, updateTime is empty; otherwise the raw updated_at
            // string is kept.
            if (jsonObject.optLong("updated_at") != jsonObject.optLong("last_reply_time")) {
                item.updateTime = jsonObject.optString("updated_at", "");
            } else {
                item.updateTime = "";
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return item;
    }


    /**
     * Used when parsing JSON
     * parse search result json to hashmap
     * use for loop to call makeResult single method
     */
    public static LinkedHashMap<String, Topic> makeSearchResultAsHashMap(JSONArray jsonArray) {
        // Same filtering and ordering as makeAllAsHashMap, but each element is read with
        // makeResult's search-result keys.
        LinkedHashMap<String, Topic> itemList = new LinkedHashMap<>();

        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                Topic item = makeResult(jsonArray.getJSONObject(i));
                if (item.forumId != null && !item.forumId.equals("-1"))
                    itemList.put(item.forumId, item);
            }
        } catch (JSONException e) {
        }

        return itemList;
    }

    /**
     * Reads only five fields; the others keep the constructor defaults, so rangeId stays "-1",
     * counts stay 0, and lastReplyTime is the moment of parsing.
     */
    private static Topic makeResult(JSONObject jsonObject) {
        Topic item = new Topic();
        try {
            item.forumId = jsonObject.optString("forum_id", "-1");
            item.rangeName = jsonObject.optString("fm_range_name", "");
            item.title = jsonObject.optString("forum_title", "");
            item.createUserId = jsonObject.optString("Member_id", "-1");
            item.createUserName = jsonObject.optString("Nick_Name", "");

        } catch (Exception e) {
            e.printStackTrace();
        }

        return item;
    }

    /**
     * Fixes the defaults that make and makeResult fall back on. rangeName starts as "-1" here, but
     * make turns a missing range_name into an empty string.
     */
    public Topic() {
        this.forumId = "-1";
        this.rangeId = "-1";
        this.rangeName = "-1";
        this.title = "";
        this.isTop = false;
        this.createUserId = "-1";
        this.createUserName = "";
        this.ratingSupport = 0;
        this.ratingOppose = 0;
        this.replyCount = 0;
        this.totalPage = 0;
        // Calendar.getInstance holds the current time, so a topic not filled by make reports its
        // creation moment as its last reply.
        this.lastReplyTime = Calendar.getInstance();
        this.lastReadPage = -1;
        this.lastReadPostId = -1;
        this.lastReadTimestamp = -1;
        this.hasCollect = false;
        this.hasNotice = false;
        this.hasNew = false;
        this.updateTime = "";
    }


    @Override
    public String getForumId() {
        return forumId;
    }

    public void setForumId(String forumId) {
        this.forumId = forumId;
    }

    public String getRangeId() {
        return rangeId;
    }

    public void setRangeId(String rangeId) {
        this.rangeId = rangeId;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isTop() {
        return isTop;
    }

    public void setTop(boolean isTop) {
        this.isTop = isTop;
    }

    public String getCreateUserId() {
        return createUserId;
    }

    public void setCreateUserId(String createUserId) {
        this.createUserId = createUserId;
    }

    public String getCreateUserName() {
        return createUserName;
    }

    public void setCreateUserName(String createUserName) {
        this.createUserName = createUserName;
    }

    public int getRatingSupport() {
        return ratingSupport;
    }

    public void setRatingSupport(int ratingSupport) {
        this.ratingSupport = ratingSupport;
    }

    public int getRatingOppose() {
        return ratingOppose;
    }

    public void setRatingOppose(int ratingOppose) {
        this.ratingOppose = ratingOppose;
    }

    public int getReplyCount() {
        return replyCount;
    }

    public void setReplyCount(int replyCount) {
        this.replyCount = replyCount;
    }

    public int getTotalPage() {
        return totalPage;
    }

    public void setTotalPage(int totalPage) {
        this.totalPage = totalPage;
    }

    public Calendar getLastReplyTime() {
        return lastReplyTime;
    }

    /**
     * hasNew is not recomputed here, so set the reply time before calling setLastReadTimestamp if
     * hasNew must reflect it.
     */
    public void setLastReplyTime(Calendar lastReplyTime) {
        this.lastReplyTime = lastReplyTime;
    }

    public int getLastReadPage() {
        return lastReadPage;
    }

    public void setLastReadPage(int lastReadPage) {
        this.lastReadPage = lastReadPage;
    }

    public int getLastReadPostId() {
        return lastReadPostId;
    }

    public void setLastReadPostId(int lastReadPostId) {
        this.lastReadPostId = lastReadPostId;
    }

    public String getRangeName() {
        return rangeName;
    }

    public void setRangeName(String rangeName) {
        this.rangeName = rangeName;
    }

    public boolean isHasCollect() {
        return hasCollect;
    }

    public void setHasCollect(boolean hasCollect) {
        this.hasCollect = hasCollect;
    }

    public boolean isHasNotice() {
        return hasNotice;
    }

    public void setHasNotice(boolean hasNotice) {
        this.hasNotice = hasNotice;
    }

    public boolean isHasNew() {
        return hasNew;
    }

    public void setHasNew(boolean hasNew) {
        this.hasNew = hasNew;
    }

    public long getLastReadTimestamp() {
        return lastReadTimestamp;
    }

    /**
     * Also sets hasNew. Example: lastReplyTime 5000 ms with timestamp 4000 gives true; timestamp
     * 5000 or later gives false. The default -1 makes any reply after the epoch count as new.
     */
    public void setLastReadTimestamp(long lastReadTimestamp) {
        this.lastReadTimestamp = lastReadTimestamp;

        if (lastReplyTime.getTimeInMillis() > this.lastReadTimestamp) {
            hasNew = true;
        } else {
            hasNew = false;
        }
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }
}
