package org.zeroturnaround.vscode.eclipse.gradle.ext;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.osgi.framework.Version;

/**
 * Version-specific Buildship integration. isSupported decides whether an implementation applies to
 * a given Gradle version.
 */
public interface Buildship {

  /**
   * This is the extension Id seen in the extension registry.
   */
  public static final String EXTENSION_ID = "org.zeroturnaround.eclipse.gradle.buildship";

  // How to introspect the gradle project, if given at all.

  interface ProjectWrapper {
    String getProjectPath();
  }

  interface BuildWrapper {

    /**
     * Returns null when no Gradle project in the build sits at the Eclipse project's location.
     */
    ProjectWrapper findGradleProject(IProject project);

    /**
     * Runs the given task with the given arguments in the gradle build. Returns the output of the command as string.
     */
    String runTask(String task, IProgressMonitor monitor, List<String> args) throws Exception;

  }

  boolean isSupported(Version gradleVersion);

  boolean hasGradleNature(IProject project);

  /**
   * May return null when the project has no matching Gradle build.
   */
  BuildWrapper getGradleBuild(IProject project);
}
