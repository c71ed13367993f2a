/*
 * Backs the editor commands that list a workspace's Java projects and read or change their JRebel
 * settings. Projects are looked up by name in the workspace root. getJRebelProjectConfiguration
 * turns a project's nature, IDE module and remoting state into a RebelProjectConfDto. Updates and
 * generation run through RebelProjectPropertiesController and return either an error message
 * String or a freshly read DTO. Custom directory paths go to the client without the workspace-link
 * prefix, and convertForBackend adds it back before saving.
 */
package org.zeroturnaround.vscode.config.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.ls.core.internal.ProjectUtils;
import org.eclipse.jdt.ls.core.internal.ResourceUtils;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.notifications.RedeployProjectNotification;
import org.zeroturnaround.vscode.config.dto.ProjectDto;
import org.zeroturnaround.vscode.config.dto.RebelProjectConfDto;
import org.zeroturnaround.vscode.config.remoting.VSCodeRemoting;
import org.zeroturnaround.vscode.eclipse.EclipseIdeProject;
import org.zeroturnaround.vscode.eclipse.actions.RebelXmlGenerator;
import org.zeroturnaround.vscode.eclipse.nature.JRebelProject;
import org.zeroturnaround.vscode.eclipse.nature.ProjectHelper;
import org.zeroturnaround.vscode.eclipse.util.EclipseUtil;

public class RebelProjectUtils {

    private static final Log log = Log.getInstance(RebelProjectUtils.class);

    /**
     * For each workspace folder URI, it picks accessible Java projects whose location lies under
     * that folder or whose name matches the folder's invisible project. Each chosen project
     * becomes a ProjectDto carrying its name, full path, real-folder URI and JRebel configuration.
     */
    public static List<ProjectDto> getAvailableProjects(List<String> workspaceUris) {
        List<ProjectDto> projects = new ArrayList<>();

        IProject[] languageServerProjects = ResourcesPlugin.getWorkspace().getRoot().getProjects();

        for (String workspaceUri : workspaceUris) {
            IPath workspaceFolderPath = ResourceUtils.canonicalFilePathFromURI(workspaceUri);
            String invisibleProjectName = ProjectUtils.getWorkspaceInvisibleProjectName(workspaceFolderPath);
            List<IPath> paths = Collections.singletonList(workspaceFolderPath);
            Set<IProject> included = new HashSet<>();

            for (IProject project : languageServerProjects) {
                if (!included.contains(project) && project.isAccessible() && EclipseUtil.isJavaProject(project)
                        && (ResourceUtils.isContainedIn(project.getLocation(), paths) || Objects.equals(project.getName(), invisibleProjectName))) {

                    ProjectDto dto = new ProjectDto(project.getName(), project.getFullPath().toPortableString(), ProjectUtils.getProjectRealFolder(project).toFile().toURI().toString());
                    // Invisible projects get the folder's base name as display name, e.g.
                    // "/work/demo" gives "demo".
                    if (Objects.equals(project.getName(), invisibleProjectName)) {
                        dto.displayName = FilenameUtils.getBaseName(workspaceFolderPath.toOSString());
                    }

                    dto.rebelConf = getJRebelProjectConfiguration(project);
                    projects.add(dto);
                    included.add(project);
                }
            }
        }

        return projects;
    }

    public static String getProjectDisplayName(IProject project) {
        IPath projectRealFolder = ProjectUtils.getProjectRealFolder(project);
        return projectRealFolder.lastSegment();
    }

    /**
     * Enables or disables JRebel for the given project.
     *
     * @param enable if true enables JRebel, if false disables
     * @return configuration dto of specified project
     */
    public static RebelProjectConfDto updateJRebelEnablement(String projectName, boolean enable, IProgressMonitor monitor) {
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);

        // Read before the change so that only an off-to-on switch shows the redeploy notification.
        boolean wasEnabled = ProjectHelper.isJRebelProject(project);
        JRebelProject.updateJRebelEnablement(project, enable, monitor);
        RebelProjectConfDto rebelConf = getJRebelProjectConfiguration(project);

        if (wasEnabled == false && rebelConf.isJRebelProject) {
            // if in debug mode, see if we need to redeploy project
            RedeployProjectNotification.show(false);
        }
        return rebelConf;
    }

    /**
     * Fields that come from the nature stay at their DTO defaults when there is no JRebelProject
     * or when a CoreException is raised; the exception is logged, not rethrown.
     */
    private static RebelProjectConfDto getJRebelProjectConfiguration(IProject project) {
        RebelProjectConfDto rebelConf = new RebelProjectConfDto();
        rebelConf.isJRebelProject = ProjectHelper.isJRebelProject(project);
        rebelConf.isJRebelRemotingProject = ProjectHelper.isJRebelRemotingProject(project);
        try {
            JRebelProject jrebelProject = ProjectHelper.getJRebelProject(project);
            if (jrebelProject != null) {
                rebelConf.useRelativePaths = jrebelProject.useRelativePaths().get(project);
                rebelConf.hasCustomXmlDirectory = jrebelProject.hasCustomXmlDirectory().get(project);
                rebelConf.customXmlDirectoryPath = removeWorkspaceLinkPrefix(jrebelProject.customXmlDirectoryPath().get(project));
                // Made relative to the project's real folder, e.g. location
                // "/work/demo/src/main/resources" under "/work/demo" gives "src/main/resources".
                rebelConf.defaultXmlDirectory =
                        RebelXmlGenerator.forProject(project)
                                .findBestSourceFolderForRebelXml()
                                .getLocation()
                                .makeRelativeTo(ProjectUtils.getProjectRealFolder(project))
                                .toOSString();
            }
        } catch (CoreException e) {
            log.error("Failed to access JRebel nature of project " + project.getName(), e);
        }

        EclipseIdeProject eclipseIdeProject = new EclipseIdeProject(project);
        rebelConf.isIdeRebelXmlGenerationType = eclipseIdeProject.isIdeRebelXmlGenerationType();
        rebelConf.remotingConf = VSCodeRemoting.getRemotingConf(project);

        return rebelConf;
    }

    public static RebelProjectConfDto getJRebelProjectConfiguration(String projectName) {
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
        return getJRebelProjectConfiguration(project);
    }

    /**
     * Returns a String on failure, or the reloaded DTO carrying the controller's message. Remoting
     * settings are applied only after the save and build succeed, and a remoting error is returned
     * as-is.
     */
    public static Object updateJRebelProjectConfiguration(String projectName, RebelProjectConfDto projectConf, IProgressMonitor monitor) {
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);

        RebelProjectPropertiesController.ActionResult result =
                new RebelProjectPropertiesController(project, convertForBackend(project, projectConf))
                        .saveWithBuild(true, monitor);

        if (!result.success) {
            return result.message;
        }

        String errMsg = VSCodeRemoting.updateRemotingConfForProject(project, projectConf.remotingConf);
        if (errMsg != null) {
            return errMsg;
        }

        RebelProjectConfDto newProjectConf = getJRebelProjectConfiguration(project);
        newProjectConf.message = result.message;
        return newProjectConf;
    }

    public static boolean isJRebelEnabled(String projectName) {
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
        return getJRebelProjectConfiguration(project).isJRebelProject;
    }

    /**
     * E.g. "/work/demo/src/Main.java" with real folder "/work/demo" gives "src/Main.java".
     */
    public static String getProjectRelativePath(String projectName, String fsPath) {
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
        IPath absoluteIPath = Path.fromOSString(fsPath);
        IPath relativeIPath = absoluteIPath.makeRelativeTo(ProjectUtils.getProjectRealFolder(project));
        return relativeIPath.toOSString();
    }

    /**
     * Drops the first two characters, the link prefix plus separator; null and unprefixed paths
     * are returned unchanged.
     */
    private static String removeWorkspaceLinkPrefix(String path) {
        if (path != null && path.startsWith(ProjectUtils.WORKSPACE_LINK + File.separator)) {
            return path.substring(2);
        }
        return path;
    }

    /**
     * Adds "_" plus the separator unless the path already has the prefix, e.g. "src" becomes
     * "_/src". Null passes through.
     */
    private static String addWorkspaceLinkPrefix(String path) {
        if (path != null && !path.startsWith(ProjectUtils.WORKSPACE_LINK + File.separator)) {
            return ProjectUtils.WORKSPACE_LINK + File.separator + path;
        }
        return path;
    }

    /**
     * The prefix is added to the copy only when the project has a linked folder named
     * WORKSPACE_LINK. This matches the stripping done when the configuration is read.
     */
    private static RebelProjectConfDto convertForBackend(IProject project, RebelProjectConfDto projectConf) {
        try {
            RebelProjectConfDto converted = projectConf.clone();
            if (project.getFolder(ProjectUtils.WORKSPACE_LINK).isLinked()) {
                converted.customXmlDirectoryPath = addWorkspaceLinkPrefix(projectConf.customXmlDirectoryPath);
            }
            return converted;
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Same result shape as updateJRebelProjectConfiguration: an error String, or the reloaded DTO
     * with the generation message.
     */
    public static Object generateRebelXml(String projectName, RebelProjectConfDto projectConf, IProgressMonitor monitor) {
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);

        RebelProjectPropertiesController.ActionResult result =
                new RebelProjectPropertiesController(project, convertForBackend(project, projectConf))
                        .generateRebelXml(monitor);
        if (!result.success) {
            return result.message;
        }
        RebelProjectConfDto newProjectConf = getJRebelProjectConfiguration(project);
        newProjectConf.message = result.message;
        return newProjectConf;
    }

    public static String getRebelXmlPath(String projectName) {
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
        return ProjectHelper.getRebelXml(project).getLocation().toOSString();
    }
}
