// Stand-in for com.torromex.sqba.entities.BannerType of the maker's Sqba SDK, which can't be had.
package com.torromex.sqba.entities;

public enum BannerType {
    NONE
}
