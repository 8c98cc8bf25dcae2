package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.dao.LocationTypeDao;

import java.io.Serializable;

/**
 * A location type (category sub id, for example "Museum") with its localised name and its group,
 * in the guide database.
 */
@DatabaseTable(tableName = LocationType.TABLE_NAME, daoClass = LocationTypeDao.class)
public class LocationType implements Serializable {

    private static final long serialVersionUID = -5416150520012452389L;

    public static final String TABLE_NAME = "LocationType";

    public static final String COLUMN_LOCATION_TYPE_ID = "locationTypeId";
    public static final String COLUMN_LOCATION_TYPE_GROUP_ID = "locationTypeGroupId";
    public static final String COLUMN_LANGUAGE = "language";
    public static final String COLUMN_NAME = "name";

    @DatabaseField(columnName = COLUMN_LOCATION_TYPE_ID)
    private int locationTypeId;

    @DatabaseField(columnName = COLUMN_LOCATION_TYPE_GROUP_ID)
    private int locationTypeGroupId;

    @DatabaseField(columnName = COLUMN_LANGUAGE)
    private Language language;

    @DatabaseField(columnName = COLUMN_NAME)
    private String name;

    public int getLocationTypeId() {
        return locationTypeId;
    }

    public void setLocationTypeId(int locationTypeId) {
        this.locationTypeId = locationTypeId;
    }

    public int getLocationTypeGroupId() {
        return locationTypeGroupId;
    }

    public void setLocationTypeGroupId(int locationTypeGroupId) {
        this.locationTypeGroupId = locationTypeGroupId;
    }

    public Language getLanguage() {
        return language;
    }

    public void setLanguage(Language language) {
        this.language = language;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LocationType that = (LocationType) o;
        return locationTypeId == that.locationTypeId && language == that.language;
    }

    @Override
    public int hashCode() {
        return 31 * locationTypeId + (language != null ? language.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "LocationType{" + "locationTypeId=" + locationTypeId + ", group=" + locationTypeGroupId
                + ", name='" + name + '\'' + '}';
    }
}
