// Stand-in for the maker's ide-common library: the IDE's settings for the JDI layer.
package org.zeroturnaround.jrebel.ide.debugger;

public abstract class AbstractDebuggerConfiguration {
    public enum Ide { VSCODE }

    protected abstract boolean isIdeDebuggerLoggingEnabled();

    protected abstract Ide getIde();

    public abstract String ideIdentification();

    /** For the JDI layer's Logger, which cannot call the protected method. */
    public final boolean loggingEnabled() {
        return isIdeDebuggerLoggingEnabled();
    }
}
