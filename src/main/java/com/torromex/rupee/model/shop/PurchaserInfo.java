/*
 * Tracks a user's purchase totals, serialized by Jackson, and maps them to a purchaser Kind using
 * the game's per-kind PurchaserConfig thresholds. addPurchase updates the totals; getKind reads
 * only the largest single price and the purchase count.
 */
package com.torromex.rupee.model.shop;

import com.annimon.stream.Stream;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.torromex.rupee.model.Manager;

import java.util.List;
import java.util.Map;

/**
 * Info about user purchases
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PurchaserInfo {

    @JsonProperty
    private double totalSpent = 0;
    @JsonProperty
    private double maxPurchasedPrice = 0;
    @JsonProperty
    private int totalPurchases = 0;


    /**
     * The count goes up by one per call even for a zero price, so a free purchase still lifts the
     * user out of NEWBIE in getKind.
     */
    public void addPurchase(double price) {
        totalSpent += price;
        maxPurchasedPrice = Math.max(maxPurchasedPrice, price);
        ++totalPurchases;
    }

    @JsonIgnore
    public Kind getKind() {
        // Entries are sorted by ascending priority so that the last matching entry, the highest
        // kind met, overwrites the earlier ones. For example, with MINNOW at sum 5 or 3 purchases
        // and DOLPHIN at sum 20 or 10 purchases, a max price of 10 with 2 purchases gives MINNOW.
        List<Map.Entry<Kind, PurchaserConfig>> purchaserList =
                Stream.of(Manager.getGameDefaults().getPurchaserConfiguration().entrySet())
                        .sorted((o1, o2) -> Integer.compare(o1.getKey().priority, o2.getKey().priority)).toList();
        PurchaserInfo.Kind purchaserKind = PurchaserInfo.Kind.NEWBIE;
        // With no purchases at all the result stays NEWBIE, whatever the thresholds are.
        if (maxPurchasedPrice != 0 || totalPurchases != 0) {
            for (Map.Entry<Kind, PurchaserConfig> entry : purchaserList) {
                if (maxPurchasedPrice >= entry.getValue().getMinPurchaseSum() || totalPurchases >= entry.getValue().getMinPurchasesAmount()) {
                    purchaserKind = entry.getKey();
                }
            }
        }
        return purchaserKind;
    }

    //Order by level, priority return from min to max - newbie = 0, whale = 4
    public enum Kind {
        NEWBIE(0),
        POORGUY(1),
        MINNOW(2),
        DOLPHIN(3),
        WHALE(4);

        /**
         * Ordering key used by getKind's sort and by Offer.getShopItem's fallback scan.
         */
        public int priority;

        Kind(int priority) {
            this.priority = priority;
        }
    }
}
