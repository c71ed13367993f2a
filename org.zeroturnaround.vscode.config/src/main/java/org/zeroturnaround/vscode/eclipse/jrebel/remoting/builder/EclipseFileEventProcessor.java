/*
 * Adapts the base file-event processor to one workspace project. It supplies the project's name,
 * root directory and a remote-module wrapper, and turns the base class's async and sync requests
 * into scheduled Eclipse Jobs. The sync-on-build flag comes from one global setting, not from the
 * project. UI work runs inline on the calling thread.
 */
package org.zeroturnaround.vscode.eclipse.jrebel.remoting.builder;

import com.talnolio.jrebel.remoting.BaseRemoteModule;
import com.talnolio.jrebel.remoting.SyncOperation;
import com.talnolio.jrebel.remoting.SyncOperationSettings;
import com.talnolio.jrebel.remoting.fsobserver.manager.FileEventProcessor;

import java.io.File;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.IdeRemoting;
import org.zeroturnaround.vscode.config.remoting.VSCodeRemoting;
import org.zeroturnaround.vscode.eclipse.jrebel.remoting.RemotingProject;

public class EclipseFileEventProcessor extends FileEventProcessor {

  private static final Log log = Log.getInstance(EclipseFileEventProcessor.class);

  private final IProject project;

  public EclipseFileEventProcessor(IProject project) {
    this.project = project;
  }

  @Override
  protected BaseRemoteModule getRemotingProject() {
    // A new wrapper is built on every call, so callers never share an instance.
    return new RemotingProject(this.project);
  }

  @Override
  protected String getProjectName() {
    return this.project.getName();
  }

  @Override
  protected void runAsync(String title, Runnable runnable) {
    Job job = new Job(title) {

      @Override
      protected IStatus run(IProgressMonitor monitor) {
        try {
          runnable.run();
        } catch (Exception e) {
          log.warn("Error with job: {}", title, e);
          // A failure is logged and the job reports itself as cancelled, not with an error status.
          return Status.CANCEL_STATUS;
        }
        return Status.OK_STATUS;
      }
    };
    job.schedule();
  }

  @Override
  protected File getProjectRoot() {
    // getLocation returns null when the project's location can't be determined, and this call then
    // throws.
    return this.project.getLocation().toFile();
  }

  @Override
  protected void scheduleSync(String title, BaseRemoteModule remotingProject, SyncOperationSettings syncSettings) {
    Job job = new Job(title) {

      @Override
      protected IStatus run(IProgressMonitor monitor) {
        // The listener fires when the remote sync completes and ends the job through done.
        SyncOperation.Listener listener = () -> done(Status.OK_STATUS);
        IdeRemoting.getInstance().getServers().scheduleSync(remotingProject, listener, syncSettings);
        // ASYNC_FINISH keeps the job active after run returns, so the job's lifetime covers the
        // remote sync and not just the scheduling call.
        return ASYNC_FINISH;
      }
    };
    job.schedule();
  }

  @Override
  protected void executeInUI(Runnable runnable) {
    // Runs on the caller's thread, with no switch to a display thread.
    runnable.run();
  }

  protected boolean isSyncOnBuild() {
    return VSCodeRemoting.getSynchronizeOnBuildGlobal();
  }
}
