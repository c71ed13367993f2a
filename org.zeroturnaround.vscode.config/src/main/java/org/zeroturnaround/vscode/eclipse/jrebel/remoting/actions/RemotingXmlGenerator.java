/*
 * Produces the remoting XML file for a project by choosing a folder for it and writing generated
 * XML into a given file. For a non-Java project, the folder search looks for an existing rebel.xml
 * and uses its parent, otherwise the project root. A Java project defers to RebelXmlGenerator,
 * with the project as fallback. generate builds the XML from the given Source, or from the
 * project's remote id when none is passed. It then overwrites or creates the file, notifies the
 * listener, and reports any failure to the console log.
 */
package org.zeroturnaround.vscode.eclipse.jrebel.remoting.actions;

import com.talnolio.jrebel.remoting.io.Source;
import com.talnolio.jrebel.remoting.util.RebelRemoteEditor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.IJavaProject;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.vscode.eclipse.actions.RebelXmlGenerator;
import org.zeroturnaround.vscode.eclipse.nature.IRebelRemotingProvider;
import org.zeroturnaround.vscode.eclipse.nature.MyResourceVisitor;
import org.zeroturnaround.vscode.eclipse.nature.ProjectHelper;
import org.zeroturnaround.vscode.eclipse.nature.RemoteModuleName;
import org.zeroturnaround.vscode.eclipse.util.EclipseUtil;

public class RemotingXmlGenerator {

  private static final Log log = Log.getInstance(RemotingXmlGenerator.class);

  private static final ConsoleLog consoleLog = ConsoleLog.getInstance(RemotingXmlGenerator.class);

  private final IProject project;

  public RemotingXmlGenerator(IProject project) {
    this.project = project;
  }

  /**
   * Returns folder where rebel-remote.xml should be put for current project. Project doesn't have to
   * be a Java project or JRebel enabled one.
   */
  public IContainer findBestSourceFolderForRemotingXml() {
    IJavaProject javaProject = getJavaProject();

    // Non-Java projects are searched with a MyResourceVisitor for ProjectHelper.REBEL_XML, given
    // ProjectHelper.DEFAULT_OUT_FOLDERS. If a file is found, its parent folder is used. If the
    // search fails or finds nothing, the project root is returned.
    if (javaProject == null) {
      // not a Java project
      MyResourceVisitor visitor = new MyResourceVisitor(ProjectHelper.REBEL_XML, null, ProjectHelper.DEFAULT_OUT_FOLDERS);
      try {
        project.accept(visitor);
        if (visitor.getFoundFile() != null) {
          return visitor.getFoundFile().getParent();
        }
      } catch (CoreException e) {
        log.error("Failed to search existing rebel.xml", e);
      }
      return project;
    } else {
      try {
        RebelXmlGenerator generator = RebelXmlGenerator.forProject(project);
        // forProject may return null, and any exception is only logged. Both cases fall through to
        // returning the project itself.
        if (generator != null) {
          return generator.findBestSourceFolderForRebelXml();
        }
      } catch (Exception e) {
        consoleLog.warn("Error finding Best Source Folder For Remoting Xml.", e);
      }

      // Failed to find anything useful, go with the project itself
      return javaProject.getProject();
    }
  }

  private IJavaProject getJavaProject() {
    return  EclipseUtil.getJavaProject(project);
  }

  private void saveRebelRemoteXml(byte[] bytes, IFile file, IProgressMonitor monitor, IRebelRemotingProvider.SaveListener listener)
      throws CoreException {
    // Writes over an existing file or creates a new one. force is true in both calls, and
    // setContents also keeps local history.
    InputStream input = new ByteArrayInputStream(bytes);

    if (file.exists()) {
      file.setContents(input, true, true, monitor);
    } else {
      file.create(input, true, monitor);
    }

    // The listener is told only after a successful write, because a CoreException from setContents
    // or create skips this step.
    if (listener != null) {
      listener.onSuccess(file.getFullPath());
    }

  }

  public static void generate(IProject project, Source source, IFile remoteXml, IProgressMonitor monitor,
      IRebelRemotingProvider.SaveListener remotingGenerationListener) {

    try {
      // The target file comes from the caller. The folder search is not used here.
      RemotingXmlGenerator generator = new RemotingXmlGenerator(project);

      // generate again even when the file exists

      RebelRemoteEditor editor = newRebelRemoteEditor(project, source);
      byte[] bytes = editor.generateXml();

      generator.saveRebelRemoteXml(bytes, remoteXml, monitor, remotingGenerationListener);

    } catch (Exception e) {
      consoleLog.error("rebel-remote.xml generation failed.", e);
      // Any failure, from building the editor, generating the XML or saving, is logged and the
      // console is opened. The exception does not reach the caller, and the listener is not
      // called.
      ConsoleLog.open();
    }
  }

  private static RebelRemoteEditor newRebelRemoteEditor(IProject project, Source nullableSource) throws IOException {
    // A non-null Source takes precedence over the project's remote id.
    if (nullableSource != null) {
      return new RebelRemoteEditor(nullableSource);
    }
    // no source given, fall back to the project's remote id
    return new RebelRemoteEditor(RemoteModuleName.getRemoteId(project));
  }
}
