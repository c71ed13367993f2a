// Stand-in for the Java language server's delegate command handler interface (org.eclipse.jdt.ls.core).
package org.eclipse.jdt.ls.core.internal;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IDelegateCommandHandler {
    Object executeCommand(String commandId, List<Object> arguments, IProgressMonitor monitor) throws Exception;
}
