package com.garsavex.background.tasks;

import android.content.Context;

import com.garsavex.helpers.TwLog;
import com.garsavex.models.Guide;

/**
 * Base of the offline map tasks. Failures of the map operation count as no success.
 */
public abstract class AbstractMapTask extends AbstractGuideTask {

  public AbstractMapTask(Guide guide, Context context) {
    super(guide, context);
  }

  /**
   * Does the map work and records its outcome with {@link #setSuccess(boolean)}.
   */
  abstract void performMapOperation();

  @Override
  public AbstractGuideTask performTaskWork() {
    try {
      performMapOperation();
    } catch (Exception e) {
      TwLog.e(getClass(), "Map operation failed for guide " + getGuideId(), e);
      setSuccess(false);
    }
    return this;
  }
}
