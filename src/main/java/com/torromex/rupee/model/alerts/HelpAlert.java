/*
 * Pairs an int kind with an optional info map; getInfo returns a shallow copy, or null when no map
 * was given.
 */
package com.torromex.rupee.model.alerts;

import java.util.HashMap;
import java.util.Map;

public class HelpAlert {
    private int kind;
    private Map<String, Object> info;

    public HelpAlert(int kind, Map<String, Object> info) {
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
