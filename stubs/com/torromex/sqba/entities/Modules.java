// Stand-in for com.torromex.sqba.entities.Modules of the maker's Sqba SDK, which can't be had:
// which SDK modules the app asks for.
package com.torromex.sqba.entities;

public class Modules {
    private boolean all;

    public void setAll(boolean all) {
        this.all = all;
    }

    public boolean isAll() {
        return all;
    }
}
