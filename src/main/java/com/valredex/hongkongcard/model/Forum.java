/*
 * Parcelable contract exposing an item's forum id and title.
 */
package com.valredex.hongkongcard.model;

import android.os.Parcelable;

public interface Forum extends Parcelable {
	public String getForumId();
	public String getTitle();
}
