// Stand-in for com.google.android.gms.ads.MobileAds (play-services-ads, not served). No ad service is
// rebuilt here: ads load at once and show as a plain sequence of callbacks, so there is nothing to start.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context) {
    }
}
