package com.talnolio.jrebel.ide.common;

import java.util.HashMap;
import java.util.Map;

/** Test storage kept in a map; null removes the key. */
public class MemoryStorage extends IdeStorage {
    public final Map<String, String> values = new HashMap<>();

    @Override
    public String getString(String key) {
        return values.get(key);
    }

    @Override
    public void setString(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }
}
