package com.garsavex.models;

/**
 * The affiliate partners through which accommodations can be booked.
 */
public enum AccommodationBookingProvider {
    NONE(AffiliatePartner.NONE),
    BOOKING_COM(AffiliatePartner.BOOKING_COM),
    HOTELS_COM(AffiliatePartner.HOTELS_COM),
    AIRBNB(AffiliatePartner.AIRBNB);

    public final AffiliatePartner partner;

    AccommodationBookingProvider(AffiliatePartner partner) {
        this.partner = partner;
    }

    /**
     * @return the provider of this affiliate id; NONE for partners that are no booking provider
     */
    public static AccommodationBookingProvider fromAffiliateId(int affiliateId) {
        for (AccommodationBookingProvider provider : values()) {
            if (provider.partner.id == affiliateId) {
                return provider;
            }
        }
        return NONE;
    }
}
