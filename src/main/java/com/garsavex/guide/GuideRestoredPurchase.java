package com.garsavex.guide;

import com.garsavex.models.Language;
import com.garsavex.models.LocationTypeLabel;

import java.io.Serializable;
import java.util.Date;

/**
 * A guide purchase the server restored from the store's purchase records.
 */
public class GuideRestoredPurchase implements Serializable {

  private static final long serialVersionUID = 1L;

  private final int mGuideId;
  private final Language mLanguage;
  private final LocationTypeLabel mLocationTypeLabel;
  private final String mName;
  private final long mLinkedUserId;
  private final String mLinkedUserEmail;
  private final long mMobileSaleId;
  private final Date mDate;

  public GuideRestoredPurchase(int guideId, Language language, LocationTypeLabel locationTypeLabel, String name,
                               long linkedUserId, String linkedUserEmail, long mobileSaleId, Date date) {
    mGuideId = guideId;
    mLanguage = language;
    mLocationTypeLabel = locationTypeLabel;
    mName = name;
    mLinkedUserId = linkedUserId;
    mLinkedUserEmail = linkedUserEmail;
    mMobileSaleId = mobileSaleId;
    mDate = date;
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

  public String getName() {
    return mName;
  }

  public long getLinkedUserId() {
    return mLinkedUserId;
  }

  public String getLinkedUserEmail() {
    return mLinkedUserEmail;
  }

  public long getMobileSaleId() {
    return mMobileSaleId;
  }

  /**
   * The purchase date, or null when the server sent none.
   */
  public Date getDate() {
    return mDate;
  }
}
