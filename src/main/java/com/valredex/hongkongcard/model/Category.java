/*
 * Builds a tree of menu categories from JSON and gives each node a type constant, chosen from its
 * own id or, for children, from the id of the node above it. makeAllAsHashMap reads the top level,
 * make recurses into each "range" array, and addRange stores children in insertion order. Nodes
 * can also travel through an Android Bundle with toBundle and make(Bundle), which carry only ids,
 * name, description and type.
 */
package com.valredex.hongkongcard.model;

import android.os.Bundle;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Category {
	private String rangeId;
	/**
	 * Stays "-1" unless the JSON object has a "key" entry, in which case make copies rangeId into
	 * it.
	 */
	private String catId;
	private String name;
	private String desc;
	private boolean hasTree;
	private LinkedHashMap<String, Category> range;
	
	/**
	 * Several of these values also serve as ids, since make compares ids with their decimal text.
	 */
	public static final int TYPE_LOGIN = 1;
	public static final int TYPE_HISTORY = 2;
	public static final int TYPE_PROFILE = 3;
	public static final int TYPE_BACK = 4;
	public static final int TYPE_SUB_PARENT = 5;
	public static final int TYPE_CATEGORY = 6;
	public static final int TYPE_ALL = 7;
	public static final int TYPE_SETTING = 8;
	public static final int TYPE_HOME_PAGE = 10;
	public static final int TYPE_WELCOME_OFFER = 11;
	public static final int TYPE_PRIVILEGE = 12;
	public static final int TYPE_BLOG = 13;
	public static final int TYPE_ABOUT_US = 14;
	public static final int TYPE_ALERT = 15;
	public static final int TYPE_SHARE = 16;
	
	/**
	 * -1 until make assigns a type; an id matching none of its cases keeps -1.
	 */
	private int type;
	
	public static final String CAT_ID = "cat_id";
	public static final String CAT_RANGE_ID = "cat_range_id";
	public static final String CAT_NAME = "cat_name";
	public static final String CAT_DESC = "cat_desc";
	public static final String CAT_TYPE = "cat_type";
	
	public Category() {
		rangeId = "";
		catId = "-1";
		name = "";
		desc = "";
		hasTree = false;
		range = new LinkedHashMap<String, Category>();
		type = -1;
	}
	
	/**
	 * Keys each top-level node by rangeId in array order, and a repeated id replaces the earlier
	 * value. A JSONException is swallowed and the nodes gathered so far are returned.
	 */
	public static LinkedHashMap<String, Category> makeAllAsHashMap(JSONArray jsonArray) {
		LinkedHashMap<String, Category> itemList = new LinkedHashMap<String, Category>();
		try {
			Category item;
			for (int i = 0; i < jsonArray.length(); i++) {
				item = Category.make(jsonArray.getJSONObject(i), null);
				
				if(item.rangeId != null) {
					itemList.put(item.rangeId, item);
				}
			}
		} catch (JSONException e) {
			
		}
		
		return itemList;
	}
	
	/**
	 * parentItemID is null at the top level and the parent's rangeId for children, so a child's
	 * type follows the node above it. For example, a node with id "12" makes its child with id
	 * "30" TYPE_PRIVILEGE. An exception is printed and the partly filled item is returned.
	 */
	public static Category make(JSONObject json, String parentItemID) {
		Category item = new Category();
		try {
			item.rangeId = json.optString("id", "-1");
			item.name = json.optString("name","");
			item.desc = json.optString("desc","");
			item.hasTree = json.optBoolean("has_tree",false);
			
			if(json.has("key")) {
				item.catId = item.rangeId;
			}
			
			// Children are built only when has_tree is true and a "range" array exists; each child
			// is made recursively and added through addRange.
			if(item.hasTree) {
				if(json.has("range")) {
					JSONArray rangeJSON = json.getJSONArray("range");
					for(int i = 0; i < rangeJSON.length(); i++) {
						Category subItem = Category.make(rangeJSON.getJSONObject(i), item.rangeId);
						item.addRange(subItem);
					}
				}
			}
			
			String checkRangeID;
			if(parentItemID == null) {
				checkRangeID = item.rangeId;
			} else {
				checkRangeID = parentItemID;
			}
			
			// An empty own id wins over the parent's id and marks the node TYPE_SUB_PARENT. Its
			// children then see "" as checkRangeID and fall into TYPE_CATEGORY below.
			if(item.rangeId.equals("")) {
				item.type = Category.TYPE_SUB_PARENT;
			} else {
				// Compares against the decimal text of the constants, so "10" gives
				// TYPE_HOME_PAGE. The ids "-1", "-2", "-4" and "-5" map to login, history, profile
				// and setting.
				if(checkRangeID.equals(Integer.toString(Category.TYPE_HOME_PAGE))) {
					item.type = Category.TYPE_HOME_PAGE;
				} else if(checkRangeID.equals(Integer.toString(Category.TYPE_WELCOME_OFFER))) {
					item.type = Category.TYPE_WELCOME_OFFER;
				} else if(checkRangeID.equals(Integer.toString(Category.TYPE_PRIVILEGE))) {
					item.type = Category.TYPE_PRIVILEGE;
				} else if(checkRangeID.equals(Integer.toString(Category.TYPE_BLOG))) {
					item.type = Category.TYPE_BLOG;
				} else if(checkRangeID.equals(Integer.toString(Category.TYPE_ABOUT_US))) {
					item.type = Category.TYPE_ABOUT_US;
				} else if(checkRangeID.equals("-1")) {
					item.type = Category.TYPE_LOGIN;
				} else if(checkRangeID.equals("-2")) {
					item.type = Category.TYPE_HISTORY;
				} else if(checkRangeID.equals("-4")) {
					item.type = Category.TYPE_PROFILE;
				} else if(checkRangeID.equals("-5")) {
					item.type = Category.TYPE_SETTING;
				} else {
					// Ids "1" to "5", or an empty parent id, give TYPE_CATEGORY. "15" and "16"
					// give alert and share, and any other id leaves type at -1.
					if(checkRangeID.equals("")
							|| checkRangeID.equals("1")
							|| checkRangeID.equals("2")
							|| checkRangeID.equals("3")
							|| checkRangeID.equals("4")
							|| checkRangeID.equals("5")
							) {
						item.type = Category.TYPE_CATEGORY;
					} else if(checkRangeID.equals(Integer.toString(Category.TYPE_ALERT))) {
						item.type = Category.TYPE_ALERT;
					} else if(checkRangeID.equals(Integer.toString(Category.TYPE_SHARE))) {
						item.type = Category.TYPE_SHARE;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return item;
	}
	
	public String getRangeId() {
		return rangeId;
	}
	public void setRangeId(String id) {
		this.rangeId = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	public boolean isHasTree() {
		return hasTree;
	}
	public void setHasTree(boolean hasTree) {
		this.hasTree = hasTree;
	}
	public LinkedHashMap<String, Category> getRange() {
		return range;
	}
	public void setRange(LinkedHashMap<String, Category> range) {
		this.range = range;
	}
	/**
	 * Keys a child by its name when its rangeId is empty, else by rangeId; a child whose key is
	 * already present replaces the earlier one.
	 */
	public void addRange(Category cat) {
		String s = (cat.getRangeId().isEmpty()) ? cat.getName() : cat.getRangeId();
		this.range.put(s, cat);
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getCatId() {
		return catId;
	}

	public void setCatId(String catId) {
		this.catId = catId;
	}
	
	/**
	 * Restores only the five Bundle values, so hasTree stays false and range stays empty; a
	 * missing CAT_TYPE reads as 0 from getInt.
	 */
	public static Category make(Bundle bundle) {
		String catId = bundle.getString(CAT_ID);
		String rangeId = bundle.getString(CAT_RANGE_ID);
		String name = bundle.getString(CAT_NAME);
		String desc = bundle.getString(CAT_DESC);
		int type = bundle.getInt(CAT_TYPE);
		
		Category item = new Category();
		item.setCatId(catId);
		item.setRangeId(rangeId);
		item.setName(name);
		item.setDesc(desc);
		item.setType(type);
		
		return item;
	}

	public Bundle toBundle() {
		Bundle sendBundle = new Bundle();
		sendBundle.putString(Category.CAT_ID, this.catId);
		sendBundle.putString(Category.CAT_RANGE_ID, this.rangeId);
		sendBundle.putString(Category.CAT_NAME, this.name);
		sendBundle.putString(Category.CAT_DESC, this.desc);
		sendBundle.putInt(Category.CAT_TYPE, this.type);
		
		return sendBundle;
	}
	
	/**
	 * Looks only at the given type, not this node's; types without a case get the generic label
	 * from the default branch.
	 */
	public String getPrefixParentName(int type) {
		String name;
		switch(type) {
			case Category.TYPE_CATEGORY:
				name = "討論分類";
				break;
			case Category.TYPE_WELCOME_OFFER:
				name = "申請信用卡分類";
				break;
			case Category.TYPE_PRIVILEGE:
				name = "最新優惠分類";
				break;
			case Category.TYPE_BLOG:
				name = "博客分類";
				break;
			default:
				name = "分類";
		}
		return name;
	}
}
