package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.dao.FacilityTypeDao;

import java.io.Serializable;

/**
 * A kind of facility with its localised name, its group and the lowest map zoom level at which
 * it is shown, in the facilities database.
 */
@DatabaseTable(tableName = FacilityType.TABLE_NAME, daoClass = FacilityTypeDao.class)
public class FacilityType implements Serializable {

    private static final long serialVersionUID = -3902870400553412340L;

    public static final String TABLE_NAME = "FacilityType";

    public static final String COLUMN_FACILITY_TYPE_ID = "facilityTypeId";
    public static final String COLUMN_FACILITY_GROUP_ID = "facilityGroupId";
    public static final String COLUMN_LANGUAGE = "language";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_MIN_ZOOM_LEVEL = "minZoomLevel";

    @DatabaseField(columnName = COLUMN_FACILITY_TYPE_ID)
    private int typeId;

    @DatabaseField(columnName = COLUMN_FACILITY_GROUP_ID)
    private int facilityGroupId;

    @DatabaseField(columnName = COLUMN_LANGUAGE)
    private Language language;

    @DatabaseField(columnName = COLUMN_NAME)
    private String name;

    @DatabaseField(columnName = COLUMN_MIN_ZOOM_LEVEL)
    private int minZoomLevel;

    public int getTypeId() {
        return typeId;
    }

    public int getFacilityGroupId() {
        return facilityGroupId;
    }

    public Language getLanguage() {
        return language;
    }

    public String getName() {
        return name;
    }

    public int getMinZoomLevel() {
        return minZoomLevel;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FacilityType that = (FacilityType) o;
        return typeId == that.typeId && language == that.language;
    }

    @Override
    public int hashCode() {
        return 31 * typeId + (language != null ? language.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "FacilityType{" + "typeId=" + typeId + ", group=" + facilityGroupId + ", name='" + name + '\'' + '}';
    }
}
