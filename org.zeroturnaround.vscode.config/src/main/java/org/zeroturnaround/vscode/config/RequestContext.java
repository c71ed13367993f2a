/*
 * Holds a key-value store per thread: each thread gets its own HashMap on first use, and clear
 * empties only that thread's map.
 */
package org.zeroturnaround.vscode.config;

import java.util.HashMap;
import java.util.Map;

public class RequestContext {

    private static ThreadLocal<Map<String, Object>> attributes = new ThreadLocal<Map<String, Object>>() {

        @Override
        protected Map<String, Object> initialValue() {
            return new HashMap<>();
        }
    };

    public static <T> void put(String key, T value) {
        attributes.get().put(key, value);
    }

    public static <T> T get(String key) {
        // The cast is unchecked, so a mismatched type fails with ClassCastException at the
        // caller's assignment, not here.
        return (T) attributes.get().get(key);
    }

    public static void clear() {
        attributes.get().clear();
    }
}
