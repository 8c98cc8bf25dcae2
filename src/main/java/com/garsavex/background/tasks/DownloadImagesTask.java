/*
 * Fetches the standard card image for each location of a guide that has images, plus the cover,
 * then marks the guide's photos as downloaded. A location is counted either in its fetch callback
 * or at once when no fetch was started. The calling thread then waits on mMonitor until the
 * counter reaches the location count. Network timeouts are scaled by a resource divider for the
 * bulk run and reset to 1 in finally.
 */
package com.garsavex.background.tasks;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.TwLog;
import com.garsavex.image.PhotoManager;
import com.garsavex.image.PhotoManagerInterface;
import com.garsavex.models.Guide;
import com.garsavex.models.GuideLocation;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.api.ImageFormat;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloadImagesTask extends AbstractGuideTask {
  /**
   * Counts locations accounted for; the loop and the fetch callbacks increment it and the waiting
   * loop reads it.
   */
  private AtomicInteger mCounter;

  private final Object mMonitor = new Object();


  public DownloadImagesTask(Guide guide, Context context) {
    super(guide, context);
  }

  @Override
  public TaskType getTaskType() {
    return TaskType.IMAGES_DOWNLOAD;
  }

  @Override
  public AbstractGuideTask performTaskWork() {
    NetworkManager network = NetworkManager.getInstance();
    PhotoManagerInterface photoManager = PhotoManager.getInstance();
    try {
      List<GuideLocation> locations = mGuide.getLocationsWithImages();

      network.setTimeoutDivider(mContext.getResources()
          .getInteger(R.integer.network_socket_timeout_bulk_download_divider));
      final ImageFormat imageFormat = photoManager.getStandardCardImageFormat();

      // Make sure the guides cover photo gets fetched
      final ImageFormat coverFormat = photoManager.getCoverFormat();
      // Fetched with a null callback, so the cover is not counted and the wait below does not
      // depend on it.
      photoManager.fetchAsyncIfModified(mContext, mGuide.getGuideId(), coverFormat, null);

      final int max = locations.size();
      mCounter = new AtomicInteger();
      for (GuideLocation location : locations) {
        final int locationId = location.getLocationId();
        TwLog.d(getClass(), "loading photo " + (mCounter.get() + 1) + " of " + max + " loc:" + locationId);
        boolean fetching = photoManager.fetchAsyncIfModified(mContext, locationId, imageFormat,
            new Callable() {
              @Override
              public Object call() throws Exception {
                // On kill, the callback notifies without counting, so the waiting loop wakes and
                // re-checks the kill switch instead of staying blocked.
                if (taskKillSwitch.shouldKill()) { // Avoid counting elements when interrupted by kill switch
                  synchronized (mMonitor) {
                    mMonitor.notify();
                  }
                  return null;
                }

                TwLog.d(getClass(), "callback called for photo " + (mCounter.get() + 1) + " of " + max + " loc:" + locationId);

                setProgress(mCounter.incrementAndGet(), max);
                postProgress();
                TwLog.i(getClass(), "Photo download progress: " + mCounter.get() + " of "
                    + max);
                synchronized (mMonitor) {
                  if (mCounter.get() >= max) {
                    mMonitor.notify();
                  }
                }
                return null;
              }
            });
        // When no fetch was started, the location is counted here at once.
        if (!fetching) {
          setProgress(mCounter.incrementAndGet(), max);
        }
        postProgress();

        taskKillSwitch.killIfRequired();
      }

      synchronized (mMonitor) {
        // A loop rather than a single wait handles spurious wakeups and the uncounted notify from
        // the kill path; with no locations max is 0 and no wait happens.
        while (mCounter.get() < max) {
          taskKillSwitch.killIfRequired();
          mMonitor.wait();
        }
      }
      TwLog.i(getClass(), "Photo fetching complete");
      GuideManager.getInstance().updatePhotosDownloaded(mGuide.getGuideId());
      setSuccess(true);
    } catch (Exception e) {
      // Any failure, including an interrupted wait, clears the pending download queue and leaves
      // success not set to true.
      photoManager.clearDownloadQueue(mContext);
      TwLog.e(getClass(), "Photo fetching failed", e);
    } finally {
      network.setTimeoutDivider(1);
    }
    return this;
  }
}
