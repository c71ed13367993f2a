/*
 * Adapts an Eclipse project to a remote-synchronization module and serves as its project nature.
 * The remote configuration is built lazily from the project's rebel.xml and rebel-remote.xml and
 * cached in conf; any problem found along the way is written to the console log and attached to
 * the project as a REMOTING_PROBLEM marker. Per-project state lives in Eclipse properties: session
 * properties hold deployment IDs and per-URL file hash maps for the current session, and
 * persistent properties hold the remoting-disabled flag and credentials. configure and deconfigure
 * add or remove the remoting builder in the build spec. The no-argument constructor leaves project
 * null until Eclipse calls setProject, which must happen before any method that reads project.
 */
package org.zeroturnaround.vscode.eclipse.jrebel.remoting;

import com.talnolio.jrebel.remoting.BaseRemoteModule;
import com.talnolio.jrebel.remoting.Configuration;
import com.talnolio.jrebel.remoting.FileNavigator;
import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.configuration.ConfigurationError;
import com.talnolio.jrebel.remoting.configuration.Dir;
import com.talnolio.jrebel.remoting.configuration.builders.ConfigurationBuilder;
import com.talnolio.jrebel.remoting.configuration.builders.source.ConfigurationSource;
import com.talnolio.jrebel.remoting.configuration.builders.source.RebelRemoteXmlSource;
import com.talnolio.jrebel.remoting.configuration.builders.source.RebelXmlSource;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.QualifiedName;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.IdeRemoting;
import org.zeroturnaround.vscode.eclipse.EclipseIdeProject;
import org.zeroturnaround.vscode.eclipse.jrebel.remoting.builder.RemotingBuilder;
import org.zeroturnaround.vscode.eclipse.jrebel.remoting.files.EclipseFileNavigator;
import org.zeroturnaround.vscode.eclipse.nature.IRebelRemotingProvider;
import org.zeroturnaround.vscode.eclipse.nature.IRemotingProject;
import org.zeroturnaround.vscode.eclipse.nature.ProjectHelper;
import org.zeroturnaround.vscode.eclipse.nature.property.BooleanProjectProperty;
import org.zeroturnaround.vscode.eclipse.util.EclipseUtil;

/**
 * Remoting project nature backed by an Eclipse project.
 * The project may be null.
 */
public final class RemotingProject extends BaseRemoteModule implements IProjectNature, IRemotingProject {

    /**
     * Internal diagnostics; user-facing project errors go through consoleLog in addError instead.
     */
    private static final Log log = Log.getInstance(RemotingProject.class);
    private static final ConsoleLog consoleLog = ConsoleLog.getInstance(RemotingProject.class);
    /**
     * Shared namespace for the nature ID, the marker type and every property key below.
     */
    private static final String QN_QUALIFIER = "org.zeroturnaround.eclipse.remoting";

    /**
     * The ID of the remoting project nature.
     */
    public static final String NATURE_ID = QN_QUALIFIER + ".remotingNature";

    /**
     * The ID of the remoting error marker.
     */
    public static final String REMOTING_PROBLEM = QN_QUALIFIER + ".rebelRemotingProblem";

    /**
     * Session property whose value is a HashMap from a remote URL string to a deployment ID;
     * setProject installs it.
     */
    private static final QualifiedName QN_DEPLOYMENT_IDS = new QualifiedName(QN_QUALIFIER, "deploymentIds");

    /**
     * Persistent property holding "true" when remoting is off, and removed altogether when it is
     * on.
     */
    private static final QualifiedName QN_REMOTING_DISABLED = new QualifiedName(QN_QUALIFIER, "remotingDisabled");
    private static final QualifiedName QN_AUTH_USERNAME = new QualifiedName(QN_QUALIFIER, "authUsername");
    private static final QualifiedName QN_AUTH_PASSWORD = new QualifiedName(QN_QUALIFIER, "authPassword");
    /**
     * Key of the boolean property behind getDeleteFilesOnSync and setDeleteFilesOnSync.
     */
    private static final QualifiedName QN_DELETE_MISSING_FILES_ON_SYNC = new QualifiedName(QN_QUALIFIER, "deleteMissingFilesOnSync");

    /**
     * Session property mapping a remote URL string to that URL's file-hash map; getHashCache
     * creates it on demand.
     */
    private static final QualifiedName QN_HASHCACHES = new QualifiedName(QN_QUALIFIER, "fileHashCaches");
    private static final String KEY_NEW_PROJECT_DELETE_FILES_ON_SYNC_DEFAULT = "rebel.ide.remoting.delete_files_on_sync_default";
    private IProject project;
    /**
     * Built on the first getConf call; it stays null after a failed build, so the next call tries
     * again.
     */
    private Configuration conf;
    private IRebelRemotingProvider.SaveListener remotingGeneratorListener;

    /**
     * Eclipse instantiates natures through this constructor and later supplies the project with
     * setProject.
     */
    public RemotingProject() {
        this(null);
    }

    public RemotingProject(@Nullable IProject project) {
        // The superclass needs an IDE module before a project is known; setProject replaces it
        // through overrideIdeModule.
        super(IdeRemoting.getInstance(), new EclipseIdeProject(project));
        if (project != null) {
            setProject(project);
        }
    }

    /**
     * A new wrapper is built on every call, with Boolean.FALSE given as its default; the project
     * is passed in at get or set time.
     */
    private BooleanProjectProperty deleteFilesOnSyncProperty() {
        return new BooleanProjectProperty(QN_DELETE_MISSING_FILES_ON_SYNC, Boolean.FALSE);
    }

    public String getName() {
        return project == null ? "(unnamed)" : project.getName();
    }

    /**
     * Looks only at the first sync server, and returns null when there are no servers, when that
     * server has no URL, or when its URI cannot become a URL (a warning is logged).
     */
    public URL getRemoteUrl() {
        List<RemoteServerConfiguration> servers = getRemoteServersForSync();
        if (servers.isEmpty() == false) {
            try {
                URI url = servers.get(0).getUrl();
                if (url == null)
                    return null;
                return url.toURL();
            } catch (MalformedURLException e) {
                log.warn("Failed to convert URI: " + servers.get(0).getUrl());
            }
        }
        return null;
    }

    /**
     * Never returns an empty array, only null or at least one URL. Servers whose URL is null are
     * skipped, and malformed ones are logged and skipped; for servers [valid a, null b, malformed
     * c] the result is [a].
     */
    @Override
    public URL[] getRemoteUrls() {
        if (project == null) {
            return null;
        }
        ArrayList<URL> serverUrls = new ArrayList<URL>();
        for (RemoteServerConfiguration server : getRemoteServersForSync()) {
            try {
                URI uri = server.getUrl();
                if (uri != null) {
                    serverUrls.add(uri.toURL());
                }
            }
            catch (MalformedURLException e) {
                log.error("Invalid remote URL[" + server.getUrl() + "]");
            }
        }
        return serverUrls.isEmpty() ? null : serverUrls.toArray(new URL[serverUrls.size()]);
    }


    @Deprecated
    public void setRemoteUrl(URL remoteUrl) {
    }

    @Override
    @Deprecated
    public void setRemoteUrls(URL[] urls) {
    }

    /**
     * Existing remoting markers are cleared first, so the markers left afterwards come only from
     * this build. An IllegalStateException from either source getter is not caught here and
     * propagates after its marker is added. A ConfigurationError is logged and marked, and null is
     * returned.
     */
    public Configuration getConf() {
        if (this.conf == null) {
            log.info("Conf is NULL, must do rebuild");
            try {
                // Removes markers of exactly this type, not subtypes, on the project and every
                // resource below it.
                project.deleteMarkers(REMOTING_PROBLEM, false, IResource.DEPTH_INFINITE);
            } catch (CoreException e) {
            }
            
            ConfigurationSource rebelXmlSource = getRebelXmlSource();
            ConfigurationSource rebelRemoteXmlSource = getRebelRemoteXmlSource();

            try {
                // The builder combines both XML sources with the project's filesystem location and
                // the workspace root.
                ConfigurationBuilder configurationBuilder = new ConfigurationBuilder(rebelXmlSource, rebelRemoteXmlSource,  project.getLocation().toFile(),
                        EclipseUtil.getWorkspaceRoot());
                this.conf = configurationBuilder.build();
            } catch (ConfigurationError e) {
                log.error(e);
                addError(project, e.getMessage());
            }
        }
        return this.conf;
    }

    /**
     * The file is located through ProjectHelper. When it is absent, an error lists the classpath
     * folders that were searched, and the method then throws instead of returning null.
     */
    @NotNull
    private ConfigurationSource getRebelRemoteXmlSource() {
        IFile rebelRemoteXml = ProjectHelper.getRebelRemoteXml(project);
        if (rebelRemoteXml == null) {
            Set<String> paths = ProjectHelper.findClasspathFileFolders(project, ProjectHelper.REBEL_REMOTE_XML, true);
            addError(project, "Missing rebel-remote.xml, lookup folders: " + paths);
            throw new IllegalStateException("Missing rebel-remote.xml for project " + project.getName());
        } else {
            return new RebelRemoteXmlSource(getFile(rebelRemoteXml));
        }
    }

    /**
     * Converts a workspace file to its absolute filesystem path, which the XML sources read from.
     */
    private File getFile(IFile file){
        return file.getLocation().toFile().getAbsoluteFile();
    }

    /**
     * Works in one of two modes. When the IDE module uses IDE rebel.xml generation, the rebel.xml
     * file in the project is read. Otherwise the rebel.xml content saved on the IDE module is used
     * as a string, and null content throws without adding any marker.
     */
    @NotNull
    private ConfigurationSource getRebelXmlSource() {
        if (getIdeModule().isIdeRebelXmlGenerationType()) {
            IFile rebelXml = ProjectHelper.getRebelXml(project);
            if (rebelXml == null) {
                Set<String> paths = ProjectHelper.findClasspathFileFolders(project, ProjectHelper.REBEL_XML, false);
                addError(project, "Missing rebel.xml, lookup folders: " + paths);
                throw new IllegalStateException("Missing rebel.xml for project " + project.getName());
            } else {
                return new RebelXmlSource(getFile(rebelXml));
            }
        } else {
            String rebelXmlContent = getIdeModule().getSavedRebelXmlContent();
            if (rebelXmlContent == null) {
                throw new IllegalStateException("Saved rebel.xml content is null for project " + project.getName());
            }
            return new RebelXmlSource(rebelXmlContent);
        }
    }


    /**
     * Reports the error in two places, the console log with the project name and an error-severity
     * marker on the resource.
     */
    private static void addError(IResource resource, String msg) {
        consoleLog.error("[Project {}] {}", resource.getName(), msg);
        addErrorMarker(resource, msg);
    }

    private static void addErrorMarker(final IResource resource, final String msg) {
        try {
            IMarker marker = resource.createMarker(REMOTING_PROBLEM);
            marker.setAttribute(IMarker.MESSAGE, msg);
            marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
        } catch (CoreException e) {
            // A failure to create the marker is only logged, so addError never throws for it.
            log.warn(e);
        }
    }

    public IProject getProject() {
        return project;
    }

    /**
     * Re-wraps the IDE module around the real project. The deployment-ID map is created only when
     * absent, so getDeploymentIds sees a non-null map for the rest of the session.
     */
    public void setProject(IProject project) {
        this.project = project;
        super.overrideIdeModule(new EclipseIdeProject(project));
        try {
            if (project.getSessionProperty(QN_DEPLOYMENT_IDS) == null) {
                project.setSessionProperty(QN_DEPLOYMENT_IDS, new HashMap<String, String>());
            }
        } catch (CoreException e) {
            log.warn(e);
        }
    }

    /**
     * Keys by url.toString(); returns null when no ID was recorded for that URL.
     */
    public String getDeploymentId(URI url) {
        return getDeploymentIds().get(url.toString());
    }

    public void setDeploymentId(String id, URI url) {
        getDeploymentIds().put(url.toString(), id);
    }

    /**
     * When the property cannot be read, a fresh map is returned that is not stored, so puts made
     * on it are not kept.
     */
    @SuppressWarnings("unchecked")
    private Map<String, String> getDeploymentIds() {
        try {
            return (Map<String, String>) project.getSessionProperty(QN_DEPLOYMENT_IDS);
        } catch (CoreException e) {
            log.warn(e);
            return new HashMap<String, String>();
        }
    }

    @Override
    public boolean getDeleteFilesOnSync() {
        return deleteFilesOnSyncProperty().get(project).booleanValue();
    }

    @Override
    public void setDeleteFilesOnSync(boolean delete) {
        deleteFilesOnSyncProperty().set(project, delete);
    }

    /**
     * Creates the outer map and the per-URL inner map when missing, then returns the live inner
     * map, so the caller's changes remain for the session. When a session property call fails, it
     * falls back to FileHashCache.getProjectCache(project).
     */
    public Map<String, String> getHashCache(URI url) {
        try {            
            @SuppressWarnings("unchecked")
            Map<String, Map<String, String>> hashCaches = (Map<String, Map<String, String>>) project
                    .getSessionProperty(QN_HASHCACHES);
            if (hashCaches == null) {
                hashCaches = new HashMap<String, Map<String, String>>();
                project.setSessionProperty(QN_HASHCACHES, hashCaches);
            }
            String urlString = url.toString();
            if (!hashCaches.containsKey(urlString)) {
                hashCaches.put(urlString, new HashMap<String, String>());
            }
            return hashCaches.get(urlString);
        } catch (CoreException e) {
            log.warn(e);
            return FileHashCache.getProjectCache(project);
        }
    }


    /**
     * A new navigator is made on each call, scoped to this project and the given directory.
     */
    public FileNavigator getFileProvider(Dir dir) {
        return new EclipseFileNavigator(project, dir);
    }

    @Nullable
    private String getPasswordRemote10() {
        try {
            return project.getPersistentProperty(QN_AUTH_PASSWORD);
        } catch (CoreException e) {
            log.error(e);
            return null;
        }
    }

    /**
     * True only for the exact string "true"; a missing property or a read failure both give false.
     */
    public boolean isRemotingDisabled() {
        try {
            return "true".equals(project.getPersistentProperty(QN_REMOTING_DISABLED));
        } catch (CoreException e) {
            log.error(e);
            return false;
        }
    }

    public void setRemotingDisabled(boolean value) {
        try {
            // False removes the property rather than storing "false", which matches the check in
            // isRemotingDisabled.
            project.setPersistentProperty(QN_REMOTING_DISABLED, (value ? "true" : null));
        } catch (CoreException e) {
            log.error(e);
        }
    }

    /**
     * Idempotent: returns without changes if the builder is already listed. Otherwise the builder
     * is appended last, so it runs after the existing builders; [java] becomes [java, remoting].
     */
    @Override
    public void configure() throws CoreException {
        IProjectDescription desc = project.getDescription();
        ICommand[] commands = desc.getBuildSpec();

        for (int i = 0; i < commands.length; ++i) {
            if (commands[i].getBuilderName().equals(RemotingBuilder.BUILDER_ID)) {
                return;
            }
        }

        //add builder to project
        ICommand[] newCommands = new ICommand[commands.length + 1];
        System.arraycopy(commands, 0, newCommands, 0, commands.length);
        ICommand command = desc.newCommand();
        command.setBuilderName(RemotingBuilder.BUILDER_ID);
        newCommands[newCommands.length - 1] = command;
        desc.setBuildSpec(newCommands);
        project.setDescription(desc, null);
    }

    /**
     * Removes only the first matching entry by copying the commands before and after it; [a,
     * remoting, b] with i=1 becomes [a, b]. When there is no match, the description is neither
     * changed nor saved.
     */
    @Override
    public void deconfigure() throws CoreException {
        IProjectDescription description = getProject().getDescription();
        ICommand[] commands = description.getBuildSpec();
        for (int i = 0; i < commands.length; ++i) {
            if (commands[i].getBuilderName().equals(RemotingBuilder.BUILDER_ID)) {
                ICommand[] newCommands = new ICommand[commands.length - 1];
                System.arraycopy(commands, 0, newCommands, 0, i);
                System.arraycopy(commands, i + 1, newCommands, i, commands.length - i - 1);
                description.setBuildSpec(newCommands);
                project.setDescription(description, null);
                break;
            }
        }
    }

    /**
     * Returns this so the call can be chained after construction.
     */
    public RemotingProject setRemotingGeneratorListener(IRebelRemotingProvider.SaveListener remotingGeneratorListener) {
        this.remotingGeneratorListener = remotingGeneratorListener;
        return this;
    }

    /**
     * Builds the headers from the last licensing info held by the Watcher, passing "Eclipse" as
     * the IDE name.
     */
    public Map<String, String> getAdditionalHeaders() {
        Licensing.SDKLicenseInfo info = Watcher.getInstance().getLastLicensingInfo();
        Watcher.getInstance().getLicensing();
        return JRebelLicensing.getAdditionalHeadersForRemotingRequest(info, "Eclipse");
    }


    public synchronized void doMigrations() {
    }
}
