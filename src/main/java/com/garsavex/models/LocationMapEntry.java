package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.dao.LocationMapEntryDao;

import java.io.Serializable;

/**
 * The offline map of a location: offered by the server (lastUpdated 0) or installed (a row of
 * the core database, lastUpdated = install time).
 */
@DatabaseTable(tableName = LocationMapEntry.TABLE_NAME, daoClass = LocationMapEntryDao.class)
public class LocationMapEntry implements Serializable {

    private static final long serialVersionUID = 5010934683155463346L;

    public static final String TABLE_NAME = "LocationMapEntry";

    public static final String COLUMN_LOCATION_ID = "locationId";
    public static final String COLUMN_LAST_UPDATED = "lastUpdated";

    @DatabaseField(columnName = COLUMN_LOCATION_ID, id = true)
    private int locationId;

    @DatabaseField
    private String name;

    @DatabaseField
    private long fileSize;

    @DatabaseField
    private double minLatitude;

    @DatabaseField
    private double maxLatitude;

    @DatabaseField
    private double minLongitude;

    @DatabaseField
    private double maxLongitude;

    /**
     * When the server generated the map, in milliseconds.
     */
    @DatabaseField
    private long lastGenerated;

    /**
     * When the map was installed, in milliseconds; 0 when it is not installed.
     */
    @DatabaseField(columnName = COLUMN_LAST_UPDATED)
    private long lastUpdated;

    @DatabaseField
    private String version;

    public int getLocationId() {
        return locationId;
    }

    public void setLocationId(int locationId) {
        this.locationId = locationId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public double getMinLatitude() {
        return minLatitude;
    }

    public void setMinLatitude(double minLatitude) {
        this.minLatitude = minLatitude;
    }

    public double getMaxLatitude() {
        return maxLatitude;
    }

    public void setMaxLatitude(double maxLatitude) {
        this.maxLatitude = maxLatitude;
    }

    public double getMinLongitude() {
        return minLongitude;
    }

    public void setMinLongitude(double minLongitude) {
        this.minLongitude = minLongitude;
    }

    public double getMaxLongitude() {
        return maxLongitude;
    }

    public void setMaxLongitude(double maxLongitude) {
        this.maxLongitude = maxLongitude;
    }

    public long getLastGenerated() {
        return lastGenerated;
    }

    public void setLastGenerated(long lastGenerated) {
        this.lastGenerated = lastGenerated;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public BoundingBox getBoundingBox() {
        return new BoundingBox(minLatitude, maxLatitude, minLongitude, maxLongitude);
    }

    /**
     * Entries are the same map when their location ids are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return locationId == ((LocationMapEntry) o).locationId;
    }

    @Override
    public int hashCode() {
        return locationId;
    }

    @Override
    public String toString() {
        return "LocationMapEntry{" +
                "locationId=" + locationId +
                ", name='" + name + '\'' +
                ", fileSize=" + fileSize +
                ", lastUpdated=" + lastUpdated +
                ", version='" + version + '\'' +
                '}';
    }
}
