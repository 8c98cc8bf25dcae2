package com.garsavex.background.tasks;

import android.content.Context;

import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseHelper;
import com.garsavex.database.DatabaseType;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.StorageHelper;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.Guide;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.api.GetNearMeNowRequest;
import com.garsavex.network.api.GetNearMeNowResponse;

import java.io.File;

/**
 * Downloads the facilities database ("near me now") of a guide and installs it in place of the old
 * one. A 304 answer (not modified since the last download) counts as success.
 */
public class DownloadFacilitiesTask extends AbstractGuideTask {

  /**
   * Progress code of the facilities DB download.
   */
  private static final int MESSAGE_FACILITIES_DB_DOWNLOAD_PROGRESS = 36;

  public DownloadFacilitiesTask(Guide guide, Context context) {
    super(guide, context);
  }

  @Override
  public TaskType getTaskType() {
    return TaskType.FACILITIES_DOWNLOAD_INSTALL;
  }

  @Override
  public AbstractGuideTask performTaskWork() {
    boolean success = false;
    try {
      final int guideId = mGuide.getGuideId();
      final GetNearMeNowResponse response = NetworkManager.getInstance().execute(
          new GetNearMeNowRequest(mContext.getApplicationContext(), mGuide.getLanguage(), guideId));
      if (response != null && response.getException() == null && response.getHttpStatusCode() == 304) {
        success = true;
      } else if (response != null && !response.requestFailed()) {
        DatabaseHelper helper = DBHelperFactory.getHelper(guideId, DatabaseType.FACILITIES);
        final File dbFile = helper.getDatabaseContext().getDatabasePath(helper.getDatabaseName());
        final File tmpFile = helper.getDatabaseContext().getDatabasePath(helper.getDatabaseName() + ".tmp");
        final File parent = tmpFile.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
          throw new IllegalStateException("Could not create " + parent);
        }
        StorageHelper.writeInputStreamToFile(response.getStream(), tmpFile, response.getContentLength(),
            getProgressHandler(), MESSAGE_FACILITIES_DB_DOWNLOAD_PROGRESS, mGuide, taskKillSwitch);
        helper.close();
        if (!helper.deleteDatabase()) {
          tmpFile.delete();
          throw new IllegalStateException("Could not delete the old facilities DB of guide " + guideId);
        }
        DBHelperFactory.removeHelper(helper);
        if (!tmpFile.renameTo(dbFile)) {
          tmpFile.delete();
          throw new IllegalStateException("Could not install the facilities DB of guide " + guideId);
        }
        GuideManager.getInstance().updateFacilitiesDownloaded(guideId);
        success = true;
      } else {
        TwLog.w(getClass(), "Facilities download failed: " + response);
      }
    } catch (Exception e) {
      TwLog.e(getClass(), "Could not install the facilities of guide " + getGuideId(), e);
    }
    setProgress(100);
    postProgress();
    setSuccess(success);
    return this;
  }
}
