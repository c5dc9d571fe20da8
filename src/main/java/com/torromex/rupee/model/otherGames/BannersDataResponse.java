/*
 * Jackson target for a banners payload: a page name plus the list of BannerData entries, of which
 * only the list has a getter.
 */
package com.torromex.rupee.model.otherGames;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class BannersDataResponse {
    @JsonProperty("page_name")
    private String pageName;
    @JsonProperty("banners")
    private List<BannerData> bannersData;

    public List<BannerData> getBannersData() {
        return bannersData;
    }
}
