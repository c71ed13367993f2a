/*
 * Mutable description of one rebel.xml classpath entry. The path is fixed at construction, and
 * include and exclude patterns are set through chained calls that return the same instance; unset
 * patterns stay null.
 */
package org.zeroturnaround.vscode.eclipse.actions.extension;

import org.eclipse.core.runtime.IPath;

public class RebelClasspathEntry {
    String includes;
    String excludes;
    IPath path;

    public RebelClasspathEntry(IPath path) {
        this.path = path;
    }

    public String getIncludes() {
        return includes;
    }

    /**
     * Returns this so calls chain, e.g. new RebelClasspathEntry(p).includes(a).excludes(b).
     */
    public RebelClasspathEntry includes(String includes) {
        this.includes = includes;
        return this;
    }

    public String getExcludes() {
        return excludes;
    }

    public RebelClasspathEntry excludes(String excludes) {
        this.excludes = excludes;
        return this;
    }

    public IPath getPath() {
        return path;
    }

}
