/*
 * Holds one editable field of a POI feedback form, including its type, display name, icon and
 * content source. Both the original and the edited value are trimmed, with null stored as an empty
 * string, so an original of " Cafe " edited to "Cafe" counts as unchanged.
 */
package com.garsavex.activities.placedetail.poi.feedback;

import java.io.Serializable;

public class PoiFeedbackItem implements Serializable {

    final int iconResId;
    public final PoiFeedbackItemType itemType;
    public final String originalValue;
    final String name;
    private String value;
    public final int contentSourceId;

    PoiFeedbackItem(PoiFeedbackItemType itemType, String name, int iconResId,
            String value, int contentSourceId) {
        this.iconResId = iconResId;
        this.itemType = itemType;
        this.name = name;
        this.originalValue = value != null ? value.trim() : "";
        this.value = originalValue;
        this.contentSourceId = contentSourceId;
    }

    public boolean isChanged() {
        return !originalValue.equals(value);
    }

    /**
     * This is true only when text was removed: an empty field left empty gives false.
     */
    public boolean isChangedToEmpty() {
        return !originalValue.isEmpty() && value.isEmpty();
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value != null ? value.trim() : "";
    }

    public boolean isEmpty() {
        return value.isEmpty();
    }

    public boolean isOriginallyEmpty() {
        return originalValue.isEmpty();
    }
}
