package com.garsavex.models;

/**
 * Booking and rating partners of location details; id is the server's affiliate id.
 */
public enum AffiliatePartner {
    NONE(0),
    YELP(1),
    FOURSQUARE(2),
    QUANDOO(3),
    BOOKING_COM(4),
    HOTELS_COM(5),
    AIRBNB(6);

    public final int id;

    AffiliatePartner(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * @return the partner with this id; NONE for unknown ids
     */
    public static AffiliatePartner fromId(int id) {
        for (AffiliatePartner partner : values()) {
            if (partner.id == id) {
                return partner;
            }
        }
        return NONE;
    }
}
