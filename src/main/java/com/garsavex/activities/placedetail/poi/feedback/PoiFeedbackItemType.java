package com.garsavex.activities.placedetail.poi.feedback;

/**
 * The kinds of field of a POI content feedback.
 */
public enum PoiFeedbackItemType {
    TITLE,
    PHOTOS,
    COORDINATES,
    FACT,
    ADDITIONAL_NOTES,
    CLOSED_STATUS
}
