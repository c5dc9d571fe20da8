/*
 * Describes one shop entry loaded from JSON, where the item's "name" picks the subclass in
 * ShopItems whose applyEffect grants the purchase. entityFromDictionary builds prototype
 * instances; copy produces a plain ShopItem holding only the loaded fields. The price shown comes
 * from an overridden store price, then the default price, then a localized "free" label, and the
 * caption is looked up as a string resource named after the internal name. Sale, double-reward and
 * overridden-price state are set after loading and read by the subclasses.
 */
package com.torromex.rupee.model.shop;

import android.content.Context;

import com.torromex.rupee.R;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ShopItem {

    private int identifier;
    private String captionInternal;
    private String iapName;
    private String priceDefault;
    private int dollarEquivalent;
    private int stars;
    private double profit;
    private int hidden;
    private boolean doubleActive;
    private ShopSale sale;
    private long timeToSaleEnd;
    private String overriddenPrice;
    private boolean prototype;

    /**
     * The required keys "name", "item_id", "price_default", "iap" and "equivalent" throw
     * JSONException when absent, as does a name that maps to no subclass; "profit", "stars" and
     * "hidden" keep their defaults when missing.
     */
    public static ShopItem entityFromDictionary(JSONObject jsonSubObject) throws JSONException {
        ShopItem entity = getByCaptionInternal(jsonSubObject.getString("name"));
        if (entity == null)
            throw new JSONException("Caption not found: "+jsonSubObject.getString("name"));

        entity.identifier = jsonSubObject.getInt("item_id");
        entity.captionInternal = jsonSubObject.getString("name");
        entity.priceDefault = jsonSubObject.getString("price_default");
        entity.iapName = jsonSubObject.getString("iap");
        entity.dollarEquivalent = jsonSubObject.getInt("equivalent");
        if (jsonSubObject.has("profit")) {
            // "profit" is read as a double, matching the field.
            entity.profit = jsonSubObject.getDouble("profit");
        }
        if (jsonSubObject.has("stars")) {
            entity.stars = jsonSubObject.getInt("stars");
        }
        if (jsonSubObject.has("hidden")) {
            entity.hidden = jsonSubObject.getInt("hidden");
        }
        entity.prototype = true;
        return entity;
    }

    public int getIdentifier() {
        return identifier;
    }

    public boolean isConsumable() {
        return true;
    }

    public boolean isSubscription() {
        return false;
    }

    public boolean isPrototype() {
        return prototype;
    }

    /**
     * Any positive value hides the item.
     */
    public boolean isHidden() {
        return hidden > 0;
    }

    public int getStars() {
        return stars;
    }

    public double getProfit() {
        return profit;
    }

    public boolean isAvailable() {
        return true;
    }

    public void applyEffect() {    }

    /**
     * An overridden price always wins; a null default price shows the localized free label.
     */
    public String getPrice(Context context) {
        if (overriddenPrice != null) {
            return overriddenPrice;
        } else {
            return priceDefault == null ? context.getResources().getString(R.string.shop_item_price_free) : priceDefault;
        }
    }

    /**
     * The internal name is lowercased with the English locale to find a string resource of that
     * name, so "SHOP_ITEM_SOFT_PACK" looks up shop_item_soft_pack; when no such resource exists
     * (id 0), the raw name is returned.
     */
    public String getCaption(Context context) {
        if (captionInternal == null)
            return captionInternal;

        String stringResource = captionInternal.toLowerCase(Locale.ENGLISH);
        int resourceId = context.getResources().getIdentifier(stringResource, "string", context.getPackageName());
        if (resourceId == 0)
            return captionInternal;
        else
            return context.getString(resourceId);
    }

    public String getIapName() {
        return iapName;
    }

    public int getDollarEquivalent() {
        return dollarEquivalent;
    }

    public boolean isDoubleActive() {
        return doubleActive;
    }

    public void setDoubleActive(boolean doubleActive) {
        this.doubleActive = doubleActive;
    }

    public ShopSale getSale() {
        return sale;
    }

    void setSale(ShopSale sale) {
        this.sale = sale;
    }

    public boolean isSaleActive() {
        return sale != null && sale.isActive();
    }

    public long getTimeToSaleEnd() {
        return timeToSaleEnd;
    }

    public String getOverriddenPrice() {
        return overriddenPrice;
    }

    void setOverriddenPrice(String overriddenPrice) {
        this.overriddenPrice = overriddenPrice;
    }


    /**
     * The copy is a plain ShopItem, not the subclass, so it has the base no-op applyEffect. Sale,
     * double-reward, overridden price, sale timer and prototype flag stay at their defaults.
     */
    public ShopItem copy() {
        ShopItem copy = new ShopItem();
        copy.identifier = identifier;
        copy.captionInternal = captionInternal;
        copy.priceDefault = priceDefault;
        copy.iapName = iapName;
        copy.dollarEquivalent = dollarEquivalent;
        copy.stars = stars;
        copy.hidden = hidden;
        copy.profit = profit;
        return copy;
    }

    /**
     * Checks run in order: "SUBSCRIPTION" anywhere wins first, then "SHOP_ITEM_SOFT_PACK"
     * anywhere, then the "SHOP_ITEM_" prefix. Names starting with "OFFER_SHOP_ITEM_" skip the
     * prefix check and reach OfferItem unless they contain one of the earlier substrings; any
     * other name yields null.
     */
    static public ShopItem getByCaptionInternal(String caption){
        if (caption.contains("SUBSCRIPTION")) {
            return new ShopItems.SubscriptionItem();
        }else if (caption.contains("SHOP_ITEM_SOFT_PACK")){
            return new ShopItems.PeopleItem();
        }else if (caption.startsWith("SHOP_ITEM_")){
            return new ShopItems.StarsItem();
        }else if (caption.startsWith("OFFER_SHOP_ITEM_")){
            return new ShopItems.OfferItem();
        }

        return null;
    }

}
