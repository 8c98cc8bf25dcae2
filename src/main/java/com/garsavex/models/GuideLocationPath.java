package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.dao.LocationPathDao;

import java.io.Serializable;

/**
 * The paths of a location in a guide: the ids of its ancestors, like "/1/2/3/", several paths
 * separated by ";" (see helpers.LocationPath), in the guide database.
 */
@DatabaseTable(tableName = GuideLocationPath.TABLE_NAME, daoClass = LocationPathDao.class)
public class GuideLocationPath implements Serializable {

    private static final long serialVersionUID = -6094377430526366434L;

    public static final String TABLE_NAME = "LocationPath";

    public static final String COLUMN_LOCATION_ID = "locationId";
    public static final String COLUMN_GUIDE_ID = "guideId";
    public static final String COLUMN_PATH = "path";

    @DatabaseField(columnName = COLUMN_LOCATION_ID)
    private int locationId;

    @DatabaseField(columnName = COLUMN_GUIDE_ID)
    private int guideId;

    @DatabaseField(columnName = COLUMN_PATH)
    private String path;

    public int getLocationId() {
        return locationId;
    }

    public int getGuideId() {
        return guideId;
    }

    public String getPath() {
        return path;
    }
}
