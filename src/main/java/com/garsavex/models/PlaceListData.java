package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.dao.PlaceListDataDao;
import com.garsavex.database.util.DateLongSecondsType;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

/**
 * A typed value of a place list (for example the trip start date), in the core database.
 */
@DatabaseTable(tableName = PlaceListData.TABLE_NAME, daoClass = PlaceListDataDao.class)
public class PlaceListData implements Serializable {

    private static final long serialVersionUID = 7715287617433893093L;

    public static final String TABLE_NAME = "PlaceListData";

    public static final String COLUMN_ID = "placeListDataId";
    public static final String COLUMN_PLACE_LIST_ID = "placeListId";
    public static final String COLUMN_TYPE_ID = "typeId";
    public static final String COLUMN_VALUE = "value";
    public static final String COLUMN_IS_DELETED = "isDeleted";
    public static final String COLUMN_MODIFIED_DATE = "modifiedDate";

    @DatabaseField(columnName = COLUMN_ID, generatedId = true, allowGeneratedIdInsert = true)
    private UUID placeListDataId;

    @DatabaseField(columnName = COLUMN_PLACE_LIST_ID, foreign = true, canBeNull = false)
    private PlaceList placeList;

    @DatabaseField(columnName = COLUMN_TYPE_ID)
    private int typeId;

    @DatabaseField(columnName = COLUMN_VALUE)
    private String value;

    @DatabaseField(columnName = COLUMN_IS_DELETED)
    private boolean isDeleted;

    @DatabaseField(columnName = COLUMN_MODIFIED_DATE, persisterClass = DateLongSecondsType.class)
    private Date modifiedDate;

    public PlaceListData() {
    }

    public PlaceListData(PlaceList placeList, PlaceListDataType type, String value) {
        this.placeList = placeList;
        this.typeId = type.id;
        this.value = value;
    }

    public UUID getPlaceListDataId() {
        return placeListDataId;
    }

    public void setPlaceListDataId(UUID placeListDataId) {
        this.placeListDataId = placeListDataId;
    }

    public PlaceList getPlaceList() {
        return placeList;
    }

    public void setPlaceList(PlaceList placeList) {
        this.placeList = placeList;
    }

    public int getTypeId() {
        return typeId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public PlaceListDataType getType() {
        return PlaceListDataType.fromId(typeId);
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setDeleted(boolean deleted) {
        isDeleted = deleted;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(Date modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    @Override
    public String toString() {
        return "PlaceListData{" +
                "placeListDataId=" + placeListDataId +
                ", typeId=" + typeId +
                ", value='" + value + '\'' +
                ", isDeleted=" + isDeleted +
                '}';
    }
}
