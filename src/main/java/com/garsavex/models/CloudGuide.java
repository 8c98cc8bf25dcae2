package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.GuideProductType;
import com.garsavex.database.dao.CloudGuideDao;
import com.garsavex.database.util.GuideProductTypeEnumType;

import java.io.Serializable;
import java.util.Date;

/**
 * A guide of the user's guide list (one row per guide and linked user), in the core database:
 * its language, product type and when which part was last downloaded (null = not downloaded).
 */
@DatabaseTable(tableName = CloudGuide.TABLE_NAME, daoClass = CloudGuideDao.class)
public class CloudGuide implements Serializable {

    private static final long serialVersionUID = 3357468530766390493L;

    public static final String TABLE_NAME = "CloudGuide";

    public static final String COLUMN_ID = "id";
    public static final String COLUMN_GUIDE_ID = "guideId";
    public static final String COLUMN_LINKED_USER_ID = "linkedUserId";
    public static final String COLUMN_IS_DELETED = "isDeleted";
    public static final String COLUMN_LANGUAGE = "language";
    public static final String COLUMN_LAST_DOWNLOADED_PHRASEBOOK = "lastDownloadedPhrasebook";

    @DatabaseField(columnName = COLUMN_ID, generatedId = true)
    private int id;

    @DatabaseField(columnName = COLUMN_GUIDE_ID)
    private int guideId;

    /**
     * The user the guide belongs to; 0 for a guide not linked to an account.
     */
    @DatabaseField(columnName = COLUMN_LINKED_USER_ID)
    private long linkedUserId;

    @DatabaseField
    private LocationTypeLabel locationTypeLabel;

    @DatabaseField
    private String fallbackName;

    @DatabaseField
    private boolean isValue;

    @DatabaseField(columnName = COLUMN_IS_DELETED)
    private boolean isDeleted;

    @DatabaseField
    private String key;

    /**
     * E-mail address of the account the guide is linked to.
     */
    @DatabaseField
    private String linkedUserEmail;

    @DatabaseField(columnName = COLUMN_LANGUAGE)
    private Language language;

    @DatabaseField(persisterClass = GuideProductTypeEnumType.class)
    private GuideProductType productType;

    @DatabaseField
    private Date lastDownloadedGuide;

    @DatabaseField
    private Date lastDownloadedFacilities;

    @DatabaseField
    private Date lastDownloadedPhotos;

    @DatabaseField(columnName = COLUMN_LAST_DOWNLOADED_PHRASEBOOK)
    private Date lastDownloadedPhrasebook;

    public CloudGuide() {
    }

    public int getId() {
        return id;
    }

    public int getGuideId() {
        return guideId;
    }

    public void setGuideId(int guideId) {
        this.guideId = guideId;
    }

    public long getLinkedUserId() {
        return linkedUserId;
    }

    public void setLinkedUserId(long linkedUserId) {
        this.linkedUserId = linkedUserId;
    }

    public LocationTypeLabel getLocationTypeLabel() {
        return locationTypeLabel;
    }

    public void setLocationTypeLabel(LocationTypeLabel locationTypeLabel) {
        this.locationTypeLabel = locationTypeLabel;
    }

    public String getFallbackName() {
        return fallbackName;
    }

    public void setFallbackName(String fallbackName) {
        this.fallbackName = fallbackName;
    }

    public boolean isValue() {
        return isValue;
    }

    public void setValue(boolean value) {
        isValue = value;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setDeleted(boolean deleted) {
        isDeleted = deleted;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getLinkedUserEmail() {
        return linkedUserEmail;
    }

    public void setLinkedUserEmail(String linkedUserEmail) {
        this.linkedUserEmail = linkedUserEmail;
    }

    public Language getLanguage() {
        return language;
    }

    public void setLanguage(Language language) {
        this.language = language;
    }

    public GuideProductType getProductType() {
        return productType;
    }

    public void setProductType(GuideProductType productType) {
        this.productType = productType;
    }

    public Date getLastDownloadedGuide() {
        return lastDownloadedGuide;
    }

    public void setLastDownloadedGuide(Date lastDownloadedGuide) {
        this.lastDownloadedGuide = lastDownloadedGuide;
    }

    public Date getLastDownloadedFacilities() {
        return lastDownloadedFacilities;
    }

    public void setLastDownloadedFacilities(Date lastDownloadedFacilities) {
        this.lastDownloadedFacilities = lastDownloadedFacilities;
    }

    public Date getLastDownloadedPhotos() {
        return lastDownloadedPhotos;
    }

    public void setLastDownloadedPhotos(Date lastDownloadedPhotos) {
        this.lastDownloadedPhotos = lastDownloadedPhotos;
    }

    public Date getLastDownloadedPhrasebook() {
        return lastDownloadedPhrasebook;
    }

    public void setLastDownloadedPhrasebook(Date lastDownloadedPhrasebook) {
        this.lastDownloadedPhrasebook = lastDownloadedPhrasebook;
    }

    @Override
    public String toString() {
        return "CloudGuide{" +
                "guideId=" + guideId +
                ", linkedUserId=" + linkedUserId +
                ", locationTypeLabel=" + locationTypeLabel +
                ", fallbackName='" + fallbackName + '\'' +
                ", isValue=" + isValue +
                ", isDeleted=" + isDeleted +
                ", key='" + key + '\'' +
                '}';
    }
}
