package com.garsavex.models;

import java.io.Serializable;

/**
 * A point of a map track.
 */
public class MapPoint implements Serializable {

    private static final long serialVersionUID = 1905393003346016873L;

    private double mLatitude;
    private double mLongitude;

    public MapPoint() {
    }

    public MapPoint(double latitude, double longitude) {
        mLatitude = latitude;
        mLongitude = longitude;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public void setLatitude(double latitude) {
        mLatitude = latitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public void setLongitude(double longitude) {
        mLongitude = longitude;
    }

    public boolean hasValidCoordinates() {
        return Location.hasValidCoordinates(mLatitude, mLongitude);
    }

    public android.location.Location getAndroidLocation() {
        android.location.Location location = new android.location.Location("");
        location.setLatitude(mLatitude);
        location.setLongitude(mLongitude);
        return location;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MapPoint that = (MapPoint) o;
        return Double.compare(that.mLatitude, mLatitude) == 0 && Double.compare(that.mLongitude, mLongitude) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * Double.valueOf(mLatitude).hashCode() + Double.valueOf(mLongitude).hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + mLatitude + ", " + mLongitude + "}";
    }
}
