/*
 * Eclipse incremental builder that keeps a project's rebel.xml current. It runs on the first build
 * and on every full or incremental build, for projects whose JRebelProject nature is present and
 * not disabled. When the IDE generation type is set, it runs RebelXmlGenerator inside the project.
 * Otherwise it writes the saved rebel.xml content to a temporary file outside the workspace and
 * links that file into the rebel.xml target folder. The temp file path is cached in a session
 * property, so later builds reuse it until regeneration is forced.
 */
package org.zeroturnaround.vscode.eclipse.nature;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.QualifiedName;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.utils.SystemUtils;
import org.zeroturnaround.vscode.eclipse.EclipseIdeProject;
import org.zeroturnaround.vscode.eclipse.actions.RebelXmlGenerator;
import org.zeroturnaround.vscode.eclipse.util.EclipseConstantsStringifier;

public class RebelXmlBuilder extends IncrementalProjectBuilder {

  private static final Log log = Log.getInstance(RebelXmlBuilder.class);

  public static final String BUILDER_ID = "org.zeroturnaround.vscode.config.rebelXmlBuilder";

  /**
   * Held per builder instance, so the first build of any kind, including an auto build, triggers
   * generation once.
   */
  private AtomicBoolean firstBuildDone = new AtomicBoolean(false);


  protected IProject[] build(int kind, Map args, IProgressMonitor monitor) throws CoreException {
    IProject project = getProject();
    JRebelProject rebelProject = ProjectHelper.getJRebelProject(project);
    if (rebelProject == null || rebelProject.isJRebelDisabled()) {
      //skip project
      return null;
    }

    // generate only on the first build or on full and incremental builds
    if (firstBuildDone.compareAndSet(false, true) || kind == FULL_BUILD || kind == INCREMENTAL_BUILD) {
      EclipseIdeProject ideProject = new EclipseIdeProject(project);
      boolean isIdeRebelXmlGenerationType = ideProject.isIdeRebelXmlGenerationType();
      if (!isIdeRebelXmlGenerationType) {
        log.trace("Trying to generate external rebel.xml");
        if (isEligibleForExternalGen(project)) {
          generateExternalRebelXml(project, false);
        }
        return null;
      }

      RebelXmlGenerator generator = RebelXmlGenerator.forProject(project);
      generator.generate(rebelProject.getXmlGeneratorInput(), true, "Invoked " + EclipseConstantsStringifier.getIncrementalProjectBuilderKind(kind));
    } else {
      log.trace("Invoked " + EclipseConstantsStringifier.getIncrementalProjectBuilderKind(kind) + " for JRebel-enabled project " + project.getName());
    }

    return null;
  }

  public void generateExternalRebelXml(IProject project, boolean forceNew) {
    log.trace("Trying to generate external rebel.xml");
    if (isEligibleForExternalGen(project)) {
      try {
        // Order matters: the file must exist on disk before createLink, which with IResource.NONE
        // rejects a missing location. Any failure is only logged.
        File rebelXml = getTempRebelXmlFile(project, forceNew);
        writeRebelXmlToTarget(project, rebelXml);
        createLinkInSource(project, rebelXml, forceNew);
      } catch (Exception e) {
        log.warn("Failed to create linked resource into source for project {}", project.getName(), e);
      }
    }
  }

  private File getTempRebelXmlFile(IProject project, boolean forceNew) throws IOException, CoreException {
    final QualifiedName tempRebelXml = new QualifiedName("rebel.ide-external.temp-file", "org.zeroturnaround.vscode.config.jrebel");
    // Reuses the cached path unless forceNew is set; session properties are not persisted, so a
    // fresh temp file is chosen after a restart.
    if (!forceNew && project.getSessionProperty(tempRebelXml) != null) {
      return (File) project.getSessionProperty(tempRebelXml);
    }

    File tempDirectory = JRebelConfiguration.getDefault().getTempDirectory();
    String projectSafeName = SystemUtils.ensurePathAndURLSafeName(project.getName());
    // createTempFile reserves a unique name, and the file is deleted at once so the name can serve
    // as a directory later made by writeRebelXmlToTarget.
    File folder = File.createTempFile("rebelxml-" + projectSafeName, "", tempDirectory);
    folder.delete();

    File file = new File(folder, ProjectHelper.REBEL_XML);
    project.setSessionProperty(tempRebelXml, file);
    return file;
  }

  private void createLinkInSource(IProject project, File rebelXml, boolean forceNew) throws CoreException {
    IFile file = getRebelXml(project);
    // A forced run deletes an existing link so it points to the new temp file, and a link whose
    // target vanished is dropped as well. A non-linked rebel.xml is kept, and no link is then
    // created because the file exists.
    if (forceNew && file.exists() && file.isLinked()) {
      log.debug("Deleted existing rebel.xml as it is force regeneration (project: {})", project.getName());
      file.delete(true, false, null);
    } else if (file.isLinked() && !file.getLocation().toFile().exists()) {
      log.debug("Deleted existing rebel.xml as as linked target does not exist");
      file.delete(true, false, null);
    }
    if (!file.exists()) {
      file.createLink(new Path(rebelXml.getAbsolutePath()), IResource.NONE, null);
      log.info("Created linked resource at {} linking to {} for project {}", file, rebelXml, project);
    }
  }

  public IFile getRebelXml(IProject project) {
    IContainer folder = getRebelXmlSourceFolder(project);
    return folder.getFile(new Path(ProjectHelper.REBEL_XML));
  }

  private IContainer getRebelXmlSourceFolder(IProject project) {
    JRebelProject jrebelProject = new JRebelProject(project);
    return jrebelProject.getRebelXmlTargetFolder();
  }

  private boolean isEligibleForExternalGen(IProject project) {
    return ProjectHelper.isJavaProject(project);
  }

  private void writeRebelXmlToTarget(IProject project, File rebelXml) throws IOException {
    // Existing content is never overwritten, so a reused temp file receives the saved content only
    // once.
    if (!rebelXml.exists()) {
      File parentFile = rebelXml.getParentFile();
      if (!parentFile.exists()) {
        // Recreates the directory whose placeholder file was deleted in getTempRebelXmlFile.
        parentFile.mkdirs();
      }

      EclipseIdeProject module = new EclipseIdeProject(project);

      // No charset is passed, so the platform default encoding is used.
      FileUtils.writeStringToFile(rebelXml, module.getSavedRebelXmlContent());

      log.info("Wrote rebel.xml base on stored file to {} for project {}", rebelXml, project);
    }
  }
}
