/*
 * Lists the two config kinds and the JSON file name that path() returns for each.
 */
package com.torromex.rupee.controller.core;

public enum ConfigType {
    Game("defaults-sqbd.json"),
    Offers("offers.json");

    final String configPath;

    public String path() {
        return configPath;
    }

    ConfigType(String path) {
        this.configPath = path;
    }
}
