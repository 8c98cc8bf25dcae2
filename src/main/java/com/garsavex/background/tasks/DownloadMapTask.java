/*
 * Downloads and installs a guide's offline map through the provider from MapProviderFactory,
 * turning per-file progress messages into one overall progress value. Install runs only after the
 * download reports success, and cancel forwards to the provider once one exists.
 */
package com.garsavex.background.tasks;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.CrashLogger;
import com.garsavex.helpers.LanguageManager;
import com.garsavex.helpers.TwLog;
import com.garsavex.map.provider.MapProvider;
import com.garsavex.map.provider.MapProviderFactory;
import com.garsavex.models.Guide;
import com.garsavex.models.TransientGuide;

public class DownloadMapTask extends AbstractMapTask {
  private MapProvider mMapProvider;

  /**
   * The no-argument constructor binds this handler to the looper of the thread that builds the
   * task. Message type 43 sets the file count, and other types carry arg1 of arg2 for the current
   * file.
   */
  private final Handler mProgressHandler = new Handler() {
    private int mMapFilesCount  = 1;
    private int mCurrentFile    = 1;
    private int mLastFileType   = 0;

    @Override
    public void handleMessage(Message inputMessage) {
      if (inputMessage.what != 43) {
        if (inputMessage.arg2 != 0) {
          // Completed files count as a full arg2 each, e.g. arg1 50 of 100 with 2 files on file 2
          // gives (100 + 50) / 2 = 75 of arg2.
          setProgress((int) (((long) (mCurrentFile - 1) * inputMessage.arg2 + inputMessage.arg1) / mMapFilesCount), inputMessage.arg2);
          postProgress();
          // A file counts as finished when arg1 reaches arg2. The index advances only when the
          // type differs from the last finished one, so repeated completion messages of one type
          // do not skip ahead.
          if (inputMessage.arg1 == inputMessage.arg2) {
            if (mLastFileType != inputMessage.what) {
              mCurrentFile++;
              mLastFileType = inputMessage.what;
            }
          }
        } else {
          // With arg2 of 0 no progress is posted; the case is only reported to the crash logger.
          TransientGuide transientGuide = GuideManager.getInstance().getCachedServerListedGuide(getGuideId(), LanguageManager.getInstance().getAppLanguage());
          // Report a map file download without max progress
          CrashLogger.getInstance().logException(new IllegalArgumentException("Map file download max progress is 0! Guide: " + (transientGuide != null ? transientGuide.getCommonName() : getGuideId()) + ", map file count: " + mMapFilesCount + ", current file: " + mCurrentFile));
        }
      } else {
        mMapFilesCount = inputMessage.arg1;
      }
    }
  };

  public DownloadMapTask(Guide guide, Context context) {
    super(guide, context);
  }

  @Override
  protected Handler getProgressHandler() {
    return mProgressHandler;
  }

  @Override
  void performMapOperation() {
    mMapProvider = MapProviderFactory.getMapProvider(mContext);
    // Cancels any pending install before starting; the provider is kept in mMapProvider so cancel
    // can reach it.
    mMapProvider.cancelMapInstall();
    // The && short-circuits, so install is attempted only when the download returned true.
    setSuccess(mMapProvider.downloadOfflineMap(mGuide, getProgressHandler()) && mMapProvider.installOfflineMap(mGuide));
  }

  @Override
  public void cancel() {
    super.cancel();
    TwLog.d(getClass(), "Map task cancel, map provider: " + mMapProvider);
    // Still null if performMapOperation has not run yet.
    if (mMapProvider != null) {
      mMapProvider.cancelMapInstall();
    }
  }

  @Override
  public TaskType getTaskType() {
    return TaskType.MAP_DOWNLOAD_INSTALL;
  }
}
