package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.dao.LocationMediaDao;

import java.io.Serializable;

/**
 * One media entry (image) of a location in the guide database.
 */
@DatabaseTable(tableName = LocationMedia.TABLE_NAME, daoClass = LocationMediaDao.class)
public class LocationMedia implements Serializable {

    private static final long serialVersionUID = 2853116180498014766L;

    public static final String TABLE_NAME = "LocationMedia";

    public static final String COLUMN_MEDIA_ID = "mediaId";
    public static final String COLUMN_LOCATION_ID = "locationId";
    public static final String COLUMN_GUIDE_ID = "guideId";
    public static final String COLUMN_MEDIA_TYPE_ID = "mediaTypeId";
    public static final String COLUMN_POSITION = "position";

    /**
     * mediaTypeId of images.
     */
    public static final int MEDIA_TYPE_IMAGE = 1;

    @DatabaseField(columnName = COLUMN_MEDIA_ID)
    private long mediaId;

    @DatabaseField(columnName = COLUMN_LOCATION_ID)
    private int locationId;

    @DatabaseField(columnName = COLUMN_GUIDE_ID)
    private int guideId;

    @DatabaseField(columnName = COLUMN_MEDIA_TYPE_ID)
    private int mediaTypeId;

    @DatabaseField(columnName = COLUMN_POSITION)
    private int position;

    @DatabaseField
    private String mediaUrl;

    @DatabaseField
    private String mediaAuthor;

    @DatabaseField
    private String mediaTitle;

    public long getMediaId() {
        return mediaId;
    }

    public void setMediaId(long mediaId) {
        this.mediaId = mediaId;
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

    public int getMediaTypeId() {
        return mediaTypeId;
    }

    public void setMediaTypeId(int mediaTypeId) {
        this.mediaTypeId = mediaTypeId;
    }

    public boolean isImage() {
        return mediaTypeId == MEDIA_TYPE_IMAGE;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public void setMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    public String getMediaAuthor() {
        return mediaAuthor;
    }

    public void setMediaAuthor(String mediaAuthor) {
        this.mediaAuthor = mediaAuthor;
    }

    public String getMediaTitle() {
        return mediaTitle;
    }

    public void setMediaTitle(String mediaTitle) {
        this.mediaTitle = mediaTitle;
    }
}
