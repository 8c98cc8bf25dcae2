package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.dao.FactDao;

import java.io.Serializable;

/**
 * One fact (address, rates, image URL ...) of a location in one language, from the guide database.
 */
@DatabaseTable(tableName = Fact.TABLE_NAME, daoClass = FactDao.class)
public class Fact implements Serializable {

    private static final long serialVersionUID = 4046405447009468310L;

    public static final String TABLE_NAME = "Fact";

    public static final String COLUMN_LOCATION_ID = "locationId";
    public static final String COLUMN_GUIDE_ID = "guideId";
    public static final String COLUMN_LANGUAGE = "language";
    public static final String COLUMN_TYPE_ID = "typeId";
    public static final String COLUMN_VALUE = "value";
    public static final String COLUMN_POSITION = "position";

    @DatabaseField(columnName = COLUMN_LOCATION_ID)
    private int locationId;

    @DatabaseField(columnName = COLUMN_GUIDE_ID)
    private int guideId;

    @DatabaseField(columnName = COLUMN_LANGUAGE)
    private Language language;

    @DatabaseField(columnName = COLUMN_TYPE_ID)
    private int typeId;

    @DatabaseField(columnName = COLUMN_VALUE)
    private String value;

    @DatabaseField(columnName = COLUMN_POSITION)
    private int position;

    /**
     * The localised name of the fact type, for example "Address".
     */
    @DatabaseField
    private String typeName;

    /**
     * Whether the fact is shown to the user in the place details (technical facts are not).
     */
    @DatabaseField
    private boolean isUserFacing;

    public Fact() {
    }

    public int getLocationId() {
        return locationId;
    }

    public void setLocationId(int locationId) {
        this.locationId = locationId;
    }

    public int getGuideId() {
        return guideId;
    }

    public void setGuideId(int guideId) {
        this.guideId = guideId;
    }

    public Language getLanguage() {
        return language;
    }

    public void setLanguage(Language language) {
        this.language = language;
    }

    public int getTypeId() {
        return typeId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public FactType getTypeEnum() {
        return FactType.fromId(typeId);
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getPosition() {
        return position;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public boolean isUserFacing() {
        return isUserFacing;
    }

    public void setUserFacing(boolean userFacing) {
        isUserFacing = userFacing;
    }

    @Override
    public String toString() {
        return "Fact{" +
                "locationId=" + locationId +
                ", guideId=" + guideId +
                ", language=" + language +
                ", typeId=" + typeId +
                ", value='" + value + '\'' +
                '}';
    }
}
