// Stand-in for the Gradle integration's entry point (org.eclipse.buildship.core).
package org.eclipse.buildship.core;

import org.eclipse.buildship.core.internal.workspace.DefaultGradleWorkspace;

public final class GradleCore {
    private static final GradleWorkspace workspace = new DefaultGradleWorkspace();

    private GradleCore() {
    }

    public static GradleWorkspace getWorkspace() {
        return workspace;
    }
}
