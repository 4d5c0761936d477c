package com.valredex.hongkongcard.model;

import io.realm.RealmObject;

/**
 * Realm-stored suggestion word, matched by prefix on term. The whole list is replaced when the
 * word list is refreshed.
 */
public class SearchTerm extends RealmObject {
    private int id;
    private String term;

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
}
