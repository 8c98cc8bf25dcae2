package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.dao.PlaceListDao;
import com.garsavex.database.util.DateLongSecondsType;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

/**
 * A trip (or the My Pins list) of a user in one guide, in the core database. modifiedDate is set
 * by the database triggers on every local change and is null once the row is synced.
 */
@DatabaseTable(tableName = PlaceList.TABLE_NAME, daoClass = PlaceListDao.class)
public class PlaceList implements Serializable {

    private static final long serialVersionUID = -4870935431066286398L;

    public static final String TABLE_NAME = "PlaceList";

    public static final String COLUMN_ID = "placeListId";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_COLOR = "color";
    public static final String COLUMN_GUIDE_ID = "guideId";
    public static final String COLUMN_USER_ID = "userId";
    public static final String COLUMN_LANGUAGE = "language";
    public static final String COLUMN_SEQUENCE = "sequence";
    public static final String COLUMN_TYPE_ID = "typeId";
    public static final String COLUMN_IS_DELETED = "isDeleted";
    public static final String COLUMN_CREATED_DATE = "createdDate";
    public static final String COLUMN_MODIFIED_DATE = "modifiedDate";

    @DatabaseField(columnName = COLUMN_ID, generatedId = true, allowGeneratedIdInsert = true)
    private UUID placeListId;

    @DatabaseField(columnName = COLUMN_NAME)
    private String name;

    @DatabaseField(columnName = COLUMN_COLOR)
    private int color;

    @DatabaseField(columnName = COLUMN_GUIDE_ID)
    private int guideId;

    @DatabaseField(columnName = COLUMN_USER_ID)
    private long userId;

    @DatabaseField(columnName = COLUMN_LANGUAGE)
    private Language language;

    @DatabaseField(columnName = COLUMN_SEQUENCE)
    private int sequence;

    @DatabaseField(columnName = COLUMN_TYPE_ID)
    private int typeId = PlaceListType.STANDARD_LIST.id;

    @DatabaseField(columnName = COLUMN_IS_DELETED)
    private boolean isDeleted;

    @DatabaseField(columnName = COLUMN_CREATED_DATE, persisterClass = DateLongSecondsType.class)
    private Date createdDate = new Date();

    @DatabaseField(columnName = COLUMN_MODIFIED_DATE, persisterClass = DateLongSecondsType.class)
    private Date modifiedDate;

    public PlaceList() {
    }

    public UUID getPlaceListId() {
        return placeListId;
    }

    public void setPlaceListId(UUID placeListId) {
        this.placeListId = placeListId;
    }

    /**
     * Same as getPlaceListId().
     */
    public UUID getId() {
        return placeListId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getGuideId() {
        return guideId;
    }

    public void setGuideId(int guideId) {
        this.guideId = guideId;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public Language getLanguage() {
        return language;
    }

    public void setLanguage(Language language) {
        this.language = language;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public int getTypeId() {
        return typeId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public PlaceListType getType() {
        return PlaceListType.fromId(typeId);
    }

    public void setType(PlaceListType type) {
        this.typeId = type.id;
    }

    public boolean isMyPinsList() {
        return typeId == PlaceListType.MY_PINS_LIST.id;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setDeleted(boolean deleted) {
        isDeleted = deleted;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(Date modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    /**
     * Lists are the same list when their ids are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PlaceList that = (PlaceList) o;
        return placeListId != null ? placeListId.equals(that.placeListId) : that.placeListId == null;
    }

    @Override
    public int hashCode() {
        return placeListId != null ? placeListId.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "PlaceList{" +
                "placeListId=" + placeListId +
                ", name='" + name + '\'' +
                ", guideId=" + guideId +
                ", userId=" + userId +
                ", sequence=" + sequence +
                ", typeId=" + typeId +
                ", isDeleted=" + isDeleted +
                '}';
    }
}
