package com.garsavex.helpers;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.models.Fact;
import com.garsavex.models.FactType;
import com.garsavex.models.ProductDescriptionItem;
import com.garsavex.models.Publisher;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

/**
 * Display forms of values: distances, fact values on the POI detail, "what's included" lists.
 */
public final class DecorationHelper {

    private static final int MAX_LEVEL = 5;

    private DecorationHelper() {
    }

    /** Distances in the unit system the user chose in the settings. */
    public static DistanceFormatter getDefaultDistanceFormatter() {
        return new DistanceFormatter(new DistanceFormatter.UnitSystemProvider() {
            @Override
            public boolean isMetric() {
                return UserSharedPreferences.get().shouldUseMetricSystem();
            }
        });
    }

    /**
     * The text of a fact for the POI detail: the price level as currency signs (e.g. "€€€"), the
     * classification as stars, a from-price in euros, yes/no for yes/no facts, otherwise the value
     * itself. Null for a fact without value.
     */
    public static String getFactTextValuePoiDetail(Resources resources, Fact fact) {
        if (fact == null || fact.getValue() == null) {
            return null;
        }
        final String value = fact.getValue().trim();
        final FactType type = fact.getTypeEnum();
        if (type == null) {
            return value;
        }
        switch (type) {
            case PRICE_LEVEL:
                return repeat("€", level(value), value);
            case CLASSIFICATION:
                return repeat("★", level(value), value);
            case ACCOMMODATION_FROM_PRICE_EUROCENTS:
            case TOUR_PRICE_SORT_EUROCENTS:
                try {
                    return resources.getString(R.string.common_price_from,
                            PriceDecorationHelper.formatPrice(Long.parseLong(value) / 100.0, "EUR", RoundingMode.FLOOR, true));
                } catch (NumberFormatException e) {
                    return value;
                }
            case MASTERCARD_ACCEPTED:
                if ("1".equals(value) || "true".equalsIgnoreCase(value)) {
                    return resources.getString(R.string.dialog_yes);
                }
                if ("0".equals(value) || "false".equalsIgnoreCase(value)) {
                    return resources.getString(R.string.dialog_no);
                }
                return value;
            default:
                return value;
        }
    }

    private static int level(String value) {
        try {
            return (int) Math.round(Double.parseDouble(value));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String repeat(String symbol, int count, String fallback) {
        if (count < 1 || count > MAX_LEVEL) {
            return fallback;
        }
        final StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            builder.append(symbol);
        }
        return builder.toString();
    }

    /**
     * Fills the container with one row per item: its icon and its text (or the names of its
     * publishers when it has no text). Earlier rows are removed.
     */
    public static void populateWhatsIncluded(List<ProductDescriptionItem> items, ViewGroup container) {
        if (container == null) {
            return;
        }
        container.removeAllViews();
        if (items == null) {
            return;
        }
        final LayoutInflater inflater = LayoutInflater.from(container.getContext());
        for (ProductDescriptionItem item : items) {
            final View row = inflater.inflate(R.layout.whats_included_item, container, false);
            final ImageView icon = (ImageView) row.findViewById(R.id.whats_included_icon);
            final TextView text = (TextView) row.findViewById(R.id.whats_included_text);
            final int iconResId = item.getIcon() != null ? item.getIcon().getDrawableResId() : 0;
            if (iconResId != 0) {
                icon.setImageResource(iconResId);
                icon.setVisibility(View.VISIBLE);
            } else {
                icon.setVisibility(View.GONE);
            }
            String label = item.getText();
            if (StringUtils.isEmptyString(label) && item.getPublishers() != null) {
                final List<String> names = new ArrayList<>();
                for (Publisher publisher : item.getPublishers()) {
                    names.add(String.valueOf(publisher));
                }
                label = StringUtils.join(names, ", ");
            }
            text.setText(label);
            container.addView(row);
        }
    }
}
