/*
 * Contract for a component that supplies extra classpath and web entries for a project and reports
 * whether it takes over that project's default classpath entries.
 */
package org.zeroturnaround.vscode.eclipse.actions.extension;

import java.util.List;

import org.eclipse.core.resources.IProject;

public interface IRebelXmlContributor {
    List<RebelClasspathEntry> getClasspathEntries(IProject project);

    boolean isHandlingDefaultClassPathEntries(IProject project);

    List<RebelWebEntry> getWebPathEntries(IProject project);
}
