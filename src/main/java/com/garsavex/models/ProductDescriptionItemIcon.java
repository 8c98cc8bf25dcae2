package com.garsavex.models;

import com.garsavex.R;

import java.util.Locale;

/**
 * The icon of a "what's included" line of a product description.
 */
public enum ProductDescriptionItemIcon {
    NONE(0),
    CHECK(R.drawable.ic_check_white_24dp),
    GUIDE(R.drawable.ic_place_black_24dp),
    MAP(R.drawable.ic_action_map),
    OFFLINE(R.drawable.ic_action_map),
    PHOTOS(R.drawable.placeholder_photo_white_48dp),
    TOURS(R.drawable.map_icon_tour),
    TRIPS(R.drawable.ic_tw_suitcase_white_small),
    PHRASEBOOK(R.drawable.ic_check_white_24dp),
    PUBLISHER(R.drawable.ic_check_white_24dp),
    UPDATES(R.drawable.ic_sync_owned_by_me),
    NO_ADS(R.drawable.ic_check_white_24dp);

    private final int mDrawableResId;

    ProductDescriptionItemIcon(int drawableResId) {
        mDrawableResId = drawableResId;
    }

    /**
     * @return the icon's drawable, 0 for NONE
     */
    public int getDrawableResId() {
        return mDrawableResId;
    }

    /**
     * @return the icon named by the server value (case-insensitive, "-" read as "_"); NONE for
     * null or unknown
     */
    public static ProductDescriptionItemIcon from(String value) {
        if (value == null) {
            return NONE;
        }
        try {
            return valueOf(value.trim().replace('-', '_').toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            return NONE;
        }
    }
}
