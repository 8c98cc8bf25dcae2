package com.garsavex.helpers;

import android.content.Context;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date parsing and display.
 */
public final class DateHelper {

    private static final String[] ISO_8601_PATTERNS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd"
    };

    private DateHelper() {
    }

    /**
     * Parses an ISO 8601 date or date-time ("2020-05-01T10:15:30Z", "...+02:00", "2020-05-01").
     * A time without a zone counts as UTC. Null for text that matches none of the forms.
     */
    public static Date fromIso8601(String text) {
        if (text == null) {
            return null;
        }
        final String value = text.trim();
        for (String pattern : ISO_8601_PATTERNS) {
            final SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            format.setLenient(false);
            try {
                return format.parse(value);
            } catch (ParseException e) {
                // try the next form
            }
        }
        return null;
    }

    /** The date in the medium form of the device's locale. */
    public static String getFormattedDate(Context context, Date date) {
        return DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(date);
    }
}
