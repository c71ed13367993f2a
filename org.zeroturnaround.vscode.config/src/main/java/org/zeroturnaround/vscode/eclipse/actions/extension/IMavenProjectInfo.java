package org.zeroturnaround.vscode.eclipse.actions.extension;

import org.eclipse.core.resources.IProject;

/**
 * Base interface for providing generation of rebel.xml information for a project that uses Maven as a build tool.
 */
public interface IMavenProjectInfo {
    /**
     * Extension point id for this interface; it has to match the id used where contributions are
     * declared.
     */
    String EXTENSION_ID = "org.zeroturnaround.rebel.maven.info";

    /**
     * @param project the maven project
     * @return the application group this project belongs to
     */
    String getMavenGroupId(IProject project);

    /**
     * @param project the maven project
     * @return the application (pom) this project will be generated into
     */
    String getMavenArtifactId(IProject project);
}
