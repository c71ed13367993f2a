// Stand-in for the maker's ide-common library: system helpers.
package org.zeroturnaround.jrebel.ide.common.utils;

public class SystemUtils {

    /** The name with every character other than ASCII letters, digits, '.', '_' and '-' as '_'. */
    public static String ensurePathAndURLSafeName(String name) {
        return name.replaceAll("[^A-Za-z0-9._-]", "_");
    }
}
