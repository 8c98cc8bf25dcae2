package com.garsavex.helpers;

/**
 * Turns an item into a key/value pair, for {@link CollectionUtils#groupUnique}.
 */
public interface PairTransform<T, K, V> {
    TwPair<K, V> apply(T item);
}
