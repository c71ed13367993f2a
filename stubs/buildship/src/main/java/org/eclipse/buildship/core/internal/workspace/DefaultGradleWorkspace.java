// Stand-in for the Gradle integration's workspace (org.eclipse.buildship.core): a build per root folder.
package org.eclipse.buildship.core.internal.workspace;

import java.io.File;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.buildship.core.GradleBuild;
import org.eclipse.buildship.core.GradleWorkspace;
import org.eclipse.buildship.core.internal.configuration.GradleProjectNature;
import org.eclipse.core.resources.IProject;

public class DefaultGradleWorkspace implements GradleWorkspace {
    private final Map<File, DefaultGradleBuild> builds = new ConcurrentHashMap<>();

    /** The build's root is the nearest folder up from the project that has settings.gradle, else the project folder. */
    @Override
    public Optional<GradleBuild> getBuild(IProject project) {
        if (!GradleProjectNature.isPresentOn(project)) {
            return Optional.empty();
        }
        File dir = project.getLocation().toFile();
        File root = dir;
        for (File f = dir; f != null; f = f.getParentFile()) {
            if (new File(f, "settings.gradle").isFile()) {
                root = f;
                break;
            }
        }
        return Optional.of(builds.computeIfAbsent(root, DefaultGradleBuild::new));
    }
}
