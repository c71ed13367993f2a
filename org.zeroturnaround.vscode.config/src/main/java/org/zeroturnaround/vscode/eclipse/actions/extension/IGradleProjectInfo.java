package org.zeroturnaround.vscode.eclipse.actions.extension;

import org.eclipse.core.resources.IProject;

/**
 * Base interface for providing generation of rebel.xml information for a project that uses Gradle as a build tool.
 */
public interface IGradleProjectInfo {
    /**
     * Extension point id for this interface; it has to match the id used where contributions are
     * declared.
     */
    String EXTENSION_ID = "org.zeroturnaround.rebel.gradle.info";

    /**
     * @param project the Gradle project
     * @return the application group this project belongs to
     */
    String getGroupId(IProject project);

    /**
     * @param project the Gradle project
     * @return the application (pom) this project will be generated into
     */
    String getArtifactId(IProject project);
}
