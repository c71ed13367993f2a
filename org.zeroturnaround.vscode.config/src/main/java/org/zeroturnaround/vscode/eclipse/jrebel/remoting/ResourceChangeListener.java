/*
 * Reacts to Eclipse workspace change events by walking each delta tree with a visitor and handling
 * every resource it reaches. A changed remoting configuration file inside one of the project's
 * source folders triggers a configuration refresh for its project. Repeat events are dropped by
 * comparing modification stamps kept in a map owned by this listener instance. Closed or removed
 * projects have their file event processor disposed. Opened remoting projects are migrated and
 * then either get a processor or have remoting disabled in a background job. Newly added eligible
 * projects are brought into the remoting setup.
 */
package org.zeroturnaround.vscode.eclipse.jrebel.remoting;

import com.talnolio.jrebel.ide.common.IdeModule;
import com.talnolio.jrebel.remoting.RemoteServerConfigurations;
import com.talnolio.jrebel.remoting.fsobserver.FSController;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.IdeRemoting;
import org.zeroturnaround.vscode.eclipse.EclipseIdeProject;
import org.zeroturnaround.vscode.eclipse.jrebel.remoting.builder.EclipseFileEventProcessorManager;
import org.zeroturnaround.vscode.eclipse.nature.JRebelProject;
import org.zeroturnaround.vscode.eclipse.nature.ProjectHelper;
import org.zeroturnaround.vscode.eclipse.util.EclipseUtil;

public class ResourceChangeListener implements IResourceChangeListener {

  private static final Log log = Log.getInstance(ResourceChangeListener.class);

  /**
   * Last modification stamp handled for each configuration file. Entries are added but never
   * removed here, so the map holds one entry per distinct file seen.
   */
  private Map<IFile, Long> resourceFileModificationStamps = new HashMap<IFile, Long>();

  public void resourceChanged(IResourceChangeEvent event) {
    IResourceDelta delta = event.getDelta();

    if (delta == null) {
      return;
    }

    try {
      // Returning true makes Eclipse descend into the children of this delta. Returning false
      // skips everything below the current resource.
      delta.accept(new IResourceDeltaVisitor() {
        public boolean visit(IResourceDelta delta) throws CoreException {
          IResource resource = delta.getResource();
          // All three checks must pass. The file is a file, its name is a remoting configuration
          // name, and its delta is a pure content change under a source folder.
          if (IResource.FILE == resource.getType() && FSController.isConfigurationFile(resource.getName())
              && isChangedSourceFile(delta)) {
            onRemotingConfigurationFileChanged((IFile) resource);
          }

          if (resource.getType() == IResource.PROJECT) {
            // A project delta of kind REMOVED counts as deleted whatever its flags.
            if (isClosedProject(delta) || isDeletedProject(delta)) {
              EclipseFileEventProcessorManager.getInstance().dispose(((IProject) resource));
            }
          }

          // IResource type constants are single bits, so this mask test is true only for projects.
          // Requiring CHANGED leaves ADDED projects to the branch below.
          if ((resource.getType() & IResource.PROJECT) != 0 && delta.getKind() == IResourceDelta.CHANGED) {
            IProject project = (IProject) resource;
            if (isOpenedProject(delta)) {
              projectOpened(project);
            }
          }

          // Handles projects that appear in the workspace, such as newly created or imported ones.
          if (delta.getKind() == IResourceDelta.ADDED && resource.getType() == IResource.PROJECT) {
            IProject project = resource.getProject();
            log.debug("project {} added. is open={}", project.getName(), project.isOpen());

            // we make sure that natures are correct
            ProjectHelper.checkNatures(project);

            if (ProjectHelper.isEligibleForJRebel(project)) {
              if (ProjectHelper.hasRebelRemoteXml(project)) {
                log.debug("added project which has remote.xml {}", project.getName());
                if (ProjectHelper.isJRebelRemotingProject(project)) {
                  ensureHasServerSelection(project);
                  projectOpened(project);
                  log.debug("Project is remoting project already");
                  // Returning false stops the walk below this project, so files inside it are not
                  // checked in this event.
                  return false;
                } else if (ProjectHelper.isJRebelProject(project)) {
                  log.debug("Project {} is JRebel project, but not remote", project);
                  return false;
                } else {
                  // The project has the remote XML but is neither a remoting nor a JRebel project,
                  // so both are switched on.
                  tryEnableRemotingOnProject(project);
                }
              }
            } else {
              log.debug("project is not eligible for JRebel");
              return false;
            }
          }
          return true;
        }

        private void tryEnableRemotingOnProject(IProject project) {
          try {
            log.debug("Trying to enable remote server support on {}", project);
            // Exceptions from either enablement call are only logged, so a failure leaves the
            // project partly set up without stopping the visitor.
            new RebelRemotingProvider().updateRemotingEnablement(project, true, null);
            JRebelProject.updateJRebelEnablement(project, true, new NullProgressMonitor());
          } catch (Exception e) {
            log.warn(e);
          }
        }

      });
    } catch (CoreException e) {
      log.warn(e);
    }

  }

  protected void onRemotingConfigurationFileChanged(IFile resource) {
    log.debug("conf file {} changed for project {}", resource, resource.getProject());

    Long modificationStamp = resource.getModificationStamp();
    // On the first event for a file, the map returns null and equals is false, so the event is
    // processed. With stamp 5 stored, a second event at stamp 5 returns early, while stamp 6 goes
    // through.
    if (modificationStamp.equals(resourceFileModificationStamps.get(resource))) {
      // throw away DUPLICATE event
      return;
    }

    EclipseFileEventProcessorManager.getInstance().confChangedForProject(resource.getProject());
    // The stamp is stored only after the refresh call returns, so if that call throws, the next
    // event for the same stamp is handled again.
    resourceFileModificationStamps.put(resource, modificationStamp);
  }

  private void projectOpened(IProject project) {
    log.debug("project opened {}", project.getName());
    if (ProjectHelper.isJRebelRemotingProject(project)) {
      RemotingProject p = new RemotingProject(project);
      // Migrations run before the module is read, so the decision below sees the migrated
      // settings.
      p.doMigrations();

      final IdeModule module = p.getIdeModule();
      if (IdeRemoting.getInstance().getConfigurations().shouldDisableRemotingBecauseExplicitServersDeleted(module)) {
        log.debug("Will disable remoting on project {}", project);

        // Disabling is scheduled as a Job instead of running inside the listener callback. The
        // project gets no file event processor in this case.
        Job job = new Job("Disabling remote server support on " + project.getName()) {

          @Override
          protected IStatus run(IProgressMonitor monitor) {
            IdeRemoting.getInstance().getConfigurations()
                .disableRemotingBecauseExplicitServersDeleted(module);
            return Status.OK_STATUS;
          }
        };

        job.schedule();

      } else {
        log.debug("Setting up FS listener for {}", project);
        EclipseFileEventProcessorManager.getInstance().createProcessor(project);
      }
    }
  }

  private void ensureHasServerSelection(IProject project) {
    log.debug("Ensuring that project {} has valid server selection", project);
    EclipseIdeProject ideModule = new EclipseIdeProject(project);
    RemoteServerConfigurations.ServerSelection serverSelection = IdeRemoting.getInstance().getConfigurations().getServerSelection(ideModule);
    // Only an OFF selection is replaced with INSTANCE. Every other existing selection is kept.
    if (RemoteServerConfigurations.ServerSelection.OFF.equals(serverSelection)) {
      log.debug("Server selection was off, setting to workspace servers");
      IdeRemoting.getInstance().getConfigurations().setServerSelection(ideModule, RemoteServerConfigurations.ServerSelection.INSTANCE);
    }
  }

  private static boolean isChangedSourceFile(IResourceDelta delta) {
    IResource resource = delta.getResource();
    // The flags must equal CONTENT exactly, so a content change that also carries another flag is
    // not treated as a source file change.
    if (delta.getKind() == IResourceDelta.CHANGED && IResource.FILE == resource.getType()
        && delta.getFlags() == IResourceDelta.CONTENT) {
      try {
        IJavaProject javaProject = EclipseUtil.getJavaProject(resource.getProject());

        if (javaProject != null) {

          // Passing true resolves the classpath while ignoring unresolvable entries. A
          // CoreException here makes the method return false.
          IClasspathEntry[] entries = javaProject.getResolvedClasspath(true);

          for (IClasspathEntry cp : entries) {
            if (cp.getEntryKind() == IClasspathEntry.CPE_SOURCE) {

              if (cp.getPath() != null) {
                log.trace("resource={} source folder={}", resource.getFullPath(), cp.getPath());
                // Example: a source entry at /p/src is a prefix of /p/src/conf/x.xml, which
                // returns true. A file at /p/bin/x.xml matches no source entry and falls through
                // to false.
                if (cp.getPath().isPrefixOf(resource.getFullPath())) {

                  return true;
                }
              }
            }
          }
        }

      } catch (CoreException e) {
        // classpath could not be resolved, treat as not a source file
      }
    }
    return false;
  }
  
  private static boolean isDeletedProject(IResourceDelta delta) {
    if (delta.getKind() == IResourceDelta.REMOVED) {
      return true;
    }
    return false;
  }

  private static boolean isClosedProject(IResourceDelta delta) {
    // The project is no longer open, but its open state changed in this delta, which means it was
    // just closed.
    if (!delta.getResource().getProject().isOpen() && (delta.getFlags() & IResourceDelta.OPEN) != 0) {
      return true;
    }
    return false;
  }

  private static boolean isOpenedProject(IResourceDelta delta) {
    // The mirror of isClosedProject: the open state changed and the project is now open.
    if (delta.getResource().getProject().isOpen() && (delta.getFlags() & IResourceDelta.OPEN) != 0) {
      return true;
    }
    return false;
  }
}
