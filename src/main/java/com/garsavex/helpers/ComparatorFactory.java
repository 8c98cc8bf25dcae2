package com.garsavex.helpers;

import java.util.Comparator;
import java.util.Date;

/**
 * Comparators built from small extractors.
 */
public final class ComparatorFactory {

    /** The date of an item; null dates sort last. */
    public interface DateExtractor<T> {
        Date getDate(T item);
    }

    private ComparatorFactory() {
    }

    /** Orders by the extracted dates, oldest first when ascending, newest first otherwise. */
    public static <T> Comparator<T> newDateComparator(final DateExtractor<? super T> extractor, final boolean ascending) {
        return new Comparator<T>() {
            @Override
            public int compare(T a, T b) {
                final Date dateA = extractor.getDate(a);
                final Date dateB = extractor.getDate(b);
                if (dateA == null || dateB == null) {
                    return dateA == dateB ? 0 : (dateA == null ? 1 : -1);
                }
                return ascending ? dateA.compareTo(dateB) : dateB.compareTo(dateA);
            }
        };
    }
}
