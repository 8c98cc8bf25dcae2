package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A rectangle of a guide's map (upper left and bottom right corner), in the guide database.
 */
@DatabaseTable(tableName = MapBoundaries.TABLE_NAME)
public class MapBoundaries implements Serializable {

    private static final long serialVersionUID = 3403446016283693164L;

    public static final String TABLE_NAME = "MapBoundaries";

    @DatabaseField
    private int guideId;

    @DatabaseField
    private int locationId;

    @DatabaseField
    private double upperLeftLatitude;

    @DatabaseField
    private double upperLeftLongitude;

    @DatabaseField
    private double bottomRightLatitude;

    @DatabaseField
    private double bottomRightLongitude;

    public int getGuideId() {
        return guideId;
    }

    public void setGuideId(int guideId) {
        this.guideId = guideId;
    }

    public int getLocationId() {
        return locationId;
    }

    public void setLocationId(int locationId) {
        this.locationId = locationId;
    }

    public double getUpperLeftLatitude() {
        return upperLeftLatitude;
    }

    public void setUpperLeftLatitude(double upperLeftLatitude) {
        this.upperLeftLatitude = upperLeftLatitude;
    }

    public double getUpperLeftLongitude() {
        return upperLeftLongitude;
    }

    public void setUpperLeftLongitude(double upperLeftLongitude) {
        this.upperLeftLongitude = upperLeftLongitude;
    }

    public double getBottomRightLatitude() {
        return bottomRightLatitude;
    }

    public void setBottomRightLatitude(double bottomRightLatitude) {
        this.bottomRightLatitude = bottomRightLatitude;
    }

    public double getBottomRightLongitude() {
        return bottomRightLongitude;
    }

    public void setBottomRightLongitude(double bottomRightLongitude) {
        this.bottomRightLongitude = bottomRightLongitude;
    }

    /**
     * @return the rectangle as a bounding box (south = bottom right, north = upper left latitude)
     */
    public BoundingBox toBoundingBox() {
        return new BoundingBox(
                Math.min(bottomRightLatitude, upperLeftLatitude),
                Math.max(bottomRightLatitude, upperLeftLatitude),
                Math.min(upperLeftLongitude, bottomRightLongitude),
                Math.max(upperLeftLongitude, bottomRightLongitude));
    }
}
