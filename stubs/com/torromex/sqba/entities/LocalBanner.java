// Stand-in for com.torromex.sqba.entities.LocalBanner of the maker's Sqba SDK, which can't be had.
// No banners come from a server here, so a new banner is the empty one, id 0.
package com.torromex.sqba.entities;

public class LocalBanner {
    private int id;

    public int getId() {
        return id;
    }
}
