/*
 * Holds one bank's contact details, filled from a JSON object by make and then read or changed
 * through plain getters and setters. The id defaults to "-1" and every other field to an empty
 * string, both in the constructor and for any key make cannot find.
 */
package com.valredex.hongkongcard.model;

import org.json.JSONObject;

public class Bank {
	private String bankId;
	private String bankName;
	private String url;
	private String bankLogo;
	private String hotline;
	private String hotlineShortcut;
	private String lostcardTel;
	private String lostcardShortcut;
	
	/**
	 * Sets the same defaults make falls back on, so a Bank built either way holds "-1" as its id
	 * and empty strings elsewhere rather than nulls.
	 */
	public Bank() {
		bankId = "-1";
		bankName = "";
		url = "";
		bankLogo = "";
		hotline = "";
		hotlineShortcut = "";
		lostcardTel = "";
		lostcardShortcut = "";
	}
	
	/**
	 * Reads each field with optString and its fallback, so an absent key leaves the default. Any
	 * exception is printed and the item is still returned with whatever was set before it.
	 */
	public static Bank make(JSONObject json) {
		Bank item = new Bank();
		try {
			item.bankId = json.optString("BankID", "-1");
			item.bankName = json.optString("BankName","");
			item.url = json.optString("URL","");
			item.bankLogo = json.optString("BankLogo","");
			
			item.hotline = json.optString("Hotline","");
			item.hotlineShortcut = json.optString("Hotline_shortcut","");
			item.lostcardTel = json.optString("Lostcard_tel","");
			item.lostcardShortcut = json.optString("Lostcard_shortcut","");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return item;
	}
	
	public String getBankId() {
		return bankId;
	}
	public void setBankId(String bankId) {
		this.bankId = bankId;
	}
	public String getBankName() {
		return bankName;
	}
	public void setBankName(String bankName) {
		this.bankName = bankName;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getBankLogo() {
		return bankLogo;
	}
	public void setBankLogo(String bankLogo) {
		this.bankLogo = bankLogo;
	}
	public String getHotline() {
		return hotline;
	}
	public void setHotline(String hotline) {
		this.hotline = hotline;
	}
	public String getHotlineShortcut() {
		return hotlineShortcut;
	}
	public void setHotlineShortcut(String hotlineShortcut) {
		this.hotlineShortcut = hotlineShortcut;
	}
	public String getLostcardTel() {
		return lostcardTel;
	}
	public void setLostcardTel(String lostcardTel) {
		this.lostcardTel = lostcardTel;
	}
	public String getLostcardShortcut() {
		return lostcardShortcut;
	}
	public void setLostcardShortcut(String lostcardShortcut) {
		this.lostcardShortcut = lostcardShortcut;
	}
}
