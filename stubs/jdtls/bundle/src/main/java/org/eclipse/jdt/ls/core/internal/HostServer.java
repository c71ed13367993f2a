// Stand-in for the Java language server's own work (org.eclipse.jdt.ls.core): importing folders, routing commands
// to the registered delegate command handlers, building. Called by the host launcher with java.* types only.
package org.eclipse.jdt.ls.core.internal;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;

public final class HostServer {
    static final String HANDLER_POINT = "org.eclipse.jdt.ls.core.delegateCommandHandler";
    static final String MAVEN_NATURE = "org.eclipse.m2e.core.maven2Nature";
    static final String GRADLE_NATURE = "org.eclipse.buildship.core.gradleprojectnature";
    private static final Map<String, IDelegateCommandHandler> handlers = new ConcurrentHashMap<>();

    private HostServer() {
    }

    public static void connect(BiConsumer<String, Object[]> notifier, BiFunction<String, Object[], CompletableFuture<Object>> commands) {
        JavaLanguageServerPlugin.setClientConnection(new JavaClientConnection(notifier, commands));
    }

    /** Imports each folder as the server does and makes the folders the root paths. Builds happen only on {@link #build()}. */
    public static void importFolders(List<String> folders) throws CoreException, IOException {
        IWorkspace ws = ResourcesPlugin.getWorkspace();
        IWorkspaceDescription wd = ws.getDescription();
        // Workspace auto-build is switched off here, while the language server keeps it on by
        // default.
        wd.setAutoBuilding(false);
        ws.setDescription(wd);
        List<IPath> roots = new ArrayList<>();
        for (String folder : folders) {
            File dir = new File(folder).getCanonicalFile();
            roots.add(Path.fromOSString(dir.getPath()));
            // A .project file wins here over pom.xml or build.gradle; the language server tries
            // its Gradle and Maven importers first.
            if (new File(dir, ".project").isFile()) {
                importEclipseProject(dir);
            } else if (new File(dir, "pom.xml").isFile() || new File(dir, "build.gradle").isFile()) {
                importBuildProject(dir);
            } else {
                importInvisibleProject(dir);
            }
        }
        JavaLanguageServerPlugin.getPreferencesManager().getPreferences().setRootPaths(roots);
    }

    private static void importEclipseProject(File dir) throws CoreException {
        IWorkspace ws = ResourcesPlugin.getWorkspace();
        IPath location = Path.fromOSString(dir.getPath());
        IProjectDescription d = ws.loadProjectDescription(location.append(IProjectDescription.DESCRIPTION_FILE_NAME));
        d.setLocation(location);
        IProject project = ws.getRoot().getProject(d.getName());
        if (!project.exists()) {
            project.create(d, null);
        }
        project.open(null);
    }

    /** A Maven (pom.xml) or Gradle (build.gradle) folder, and its sub-folders of the same kind as modules. */
    private static void importBuildProject(File dir) throws CoreException {
        boolean maven = new File(dir, "pom.xml").isFile();
        IProject project = createJavaProject(dir.getName(), Path.fromOSString(dir.getPath()), maven ? MAVEN_NATURE : GRADLE_NATURE);
        setClasspath(project, "", maven ? "target/classes" : "bin/main");
        try {
            // the build tool integration gives the project the source folders of the build's model
            project.getNature(maven ? MAVEN_NATURE : GRADLE_NATURE).configure();
        } catch (CoreException | RuntimeException e) {
            e.printStackTrace();
        }
        // Modules are any direct sub-folder with the same build file, not the modules the build
        // declares as Maven and Gradle read them.
        File[] children = dir.listFiles(f -> new File(f, maven ? "pom.xml" : "build.gradle").isFile());
        for (File child : children == null ? new File[0] : children) {
            importBuildProject(child);
        }
    }

    private static void importInvisibleProject(File dir) throws CoreException {
        IPath location = Path.fromOSString(dir.getPath());
        IProject project = createJavaProject(ProjectUtils.getWorkspaceInvisibleProjectName(location), null);
        if (!project.getFolder(ProjectUtils.WORKSPACE_LINK).exists()) {
            project.getFolder(ProjectUtils.WORKSPACE_LINK).createLink(location, IResource.NONE, null);
        }
        setClasspath(project, ProjectUtils.WORKSPACE_LINK + "/", "bin");
    }

    private static IProject createJavaProject(String name, IPath location, String... natures) throws CoreException {
        IWorkspace ws = ResourcesPlugin.getWorkspace();
        IProject project = ws.getRoot().getProject(name);
        if (!project.exists()) {
            IProjectDescription d = ws.newProjectDescription(name);
            d.setLocation(location);
            List<String> ids = new ArrayList<>(List.of(JavaCore.NATURE_ID));
            ids.addAll(List.of(natures));
            d.setNatureIds(ids.toArray(new String[0]));
            ICommand javaBuilder = d.newCommand();
            javaBuilder.setBuilderName(JavaCore.BUILDER_ID);
            d.setBuildSpec(new ICommand[] {javaBuilder});
            project.create(d, null);
        }
        project.open(null);
        project.setDefaultCharset("UTF-8", null);
        return project;
    }

    /** Source folders of the build tool layout (prefix "_/" for an invisible project) that exist, the JDK, and the output folder. */
    private static void setClasspath(IProject project, String prefix, String output) throws CoreException {
        List<IClasspathEntry> entries = new ArrayList<>();
        String[] sources = prefix.isEmpty() ? new String[] {"src/main/java", "src/main/resources"} : new String[] {prefix + "src"};
        for (String src : sources) {
            if (project.getFolder(src).exists()) {
                entries.add(JavaCore.newSourceEntry(project.getFolder(src).getFullPath()));
            }
        }
        // The JDK goes in as a plain library entry on the running JVM's jrt-fs.jar, where the
        // language server gives its projects a JRE container entry.
        entries.add(JavaCore.newLibraryEntry(Path.fromOSString(System.getProperty("java.home") + "/lib/jrt-fs.jar"), null, null));
        JavaCore.create(project).setRawClasspath(entries.toArray(new IClasspathEntry[0]), project.getFolder(output).getFullPath(), null);
    }

    /** Runs the command with the handler that plugin.xml registers for its id. */
    public static Object execute(String commandId, List<Object> arguments) throws Exception {
        for (IConfigurationElement e : Platform.getExtensionRegistry().getConfigurationElementsFor(HANDLER_POINT)) {
            for (IConfigurationElement command : e.getChildren("command")) {
                if (commandId.equals(command.getAttribute("id"))) {
                    IDelegateCommandHandler handler = handlers.get(e.getAttribute("class"));
                    if (handler == null) {
                        handler = (IDelegateCommandHandler) e.createExecutableExtension("class");
                        handlers.put(e.getAttribute("class"), handler);
                    }
                    return handler.executeCommand(commandId, arguments, new NullProgressMonitor());
                }
            }
        }
        // An unknown id throws here, where the language server answers the request with a
        // MethodNotFound error.
        throw new UnsupportedOperationException("No delegate command handler for " + commandId);
    }

    public static void build() throws CoreException {
        IWorkspace ws = ResourcesPlugin.getWorkspace();
        ws.getRoot().refreshLocal(IResource.DEPTH_INFINITE, null);
        ws.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
    }

    public static void save() throws CoreException {
        ResourcesPlugin.getWorkspace().save(true, null);
    }
}
