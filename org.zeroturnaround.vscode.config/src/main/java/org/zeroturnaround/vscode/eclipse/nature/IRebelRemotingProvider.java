/*
 * Contract for per-project remoting support: callers check a project with isRemotingProject, get
 * its remote module or IRemotingProject adapter, switch remoting on or off, and generate its
 * remote XML, with success reported to a registered SaveListener.
 */
package org.zeroturnaround.vscode.eclipse.nature;

import com.talnolio.jrebel.remoting.BaseRemoteModule;
import com.talnolio.jrebel.remoting.RemoteServerConfigurations;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

public interface IRebelRemotingProvider {
    /**
     * Listener that receives an IPath on success; installed through setSaveListener.
     */
    interface SaveListener {
        void onSuccess(IPath jrebelXmlPath);
    }
    BaseRemoteModule getRemotingClientProject(IProject project);
    /**
     * The adapter exposes the project's remote URLs and its delete-files-on-sync flag.
     */
    IRemotingProject getProjectAdapter(IProject project);

    public boolean isRemotingProject(IProject project);
    /**
     * Overload taking a server selection instead of a plain on/off flag.
     */
    public void updateRemotingEnablement(IProject project, RemoteServerConfigurations.ServerSelection serverSelection, IProgressMonitor progressMonitor) throws CoreException;
    public void updateRemotingEnablement(IProject project, boolean enable) throws CoreException;
    /**
     * When JRebel is disabled, JRebelProject calls this overload with false, along with a monitor.
     */
    public void updateRemotingEnablement(IProject project,  boolean enable, IProgressMonitor progressMonitor) throws CoreException;

    public void generateRemoteXml(IProject project, IProgressMonitor monitor, boolean regenerate);

    void setSaveListener(SaveListener listener);
}
