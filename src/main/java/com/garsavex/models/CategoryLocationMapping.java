package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.dao.CategoryLocationMappingDao;

import java.io.Serializable;

/**
 * Puts a location into a category chapter of a guide, in the guide database.
 */
@DatabaseTable(tableName = CategoryLocationMapping.TABLE_NAME, daoClass = CategoryLocationMappingDao.class)
public class CategoryLocationMapping implements Serializable {

    private static final long serialVersionUID = 2440211917353745531L;

    public static final String TABLE_NAME = "CategoryLocationMapping";

    public static final String COLUMN_CATEGORY_ID = "categoryId";
    public static final String COLUMN_LOCATION_ID = "locationId";
    public static final String COLUMN_GUIDE_ID = "guideId";
    public static final String COLUMN_TRIP_ID = "tripId";
    public static final String COLUMN_LANGUAGE = "language";

    @DatabaseField(columnName = COLUMN_CATEGORY_ID)
    private int categoryId;

    @DatabaseField(columnName = COLUMN_LOCATION_ID)
    private int locationId;

    @DatabaseField(columnName = COLUMN_GUIDE_ID)
    private int guideId;

    @DatabaseField(columnName = COLUMN_TRIP_ID)
    private int tripId;

    @DatabaseField(columnName = COLUMN_LANGUAGE)
    private Language language;

    public int getCategoryId() {
        return categoryId;
    }

    public int getLocationId() {
        return locationId;
    }

    public int getGuideId() {
        return guideId;
    }

    public int getTripId() {
        return tripId;
    }

    public Language getLanguage() {
        return language;
    }
}
