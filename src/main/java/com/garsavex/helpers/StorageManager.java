package com.garsavex.helpers;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Knows where the app keeps its files: internal files and cache, the default external files
 * directory, the public pictures directory and the folders of phrasebooks and tickets.
 */
public final class StorageManager {

    private static final String PHRASEBOOKS_DIR_NAME = "phrasebooks";
    private static final String TICKETS_DIR_NAME = "tickets";

    private static final StorageManager INSTANCE = new StorageManager();

    private Context mContext;

    private StorageManager() {
    }

    public static StorageManager getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    private Context context() {
        if (mContext == null) {
            throw new IllegalStateException("StorageManager used before initialize()");
        }
        return mContext;
    }

    /** The app's private files directory (Context.getFilesDir). */
    public File getInternalFilesDir() {
        return context().getFilesDir();
    }

    /** The app's private cache directory (Context.getCacheDir). */
    public File getInternalCacheDir() {
        return context().getCacheDir();
    }

    /**
     * The app's files directory on the primary external storage; the internal files directory
     * when no external storage is mounted.
     */
    public File getDefaultExternalFilesDir() {
        final File dir = context().getExternalFilesDir(null);
        return dir != null ? dir : getInternalFilesDir();
    }

    /**
     * The cache directory that belongs to a storage location: the internal or external cache of
     * the app for its own files directories, otherwise the location itself. Null for null.
     */
    public File getCacheDir(File storageDir) {
        if (storageDir == null) {
            return null;
        }
        if (storageDir.equals(getInternalFilesDir())) {
            return getInternalCacheDir();
        }
        final File externalFiles = context().getExternalFilesDir(null);
        if (externalFiles != null && storageDir.equals(externalFiles)) {
            final File externalCache = context().getExternalCacheDir();
            return externalCache != null ? externalCache : getInternalCacheDir();
        }
        return storageDir;
    }

    /** The shared pictures directory of the device. */
    public File getPublicPicturesDir() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    }

    /** Where downloaded phrasebook files live; created on demand. */
    public File getPhrasebookFilesDir() {
        return ensureDir(new File(getInternalFilesDir(), PHRASEBOOKS_DIR_NAME));
    }

    /** Where the user's tickets and their code images live; created on demand. */
    public File getTicketsDir() {
        return ensureDir(new File(getInternalFilesDir(), TICKETS_DIR_NAME));
    }

    private static File ensureDir(File dir) {
        if (!dir.exists() && !dir.mkdirs()) {
            TwLog.w(StorageManager.class, "Could not create directory " + dir);
        }
        return dir;
    }
}
