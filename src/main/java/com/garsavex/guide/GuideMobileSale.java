package com.garsavex.guide;

import com.garsavex.models.Language;
import com.garsavex.models.LocationTypeLabel;

import java.io.Serializable;

/**
 * A guide sale the server holds for this device or user.
 */
public class GuideMobileSale implements Serializable {

  private static final long serialVersionUID = 1L;

  private final int mGuideId;
  private final LocationTypeLabel mLocationTypeLabel;
  private final Language mLanguage;
  private final String mName;
  private final long mLinkedUserId;
  private final String mLinkedUserEmail;
  private final long mMobileSaleId;

  public GuideMobileSale(int guideId, LocationTypeLabel locationTypeLabel, Language language, String name,
                         long linkedUserId, String linkedUserEmail, long mobileSaleId) {
    mGuideId = guideId;
    mLocationTypeLabel = locationTypeLabel;
    mLanguage = language;
    mName = name;
    mLinkedUserId = linkedUserId;
    mLinkedUserEmail = linkedUserEmail;
    mMobileSaleId = mobileSaleId;
  }

  public int getGuideId() {
    return mGuideId;
  }

  public LocationTypeLabel getLocationTypeLabel() {
    return mLocationTypeLabel;
  }

  public Language getLanguage() {
    return mLanguage;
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

  @Override
  public String toString() {
    return "GuideMobileSale{guideId=" + mGuideId + ", linkedUserId=" + mLinkedUserId + ", mobileSaleId=" + mMobileSaleId + '}';
  }
}
