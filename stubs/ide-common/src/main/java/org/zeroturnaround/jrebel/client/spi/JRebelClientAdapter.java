// Stand-in for the maker's ide-common library: the IDE integration's entry point, set by the IDE at start.
package org.zeroturnaround.jrebel.client.spi;

import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;

public abstract class JRebelClientAdapter {
    protected static JRebelClientAdapter instance;

    public static JRebelClientAdapter getInstance() {
        if (instance == null) {
            throw new IllegalStateException("JRebelClientAdapter not initialized");
        }
        return instance;
    }

    public abstract JRebelClientSettings getClientSettings();

    public abstract void asyncSaveConfiguration(JRebelConfiguration configuration);

    public abstract boolean isSetupGuideOpened();

    public Log getLogger(Class<?> c) {
        return Log.getInstance(c);
    }
}
