// Stand-in for the state object of the maker's Sqba SDK (com.torromex.sqba), which can't be had.
// No remote configs can be had, so the bundled local files are always in use.
package com.torromex.sqba;

public class SqbaState {
    private boolean latestVersion;

    void setLatestVersion(boolean latestVersion) {
        this.latestVersion = latestVersion;
    }

    public boolean isLatestVersion() {
        return latestVersion;
    }

    public boolean isUsingLocalFiles() {
        return true;
    }
}
