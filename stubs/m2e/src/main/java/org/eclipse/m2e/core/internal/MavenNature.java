// Stand-in for the Maven integration's project nature (org.eclipse.m2e.core): marks a project as Maven built; configuring
// it gives the Java project the source folders of its POM, as the Maven integration's Java configurator does.
package org.eclipse.m2e.core.internal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.maven.model.Build;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.m2e.core.MavenPlugin;

public class MavenNature implements IProjectNature {
    private IProject project;

    /** Source, resource, test source and test resource directories that exist; tests build into the test output directory. */
    @Override
    public void configure() throws CoreException {
        Build build = MavenPlugin.getMavenProjectRegistry().getProject(project).getMavenProject(null).getBuild();
        IJavaProject javaProject = JavaCore.create(project);
        List<IClasspathEntry> entries = new ArrayList<>();
        IPath testOutput = folder(build.getTestOutputDirectory());
        addSource(entries, build.getSourceDirectory(), null);
        build.getResources().forEach(r -> addSource(entries, r.getDirectory(), null));
        addSource(entries, build.getTestSourceDirectory(), testOutput);
        build.getTestResources().forEach(r -> addSource(entries, r.getDirectory(), testOutput));
        Arrays.stream(javaProject.getRawClasspath()).filter(e -> e.getEntryKind() != IClasspathEntry.CPE_SOURCE).forEach(entries::add);
        javaProject.setRawClasspath(entries.toArray(new IClasspathEntry[0]), folder(build.getOutputDirectory()), null);
    }

    private void addSource(List<IClasspathEntry> entries, String dir, IPath output) {
        IPath path = folder(dir);
        boolean exists = project.getLocation().append(path.removeFirstSegments(1)).toFile().isDirectory();
        if (exists && entries.stream().noneMatch(e -> e.getPath().equals(path))) {
            entries.add(JavaCore.newSourceEntry(path, new IPath[0], new IPath[0], output));
        }
    }

    /** A directory of the model (absolute, or relative to the project) as a workspace path. */
    private IPath folder(String dir) {
        IPath location = project.getLocation();
        IPath path = Path.fromOSString(dir);
        return project.getFullPath().append((path.isAbsolute() ? path : location.append(path)).makeRelativeTo(location));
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
