/*
 * check-installation payload: install_by_ref becomes sourceId, and ReferalsManager treats 1 as a
 * referral install.
 */
package com.torromex.rupee.referals.api;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class InstallSourceResponse {
    @JsonProperty("install_by_ref")
    private int sourceId;
    @JsonIgnore
    public int getSourceId() {
        return sourceId;
    }
}
