// Stand-in for the Java language server's preferences (org.eclipse.jdt.ls.core): only the root paths.
package org.eclipse.jdt.ls.core.internal.preferences;

import java.util.Collection;

import org.eclipse.core.runtime.IPath;

public class Preferences {
    private Collection<IPath> rootPaths;

    public Collection<IPath> getRootPaths() {
        return rootPaths;
    }

    public void setRootPaths(Collection<IPath> rootPaths) {
        this.rootPaths = rootPaths;
    }
}
