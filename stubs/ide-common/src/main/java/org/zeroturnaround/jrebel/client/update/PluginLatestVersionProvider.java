// Stand-in for the maker's ide-common library: source of the newest published plug-in version.
package org.zeroturnaround.jrebel.client.update;

public interface PluginLatestVersionProvider {
    /** The latest version, or null if it could not be found. */
    String getLatestVersion();
}
