package com.garsavex.activities.placedetail.poi.feedback;

/**
 * Whether the place is closed for good; the value is "1" when closed, else "0".
 */
public class ClosedStatusItem extends PoiFeedbackItem {

    public ClosedStatusItem(String name, int iconResId, boolean closed, int contentSourceId) {
        super(PoiFeedbackItemType.CLOSED_STATUS, name, iconResId, closed ? "1" : "0", contentSourceId);
    }

    public boolean isClosed() {
        return "1".equals(getValue());
    }

    public void setClosed(boolean closed) {
        setValue(closed ? "1" : "0");
    }
}
