/*
 * Wraps an Eclipse project as an IDE module. Status questions are answered by delegating to the
 * project helper. Per-project key-value data is stored as persistent project properties. The
 * public constructor attaches the property-backed storage, while the protected one lets a caller
 * supply any storage instead.
 */
package org.zeroturnaround.vscode.eclipse;

import com.talnolio.jrebel.ide.common.IdeModule;
import com.talnolio.jrebel.ide.common.IdeStorage;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.QualifiedName;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.vscode.eclipse.jrebel.remoting.RebelRemotingProvider;
import org.zeroturnaround.vscode.eclipse.nature.ProjectHelper;

public class EclipseIdeProject extends IdeModule {
  private static final Log log = Log.getInstance(EclipseIdeProject.class);

  private final IProject project;

  private IdeStorage ideProjectStorage;

  /**
   * Shared qualifier that keeps every stored key apart from the project's other persistent
   * properties.
   */
  private static final String QN_PROJECT_STORE_QUALIFIER = "org.zeroturnaround.vscode.config.ideCommonProjectStorage";

  public EclipseIdeProject(IProject project) {
    this.project = project;
    this.ideProjectStorage = new EclipseProjectStorage();
  }

  protected EclipseIdeProject(IProject project, IdeStorage ideProjectStorage) {
    this.project = project;
    this.ideProjectStorage = ideProjectStorage;
  }

  @Override
  public IdeStorage storage() {
    return ideProjectStorage;
  }

  public IProject getEclipseProject() {
    return this.project;
  }

  /**
   * A non-static inner class, so each store reads and writes the project of the wrapper that
   * created it.
   */
  class EclipseProjectStorage extends IdeStorage {

    @Override
    public String getString(String key) {
      try {
        // An unset key returns null, and a CoreException is logged and also returned as null, so
        // callers cannot tell the two cases apart.
        return project.getPersistentProperty(new QualifiedName(QN_PROJECT_STORE_QUALIFIER, key));
      } catch (CoreException e) {
        log.error(e);
        return null;
      }
    }

    @Override
    public void setString(String key, String value) {
      try {
        // A CoreException is logged and swallowed, so the caller gets no signal that the value was
        // not stored.
        project.setPersistentProperty(new QualifiedName(QN_PROJECT_STORE_QUALIFIER, key), value);
      } catch (CoreException e) {
        log.error(e);
      }
    }

  }

  @Override
  public boolean isJRebelEnabled() {
    // Uses the same helper check as isJRebelProject, so the two methods always agree.
    return ProjectHelper.isJRebelProject(this.project);
  }

  public boolean isRemoteServerSupportEnabled() {
    return ProjectHelper.isJRebelRemotingProject(this.project);
  }

  public boolean isJRebelProject() {
    return ProjectHelper.isJRebelProject(this.project);
  }

  public boolean isEligibleForJRebel() {
    return ProjectHelper.isEligibleForJRebel(this.project);
  }

  public boolean isStandaloneProject() {
    return ProjectHelper.isStandaloneProject(this.project);
  }

  public void disableRemoteServerSupport() {
    try {
      // Disabling is attempted only when remoting is on; otherwise a warning is logged and nothing
      // changes.
      if (isRemoteServerSupportEnabled()) {
        new RebelRemotingProvider().updateRemotingEnablement(this.project, false, null);
      } else {
        log.warn("Could not disable remote server support for {} as it was not remote project", this.project);
      }
    } catch (Exception e) {
      // Any exception from the remoting update is caught and logged as a warning, so it never
      // reaches the caller.
      log.warn("Got exception while trying to disable remote server support for " + this.project, e);
    }
  }

  public String getName() {
    return this.project.getName();
  }
}
