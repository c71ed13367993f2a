/*
 * Searches an Eclipse resource tree for the first file whose name equals filename or the first
 * folder whose full path ends with foldername, pruning any resource whose name is in excludes.
 * Pass it to a resource's accept, then read the match with getFoundFile or getFoundFolder. A null
 * filename or foldername turns off that kind of match.
 */
package org.zeroturnaround.vscode.eclipse.nature;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.runtime.CoreException;
import org.zeroturnaround.jrebel.client.logger.Log;

public class MyResourceVisitor implements IResourceVisitor {

    private static final Log log = Log.getInstance(MyResourceVisitor.class);

    private final String filename;
    private final String foldername;
    /**
     * Names, not paths, to skip together with everything beneath them; null means nothing is
     * excluded.
     */
    private List<String> excludes = null;
    private IResource foundResource;
    /**
     * Shared by both getters, so the found resource is logged at most once per visitor.
     */
    private boolean hasLoggedResult;

    public MyResourceVisitor(String filename, String foldername) {
        this(filename, foldername, null);
    }

    public MyResourceVisitor(String filename, String foldername, List<String> excludes) {
        this.filename = filename;
        this.foldername = foldername;
        this.excludes = excludes;
        this.hasLoggedResult = false;

        log.debug("Created visitor for " + getMode());
    }

    /**
     * if foundResource != null - we have found the file, no need to visit other
     * resources.
     */
    @Override
    public boolean visit(IResource resource) throws CoreException {
        if (foundResource != null) {
            return false;
        }
        if (excludes != null && resource != null && excludes.contains(resource.getName())) {
            log.debug("skipping " + resource.getName());
            return false;
        }

        // Files match only by exact name and folders only by the end of their full path string,
        // e.g. foldername WEB-INF matches /app/src/main/webapp/WEB-INF.
        if (filename != null && resource instanceof IFile) {
            IFile file = (IFile) resource;
            if (filename.equals(file.getName())) {
                foundResource = file;
            }
        } else if (foldername != null && resource instanceof IFolder) {
            IFolder folder = (IFolder) resource;
            if (folder.getFullPath().toString().endsWith(foldername)) {
                foundResource = folder;
            }
        }
        // Once a match is stored, every later visit returns false at once, so the first match
        // found is kept.
        if (foundResource == null) {
            // proceed further
            return true;
        }
        return false;
    }

    /**
     * The match is cast to IFile, so this suits visitors built with only a filename; it returns
     * null before any match.
     */
    public IFile getFoundFile() {
        if (foundResource != null && !hasLoggedResult) {
            log.debug("getFoundFile() " + foundResource);
            hasLoggedResult = true;
        }
        return (IFile) foundResource;
    }

    public IFolder getFoundFolder() {
        if (foundResource != null && !hasLoggedResult) {
            log.debug("getFoundFolder() " + foundResource);
            hasLoggedResult = true;
        }
        return (IFolder) foundResource;
    }

    private String getMode() {
        if (filename != null) {
            return "filename: " + filename;
        } else if (foldername != null) {
            return "foldername: " + foldername;
        }
        return "unknown";
    }
}
