/*
 * Picks the folder where a project's rebel.xml belongs, works out which class output directories
 * it should list, and writes the file only when that is allowed. A caller gets an instance from
 * forProject, usually asks findBestSourceFolderForRebelXml for a target container, and passes it
 * in an Input to generate or generateIn. Those methods gather output directories (from the
 * resolved Java classpath, or from a folder search for non-Java projects), let getRebelXml add
 * contributed classpath and web entries, and hand the XML to writeToFile. Two pieces of state link
 * one run to the next: a persistent project property holding the written file's last-modified
 * time, which overwriteFile compares on timestamp-checked runs, and a content token sent to the
 * client after each write and read back before a backup restore.
 */
package org.zeroturnaround.vscode.eclipse.actions;

import com.talnolio.javarebel.conf.RebelConf;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.ls.core.internal.JavaLanguageServerPlugin;
import org.eclipse.jdt.ls.core.internal.ProjectUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.common.util.IdeStringUtils;
import org.zeroturnaround.common.xml.XmlUtil;
import org.zeroturnaround.jrebel.client.constants.JavaConstants;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.xmlgen.CommonRebelXmlUtils;
import org.zeroturnaround.jrebel.client.xmlgen.RebelXml;
import org.zeroturnaround.jrebel.ide.common.utils.RebelConfBackupUtil;
import org.zeroturnaround.vscode.config.JRebelVSCodeConfigPlugin;
import org.zeroturnaround.vscode.eclipse.EclipseIdeProject;
import org.zeroturnaround.vscode.eclipse.actions.extension.IRebelXmlLocator;
import org.zeroturnaround.vscode.eclipse.actions.extension.RebelClasspathEntry;
import org.zeroturnaround.vscode.eclipse.actions.extension.RebelWebEntry;
import org.zeroturnaround.vscode.eclipse.actions.extension.RebelXmlContributionProcessor;
import org.zeroturnaround.vscode.eclipse.nature.MyResourceVisitor;
import org.zeroturnaround.vscode.eclipse.nature.ProjectHelper;
import org.zeroturnaround.vscode.eclipse.nature.RemoteModuleName;
import org.zeroturnaround.vscode.eclipse.util.EclipseUtil;

/**
 * Each instance is bound to one open project; a null Java project sends both the folder search and
 * the generation down their non-Java branches.
 */
public class RebelXmlGenerator {
    
    private static final Log log = Log.getInstance(RebelXmlGenerator.class);
    private static final ConsoleLog consoleLog = ConsoleLog.getInstance(RebelXmlGenerator.class);
    
    /**
     * rebel.ide.autogenerate_rebel_xml=false stops a missing rebel.xml from being
     * created when file timestamps are checked.
     */
    private static final boolean AUTOGENERATE_REBEL_XML = RebelConf.getBooleanOrDefault("rebel.ide.autogenerate_rebel_xml", true);
    
    public static final String MVN_SRC_MAIN_RESOURCES = "src/main/resources";
    private static final String EAR_MVN_SOURCE = "src/main/application/APP-INF/classes";
    private static final String EAR_ECLIPSE_SOURCE = "EarContent/APP-INF/classes";
    private static final String MVN_TEST_CLASSES = "target/test-classes";
    /**
     * Holds the last-modified milliseconds of the rebel.xml this class last wrote, stored as a
     * decimal string; overwriteFile compares it with the file's current time to tell whether
     * someone else changed the file.
     */
    private static final QualifiedName REBEL_XML_TIMESTAMP = new QualifiedName("org.zeroturnaround.eclipse.actions.RebelXmlGenerator", "rebelXmlTimestamp");
    /**
     * Persistent project property holding a portable path; the non-Java lookup appends
     * APP-INF/classes to it and uses the result only if that directory exists on disk.
     */
    public static final QualifiedName DEPLOYMENT_PATH_QUALIFIER = new QualifiedName("org.zeroturnaround.eclipse", "deploymentPath");
    
    private final IJavaProject javaProject; // if this is null, then generate only the non-java part
    private final IProject project;

    
    /**
     * Carries the container that will receive rebel.xml and whether classpath and web paths are
     * written relative to the project's real folder or as absolute strings.
     */
    public static final class Input {
        final IContainer container;
        final boolean useRelativePaths;
        
        public Input(@NotNull IContainer container, boolean useRelativePaths) {
            this.container = container;
            this.useRelativePaths = useRelativePaths;
        }
    }
    
    /** interface to use to check containers to select the right one */
    private static interface ContainerPredicate<T> {
        boolean matches(@NotNull T resource);
    }
    
    private RebelXmlGenerator(
            @NotNull IProject project, @Nullable IJavaProject javaProject) {
        this.project = project;
        this.javaProject = javaProject;
    }
    
    /**
     * Returns null for a null or closed project, so callers must check; the Java project is
     * whatever EclipseUtil.getJavaProject gives and may be null, which selects the non-Java
     * behaviour.
     */
    @Nullable
    public static RebelXmlGenerator forProject(@Nullable IProject project) {
        if (project != null && project.isOpen()) {
        IJavaProject javaProject = EclipseUtil.getJavaProject(project);
        
        return new RebelXmlGenerator(project, javaProject);
        }
        return null;
    }
    
    /**
     * Resolves the path against the project's file system location and checks the disk directly;
     * any exception, such as a project with no local location, makes the answer false.
     */
    private static boolean pathExists(IProject project, IPath path) {
        try {
            IPath projectPath = project.getLocation().append(path);
            if (projectPath == null) {
                return false;
            }
            return projectPath.toFile().exists();
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Never returns null: a Java project with no matching source root falls back to the project
     * itself, and the non-Java search falls back to the project as well.
     */
    @NotNull
    public IContainer findBestSourceFolderForRebelXml() throws CoreException {
        log.debug("findBestSourceFolderForRebelXml, {}", project);
        
        if (javaProject == null) {
            return findNonJavaResourceLocation(project);
        }
        
        
        IContainer foundResource = findInProjectSourceRoots(javaProject);
        
        // fall back to the project itself
        return foundResource != null ? foundResource : javaProject.getProject();
    }
    
    /**
     * Locators are asked in order and the first non-null path wins; that path is treated as
     * project-relative and created on disk, and added to the classpath, if it is missing. Null
     * means no locator answered.
     */
    private static IContainer findResourceLocationViaLocators(IProject project) throws CoreException {
        for (IRebelXmlLocator locator : RebelXmlLocators.locators) {
            log.debug("Found RebelXmlLocator {}", locator);
            
            IPath resource = locator.getRebelXmlLocation(new EclipseIdeProject(project));
            if (resource != null) {
                return resolveFolderAndCreate(project, resource);
            }
        }
        return null;
    }
    
    /**
     * Searches in a fixed order: locators, the stored deployment path, the two known EAR class
     * folders, then a project walk for APP-INF/classes and finally for any classes folder. A
     * CoreException anywhere stops the search, is logged, and yields the project root.
     */
    private IContainer findNonJavaResourceLocation(IProject project) throws CoreException {
        try {
        IContainer locatorLocation = findResourceLocationViaLocators(project);
        if (locatorLocation != null) {
            return locatorLocation;
        }
        
        String portablePath = project.getPersistentProperty(DEPLOYMENT_PATH_QUALIFIER);
        if (portablePath != null) {
            IPath path = Path.fromPortableString(portablePath);
            log.info("session contains deployment path " + path);
            
            // Only the APP-INF/classes folder under the stored deployment path is accepted, never
            // the deployment path itself.
            path = path.append("APP-INF/classes");
            if (pathExists(project, path)) {
                log.info("found DEPLOYMENT_PATH");
                return project.getFolder(path);
            } else {
                log.info("path doesn't exist "+ path);
            }
        }
        
        IPath path = new Path(EAR_MVN_SOURCE);
        if (pathExists(project, path)) {
            log.info("found EAR_MVN_SOURCE");
            return project.getWorkspace().getRoot().getFolder(path);
        }
        
        path = new Path(EAR_ECLIPSE_SOURCE);
        if (pathExists(project, path)) {
            log.info("found EAR_ECLIPSE_SOURCE");
            return project.getWorkspace().getRoot().getFolder(path);
        }
        
        // find all APP-INF/classes
        MyResourceVisitor visitor = new MyResourceVisitor(null, "APP-INF/classes", ProjectHelper.DEFAULT_OUT_FOLDERS);
        // The APP-INF/classes walk runs before the plain classes walk, so an EAR class folder is
        // preferred over any other folder named classes.
        project.accept(visitor);
        if (visitor.getFoundFolder() != null) {
            return visitor.getFoundFolder();
        }
        
        // find all classes
        visitor = new MyResourceVisitor(null, "classes", ProjectHelper.DEFAULT_OUT_FOLDERS);
        project.accept(visitor);
        if (visitor.getFoundFolder() != null) {
            return visitor.getFoundFolder();
        }
        } catch (CoreException e) {
            log.warn(e);
        }
        return project;
    }
    
    /**
     * Detect if rebel.xml already exists (if yes, overwrite it).
     * If not, then prefer the source folder "src/main/resources".
     * If that is missing too, ask the rebel.xml locators, and finally
     * take the alphabetically first source folder.
     */
    @Nullable
    private static IContainer findInProjectSourceRoots(
            @NotNull IJavaProject javaProject) throws CoreException {
        IContainer foundResource = findExistingXmlFolder(javaProject);
        if (foundResource == null) {
             foundResource = findDefaultResourceDirectory(javaProject);
        }
        if (foundResource == null) {
             foundResource = findResourceLocationViaLocators(javaProject.getProject());
        }
        if (foundResource == null) {
            foundResource = getAlphabeticallyFirstSourceFolder(javaProject);
        }
        return foundResource;
    }
    
    private static IContainer findExistingXmlFolder(
            IJavaProject javaProject) throws JavaModelException {
        // detect if rebel xml already exists
        ContainerPredicate<IContainer> filter = it->
            it.findMember(ProjectHelper.REBEL_XML) instanceof IFile;
        return findInResourceLocations(javaProject, filter);
    }
    
    private static IContainer findDefaultResourceDirectory(
            IJavaProject javaProject) throws JavaModelException {
        ContainerPredicate<IContainer> filter = it ->
            new Path(MVN_SRC_MAIN_RESOURCES).equals(it.getProjectRelativePath());
        return findInResourceLocations(javaProject, filter);
    }
    
    @Nullable
    private static IContainer findInResourceLocations(
            IJavaProject javaProject,
            ContainerPredicate<IContainer> filter)
            throws JavaModelException {
        // Returns the first matching root in the order JDT lists package fragment roots, or null
        // when none matches.
        for (IContainer container : getAllSourceDirectories(javaProject)) {
            if (filter.matches(container)) {
                return container;
            }
        }
        return null;
    }
    
    /**
     * Keeps only source roots that exist both in the Java model and as workspace containers;
     * archive and binary roots are skipped, so the list may be empty.
     */
    private static List<IContainer> getAllSourceDirectories(
            IJavaProject javaProject) throws JavaModelException {
        List<IContainer> sources = new ArrayList<>();
        for (IPackageFragmentRoot pkgRoot : javaProject.getPackageFragmentRoots()) {
            if (!pkgRoot.exists() || pkgRoot.getKind() != IPackageFragmentRoot.K_SOURCE) {
                continue;
            }
            
            IResource resource = pkgRoot.getResource();
            if (!resource.exists() || !(resource instanceof IContainer)) {
                continue;
            }
            sources.add((IContainer) resource);
        }
        return sources;
    }

    private static IContainer getAlphabeticallyFirstSourceFolder(
            IJavaProject javaProject) throws JavaModelException {
        List<IContainer> sources = getAllSourceDirectories(javaProject);
        if (!sources.isEmpty()) {
            // String compareTo is case-sensitive, so uppercase sorts first: a root named Src comes
            // before one named gen. Sorting happens on a fresh list, so the classpath itself is
            // untouched.
            Collections.sort(sources, new Comparator<IContainer>() {
                @Override
                public int compare(IContainer o1, IContainer o2) {
                    return o1.getProjectRelativePath().toString().compareTo(o2.getProjectRelativePath().toString());
                }
            });
            return sources.get(0);
        }
        return null;
    }
    
    @NotNull
    static IFolder resolveFolderAndCreate(IProject project, IPath path) throws CoreException {
        IFolder folder = project.getFolder(path);
        if (!folder.exists()) {
            File file = folder.getLocation().toFile().getAbsoluteFile();
            log.debug("Creating resource directory: {}", file);
            
            if (!file.mkdirs() && !file.exists()) {
                log.warn("Necessary folder at {} might not have been created", path);
            }
            
            // Without this refresh the workspace would not know the new directory and the
            // following classpath update would point at a folder the model considers absent.
            folder.refreshLocal(IResource.DEPTH_ZERO, null);
            
            try {
                addToClasspath(project, folder);
            } catch (Exception e) {
                log.error("Could not add {} to classpath", folder, e);
            }
        }
        return folder;
    }
    
    /**
     * Rebuilds the raw classpath so that every entry containing the new folder excludes it, then
     * appends the new folder as its own source entry at the end. JDT rejects a source folder
     * nested inside another unless the outer one excludes it, hence the exclusions come first.
     */
    private static void addToClasspath(IProject project, IFolder folder) throws CoreException {
        IJavaProject javaProject = EclipseUtil.getJavaProject(project);
        if (javaProject == null) {
            return; // nothing to do
        }
        
        List<IClasspathEntry> classpath = new ArrayList<>(Arrays.asList(javaProject.getRawClasspath()));
        List<IClasspathEntry> newClasspath = new ArrayList<>();
        
        IPath newFolderPath = folder.getFullPath();
        for (IClasspathEntry entry : classpath) {
            newClasspath.add(getEntryWithExclusion(entry, newFolderPath));
        }
        newClasspath.add(JavaCore.newSourceEntry(newFolderPath));
        javaProject.setRawClasspath(newClasspath.toArray(new IClasspathEntry[0]), null);
    }

    /**
     * Example: entry path /proj/src and new folder /proj/src/main/resources give the exclusion
     * main/resources/; the trailing slash makes the pattern cover the whole subtree. An entry for
     * /proj itself is a prefix of every project folder, so it also gains an exclusion. Entries
     * that already carry the exclusion, or do not contain the folder, are returned unchanged.
     */
    private static IClasspathEntry getEntryWithExclusion(IClasspathEntry entry, IPath newFolderPath) {
        IPath sourcePath = entry.getPath();
        if (sourcePath.isPrefixOf(newFolderPath)) {
            IPath exclusion = newFolderPath.makeRelativeTo(sourcePath);
            if (!exclusion.hasTrailingSeparator()) {
                exclusion = exclusion.addTrailingSeparator();
            }
            IPath[] exclusionPatterns = entry.getExclusionPatterns();
            if (!ArrayUtils.contains(exclusionPatterns, exclusion)) {
                IPath[] newExclusionPatterns = ArrayUtils.add(exclusionPatterns, exclusion);
                log.warn("Updating existing source entry {} by adding exclusion to support adding new classpath entry "
                             + "{}", sourcePath, exclusion, newFolderPath);
                return JavaCore.newSourceEntry(sourcePath,
                                               entry.getInclusionPatterns(), newExclusionPatterns,
                                               entry.getOutputLocation(),
                                               entry.getExtraAttributes());
            }
        }
        return entry;
    }
    
    /**
     * Never throws: any failure, including unchecked ones, is reported on the user-facing console
     * and the console is opened.
     */
    public void generate(Input genInput, boolean checkFileTimestamp, String reasonInfo) {
        try {
            generateIn(genInput, checkFileTimestamp, reasonInfo);
        } catch (Exception e) {
            consoleLog.error("Generating rebel.xml to {} failed ({}).",
                             genInput.container.getFullPath(), e.getMessage());
            ConsoleLog.open(); //open the console so user sees the error
        }
    }
    
    /**
     * Non-Java projects get at most one directory from a folder search. Java projects may instead
     * have a backed-up rebel.xml restored; otherwise output folders of non-test source entries
     * plus the project's default output are listed, and the result goes through writeToFile, whose
     * timestamp rule still applies.
     */
    public void generateIn(Input genInput, boolean checkFileTimestamp, String reasonInfo) throws CoreException {
        log.trace("generateIn checkFileTimestamp="+checkFileTimestamp);
        IContainer location = genInput.container;
        
        IWorkspaceRoot root = project.getWorkspace().getRoot();
        // LinkedHashSet keeps first-insertion order for the generated XML and drops duplicates,
        // since several source entries often share one output folder.
        Set<String> classpathDirs = new LinkedHashSet<>();
        
        if (javaProject == null) { // non-java projects
            log.info("generateIn() for non-java");
            
            IFolder outputFolder = null;
            MyResourceVisitor visitor = new MyResourceVisitor(null, "APP-INF/classes", ProjectHelper.DEFAULT_OUT_FOLDERS);
            project.accept(visitor);
            
            if (visitor.getFoundFolder() != null) {
                outputFolder = visitor.getFoundFolder();
            }
            
            if (outputFolder == null) {
                visitor = new MyResourceVisitor(null, "classes", ProjectHelper.DEFAULT_OUT_FOLDERS);
                project.accept(visitor);
                
                if (visitor.getFoundFolder() != null) {
                    outputFolder = visitor.getFoundFolder();
                }
            }
            
            if (outputFolder != null) {
                classpathDirs.add(getPortablePath(outputFolder.getLocation(), genInput.useRelativePaths));
            }
            
            String rebelXmlContent = getRebelXml(classpathDirs, genInput);
            writeToFile(location, rebelXmlContent, checkFileTimestamp, reasonInfo);
            return;
        }
        
        // The restore is only attempted on timestamp-checked runs because of the short-circuit;
        // when it succeeds nothing is generated, and refreshing one level lets the workspace see
        // the restored file.
        if (checkFileTimestamp && restoreRebelXml(location)) {
            log.info("Using existing backed up rebel.xml");
            location.refreshLocal(IResource.DEPTH_ONE, null);
        } else {
            // When a contributor handles the default entries, classpathDirs stays empty and only
            // contributed entries from getRebelXml appear.
            if (!RebelXmlContributionProcessor.isDefaultClasspathEntriesHandledByContributor(project)) {
                IPath output;
                // An output location equal to the project path means the project root is the
                // output folder; the workspace root cannot hand out a folder for a one-segment
                // project path, so the project's own location is used.
                if (javaProject.getOutputLocation().equals(project.getFullPath())) {
                    // root directory
                    output = project.getLocation();
                } else {
                    output = root.getFolder(javaProject.getOutputLocation()).getLocation();
                }
                
                // Passing true ignores entries that cannot be resolved instead of failing the
                // whole generation.
                IClasspathEntry[] classpath = javaProject
                        .getResolvedClasspath(true);
                
                // we don't handle kind = CPE_PROJECT | CPE_LIBRARY | CPE_VARIABLE
                for (IClasspathEntry cp : classpath) {
                    if (cp.getEntryKind() == IClasspathEntry.CPE_SOURCE) {
                        if (cp.getOutputLocation() != null) {
                            // A source entry counts as test code when its output is
                            // target/test-classes or it carries the extra attribute gradle_scope
                            // with value test; its output is left out.
                            if (cp.getOutputLocation().equals(project.getFolder(MVN_TEST_CLASSES).getFullPath())
                                    || (cp.getExtraAttributes() != null
                                    && Stream.of(cp.getExtraAttributes()).anyMatch(attr
                                    -> "gradle_scope".equals(attr.getName()) && "test".equals(attr.getValue())))) {
                                // ignore test sources
                            } else {
                                // we only take the output for source paths
                                classpathDirs.add(getPortablePath(root.getFolder(cp.getOutputLocation()).getLocation(),
                                                                  genInput.useRelativePaths));
                            }
                        } else {
                            //Source folder does not have a custom output location.
                            classpathDirs.add(getPortablePath(output, genInput.useRelativePaths));
                        }
                    }
                }
                // Added after the loop so the default output is always present; if a source entry
                // without its own output already added it, the set keeps a single copy. Example:
                // src/main/java with target/classes, src/test/java with target/test-classes,
                // default bin gives [target/classes, bin] as absolute paths.
                classpathDirs.add(getPortablePath(output, genInput.useRelativePaths));
            }
            
            writeToFile(location, getRebelXml(classpathDirs, genInput), checkFileTimestamp, reasonInfo);
        }
    }
    
    /**
     * Needs file system locations for both the project and the target folder, otherwise returns
     * false. A linked rebel.xml is removed first so the restore writes a real file; the token may
     * be null and is passed on as is.
     */
    private boolean restoreRebelXml(@NotNull IContainer targetFolder) {
        File root = toFile(project);
        File targetFile = toFile(targetFolder) == null ? null : new File(toFile(targetFolder), ProjectHelper.REBEL_XML);
        
        if (root == null || targetFile == null) {
            log.warn("Unable to restore rebel.xml, missing root: {} ({}) or target: {} ({})",
                     project, root, targetFolder, targetFile);
            return false;
        }
        
        IFile rebelXml = targetFolder.getFile(new Path(ProjectHelper.REBEL_XML));
        if (rebelXml.isLinked()) {
            try {
                rebelXml.delete(true, false, null);
            } catch (CoreException e) {
                log.error("Failed to delete linked resource");
            }
        }
        
        String invariantToken = loadGenerationInvariantToken();
        
        return RebelConfBackupUtil.restoreFromRebelBase(targetFile, invariantToken);
    }

    /**
     * Asks the client for the token stored for this project folder URI, waiting at most two
     * seconds; returns null when the client is not ready or the call fails or times out.
     */
    private String loadGenerationInvariantToken() {
        try {
            if (!JRebelVSCodeConfigPlugin.getDefault().getClientNotifications().isReady()) {
                log.warn("Cannot query rebel.xml generation invariant token - client not ready");
                return null;
            }
            
            String projectWorkspaceFolderUri = ProjectUtils.getProjectRealFolder(project).toFile().toURI().toString();
            return (String) JavaLanguageServerPlugin.getInstance().getClientConnection().executeClientCommand(Duration.ofSeconds(2), "jrebel-vscode.loadRebelXmlGenerationToken", projectWorkspaceFolderUri);
        } catch (Exception e) {
            log.warn("Failed to query rebel.xml generation invariant token", e);
            return null;
        }
    }
    
    @Nullable
    private File toFile(IResource resource) {
        if (resource == null) {
            return null;
        }
        
        IPath path = resource.getLocation();
        if (path == null) {
            return null;
        }
        
        return path.toFile();
    }
    
    /** Currently not in use. */
    @SuppressWarnings("unused")
    @NotNull
    private List<String> getGrailsTargetPath(@NotNull IProject project) {
        try {
            File buildConfig = new File(project.getLocation().append("grails-app/conf/BuildConfig.groovy").toPortableString());
            if (buildConfig.exists()) {
                String path = IdeStringUtils.unquoteString(IdeStringUtils.extractSingleStringGroovyParameterValue(buildConfig, "grails.project.class.dir"));
                if (!StringUtils.isEmpty(path)) {
                    Collections.singleton(project.getLocation().append(path.trim()).toPortableString());
                }
            }
        } catch (IOException e) {
            log.error(e);
        }
        return new ArrayList<String>();
    }
    
    /**
     * @param location gives the container where rebel.xml should be created
     */
    private void writeToFile(@NotNull IContainer location, String content, boolean checkFileTimestamp, String reasonInfo) throws CoreException {
        // The target is first resolved as a project-relative path under the project; the full-path
        // fallback is used only when that parent folder does not exist.
        IFile rebelFile = project.getFile(location.getProjectRelativePath().append(ProjectHelper.REBEL_XML));
        if (!rebelFile.getParent().exists()) {
            // parent not found relative to the project, use the container's full path instead
            rebelFile = project.getFile(location.getFullPath().append(ProjectHelper.REBEL_XML));
        }
        // A linked rebel.xml is removed through the workspace root so the write below creates an
        // ordinary file rather than going through the link.
        if (rebelFile.isLinked()) {
            rebelFile = project.getWorkspace().getRoot().getFile(rebelFile.getFullPath());
            rebelFile.delete(true, false, null);
        }
        InputStream input = new ByteArrayInputStream(content.getBytes(JavaConstants.UTF_8));
        logFileTimestamp(rebelFile);
        // After a permitted write the token is sent and the file's new last-modified time is
        // stored; recording that time is what lets the next timestamp-checked run treat the file
        // as its own. Identical content skips the write but still records the time and token.
        if (overwriteFile(rebelFile, checkFileTimestamp)) {
            log.trace("writing rebel.xml content to file");
            if (rebelFile.exists()) {
                if (contentsEqual(content, rebelFile)) {
                    log.trace("Skipping updating rebel.xml as content would be the same");
                } else {
                    rebelFile.setContents(input, IResource.FORCE, null);
                }
            } else {
                rebelFile.create(input, true, null);
            }
            saveGenerationInvariantToken(content);
            project.setPersistentProperty(REBEL_XML_TIMESTAMP, Long.toString(getFileTimestamp(rebelFile)));
            log.info("Generated {} in {}. Trigger: {}", ProjectHelper.REBEL_XML, location.getFullPath(), reasonInfo);
        }
    }

    private void saveGenerationInvariantToken(String content) {
        try {
            if (!JRebelVSCodeConfigPlugin.getDefault().getClientNotifications().isReady()) {
                log.warn("Cannot save rebel.xml generation invariant token - client not ready");
                return;
            }
            
            String token = XmlUtil.convertXMLToTextToken(content);
            String projectWorkspaceFolderUri = ProjectUtils.getProjectRealFolder(project).toFile().toURI().toString();
            JavaLanguageServerPlugin.getInstance().getClientConnection().executeClientCommand(Duration.ofSeconds(2), "jrebel-vscode.saveRebelXmlGenerationToken", projectWorkspaceFolderUri, token);
            log.trace("Saved rebel.xml IDE generation invariant token: {}", token);
        } catch (Exception ex) {
            log.warn("Failed to create rebel.xml generation invariant token", ex);
        }
    }

    /**
     * Compares exact strings, so any difference, including line endings, causes a rewrite; the
     * file is read with the platform default charset, and a read failure counts as different.
     */
    private boolean contentsEqual(String content, @NotNull IFile rebelFile) {
        try {
            String oldContents = FileUtils.readFileToString(rebelFile.getLocation().toFile());
            boolean rebelXmlContentsEqual = content.equals(oldContents);
            log.debug("Is same rebel.xml content: {}", rebelXmlContentsEqual);
            return rebelXmlContentsEqual;
        } catch (IOException e) {
            log.warn("Failed to look up old rebel.xml content", e);
            return false;
        }
    }

    /**
     * Decision: no timestamp check means overwrite; an existing file is overwritten only when the
     * stored time equals its last-modified time, so a user edit that moves it from 1000 to 2000
     * keeps the file; a missing file, or a failure reading or parsing the stored time, falls back
     * to the autogenerate setting.
     */
    private boolean overwriteFile(IFile rebelFile, boolean checkFileTimestamp) {
        if (!checkFileTimestamp) {
            return true;
        }
        if (rebelFile.exists()) {
            try {
                long fileTimestamp = getFileTimestamp(rebelFile);
                String generationTimestamp = project.getPersistentProperty(REBEL_XML_TIMESTAMP);
                
                log.trace("file timestamp: " + fileTimestamp);
                log.trace("our timestamp: " + generationTimestamp);
                
                if (generationTimestamp != null && fileTimestamp == Long.parseLong(generationTimestamp)) {
                    return true;
                }
                
                return false;
            } catch (CoreException e) {
                log.error("Failed to read rebel.xml generation timestamp", e);
            } catch (NumberFormatException nfe) {
                log.error("Failed to parse rebel.xml generation timestamp", nfe);
            }
        }
        return AUTOGENERATE_REBEL_XML;
    }
    
    /**
     * Throws IllegalArgumentException when the file has no local location; overwriteFile does not
     * catch it, so it reaches generate. java.io.File.lastModified gives 0 for a missing file.
     */
    private long getFileTimestamp(@NotNull IFile rebelFile) {
        IPath location = rebelFile.getLocation();
        if (location == null) {
            throw new IllegalArgumentException("file location is null");
        }
        return location.toFile().lastModified();
    }
    
    /**
     * Trace-only diagnostics; a failure while reading the file time is ignored so logging cannot
     * break a write.
     */
    private void logFileTimestamp(@NotNull IFile file) {
        log.trace("logFileTimestamp. exists=" + file.exists());
        log.trace("getLocalTimeStamp " + file.getLocalTimeStamp());
        log.trace("getModificationStamp " + file.getModificationStamp());
        log.trace("getLocation " + file.getLocation());
        try {
            File f = file.getLocation().toFile();
            log.trace("f lastModified " + f.lastModified());
        } catch (Exception e) {
        }
    }
    
    /**
     * @return the location as a string, made portable relative to the project if requested; null if loc is null
     */
    @Nullable
    String getPortablePath(@Nullable IPath loc, boolean useRelativePaths) {
        if (loc == null) {
            return null;
        }
        if (!useRelativePaths) {
            return loc.toString();
        }
        
        IPath projectPath = ProjectUtils.getProjectRealFolder(project);
        String projectName = projectPath.lastSegment();
        return CommonRebelXmlUtils.getPortablePath(loc.toString(), Paths.get(projectPath.toString()), Paths.get(projectPath.toString()), projectName);
    }
    
    /**
     * Entries are added in a fixed order: the collected directories, then contributed classpath
     * entries with their includes and excludes, then contributed web entries under their context
     * paths. Contributed entries whose path is null are skipped.
     */
    private String getRebelXml(Collection<String> classesDirs, Input genInput) {
        RemoteModuleName.getRemoteId(project);

        RebelXml rebelXml = new RebelXml(RebelXml.Product.VSCODE);

        for (String classesDir : classesDirs) {
            rebelXml.addToClassPath(new RebelXml.Dir(classesDir));
        }

        List<RebelClasspathEntry> classpathEntries = RebelXmlContributionProcessor.processClasspathEntries(project);

        for (RebelClasspathEntry cpEntry : classpathEntries) {
            String path = getPortablePath(cpEntry.getPath(), genInput.useRelativePaths);
            if (path == null) {
                continue;
            }
            rebelXml.addToClassPath(new RebelXml.Dir(path, cpEntry.getIncludes(), cpEntry.getExcludes()));
        }

        List<RebelWebEntry> contributedWebEntries = RebelXmlContributionProcessor.processWebEntries(project);
        if (!contributedWebEntries.isEmpty()) {
            for (RebelWebEntry webEntry : contributedWebEntries) {
                String path = getPortablePath(webEntry.getPath(), genInput.useRelativePaths);
                if (path == null) {
                    continue;
                }
                rebelXml.addToWeb(webEntry.getContextPath(), new RebelXml.Dir(path, webEntry.getIncludes(), webEntry.getExcludes()));
            }
        }
        
        return rebelXml.build();
    }
}
