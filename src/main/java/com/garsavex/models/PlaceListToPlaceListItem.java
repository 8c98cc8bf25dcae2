package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.dao.PlaceListToPlaceListItemDao;
import com.garsavex.database.util.DateLongSecondsType;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

/**
 * Puts an item into a place list at a position (sequence, starting at 1). The list and the item
 * (with its data) are loaded with the mapping.
 */
@DatabaseTable(tableName = PlaceListToPlaceListItem.TABLE_NAME, daoClass = PlaceListToPlaceListItemDao.class)
public class PlaceListToPlaceListItem implements Serializable {

    private static final long serialVersionUID = 8133590880405498441L;

    public static final String TABLE_NAME = "PlaceListToPlaceListItem";

    public static final String COLUMN_ID = "placeListToPlaceListItemId";
    public static final String COLUMN_PLACE_LIST_ID = "placeListId";
    public static final String COLUMN_PLACE_LIST_ITEM_ID = "placeListItemId";
    public static final String COLUMN_SEQUENCE = "sequence";
    public static final String COLUMN_IS_DELETED = "isDeleted";
    public static final String COLUMN_MODIFIED_DATE = "modifiedDate";

    @DatabaseField(columnName = COLUMN_ID, generatedId = true, allowGeneratedIdInsert = true)
    private UUID placeListToPlaceListItemId;

    @DatabaseField(columnName = COLUMN_PLACE_LIST_ID, foreign = true, foreignAutoRefresh = true, canBeNull = false)
    private PlaceList placeList;

    @DatabaseField(columnName = COLUMN_PLACE_LIST_ITEM_ID, foreign = true, foreignAutoRefresh = true, canBeNull = false)
    private PlaceListItem placeListItem;

    @DatabaseField(columnName = COLUMN_SEQUENCE)
    private int sequence;

    @DatabaseField(columnName = COLUMN_IS_DELETED)
    private boolean isDeleted;

    @DatabaseField(columnName = COLUMN_MODIFIED_DATE, persisterClass = DateLongSecondsType.class)
    private Date modifiedDate;

    public PlaceListToPlaceListItem() {
    }

    public PlaceListToPlaceListItem(PlaceList placeList, PlaceListItem placeListItem) {
        this.placeList = placeList;
        this.placeListItem = placeListItem;
    }

    public UUID getPlaceListToPlaceListItemId() {
        return placeListToPlaceListItemId;
    }

    public void setPlaceListToPlaceListItemId(UUID placeListToPlaceListItemId) {
        this.placeListToPlaceListItemId = placeListToPlaceListItemId;
    }

    public PlaceList getPlaceList() {
        return placeList;
    }

    public void setPlaceList(PlaceList placeList) {
        this.placeList = placeList;
    }

    public PlaceListItem getPlaceListItem() {
        return placeListItem;
    }

    public void setPlaceListItem(PlaceListItem placeListItem) {
        this.placeListItem = placeListItem;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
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

    /**
     * Mappings are the same mapping when their ids are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PlaceListToPlaceListItem that = (PlaceListToPlaceListItem) o;
        return placeListToPlaceListItemId != null
                ? placeListToPlaceListItemId.equals(that.placeListToPlaceListItemId)
                : that.placeListToPlaceListItemId == null;
    }

    @Override
    public int hashCode() {
        return placeListToPlaceListItemId != null ? placeListToPlaceListItemId.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "PlaceListToPlaceListItem{" +
                "placeListToPlaceListItemId=" + placeListToPlaceListItemId +
                ", placeListId=" + (placeList != null ? placeList.getPlaceListId() : null) +
                ", placeListItemId=" + (placeListItem != null ? placeListItem.getPlaceListItemId() : null) +
                ", sequence=" + sequence +
                ", isDeleted=" + isDeleted +
                '}';
    }
}
