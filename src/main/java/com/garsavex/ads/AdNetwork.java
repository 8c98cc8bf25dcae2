package com.garsavex.ads;

import com.garsavex.ads.admob.AdMobAdProvider;

import java.util.Locale;

/**
 * The ad networks the server configuration may list, by name, in priority order.
 */
public enum AdNetwork {
    /** No ads at all. */
    NONE("none"),
    ADMOB("admob");

    private final String mName;

    AdNetwork(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    /**
     * @return a new provider of this network, or {@code null} for {@link #NONE}.
     */
    public AdProvider newProviderInstance() {
        switch (this) {
            case ADMOB:
                return new AdMobAdProvider();
            default:
                return null;
        }
    }

    /**
     * @throws IllegalArgumentException for a name no network has (case is ignored).
     */
    public static AdNetwork fromName(String name) {
        if (name != null) {
            String lower = name.toLowerCase(Locale.US);
            for (AdNetwork network : values()) {
                if (network.mName.equals(lower)) {
                    return network;
                }
            }
        }
        throw new IllegalArgumentException("Unknown ad network: " + name);
    }
}
