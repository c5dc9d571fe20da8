/*
 * Keeps four screen inset values in static fields, so every caller in the process reads whatever
 * setSafeArea last stored. All four stay 0 until it is first called.
 */
package com.torromex.rupee.model;

public class SafeArea {
    private static int safeAreaLeft = 0;
    private static int safeAreaTop = 0;
    private static int safeAreaRight = 0;
    private static int safeAreaBottom = 0;

    public static void setSafeArea(int left, int top, int right, int bottom) {
        safeAreaLeft = left;
        safeAreaBottom = bottom;
        safeAreaRight = right;
        safeAreaTop = top;
    }

    public static int getSafeAreaTop() {
        return safeAreaTop;
    }

    public static int getSafeAreaBottom() {
        return safeAreaBottom;
    }

    public static int getSafeAreaLeft() {
        return safeAreaLeft;
    }

    public static int getSafeAreaRight() {
        return safeAreaRight;
    }
}
