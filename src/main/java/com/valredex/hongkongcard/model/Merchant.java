package com.valredex.hongkongcard.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A merchant, or one branch of it in the merchant/address list. Opened from a privilege page or a
 * search result with only the id and name set.
 */
public class Merchant implements Parcelable {
	private String merchantId;
	private String merchantName;
	private String address;
	private String tel;

	public Merchant() {
		merchantId = "-1";
		merchantName = "";
		address = "";
		tel = "";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The write order must match Merchant(Parcel).
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(merchantId);
		dest.writeString(merchantName);
		dest.writeString(address);
		dest.writeString(tel);
	}

	private Merchant(Parcel in) {
		merchantId = in.readString();
		merchantName = in.readString();
		address = in.readString();
		tel = in.readString();
	}

	public static final Parcelable.Creator<Merchant> CREATOR = new Parcelable.Creator<Merchant>() {
		public Merchant createFromParcel(Parcel in) {
			return new Merchant(in);
		}

		public Merchant[] newArray(int size) {
			return new Merchant[size];
		}
	};

	/**
	 * Branches in input order. A non-object element stops the loop, and the branches parsed so far
	 * are returned.
	 */
	public static ArrayList<Merchant> makeAllAsArrayList(JSONArray jsonArray) {
		ArrayList<Merchant> itemList = new ArrayList<Merchant>();
		try {
			for (int i = 0; i < jsonArray.length(); i++) {
				itemList.add(Merchant.make(jsonArray.getJSONObject(i)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return itemList;
	}

	/**
	 * Missing keys keep the constructor defaults.
	 */
	private static Merchant make(JSONObject json) {
		Merchant item = new Merchant();
		item.merchantId = json.optString("merchant_id", "-1");
		item.merchantName = json.optString("merchant_name", "");
		item.address = json.optString("address", "");
		item.tel = json.optString("tel", "");
		return item;
	}

	public String getMerchantId() {
		return merchantId;
	}

	public void setMerchantId(String merchantId) {
		this.merchantId = merchantId;
	}

	public String getMerchantName() {
		return merchantName;
	}

	public void setMerchantName(String merchantName) {
		this.merchantName = merchantName;
	}

	public String getAddress() {
		return address;
	}

	public String getTel() {
		return tel;
	}
}
