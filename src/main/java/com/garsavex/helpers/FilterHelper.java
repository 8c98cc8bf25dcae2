package com.garsavex.helpers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * Text filtering of lists (e.g. guides by a search query).
 */
public final class FilterHelper {

    /**
     * An item that can be found by text: the primary string (e.g. the lower-cased name) and an
     * optional secondary one (e.g. keywords), either of which may be null.
     */
    public interface Filterable {
        String getFilterString();

        String getSecondaryFilterString();
    }

    private FilterHelper() {
    }

    /**
     * The items whose filter strings contain the query, ignoring case; items that match by their
     * primary string come first. A blank query keeps every item.
     */
    public static <T extends Filterable> List<T> filterList(Collection<T> items, String query) {
        final List<T> result = new ArrayList<>();
        if (items == null) {
            return result;
        }
        final String needle = query == null ? "" : query.trim().toLowerCase(Locale.getDefault());
        if (needle.isEmpty()) {
            result.addAll(items);
            return result;
        }
        final List<T> secondaryMatches = new ArrayList<>();
        for (T item : items) {
            if (contains(item.getFilterString(), needle)) {
                result.add(item);
            } else if (contains(item.getSecondaryFilterString(), needle)) {
                secondaryMatches.add(item);
            }
        }
        result.addAll(secondaryMatches);
        return result;
    }

    private static boolean contains(String haystack, String needle) {
        return haystack != null && haystack.toLowerCase(Locale.getDefault()).contains(needle);
    }
}
