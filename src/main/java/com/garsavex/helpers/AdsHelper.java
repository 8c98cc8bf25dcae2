package com.garsavex.helpers;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.ads.AdType;
import com.garsavex.models.Guide;

import com.google.android.gms.ads.AdRequest;

/**
 * Ad configuration: whether the app shows ads, the ad unit of each kind (test units while the
 * developer option asks for test ads) and the targeting of a request.
 */
public final class AdsHelper {

    private AdsHelper() {
    }

    public static boolean areAdsEnabled(Context context) {
        return context != null && context.getResources().getBoolean(R.bool.ads_enabled);
    }

    public static String getAdUnit(Context context, AdType adType) {
        final boolean test = UserSharedPreferences.get().shouldShowTestAds();
        switch (adType) {
            case INTERSTITIAL:
                return context.getString(test ? R.string.admob_test_interstitial_unit_id : R.string.admob_interstitial_unit_id);
            case BANNER:
            default:
                return context.getString(test ? R.string.admob_test_banner_unit_id : R.string.admob_banner_unit_id);
        }
    }

    /** A request targeted at the guide (its name and country as keywords). */
    public static AdRequest getAdRequestWithAdditionalParams(Guide guide) {
        final AdRequest.Builder builder = new AdRequest.Builder();
        if (guide != null) {
            if (guide.getName() != null) {
                builder.addKeyword(guide.getName());
            }
            if (guide.getCountryCode() != null) {
                builder.addKeyword(guide.getCountryCode());
            }
        }
        if (UserSharedPreferences.get().shouldShowTestAds()) {
            builder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
        }
        return builder.build();
    }
}
