// Stand-in for the maker's ide-common library: a Log that also writes to the IDE console.
package org.zeroturnaround.jrebel.client.logger;

import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.config.LogLevel;

public class ConsoleLog extends Log {
    private static volatile LogConsole console;

    protected ConsoleLog(String name) {
        super(name);
    }

    public static ConsoleLog getInstance(Class<?> c) {
        return new ConsoleLog(c.getName());
    }

    public static void setConsole(LogConsole c) {
        console = c;
    }

    public static void open() {
        LogConsole c = console;
        if (c != null) {
            c.show();
        }
    }

    /** The console gets INFO and above (lower levels when the log level allows them) while the console log is on. */
    @Override
    protected void log(LogLevel level, String msg, Object[] args) {
        super.log(level, msg, args);
        LogConsole c = console;
        if (c != null && (level.compareTo(LogLevel.INFO) >= 0 || getLogLevel().allows(level))
            && JRebelConfiguration.getDefault().consoleLog().getValueOrDefault()) {
            c.print(level.name(), format(msg, args), stackTrace(args));
        }
    }
}
