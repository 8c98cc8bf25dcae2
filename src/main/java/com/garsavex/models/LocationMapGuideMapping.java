package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * Says that the offline map of a location belongs to a guide, in the core database.
 */
@DatabaseTable(tableName = LocationMapGuideMapping.TABLE_NAME)
public class LocationMapGuideMapping implements Serializable {

    private static final long serialVersionUID = -5183329262409066197L;

    public static final String TABLE_NAME = "LocationMapGuideMapping";

    public static final String COLUMN_GUIDE_ID = "guideId";
    public static final String COLUMN_LOCATION_ID = "locationId";

    @DatabaseField(columnName = COLUMN_GUIDE_ID)
    private int guideId;

    @DatabaseField(columnName = COLUMN_LOCATION_ID)
    private int locationId;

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
}
