package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.dao.GuideLocationDao;

/**
 * A place (POI, city, region ...) of a guide, one row per guide, trip and language in the guide
 * database.
 */
@DatabaseTable(tableName = GuideLocation.TABLE_NAME, daoClass = GuideLocationDao.class)
public class GuideLocation extends Location {

    private static final long serialVersionUID = 6032594153307372561L;

    public static final String TABLE_NAME = "GuideLocation";

    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_LANGUAGE = "language";
    public static final String COLUMN_CATEGORY_SUB_NAME = "categorySubName";
    public static final String COLUMN_RANKING = "ranking";

    @DatabaseField(columnName = COLUMN_NAME)
    private String name;

    @DatabaseField(columnName = COLUMN_LANGUAGE)
    private Language language;

    @DatabaseField(columnName = COLUMN_CATEGORY_SUB_NAME)
    private String categorySubName;

    /**
     * Higher ranks first where places are ordered by importance.
     */
    @DatabaseField(columnName = COLUMN_RANKING)
    private int ranking;

    public GuideLocation() {
    }

    public GuideLocation(String name, int locationId, int guideId, Language language, float latitude, float longitude) {
        this.name = name;
        this.language = language;
        setLocationId(locationId);
        setGuideId(guideId);
        setLatitude(latitude);
        setLongitude(longitude);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getTitle() {
        return name;
    }

    public Language getLanguage() {
        return language;
    }

    public void setLanguage(Language language) {
        this.language = language;
    }

    public String getCategorySubName() {
        return categorySubName;
    }

    public void setCategorySubName(String categorySubName) {
        this.categorySubName = categorySubName;
    }

    public int getRanking() {
        return ranking;
    }

    public void setRanking(int ranking) {
        this.ranking = ranking;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!super.equals(o)) return false;
        return language == ((GuideLocation) o).language;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (language != null ? language.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "GuideLocation{" +
                "name='" + name + '\'' +
                ", language=" + language +
                ", categorySubName='" + categorySubName + '\'' +
                "} " + super.toString();
    }
}
