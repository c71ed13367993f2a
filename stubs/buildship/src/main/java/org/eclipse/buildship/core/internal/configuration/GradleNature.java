// Stand-in for the Gradle integration's project nature (org.eclipse.buildship.core): marks a project as Gradle built.
package org.eclipse.buildship.core.internal.configuration;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;

public class GradleNature implements IProjectNature {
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
