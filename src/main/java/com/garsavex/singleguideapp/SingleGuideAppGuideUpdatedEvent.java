package com.garsavex.singleguideapp;

import com.garsavex.models.Guide;

/**
 * Posted when the update of the single guide finished.
 */
public class SingleGuideAppGuideUpdatedEvent {
  private final Guide mGuide;

  public SingleGuideAppGuideUpdatedEvent(Guide guide) {
    mGuide = guide;
  }

  public Guide getGuide() {
    return mGuide;
  }
}
