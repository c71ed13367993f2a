// Stand-in for the maker's ide-common library: an optional value.
package org.zeroturnaround.common;

public final class Maybe<T> {
    private static final Maybe<?> NONE = new Maybe<>(null);
    private final T value;

    private Maybe(T value) {
        this.value = value;
    }

    public static <T> Maybe<T> some(T value) {
        if (value == null) {
            throw new IllegalArgumentException("Maybe.some(null)");
        }
        return new Maybe<>(value);
    }

    @SuppressWarnings("unchecked")
    public static <T> Maybe<T> none() {
        return (Maybe<T>) NONE;
    }

    public boolean isDefined() {
        return value != null;
    }

    public T get() {
        if (value == null) {
            throw new IllegalStateException("Maybe.none() has no value");
        }
        return value;
    }

    public T getOrElse(T other) {
        return value != null ? value : other;
    }
}
