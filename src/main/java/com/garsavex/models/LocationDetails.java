/*
 * Holds the tours shown for a location, with their display offset and repeat rate, and sorts a
 * list of affiliates into four named slots: yelp, accommodation, restaurant and foursquare. The
 * constructor does all the sorting, and the getters only read the stored values or read from the
 * accommodation affiliate.
 */
package com.garsavex.models;

import java.io.Serializable;
import java.util.List;

public class LocationDetails implements Serializable {
    private final List<Tour> tours;
    private final int tourDisplayOffset;
    private final int tourRepeatRate;
    public final Affiliate yelp;
    public final Affiliate accommodation;
    public final Affiliate restaurant;
    public final Affiliate foursquare;

    /**
     * The affiliates list must not be null. When several entries fit the same slot, the last one
     * in the list wins.
     */
    public LocationDetails(List<Tour> tours, int tourDisplayOffset, int tourRepeatRate, List<Affiliate> affiliates) {
        this.tours = tours;
        this.tourDisplayOffset = tourDisplayOffset;
        this.tourRepeatRate = tourRepeatRate;

        Affiliate yelp = null;
        Affiliate accommodation = null;
        Affiliate quandoo = null;
        Affiliate foursquare = null;
        for (Affiliate a: affiliates) {
            // Any partner that maps to an accommodation booking provider goes only to the
            // accommodation slot; continue skips the checks for the other partners.
            if (AccommodationBookingProvider.fromAffiliateId(a.partner.id) != AccommodationBookingProvider.NONE) {
                accommodation = a;
                continue;
            }
            if (a.partner == AffiliatePartner.YELP) {
                yelp = a;
            }

            if (a.partner == AffiliatePartner.FOURSQUARE) {
                foursquare = a;
            }

            // The restaurant slot is filled from QUANDOO entries.
            if (a.partner == AffiliatePartner.QUANDOO) {
                quandoo = a;
            }
        }
        // A slot with no matching entry gets a new default Affiliate, so the four public fields
        // are never null.
        this.yelp = (yelp != null ? yelp : new Affiliate());
        this.accommodation = (accommodation != null ? accommodation : new Affiliate());
        this.restaurant = (quandoo != null ? quandoo : new Affiliate());
        this.foursquare = (foursquare != null ? foursquare : new Affiliate());
    }

    public List<Tour> getTours() {
        return tours;
    }

    public Integer getDisplayOffset() {
        return tourDisplayOffset;
    }

    public Integer getDisplayRepeatRate() {
        return tourRepeatRate;
    }

    public AccommodationBookingProvider getAccommodationBookingProvider() {
        return AccommodationBookingProvider.fromAffiliateId(accommodation.partner.id);
    }

    public String getAccommodationBookingUrl() {
        return accommodation.url;
    }

    public double getAccommodationBookingFromPrice() {
        return accommodation.fromPrice;
    }

    public String getAccommodationBookingCurrencyCode() {
        return accommodation.currencyCode;
    }
}
