package com.garsavex.activities.placedetail;

import android.support.annotation.Nullable;
import android.view.View;

/**
 * The host of {@link PlaceDetailPage}s. Each call is ignored unless the page is the current one.
 */
public interface PlaceDetailPageContainer {

    /** Shows the sheet (null hides the current one). */
    void showBottomSheet(@Nullable PlaceDetailBottomSheetSpec sheet, PlaceDetailPage page);

    void showFab(int iconResId, PlaceDetailPage page);

    void showHeaderView(View view, PlaceDetailPage page);

    /** Opacity of the app bar colour once the header is collapsed. */
    float getCollapsedAppBarOpacity();
}
