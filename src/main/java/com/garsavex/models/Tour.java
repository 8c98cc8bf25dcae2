/*
 * Maps one row of the Tours table for ORMLite and uses TourDao as its DAO class. It also serves as
 * a Serializable value object. Identity rests on four columns: provider, location, language and
 * external id. These form one unique combination in the table and are the only fields that equals
 * and hashCode compare. The other annotated fields are stored attributes, while the matched
 * locations list and the total location count carry no annotation and live only in memory.
 */
package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.dao.TourDao;
import com.garsavex.database.util.DateLongSecondsType;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Names the table and registers TourDao, so ORMLite's DAO lookup for this class yields that DAO
 * type.
 */
@DatabaseTable(tableName = "Tours", daoClass = TourDao.class)
public class Tour implements Serializable {
    private static final long serialVersionUID = -8685627439111708971L;

    /**
     * These column names are reused in the field annotations below, so changing a value renames
     * the stored column, and any code using the constant stays in step with it.
     */
    public static final String COLUMN_LANGUAGE = "language";

    public static final String COLUMN_EXTERNAL_ID = "external_id";

    public static final String COLUMN_CREATED = "created";

    public static final String COLUMN_LOCATION_ID = "location_id";

    public static final String COLUMN_RATING = "rating";

    /**
     * These fields together form the unique key of a tour in the database.
     */

    @DatabaseField(columnName = "tour_provider_id", uniqueCombo = true)
    private int mTourProviderId;

    /**
     * All four key fields set uniqueCombo, so ORMLite creates one unique constraint over the whole
     * set. Two tours may share a location or a language, but inserting a row whose provider,
     * location, language and external id all match an existing row fails.
     */
    @DatabaseField(columnName = COLUMN_LOCATION_ID, uniqueCombo = true)
    private int mLocationId;

    @DatabaseField(columnName = COLUMN_LANGUAGE, uniqueCombo = true)
    private Language mLanguage;

    @DatabaseField(columnName = COLUMN_EXTERNAL_ID, uniqueCombo = true)
    private String mExternalId;

    /**
     * Remaining persisted fields.
     */

    @DatabaseField(columnName = "position")
    private int mPosition;

    @DatabaseField(columnName = "tags")
    private String mTags;

    @DatabaseField(columnName = "title")
    private String mTitle;

    @DatabaseField(columnName = "description")
    private String mDescription;

    @DatabaseField(columnName = "duration")
    private String mDuration;

    @DatabaseField(columnName = "currency")
    private String mCurrency;

    /**
     * Boxed, so a tour can be stored with no price at all, whereas the primitive rating below
     * reads as 0 when never set.
     */
    @DatabaseField(columnName = "price")
    private Double mPrice;

    @DatabaseField(columnName = "category")
    private String mCategory;

    @DatabaseField(columnName = "price_formatted")
    private String mPriceFormatted;

    @DatabaseField(columnName = "url")
    private String mUrl;

    @DatabaseField(columnName = "image_url")
    private String mImageUrl;

    @DatabaseField(columnName = COLUMN_RATING)
    private double mRating;

    /**
     * Stored through the DateLongSecondsType persister instead of ORMLite's default date handling,
     * so that class defines the column format.
     */
    @DatabaseField(columnName = COLUMN_CREATED, persisterClass = DateLongSecondsType.class)
    private Date mCreated;

    public int getTourProviderId() {
        return mTourProviderId;
    }

    public void setTourProviderId(int tourProviderId) {
        mTourProviderId = tourProviderId;
    }

    public int getLocationId() {
        return mLocationId;
    }

    public void setLocationId(int locationId) {
        mLocationId = locationId;
    }

    public Language getLanguage() {
        return mLanguage;
    }

    public void setLanguage(Language language) {
        mLanguage = language;
    }

    public String getExternalId() {
        return mExternalId;
    }

    public void setExternalId(String externalId) {
        mExternalId = externalId;
    }

    public int getPosition() {
        return mPosition;
    }

    public void setPosition(int position) {
        mPosition = position;
    }

    public String getTags() {
        return mTags;
    }

    public void setTags(String tags) {
        mTags = tags;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getDuration() {
        return mDuration;
    }

    public void setDuration(String duration) {
        mDuration = duration;
    }

    public String getCurrency() {
        return mCurrency;
    }

    public void setCurrency(String currency) {
        mCurrency = currency;
    }

    public Double getPrice() {
        return mPrice;
    }

    public void setPrice(Double price) {
        mPrice = price;
    }

    public String getCategory() {
        return mCategory;
    }

    public void setCategory(String category) {
        mCategory = category;
    }

    public String getPriceFormatted() {
        return mPriceFormatted;
    }

    public void setPriceFormatted(String priceFormatted) {
        mPriceFormatted = priceFormatted;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public void setImageUrl(String imageUrl) {
        mImageUrl = imageUrl;
    }

    public double getRating() {
        return mRating;
    }

    public void setRating(double rating) {
        mRating = rating;
    }

    public Date getCreated() {
        return mCreated;
    }

    public void setCreated(Date created) {
        mCreated = created;
    }

    /**
     * Equality uses only the four unique-key fields, so two instances of the same stored row are
     * equal even if title, price or position differ; the language is compared by reference.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof Tour))
            return false;

        Tour tour = (Tour) o;

        if (mLocationId != tour.mLocationId)
            return false;
        if (mTourProviderId != tour.mTourProviderId)
            return false;
        if (mExternalId != null ? !mExternalId.equals(tour.mExternalId) : tour.mExternalId != null)
            return false;
        if (mLanguage != tour.mLanguage)
            return false;

        return true;
    }

    /**
     * Combines the same four fields as equals with the usual factor of 31, so equal tours get
     * equal hashes; for example, provider 2 and location 5 with null language and external id give
     * ((2*31+5)*31)*31 = 64387.
     */
    @Override
    public int hashCode() {
        int result = mTourProviderId;
        result = 31 * result + mLocationId;
        result = 31 * result + (mLanguage != null ? mLanguage.hashCode() : 0);
        result = 31 * result + (mExternalId != null ? mExternalId.hashCode() : 0);
        return result;
    }

    /**
     * Not annotated, so ORMLite neither reads nor writes it; it defaults to the shared immutable
     * empty list, so callers must replace it through the setter rather than add to it.
     */
    private List<Integer> matchedLocations = Collections.emptyList();

    private int totalLocations;

    public List<Integer> getMatchedLocations() {
        return matchedLocations;
    }

    public void setMatchedLocations(List<Integer> matchedLocations) {
        this.matchedLocations = matchedLocations;
    }

    public int getTotalLocations() {
        return totalLocations;
    }

    public void setTotalLocations(int totalLocations) {
        this.totalLocations = totalLocations;
    }
}
