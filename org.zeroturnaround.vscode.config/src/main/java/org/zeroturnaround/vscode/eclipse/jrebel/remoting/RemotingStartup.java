/*
 * Starts remoting when the plugin starts, in a fixed order. It first registers a resource-change
 * listener for every workspace event type, then synchronously disables remoting on projects whose
 * explicit servers were deleted. Finally it defers creating one file-event processor per remoting
 * project to a background Job.
 */
package org.zeroturnaround.vscode.eclipse.jrebel.remoting;

import com.talnolio.jrebel.ide.common.IdeModule;
import com.talnolio.jrebel.remoting.RemoteServerConfigurations;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.IdeRemoting;
import org.zeroturnaround.vscode.eclipse.EclipseIdeProject;
import org.zeroturnaround.vscode.eclipse.jrebel.remoting.builder.EclipseFileEventProcessorManager;
import org.zeroturnaround.vscode.eclipse.jrebel.remoting.builder.SynchronizationUtil;

public class RemotingStartup {
    private static final Log log = Log.getInstance(RemotingStartup.class);
    
    public static void startup() {
        log.info("startup");
        IResourceChangeListener listener = new ResourceChangeListener();
        // A mask of Integer.MAX_VALUE sets every event-type bit, so the listener receives every
        // event type.
        ResourcesPlugin.getWorkspace().addResourceChangeListener(listener, Integer.MAX_VALUE);
        checkIfShouldDisableRemoting();
        startUpFsListener();
    }

    /**
     * Each remoting project is wrapped as an IDE module and disabled only when the shared server
     * configurations report that its explicit servers were deleted.
     */
    private static void checkIfShouldDisableRemoting() {
        RemoteServerConfigurations rsc = IdeRemoting.getInstance().getConfigurations();
        for (IProject project : SynchronizationUtil.getRemotingProjectsList()) {
            IdeModule module = new EclipseIdeProject(project);
            if (rsc.shouldDisableRemotingBecauseExplicitServersDeleted(module)) {
                rsc.disableRemotingBecauseExplicitServersDeleted(module);
            }
        }
    }

    private static void startUpFsListener() {
        Job job = new Job("Initialize filesystem listener for JRebel Remote projects") {
            @Override
            protected IStatus run(final IProgressMonitor monitor) {
                RemotingStartup.createFsProcessors();
                return Status.OK_STATUS;
            }
        };
        // The job runs on a worker thread after a 5000 ms delay rather than blocking startup.
        job.schedule(5000);
    }

    private static void createFsProcessors() {
        try {
            for (IProject project : SynchronizationUtil.getRemotingProjectsList()) {
                EclipseFileEventProcessorManager.getInstance().createProcessor(project);
            }
        } catch (Exception e) {
            log.warn("Creating fs processors failed", e);
        }
    }
}
