package com.garsavex.helpers;

/**
 * A mutable box for one value, e.g. to get a result out of an anonymous class.
 */
public final class Holder<T> {

    private T mValue;

    public Holder() {
    }

    public Holder(T value) {
        mValue = value;
    }

    public T get() {
        return mValue;
    }

    public void set(T value) {
        mValue = value;
    }

    public boolean isSet() {
        return mValue != null;
    }
}
