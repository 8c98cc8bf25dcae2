package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.List;

/**
 * Base of every place, chapter and guide. The annotated fields are columns of every table whose
 * entity extends this class (guideId, tripId and hasImage are used in the queries of Guide).
 */
public abstract class Location implements Serializable, Cloneable {

    private static final long serialVersionUID = -2360316294516669317L;

    public static final String COLUMN_LOCATION_ID = "locationId";
    public static final String COLUMN_GUIDE_ID = "guideId";
    public static final String COLUMN_TRIP_ID = "tripId";
    public static final String COLUMN_LATITUDE = "latitude";
    public static final String COLUMN_LONGITUDE = "longitude";
    public static final String COLUMN_CATEGORY_ID = "categoryId";
    public static final String COLUMN_CATEGORY_SUB_ID = "categorySubId";
    public static final String COLUMN_HAS_IMAGE = "hasImage";

    /**
     * Location ids from this value on are virtual chapters (see the id bands of
     * ServerSideChapter); real places lie below it.
     */
    private static final int VIRTUAL_LOCATION_ID_SPACE_BEGIN = 1000000000;

    @DatabaseField(columnName = COLUMN_LOCATION_ID)
    private int locationId;

    @DatabaseField(columnName = COLUMN_GUIDE_ID)
    private int guideId;

    @DatabaseField(columnName = COLUMN_TRIP_ID)
    private int tripId;

    @DatabaseField(columnName = COLUMN_LATITUDE)
    private double latitude;

    @DatabaseField(columnName = COLUMN_LONGITUDE)
    private double longitude;

    @DatabaseField(columnName = COLUMN_CATEGORY_ID)
    private int categoryId;

    @DatabaseField(columnName = COLUMN_CATEGORY_SUB_ID)
    private int categorySubId;

    @DatabaseField(columnName = COLUMN_HAS_IMAGE)
    private boolean hasImage;

    /**
     * Filled from server responses only; not stored.
     */
    private int votes;
    private int addedToTripCount;

    public Location() {
    }

    /**
     * Copies the location fields of other; a null source leaves the defaults.
     */
    public Location(Location other) {
        if (other == null) {
            return;
        }
        locationId = other.locationId;
        guideId = other.getGuideId();
        tripId = other.tripId;
        latitude = other.latitude;
        longitude = other.longitude;
        categoryId = other.categoryId;
        categorySubId = other.categorySubId;
        hasImage = other.hasImage;
        votes = other.votes;
        addedToTripCount = other.addedToTripCount;
    }

    /**
     * @return true for the id of a real place that is a final destination, false for the ids of
     * virtual chapters and for 0 or negative ids.
     */
    public static boolean isPoi(int locationId) {
        return locationId > 0 && locationId < VIRTUAL_LOCATION_ID_SPACE_BEGIN;
    }

    public int getLocationId() {
        return locationId;
    }

    public void setLocationId(int locationId) {
        this.locationId = locationId;
    }

    public int getGuideId() {
        return guideId;
    }

    public void setGuideId(int guideId) {
        this.guideId = guideId;
    }

    public int getTripId() {
        return tripId;
    }

    public void setTripId(int tripId) {
        this.tripId = tripId;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public int getCategorySubId() {
        return categorySubId;
    }

    public void setCategorySubId(int categorySubId) {
        this.categorySubId = categorySubId;
    }

    public boolean getHasImage() {
        return hasImage;
    }

    public void setHasImage(boolean hasImage) {
        this.hasImage = hasImage;
    }

    public int getVotes() {
        return votes;
    }

    public void setVotes(int votes) {
        this.votes = votes;
    }

    public int getAddedToTripCount() {
        return addedToTripCount;
    }

    public void setAddedToTripCount(int addedToTripCount) {
        this.addedToTripCount = addedToTripCount;
    }

    public abstract String getTitle();

    /**
     * @return the label of the location type (category sub id); never null
     */
    public LocationTypeLabel getLocationTypeLabel() {
        return LocationTypeLabel.fromId(categorySubId);
    }

    /**
     * A POI is a real place (not a virtual chapter, not the guide itself) that is no area such as
     * a country, region or city.
     */
    public boolean isPoi() {
        return isPoi(locationId) && locationId != getGuideId() && !getLocationTypeLabel().isArea();
    }

    /**
     * A destination is an area (country, region, city ...) of the guide other than the guide
     * itself; it may have a sub-guide of its own.
     */
    public boolean isDestination() {
        return isPoi(locationId) && locationId != getGuideId() && getLocationTypeLabel().isArea();
    }

    public boolean isCity() {
        return getLocationTypeLabel() == LocationTypeLabel.CITY;
    }

    public boolean isAccommodation() {
        return getLocationTypeLabel().group == LocationTypeGroupLabel.ACCOMMODATIONS;
    }

    public boolean isGuidedTour() {
        return getLocationTypeLabel() == LocationTypeLabel.GUIDED_TOUR;
    }

    /**
     * POIs are the places whose details a preview (restricted) guide may lock.
     */
    public boolean isPreviewRestrictable() {
        return isPoi();
    }

    public boolean hasValidCoordinates() {
        return hasValidCoordinates(latitude, longitude);
    }

    static boolean hasValidCoordinates(double latitude, double longitude) {
        return !(latitude == 0 && longitude == 0)
                && latitude >= -90 && latitude <= 90
                && longitude >= -180 && longitude <= 180
                && !Double.isNaN(latitude) && !Double.isNaN(longitude);
    }

    public android.location.Location getAndroidLocation() {
        android.location.Location location = new android.location.Location("");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    /**
     * @return the facts of this location in the given language, from the guide database
     */
    public List<Fact> getFacts(Language language) throws SQLException {
        return DBHelperFactory.getHelper(getGuideId(), DatabaseType.GUIDES).getFactDao()
                .getFacts(getLocationId(), getGuideId(), language);
    }

    /**
     * @return the texts of this location in the given language, or null if the guide database has
     * none
     */
    public Texts getTexts(Language language) throws SQLException {
        return DBHelperFactory.getHelper(getGuideId(), DatabaseType.GUIDES).getTextsDao()
                .getTexts(getLocationId(), getGuideId(), getTripId(), language);
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Location location = (Location) o;

        if (locationId != location.locationId) return false;
        if (getGuideId() != location.getGuideId()) return false;
        return tripId == location.tripId;
    }

    @Override
    public int hashCode() {
        int result = locationId;
        result = 31 * result + getGuideId();
        result = 31 * result + tripId;
        return result;
    }

    @Override
    public String toString() {
        return "Location{" +
                "locationId=" + locationId +
                ", guideId=" + getGuideId() +
                ", tripId=" + tripId +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", categorySubId=" + categorySubId +
                '}';
    }
}
