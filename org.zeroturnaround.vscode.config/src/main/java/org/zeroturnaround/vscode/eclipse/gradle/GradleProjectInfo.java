/*
 * Immutable-reference holder for a Gradle project's main resource roots, output class directories
 * and webapp directory as plain path strings; any of them may be null.
 */
package org.zeroturnaround.vscode.eclipse.gradle;

import java.util.Set;

public class GradleProjectInfo {

    public final Set<String> mainResourceRootDirectories;
    public final Set<String> outputClassesDirectories;
    /**
     * Null when the project has no webapp directory, in which case no web entry is contributed.
     */
    public final String webappDir;

    public GradleProjectInfo(Set<String> mainResourceRootDirectories, Set<String> outputClassesDirectories, String webappDir) {
        this.mainResourceRootDirectories = mainResourceRootDirectories;
        this.outputClassesDirectories = outputClassesDirectories;
        this.webappDir = webappDir;
    }

}
