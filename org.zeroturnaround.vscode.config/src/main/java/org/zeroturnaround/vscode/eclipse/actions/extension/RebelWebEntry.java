/*
 * Mutable description of one rebel.xml web entry. The path is fixed at construction, while the
 * context path and include and exclude patterns are set through chained calls returning the same
 * instance; anything unset stays null.
 */
package org.zeroturnaround.vscode.eclipse.actions.extension;

import org.eclipse.core.runtime.IPath;

public class RebelWebEntry {
    String contextPath;
    IPath path;
    String includes;
    String excludes;

    public RebelWebEntry(IPath path) {
        this.path = path;
    }

    public IPath getPath() {
        return path;
    }

    public String getContextPath() {
        return contextPath;
    }

    /**
     * Fluent setter; the Gradle contributor, for example, sets "/" here for the webapp directory.
     */
    public RebelWebEntry contextPath(String contextPath) {
        this.contextPath = contextPath;
        return this;
    }

    public String getIncludes() {
        return includes;
    }

    public RebelWebEntry includes(String includes) {
        this.includes = includes;
        return this;
    }

    public String getExcludes() {
        return excludes;
    }

    public RebelWebEntry excludes(String excludes) {
        this.excludes = excludes;
        return this;
    }
}
