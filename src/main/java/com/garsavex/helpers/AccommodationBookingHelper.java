package com.garsavex.helpers;

import android.content.Context;
import android.net.Uri;

import com.garsavex.R;
import com.garsavex.analytics.AccommodationEventLabel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Prepares accommodation booking links: adds the tracking label (where the link was opened, the
 * guide and the app's label prefix) and, when known, the stay's check-in and check-out dates.
 */
public final class AccommodationBookingHelper {

    private AccommodationBookingHelper() {
    }

    public static String getFormattedBookingUrl(String url, AccommodationEventLabel eventLabel, int guideId, Context context) {
        return getFormattedBookingUrl(url, eventLabel, guideId, null, null, context);
    }

    public static String getFormattedBookingUrl(String url, AccommodationEventLabel eventLabel, int guideId,
                                                Date checkIn, Date checkOut, Context context) {
        if (StringUtils.isEmptyString(url)) {
            return url;
        }
        final Uri.Builder builder = Uri.parse(url).buildUpon();
        builder.appendQueryParameter("label", context.getString(R.string.accommodation_booking_label_prefix)
                + "_" + eventLabel + "_guide_" + guideId);
        if (checkIn != null && checkOut != null) {
            final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            builder.appendQueryParameter("checkin", format.format(checkIn));
            builder.appendQueryParameter("checkout", format.format(checkOut));
        }
        return builder.build().toString();
    }
}
