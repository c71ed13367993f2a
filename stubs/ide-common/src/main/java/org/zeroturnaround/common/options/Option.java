// Stand-in for the maker's ide-common library: a typed setting kept in a properties table.
package org.zeroturnaround.common.options;

import java.util.Properties;
import java.util.function.Function;

public class Option<T> {
    private final Properties props;
    private final String key;
    private final T defaultValue;
    private final Function<String, T> parse;
    private final Function<T, String> format;

    public Option(Properties props, String key, T defaultValue, Function<String, T> parse, Function<T, String> format) {
        this.props = props;
        this.key = key;
        this.defaultValue = defaultValue;
        this.parse = parse;
        this.format = format;
    }

    /** The stored value; the default when none is stored or it cannot be read. */
    public T getValue() {
        String s = props.getProperty(key);
        if (s == null) {
            return defaultValue;
        }
        try {
            T v = parse.apply(s.trim());
            return v != null ? v : defaultValue;
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    public T getValueOrDefault() {
        return getValue();
    }

    public void setValue(T value) {
        if (value == null) {
            props.remove(key);
        } else {
            props.setProperty(key, format.apply(value));
        }
    }
}
