package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.dao.PlaceListItemDataDao;
import com.garsavex.database.util.DateLongSecondsType;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

/**
 * A typed value (name, coordinates, ids ...) of a place list item, in the core database.
 */
@DatabaseTable(tableName = PlaceListItemData.TABLE_NAME, daoClass = PlaceListItemDataDao.class)
public class PlaceListItemData implements Serializable {

    private static final long serialVersionUID = -3179405046330357146L;

    public static final String TABLE_NAME = "PlaceListItemData";

    public static final String COLUMN_ID = "placeListItemDataId";
    public static final String COLUMN_PLACE_LIST_ITEM_ID = "placeListItemId";
    public static final String COLUMN_TYPE_ID = "typeId";
    public static final String COLUMN_VALUE = "value";
    public static final String COLUMN_IS_DELETED = "isDeleted";
    public static final String COLUMN_MODIFIED_DATE = "modifiedDate";

    @DatabaseField(columnName = COLUMN_ID, generatedId = true, allowGeneratedIdInsert = true)
    private UUID placeListItemDataId;

    @DatabaseField(columnName = COLUMN_PLACE_LIST_ITEM_ID, foreign = true, canBeNull = false)
    private PlaceListItem placeListItem;

    @DatabaseField(columnName = COLUMN_TYPE_ID)
    private int typeId;

    @DatabaseField(columnName = COLUMN_VALUE)
    private String value;

    @DatabaseField(columnName = COLUMN_IS_DELETED)
    private boolean isDeleted;

    @DatabaseField(columnName = COLUMN_MODIFIED_DATE, persisterClass = DateLongSecondsType.class)
    private Date modifiedDate;

    public PlaceListItemData() {
    }

    public PlaceListItemData(PlaceListItem placeListItem, PlaceListItemDataType type, String value) {
        this.placeListItem = placeListItem;
        this.typeId = type.id;
        this.value = value;
    }

    public UUID getPlaceListItemDataId() {
        return placeListItemDataId;
    }

    public void setPlaceListItemDataId(UUID placeListItemDataId) {
        this.placeListItemDataId = placeListItemDataId;
    }

    public PlaceListItem getPlaceListItem() {
        return placeListItem;
    }

    public void setPlaceListItem(PlaceListItem placeListItem) {
        this.placeListItem = placeListItem;
    }

    public int getTypeId() {
        return typeId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public PlaceListItemDataType getType() {
        return PlaceListItemDataType.fromId(typeId);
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
        return "PlaceListItemData{" +
                "placeListItemDataId=" + placeListItemDataId +
                ", typeId=" + typeId +
                ", value='" + value + '\'' +
                ", isDeleted=" + isDeleted +
                '}';
    }
}
