package com.garsavex.activities.placedetail;

/**
 * A place detail page whose title the user may rename from the host's edit action.
 */
public interface PlaceDetailTitleEditListener {

    boolean canEditTitle();

    void onTitleEditCompleted(String title);
}
