// Stand-in for the Maven integration's project registry (org.eclipse.m2e.core).
package org.eclipse.m2e.core.project;

import org.eclipse.core.resources.IProject;

public interface IMavenProjectRegistry {
    /** The facade of a project with the Maven nature and a pom.xml, else null. */
    IMavenProjectFacade getProject(IProject project);
}
