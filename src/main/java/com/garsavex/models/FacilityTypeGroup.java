package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.dao.FacilityTypeGroupDao;

import java.io.Serializable;

/**
 * A group of facility types with its localised name, in the facilities database.
 */
@DatabaseTable(tableName = FacilityTypeGroup.TABLE_NAME, daoClass = FacilityTypeGroupDao.class)
public class FacilityTypeGroup implements Serializable {

    private static final long serialVersionUID = 8813412660021937165L;

    public static final String TABLE_NAME = "FacilityTypeGroup";

    public static final String COLUMN_FACILITY_GROUP_ID = "facilityGroupId";
    public static final String COLUMN_LANGUAGE = "language";

    @DatabaseField(columnName = COLUMN_FACILITY_GROUP_ID)
    private int facilityGroupId;

    @DatabaseField(columnName = COLUMN_LANGUAGE)
    private Language language;

    @DatabaseField
    private String name;

    public FacilityTypeGroup() {
    }

    public FacilityTypeGroup(int facilityGroupId, Language language, String name) {
        this.facilityGroupId = facilityGroupId;
        this.language = language;
        this.name = name;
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
}
