// Stand-in for the maker's ide-common library: build tools that can generate rebel.xml.
package org.zeroturnaround.jrebel.client.xmlgen;

public enum BuildTool {
    MAVEN("Maven"), GRADLE("Gradle");

    private final String name;

    BuildTool(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
