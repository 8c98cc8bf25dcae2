package com.garsavex.models;

import java.util.Locale;

/**
 * Which offer a product description belongs to.
 */
public enum ProductDescriptionType {
    NONE,
    FREE,
    VALUE;

    /**
     * @return the type named by the server value (case-insensitive); NONE for null or unknown
     */
    public static ProductDescriptionType from(String value) {
        if (value == null) {
            return NONE;
        }
        try {
            return valueOf(value.trim().toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            return NONE;
        }
    }
}
