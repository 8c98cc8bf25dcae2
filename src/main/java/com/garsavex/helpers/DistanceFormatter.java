package com.garsavex.helpers;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Formats distances for display in the user's unit system: metric as "850 m" / "1.2 km",
 * imperial as "500 ft" / "1.5 mi".
 */
public class DistanceFormatter {

    public interface UnitSystemProvider {
        boolean isMetric();
    }

    private final UnitSystemProvider mUnitSystemProvider;

    public DistanceFormatter(UnitSystemProvider unitSystemProvider) {
        mUnitSystemProvider = unitSystemProvider;
    }

    public String format(double distance, DistanceUnit unit) {
        final double meters = unit.toMeters(distance);
        final NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.getDefault());
        if (mUnitSystemProvider == null || mUnitSystemProvider.isMetric()) {
            if (meters < 1000) {
                numberFormat.setMaximumFractionDigits(0);
                return numberFormat.format(Math.round(meters)) + " m";
            }
            numberFormat.setMaximumFractionDigits(meters < 10_000 ? 1 : 0);
            return numberFormat.format(meters / 1000) + " km";
        }
        final double miles = meters / DistanceUnit.MILES.toMeters(1);
        if (miles < 0.1) {
            numberFormat.setMaximumFractionDigits(0);
            return numberFormat.format(Math.round(meters / DistanceUnit.FEET.toMeters(1))) + " ft";
        }
        numberFormat.setMaximumFractionDigits(miles < 10 ? 1 : 0);
        return numberFormat.format(miles) + " mi";
    }
}
