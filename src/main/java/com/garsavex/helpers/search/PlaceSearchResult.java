package com.garsavex.helpers.search;

import java.io.Serializable;

/**
 * One place found by a search: its name, position, kind and the distance from the reference
 * location of the search (-1 when unknown). Equal when kind, name and position are.
 */
public abstract class PlaceSearchResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final PlaceSearchResultType mType;
    private final String mName;
    private final double mLatitude;
    private final double mLongitude;
    private final float mDistanceMeters;

    protected PlaceSearchResult(PlaceSearchResultType type, String name, double latitude, double longitude, float distanceMeters) {
        mType = type;
        mName = name != null ? name : "";
        mLatitude = latitude;
        mLongitude = longitude;
        mDistanceMeters = distanceMeters;
    }

    public PlaceSearchResultType getType() {
        return mType;
    }

    public String getName() {
        return mName;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public float getDistanceMeters() {
        return mDistanceMeters;
    }

    /** A second line for the result (e.g. the address area); empty when there is none. */
    public String getDetails() {
        return "";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final PlaceSearchResult other = (PlaceSearchResult) o;
        return mType == other.mType && mName.equals(other.mName)
                && Double.compare(mLatitude, other.mLatitude) == 0 && Double.compare(mLongitude, other.mLongitude) == 0;
    }

    @Override
    public int hashCode() {
        int result = mType.hashCode();
        result = 31 * result + mName.hashCode();
        final long lat = Double.doubleToLongBits(mLatitude);
        final long lng = Double.doubleToLongBits(mLongitude);
        result = 31 * result + (int) (lat ^ (lat >>> 32));
        result = 31 * result + (int) (lng ^ (lng >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + mType + ", " + mName + ", " + mLatitude + "/" + mLongitude + "}";
    }
}
