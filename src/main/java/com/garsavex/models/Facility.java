package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.dao.FacilityDao;

import java.io.Serializable;

/**
 * A facility shown on the map (toilet, ATM, station ...), in the facilities database of a guide.
 * Its type is attached in memory with setFacilityType.
 */
@DatabaseTable(tableName = Facility.TABLE_NAME, daoClass = FacilityDao.class)
public class Facility implements Serializable {

    private static final long serialVersionUID = 6570493216497946521L;

    public static final String TABLE_NAME = "Facility";

    public static final String COLUMN_ID = "facilityId";
    public static final String COLUMN_FACILITY_TYPE_ID = "facilityTypeId";
    public static final String COLUMN_LATITUDE = "latitude";
    public static final String COLUMN_LONGITUDE = "longitude";

    @DatabaseField(columnName = COLUMN_ID, id = true)
    private int id;

    @DatabaseField(columnName = COLUMN_FACILITY_TYPE_ID)
    private int facilityTypeId;

    @DatabaseField(columnName = COLUMN_LATITUDE)
    private double latitude;

    @DatabaseField(columnName = COLUMN_LONGITUDE)
    private double longitude;

    @DatabaseField
    private String name;

    @DatabaseField
    private String description;

    private FacilityType mFacilityType;

    public int getId() {
        return id;
    }

    public int getFacilityTypeId() {
        return facilityTypeId;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getFacilityName() {
        return name;
    }

    public String getFacilityDescription() {
        return description;
    }

    public boolean hasValidCoordinates() {
        return Location.hasValidCoordinates(latitude, longitude);
    }

    public android.location.Location getAndroidLocation() {
        android.location.Location location = new android.location.Location("");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    public void setFacilityType(FacilityType facilityType) {
        mFacilityType = facilityType;
    }

    /**
     * @return the attached type if it is in this language (or the language is null), else null
     */
    public FacilityType getFacilityType(Language language) {
        if (mFacilityType == null || language == null || mFacilityType.getLanguage() == null
                || mFacilityType.getLanguage() == language) {
            return mFacilityType;
        }
        return null;
    }

    /**
     * Facilities are the same facility when their ids are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return id == ((Facility) o).id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return "Facility{" + "id=" + id + ", facilityTypeId=" + facilityTypeId + ", latitude=" + latitude
                + ", longitude=" + longitude + ", name='" + name + '\'' + '}';
    }
}
