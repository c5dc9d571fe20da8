/*
 * Holds one banner entry read by Jackson from JSON, exposing its id, name, image path, link and
 * URL scheme through getters; unknown JSON keys are ignored.
 */
package com.torromex.rupee.model.otherGames;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BannerData {
    @JsonProperty("banner_id")
    private int bannerId;
    @JsonProperty("name")
    private String name;
    @JsonProperty("img")
    private String imagePath;
    @JsonProperty("link")
    private String link;
    /**
     * The JSON key is matched exactly as written here, so the payload must use this spelling for
     * urlScheme to be filled.
     */
    @JsonProperty("url_shema")
    private String urlScheme;

    public int getBannerId() {
        return bannerId;
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getLink() {
        return link;
    }

    public String getName() {
        return name;
    }

    public String getUrlScheme() {
        return urlScheme;
    }
}
