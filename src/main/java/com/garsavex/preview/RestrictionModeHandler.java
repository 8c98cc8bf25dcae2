package com.garsavex.preview;

import android.content.Context;
import android.os.Bundle;

/**
 * Tracks the use of a restricted preview guide for one {@link PreviewRestrictionMode}. The
 * methods may change the "pgr_" values of the metadata bundle; they return true when they did, so
 * that the changes are stored.
 */
public interface RestrictionModeHandler {

    boolean initialize(Bundle metaDataBundle, long signedInUserId, Context context);

    void onClearDeletedGuideRestrictions(Context context, Bundle metaDataBundle);

    boolean onResume(Bundle metaDataBundle);

    boolean onPause(Bundle metaDataBundle);

    boolean onGuideOpened(Bundle metaDataBundle);

    boolean onGuideClosed(Bundle metaDataBundle);

    boolean onPoiDetailViewed(Bundle metaDataBundle);
}
