package com.garsavex.preview;

import com.garsavex.models.Language;

/**
 * Posted the first time a guide is seen as restricted (its preview is used up).
 */
public class GuideRestrictedEvent {
  private final int mGuideId;
  private final int mTripId;
  private final Language mLanguage;

  public GuideRestrictedEvent(int guideId, int tripId, Language language) {
    mGuideId = guideId;
    mTripId = tripId;
    mLanguage = language;
  }

  public int getGuideId() {
    return mGuideId;
  }

  public int getTripId() {
    return mTripId;
  }

  public Language getLanguage() {
    return mLanguage;
  }
}
