package com.garsavex.sscdisplay;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.SparseArray;

import com.garsavex.R;
import com.garsavex.helpers.TwLog;

/**
 * The table of chapter card identities (name, icon and colours of the core chapters), read from the
 * resource arrays {@code ssc_identity_chapter_ids}, {@code ssc_identity_names}, {@code ssc_identity_icons},
 * {@code ssc_identity_front_colors} and {@code ssc_identity_back_colors}, which hold one entry per
 * identity at the same index.
 * <p>
 * A chapter is matched by its own location (or view) id first, then by its icon id, which names
 * the core chapter whose look it borrows. Chapters matching neither get the default identity (no
 * name, no icon, no colours). The identities are the same in every guide.
 */
public final class SscVisualIdentityManager {

    private static final SscVisualIdentity DEFAULT_IDENTITY = new SscVisualIdentity(0, "", 0, 0, 0);

    private static SscVisualIdentityManager sInstance;

    private final SparseArray<SscVisualIdentity> mIdentities = new SparseArray<>();

    private SscVisualIdentityManager() {
    }

    public static synchronized SscVisualIdentityManager getInstance() {
        if (sInstance == null) {
            sInstance = new SscVisualIdentityManager();
        }
        return sInstance;
    }

    public synchronized void initialize(Context context) {
        Resources resources = context.getResources();
        int[] chapterIds = resources.getIntArray(R.array.ssc_identity_chapter_ids);
        String[] names = resources.getStringArray(R.array.ssc_identity_names);
        TypedArray icons = resources.obtainTypedArray(R.array.ssc_identity_icons);
        TypedArray frontColors = resources.obtainTypedArray(R.array.ssc_identity_front_colors);
        TypedArray backColors = resources.obtainTypedArray(R.array.ssc_identity_back_colors);
        try {
            mIdentities.clear();
            for (int i = 0; i < chapterIds.length; i++) {
                mIdentities.put(chapterIds[i], new SscVisualIdentity(chapterIds[i], names[i],
                        icons.getResourceId(i, 0), frontColors.getColor(i, 0), backColors.getColor(i, 0)));
            }
        } finally {
            icons.recycle();
            frontColors.recycle();
            backColors.recycle();
        }
        TwLog.i(getClass(), "Loaded " + mIdentities.size() + " chapter identities.");
    }

    /**
     * @param locationOrViewId The chapter's location id (or the id of the view it is shown in).
     * @param iconId           The chapter's icon id, 0 for none.
     * @param guideId          The guide of the chapter.
     * @return the identity; never null (the default identity when nothing matches).
     */
    public synchronized SscVisualIdentity getIdentity(int locationOrViewId, int iconId, int guideId) {
        SscVisualIdentity identity = mIdentities.get(locationOrViewId);
        if (identity == null && iconId != 0) {
            identity = mIdentities.get(iconId);
        }
        return identity != null ? identity : DEFAULT_IDENTITY;
    }

    public boolean isDefaultIdentity(SscVisualIdentity identity) {
        return identity == null || identity == DEFAULT_IDENTITY;
    }
}
