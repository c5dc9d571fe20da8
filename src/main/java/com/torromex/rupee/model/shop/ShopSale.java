/*
 * Describes one shop sale: a multiplier ("power") for one shop item, valid between a start and an
 * end date. It is parsed from JSON by entityFromDictionary, and ShopManager gives each item its
 * own copy made with copy.
 */
package com.torromex.rupee.model.shop;

import android.util.Log;

import com.torromex.utils.DateUtils;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sale concept
 */
public class ShopSale {
    private static String LOG_TAG = "ShopSale";

    private int identifier;
    private int shopItemId;
    private double power;
    private Date startDate;
    private Date endDate;

    private boolean prototype;

    /**
     * Returns null when the text does not parse. The failure is logged, and isActive then treats
     * the sale as inactive.
     */
    private static Date generateDateFromString(String str) {
        Date date = null;
        try {
            date = DateUtils.getInstance().getExtended().parse(str);
        } catch (ParseException e) {
            Log.e(LOG_TAG, "Shop sales from JSON fail", e);
        }
        return date;
    }

    public static ShopSale entityFromDictionary(JSONObject dictionary) throws JSONException {
        ShopSale item = new ShopSale();
        item.identifier = dictionary.getInt("sale_id");
        item.shopItemId = dictionary.getInt("shop_item");
        item.power = dictionary.getDouble("power");
        item.startDate = generateDateFromString(dictionary.getString("date_start"));
        item.endDate = generateDateFromString(dictionary.getString("date_end"));
        // Only sales built from JSON are marked as prototypes; copy leaves this flag at its
        // default of false.
        item.prototype = true;

        return item;
    }

    /**
     * The copy shares the same Date instances, so setters on the copy swap references and do not
     * change the source's dates.
     */
    public ShopSale copy() {
        ShopSale item = new ShopSale();
        item.identifier = identifier;
        item.shopItemId = shopItemId;
        item.power = power;
        item.startDate = startDate;
        item.endDate = endDate;
        return item;
    }

    public int getIdentifier() {
        return identifier;
    }

    public boolean isPrototype() {
        return prototype;
    }

    public int getShopItemId() {
        return shopItemId;
    }

    /**
     * Returns a clone so callers cannot move the stored date; the setters, in contrast, store the
     * caller's Date directly.
     */
    public Date getStartDate() {
        return (Date) startDate.clone();
    }

    public Date getEndDate() {
        return (Date) endDate.clone();
    }

    public double getPower() {
        return power;
    }

    /**
     * Active means start <= now < end, on the device clock. For example, with start 1000, end 2000
     * and now 2000, the end check gives 0, which is not greater than 0, so the sale is not active.
     */
    public boolean isActive() {
        if (startDate == null || endDate == null) return false;

        if (startDate.getTime() - Calendar.getInstance().getTimeInMillis() > 0) {
            return false;
        }

        if (endDate.getTime() - Calendar.getInstance().getTimeInMillis() > 0) {
            return true;
        }

        return false;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setPower(double power) {
        this.power = power;
    }
}
