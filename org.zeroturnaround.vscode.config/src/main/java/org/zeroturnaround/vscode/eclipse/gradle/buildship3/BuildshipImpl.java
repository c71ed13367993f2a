/*
 * Adapts the Buildship Gradle integration to the Buildship extension interface for Gradle 3.0 and
 * later. getGradleBuild wraps the workspace's Gradle build for a project. That wrapper finds the
 * matching Gradle project model by walking the model tree breadth-first from the fetched root
 * models, and runs Gradle tasks over the build's own connection, capturing console output as text.
 * Models are fetched through a reflective call on the model provider, and the result may be either
 * a map keyed by File or a plain collection.
 */
package org.zeroturnaround.vscode.eclipse.gradle.buildship3;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.eclipse.buildship.core.GradleCore;
import org.eclipse.buildship.core.internal.configuration.GradleProjectNature;
import org.eclipse.buildship.core.internal.workspace.FetchStrategy;
import org.eclipse.buildship.core.internal.workspace.InternalGradleBuild;
import org.eclipse.buildship.core.internal.workspace.ModelProvider;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.gradle.tooling.CancellationTokenSource;
import org.gradle.tooling.GradleConnector;
import org.gradle.tooling.model.eclipse.EclipseProject;
import org.osgi.framework.Version;
import org.zeroturnaround.vscode.eclipse.gradle.ext.Buildship;

public class BuildshipImpl implements Buildship {

    @Override
    public boolean isSupported(Version gradleVersion) {
        // Uses OSGi version ordering: 3.0.0 and 4.10.2 pass, 2.14.1 does not.
        if (gradleVersion.compareTo(new Version("3.0")) >= 0) {
            return true;
        }
        return false;
    }

    @Override
    public boolean hasGradleNature(IProject project) {
        return GradleProjectNature.isPresentOn(project);
    }

    @Override
    public BuildWrapper getGradleBuild(IProject project) {
        // Returns null when the workspace has no build for the project, or when the build is not
        // an InternalGradleBuild, whose model provider and connection the wrapper needs.
        return GradleCore.getWorkspace().getBuild(project)
                .filter(build -> build instanceof InternalGradleBuild)
                .map(build -> new InternalGradleBuildWrapper((InternalGradleBuild)build))
                .orElse(null);
    }

    private static class InternalGradleBuildWrapper implements BuildWrapper {

        private final InternalGradleBuild build;

        private InternalGradleBuildWrapper(InternalGradleBuild build) {
            this.build = build;
        }

        @Override
        public ProjectWrapper findGradleProject(IProject project) {
            // Made absolute so that the File equality check against each model's project directory
            // compares absolute paths.
            File projectFolder = project.getLocation().toFile().getAbsoluteFile();
            Collection<EclipseProject> projects = fetchEclipseProjectModels(build.getModelProvider());
            // Breadth-first search: each polled model that does not match adds its children to the
            // queue, so nested subprojects are reached. If no directory matches, the result is
            // null.
            Queue<EclipseProject> allChildren = new ArrayDeque<>(projects);
            while (!allChildren.isEmpty()) {
                EclipseProject eclipseProject = allChildren.poll();
                if (eclipseProject.getProjectDirectory().equals(projectFolder)) {
                    return new EclipseProjectWrapper(eclipseProject);
                } else {
                    allChildren.addAll(eclipseProject.getChildren());
                }
            }
            return null;
        }

        @Override
        public String runTask(String taskName, IProgressMonitor monitor, List<String> args) throws Exception {
            // Runs inside the build's managed connection using the caller's monitor. Standard
            // output and standard error write to the same buffer, so the returned text interleaves
            // both.
            return build.withConnection(c -> {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                c.newBuild()
                    .forTasks(taskName)
                    .withArguments(args)
                    .setStandardOutput(out)
                    .setStandardError(out)
                    .run();
                // Bytes are decoded with the platform default charset.
                return new String(out.toByteArray());
            }, monitor);
        }

        private Collection<EclipseProject> fetchEclipseProjectModels(ModelProvider modelProvider) {
            try {
                // getDeclaredMethod only sees methods declared on the provider's concrete class,
                // with exactly this parameter list. Any reflective failure, whether the method is
                // not found or cannot be invoked, is rethrown as a RuntimeException.
                Method fetchModelsMethod = modelProvider.getClass().getDeclaredMethod("fetchModels", Class.class, FetchStrategy.class, CancellationTokenSource.class, IProgressMonitor.class);
                // LOAD_IF_NOT_CACHED reuses models that are already cached. The fresh cancellation
                // token and the null monitor mean nothing here can cancel the fetch.
                Object models = fetchModelsMethod.invoke(modelProvider, EclipseProject.class, FetchStrategy.LOAD_IF_NOT_CACHED, GradleConnector.newCancellationTokenSource(), new NullProgressMonitor());
                // The result comes in two shapes: a Map keyed by File yields its values, and
                // anything else is cast to a collection.
                if (models instanceof Map) {
                    return ((Map<File, EclipseProject>) models).values();
                } else {
                    return ((Collection<EclipseProject>)models);
                }
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }

    }

    /**
     * Exposes only the Gradle project path of a matched model, such as :app for a subproject.
     */
    private static class EclipseProjectWrapper implements ProjectWrapper {

        private final EclipseProject project;

        private EclipseProjectWrapper(EclipseProject project) {
            this.project = project;
        }

        @Override
        public String getProjectPath() {
            return project.getProjectIdentifier().getProjectPath();
        }

    }

}
