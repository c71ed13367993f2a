// Stand-in for the Maven integration's project facade (org.eclipse.m2e.core).
package org.eclipse.m2e.core.project;

import org.apache.maven.project.MavenProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

public interface IMavenProjectFacade {
    MavenProject getMavenProject();

    MavenProject getMavenProject(IProgressMonitor monitor) throws CoreException;

    /** Resource folders, relative to the project. */
    IPath[] getResourceLocations();
}
