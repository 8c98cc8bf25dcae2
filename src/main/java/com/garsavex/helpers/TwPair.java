package com.garsavex.helpers;

import java.io.Serializable;

/**
 * An immutable pair of two values, either of which may be null.
 */
public final class TwPair<F, S> implements Serializable {

    private static final long serialVersionUID = 1L;

    public final F first;
    public final S second;

    public TwPair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    public static <F, S> TwPair<F, S> of(F first, S second) {
        return new TwPair<>(first, second);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TwPair)) {
            return false;
        }
        TwPair<?, ?> other = (TwPair<?, ?>) o;
        return (first == null ? other.first == null : first.equals(other.first))
                && (second == null ? other.second == null : second.equals(other.second));
    }

    @Override
    public int hashCode() {
        return 31 * (first == null ? 0 : first.hashCode()) + (second == null ? 0 : second.hashCode());
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
