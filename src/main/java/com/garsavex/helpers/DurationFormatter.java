package com.garsavex.helpers;

import android.content.Context;

import com.garsavex.R;

import java.util.concurrent.TimeUnit;

/**
 * Formats durations as "45 min" or "2 h 05 min".
 */
public class DurationFormatter {

    private final String mHoursMinutesTemplate;
    private final String mMinutesTemplate;

    private DurationFormatter(String hoursMinutesTemplate, String minutesTemplate) {
        mHoursMinutesTemplate = hoursMinutesTemplate;
        mMinutesTemplate = minutesTemplate;
    }

    public static DurationFormatter getDefault(Context context) {
        return new DurationFormatter(context.getString(R.string.duration_hours_minutes),
                context.getString(R.string.duration_minutes));
    }

    public String format(long duration, TimeUnit unit) {
        final long totalMinutes = Math.max(0, Math.round(unit.toSeconds(duration) / 60.0));
        final long hours = totalMinutes / 60;
        final long minutes = totalMinutes % 60;
        if (hours > 0) {
            return String.format(mHoursMinutesTemplate, hours, minutes);
        }
        return String.format(mMinutesTemplate, minutes);
    }
}
