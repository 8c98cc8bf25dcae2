package com.garsavex.background.tasks;

import android.content.Context;

import com.garsavex.map.provider.MapProviderFactory;
import com.garsavex.models.Guide;

/**
 * Deletes the offline map of the guide's pending map entry.
 */
public class DeleteMapTask extends AbstractMapTask {

  public DeleteMapTask(Guide guide, Context context) {
    super(guide, context);
  }

  @Override
  void performMapOperation() {
    setSuccess(MapProviderFactory.getMapProvider(mContext).removeOfflineMap(mGuide, getProgressHandler()));
  }

  @Override
  public TaskType getTaskType() {
    return TaskType.MAP_DELETE;
  }
}
