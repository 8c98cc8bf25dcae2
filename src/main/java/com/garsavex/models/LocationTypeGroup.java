package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.dao.LocationTypeGroupDao;

import java.io.Serializable;

/**
 * A group of location types (see {@link LocationTypeGroupLabel}) with its localised name, in the
 * guide database.
 */
@DatabaseTable(tableName = LocationTypeGroup.TABLE_NAME, daoClass = LocationTypeGroupDao.class)
public class LocationTypeGroup implements Serializable {

    private static final long serialVersionUID = 1279532394857121853L;

    public static final String TABLE_NAME = "LocationTypeGroup";

    public static final String COLUMN_LOCATION_TYPE_GROUP_ID = "locationTypeGroupId";
    public static final String COLUMN_LANGUAGE = "language";
    public static final String COLUMN_NAME = "name";

    @DatabaseField(columnName = COLUMN_LOCATION_TYPE_GROUP_ID)
    private int locationTypeGroupId;

    @DatabaseField(columnName = COLUMN_LANGUAGE)
    private Language language;

    @DatabaseField(columnName = COLUMN_NAME)
    private String name;

    public LocationTypeGroup() {
    }

    public LocationTypeGroup(int locationTypeGroupId, Language language, String name) {
        this.locationTypeGroupId = locationTypeGroupId;
        this.language = language;
        this.name = name;
    }

    public int getLocationTypeGroupId() {
        return locationTypeGroupId;
    }

    public Language getLanguage() {
        return language;
    }

    public String getName() {
        return name;
    }
}
