/*
 * Manages remote-server support for workspace projects. It decides whether a project counts as a
 * remoting project, turns support on or off, and creates or removes the project's
 * rebel-remote.xml. Enabling restores or generates the XML, clears the disabled flag, adds the
 * remoting nature, refreshes the project and starts a file-event processor. Disabling stops the
 * processor, sets the disabled flag, removes markers, deletes the XML and drops the nature. The
 * save listener held by the provider is passed on to the XML generator and to every project
 * adapter it creates.
 */
package org.zeroturnaround.vscode.eclipse.jrebel.remoting;

import com.talnolio.jrebel.ide.common.IdeModule;
import com.talnolio.jrebel.remoting.BaseRemoteModule;
import com.talnolio.jrebel.remoting.RemoteServerConfigurations;

import java.io.File;
import java.net.URL;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.IdeRemoting;
import org.zeroturnaround.jrebel.ide.common.utils.RebelConfBackupUtil;
import org.zeroturnaround.vscode.eclipse.jrebel.remoting.actions.RemotingXmlGenerator;
import org.zeroturnaround.vscode.eclipse.jrebel.remoting.builder.EclipseFileEventProcessorManager;
import org.zeroturnaround.vscode.eclipse.nature.IRebelRemotingProvider;
import org.zeroturnaround.vscode.eclipse.nature.IRemotingProject;
import org.zeroturnaround.vscode.eclipse.nature.JRebelProject;
import org.zeroturnaround.vscode.eclipse.nature.ProjectHelper;
import org.zeroturnaround.vscode.eclipse.nature.ProjectNatureUtil;

public class RebelRemotingProvider implements IRebelRemotingProvider {

  private static final Log log = Log.getInstance(RebelRemotingProvider.class);

  /**
   * Null until a listener is set, and in that case the generator and the adapters receive null.
   */
  private SaveListener remotingGenerationListener;

  @Override
  public BaseRemoteModule getRemotingClientProject(IProject project) {
    // Creates a new wrapper on every call; nothing is cached.
    return new RemotingProject(project);
  }

  /**
   * Any exception, whether from building the wrapper or resolving the URL, gives null instead.
   */
  public URL getRemoteUrl(IProject project) {
    try {
      return new RemotingProject(project).getRemoteUrl();
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Behaves like getRemoteUrl but returns every URL; failures here also give null.
   */
  public URL[] getRemoteUrls(IProject project) {
    try {
      return new RemotingProject(project).getRemoteUrls();
    } catch (Exception e) {
      return null;
    }
  }

  @Deprecated
  public void setRemotingGenerationListener(SaveListener listener) {
    this.remotingGenerationListener = listener;
  }

  public static RemotingProject getRemotingProject(IProject project) throws CoreException {
    // A closed project gives null without the nature being looked up. Eclipse's getNature also
    // returns null when the project lacks the nature.
    return project.isOpen() ? (RemotingProject)project.getNature(RemotingProject.NATURE_ID) : null;
  }

  @Override
  public boolean isRemotingProject(IProject project) {
    // The gates must pass in this order: the project is open and is a rebel project, it is
    // eligible, and it is not marked disabled. Only after all three does the nature matter.
    if (!project.isOpen() || !ProjectHelper.isJRebelProject(project)) {
      // not a jrebel project
      return false;
    }

    if (!ProjectHelper.isEligibleForJRebel(project)) {
      return false;
    }

    RemotingProject remotingProject = new RemotingProject(project);
    if (remotingProject.isRemotingDisabled()) {
      return false;
    }

    try {
      // This query can change the project: when the nature is missing, auto-add is on and the XML
      // exists, the nature is added to the project.
      if (ProjectHelper.hasNature(project, RemotingProject.NATURE_ID)) {
        return true;
      } else if (isAutoAddRemotingNature() && ProjectHelper.hasRebelRemoteXml(project)) {
        // project has rebel-remote.xml but no remoting nature yet
        ProjectNatureUtil.addNatureTo(project, null, RemotingProject.NATURE_ID);
        // The project counts as remoting only if the newly added nature can be read back;
        // otherwise the result is false.
        if (getRemotingProject(project) != null) {
          return true;
        }
      }

    } catch (CoreException e) {
      // A failure while checking or adding the nature is logged, and the project is reported as
      // not remoting.
      log.error(e);
    }
    return false;
  }

  @Override
  public void updateRemotingEnablement(IProject project, RemoteServerConfigurations.ServerSelection serverSelection, IProgressMonitor monitor) throws CoreException {
    BaseRemoteModule module = getRemotingClientProject(project);
    // The selection is stored before the project changes, so it stays stored even if the update
    // below throws.
    IdeRemoting.getInstance().getConfigurations().setServerSelection(module.getIdeModule(), serverSelection);

    // Every selection other than OFF enables support. This is the only path that passes true for
    // the notification.
    boolean enable = !serverSelection.equals(RemoteServerConfigurations.ServerSelection.OFF);
    updateRemotingEnablementInternal(project, enable, monitor, true);
  }

  @Override
  public void updateRemotingEnablement(IProject project, boolean enable) {
    // The boolean overloads only set the enabled flag on the stored selection, and they never show
    // a notification.
    updateRemotingWithServerSelection(project, enable, new NullProgressMonitor(), false);
  }

  @Override
  public void updateRemotingEnablement(IProject project, boolean enable, IProgressMonitor monitor) {
    updateRemotingWithServerSelection(project, enable, monitor, false);
  }

  private void updateRemotingWithServerSelection(IProject project, boolean enable, IProgressMonitor monitor, boolean showNotification) {
    IdeModule ideModule = getRemotingClientProject(project).getIdeModule();
    IdeRemoting.getInstance().getConfigurations().setServerSelectionEnabled(ideModule, enable);
    try {
      updateRemotingEnablementInternal(project, enable, monitor, showNotification);
    } catch (CoreException e) {
      // The boolean overloads declare no checked exception, so a CoreException comes out as an
      // IllegalStateException that names the project.
      throw new IllegalStateException("Remoting state change failed: " + project, e);
    }
  }

  private void updateRemotingEnablementInternal(IProject project, boolean enable, IProgressMonitor monitor, boolean showNotification) throws CoreException {
    // hasNature is evaluated here just for the log message, so a CoreException it throws stops the
    // method before anything changes.
    log.info("updateRemotingEnablement for project {}, hasRemotingNature={}, enable={}, showNotification={}",
        project.getName(),
        project.hasNature(RemotingProject.NATURE_ID),
        enable,
        showNotification
      );
    if (enable) {
      RemotingProject remotingProject = new RemotingProject(project);
      // An existing rebel-remote.xml is kept; only a missing one is restored or generated.
      if (!ProjectHelper.hasRebelRemoteXml(project)) {
        generateRemoteXml(project, monitor);
      }
      remotingProject.setRemotingDisabled(false);
      if (!project.hasNature(RemotingProject.NATURE_ID)) {
        ProjectNatureUtil.addNatureTo(project, monitor, RemotingProject.NATURE_ID);
        // The notification appears only when the nature was newly added, not when it was already
        // there.
        if (showNotification) {
          IdeRemoting.getInstance().getNotifier().showRemoteServerSupportEnabledNotification(project.getName());
        }
      }
      try {
        // A failed refresh is only logged at debug level, so the processor below is still created.
        project.refreshLocal(IResource.DEPTH_INFINITE, monitor);
      } catch (CoreException e) {
        log.debug("Refresh failed for project: {}, error: {}", project, e.getMessage());
      }

      EclipseFileEventProcessorManager.getInstance().createProcessor(project);

    } else {
      EclipseFileEventProcessorManager.getInstance().dispose(project);
      RemotingProject remotingProject = new RemotingProject(project);
      remotingProject.setRemotingDisabled(true);
      // includeSubtypes is false, so only markers of exactly the remoting problem type are
      // removed, at every depth.
      project.deleteMarkers(RemotingProject.REMOTING_PROBLEM, false, IResource.DEPTH_INFINITE);
      deleteRemoteXml(project);
      if (project.hasNature(RemotingProject.NATURE_ID)) {
        ProjectNatureUtil.removeNatureFrom(project, monitor, RemotingProject.NATURE_ID);
      }
    }
  }

  private void generateRemoteXml(IProject project, IProgressMonitor monitor) {
    generateRemoteXml(project, monitor, false);
  }

  @Override
  public void generateRemoteXml(IProject project, IProgressMonitor monitor, boolean reset) {
    IContainer folder = getRemotingXmlFolder(project);
    // When reset is false, a restore from backup is tried first and the XML is generated only if
    // that fails. When reset is true, the restore is skipped and the XML is always regenerated.
    if (reset || !restoreRemoteXml(project, folder)) {
      IFile remoteXml = project.getFile(folder.getProjectRelativePath().append(ProjectHelper.REBEL_REMOTE_XML));
      RemotingXmlGenerator.generate(project, null, remoteXml, monitor, this.remotingGenerationListener);
    }
  }

  private IContainer getRemotingXmlFolder(IProject project) {
    // A custom XML folder configured on the project takes priority; otherwise the generator
    // chooses a source folder.
    IContainer folder = new JRebelProject(project).getProjectCustomXmlFolder();
    if (folder != null) {
      return folder;
    }
    return new RemotingXmlGenerator(project).findBestSourceFolderForRemotingXml();
  }

  private boolean restoreRemoteXml(IContainer projectRoot, IContainer targetFolder) {
    File root = toFile(projectRoot);
    File targetDir = toFile(targetFolder);
    // A resource with no local file-system location gives null here, so the restore is skipped and
    // false is returned, which makes the caller generate the XML instead.
    if (root != null && targetDir != null) {
      return RebelConfBackupUtil.restoreFromProject(
          root,
          targetDir,
          RebelConfBackupUtil.Xml.REBEL_REMOTE_XML,
          RebelConfBackupUtil.Product.ECLIPSE
        );
    } else {
      log.warn("Unable to restore rebel-remote.xml," +
        " missing root: {} ({}) or target: {} ({})", projectRoot, root, targetFolder, targetDir);
      return false;
    }
  }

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

  private static void deleteRemoteXml(IProject project) {
    ProjectHelper.deleteWithBackup(project, ProjectHelper.getRebelRemoteXml(project));
  }

  private static boolean isAutoAddRemotingNature() {
    // Always true, so in isRemotingProject the auto-add branch depends only on the XML check.
    return true;
  }

  @Override
  public IRemotingProject getProjectAdapter(IProject project) {
    // Each adapter receives the listener as it is at this moment; a listener set later does not
    // reach adapters already created.
    return new RemotingProject(project).setRemotingGeneratorListener(this.remotingGenerationListener);
  }

  @Override
  public void setSaveListener(SaveListener listener) {
    // Has the same effect as the deprecated setter it calls.
    setRemotingGenerationListener(listener);
  }

}
