// Stand-in for the maker's ide-common library: helpers of the startup guide.
package org.zeroturnaround.jrebel.ide.common.pluto;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlutoUtils {
    private static final Pattern QUOTE = Pattern.compile("\\{\\{q:(.*?)\\}\\}");

    /** Reads a text resource through the class loader that loaded this library. */
    public static String readResource(String name) {
        try (InputStream in = PlutoUtils.class.getClassLoader().getResourceAsStream(name)) {
            if (in == null) {
                throw new IllegalArgumentException("Resource not found: " + name);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** "Windows", "macOS" or "Linux" for the running system. */
    public static String getOSName() {
        String os = System.getProperty("os.name", "").toLowerCase();
        return os.startsWith("windows") ? "Windows" : os.startsWith("mac") ? "macOS" : "Linux";
    }

    /** Macro values for the local agent: agentJar is jrebel.jar, its folder holds lib/. */
    public static Properties createPropertiesCli(File agentJar) {
        String home = agentJar.getAbsoluteFile().getParent();
        Properties p = new Properties();
        p.setProperty(PlutoMacro.REBEL_HOME.getName(), home);
        p.setProperty(PlutoMacro.REBEL_AGENT.getName(), agentIn(home, getOSName()));
        return p;
    }

    /** Macro values for an agent extracted on a remote server running os. */
    public static Properties createPropertiesRemote(String os) {
        Properties p = new Properties();
        String home = PlutoMacro.REBEL_HOME.getDefault(os, null);
        p.setProperty(PlutoMacro.REBEL_HOME.getName(), home);
        p.setProperty(PlutoMacro.REBEL_AGENT.getName(), agentIn(home, os));
        return p;
    }

    /** Proc section "{{q:TEXT}}": TEXT, in double quotes when it holds a space. */
    public static String processProcSections(String text) {
        Matcher m = QUOTE.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String s = m.group(1);
            m.appendReplacement(sb, Matcher.quoteReplacement(s.contains(" ") ? "\"" + s + "\"" : s));
        }
        return m.appendTail(sb).toString();
    }

    static String agentIn(String home, String os) {
        if ("Windows".equals(os)) {
            return home + "\\lib\\jrebel64.dll";
        }
        return home + "/lib/libjrebel64." + ("macOS".equals(os) ? "dylib" : "so");
    }
}
