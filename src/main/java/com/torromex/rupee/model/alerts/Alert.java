/*
 * Holds one queued alert: an int kind taken from the ALERT_KIND constants, plus an optional map of
 * extra values that is read back through getInfo.
 */
package com.torromex.rupee.model.alerts;

import java.util.HashMap;
import java.util.Map;

public class Alert {
    public static final int ALERT_KIND_UNKNOWN = 0;
    public static final int ALERT_KIND_FRIEND_GOOD = 3;
    public static final int ALERT_KIND_FRIEND_BAD = 4;
    public static final int ALERT_KIND_STAR_SHOP = 5;
    public static final int ALERT_KIND_HELP = 6;
    public static final int ALERT_KIND_AFTER_SPIN = 7;
    public static final int ALERT_KIND_FORTUNE_OUTCOME = 8;
    public static final int ALERT_KIND_RATING = 9;
    public static final int ALERT_KIND_PUSH = 10;
    public static final int ALERT_KIND_HELP_PPS = 15;

    public static final int ALERT_KIND_FIRST_PURCHASE = 16;
    public static final int ALERT_KIND_LEAGUE_PLACE_REWARD = 17;
    public static final int ALERT_KIND_VIDEO_REWARD = 18;
    public static final int ALERT_KIND_FB_PUBLISH = 19;
    public static final int ALERT_KIND_LEAGUE_NEW = 20;

    /**
     * Kinds from 1000 upward are kept apart from the low-numbered block, and the numbering has
     * gaps, so compare against the constants rather than assuming a contiguous range.
     */
    public static final int ALERT_KIND_HELP_MOUNTAIN_FIRST = 1000;
    public static final int ALERT_KIND_HELP_OPEN_POWERUPS = 1001;
    public static final int ALERT_KIND_HELP_BUY_POWERUP = 1002;
    public static final int ALERT_KIND_HELP_MOUNTAIN_SECOND = 1003;
    public static final int ALERT_KIND_HELP_OPEN_BUIDLINGS = 1004;
    public static final int ALERT_KIND_HELP_BUY_BUILDING = 1005;
    public static final int ALERT_KIND_HELP_OPEN_MARKET = 1006;




    private int kind;
    /**
     * Stored as passed, without a copy, and may be null.
     */
    private Map<String, Object> info;

    public Alert(int kind, Map<String, Object> info) {
        this.kind = kind;
        this.info = info;
    }

    public int getKind() {
        return this.kind;
    }

    public Map<String, Object> getInfo() {
        // Returns a shallow HashMap copy, so callers cannot add or remove entries in the stored
        // map, while the values inside are still shared; a null map stays null.
        return this.info == null ? null : new HashMap<>(this.info);
    }
}
