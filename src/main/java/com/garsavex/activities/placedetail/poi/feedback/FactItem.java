package com.garsavex.activities.placedetail.poi.feedback;

import com.garsavex.models.FactType;

/**
 * A fact of the place (address, phone, opening hours ...) and its corrected value.
 */
public class FactItem extends PoiFeedbackItem {

    public final FactType factType;

    public FactItem(FactType factType, String name, int iconResId, String value, int contentSourceId) {
        super(PoiFeedbackItemType.FACT, name, iconResId, value, contentSourceId);
        this.factType = factType;
    }
}
