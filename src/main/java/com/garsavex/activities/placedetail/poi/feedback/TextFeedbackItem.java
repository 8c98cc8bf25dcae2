package com.garsavex.activities.placedetail.poi.feedback;

/**
 * A free-text field of a POI content feedback: the title of the place or the user's notes.
 */
public class TextFeedbackItem extends PoiFeedbackItem {

    public TextFeedbackItem(PoiFeedbackItemType itemType, String name, int iconResId, String value,
            int contentSourceId) {
        super(itemType, name, iconResId, value, contentSourceId);
    }
}
