// Stand-in for the Maven integration's entry point (org.eclipse.m2e.core).
package org.eclipse.m2e.core;

import org.eclipse.m2e.core.embedder.IMaven;
import org.eclipse.m2e.core.internal.MavenImpl;
import org.eclipse.m2e.core.project.IMavenProjectRegistry;

public class MavenPlugin {
    private static final MavenImpl maven = new MavenImpl();

    public static IMaven getMaven() {
        return maven;
    }

    public static IMavenProjectRegistry getMavenProjectRegistry() {
        // This stub returns the same object as getMaven, whereas m2e keeps these separate.
        return maven;
    }
}
