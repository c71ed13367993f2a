/*
 * Contract for finding where a project's rebel.xml lives and for refreshing the cached location;
 * the flag on the refresh call chooses whether update actions are notified.
 */
package org.zeroturnaround.vscode.eclipse.actions.extension;

import org.eclipse.core.runtime.IPath;
import org.zeroturnaround.vscode.eclipse.EclipseIdeProject;

public interface IRebelXmlLocator {

    String EXTENSION_ID = "org.zeroturnaround.rebel.xml.location.v3";

    IPath getRebelXmlLocation(EclipseIdeProject project);

    void updateRebelXmlCache(EclipseIdeProject project, boolean notifyUpdateAction);

}
