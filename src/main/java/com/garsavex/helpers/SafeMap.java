package com.garsavex.helpers;

import java.util.HashMap;
import java.util.Map;

/**
 * A HashMap with a lookup that falls back to a default for missing keys.
 */
public class SafeMap<K, V> extends HashMap<K, V> {

    private static final long serialVersionUID = 1L;

    public SafeMap() {
        super();
    }

    public SafeMap(Map<? extends K, ? extends V> map) {
        super(map);
    }

    /** The value for the key, or the default when there is none (or it is null). */
    public V get(K key, V defaultValue) {
        final V value = super.get(key);
        return value != null ? value : defaultValue;
    }

    /** The value of the map for the key, or the default when there is none (or map is null). */
    public static <K, V> V get(Map<K, ? extends V> map, K key, V defaultValue) {
        if (map == null) {
            return defaultValue;
        }
        final V value = map.get(key);
        return value != null ? value : defaultValue;
    }
}
