package com.garsavex.models;

import java.io.Serializable;

/**
 * A latitude/longitude rectangle (south, north, west, east) with its spans and center. The
 * NoRefresh setters change a side only; refreshSpansAndCenter() then recomputes spans and center.
 * The empty box is all zero.
 */
public class BoundingBox implements Serializable {

    private static final long serialVersionUID = -7716006418546812240L;

    private double mMinimumLatitude;
    private double mMaximumLatitude;
    private double mMinimumLongitude;
    private double mMaximumLongitude;

    private double mLatitudeSpan;
    private double mLongitudeSpan;
    private double mCenterLatitude;
    private double mCenterLongitude;

    public BoundingBox() {
    }

    public BoundingBox(BoundingBox other) {
        this(other.mMinimumLatitude, other.mMaximumLatitude, other.mMinimumLongitude, other.mMaximumLongitude);
    }

    /**
     * @param minimumLatitude  south
     * @param maximumLatitude  north
     * @param minimumLongitude west
     * @param maximumLongitude east
     */
    public BoundingBox(double minimumLatitude, double maximumLatitude, double minimumLongitude, double maximumLongitude) {
        mMinimumLatitude = minimumLatitude;
        mMaximumLatitude = maximumLatitude;
        mMinimumLongitude = minimumLongitude;
        mMaximumLongitude = maximumLongitude;
        refreshSpansAndCenter();
    }

    public void refreshSpansAndCenter() {
        mLatitudeSpan = mMaximumLatitude - mMinimumLatitude;
        mLongitudeSpan = mMaximumLongitude - mMinimumLongitude;
        mCenterLatitude = mMinimumLatitude + mLatitudeSpan / 2;
        mCenterLongitude = mMinimumLongitude + mLongitudeSpan / 2;
    }

    public double getMinimumLatitude() {
        return mMinimumLatitude;
    }

    public double getMaximumLatitude() {
        return mMaximumLatitude;
    }

    public double getMinimumLongitude() {
        return mMinimumLongitude;
    }

    public double getMaximumLongitude() {
        return mMaximumLongitude;
    }

    public void setMinimumLatitudeNoRefresh(double minimumLatitude) {
        mMinimumLatitude = minimumLatitude;
    }

    public void setMaximumLatitudeNoRefresh(double maximumLatitude) {
        mMaximumLatitude = maximumLatitude;
    }

    public void setMinimumLongitudeNoRefresh(double minimumLongitude) {
        mMinimumLongitude = minimumLongitude;
    }

    public void setMaximumLongitudeNoRefresh(double maximumLongitude) {
        mMaximumLongitude = maximumLongitude;
    }

    public double getLatitudeSpan() {
        return mLatitudeSpan;
    }

    public double getLongitudeSpan() {
        return mLongitudeSpan;
    }

    public double getCenterLatitude() {
        return mCenterLatitude;
    }

    public double getCenterLongitude() {
        return mCenterLongitude;
    }

    public android.location.Location getCenterLocation() {
        android.location.Location location = new android.location.Location("");
        location.setLatitude(mCenterLatitude);
        location.setLongitude(mCenterLongitude);
        return location;
    }

    public boolean contains(double latitude, double longitude) {
        return latitude >= mMinimumLatitude && latitude <= mMaximumLatitude
                && longitude >= mMinimumLongitude && longitude <= mMaximumLongitude;
    }

    /**
     * @return whether this box lies completely inside other
     */
    public boolean containedIn(BoundingBox other) {
        return mMinimumLatitude >= other.mMinimumLatitude && mMaximumLatitude <= other.mMaximumLatitude
                && mMinimumLongitude >= other.mMinimumLongitude && mMaximumLongitude <= other.mMaximumLongitude;
    }

    /**
     * @return the area of the intersection divided by the area of the union of both boxes: 1 for
     * equal boxes, 0 for boxes that do not overlap
     */
    public double overlapRatio(BoundingBox other) {
        if (other == null) {
            return 0;
        }
        double south = Math.max(mMinimumLatitude, other.mMinimumLatitude);
        double north = Math.min(mMaximumLatitude, other.mMaximumLatitude);
        double west = Math.max(mMinimumLongitude, other.mMinimumLongitude);
        double east = Math.min(mMaximumLongitude, other.mMaximumLongitude);
        if (north <= south || east <= west) {
            return equals(other) ? 1 : 0;
        }
        double intersection = (north - south) * (east - west);
        double union = area() + other.area() - intersection;
        return union > 0 ? intersection / union : 0;
    }

    private double area() {
        return Math.max(0, mMaximumLatitude - mMinimumLatitude) * Math.max(0, mMaximumLongitude - mMinimumLongitude);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BoundingBox that = (BoundingBox) o;
        return Double.compare(that.mMinimumLatitude, mMinimumLatitude) == 0
                && Double.compare(that.mMaximumLatitude, mMaximumLatitude) == 0
                && Double.compare(that.mMinimumLongitude, mMinimumLongitude) == 0
                && Double.compare(that.mMaximumLongitude, mMaximumLongitude) == 0;
    }

    @Override
    public int hashCode() {
        int result = Double.valueOf(mMinimumLatitude).hashCode();
        result = 31 * result + Double.valueOf(mMaximumLatitude).hashCode();
        result = 31 * result + Double.valueOf(mMinimumLongitude).hashCode();
        result = 31 * result + Double.valueOf(mMaximumLongitude).hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "BoundingBox{" +
                "south=" + mMinimumLatitude +
                ", north=" + mMaximumLatitude +
                ", west=" + mMinimumLongitude +
                ", east=" + mMaximumLongitude +
                '}';
    }
}
