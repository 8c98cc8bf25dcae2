package com.garsavex.helpers;

/**
 * Picks the key of an item, for grouping and associating in {@link CollectionUtils}.
 */
public interface KeySelector<T, K> {
    K apply(T item);
}
