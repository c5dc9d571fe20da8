/*
 * get-link payload holding the referral link that ReferalsManager caches in its state.
 */
package com.torromex.rupee.referals.api;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class LinkResponse {
    @JsonProperty("link")
    private String link;
    @JsonIgnore
    public String getLink() {
        return link;
    }
}
