/*
 * Applies a project's JRebel settings form to the Eclipse project. It validates the custom
 * rebel.xml directory, moves existing config files when the directory choice changes, stores the
 * settings on the JRebel nature and the IDE module, and can optionally regenerate rebel.xml.
 * saveWithBuild and generateRebelXml are the entry points, and both compare the incoming
 * RebelProjectConfDto against the settings saved so far. Because of that, every comparison has to
 * happen before saveProperties overwrites them. Each result is returned as an ActionResult, a
 * success flag plus a message for the user.
 */
package org.zeroturnaround.vscode.config.utils;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.vscode.config.dto.RebelProjectConfDto;
import org.zeroturnaround.vscode.eclipse.EclipseIdeProject;
import org.zeroturnaround.vscode.eclipse.actions.RebelXmlGenerator;
import org.zeroturnaround.vscode.eclipse.nature.JRebelProject;
import org.zeroturnaround.vscode.eclipse.nature.ProjectHelper;
import org.zeroturnaround.vscode.eclipse.nature.rebelconf.RebelXmlGenerationTask;
import org.zeroturnaround.vscode.eclipse.util.EclipseUtil;

public class RebelProjectPropertiesController {

	/**
	 * Outcome of a save or generate: success decides whether the message is shown as an error or
	 * as a confirmation.
	 */
	public static class ActionResult {
		public final boolean success;
		public final String message;

		public ActionResult(boolean success, String message) {
			this.success = success;
			this.message = message;
		}
	}

	private static final Log log = Log.getInstance(RebelProjectPropertiesController.class);

	private final IProject project;
	private final RebelProjectConfDto projectConf;

	public RebelProjectPropertiesController(IProject project, RebelProjectConfDto projectConf) {
		this.project = project;
		this.projectConf = projectConf;
	}

	/**
	 * Validation runs first and returns its message without touching anything. After that,
	 * moveExistingFiles and isRebelXmlGenerationTypeChanged must run before saveProperties,
	 * because both compare the form with the values that are still saved. Any exception after
	 * validation becomes a failed result with its message, or "Settings failed" if it has none.
	 */
	public ActionResult saveWithBuild(boolean doBuild, IProgressMonitor monitor) {
		String errorMsg = validateCustomDirectory();
		if (StringUtils.isNotEmpty(errorMsg)) {
			return new ActionResult(false, errorMsg);
		}
		try {
			moveExistingFiles();
			boolean rebelXmlGenerationTypeChanged = isRebelXmlGenerationTypeChanged();
			saveProperties();
			if (doBuild) {
				RebelXmlGenerationTask.Result buildResult = buildRebelXml(rebelXmlGenerationTypeChanged, monitor);
				return new ActionResult(buildResult.rebelXmlGenerated, buildResult.message);
			}
		} catch (Exception e) {
			log.warn("Settings apply failed", e);
			return new ActionResult(false, StringUtils.defaultString(e.getMessage(), "Settings failed"));
		}
		return new ActionResult(true, "Successfully saved");
	}

	protected JRebelProject getJRebelProject() {
		try {
			return ProjectHelper.getJRebelProject(getProject());
		} catch (CoreException e) {
			throw new IllegalStateException("Loading jrebel project failed: " + getProject().getName(), e);
		}
	}

	protected IProject getProject() {
		return project;
	}

	/**
	 * Returns null or "" when there is nothing to report; saveWithBuild treats either as valid. An
	 * unchanged custom path is accepted without checking it again.
	 */
	private String validateCustomDirectory() {
		if (!projectConf.hasCustomXmlDirectory) {
			return null;
		}
		if (customDirectoryHasNotChanged()) {
			return null;
		}
		return getCustomDirectoryError();
	}

	/**
	 * Compares the form's path (null counts as "") with the saved custom path. The default
	 * directory's project-relative path is used instead when the saved path is null or the form
	 * has custom directories off.
	 */
	private boolean customDirectoryHasNotChanged() {
		return StringUtils.defaultString(projectConf.customXmlDirectoryPath).equals(getCustomXmlDirectoryPath(projectConf.hasCustomXmlDirectory));
	}

	private String getCustomXmlDirectoryPath(boolean customXmlDirectoryEnabled) {
		String path = getSavedCustomRebelXmlDirectory();
		if (customXmlDirectoryEnabled && path != null) {
			return path;
		} else {
			return getRelativeDefaultXmlDirectory();
		}
	}

	private String getSavedCustomRebelXmlDirectory() {
		return getJRebelProject().customXmlDirectoryPath().get(getProject());
	}

	private String getRelativeDefaultXmlDirectory() {
		return getDefaultXmlDirectory().getProjectRelativePath().toPortableString();
	}

	private IContainer getDefaultXmlDirectory() {
		try {
			RebelXmlGenerator generator  = RebelXmlGenerator.forProject(getProject());
			return generator.findBestSourceFolderForRebelXml();
		} catch (CoreException e) {
			throw new IllegalStateException("Unable to find default directory: " + getProject().getName(), e);
		}
	}

	/**
	 * The checks run in order: the path must resolve, exist, be a folder or the project root, and
	 * must not be one of the project's output folders. Any exception while resolving is reported
	 * as a path that is not relative to the project root.
	 */
	private String getCustomDirectoryError() {
		IResource path;
		try {
			// The member itself, since a folder handle on a file would only report "does not exist".
			path = getProject().findMember(getCustomDirectoryPath().getProjectRelativePath());
		} catch (Exception e) {
			log.info("Invalid custom path: {}", projectConf.customXmlDirectoryPath, e);
			return "Please specify path relative to project root.";
		}
		if (path == null) {
			return "Specified folder does not exist!";
		}
		if (path.getType() != IResource.FOLDER && path.getType() != IResource.PROJECT) {
			return "Specified path does not point to directory!";
		}
		if (getProjectOutputFolders(getProject()).contains(path)) {
			return "Cleaned folders should not be used for JRebel configuration files.";
		}
		return "";
	}

	/**
	 * An empty path means the project root itself; otherwise the path is taken as a folder under
	 * the project.
	 */
	private IContainer getCustomDirectoryPath() {
		String path = StringUtils.defaultString(projectConf.customXmlDirectoryPath);
		if (path.isEmpty()) {
			return getProject();
		}
		return getProject().getFolder(path);
	}

	/**
	 * Collects the Java output location, each resolved classpath entry's own output location, and
	 * the ProjectHelper default out folders. A CoreException is only logged, so the default
	 * folders are still returned.
	 */
	private Set<IContainer> getProjectOutputFolders(IProject project) {
		Set<IContainer> outFolders = new LinkedHashSet<>();

		IJavaProject javaProject = getJavaProject(project);

		if (javaProject != null) {
			try {
				outFolders.add(getOutputContainer(project, javaProject.getOutputLocation()));

				IClasspathEntry[] classpath = javaProject.getResolvedClasspath(true);
				for (IClasspathEntry cp: classpath) {
					outFolders.add(getOutputContainer(project, cp.getOutputLocation()));
				}
			} catch (CoreException e) {
				log.warn(e);
			}
		}
		for (String folder: ProjectHelper.DEFAULT_OUT_FOLDERS) {
			outFolders.add(project.getFolder(folder));
		}
		// Entries with no output location, or whose location has no workspace member, were added
		// as null and are removed here.
		outFolders.remove(null);
		return outFolders;
	}

	private IJavaProject getJavaProject(IProject project) {
		return EclipseUtil.getJavaProject(project);
	}

	private IContainer getOutputContainer(IProject project, IPath outputLocation) {
		if (outputLocation == null) {
			return null;
		}
		return (IContainer) project.getWorkspace().getRoot().findMember(outputLocation);
	}

	/**
	 * Files move only when the enabled flag or the directory differs from what is saved; this
	 * check must run before saveProperties.
	 */
	private void moveExistingFiles() {
		if (hasCustomRebelXmlDirectory() == projectConf.hasCustomXmlDirectory && customDirectoryHasNotChanged()) {
			return;
		} else {
			moveExistingFilesWithoutCheck();
		}
	}

	/**
	 * Each of REBEL_XML and REBEL_REMOTE_XML that currently exists is moved into the directory
	 * chosen in the form. A file that is missing is skipped.
	 */
	private void moveExistingFilesWithoutCheck() {
		JRebelProject project = getJRebelProject();

		IContainer newLocation = getNewXmlDirectoryPath();

		log.info("User changed the conf directory: '{}'", newLocation);
		for (String fileName : Arrays.asList(ProjectHelper.REBEL_XML, ProjectHelper.REBEL_REMOTE_XML)) {
			IFile oldFile = getProjectConfigFile(project.getProject(), fileName);
			if (oldFile != null && oldFile.exists()) {
				IFile newFile = newLocation.getFile(Path.fromPortableString(fileName));
				moveFile(oldFile, newFile);
			}
		}
	}

	private boolean hasCustomRebelXmlDirectory() {
		JRebelProject project = getJRebelProject();
		return project.hasCustomXmlDirectory().get(project.getProject());
	}

	private IContainer getNewXmlDirectoryPath() {
		if (!projectConf.hasCustomXmlDirectory) {
			return getDefaultXmlDirectory();
		} else {
			return getCustomDirectoryPath();
		}
	}

	private IFile getProjectConfigFile(IProject project, String fileName) {
		IFile oldFile = null;
		if (ProjectHelper.REBEL_XML.equals(fileName)) {
			oldFile = ProjectHelper.getRebelXml(project);
		} else if (ProjectHelper.REBEL_REMOTE_XML.equals(fileName)) {
			oldFile = ProjectHelper.getRebelRemoteXml(project);
		}
		return oldFile;
	}

	/**
	 * A failed move is logged but not rethrown, so the save goes on and leaves the file where it
	 * was.
	 */
	private void moveFile(IFile oldFile, IFile newFile) {
		if (oldFile.equals(newFile)) {
			log.debug("Not moving file to itself: {}", oldFile);
			return;
		}

		try {
			// FORCE lets the move go ahead even when the resource is not in sync with the file
			// system.
			oldFile.move(newFile.getFullPath(), IResource.FORCE, new NullProgressMonitor());
		} catch (CoreException e) {
			log.warn("Unable to move conf file: {}", oldFile, e);
		}
	}

	/**
	 * The custom path is written only when custom directories are on; turning them off keeps the
	 * previously saved path.
	 */
	private void saveProperties() {
		JRebelProject p = getJRebelProject();
		p.useRelativePaths().set(p.getProject(), projectConf.useRelativePaths);
		boolean customXmlDirectoryEnabledSelection = projectConf.hasCustomXmlDirectory;
		p.hasCustomXmlDirectory().set(p.getProject(), customXmlDirectoryEnabledSelection);
		if (customXmlDirectoryEnabledSelection) {
			p.customXmlDirectoryPath().set(p.getProject(), StringUtils.defaultString(projectConf.customXmlDirectoryPath));
		}

	    EclipseIdeProject module = getIdeModule();
		boolean newIdeGenerationSelection = projectConf.isIdeRebelXmlGenerationType;
		// Read before the setter below: it is true only when switching from non-IDE to IDE
		// generation, and only then is the no-autoconvert flag set.
		boolean revertedToIdeGeneration = !module.isIdeRebelXmlGenerationType() && newIdeGenerationSelection;
		module.setRebelXmlGenerationType(newIdeGenerationSelection);
		if (revertedToIdeGeneration) {
			setNoAutoConvert();
		}

	}

	private void setNoAutoConvert() {
		getIdeModule().setExternalGenerationNoAutoconvert(true);
	}

	private EclipseIdeProject getIdeModule() {
		return new EclipseIdeProject(getProject());
	}

	private boolean isRebelXmlGenerationTypeChanged() {
		EclipseIdeProject module = getIdeModule();
		boolean newIdeGenerationSelection = projectConf.isIdeRebelXmlGenerationType;
		// XOR is true exactly when the saved and requested types differ, e.g. saved false and
		// requested true gives true.
		return module.isIdeRebelXmlGenerationType() ^ newIdeGenerationSelection;
	}

	private RebelXmlGenerationTask.Result buildRebelXml(boolean rebelXmlGenerationTypeChanged, IProgressMonitor monitor) {
		return RebelXmlGenerationTask.buildRebelXml(getIdeModule(), true, rebelXmlGenerationTypeChanged, monitor);
	}

	/**
	 * The type change is captured before saving, because saveWithBuild(false) overwrites the saved
	 * type. If saving fails, its result is returned unchanged and nothing is generated.
	 */
	public ActionResult generateRebelXml(IProgressMonitor monitor) {
		log.info("clicked on GenerateNow button");
		boolean rebelXmlGenerationTypeChanged = isRebelXmlGenerationTypeChanged();
		ActionResult saveResult = saveWithBuild(false, monitor);
		if (!saveResult.success) {
			return saveResult;
		}
		EclipseIdeProject module = getIdeModule();
		log.info("Generating XML configuration for project {}...", module.getName());

		// After the save this reflects the form's choice. Without a custom directory, old
		// rebel.xml files are deleted, and the form's path is reset to the default directory's
		// relative path because getCustomXmlDirectoryPath(false) always returns it.
		if (!hasCustomRebelXmlDirectory()) {
			removeExistingRebelXml();
			projectConf.customXmlDirectoryPath = getCustomXmlDirectoryPath(false);
		}
		// Runs without the change check, so the surviving config file (the remote one when
		// rebel.xml was just deleted) ends up in the target directory before generation.
		moveExistingFilesWithoutCheck();
		RebelXmlGenerationTask.Result generationResult = RebelXmlGenerationTask.buildRebelXml(module, false, rebelXmlGenerationTypeChanged, monitor);
		return new ActionResult(generationResult.rebelXmlGenerated, generationResult.message);
	}

	/**
	 * Deletes rebel.xml files until ProjectHelper finds none. It stops at the first failed delete;
	 * otherwise it would keep finding the same file and never leave the loop.
	 */
	private void removeExistingRebelXml() {
		for (;;) {
			IFile file = ProjectHelper.getRebelXml(getProject());
			if (file == null) {
				break;
			}
			try {
				log.info("Removing existing rebel.xml: {}", file);
				// Force delete, without keeping local history.
				file.delete(true, false, null);
			} catch (CoreException e) {
				log.warn("Unable to delete: {}", file, e);
				break;
			}
		}
	}
}
