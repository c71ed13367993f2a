/*
 * Finds workspace projects that have remote sync enabled and schedules their synchronization to
 * remote servers. Each sync entry point ends in synchronizeProjects, which queues one background
 * Eclipse Job. That job hands the whole list to the shared file-event processor manager. The
 * project selection is recomputed from the workspace on every call, so it reflects the current
 * project state.
 */
package org.zeroturnaround.vscode.eclipse.jrebel.remoting.builder;

import com.talnolio.jrebel.remoting.BaseRemoteModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.ide.common.IdeRemoting;
import org.zeroturnaround.vscode.eclipse.jrebel.remoting.RemotingProject;
import org.zeroturnaround.vscode.eclipse.nature.ProjectHelper;
import org.zeroturnaround.vscode.eclipse.util.EclipseUtil;

public class SynchronizationUtil {

  private static final ConsoleLog consoleLog = ConsoleLog.getInstance(SynchronizationUtil.class);

  public static void synchronizeAll() {
    List<IProject> remotingProjects = getRemotingProjectsList();
    // When no project is enabled, nothing is scheduled, so no empty job is queued.
    if (hasProjectsWithRemotingEnabled()) {
      synchronizeProjects(remotingProjects);
    }
  }

  public static boolean hasProjectsWithRemotingEnabled() {
    return !getRemotingProjectsList().isEmpty();
  }

  public static List<IProject> getRemotingProjectsList() {
    IProject[] allProjects = EclipseUtil.getAllProjects();
    List<IProject> remotingProjects = new ArrayList<>();
    for (IProject p : allProjects) {
      // Keeps only projects the helper reports as remote-enabled, in the order the workspace lists
      // them.
      if (ProjectHelper.isJRebelRemotingProject(p)) {
        remotingProjects.add(p);
      }
    }
    return remotingProjects;
  }

  public static List<BaseRemoteModule> getRemotingProjects() {
    List<IProject> projects = getRemotingProjectsList();
    ArrayList<BaseRemoteModule> result = new ArrayList<>();
    for (IProject project : projects) {
      // Each project gets a new wrapper, and the returned list is freshly built on each call.
      result.add(new RemotingProject(project));
    }
    return result;
  }

  public static void synchronizeProject(IProject project) {
    // A one-element immutable list lets a single project take the same job path as a batch.
    synchronizeProjects(Collections.singletonList(project));
  }

  @SuppressWarnings("restriction")
  public static void synchronizeProjects(final List<IProject> projects) {
    consoleLog.debug("Scheduling remote server synchronization for {} projects.", projects.size());
    Job job = new Job("Synchronizing " + projects.size() + " projects to remote servers.") {

      @Override
      protected IStatus run(IProgressMonitor monitor) {
        // The job reports OK once syncChanges returns. Any exception it throws leaves run and goes
        // to the job framework.
        EclipseFileEventProcessorManager.getInstance().syncChanges(IdeRemoting.getInstance(), projects);
        return Status.OK_STATUS;
      }
    };
    job.schedule();
  }
}
