// Stand-in for the maker's ide-common library: the ${{NAME}} macros of the startup-guide data files.
package org.zeroturnaround.jrebel.ide.common.pluto;

public enum PlutoMacro {
    /** The folder holding jrebel.jar. */
    REBEL_HOME,
    /** The native agent library for -agentpath. */
    REBEL_AGENT,
    /** The JDK folder. */
    JAVA_HOME;

    public String getName() {
        return name();
    }

    /** The value for an operating system ("Windows", "macOS", "Linux") and a JVM type such as "Java 17". */
    public String getDefault(String os, String jdkType) {
        String home = "Windows".equals(os) ? "C:\\jrebel" : "/opt/jrebel";
        switch (this) {
            case REBEL_HOME:
                return home;
            case REBEL_AGENT:
                return PlutoUtils.agentIn(home, os);
            default:
                String v = jdkType == null ? "" : jdkType.replaceAll("\\D", "");
                if ("Windows".equals(os)) {
                    return "C:\\Program Files\\Java\\" + ("8".equals(v) ? "jdk1.8.0" : "jdk-" + v);
                } else if ("macOS".equals(os)) {
                    return "/Library/Java/JavaVirtualMachines/" + ("8".equals(v) ? "jdk1.8.0" : "jdk-" + v) + ".jdk/Contents/Home";
                }
                return "/usr/lib/jvm/java-" + v + "-openjdk-amd64";
        }
    }
}
