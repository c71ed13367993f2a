// Stand-in for the maker's JDI layer: its log, on when the IDE's debugger configuration enables it.
package com.talnolio.jdi.util.log;

import com.talnolio.jdi.util.Configuration;

import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.debugger.AbstractDebuggerConfiguration;

public class Logger {
    private final String name;

    private Logger(String name) {
        this.name = name;
    }

    public static Logger getLogger(String name) {
        return new Logger(name);
    }

    public boolean isEnabled() {
        AbstractDebuggerConfiguration c = Configuration.getInstance();
        return c != null && c.loggingEnabled();
    }

    public void log(String message) {
        Log.getInstance("jdi." + name).info("{}", message);
    }
}
