/*
 * Downloads one guide's database and installs it in place of the local copy, then runs the
 * follow-up steps for the chosen mode. performTaskWork hands the stored guide and mode to
 * addGuide. addGuide streams the server response into a temp file beside the guide DB, deletes the
 * old DB, renames the temp file over it and drops cached helpers so later reads open the new file.
 * Write progress arrives as handler messages on the main thread and is forwarded through
 * setProgress and postProgress. An exception thrown during the install steps is caught, kept for
 * getFailure, and leaves success false.
 */
package com.garsavex.background.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.tripplanner.TripPlannerDataHelper;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseHelper;
import com.garsavex.database.DatabaseType;
import com.garsavex.database.dao.GuideDao;
import com.garsavex.database.dao.GuideMetaDataDao;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.CollectionUtils;
import com.garsavex.helpers.CrashLogger;
import com.garsavex.helpers.KeySelector;
import com.garsavex.helpers.StorageHelper;
import com.garsavex.helpers.TimedLogger;
import com.garsavex.helpers.TwLog;
import com.garsavex.image.ClearImageCacheTask;
import com.garsavex.image.PhotoManager;
import com.garsavex.image.PhotoManagerInterface;
import com.garsavex.models.Guide;
import com.garsavex.models.LocationMedia;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.NetworkManagerInterface;
import com.garsavex.network.api.GuideDownloadRequest;
import com.garsavex.network.api.GuideDownloadResponse;
import com.garsavex.network.api.ImageFormat;
import com.garsavex.notification.TwNotificationManager;
import com.garsavex.preview.PreviewRestrictionManager;
import com.garsavex.preview.PreviewRestrictionMode;
import com.garsavex.preview.RestrictedPoiDisplayMode;
import com.garsavex.services.download.GalleryImagePrefetcher;
import com.garsavex.services.download.Mode;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DownloadGuideTask extends AbstractGuideTask {
    private NetworkManagerInterface mNetworkManager;
    private Guide mCurrentGuide;
    private Mode mCurrentMode;
    /**
     * Set only when the install steps throw; it stays null when the response is null or the
     * request failed.
     */
    private Exception mFailure;

    public DownloadGuideTask(Guide guide, Context context, Mode mode) {
        super(guide, context);
        mCurrentGuide = guide;
        mCurrentMode = mode;
        mNetworkManager = NetworkManager.getInstance();
    }

    /**
     * Bound to the main looper, so progress handling runs on the UI thread whichever thread sends
     * the message. Type 3 passes arg1 through unchanged; type 4 is squeezed into the upper half
     * with integer division, e.g. arg1 41 becomes 50 + 20 = 70.
     */
    private final Handler mProgressHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message inputMessage) {
            switch (inputMessage.what) {
                case 3:
                    updateGuideProgress(inputMessage.arg1);
                    break;
                case 4:
                    updateGuideProgress(50 + (inputMessage.arg1 / 2));
                    break;
            }
        }
    };

    /**
     * Called both from the handler and directly at the start of addGuide, where it resets progress
     * to 0.
     */
    private void updateGuideProgress(int guideProgress) {
        TwLog.d(getClass(), "updateGuideProgress: " + guideProgress);
        setProgress(guideProgress);
        postProgress();
    }

    private boolean addGuide(Guide guide, Mode mode) {
        updateGuideProgress(0);

        PhotoManagerInterface photoManager = PhotoManager.getInstance();
        ImageFormat cardFormat = photoManager.getCoverFormat();
        // Refreshes the cover in the background with a null callback; the install does not wait
        // for it.
        photoManager.fetchCoverAsyncIfModified(mContext.getApplicationContext(), guide.getLocationId(), cardFormat, null);

        GuideDownloadRequest request = new GuideDownloadRequest(mContext.getApplicationContext(), guide ,mode,
                UserAccountManager.getInstance().getSignedInUser());

        final TimedLogger timer = new TimedLogger("DOWNLOAD_TIMES").message("Requesting guide...");
        // This call sits outside the try below, so an exception here leaves addGuide without being
        // stored in mFailure.
        GuideDownloadResponse response = mNetworkManager.execute(request);
        timer.progress("Received guide DB response");
        boolean success = false;
        try {
            // A null or failed response skips every step, so the task reports false with no stored
            // failure.
            if (response != null && !response.requestFailed()) {
                DatabaseHelper databaseHelper = DBHelperFactory.getHelper(guide.getGuideId(), DatabaseType.GUIDES);
                Context dbContext = databaseHelper.getDatabaseContext();
                String dbName = databaseHelper.getDatabaseName();
                File dbFile = dbContext.getDatabasePath(dbName);
                // The download lands in a sibling .tmp file first, so the existing DB stays in
                // place until the whole stream is written.
                File tmpDbFile = dbContext.getDatabasePath(dbName + ".tmp");

                timer.message("Writing guide DB response to temp file...");
                // Message type 3 routes write progress through mProgressHandler unchanged, and the
                // task's kill switch is passed along.
                StorageHelper.writeInputStreamToFile(response.getStream(), tmpDbFile, response.getContentLength(),
                        getProgressHandler(), 3, guide, taskKillSwitch);
                timer.progress("Wrote guide DB response to file").message("Deleting old guide DB...");
                // Remove existing db.
                if (!databaseHelper.deleteDatabase()) { // If the old DB can't be deleted, try to remove the tmp file.
                    if (!tmpDbFile.delete()) {
                        throw new IllegalStateException("Could not delete old guide DB for guide " + guide.getGuideId());
                    }
                }
                timer.progress("Deleted old guide DB").message("Renaming guide DB temp file to valid file...");
                // Move new db.
                if (!tmpDbFile.renameTo(dbFile)) {
                    tmpDbFile.delete(); // If we can't rename, remove the leftover tmp file.
                    throw new IllegalStateException("Could not rename temp guide DB file to real one for guide: " + guide.getGuideId());
                }
                timer.progress("Renamed guide DB temp file to valid file");
                // The cached helper was opened for the replaced file, so it is dropped. A fresh
                // helper is then opened once against the new file, closed and dropped as well,
                // leaving no cached connection for later getHelper calls.
                DBHelperFactory.removeHelper(databaseHelper);
                databaseHelper = DBHelperFactory.getHelper(guide.getGuideId(), DatabaseType.GUIDES); //recreate and close helper
                databaseHelper.close();
                DBHelperFactory.removeHelper(databaseHelper);
                //update current guide list db
                long userId = UserAccountManager.getInstance().getSignedInUserId();
                // Records the guide as downloaded for the signed-in user in the current guide
                // list.
                GuideManager.getInstance().updateGuideDownloaded(guide.getGuideId(), userId, guide.getLanguage(), guide.getName(), guide.getProductType());

                // Only a fresh download, not update or upgrade, writes the preview restriction
                // defaults into the new DB, creates a starter place list when the user has none,
                // and prefetches gallery images.
                if (mode == Mode.download) {
                    GuideMetaDataDao metaDataDao = DBHelperFactory.getHelper(guide.getGuideId(), DatabaseType.GUIDES).getGuideMetaDataDao();

                    metaDataDao.update(guide.getGuideId(), guide.getLanguage(),
                            "pgr_restriction_mode",
                            PreviewRestrictionMode.BY_POSITION_IN_POI_LIST.name().toLowerCase(Locale.US));

                    metaDataDao.update(guide.getGuideId(), guide.getLanguage(),
                            "pgr_restricted_poi_list_display_mode",
                            RestrictedPoiDisplayMode.VISIBLE.name().toLowerCase(Locale.US));

                    metaDataDao.update(guide.getGuideId(), guide.getLanguage(),
                            "pgr_is_guide_restricted_remote", "1"); // = true

                    if (!TripPlannerDataHelper.hasAnyPlaceLists(guide.getGuideId(), userId)) {
                        TripPlannerDataHelper.createMyDestinationList(guide.getGuideId(), userId, guide.getName(), guide.getLanguage(), mContext, false);
                    }

                    timer.message("Prefetching guide gallery images");
                    new GalleryImagePrefetcher(mContext).fetch(guide);
                    timer.progress("Prefetching guide gallery images completed!");
                }

                // Load restrictions for installed Guide and possibly start purchase reminder.
                if (mCurrentMode == Mode.download || mCurrentMode == Mode.update || mCurrentMode == Mode.upgrade) {

                    // The mode check above reads the field mCurrentMode, which holds the same
                    // value performTaskWork passes in as mode.
                    PreviewRestrictionManager.getInstance().loadGuideRestrictions(mCurrentGuide);

                    // Purchase reminders are scheduled only while the signed-in user has not
                    // purchased this guide.
                    if (!GuideManager.getInstance().getCurrentGuideList().isPurchased(guide.getGuideId(), userId)) {
                        TwNotificationManager.schedulePreviewPurchaseReminders(mContext, guide);
                    }
                }

                // Photo cleanup has its own try, so a failure here is only logged and the
                // installed guide still counts as a success.
                try {
                    timer.message("Checking for obsolete local user POI photos...");
                    // Keys each stored user POI photo file by the media id that PhotoManager
                    // derives from it.
                    Map<Long, File> obsoleteUserPoiPhotos = CollectionUtils.associateBy(PhotoManager.getAllUserPoiPhotos(false),
                            new KeySelector<File, Long>() {
                                @Override
                                public Long apply(File item) {
                                    return PhotoManager.getUserPoiPhotoMediaId(item);
                                }
                            });
                    // Remove dummy media id from list and don't delete those files
                    obsoleteUserPoiPhotos.remove(0L);

                    if (!obsoleteUserPoiPhotos.isEmpty()) {

                        // Posted to the main thread, where the cache clear starts on the shared
                        // thread pool and runs alongside the deletions below.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                new ClearImageCacheTask(mContext, true, true)
                                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        });

                        // Looks up which candidate media ids have rows in the new guide DB; only
                        // files for ids returned here are deleted, and all others stay.
                        List<LocationMedia> locationMedia = DBHelperFactory.getHelper(guide.getGuideId(), DatabaseType.GUIDES)
                                .getLocationMediaDao().getMedia(obsoleteUserPoiPhotos.keySet());

                        for (LocationMedia media : locationMedia) {
                            final File photoFile = obsoleteUserPoiPhotos.get(media.getMediaId());
                            if (photoFile != null) {
                                if (photoFile.delete()) {
                                    timer.message("Deleted obsolete local user POI photo: " + photoFile);
                                } else {
                                    TwLog.w(getClass(), "Could not delete obsolete user POI photo: " + photoFile);
                                }
                            }
                        }
                        // The message depends on whether any rows came back, not on how many files
                        // were actually deleted.
                        if (locationMedia.isEmpty()) {
                            timer.progress("No obsolete local user POI photos found.");
                        } else {
                            timer.progress("Finished deleting obsolete local user POI photos!");
                        }
                    } else {
                        timer.progress("No obsolete local user POI photos found.");
                    }
                } catch (Exception e) {
                    CrashLogger.getInstance().logException(e);
                }

                try {
                    // The phrasebook download runs on this thread; its failure is logged but does
                    // not fail the guide install.
                    new DownloadPhrasebookTask(guide, mContext).performTaskWork();
                } catch (Exception e) {
                    CrashLogger.getInstance().logException(e);
                }

                // Posted sticky, so subscribers that register later still receive the latest
                // update for this guide.
                EventBus.getDefault().postSticky(new GuideDao.GuideUpdatedEvent(guide, new Date()));
                timer.total("Finished guide download!");
                success = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            TwLog.e(getClass(), "adding Guide failed", e);
            mFailure = e;
        }
        // Also reached with false when the response was null or failed.
        setSuccess(success);
        return success;
    }

    /** What made the install fail, or null. */
    public Exception getFailure() {
        return mFailure;
    }

    @Override
    public Handler getProgressHandler() {
        return mProgressHandler;
    }

    @Override
    public TaskType getTaskType() {
        return TaskType.GUIDE_DOWNLOAD_INSTALL;
    }

    @Override
    public AbstractGuideTask performTaskWork() {
        // The boolean result is dropped; callers read the outcome through the success flag set by
        // setSuccess and through getFailure.
        addGuide(mCurrentGuide, mCurrentMode);
        return this;
    }
}
