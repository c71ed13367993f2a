// Stand-in for the Maven integration's embedder (org.eclipse.m2e.core).
package org.eclipse.m2e.core.embedder;

import org.apache.maven.execution.MavenExecutionRequest;
import org.apache.maven.execution.MavenExecutionResult;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Declares only two of the many methods of m2e's IMaven.
 */
public interface IMaven {
    IMavenExecutionContext createExecutionContext();

    MavenExecutionResult execute(MavenExecutionRequest request, IProgressMonitor monitor);
}
