package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A user review of a location, in the guide database (the server's reviews and the ones the
 * user wrote).
 */
@DatabaseTable(tableName = Review.TABLE_NAME)
public class Review implements Serializable {

    private static final long serialVersionUID = 4264624802513508925L;

    public static final String TABLE_NAME = "Review";

    public static final String COLUMN_LOCATION_ID = "locationId";
    public static final String COLUMN_GUIDE_ID = "guideId";
    public static final String COLUMN_CREATION_TIME = "creationTime";

    /**
     * Format of creationTime, in UTC, for example "2026-12-17 07:15:00".
     */
    public static final SimpleDateFormat CREATION_TIME_FORMAT = newCreationTimeFormat();

    private static SimpleDateFormat newCreationTimeFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    @DatabaseField(id = true)
    private int reviewId;

    @DatabaseField(columnName = COLUMN_LOCATION_ID)
    private int locationId;

    @DatabaseField(columnName = COLUMN_GUIDE_ID)
    private int guideId;

    @DatabaseField
    private long authorId;

    @DatabaseField
    private String authorName;

    @DatabaseField(columnName = COLUMN_CREATION_TIME)
    private String creationTime;

    @DatabaseField
    private String reviewText;

    public int getReviewId() {
        return reviewId;
    }

    public void setReviewId(int reviewId) {
        this.reviewId = reviewId;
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

    public long getAuthorId() {
        return authorId;
    }

    public void setAuthorId(long authorId) {
        this.authorId = authorId;
    }

    public String getAuthorName() {
        return authorName;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    public String getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(String creationTime) {
        this.creationTime = creationTime;
    }

    /**
     * @return creationTime as a date, or null when it is missing or malformed
     */
    public Date getCreationDate() {
        if (creationTime == null) {
            return null;
        }
        synchronized (CREATION_TIME_FORMAT) {
            try {
                return CREATION_TIME_FORMAT.parse(creationTime);
            } catch (ParseException e) {
                return null;
            }
        }
    }

    public String getReviewText() {
        return reviewText;
    }

    public void setReviewText(String reviewText) {
        this.reviewText = reviewText;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return reviewId == ((Review) o).reviewId;
    }

    @Override
    public int hashCode() {
        return reviewId;
    }
}
