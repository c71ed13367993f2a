// Stand-in for the maker's JDI layer: holds the IDE's debugger configuration.
package com.talnolio.jdi.util;

import org.zeroturnaround.jrebel.ide.debugger.AbstractDebuggerConfiguration;

public class Configuration {
    private static volatile AbstractDebuggerConfiguration instance;

    public static void setInstance(AbstractDebuggerConfiguration configuration) {
        instance = configuration;
    }

    public static AbstractDebuggerConfiguration getInstance() {
        return instance;
    }
}
