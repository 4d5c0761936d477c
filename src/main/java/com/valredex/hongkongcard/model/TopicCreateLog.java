package com.valredex.hongkongcard.model;

import io.realm.RealmObject;

/**
 * Realm-stored draft of a new topic, matched by logId: the selected category index, the title
 * and the content. TopicCreateLogRealmProxy overrides the accessors for stored copies.
 */
public class TopicCreateLog extends RealmObject {
    private String logId;
    private int selectedIndex;
    private String title;
    private String content;

    public String getLogId() {
        return logId;
    }

    public void setLogId(String logId) {
        this.logId = logId;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
