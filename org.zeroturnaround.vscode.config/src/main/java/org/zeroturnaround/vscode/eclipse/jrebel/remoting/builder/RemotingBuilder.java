/*
 * Declares an incremental project builder under a fixed ID whose build step does no work.
 */
package org.zeroturnaround.vscode.eclipse.jrebel.remoting.builder;

import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public class RemotingBuilder extends IncrementalProjectBuilder {

  public static final String BUILDER_ID = "org.zeroturnaround.eclipse.remoting.remotingBuilder";

  @SuppressWarnings("rawtypes")
  @Override
  protected IProject[] build(int kind, Map args, IProgressMonitor monitor) throws CoreException {
    // Returning null tells the Eclipse build framework that no other projects' deltas are needed
    // for the next build.
    return null;
  }
}
