/*
 * Supplies Maven-style artifact and group ids for a Gradle project by passing the project to
 * GradleModuleVersion's name and group lookups.
 */
package org.zeroturnaround.vscode.eclipse.gradle;

import org.eclipse.core.resources.IProject;
import org.zeroturnaround.vscode.eclipse.actions.extension.IGradleProjectInfo;

public class RebelGradleProjectInfo implements IGradleProjectInfo {

    @Override
    public String getArtifactId(IProject project) {
        return GradleModuleVersion.getName(project);
    }

    @Override
    public String getGroupId(IProject project) {
        return GradleModuleVersion.getGroup(project);
    }
}
