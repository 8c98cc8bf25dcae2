package com.garsavex.activities.flights;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A flight booking provider, named by the server. One instance per name.
 */
public final class FlightBookingProvider implements Serializable {
    private static final Map<String, FlightBookingProvider> PROVIDERS = new HashMap<>();

    private final String mName;

    private FlightBookingProvider(String name) {
        mName = name;
    }

    /** The provider of the name. */
    public static synchronized FlightBookingProvider get(String name) {
        FlightBookingProvider provider = PROVIDERS.get(name);
        if (provider == null) {
            provider = new FlightBookingProvider(name);
            PROVIDERS.put(name, provider);
        }
        return provider;
    }

    public String getName() {
        return mName;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FlightBookingProvider && ((FlightBookingProvider) o).mName.equals(mName);
    }

    @Override
    public int hashCode() {
        return mName.hashCode();
    }

    @Override
    public String toString() {
        return mName;
    }
}
