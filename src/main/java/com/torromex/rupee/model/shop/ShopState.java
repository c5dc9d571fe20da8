/*
 * Holds the shop's saved state and turns it into and out of a JSONObject. ShopManager reads and
 * changes the package-private fields directly, while other code uses the IShopState interface.
 * initWithCoder reads each key only if it is present, so older saves keep the defaults set in the
 * field initializers. encodeWithCoder writes every key except the offer list, which ShopManager
 * reloads from game defaults.
 */
package com.torromex.rupee.model.shop;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.torromex.rupee.model.seasonalOffer.Offer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopState implements IShopState {

    /**
     * Not saved; ShopManager sets it from game defaults in its constructor.
     */
    List<Offer> offers;

    private boolean purchased;

    Set<Integer> boughtOffers = new HashSet<>();

    PurchaserInfo purchaserInfo = new PurchaserInfo();
    /**
     * Maps an offer id to the purchaser kind recorded when that offer was first activated.
     */
    Map<Integer, PurchaserInfo.Kind> offerPurchaserMap = new HashMap<>();

    long offerShowDate; //offer active time
    int lastShownOffer;
    /**
     * Time in the AntiCheatManager app timer's milliseconds before which getActualOffer will not
     * switch to a different offer.
     */
    long nextTimeOffer;

    /**
     * Building offers whose display duration has run out; getActualOffer never returns them again.
     */
    Set<Integer> shownBuildingOffers = new HashSet<>();

    private static final String CDR_IAP_PURCHASED = "iap_purchased";
    private static final String CDR_PURCHASER_INFO = "purchaser_info";
    private static final String CDR_OFFER_PURCHASER = "offer_purchaser";
    private static final String CDR_BOUGHT_OFFERS = "bought_offers";
    private static final String CDR_OFFER_SHOW_DATE = "offer_show_date";
    private static final String CDR_LAST_SHOWN_OFFER = "last_shown_offer";
    private static final String CDR_NEXT_TIME_OFFER = "next_time_offer";
    private static final String CDR_SHOWN_BUILDING_OFFERS = "shown_building_offers";

    /**
     * @return true if IAP purchased
     */

    @Override
    public boolean isIapPurchased() {
        return purchased;
    }

    /**
     * Method for purchases
     */
    public void setIapPurchased(boolean purchased) {
        this.purchased = purchased;
    }

    /**
     * A JsonProcessingException in a nested blob is only printed, and the default value stays. A
     * purchaser kind name that the enum does not contain makes valueOf throw
     * IllegalArgumentException, which is not caught here.
     */
    public static ShopState initWithCoder(JSONObject dictionary) {
        ShopState shopState = new ShopState();
        shopState.setIapPurchased(dictionary.optBoolean(CDR_IAP_PURCHASED));

        if (dictionary.has(CDR_PURCHASER_INFO)) {
            ObjectMapper mapper = new ObjectMapper();

            try {
                shopState.purchaserInfo = mapper.readValue(dictionary.optString(CDR_PURCHASER_INFO), PurchaserInfo.class);
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }
        }

        if (dictionary.has(CDR_OFFER_PURCHASER)) {
            ObjectMapper mapper = new ObjectMapper();

            try {
                // The map was saved as a JSON string inside the dictionary, and JSON object keys
                // are always strings, so ids are parsed back to Integer and kind names to enum
                // values.
                Map<String, String> offerMap = mapper.readValue(dictionary.optString(CDR_OFFER_PURCHASER), Map.class);
                shopState.offerPurchaserMap = new HashMap<>();
                for (String key : offerMap.keySet()) {
                    shopState.offerPurchaserMap.put(Integer.valueOf(key), PurchaserInfo.Kind.valueOf(offerMap.get(key)));
                }
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }
        }

        if (dictionary.has(CDR_BOUGHT_OFFERS)) {
            JSONArray jsonArray = dictionary.optJSONArray(CDR_BOUGHT_OFFERS);
            // optInt turns entries that are not numbers into 0, so a corrupt entry becomes offer
            // id 0 instead of failing.
            shopState.boughtOffers = new HashSet<>(jsonArray.length());

            for (int i = 0; i < jsonArray.length(); i++) {
                shopState.boughtOffers.add(jsonArray.optInt(i));
            }
        }

        if (dictionary.has(CDR_OFFER_SHOW_DATE)) {
            shopState.offerShowDate = dictionary.optLong(CDR_OFFER_SHOW_DATE);
        }
        if (dictionary.has(CDR_LAST_SHOWN_OFFER)) {
            shopState.lastShownOffer = dictionary.optInt(CDR_LAST_SHOWN_OFFER);
        }
        if (dictionary.has(CDR_NEXT_TIME_OFFER)) {
            shopState.nextTimeOffer = dictionary.optLong(CDR_NEXT_TIME_OFFER);
        }

        if (dictionary.has(CDR_SHOWN_BUILDING_OFFERS)) {
            JSONArray jsonArray = dictionary.optJSONArray(CDR_SHOWN_BUILDING_OFFERS);
            shopState.shownBuildingOffers = new HashSet<>(jsonArray.length());

            for (int i = 0; i < jsonArray.length(); i++) {
                shopState.shownBuildingOffers.add(jsonArray.optInt(i));
            }
        }

        return shopState;
    }

    /**
     * Writes into the caller's dictionary. A failure in one Jackson blob skips only that key,
     * while a JSONException stops the writing of any remaining keys.
     */
    public void encodeWithCoder(JSONObject dictionary) {
        try {
            dictionary.put(CDR_IAP_PURCHASED, purchased);

            ObjectMapper mapper = new ObjectMapper();
            try {
                // PurchaserInfo and the offer map are saved as JSON strings nested in the
                // dictionary, which is the form initWithCoder parses back with Jackson.
                dictionary.put(CDR_PURCHASER_INFO, mapper.writeValueAsString(purchaserInfo));
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }

            try {
                dictionary.put(CDR_OFFER_PURCHASER, mapper.writeValueAsString(offerPurchaserMap));
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }

            JSONArray jsonArray = new JSONArray();
            for (Integer id : boughtOffers) {
                jsonArray.put(id.intValue());
            }
            dictionary.put(CDR_BOUGHT_OFFERS, jsonArray);

            dictionary.put(CDR_OFFER_SHOW_DATE, offerShowDate);
            dictionary.put(CDR_LAST_SHOWN_OFFER, lastShownOffer);
            dictionary.put(CDR_NEXT_TIME_OFFER, nextTimeOffer);

            JSONArray shownBuildingOffersJson = new JSONArray();
            for (Integer id : shownBuildingOffers) {
                shownBuildingOffersJson.put(id.intValue());
            }
            dictionary.put(CDR_SHOWN_BUILDING_OFFERS, shownBuildingOffersJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setLastShownOffer(int id) {
        lastShownOffer = id;
    }

    @Override
    public void setOfferShowDate(long date) {
        offerShowDate = date;
    }

    @Override
    public long getOfferShowDate() {
        return offerShowDate;
    }

    @Override
    public int getLastShownOffer() {
        return lastShownOffer;
    }

}
