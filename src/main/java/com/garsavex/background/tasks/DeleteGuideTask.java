package com.garsavex.background.tasks;

import android.content.Context;

import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseHelper;
import com.garsavex.database.DatabaseType;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.Guide;

/**
 * Deletes the downloaded databases of a guide (guide, facilities, phrasebook) and marks the guide as not
 * downloaded. The guide stays held by the user.
 */
public class DeleteGuideTask extends AbstractGuideTask {

  public DeleteGuideTask(Guide guide, Context context) {
    super(guide, context);
  }

  @Override
  public TaskType getTaskType() {
    return TaskType.GUIDE_DELETE;
  }

  @Override
  public AbstractGuideTask performTaskWork() {
    boolean success = false;
    try {
      setProgress(0);
      postProgress();
      final int guideId = mGuide.getGuideId();
      success = deleteDatabase(guideId, DatabaseType.GUIDES);
      setProgress(50);
      postProgress();
      success &= deleteDatabase(guideId, DatabaseType.FACILITIES);
      // The phrasebook comes with the guide (DownloadGuideTask) and goes with it.
      final DatabaseHelper phrasebook = DBHelperFactory.getHelper(guideId, DatabaseType.PHRASEBOOK);
      if (phrasebook.getDatabaseContext().getDatabasePath(phrasebook.getDatabaseName()).exists()) {
        new DeletePhrasebookTask(mGuide, mContext).performTaskWork();
      }
      if (success) {
        GuideManager.getInstance().updateGuideDeleted(guideId);
      }
      setProgress(100);
      postProgress();
    } catch (Exception e) {
      TwLog.e(getClass(), "Could not delete guide " + getGuideId(), e);
      success = false;
    }
    setSuccess(success);
    return this;
  }

  private static boolean deleteDatabase(int guideId, DatabaseType type) {
    final DatabaseHelper helper = DBHelperFactory.getHelper(guideId, type);
    helper.close();
    final boolean deleted = helper.deleteDatabase();
    DBHelperFactory.removeHelper(helper);
    return deleted;
  }
}
