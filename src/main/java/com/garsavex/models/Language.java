package com.garsavex.models;

import java.util.Locale;

/**
 * Content and application language. The constant names are the lower-case language keys, so
 * name(), toString() and getKey() all give the same code (for example "en").
 */
public enum Language {
    en,
    de,
    fr,
    it,
    es;

    /**
     * @return the language key, equal to name()
     */
    public String getKey() {
        return name();
    }

    public Locale getLocale() {
        return new Locale(getKey());
    }

    /**
     * Like valueOf, but returns null for a null or unknown key instead of throwing.
     */
    public static Language nullableValueOf(String key) {
        if (key == null) {
            return null;
        }
        for (Language language : values()) {
            if (language.name().equals(key)) {
                return language;
            }
        }
        return null;
    }
}
