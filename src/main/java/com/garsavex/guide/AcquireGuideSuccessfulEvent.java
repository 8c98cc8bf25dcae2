package com.garsavex.guide;

/**
 * Posted when a guide was acquired and stored for the user; value is true for a paid (full) guide.
 */
public class AcquireGuideSuccessfulEvent {
  private final int mGuideId;
  private final boolean mValue;

  public AcquireGuideSuccessfulEvent(int guideId, boolean value) {
    mGuideId = guideId;
    mValue = value;
  }

  public int getGuideId() {
    return mGuideId;
  }

  public boolean isValue() {
    return mValue;
  }
}
