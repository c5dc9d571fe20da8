/*
 * Jackson target for the offers feed: a version string, the list of Offer entries and the gap
 * between offers.
 */
package com.torromex.rupee.model.seasonalOffer;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class OffersData {
    @JsonProperty("version")
    String version;

    @JsonProperty("time_between_offers")
    long timeBetweenOffers;

    @JsonProperty("offers")
    List<Offer> offers;

    public String getVersion() {
        return version;
    }

    public List<Offer> getOffers() {
        return offers;
    }

    /**
     * The JSON value is scaled by 1000 on read, so 3600 is returned as 3,600,000.
     */
    public long getTimeBetweenOffers() {
        return timeBetweenOffers * 1000;
    }
}
