// Stand-in for the Gradle integration's workspace (org.eclipse.buildship.core).
package org.eclipse.buildship.core;

import java.util.Optional;

import org.eclipse.core.resources.IProject;

public interface GradleWorkspace {
    /** The build a project with the Gradle nature belongs to. */
    Optional<GradleBuild> getBuild(IProject project);
}
