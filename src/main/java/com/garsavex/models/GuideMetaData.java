package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.dao.GuideMetaDataDao;

import java.io.Serializable;

/**
 * A key/value pair of metadata of a guide in one language (for example "country_code" or the
 * pgr_* preview restriction values), in the guide database.
 */
@DatabaseTable(tableName = GuideMetaData.TABLE_NAME, daoClass = GuideMetaDataDao.class)
public class GuideMetaData implements Serializable {

    private static final long serialVersionUID = -8420470744707404453L;

    public static final String TABLE_NAME = "GuideMetaData";

    public static final String COLUMN_GUIDE_ID = "guideId";
    public static final String COLUMN_TRIP_ID = "tripId";
    public static final String COLUMN_LANGUAGE = "language";
    public static final String COLUMN_KEY = "key";
    public static final String COLUMN_VALUE = "value";

    @DatabaseField(columnName = COLUMN_GUIDE_ID)
    private int guideId;

    @DatabaseField(columnName = COLUMN_TRIP_ID)
    private int tripId;

    @DatabaseField(columnName = COLUMN_LANGUAGE)
    private Language language;

    @DatabaseField(columnName = COLUMN_KEY)
    private String key;

    @DatabaseField(columnName = COLUMN_VALUE)
    private String value;

    public GuideMetaData() {
    }

    public int getGuideId() {
        return guideId;
    }

    public void setGuideId(int guideId) {
        this.guideId = guideId;
    }

    public int getTripId() {
        return tripId;
    }

    public void setTripId(int tripId) {
        this.tripId = tripId;
    }

    public Language getLanguage() {
        return language;
    }

    public void setLanguage(Language language) {
        this.language = language;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "GuideMetaData{" +
                "guideId=" + guideId +
                ", tripId=" + tripId +
                ", language=" + language +
                ", key='" + key + '\'' +
                ", value='" + value + '\'' +
                '}';
    }
}
