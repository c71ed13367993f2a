// Stand-in for the Java language server's project helpers (org.eclipse.jdt.ls.core).
package org.eclipse.jdt.ls.core.internal;

import java.util.Collection;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;

public final class ProjectUtils {
    /** Name of the linked folder that an invisible project has to its real folder. */
    public static final String WORKSPACE_LINK = "_";

    private ProjectUtils() {
    }

    /** The folder's name plus a hash of its whole path, so two folders with one name get two projects. */
    public static String getWorkspaceInvisibleProjectName(IPath workspacePath) {
        return workspacePath.lastSegment() + "_" + Integer.toHexString(workspacePath.toPortableString().hashCode());
    }

    /** The folder the user sees: the target of the linked folder of an invisible project, else the project's location. */
    public static IPath getProjectRealFolder(IProject project) {
        IFolder link = project.getFolder(WORKSPACE_LINK);
        return link.isLinked() ? link.getLocation() : project.getLocation();
    }

    /** A project is visible when it lives under one of the root paths (invisible projects live in the workspace). */
    public static boolean isVisibleProject(IProject project) {
        Collection<IPath> roots = JavaLanguageServerPlugin.getPreferencesManager().getPreferences().getRootPaths();
        return roots != null && ResourceUtils.isContainedIn(project.getLocation(), roots);
    }
}
