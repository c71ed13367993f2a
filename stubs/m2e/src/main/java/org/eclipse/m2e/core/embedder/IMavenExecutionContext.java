// Stand-in for the Maven integration's execution context (org.eclipse.m2e.core).
package org.eclipse.m2e.core.embedder;

import org.apache.maven.execution.MavenExecutionRequest;

public interface IMavenExecutionContext {
    MavenExecutionRequest getExecutionRequest();
}
