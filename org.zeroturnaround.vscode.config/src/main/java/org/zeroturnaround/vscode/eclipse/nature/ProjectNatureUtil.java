/*
 * Adds or removes one nature id on a project by rewriting its project description. Both methods do
 * nothing for a closed project. A CoreException becomes an IllegalArgumentException naming the
 * project and nature id.
 */
package org.zeroturnaround.vscode.eclipse.nature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.zeroturnaround.jrebel.client.logger.Log;

public class ProjectNatureUtil {

  private static final Log log = Log.getInstance(ProjectNatureUtil.class);

  public static void addNatureTo(
      final IProject project,
      final IProgressMonitor monitor,
      final String natureId
  ) {
    log.info("Adding nature {} to {}", natureId, project.getName());
    if (!project.isOpen()) {
      log.info("Project is closed, skipping adding nature");
      return;
    }
    try {
      // getDescription returns a copy, so the change takes effect only when setDescription is
      // called.
      IProjectDescription description = project.getDescription();
      String[] natures = description.getNatureIds();
      // Check if it has not yet been added.
      for (String nature : natures) {
        log.debug("Project {} has nature {}", project, nature);
        // Adding is idempotent: an id already present returns without writing the description.
        if (nature.equals(natureId)) {
          return;
        }
      }
      // Add new nature.
      String[] newNatures = new String[natures.length + 1];
      // The new id is appended after the existing ones, keeping their order; for example,
      // [javanature] becomes [javanature, natureId].
      System.arraycopy(natures, 0, newNatures, 0, natures.length);
      newNatures[natures.length] = natureId;
      description.setNatureIds(newNatures);
      project.setDescription(description, IResource.NONE, monitor);
    } catch (CoreException e) {
      String msg = String.format("Unable to add nature to project: '%s', %s", project, natureId);
      throw new IllegalArgumentException(msg, e);
    }
  }

  public static void removeNatureFrom(
      final IProject project,
      final IProgressMonitor monitor,
      final String natureId
  ) {
    log.info("Removing nature {} from {}", natureId, project.getName());
    if (!project.isOpen()) {
      log.info("Project is closed, skipping removing nature");
      return;
    }

    try {
      IProjectDescription description = project.getDescription();
      List<String> natures = new ArrayList<>();
      natures.addAll(Arrays.asList(description.getNatureIds()));

      // Remove nature.
      Iterator<String> iter = natures.iterator();
      // Removes every occurrence of the id; when it is absent the unchanged list is still written
      // back.
      while (iter.hasNext()) {
        String nature = iter.next();
        if (nature.equals(natureId)) {
          iter.remove();
        }
      }
      String[] newNatures = natures.toArray(new String[natures.size()]);
      description.setNatureIds(newNatures);
      project.setDescription(description, IResource.NONE, monitor);
    } catch (CoreException e) {
      String msg = String.format("Unable to remove nature from project: '%s', %s", project, natureId);
      throw new IllegalArgumentException(msg, e);
    }
  }
}
