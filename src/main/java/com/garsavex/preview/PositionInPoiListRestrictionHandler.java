package com.garsavex.preview;

import android.content.Context;
import android.os.Bundle;

/**
 * {@link PreviewRestrictionMode#BY_POSITION_IN_POI_LIST}: the restriction depends only on the
 * guide's metadata flags and on the POI's position, so use of the guide changes nothing.
 */
class PositionInPoiListRestrictionHandler implements RestrictionModeHandler {

    @Override
    public boolean initialize(Bundle metaDataBundle, long signedInUserId, Context context) {
        return false;
    }

    @Override
    public void onClearDeletedGuideRestrictions(Context context, Bundle metaDataBundle) {
    }

    @Override
    public boolean onResume(Bundle metaDataBundle) {
        return false;
    }

    @Override
    public boolean onPause(Bundle metaDataBundle) {
        return false;
    }

    @Override
    public boolean onGuideOpened(Bundle metaDataBundle) {
        return false;
    }

    @Override
    public boolean onGuideClosed(Bundle metaDataBundle) {
        return false;
    }

    @Override
    public boolean onPoiDetailViewed(Bundle metaDataBundle) {
        return false;
    }
}
