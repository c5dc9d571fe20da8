/*
 * Holds a label's fixed id, horizontal position and width, plus a mutable left-side flag and a
 * prototype flag. The building name is stored as given and handed out lower-cased, or as null when
 * none was given.
 */
package com.torromex.rupee.model.game.entities.city;

import java.util.Locale;

public class LevelLabel {
    public final int identifier;
    private final String captionInternal;
    private boolean prototype;
    public boolean onLeftSide;
    public final float visualX;
    public final float visualWidth;

    public boolean isPrototype() {
        return prototype;
    }

    public String getBuildingName() {
        // Locale.ENGLISH keeps the lower-casing the same on every device locale, so names compare
        // consistently.
        return captionInternal == null ? null : captionInternal.toLowerCase(Locale.ENGLISH);
    }

    public LevelLabel(int identifier, float visualX, float visualWidth, String buildingName) {
        this.identifier = identifier;
        this.visualX = visualX;
        this.visualWidth = visualWidth;
        captionInternal = buildingName;
    }

    public LevelLabel copy() {
        // The copy carries the name and left-side flag across, but its prototype flag starts
        // false.
        LevelLabel copy = new LevelLabel(identifier,visualX,visualWidth,captionInternal);
        copy.setOnLeftSide(onLeftSide);
        return copy;
    }

    public void setOnLeftSide(boolean onLeftSide) {
        this.onLeftSide = onLeftSide;
    }

    public boolean isOnLeftSide() {
        return onLeftSide;
    }
}
