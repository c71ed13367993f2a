/*
 * Reads a project's Maven groupId and artifactId from the MavenProject that m2e holds for it. Both
 * public getters go through getMavenProject and return null when it yields null.
 */
package org.zeroturnaround.vscode.eclipse.maven;

import org.apache.maven.project.MavenProject;
import org.eclipse.core.resources.IProject;
import org.eclipse.m2e.core.MavenPlugin;
import org.eclipse.m2e.core.project.IMavenProjectFacade;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.vscode.eclipse.actions.extension.IMavenProjectInfo;

/**
 * Reads info from Maven integration models.
 */
@SuppressWarnings("restriction")
public class RebelMavenProjectInfo implements IMavenProjectInfo {

    private static final Log log = Log.getInstance(RebelMavenProjectInfo.class);

    @Override
    public String getMavenArtifactId(IProject project) {
        MavenProject mavenProject = getMavenProject(project);
        return mavenProject != null ? mavenProject.getArtifactId() : null;
    }

    @Override
    public String getMavenGroupId(IProject project) {
        MavenProject mavenProject = getMavenProject(project);
        return mavenProject != null ? mavenProject.getGroupId() : null;
    }

    /**
     * Returns null after a debug log in three cases: Maven integration is unsupported, m2e has no
     * facade for the project, or the facade's getMavenProject() returns null. The no-argument call
     * is made a second time to return the value.
     */
    private static MavenProject getMavenProject(IProject project) {
        if (MavenIntegrationChecker.isSupported()) {
            IMavenProjectFacade mavenProjectFacade = MavenPlugin.getMavenProjectRegistry().getProject(project);
            if (mavenProjectFacade != null && mavenProjectFacade.getMavenProject() != null) {
                return mavenProjectFacade.getMavenProject();
            } else {
                log.debug("Maven integration not found for project {}", project.getName());
            }
        } else {
            log.debug("Maven integration not available");
        }
        return null;
    }

}
