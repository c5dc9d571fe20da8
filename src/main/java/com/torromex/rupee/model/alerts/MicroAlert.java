/*
 * Holds one short queued notice: a kind from the MICRO_ALERT_KIND constants and an optional info
 * map, which getInfo returns as a shallow copy, or null.
 */
package com.torromex.rupee.model.alerts;

import java.util.HashMap;
import java.util.Map;

public class MicroAlert {
    public static final int MICRO_ALERT_KIND_ACHIEVEMENT = 1;
    public static final int MICRO_ALERT_KIND_LEAGUE = 2;
    public static final int MICRO_ALERT_KIND_BUILDINGCOMPLETE = 5;

    public int kind;
    private Map<String, Object> info;

    public MicroAlert(int kind, Map<String, Object> info) {
        this.kind = kind;
        this.info = info;
    }

    public int getKind() {
        return this.kind;
    }

    public Map<String, Object> getInfo() {
        return this.info == null ? null : new HashMap<>(this.info);
    }
}
