/*
 * Immutable snapshot of one guide as seen by one linked user, combining stored fields with an
 * optional TransientGuide that supplies the latest major-update date and search keywords.
 * Ownership queries read mLinkedUserId, and download queries read the last-downloaded dates. The
 * update checks compare mLastDownloadedGuide against the transient major-update date, and each
 * returns false or 0 when either date or the transient guide is null. The name and keywords are
 * exposed for filtering through FilterHelper.Filterable.
 */
package com.garsavex.guide;

import com.garsavex.database.GuideProductType;
import com.garsavex.helpers.FilterHelper;
import com.garsavex.models.Language;
import com.garsavex.models.LocationTypeLabel;
import com.garsavex.models.TransientGuide;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class GuideDataModel implements Serializable, FilterHelper.Filterable {
  /**
   * Marks a guide that no user has acquired; isAcquired compares against it.
   */
  public static final long UNACQUIRED_GUIDE_LINKED_USER_ID = -1;

  private final int mGuideId;
  private final Language mLanguage;
  private final LocationTypeLabel mLocationTypeLabel;
  private final GuideProductType mProductType;
  private final String mName;
  /**
   * Holds -1 for an unacquired guide, and isAccessible treats 0 as matching any user; any other
   * value matches only that exact user id.
   */
  private final long mLinkedUserId;
  private final boolean mIsValue;
  private final boolean mIsDeleted;
  private final Date mLastDownloadedGuide;
  private final Date mLastDownloadedFacilities;
  private final Date mLastDownloadedPhotos;
  private final Date mLastDownloadedPhrasebook;
  private final List<String> mLinkedUserEmails;
  private final TransientGuide mTransientGuide;
  private final String mKey;

  public GuideDataModel(int guideId, Language language, LocationTypeLabel locationTypeLabel,
                        GuideProductType productType, String name, long linkedUserId, boolean isValue,
                        boolean isDeleted, Date lastDownloadedGuide, Date lastDownloadedFacilities,
                        Date lastDownloadedPhotos, Date lastDownloadedPhrasebook,
                        List<String> linkedUserEmails, TransientGuide transientGuide, String key) {
    mGuideId = guideId;
    mLanguage = language;
    mLocationTypeLabel = locationTypeLabel;
    mProductType = productType;
    mName = name;
    mLinkedUserId = linkedUserId;
    mIsValue = isValue;
    mIsDeleted = isDeleted;
    mLastDownloadedGuide = lastDownloadedGuide;
    mLastDownloadedFacilities = lastDownloadedFacilities;
    mLastDownloadedPhotos = lastDownloadedPhotos;
    mLastDownloadedPhrasebook = lastDownloadedPhrasebook;
    mLinkedUserEmails = linkedUserEmails;
    mTransientGuide = transientGuide;
    mKey = key;
  }

  @Override
  public String toString() {
    return "GuideDataModel{" +
        "mGuideId=" + mGuideId +
        ", mLanguage=" + mLanguage +
        ", mLocationTypeLabel=" + mLocationTypeLabel +
        ", mProductType=" + mProductType +
        ", mName='" + mName + '\'' +
        ", mLinkedUserId=" + mLinkedUserId +
        ", mIsValue=" + mIsValue +
        ", mIsDeleted=" + mIsDeleted +
        ", mLastDownloadedGuide=" + mLastDownloadedGuide +
        ", mLastDownloadedFacilities=" + mLastDownloadedFacilities +
        ", mLastDownloadedPhotos=" + mLastDownloadedPhotos +
        ", mLastDownloadedPhrasebook=" + mLastDownloadedPhrasebook +
        ", mLinkedUserEmails=" + mLinkedUserEmails +
        ", mTransientGuide=" + mTransientGuide +
        '}';
  }

  public int getGuideId() {
    return mGuideId;
  }

  public Language getLanguage() {
    return mLanguage;
  }

  public LocationTypeLabel getLocationTypeLabel() {
    return mLocationTypeLabel;
  }

  public GuideProductType getProductType() {
    return mProductType;
  }

  public String getName() {
    return mName;
  }

  public long getLinkedUserId() {
    return mLinkedUserId;
  }

  public boolean isValue() {
    return mIsValue;
  }

  public boolean isDeleted() {
    return mIsDeleted;
  }

  public boolean isDownloaded() {
    // Only the main guide date counts here; the facilities, photos and phrasebook dates do not
    // affect the result.
    return mLastDownloadedGuide != null;
  }

  public boolean isAcquired(long userId) {
    return mLinkedUserId != UNACQUIRED_GUIDE_LINKED_USER_ID;
  }

  public boolean isAccessible(long userId) {
    // A linked id of 0 matches every userId; otherwise only an exact match counts, so an
    // unacquired guide (-1) matches only a userId of -1.
    return mLinkedUserId == 0 || mLinkedUserId == userId;
  }

  public Date getLastDownloadedGuide() {
    return mLastDownloadedGuide;
  }

  public Date getLastDownloadedFacilities() {
    return mLastDownloadedFacilities;
  }

  public Date getLastDownloadedPhotos() {
    return mLastDownloadedPhotos;
  }

  public Date getLastDownloadedPhrasebook() {
    return mLastDownloadedPhrasebook;
  }

  public List<String> getLinkedUserEmails() {
    // A null list is returned as an empty list, so callers need not check for null.
    return mLinkedUserEmails != null ? mLinkedUserEmails : Collections.emptyList();
  }

  public TransientGuide getTransientGuide() {
    return mTransientGuide;
  }

  public boolean isMajorUpdatePending() {
    Date majorUpdate = mTransientGuide != null ? mTransientGuide.getMajorUpdate() : null;
    // Date.compareTo returns 1 only when the major update is strictly later than the last
    // download; equal dates or no download give false.
    return mLastDownloadedGuide != null && majorUpdate != null && majorUpdate.compareTo(mLastDownloadedGuide) == 1;
  }

  public int getMonthsOutdated() {
    Date majorUpdate = mTransientGuide != null ? mTransientGuide.getMajorUpdate() : null;

    if (mLastDownloadedGuide != null && majorUpdate != null && mLastDownloadedGuide.compareTo(majorUpdate) < 0) {
      long difference = majorUpdate.getTime() - mLastDownloadedGuide.getTime();
      // DAYS.convert truncates, so a gap of 45 days gives ceil(45 / 30.0) = 2 months and 30 days
      // gives 1, while a gap under 24 hours gives 0 even though the download predates the update.
      return (int)Math.ceil(TimeUnit.DAYS.convert(difference, TimeUnit.MILLISECONDS) / 30.0);
    } else {
      return 0;
    }
  }

  public String getKey() {
    return mKey;
  }

  @Override
  public String getFilterString() {
    return mName;
  }

  @Override
  public String getSecondaryFilterString() {
    // Keywords come only from the transient guide and are null when it is absent.
    return mTransientGuide != null ? mTransientGuide.getKeywords() : null;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    GuideDataModel that = (GuideDataModel)o;
    // Identity is the guide id plus the linked user only, so the same guide linked to two users
    // gives two unequal models, while differing names or dates are ignored.
    return mGuideId == that.mGuideId && mLinkedUserId == that.mLinkedUserId;
  }

  @Override
  public int hashCode() {
    int result = mGuideId;
    // Folds the 64-bit id into 32 bits by XOR of its halves; for an unacquired id of -1 the halves
    // cancel to 0, so the hash is 31 * guideId.
    result = 31 * result + (int)(mLinkedUserId ^ (mLinkedUserId >>> 32));
    return result;
  }
}
