// Stand-in for AdMob (com.google.android.gms.ads, not served): SDK start-up; only records the
// application id.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    private static String sApplicationId;

    private MobileAds() {}

    public static synchronized void initialize(Context context, String applicationId) {
        sApplicationId = applicationId;
    }
}
