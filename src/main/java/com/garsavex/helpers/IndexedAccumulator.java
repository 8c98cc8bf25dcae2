package com.garsavex.helpers;

/**
 * One step of {@link CollectionUtils#foldIndexed}: takes the index and item and the value so far,
 * and returns the new value.
 */
public interface IndexedAccumulator<T, R> {
    R apply(int index, T item, R acc);
}
