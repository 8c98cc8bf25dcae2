package com.garsavex.activities.flights;

import java.io.Serializable;

/**
 * A flight offer to a guide's destination: the provider, the route, the price in a currency, and
 * the provider's booking widget.
 */
public class FlightBookingInfo implements Serializable {
    private final FlightBookingProvider mProvider;
    private final String mRoute;
    private final double mPrice;
    private final String mCurrencyId;
    private final String mWidgetUrl;

    public FlightBookingInfo(FlightBookingProvider provider, String route, double price, String currencyId, String widgetUrl) {
        mProvider = provider;
        mRoute = route;
        mPrice = price;
        mCurrencyId = currencyId;
        mWidgetUrl = widgetUrl;
    }

    public FlightBookingProvider getProvider() {
        return mProvider;
    }

    public String getRoute() {
        return mRoute;
    }

    public double getPrice() {
        return mPrice;
    }

    public String getCurrencyId() {
        return mCurrencyId;
    }

    public String getWidgetUrl() {
        return mWidgetUrl;
    }
}
