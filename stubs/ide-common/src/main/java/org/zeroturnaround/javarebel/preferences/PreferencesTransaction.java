// Stand-in for the maker's rebel base preferences store: values to be written together.
package org.zeroturnaround.javarebel.preferences;

import java.util.LinkedHashMap;
import java.util.Map;

public class PreferencesTransaction {
    private final Map<String, String> values = new LinkedHashMap<>();

    public PreferencesTransaction put(String key, String value) {
        values.put(key, value);
        return this;
    }

    public Map<String, String> getValues() {
        return values;
    }
}
