/*
 * Models a card offer or news item that can cross Android components as a Parcelable and be shown
 * through the Forum interface. make reads full listing JSON, including an optional AdLinks object
 * for the apply link and button text. makeResult reads search-hit JSON with capitalised keys and
 * fills shortContent. The two map builders run these over a JSON array, drop items whose newsId is
 * still "-1", key the rest by newsId in array order, and both copy newsId into forumId.
 */
package com.valredex.hongkongcard.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Privilege implements Forum {
	private String newsId;
	private String title;
	private String bankId;
	private String bankLogo;
	private String bankName;
	private String applyUrl;
	private String applyImpUrl;
	private String applyText;
	private String expiredDate;
	private String contentImg;
	private String category;
	private String categoryCode;
	private String forumId;
	private boolean hasCollect;
	
	/**
	 * Filled only by makeResult from "Content"; make leaves it empty.
	 */
	private String shortContent;
	
	/**
	 * Set by make from "external" and "external_url"; makeResult leaves both at their defaults.
	 */
	private boolean isExternal;
	private String externalUrl;
	
	/**
	 * newsId "-1" is the sentinel the map builders skip; forumId is "0" until make or makeResult
	 * copies newsId into it.
	 */
	public Privilege() {
		newsId = "-1";
		title = "";
		bankId = "";
		bankLogo = "";
		bankName = "";
		applyUrl = "";
		applyImpUrl = "";
		applyText = "";
		expiredDate = "";
		contentImg = "";
		category = "";
		categoryCode = "";
		forumId = "0";
		shortContent = "";
		hasCollect = false;
		
		isExternal = false;
		externalUrl = "";
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes fourteen strings, then the hasCollect and isExternal bytes, then externalUrl. The
	 * private Parcel constructor reads in the same order, so both must change together or later
	 * fields shift.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(newsId);
		dest.writeString(title);
		dest.writeString(bankId);
		dest.writeString(bankLogo);
		dest.writeString(bankName);
		dest.writeString(applyUrl);
		dest.writeString(applyImpUrl);
		dest.writeString(applyText);
		dest.writeString(expiredDate);
		dest.writeString(contentImg);
		dest.writeString(category);
		dest.writeString(categoryCode);
		dest.writeString(forumId);
		dest.writeString(shortContent);
		dest.writeByte((byte) (hasCollect ? 1 : 0));
		dest.writeByte((byte) (isExternal ? 1 : 0));
		dest.writeString(externalUrl);
	}
	
	private Privilege(Parcel in) {
		newsId = in.readString();
		title = in.readString();
		bankId = in.readString();
		bankLogo = in.readString();
		bankName = in.readString();
		applyUrl = in.readString();
		applyImpUrl = in.readString();
		applyText = in.readString();
		expiredDate = in.readString();
		contentImg = in.readString();
		category = in.readString();
		categoryCode = in.readString();
		forumId = in.readString();
		shortContent = in.readString();
		hasCollect = in.readByte() != 0;
		// Any nonzero byte reads as true, matching the 1 or 0 written by writeToParcel.
		isExternal = (in.readByte() == 0) ? false : true;
		externalUrl = in.readString();
	}

	/**
	 * Lets Android rebuild a Privilege from a parcel through the private constructor.
	 */
	public static final Parcelable.Creator<Privilege> CREATOR = new Parcelable.Creator<Privilege>() {
		public Privilege createFromParcel(Parcel in) {
			return new Privilege(in);
		}

		public Privilege[] newArray(int size) {
			return new Privilege[size];
		}
	};
	
	/**
	 * Keeps array order; a repeated newsId replaces the earlier value at its earlier position. A
	 * JSONException stops the loop and returns what was gathered so far.
	 */
	public static LinkedHashMap<String, Object> makeAllAsHashMap(JSONArray jsonArray) {
		LinkedHashMap<String, Object> itemList = new LinkedHashMap<String, Object>();
		try {
			Privilege item;
			for (int i = 0; i < jsonArray.length(); i++) {
				item = Privilege.make(jsonArray.getJSONObject(i));
				if(item.newsId != null && !item.newsId.equals("-1")) {
					itemList.put(item.newsId, item);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return itemList;
	}
	
	/**
	 * Missing keys keep the constructor defaults. An exception is printed and the item is returned
	 * as filled up to that point, so later fields such as externalUrl may still hold defaults.
	 */
	public static Privilege make(JSONObject json) {
		Privilege item = new Privilege();
		try {
			item.newsId = json.optString("newsid", "-1");
			item.title = json.optString("title","");
			item.bankId = json.optString("bankid","");
			item.bankLogo = json.optString("banklogo","");
			item.bankName = json.optString("bankname","");
			
			// opt returns whatever is stored, so the apply fields are read only when AdLinks is a
			// JSON object. If it is absent or of another type, they stay empty.
			if (json.opt("AdLinks") instanceof JSONObject) {
				JSONObject adlink = json.getJSONObject("AdLinks");
				item.applyUrl = adlink.optString("mobile_url", "");
				item.applyImpUrl = adlink.optString("mobile_url_1x1", "");
				item.applyText = adlink.optString("buttonText", "");
			}
			
			item.expiredDate = json.optString("expireddate","");
			item.contentImg = json.optString("contentimg","");
			item.category = json.optString("category","");
			item.categoryCode = json.optString("category_code","");
			item.forumId = item.newsId;
			item.hasCollect = json.optBoolean("has_collect",false);
			
			item.isExternal = json.optBoolean("external",false);
			item.externalUrl = json.optString("external_url","");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return item;
	}

	/**
	 * Same filtering and ordering as makeAllAsHashMap, but each item comes from makeResult and the
	 * map is typed to Privilege.
	 */
	public static LinkedHashMap<String, Privilege> makeSearchResultAsHashMap(JSONArray jsonArray) {
		LinkedHashMap<String, Privilege> itemList = new LinkedHashMap<String, Privilege>();
		try {
			Privilege item;
			for (int i = 0; i < jsonArray.length(); i++) {
				item = Privilege.makeResult(jsonArray.getJSONObject(i));
				if(item.newsId != null && !item.newsId.equals("-1")) {
					itemList.put(item.newsId, item);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return itemList;
	}
	
	/**
	 * Reads "NewsID", "Title", "BankName" and "Content" with capitals, unlike make; bank id and
	 * logo, apply fields, expiry, image and external fields keep their defaults.
	 */
	private static Privilege makeResult(JSONObject json) {
		Privilege item = new Privilege();
		try {
			item.newsId = json.optString("NewsID", "-1");
			item.title = json.optString("Title","");
			item.bankName = json.optString("BankName","");
			item.shortContent = json.optString("Content","");
			item.categoryCode = json.optString("category_code","");
			item.category = json.optString("category","");
			item.forumId = item.newsId;
			item.hasCollect = json.optBoolean("has_collect",false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return item;
	}
	
	public String getNewsId() {
		return newsId;
	}

	public void setNewsId(String newsId) {
		this.newsId = newsId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getBankId() {
		return bankId;
	}

	public void setBankId(String bankId) {
		this.bankId = bankId;
	}

	public String getBankLogo() {
		return bankLogo;
	}

	public void setBankLogo(String bankLogo) {
		this.bankLogo = bankLogo;
	}

	public String getBankName() {
		return bankName;
	}

	public void setBankName(String bankName) {
		this.bankName = bankName;
	}

	public String getApplyUrl() {
		return applyUrl;
	}

	public void setApplyUrl(String applyUrl) {
		this.applyUrl = applyUrl;
	}

	public String getApplyImpUrl() {
		return applyImpUrl;
	}

	public void setApplyImpUrl(String applyImpUrl) {
		this.applyImpUrl = applyImpUrl;
	}

	public String getApplyText() {
		return applyText;
	}

	public void setApplyText(String applyText) {
		this.applyText = applyText;
	}

	public String getExpiredDate() {
		return expiredDate;
	}

	public void setExpiredDate(String expiredDate) {
		this.expiredDate = expiredDate;
	}

	public String getContentImg() {
		return contentImg;
	}

	public void setContentImg(String contentImg) {
		this.contentImg = contentImg;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getCategoryCode() {
		return categoryCode;
	}

	public void setCategoryCode(String categoryCode) {
		this.categoryCode = categoryCode;
	}

	public String getForumId() {
		return forumId;
	}

	public void setForumId(String forumId) {
		this.forumId = forumId;
	}
	
	public String getShortContent() {
		return shortContent;
	}

	public void setShortContent(String shortContent) {
		this.shortContent = shortContent;
	}

	public boolean isHasCollect() {
		return hasCollect;
	}

	public void setHasCollect(boolean hasCollect) {
		this.hasCollect = hasCollect;
	}

	/**
	 * True only when the listing JSON had "external" set to true; makeResult never sets it, so
	 * search hits carry false unless setIsExternal is called.
	 */
	public boolean isExternal() {
		return isExternal;
	}

	public void setIsExternal(boolean isExternal) {
		this.isExternal = isExternal;
	}

	public String getExternalUrl() {
		return externalUrl;
	}

	public void setExternalUrl(String externalUrl) {
		this.externalUrl = externalUrl;
	}
	
}
