/*
 * Reports whether Gradle can be queried: Buildship's core class must be loadable, which is checked
 * once and kept, and the project must count as a Gradle project.
 */
package org.zeroturnaround.vscode.eclipse.gradle;

import org.eclipse.core.resources.IProject;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.vscode.eclipse.nature.ProjectHelper;

public class GradleIntegrationChecker {
    private static final Log log = Log.getInstance(GradleIntegrationChecker.class);

    /**
     * Evaluated once during class initialisation, so installing Buildship later in the same
     * session is not seen.
     */
    private static final boolean IS_SUPPORTED = hasBuildshipPlugin();

    public static boolean isSupported() {
        return IS_SUPPORTED;
    }

    private static boolean hasBuildshipPlugin() {
        if (!hasClass("org.eclipse.buildship.core.GradleCore")) {
            log.debug("Not found org.eclipse.buildship.core.GradleCore");
            return false;
        }
        return true;
    }

    /**
     * Only ClassNotFoundException counts as absent; Class.forName also initialises the class when
     * found.
     */
    private static boolean hasClass(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static boolean canQueryGradleForProject(IProject project) {
        if (isSupported() && ProjectHelper.isGradleProject(project)) {
            return true;
        } else {
            return false;
        }
    }
}
