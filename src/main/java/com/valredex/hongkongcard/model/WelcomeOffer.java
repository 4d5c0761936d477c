/*
 * Models a card's welcome offer and implements Forum by exposing the card name as the title and
 * the card id as the forum id. Objects come from two JSON shapes. make, used by makeAllAsHashMap,
 * reads full offer objects with lowercase keys. makeResult, used by makeSearchResultAsHashMap,
 * reads search results with capitalised keys and fills only a few fields. Both list builders key
 * their maps by card id and skip entries whose id stays "-1". The Parcel write and the private
 * Parcel constructor share one field order.
 */
package com.valredex.hongkongcard.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeOffer implements Forum {

    private String cardId;
    private String gift;
    private String cardName;
    private String cardType;
    private String cardFace;
    private String mile;
    private String bankId;
    private String bankLogo;
    private String bankName;
    private String applyUrl;
    private String applyImpUrl;
    private String applyText;
    private String income;
    private String title;
    private String woTitle;
    private String forumId;
    private String slug;
    private String shortContent;
    private boolean hasCollect;
    private boolean isExternal;
    private String externalUrl;
    /**
     * cardId "-1" is the marker that both map builders skip. forumId defaults to "0" here, but
     * make and makeResult always overwrite it with cardId.
     */
    public WelcomeOffer() {
        cardId = "-1";
        gift = "";
        cardName = "";
        cardType = "";
        cardFace = "";
        mile = "";
        bankId = "";
        bankLogo = "";
        bankName = "";
        applyUrl = "";
        applyImpUrl = "";
        applyText = "";
        income = "";
        title = "";
        woTitle = "";
        forumId = "0";
        slug = "";
        shortContent = "";
        hasCollect = false;
        isExternal = false;
        externalUrl = "";
    }

    public String getCardId() {
        return cardId;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public String getGift() {
        return gift;
    }

    public void setGift(String gift) {
        this.gift = gift;
    }

    public String getCardName() {
        return cardName;
    }

    public void setCardName(String cardName) {
        this.cardName = cardName;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public String getCardFace() {
        return cardFace;
    }

    public void setCardFace(String cardFace) {
        this.cardFace = cardFace;
    }

    public String getMile() {
        return mile;
    }

    public void setMile(String mile) {
        this.mile = mile;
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

    public String getIncome() {
        return income;
    }

    public void setIncome(String income) {
        this.income = income;
    }

    /**
     * After make or makeResult this returns the card name. The JSON "title" field goes into
     * woTitle instead.
     */
    @Override
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getWoTitle() {
        return woTitle;
    }

    public void setWoTitle(String woTitle) {
        this.woTitle = woTitle;
    }

    @Override
    public String getForumId() {
        return forumId;
    }

    public void setForumId(String forumId) {
        this.forumId = forumId;
    }

    public String getSlug() {
        return slug;
    }

    public void setSlug(String slug) {
        this.slug = slug;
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

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order must match the private Parcel constructor. The two flags are written as bytes, 1
     * or 0, between shortContent and externalUrl.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(cardId);
        dest.writeString(gift);
        dest.writeString(cardName);
        dest.writeString(cardType);
        dest.writeString(cardFace);
        dest.writeString(mile);
        dest.writeString(bankId);
        dest.writeString(bankLogo);
        dest.writeString(bankName);
        dest.writeString(applyUrl);
        dest.writeString(applyImpUrl);
        dest.writeString(applyText);
        dest.writeString(income);
        dest.writeString(title);
        dest.writeString(woTitle);
        dest.writeString(forumId);
        dest.writeString(slug);
        dest.writeString(shortContent);
        dest.writeByte((byte) (hasCollect ? 1 : 0));
        dest.writeByte((byte) (isExternal ? 1 : 0));
        dest.writeString(externalUrl);
    }

    /**
     * Reached only through CREATOR. Any non-zero byte restores a flag as true.
     */
    private WelcomeOffer(Parcel in) {
        cardId = in.readString();
        gift = in.readString();
        cardName = in.readString();
        cardType = in.readString();
        cardFace = in.readString();
        mile = in.readString();
        bankId = in.readString();
        bankLogo = in.readString();
        bankName = in.readString();
        applyUrl = in.readString();
        applyImpUrl = in.readString();
        applyText = in.readString();
        income = in.readString();
        title = in.readString();
        woTitle = in.readString();
        forumId = in.readString();
        slug = in.readString();
        shortContent = in.readString();
        hasCollect = in.readByte() != 0;
        isExternal = in.readByte() != 0;
        externalUrl = in.readString();
    }

    public static final Parcelable.Creator<WelcomeOffer> CREATOR = new Parcelable.Creator<WelcomeOffer>() {
        @Override
        public WelcomeOffer createFromParcel(Parcel in) {
            return new WelcomeOffer(in);
        }

        @Override
        public WelcomeOffer[] newArray(int size) {
            return new WelcomeOffer[size];
        }
    };

    /**
     * Builds an insertion-ordered map keyed by cardId, with values typed as Object. Objects that
     * lack "cardid" get id "-1" and are skipped. A repeated id replaces the earlier value but
     * keeps the first position. A JSONException, such as an element that is not an object, is
     * printed and ends the loop, and the map built so far is returned.
     */
    public static LinkedHashMap<String, Object> makeAllAsHashMap(JSONArray jsonArray) {
        LinkedHashMap<String, Object> itemList = new LinkedHashMap<>();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                WelcomeOffer item = WelcomeOffer.make(jsonArray.getJSONObject(i));
                if (item.cardId != null && !item.cardId.equals("-1")) {
                    itemList.put(item.cardId, item);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return itemList;
    }

    /**
     * Reads lowercase keys with opt methods, so missing keys give defaults rather than exceptions.
     * Any other exception is printed and the partly filled object is returned. title and forumId
     * are copied from fields already read, not from their own keys.
     */
    public static WelcomeOffer make(JSONObject json) {
        WelcomeOffer item = new WelcomeOffer();
        try {
            item.cardId = json.optString("cardid", "-1");
            item.gift = json.optString("gift", "");
            item.cardName = json.optString("cardname", "");
            item.cardType = json.optString("cardtype", "");
            // The comparison is exact and case-sensitive. "American Express" becomes "A.E.", while
            // "american express" or "Visa" are kept unchanged.
            if(item.cardType.equals("American Express")) {
                item.cardType = "A.E.";
            }
            item.cardFace = json.optString("cardface", "");
            item.mile = json.optString("mile", "");
            item.bankId = json.optString("bankid", "");
            item.bankLogo = json.optString("banklogo", "");
            item.bankName = json.optString("bankname", "");
            // When AdLinks is absent or not an object, the apply fields stay "" and parsing
            // continues.
            if (json.opt("AdLinks") instanceof JSONObject) {
                JSONObject adlink = json.getJSONObject("AdLinks");
                item.applyUrl = adlink.optString("mobile_url", "");
                item.applyImpUrl = adlink.optString("mobile_url_1x1", "");
                item.applyText = adlink.optString("buttonText", "");
            }
            item.income = json.optString("income", "");
            // title copies cardName, so it is "" whenever "cardname" is missing. The offer's own
            // "title" value is stored separately in woTitle.
            item.title = item.cardName;
            item.woTitle = json.optString("title", "");
            // forumId mirrors cardId, so an object without "cardid" ends up with forumId "-1", not
            // the constructor's "0".
            item.forumId = item.cardId;
            item.slug = json.optString("cardslug", "");
            item.hasCollect = json.optBoolean("has_collect", false);
            item.isExternal = json.optBoolean("external", false);
            item.externalUrl = json.optString("external_url", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return item;
    }

    /**
     * Works like makeAllAsHashMap, keyed by cardId, skipping "-1", keeping the first position and
     * replacing on a repeated id, and returning a partial map after a JSONException. The
     * difference is that it parses each element with makeResult and returns values typed as
     * WelcomeOffer.
     */
    public static LinkedHashMap<String, WelcomeOffer> makeSearchResultAsHashMap(JSONArray jsonArray) {
        LinkedHashMap<String, WelcomeOffer> itemList = new LinkedHashMap<>();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                WelcomeOffer item = WelcomeOffer.makeResult(jsonArray.getJSONObject(i));
                if (item.cardId != null && !item.cardId.equals("-1")) {
                    itemList.put(item.cardId, item);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return itemList;
    }

    /**
     * Reads search-result keys: CardID, CardName, BankName, WelcomeOffer and title. The offer text
     * goes into shortContent, and every other field keeps its constructor default, for example
     * cardType "" and hasCollect false. For example, {"CardID":"12","CardName":"X Card"} gives
     * cardId "12", title "X Card" and forumId "12".
     */
    private static WelcomeOffer makeResult(JSONObject json) {
        WelcomeOffer item = new WelcomeOffer();
        try {
            item.cardId = json.optString("CardID", "-1");
            item.cardName = json.optString("CardName", "");
            item.bankName = json.optString("BankName", "");
            item.shortContent = json.optString("WelcomeOffer", "");
            item.title = item.cardName;
            item.woTitle = json.optString("title", "");
            item.forumId = item.cardId;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return item;
    }
}
