// Stand-in for the Maven integration's project nature (org.eclipse.m2e.core): marks a project as Maven built.
package org.eclipse.m2e.core.internal;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;

public class MavenNature implements IProjectNature {
    private IProject project;

    @Override
    public void configure() {
    }

    @Override
    public void deconfigure() {
    }

    @Override
    public IProject getProject() {
        return project;
    }

    @Override
    public void setProject(IProject project) {
        this.project = project;
    }
}
