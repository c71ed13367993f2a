/*
 * Holds three maps keyed by project directory, set once by the constructor, and answers each
 * lookup with a plain map get.
 */
package org.zeroturnaround.vscode.gradle;

import java.io.File;
import java.io.Serializable;
import java.util.Map;
import java.util.Set;

public class ProjectInfoProviderImpl implements ProjectInfoProvider, Serializable {

  private static final long serialVersionUID = 5341775714104253898L;

  private final Map<File, Set<String>> projectSourceSetResourcePaths;
  private final Map<File, Set<String>> outputClassesDirs;
  private final Map<File, String> webappDirs;

  /**
   * The maps are kept as passed in, not copied, so later changes by the caller show through here.
   */
  public ProjectInfoProviderImpl(Map<File, Set<String>> projectSourceSetResourcePaths, Map<File, Set<String>> outputClassesDirs, Map<File, String> webappDirs) {
    this.projectSourceSetResourcePaths = projectSourceSetResourcePaths;
    this.outputClassesDirs = outputClassesDirs;
    this.webappDirs = webappDirs;
  }

  @Override
  public Set<String> getMainResourceRootDirectories(File projectLocation) {
    // Returns null for a directory that is not a key in the map.
    return this.projectSourceSetResourcePaths.get(projectLocation);
  }

  @Override
  public Set<String> getOutputClassesDirectories(File projectLocation) {
    return this.outputClassesDirs.get(projectLocation);
  }

  @Override
  public String getWebappDir(File projectLocation) {
    // Returns null for any project missing from the map, which includes projects with no web app
    // directory, since buildAll leaves those out.
    return this.webappDirs.get(projectLocation);
  }
}
