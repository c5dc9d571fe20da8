package com.torromex.rupee.helpers;

import android.os.Build;

import java.io.File;

/**
 * Tells whether the device is rooted. The answer goes into the support mail as a flag.
 */
public final class TreeHelperDbj {
    private static final String[] SU_DIRECTORIES = {"/system/bin/", "/system/xbin/", "/sbin/", "/system/sd/xbin/",
            "/data/local/xbin/", "/data/local/bin/", "/su/bin/"};

    private static Boolean rooted;

    private TreeHelperDbj() {
    }

    /**
     * True for a build signed with test keys or when an su binary is in one of the usual places.
     * The file checks run once (GameDefaults calls this while it loads, off the main thread), and
     * the answer is kept.
     */
    public static synchronized boolean isJellyBrean() {
        if (rooted == null) {
            boolean found = Build.TAGS != null && Build.TAGS.contains("test-keys");
            for (int i = 0; !found && i < SU_DIRECTORIES.length; i++) {
                found = new File(SU_DIRECTORIES[i], "su").exists();
            }
            rooted = found;
        }
        return rooted;
    }
}
