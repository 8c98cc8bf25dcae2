package com.elnevia.common;

/**
 * A latitude and longitude in degrees.
 */
public final class LatLng {
    private final double lat;
    private final double lng;

    public LatLng(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LatLng that = (LatLng) o;
        return Double.compare(lat, that.lat) == 0 && Double.compare(lng, that.lng) == 0;
    }

    @Override
    public int hashCode() {
        long bits = Double.doubleToLongBits(lat) * 31 + Double.doubleToLongBits(lng);
        return (int) (bits ^ (bits >>> 32));
    }

    @Override
    public String toString() {
        return lat + "," + lng;
    }
}
