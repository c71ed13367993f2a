/*
 * Holds one shared manager and supplies the two hooks its base class calls: build an
 * EclipseFileEventProcessor for a project, and name it by the project's name.
 */
package org.zeroturnaround.vscode.eclipse.jrebel.remoting.builder;

import com.talnolio.jrebel.remoting.fsobserver.manager.FileEventProcessorManager;

import org.eclipse.core.resources.IProject;

public class EclipseFileEventProcessorManager extends FileEventProcessorManager<IProject> {

  private static final EclipseFileEventProcessorManager instance = new EclipseFileEventProcessorManager();

  public static EclipseFileEventProcessorManager getInstance() {
    return instance;
  }

  /**
   * Private, so the static instance is the only one.
   */
  private EclipseFileEventProcessorManager() {
  }

  @Override
  protected EclipseFileEventProcessor createFileEventProcessor(IProject project) {
    return new EclipseFileEventProcessor(project);
  }

  @Override
  protected String getName(IProject project) {
    return project.getName();
  }
}
