/*
 * Per-project lookup of resource roots, compiled class directories and web app directory, keyed by
 * project directory.
 */
package org.zeroturnaround.vscode.gradle;

import java.io.File;
import java.util.Set;

public interface ProjectInfoProvider {

  Set<String> getMainResourceRootDirectories(File projectLocation);

  Set<String> getOutputClassesDirectories(File projectLocation);

  String getWebappDir(File projectLocation);
}
