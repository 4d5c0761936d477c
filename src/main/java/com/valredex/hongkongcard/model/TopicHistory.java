/*
 * Persists, through Realm, how far the user has read in one forum topic, keyed by its forumId
 * string. The timestamp, page and post id mirror the last-read fields of Topic.
 */
package com.valredex.hongkongcard.model;

import io.realm.RealmObject;

public class TopicHistory extends RealmObject {
    private String forumId;
    /**
     * Read time in milliseconds, the same unit Topic.setLastReadTimestamp compares with
     * lastReplyTime.
     */
    private long lastReadTimestamp;
    private int lastReadPage;
    private int lastReadPostId;

    public String getForumId() {
        return forumId;
    }

    public void setForumId(String forumId) {
        this.forumId = forumId;
    }

    public long getLastReadTimestamp() {
        return lastReadTimestamp;
    }

    public void setLastReadTimestamp(long lastReadTimestamp) {
        this.lastReadTimestamp = lastReadTimestamp;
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
}
