package com.garsavex.models;

import android.content.Context;

import com.garsavex.image.PhotoManager;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.dao.PlaceListItemDao;
import com.garsavex.database.util.DateLongSecondsType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

/**
 * An entry of place lists: a day separator, a guide location or a custom pin. Its values (name,
 * coordinates, ids ...) are PlaceListItemData rows, loaded eagerly into mItemsData.
 */
@DatabaseTable(tableName = PlaceListItem.TABLE_NAME, daoClass = PlaceListItemDao.class)
public class PlaceListItem implements Serializable {

    private static final long serialVersionUID = 5530734327770592286L;

    public static final String TABLE_NAME = "PlaceListItem";

    public static final String COLUMN_ID = "placeListItemId";
    public static final String COLUMN_TYPE_ID = "typeId";
    public static final String COLUMN_IS_DELETED = "isDeleted";
    public static final String COLUMN_MODIFIED_DATE = "modifiedDate";

    @DatabaseField(columnName = COLUMN_ID, generatedId = true, allowGeneratedIdInsert = true)
    private UUID placeListItemId;

    @DatabaseField(columnName = COLUMN_TYPE_ID)
    private int typeId;

    @DatabaseField(columnName = COLUMN_IS_DELETED)
    private boolean isDeleted;

    @DatabaseField(columnName = COLUMN_MODIFIED_DATE, persisterClass = DateLongSecondsType.class)
    private Date modifiedDate;

    /**
     * Field name used by PlaceListItemDao.assignEmptyForeignCollection(item, "mItemsData"). Also
     * loaded eagerly when the item is loaded with a PlaceListToPlaceListItem.
     */
    @ForeignCollectionField(eager = true, maxEagerLevel = 2)
    private ForeignCollection<PlaceListItemData> mItemsData;

    public PlaceListItem() {
    }

    public UUID getPlaceListItemId() {
        return placeListItemId;
    }

    public void setPlaceListItemId(UUID placeListItemId) {
        this.placeListItemId = placeListItemId;
    }

    public int getTypeId() {
        return typeId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public PlaceListItemType getType() {
        return PlaceListItemType.fromId(typeId);
    }

    public void setType(PlaceListItemType type) {
        this.typeId = type.id;
    }

    public boolean isSeparator() {
        return getType() == PlaceListItemType.SEPARATOR;
    }

    public boolean isLocation() {
        return getType() == PlaceListItemType.GARSAVEX_LOCATION;
    }

    public boolean isCustomPin() {
        return getType() == PlaceListItemType.PIN;
    }

    public boolean isUnknownType() {
        return getType() == PlaceListItemType.UNKNOWN;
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

    public ForeignCollection<PlaceListItemData> getItemsData() {
        return mItemsData;
    }

    /**
     * @param includeDeleted whether a deleted row may be returned
     * @return the data row of this type, or null; a live row wins over a deleted one
     */
    public PlaceListItemData getData(PlaceListItemDataType type, boolean includeDeleted) {
        if (mItemsData == null) {
            return null;
        }
        PlaceListItemData deleted = null;
        // A copy, so that a lazily loaded collection is read completely and closed.
        for (PlaceListItemData data : new ArrayList<>(mItemsData)) {
            if (data.getTypeId() != type.id) {
                continue;
            }
            if (!data.isDeleted()) {
                return data;
            }
            if (deleted == null) {
                deleted = data;
            }
        }
        return includeDeleted ? deleted : null;
    }

    /**
     * @return the value of the live data row of this type, or null
     */
    public String getStringData(PlaceListItemDataType type) {
        PlaceListItemData data = getData(type, false);
        return data != null ? data.getValue() : null;
    }

    /**
     * @return the value as Integer, or null when missing or not a number
     */
    public Integer getIntData(PlaceListItemDataType type) {
        String value = getStringData(type);
        if (value == null) {
            return null;
        }
        try {
            return Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public Double getDoubleData(PlaceListItemDataType type) {
        String value = getStringData(type);
        if (value == null) {
            return null;
        }
        try {
            return Double.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public UUID getUuidData(PlaceListItemDataType type) {
        String value = getStringData(type);
        if (value == null) {
            return null;
        }
        try {
            return UUID.fromString(value.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Sets the value of the live data row of this type in memory; the caller stores it (for
     * example with TripPlannerDataHelper.updatePlaceListItemData). A missing row is created
     * through the item's data collection, which stores it at once.
     */
    public void setStringData(PlaceListItemDataType type, String value) {
        PlaceListItemData data = getData(type, false);
        if (data != null) {
            data.setValue(value);
        } else if (mItemsData != null) {
            mItemsData.add(new PlaceListItemData(this, type, value));
        }
    }

    /**
     * Same as setStringData(type, value).
     */
    public void setDataValue(String value, PlaceListItemDataType type) {
        setStringData(type, value);
    }

    public void setNotes(String notes) {
        setStringData(PlaceListItemDataType.NOTES, notes);
    }

    public void setPinType(PlaceItemPinType pinType) {
        setStringData(PlaceListItemDataType.PIN_TYPE_ID, String.valueOf(pinType.getId()));
    }

    /**
     * @return the path of the cached map snapshot of the item's coordinates (see
     * PhotoManager.getMapThumbnailPath)
     */
    public String getOfflineMapImagePath(Context context) {
        Double latitude = getDoubleData(PlaceListItemDataType.LATITUDE);
        Double longitude = getDoubleData(PlaceListItemDataType.LONGITUDE);
        return PhotoManager.getMapThumbnailPath(context,
                latitude != null ? latitude : 0, longitude != null ? longitude : 0);
    }

    public boolean hasValidCoordinates() {
        Double latitude = getDoubleData(PlaceListItemDataType.LATITUDE);
        Double longitude = getDoubleData(PlaceListItemDataType.LONGITUDE);
        return latitude != null && longitude != null && Location.hasValidCoordinates(latitude, longitude);
    }

    /**
     * @return the item's coordinates; 0/0 when it has none
     */
    public android.location.Location getAndroidLocation() {
        Double latitude = getDoubleData(PlaceListItemDataType.LATITUDE);
        Double longitude = getDoubleData(PlaceListItemDataType.LONGITUDE);
        android.location.Location location = new android.location.Location("");
        location.setLatitude(latitude != null ? latitude : 0);
        location.setLongitude(longitude != null ? longitude : 0);
        return location;
    }

    /**
     * Items are the same item when their ids are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PlaceListItem that = (PlaceListItem) o;
        return placeListItemId != null ? placeListItemId.equals(that.placeListItemId) : that.placeListItemId == null;
    }

    @Override
    public int hashCode() {
        return placeListItemId != null ? placeListItemId.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "PlaceListItem{" +
                "placeListItemId=" + placeListItemId +
                ", type=" + getType() +
                ", isDeleted=" + isDeleted +
                '}';
    }
}
