// Stand-in for the maker's ide-common library: the IDE console that ConsoleLog forwards to.
package org.zeroturnaround.jrebel.client.logger;

public interface LogConsole {
    /** One log message; stackTrace is null when no Throwable was logged. */
    void print(String level, String message, String stackTrace);

    /** Asks the IDE to show the console. */
    void show();
}
