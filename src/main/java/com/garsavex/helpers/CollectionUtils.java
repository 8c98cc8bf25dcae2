package com.garsavex.helpers;

import com.garsavex.helpers.filtering.Predicate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

/**
 * Small functional helpers over collections and arrays. Every returned collection is a new,
 * mutable one that keeps the order of the input.
 */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    public static <T> List<T> filter(Collection<T> items, Predicate<? super T> predicate) {
        final List<T> result = new ArrayList<>();
        for (T item : items) {
            if (predicate.apply(item)) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Keeps the entries whose key passes the predicate.
     */
    public static <K, V> Map<K, V> filter(Map<K, V> map, Predicate<? super K> predicate) {
        final Map<K, V> result = new LinkedHashMap<>();
        for (Map.Entry<K, V> entry : map.entrySet()) {
            if (predicate.apply(entry.getKey())) {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }

    /**
     * The first item that passes the predicate, or null.
     */
    public static <T> T find(Collection<T> items, Predicate<? super T> predicate) {
        for (T item : items) {
            if (predicate.apply(item)) {
                return item;
            }
        }
        return null;
    }

    /**
     * The last item that passes the predicate, or null.
     */
    public static <T> T findLast(List<T> items, Predicate<? super T> predicate) {
        final ListIterator<T> iterator = items.listIterator(items.size());
        while (iterator.hasPrevious()) {
            final T item = iterator.previous();
            if (predicate.apply(item)) {
                return item;
            }
        }
        return null;
    }

    public static <T, R> List<R> map(Collection<T> items, Mapper<? super T, ? extends R> mapper) {
        final List<R> result = new ArrayList<>(items.size());
        for (T item : items) {
            result.add(mapper.apply(item));
        }
        return result;
    }

    public static <T, R> List<R> map(T[] items, Mapper<? super T, ? extends R> mapper) {
        return map(Arrays.asList(items), mapper);
    }

    public static <T, R> List<R> mapNotNull(Collection<T> items, Mapper<? super T, ? extends R> mapper) {
        final List<R> result = new ArrayList<>(items.size());
        for (T item : items) {
            final R mapped = mapper.apply(item);
            if (mapped != null) {
                result.add(mapped);
            }
        }
        return result;
    }

    public static <T, R> List<R> mapNotNull(T[] items, Mapper<? super T, ? extends R> mapper) {
        return mapNotNull(Arrays.asList(items), mapper);
    }

    /**
     * Maps every item and drops repeated results; the first occurrence keeps its place.
     */
    public static <T, R> Set<R> mapUnique(Collection<T> items, Mapper<? super T, ? extends R> mapper) {
        final Set<R> result = new LinkedHashSet<>();
        for (T item : items) {
            result.add(mapper.apply(item));
        }
        return result;
    }

    public static <T, R> Set<R> mapUnique(T[] items, Mapper<? super T, ? extends R> mapper) {
        return mapUnique(Arrays.asList(items), mapper);
    }

    public static <T, R> Set<R> mapUniqueNotNull(Collection<T> items, Mapper<? super T, ? extends R> mapper) {
        final Set<R> result = new LinkedHashSet<>();
        for (T item : items) {
            final R mapped = mapper.apply(item);
            if (mapped != null) {
                result.add(mapped);
            }
        }
        return result;
    }

    public static <T, R> Set<R> mapUniqueNotNull(T[] items, Mapper<? super T, ? extends R> mapper) {
        return mapUniqueNotNull(Arrays.asList(items), mapper);
    }

    /**
     * Maps every entry of the map, in its iteration order.
     */
    public static <K, V, R> List<R> flatMap(Map<K, V> map, Mapper<Map.Entry<K, V>, ? extends R> mapper) {
        final List<R> result = new ArrayList<>(map.size());
        for (Map.Entry<K, V> entry : map.entrySet()) {
            result.add(mapper.apply(entry));
        }
        return result;
    }

    /**
     * All values of all collections in the map, in order.
     */
    public static <K, V> List<V> flattenValues(Map<K, ? extends Collection<V>> map) {
        final List<V> result = new ArrayList<>();
        for (Collection<V> values : map.values()) {
            if (values != null) {
                result.addAll(values);
            }
        }
        return result;
    }

    public static <T, R> R foldIndexed(Collection<T> items, R initial, IndexedAccumulator<? super T, R> accumulator) {
        R acc = initial;
        int index = 0;
        for (T item : items) {
            acc = accumulator.apply(index++, item, acc);
        }
        return acc;
    }

    /**
     * Maps each item to its key; a later item with the same key replaces an earlier one.
     */
    public static <T, K> Map<K, T> associateBy(Collection<T> items, KeySelector<? super T, ? extends K> keySelector) {
        final Map<K, T> result = new LinkedHashMap<>();
        for (T item : items) {
            result.put(keySelector.apply(item), item);
        }
        return result;
    }

    public static <T, K> Map<K, T> associateBy(T[] items, KeySelector<? super T, ? extends K> keySelector) {
        return associateBy(Arrays.asList(items), keySelector);
    }

    public static <T, K> Map<K, List<T>> groupBy(Collection<T> items, KeySelector<? super T, ? extends K> keySelector) {
        final Map<K, List<T>> result = new LinkedHashMap<>();
        for (T item : items) {
            final K key = keySelector.apply(item);
            List<T> group = result.get(key);
            if (group == null) {
                group = new ArrayList<>();
                result.put(key, group);
            }
            group.add(item);
        }
        return result;
    }

    /**
     * Groups the pair values by the pair keys; each group holds every value once.
     */
    public static <T, K, V> Map<K, Set<V>> groupUnique(Collection<T> items, PairTransform<? super T, K, V> transform) {
        final Map<K, Set<V>> result = new LinkedHashMap<>();
        for (T item : items) {
            final TwPair<K, V> pair = transform.apply(item);
            Set<V> group = result.get(pair.first);
            if (group == null) {
                group = new LinkedHashSet<>();
                result.put(pair.first, group);
            }
            group.add(pair.second);
        }
        return result;
    }

    /**
     * Puts one item of the second list between each two neighbouring items of the first:
     * [a, b, c] and [x, y] give [a, x, b, y, c]. Items left over in either list are appended.
     */
    public static <T> List<T> interleave(List<? extends T> first, List<? extends T> second) {
        final List<T> result = new ArrayList<>(first.size() + second.size());
        final int max = Math.max(first.size(), second.size());
        for (int i = 0; i < max; i++) {
            if (i < first.size()) {
                result.add(first.get(i));
            }
            if (i < second.size()) {
                result.add(second.get(i));
            }
        }
        return result;
    }

    /**
     * Joins arrays into one new list.
     */
    @SafeVarargs
    public static <T> List<T> join(T[]... arrays) {
        final List<T> result = new ArrayList<>();
        for (T[] array : arrays) {
            if (array != null) {
                Collections.addAll(result, array);
            }
        }
        return result;
    }
}
