// Stand-in for the maker's ide-common library: string helpers for build files.
package org.zeroturnaround.common.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class IdeStringUtils {
    private IdeStringUtils() {
    }

    /** The quoted value of the first line "name = 'value'" (or "...") in a Groovy file, quotes kept; null if absent. */
    public static String extractSingleStringGroovyParameterValue(File file, String name) throws IOException {
        Pattern p = Pattern.compile("^\\s*" + Pattern.quote(name) + "\\s*=\\s*('[^']*'|\"[^\"]*\")", Pattern.MULTILINE);
        Matcher m = p.matcher(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        return m.find() ? m.group(1) : null;
    }

    /** Removes one pair of matching single or double quotes around the text. */
    public static String unquoteString(String s) {
        if (s != null && s.length() >= 2 && (s.startsWith("'") && s.endsWith("'") || s.startsWith("\"") && s.endsWith("\""))) {
            return s.substring(1, s.length() - 1);
        }
        return s;
    }
}
