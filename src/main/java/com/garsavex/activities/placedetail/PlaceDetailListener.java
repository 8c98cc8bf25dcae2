package com.garsavex.activities.placedetail;

/**
 * Host of the place detail pages of {@link PlaceDetailActivity}: a page reports the colour and the
 * title it loaded for its item, and the host shows them while that item is the current page.
 */
public interface PlaceDetailListener {

    void onColorLoaded(PlaceDetailItem placeItem, int color);

    void onTitleLoaded(PlaceDetailItem placeItem, String title);
}
