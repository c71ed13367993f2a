/*
 * Named unit of work that EclipseUtil.runJobsBlocking runs inside an Eclipse Job.
 */
package org.zeroturnaround.vscode.eclipse.util;

import org.eclipse.core.runtime.IProgressMonitor;

public interface EclipseJob {
    String getName();

    void run(IProgressMonitor monitor);
}
