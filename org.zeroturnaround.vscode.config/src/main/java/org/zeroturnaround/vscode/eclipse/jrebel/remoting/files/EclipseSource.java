/*
 * Adapts a workspace file to the remoting Source interface, so its current contents can be read as
 * a stream.
 */
package org.zeroturnaround.vscode.eclipse.jrebel.remoting.files;

import com.talnolio.jrebel.remoting.io.Source;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;

/**
 * A workspace file as the content of a file to sync.
 */
public class EclipseSource implements Source {

  private final IFile file;

  public EclipseSource(IFile file) {
    this.file = file;
  }

  @Override
  public InputStream getInputStream() throws IOException {
    try {
      // Passing true reads the file even when the workspace is out of sync with the file system,
      // instead of failing.
      return file.getContents(true);
    } catch (CoreException e) {
      throw new IOException("Cannot read " + file.getFullPath(), e);
    }
  }
}
