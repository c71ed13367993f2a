/*
 * Declares get and set access to a project's remote URLs and delete-files-on-sync flag.
 */
package org.zeroturnaround.vscode.eclipse.nature;

import java.net.URL;

public interface IRemotingProject {

    URL[] getRemoteUrls();

    void setRemoteUrls(URL[] urls);

    boolean getDeleteFilesOnSync();

    void setDeleteFilesOnSync(boolean deleteFilesOnSync);
}
