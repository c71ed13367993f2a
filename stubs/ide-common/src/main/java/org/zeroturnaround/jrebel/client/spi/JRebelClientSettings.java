// Stand-in for the maker's ide-common library: settings the IDE integration gives the library.
package org.zeroturnaround.jrebel.client.spi;

import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

public abstract class JRebelClientSettings {
    public enum AgentSelection { GRIFFIN, EXTERNAL }

    public enum SyncOnBuildState { ENABLED, DISABLED }

    public abstract Product getProduct();

    public boolean isConsoleLogEnabled() {
        return JRebelConfiguration.getDefault().consoleLog().getValueOrDefault();
    }

    public boolean isNotificationsEnabled() {
        return JRebelConfiguration.getDefault().notifications().getValueOrDefault();
    }
}
