package com.garsavex.image;

import android.content.Context;
import android.os.AsyncTask;

import com.bumptech.glide.Glide;
import com.garsavex.helpers.TwLog;

/**
 * Empties Glide's image caches: the memory cache on the main thread before the task runs, the
 * disk cache in the background.
 */
public class ClearImageCacheTask extends AsyncTask<Void, Void, Void> {

    private final Context mContext;
    private final boolean mClearMemory;
    private final boolean mClearDisk;

    public ClearImageCacheTask(Context context, boolean clearMemory, boolean clearDisk) {
        mContext = context.getApplicationContext();
        mClearMemory = clearMemory;
        mClearDisk = clearDisk;
    }

    @Override
    protected void onPreExecute() {
        if (mClearMemory) {
            Glide.get(mContext).clearMemory();
        }
    }

    @Override
    protected Void doInBackground(Void... voids) {
        if (mClearDisk) {
            Glide.get(mContext).clearDiskCache();
            TwLog.i(getClass(), "Cleared image disk cache");
        }
        return null;
    }
}
