// Stand-in for the maker's ide-common library: the module id a project syncs under to a remote server.
package org.zeroturnaround.jrebel.ide.common.remote;

public class RebelRemoteModuleName {

    /** "groupId.artifactId" when both are known, else the project name. */
    public static String constructModuleName(String projectName, String groupId, String artifactId) {
        if (groupId != null && !groupId.isEmpty() && artifactId != null && !artifactId.isEmpty()) {
            return groupId + "." + artifactId;
        }
        return projectName;
    }

    /** Each run of characters other than letters, digits, '.', '_' and '-' becomes one '_'. */
    public static String sanitizeName(String name) {
        return name.trim().replaceAll("[^A-Za-z0-9._-]+", "_");
    }
}
