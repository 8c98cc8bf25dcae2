package com.garsavex.activities.placedetail;

import android.support.annotation.Nullable;
import android.view.View;

/**
 * A page of {@link PlaceDetailActivityB}. The host pulls the page's header view, FAB icon and
 * bottom sheet when the page becomes current; the page title is the fragment's own title. A page
 * that changes them later pushes them through its {@link PlaceDetailPageContainer}.
 */
public interface PlaceDetailPage {

    /** The view shown in the collapsing header, or null for the empty header. */
    @Nullable
    View getHeaderView();

    /** The icon of the floating action button, or null to hide the button. */
    @Nullable
    Integer getFabIconResId();

    void onFabClick();

    /** True once the page has loaded what it shows. */
    boolean isDataLoaded();

    /** The bottom sheet the page shows while current, or null. */
    @Nullable
    PlaceDetailBottomSheetSpec getBottomSheet();

    void setPlaceDetailPager(PlaceDetailPageContainer pageContainer);
}
