/*
 * Models a blog article that can be passed between Android components as a Parcelable and shown
 * through the Forum interface. Full entries come from make and search hits from makeResult, which
 * read different JSON key names. The two map builders call them over a JSON array, keep only items
 * whose article id is not the "-1" default, and key them by that id in array order. In both paths
 * forumId is set to the article id, so getForumId and getArticleId return the same value.
 */
package com.valredex.hongkongcard.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Blog implements Forum {
	private String authorId;
	private String articleId;
	private String author;
	private String authorPhoto;
	private String title;
	private String blogTime;
	private String indexImage;
	private String readCount;
	private String commentCount;
	private String categoryCode;
	private String category;
	private String forumId;
	private boolean hasCollect;
	
	/**
	 * articleId "-1" is the sentinel the map builders skip; forumId starts at "0" until make or
	 * makeResult copies the article id into it.
	 */
	public Blog() {
		authorId = "-1";
		articleId = "-1";
		author = "";
		authorPhoto = "";
		title = "";
		blogTime = "";
		indexImage = "";
		readCount = "";
		commentCount = "";
		categoryCode = "";
		category = "";
		forumId = "0";
		hasCollect = false;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes twelve strings, then one byte for hasCollect (1 for true, 0 for false). The private
	 * Parcel constructor reads them back in this exact order, so adding or moving a field means
	 * changing both.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(authorId);
		dest.writeString(articleId);
		dest.writeString(author);
		dest.writeString(authorPhoto);
		dest.writeString(title);
		dest.writeString(blogTime);
		dest.writeString(indexImage);
		dest.writeString(readCount);
		dest.writeString(commentCount);
		dest.writeString(categoryCode);
		dest.writeString(category);
		dest.writeString(forumId);
		dest.writeByte((byte) (hasCollect ? 1 : 0));
	}
	
	private Blog(Parcel in) {
		authorId = in.readString();
		articleId = in.readString();
		author = in.readString();
		authorPhoto = in.readString();
		title = in.readString();
		blogTime = in.readString();
		indexImage = in.readString();
		readCount = in.readString();
		commentCount = in.readString();
		categoryCode = in.readString();
		category = in.readString();
		forumId = in.readString();
		hasCollect = in.readByte() != 0;
	}

	/**
	 * Lets Android rebuild a Blog from a parcel through the private constructor.
	 */
	public static final Parcelable.Creator<Blog> CREATOR = new Parcelable.Creator<Blog>() {
		public Blog createFromParcel(Parcel in) {
			return new Blog(in);
		}

		public Blog[] newArray(int size) {
			return new Blog[size];
		}
	};
	
	/**
	 * Keeps array order; an item with a repeated article id replaces the earlier value but stays
	 * at the earlier position. A JSONException stops the loop and returns the items gathered so
	 * far.
	 */
	public static LinkedHashMap<String, Object> makeAllAsHashMap(JSONArray jsonArray) {
		LinkedHashMap<String, Object> itemList = new LinkedHashMap<String, Object>();
		try {
			Blog item;
			for (int i = 0; i < jsonArray.length(); i++) {
				item = Blog.make(jsonArray.getJSONObject(i));
				if(item.articleId != null && !item.articleId.equals("-1")) {
					itemList.put(item.articleId, item);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return itemList;
	}
	
	/**
	 * Uses the full listing keys such as "article_id", "blog_title" and "clicks". Absent keys keep
	 * the constructor defaults, and an exception returns the item as filled up to that point.
	 */
	public static Blog make(JSONObject json) {
		Blog item = new Blog();
		try {
			item.authorId = json.optString("author_id", "-1");
			item.articleId = json.optString("article_id", "-1");
			item.author = json.optString("author","");
			item.authorPhoto = json.optString("photo","");
			item.title = json.optString("blog_title","");
			item.blogTime = json.optString("blog_time", "");
			item.indexImage = json.optString("IndexImage","");
			item.readCount = json.optString("clicks","");
			item.commentCount = json.optString("reply","");
			item.categoryCode = json.optString("category_code","");
			item.category = json.optString("category","");
			item.forumId = item.articleId;
			item.hasCollect = json.optBoolean("has_collect",false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return item;
	}
	
	/**
	 * Same filtering and ordering as makeAllAsHashMap, but builds each item with makeResult and
	 * returns a map typed to Blog.
	 */
	public static LinkedHashMap<String, Blog> makeSearchResultAsHashMap(JSONArray jsonArray) {
		LinkedHashMap<String, Blog> itemList = new LinkedHashMap<String, Blog>();
		try {
			Blog item;
			for (int i = 0; i < jsonArray.length(); i++) {
				item = Blog.makeResult(jsonArray.getJSONObject(i));
				if(item.articleId != null && !item.articleId.equals("-1")) {
					itemList.put(item.articleId, item);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return itemList;
	}
	
	/**
	 * Search hits only carry id, name, title and "Category" with a capital C, so author id, photo,
	 * time, image, counts, category code and hasCollect keep their constructor defaults.
	 */
	private static Blog makeResult(JSONObject json) {
		Blog item = new Blog();
		try {
			item.articleId = json.optString("article_id", "-1");
			item.author = json.optString("name","");
			item.title = json.optString("title","");
			item.category = json.optString("Category","");
			item.forumId = item.articleId;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return item;
	}

	public String getAuthorId() {
		return authorId;
	}
	public void setAuthorId(String authorId) {
		this.authorId = authorId;
	}
	public String getArticleId() {
		return articleId;
	}
	public void setArticleId(String articleId) {
		this.articleId = articleId;
	}
	public String getAuthor() {
		return author;
	}
	public void setAuthor(String author) {
		this.author = author;
	}
	public String getAuthorPhoto() {
		return authorPhoto;
	}
	public void setAuthorPhoto(String authorPhoto) {
		this.authorPhoto = authorPhoto;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getBlogTime() {
		return blogTime;
	}
	public void setBlogTime(String blogTime) {
		this.blogTime = blogTime;
	}
	public String getIndexImage() {
		return indexImage;
	}
	public void setIndexImage(String indexImage) {
		this.indexImage = indexImage;
	}
	public String getReadCount() {
		return readCount;
	}
	public void setReadCount(String readCount) {
		this.readCount = readCount;
	}
	public String getCommentCount() {
		return commentCount;
	}
	public void setCommentCount(String commentCount) {
		this.commentCount = commentCount;
	}
	public String getCategoryCode() {
		return categoryCode;
	}
	public void setCategoryCode(String categoryCode) {
		this.categoryCode = categoryCode;
	}
	public String getCategory() {
		return category;
	}
	public void setCategory(String category) {
		this.category = category;
	}

	public String getForumId() {
		return forumId;
	}

	public void setForumId(String forumId) {
		this.forumId = forumId;
	}

	/**
	 * Parsed from "has_collect" by make; makeResult never sets it, so search hits hold false
	 * unless setHasCollect is called.
	 */
	public boolean isHasCollect() {
		return hasCollect;
	}

	public void setHasCollect(boolean hasCollect) {
		this.hasCollect = hasCollect;
	}
}
