/*
 * Lists the files under one configured directory for remote sync, returning each as a RebelFile
 * with its computed remote path. Directories outside the project are handed to a plain file-system
 * navigator. Directories inside the project are walked through the Eclipse workspace resource
 * tree, with a visitor that keeps files matching the directory's pattern. A missing folder or a
 * failed traversal surfaces as a RuntimeException.
 */
package org.zeroturnaround.vscode.eclipse.jrebel.remoting.files;

import com.talnolio.jrebel.remoting.FileNavigator;
import com.talnolio.jrebel.remoting.configuration.Dir;
import com.talnolio.jrebel.remoting.io.FileSystemBasedNavigator;
import com.talnolio.jrebel.remoting.io.RebelFile;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.zeroturnaround.jrebel.client.logger.Log;

public class EclipseFileNavigator implements FileNavigator {

  private static final Log log = Log.getInstance(EclipseFileNavigator.class);

  private final IProject project;

  private final Dir parentDir;

  public EclipseFileNavigator(IProject project, Dir dir) {
    this.project = project;
    this.parentDir = dir;
    log.debug("Created EclipseFileSystemProvider for '" + this.parentDir.getAbsolutePath() + "'");
  }

  @Override
  public List<RebelFile> getFiles() {
    if (!this.parentDir.isInsideProject()) {
      log.debug("Dir {} is outside project, use FileSystemProvider", this.parentDir.getAbsolutePath());
      return new FileSystemBasedNavigator(this.parentDir).getFiles();
    }

    // Resolving the project-relative path gives a workspace handle that may not exist on disk,
    // hence the existence check below.
    IFolder folder = project.getFolder(Path.fromPortableString(this.parentDir.getProjectRelativePath()));
    log.info("Visiting folder " + folder.getFullPath());
    if (!folder.exists()) {
      throw new RuntimeException("Folder '" + folder.getFullPath().toString() + "' does not exist.");
    }
    FileVisitor visitor = new FileVisitor(folder);
    try {
      // accept visits the folder itself first and then descends through its members, calling visit
      // for each resource.
      folder.accept(visitor);
    } catch (CoreException e) {
      log.error(e);
      throw new RuntimeException("Getting files for project '" + project.getName() + "' failed", e);
    }
    return visitor.files;
  }

  /**
   * Collects matching files during the walk; its only state is the result list and the root folder
   * it measures paths from.
   */
  private class FileVisitor implements IResourceVisitor {
    private final List<RebelFile> files = new ArrayList<>();

    IFolder folder;

    FileVisitor(IFolder folder) {
      this.folder = folder;
    }

    @Override
    public boolean visit(IResource resource) throws CoreException {
      if (IResource.FILE == resource.getType()) {
        IFile file = (IFile) resource;
        // The path is taken relative to the visited root, e.g. /proj/web/css/a.css under root
        // /proj/web gives css/a.css, which calculateRemotePath then maps to the remote side.
        String remotePath = parentDir.calculateRemotePath(file.getFullPath().makeRelativeTo(folder.getFullPath()).toPortableString());
        if (parentDir.matchesPattern(remotePath)) {
          files.add(new RebelFile(new EclipseSource(file), remotePath, parentDir));
        }
      }
      // Returning true for every resource makes the walk descend into all subfolders.
      return true;
    }
  }
}
