package com.valredex.hongkongcard.model;

import io.realm.RealmObject;

/**
 * Realm-stored search the user made, one row per term. insertTimeStamp ("yyyy/MM/dd HH:mm:ss")
 * sorts the history newest first.
 */
public class SearchHistory extends RealmObject {
    private int id;
    private String term;
    private String insertTimeStamp;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTerm() {
        return term;
    }

    public void setTerm(String term) {
        this.term = term;
    }

    public String getInsertTimeStamp() {
        return insertTimeStamp;
    }

    public void setInsertTimeStamp(String insertTimeStamp) {
        this.insertTimeStamp = insertTimeStamp;
    }
}
