package com.garsavex.activities.placedetail.poi.feedback;

import java.util.Locale;

/**
 * The position of the place; the value is "latitude,longitude".
 */
public class CoordinatesItem extends PoiFeedbackItem {

    public CoordinatesItem(String name, int iconResId, double latitude, double longitude, int contentSourceId) {
        super(PoiFeedbackItemType.COORDINATES, name, iconResId, format(latitude, longitude), contentSourceId);
    }

    public void setCoordinates(double latitude, double longitude) {
        setValue(format(latitude, longitude));
    }

    public double getLatitude() {
        return part(0);
    }

    public double getLongitude() {
        return part(1);
    }

    private double part(int index) {
        String[] parts = getValue().split(",");
        if (parts.length != 2) {
            return 0;
        }
        try {
            return Double.parseDouble(parts[index].trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String format(double latitude, double longitude) {
        return String.format(Locale.US, "%.6f,%.6f", latitude, longitude);
    }
}
