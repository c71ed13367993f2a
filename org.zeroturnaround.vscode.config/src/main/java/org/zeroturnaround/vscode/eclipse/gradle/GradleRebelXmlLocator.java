/*
 * Finds where rebel.xml should go in a Gradle-built project by asking Gradle for the main resource
 * root directories and choosing the alphabetically first one, as a path relative to the project's
 * real folder on disk. If Gradle cannot be queried, returns no data or throws, the result is null
 * rather than an exception.
 */
package org.zeroturnaround.vscode.eclipse.gradle;

import java.util.Optional;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.ls.core.internal.ProjectUtils;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.vscode.eclipse.EclipseIdeProject;
import org.zeroturnaround.vscode.eclipse.actions.extension.IRebelXmlLocator;

public class GradleRebelXmlLocator implements IRebelXmlLocator {

    private static final Log log = Log.getInstance(GradleRebelXmlLocator.class);

    @Override
    public IPath getRebelXmlLocation(EclipseIdeProject project) {
        // Projects Gradle cannot be queried for are turned away here, before the configuration
        // accessor is called.
        if (!GradleIntegrationChecker.canQueryGradleForProject(project.getEclipseProject())) {
            return null;
        }
        try {
            GradleProjectInfo gradleProjectInfo = GradleConfigurationAccessor.getProjectInfo(project.getEclipseProject(), new NullProgressMonitor());
            if (gradleProjectInfo == null || gradleProjectInfo.mainResourceRootDirectories == null) {
                return null;
            }

            log.info("Got source sets info: {}", gradleProjectInfo.mainResourceRootDirectories.stream().collect(Collectors.joining(",")));
            // Sorting keeps the choice stable between calls: with roots "/p/src/main/resources"
            // and "/p/build/res", "/p/build/res" sorts first and is picked.
            Optional<String> maybePath = gradleProjectInfo.mainResourceRootDirectories.stream()
                .sorted()
                .findFirst();
            if (!maybePath.isPresent()) {
                return null;
            }
            // With a real folder of /p and a root of /p/src/main/resources, the result is
            // src/main/resources.
            return Path.fromOSString(maybePath.get()).makeRelativeTo(ProjectUtils.getProjectRealFolder(project.getEclipseProject()));
        } catch (Exception e) {
            log.error("Error reading Gradle info to find rebel.xml location:", e);
            return null;
        }
    }

    /**
     * Nothing is cached, because each lookup queries Gradle again.
     */
    @Override
    public void updateRebelXmlCache(EclipseIdeProject project, boolean force) {
        // no-op
    }
}
