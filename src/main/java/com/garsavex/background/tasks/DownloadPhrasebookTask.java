package com.garsavex.background.tasks;

import android.content.Context;
import android.text.TextUtils;

import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseHelper;
import com.garsavex.database.DatabaseType;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.StorageHelper;
import com.garsavex.helpers.StorageManager;
import com.garsavex.helpers.TimedLogger;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.Guide;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.api.BinaryRequest;
import com.garsavex.network.api.BinaryResponse;
import com.garsavex.network.api.GuideInfoRequest;
import com.garsavex.network.api.GuideInfoResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Date;

/**
 * Downloads the phrasebook of a guide from the phrasebook url of the guide info and installs it.
 * The url serves either the phrasebook SQLite DB, or a tar archive holding the DB as
 * "phrasebook.db" and the phrase audio files, which go to the phrasebook files directory. A guide
 * without a phrasebook url has no phrasebook; that counts as success.
 */
public class DownloadPhrasebookTask extends AbstractGuideTask {

  /**
   * Progress code of the phrasebook DB download.
   */
  private static final int MESSAGE_PHRASEBOOK_DB_DOWNLOAD_PROGRESS = 43;

  /**
   * The name of the DB entry in a phrasebook archive.
   */
  private static final String PHRASEBOOK_DB_ARCHIVE_ENTRY = "phrasebook.db";

  public DownloadPhrasebookTask(Guide guide, Context context) {
    super(guide, context);
  }

  @Override
  public TaskType getTaskType() {
    return TaskType.PHRASEBOOK_DOWNLOAD;
  }

  @Override
  public AbstractGuideTask performTaskWork() {
    boolean success = false;
    try {
      final int guideId = mGuide.getGuideId();
      final NetworkManager networkManager = NetworkManager.getInstance();
      final GuideInfoResponse info = networkManager.execute(new GuideInfoRequest(mContext.getApplicationContext(), guideId, mGuide.getLanguage()));
      if (info == null || !info.isApiStatusOK()) {
        throw new IllegalStateException("No guide info for guide " + guideId + ": " + info);
      }
      final String url = info.getPhrasebookUrl();
      if (TextUtils.isEmpty(url)) {
        success = true;
      } else {
        final BinaryResponse response = networkManager.execute(new BinaryRequest(url));
        if (response == null || response.requestFailed()) {
          throw new IllegalStateException("Phrasebook download failed: " + response);
        }
        final DatabaseHelper helper = DBHelperFactory.getHelper(guideId, DatabaseType.PHRASEBOOK);
        final File dbFile = helper.getDatabaseContext().getDatabasePath(helper.getDatabaseName());
        final File tmpFile = helper.getDatabaseContext().getDatabasePath(helper.getDatabaseName() + ".tmp");
        StorageHelper.writeInputStreamToFile(response.getStream(), tmpFile, response.getContentLength(),
            getProgressHandler(), MESSAGE_PHRASEBOOK_DB_DOWNLOAD_PROGRESS, mGuide, taskKillSwitch);
        File newDbFile = tmpFile;
        if (!isSqliteFile(tmpFile)) {
          // An archive of the phrasebook DB and its audio files: the audio files go to the
          // phrasebook files directory, the DB entry is installed below.
          final File filesRoot = StorageManager.getInstance().getPhrasebookFilesDir();
          final InputStream archive = new FileInputStream(tmpFile);
          try {
            StorageHelper.tarExtract(archive, filesRoot, tmpFile.length(), null, 0, mGuide,
                new DownloadPhrasebookTaskFileRenamer(this, new Date(), new TimedLogger(getClass()), networkManager, filesRoot));
          } finally {
            archive.close();
            tmpFile.delete();
          }
          newDbFile = new File(filesRoot, PHRASEBOOK_DB_ARCHIVE_ENTRY);
          if (!newDbFile.exists()) {
            throw new IllegalStateException("The phrasebook archive of guide " + guideId + " holds no " + PHRASEBOOK_DB_ARCHIVE_ENTRY);
          }
        }
        if (!helper.deleteDatabase()) {
          newDbFile.delete();
          throw new IllegalStateException("Could not delete the old phrasebook DB of guide " + guideId);
        }
        final File parent = dbFile.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
          throw new IllegalStateException("Could not create " + parent);
        }
        if (!newDbFile.renameTo(dbFile)) {
          newDbFile.delete();
          throw new IllegalStateException("Could not install the phrasebook DB of guide " + guideId);
        }
        GuideManager.getInstance().updatePhrasebookDownloaded(guideId);
        success = true;
      }
    } catch (Exception e) {
      TwLog.e(getClass(), "Could not install the phrasebook of guide " + getGuideId(), e);
    }
    setSuccess(success);
    return this;
  }

  private static boolean isSqliteFile(File file) throws IOException {
    final byte[] header = new byte[SQLITE_HEADER.length];
    final InputStream in = new FileInputStream(file);
    try {
      int read = 0;
      while (read < header.length) {
        final int n = in.read(header, read, header.length - read);
        if (n < 0) return false;
        read += n;
      }
    } finally {
      in.close();
    }
    return Arrays.equals(header, SQLITE_HEADER);
  }

  private static final byte[] SQLITE_HEADER = "SQLite format 3\u0000".getBytes(Charset.forName("US-ASCII"));
}
