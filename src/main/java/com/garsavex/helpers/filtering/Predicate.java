package com.garsavex.helpers.filtering;

/**
 * A yes/no test on a value.
 */
public interface Predicate<T> {
    boolean apply(T input);
}
