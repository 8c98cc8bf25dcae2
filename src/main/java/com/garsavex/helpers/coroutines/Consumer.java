package com.garsavex.helpers.coroutines;

/**
 * Receives the result of background work on the UI thread (see {@link Asyncer}).
 */
public interface Consumer<T> {
    void consume(T value);
}
