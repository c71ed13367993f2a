// Stand-in for the Gradle integration's project nature (org.eclipse.buildship.core): marks a project as Gradle built;
// configuring it gives the Java project the source folders of Gradle's Eclipse model, as the integration's synchronization does.
package org.eclipse.buildship.core.internal.configuration;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.eclipse.buildship.core.GradleCore;
import org.eclipse.buildship.core.internal.workspace.DefaultModelProvider;
import org.eclipse.buildship.core.internal.workspace.FetchStrategy;
import org.eclipse.buildship.core.internal.workspace.InternalGradleBuild;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.gradle.tooling.GradleConnector;
import org.gradle.tooling.model.eclipse.EclipseProject;

public class GradleNature implements IProjectNature {
    private IProject project;

    /** The source directories of the project's model, each with its own output folder when the model gives one. */
    @Override
    public void configure() throws CoreException {
        // Unlike Buildship's project nature, whose configure does nothing, this one rewrites the
        // raw classpath. It takes the first fetched model, finds the project whose directory
        // matches this project's location, and replaces every source entry with that model's
        // source folders.
        InternalGradleBuild build = (InternalGradleBuild) GradleCore.getWorkspace().getBuild(project).get();
        DefaultModelProvider models = (DefaultModelProvider) build.getModelProvider();
        EclipseProject root = models.fetchModels(EclipseProject.class, FetchStrategy.LOAD_IF_NOT_CACHED,
                GradleConnector.newCancellationTokenSource(), null).iterator().next();
        File dir = project.getLocation().toFile();
        EclipseProject model = flatten(root).filter(p -> p.getProjectDirectory().getAbsoluteFile().equals(dir))
                .findFirst().orElse(null);
        if (model == null) {
            return;
        }
        IJavaProject javaProject = JavaCore.create(project);
        List<IClasspathEntry> entries = new ArrayList<>();
        model.getSourceDirectories().forEach(d -> entries.add(JavaCore.newSourceEntry(project.getFolder(d.getPath()).getFullPath(),
                new IPath[0], new IPath[0], d.getOutput() == null ? null : project.getFolder(d.getOutput()).getFullPath())));
        Arrays.stream(javaProject.getRawClasspath()).filter(e -> e.getEntryKind() != IClasspathEntry.CPE_SOURCE).forEach(entries::add);
        javaProject.setRawClasspath(entries.toArray(new IClasspathEntry[0]), javaProject.getOutputLocation(), null);
    }

    private static Stream<EclipseProject> flatten(EclipseProject project) {
        return Stream.concat(Stream.of(project), project.getChildren().stream().flatMap(GradleNature::flatten));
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
