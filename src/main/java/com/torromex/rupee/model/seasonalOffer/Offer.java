/*
 * Models one seasonal offer read by Jackson, whose reward values come in maps keyed by purchaser
 * kind and are looked up on each call against the kind the shop manager assigns to this offer's
 * id. An offer counts as active either inside a UTC date window parsed from "date_start" and
 * "date_end", or once the last bought building reaches a start identifier. isAvailable filters by
 * disabled kinds and by the device country, and compareTo puts date-active offers last. Rewards
 * read live game state, so their values change as the game progresses.
 */
package com.torromex.rupee.model.seasonalOffer;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.torromex.rupee.Common;
import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.People;
import com.torromex.rupee.model.game.entities.city.Building;
import com.torromex.rupee.model.shop.PurchaserInfo;
import com.torromex.rupee.model.shop.ShopItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Offer implements Comparable<Offer> {

    @JsonProperty("id")
    private int id;
    @JsonProperty("regions")
    private List<String> regions;
    @JsonProperty("name")
    private Map<String, String> nameMap;
    @JsonProperty("desc")
    private Map<String, String> descMap;
    @JsonProperty("stars")
    private Map<PurchaserInfo.Kind, Integer> stars;
    @JsonProperty("coins_minimum")
    private Map<PurchaserInfo.Kind, String> coinsMinimum;
    @JsonProperty("coins_time")
    private Map<PurchaserInfo.Kind, Long> coinsTime;
    @JsonProperty("building_id_start")
    private int buildingStart;
    @JsonProperty("duration")
    private long offerDuration;
    @JsonProperty("buildings_delta")
    private Map<PurchaserInfo.Kind, Integer> buildingsDelta;
    @JsonProperty("buildings_count")
    private Map<PurchaserInfo.Kind, Integer> buildingsCount;
    @JsonProperty("shop_items")
    private Map<PurchaserInfo.Kind, Integer> shopItems;
    @JsonProperty("disabled_kinds")
    private List<PurchaserInfo.Kind> disabledKinds;

    /**
     * Epoch milliseconds in UTC set by the JSON setters below; 0 when the key is absent or fails
     * to parse, which turns date activation off.
     */
    private long dateStart;
    private long dateEnd;
    /**
     * Overwritten by every isActiveByDate call with the app timer's time.
     */
    private long currentDate;
    /**
     * Overwritten by every isActiveByBuilding call with the last bought building.
     */
    private Building building;

    public int getId() {
        return id;
    }

    /**
     * Resolved fresh on every call, so each per-kind getter below asks the shop manager again and
     * follows any change in the purchaser's kind.
     */
    private PurchaserInfo.Kind getKind() {
        return Manager.getShopManager().getPurchaserKindForOffer(id);
    }

    /**
     * Uses the default locale's language code, falling back to the "en" entry; if neither key
     * exists, Map.get yields null.
     */
    public String getTitle() {
        final String language = Locale.getDefault().getLanguage();

        if (nameMap.containsKey(language)) {
            return nameMap.get(language);
        } else {
            return nameMap.get("en");
        }
    }

    public String getDescription() {
        final String language = Locale.getDefault().getLanguage();

        if (descMap.containsKey(language)) {
            return descMap.get(language);
        } else {
            return descMap.get("en");
        }
    }

    public boolean isActive() {
        return isActiveByDate() || isActiveByBuilding();
    }

    /**
     * A disabled kind wins over any region match; a null or empty region list means the offer is
     * shown everywhere.
     */
    public boolean isAvailable() {
        if (disabledKinds != null && disabledKinds.contains(getKind())) {
            return false;
        }
        if (regions == null || regions.size() == 0) {
            return true;
        }

        // The country code, not the language, is compared; an empty country is replaced by "en".
        // For example, country "IN" matches a region entry "in" because the comparison ignores
        // case.
        String language = Locale.getDefault().getCountry();
        if (language == null || language.isEmpty()) {
            language = "en";
        }

        for (String region : regions) {
            if (region.equalsIgnoreCase(language)) {
                return true;
            }
        }

        return false;
    }

    /**
     * A building-triggered offer ends a fixed span after it was shown: a duration of 3600 becomes
     * 3,600,000 after the ×1000 scaling and is added to the stored show date. Date-triggered
     * offers use the parsed end date instead.
     */
    public long getDateEnd() {
        if (isActiveByBuilding()) {
            return Manager.getShopManager().getShopState().getOfferShowDate() + (offerDuration * 1000);
        } else {
            return dateEnd;
        }
    }

    public int getStars() {
        if (!stars.containsKey(getKind())) {
            return 0;
        }
        return stars.get(getKind());
    }

    /**
     * A missing kind gives a zero minimum; otherwise the string is parsed by
     * Common.parseCoolDoubleString and scaled by the game's satoshi multiplier.
     */
    private People getCoinsMinimum() {
        if (!coinsMinimum.containsKey(getKind())) {
            return new People(0.0);
        }
        return new People(
                Common.parseCoolDoubleString(coinsMinimum.get(getKind()))
        ).multiply(Manager.getGameDefaults().getSatoshiMultiplier());
    }

    /**
     * Pays the larger of the current income over coinsTime and the minimum. For example, 50 people
     * per second over 600 gives 30000, which beats a minimum of 10000; on a tie the minimum is
     * returned because the comparison is strict.
     */
    public People getPeopleReward() {
        if (Manager.getGameState().getPeoplePerSecond().multiply(getCoinsTime()).getValue() > getCoinsMinimum().getValue()) {
            return Manager.getGameState().getPeoplePerSecond().multiply(getCoinsTime());
        } else {
            return getCoinsMinimum();
        }
    }

    private long getCoinsTime() {
        if (!coinsTime.containsKey(getKind())) {
            return 0;
        }
        return coinsTime.get(getKind());
    }

    public int getBuildingsDelta() {
        if (!buildingsDelta.containsKey(getKind())) {
            return 0;
        }
        return buildingsDelta.get(getKind());
    }

    public int getBuildingsAmount() {
        if (!buildingsCount.containsKey(getKind())) {
            return 0;
        }
        return buildingsCount.get(getKind());
    }

    /**
     * With no item for the current kind, scans kinds in declaration order, which is ascending
     * priority, and takes the first one at or above the current priority that has an item. A
     * MINNOW purchaser with only a DOLPHIN entry gets the DOLPHIN item; null if nothing matches.
     */
    public ShopItem getShopItem() {
        Integer shopItemId = shopItems.get(getKind());
        if (shopItemId != null) {
            return Manager.getEntityManager().shopItemWithId(shopItemId);
        } else {
            for (PurchaserInfo.Kind kind : PurchaserInfo.Kind.values()) {
                if (kind.priority >= getKind().priority && shopItems.get(kind) != null) {
                    return Manager.getEntityManager().shopItemWithId(shopItems.get(kind));
                }
            }
            return null;
        }
    }

    @Override
    public int compareTo(Offer anotherOffer) {
        // Offers in the same date state are ordered by region count, with a null list before any
        // non-null list, so null sorts ahead of [in], which sorts ahead of [in, us]. A date-active
        // offer always sorts after one that is not.
        if ((isActiveByDate() && anotherOffer.isActiveByDate()) || (!isActiveByDate() && !anotherOffer.isActiveByDate())) {
            if (regions == null) {
                return anotherOffer.regions == null ? 0 : -1;
            }
            if (anotherOffer.regions == null) {
                return 1;
            }
            return Integer.compare(regions.size(), anotherOffer.regions.size());
        } else if (isActiveByDate()) {
            return 1;
        } else {
            return -1;
        }
    }

    /**
     * Both bounds are inclusive, and a zero start or end disables this path.
     */
    public boolean isActiveByDate() {
        currentDate = Manager.getAntiCheatManager().getAppTimer().getActualTime();
        return dateStart != 0 && dateEnd != 0 && dateStart <= currentDate && currentDate <= dateEnd;
    }

    /**
     * True once the last bought building's identifier reaches buildingStart; a buildingStart of 0
     * disables this trigger.
     */
    public boolean isActiveByBuilding() {
        building = Manager.getGameState().getLastBoughtBuilding();
        return buildingStart != 0 && building != null && building.getIdentifier() >= buildingStart;
    }

    public int getBuildingStart() {
        return buildingStart;
    }

    public long getOfferDuration() {
        return offerDuration;
    }

    /**
     * Jackson calls this for "date_start"; the text is read as "yyyy-MM-dd HH:mm:ss" in UTC. A
     * parse failure only prints the trace and leaves the field at 0.
     */
    @JsonSetter("date_start")
    private void setDateStart(String dateStart) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            this.dateStart = dateFormat.parse(dateStart).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same parsing as setDateStart; a failure keeps dateEnd at 0, which makes isActiveByDate
     * false.
     */
    @JsonSetter("date_end")
    private void setDateEnd(String dateEnd) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            this.dateEnd = dateFormat.parse(dateEnd).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

}
