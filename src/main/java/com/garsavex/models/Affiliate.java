package com.garsavex.models;

import java.io.Serializable;

/**
 * A partner link of a location (booking, rating, reservation), from the location details.
 * The empty affiliate has the partner NONE and an empty URL.
 */
public class Affiliate implements Serializable {

    private static final long serialVersionUID = -5069937407412839372L;

    public final AffiliatePartner partner;
    public final String url;
    public final double rating;
    public final String review;
    public final double fromPrice;
    public final String currencyCode;

    public Affiliate() {
        this(AffiliatePartner.NONE, "", 0.0, "", 0.0, "");
    }

    public Affiliate(AffiliatePartner partner, String url, double rating, String review, double fromPrice, String currencyCode) {
        this.partner = partner != null ? partner : AffiliatePartner.NONE;
        this.url = url;
        this.rating = rating;
        this.review = review;
        this.fromPrice = fromPrice;
        this.currencyCode = currencyCode;
    }

    @Override
    public String toString() {
        return "Affiliate{" + "partner=" + partner + ", url='" + url + '\'' + ", rating=" + rating
                + ", fromPrice=" + fromPrice + ", currencyCode='" + currencyCode + '\'' + '}';
    }
}
