// Stand-in for the maker's agent configuration: settings read from system properties.
package com.talnolio.javarebel.conf;

public final class RebelConf {
    private RebelConf() {
    }

    /** "true"/"false" in any case; unset or anything else gives the default. */
    public static boolean getBooleanOrDefault(String key, boolean def) {
        String v = System.getProperty(key);
        if (v == null) {
            return def;
        }
        v = v.trim();
        return "true".equalsIgnoreCase(v) || (!"false".equalsIgnoreCase(v) && def);
    }
}
