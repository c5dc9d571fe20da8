/*
 * Helpers for the terminal hash text. They replace the last character with a random one, split a
 * string into dash-separated groups of four, and pick a divider that cycles through four
 * characters as the current hash's processed tap count grows.
 */
package com.torromex.utils;

import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.hash.TerminalHashProcessor;

public class HashStringHelper {

    public static String formatHash(String hash) {
        // For an empty hash nothing is dropped, so the result is just this random suffix.
        String buff = TerminalHashProcessor.randomString(1);
        if (hash.length() > 0) {
            hash = hash.substring(0, hash.length() - 1);
        }
        return (hash + buff);
    }

    public static String divide(String string) {
        if (string == null) {
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder(string);
        // Each inserted dash shifts later positions by one, hence offsets 4, 9 and 14:
        // "ABCDEFGHIJKLM" becomes "ABCD-EFGH-IJKL-M", and exactly eight characters give no
        // trailing dash.
        if (string.length() > 4) {
            stringBuilder.insert(4, "-");
        }
        if (string.length() > 8) {
            stringBuilder.insert(9, "-");
        }
        if (string.length() > 12) {
            stringBuilder.insert(14, "-");
        }
        return stringBuilder.toString();
    }

    public static String getDivider() {
        int tapsProcessed = Manager.getGameManager().getTerminalHashProcessor().getCurrentHash().getTapsProcessed();

        // The divider advances one step per processed tap and repeats every four taps.
        switch (tapsProcessed % 4) {
            case 0:
                return "\u2014";
            case 1:
                return "\\";
            case 2:
                return "|";
            default:
                return "/";
        }
    }
}
