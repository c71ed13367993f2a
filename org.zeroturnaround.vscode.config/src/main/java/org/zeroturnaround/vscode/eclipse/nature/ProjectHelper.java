/*
 * Static helpers that classify Eclipse projects by nature id and locate the rebel.xml and
 * rebel-remote.xml files. Every nature check goes through hasNature, which answers false for a
 * null or closed project and on CoreException. File lookup first tries the custom XML folder given
 * by JRebelProject. It then walks the resolved Java classpath in a fixed order: source folders,
 * per-entry output folders, then the project output location. When no Java project is available,
 * it scans the whole project instead. isJRebelProject may add the JRebelProject nature as a side
 * effect when a rebel.xml is found.
 */
package org.zeroturnaround.vscode.eclipse.nature;

import com.talnolio.jrebel.ide.common.IdeModule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.utils.RebelConfBackupUtil;
import org.zeroturnaround.vscode.eclipse.EclipseIdeProject;
import org.zeroturnaround.vscode.eclipse.jrebel.remoting.RebelRemotingProvider;
import org.zeroturnaround.vscode.eclipse.jrebel.remoting.RemotingProject;
import org.zeroturnaround.vscode.eclipse.util.EclipseUtil;

public class ProjectHelper {

  private static final Log log = Log.getInstance(ProjectHelper.class);

  public static final String MAVEN_NATURE_ID = "org.eclipse.m2e.core.maven2Nature";
  private static final String GRADLE_NATURE_ID = "org.eclipse.buildship.core.gradleprojectnature";
  public static final String REBEL_XML = "rebel.xml";
  public static final String REBEL_REMOTE_XML = "rebel-remote.xml";
  /**
   * Folder names passed to the whole-project scan used when a project has no Java model.
   */
  public static final List<String> DEFAULT_OUT_FOLDERS = Arrays.asList("target", "bin", "build");

  /**
   * Gives null for a closed project, and getNature also gives null when the nature is absent; the
   * cast expects the nature registered under JRebelProject.NATURE_ID to be a JRebelProject.
   */
  public static JRebelProject getJRebelProject(IProject project) throws CoreException {
    return project.isOpen() ? (JRebelProject) project.getNature(JRebelProject.NATURE_ID) : null;
  }

  public static boolean isJavaProject(IProject project) {
    return hasNature(project, JavaCore.NATURE_ID);
  }

  public static boolean isMavenProject(IProject project) {
    return hasNature(project, MAVEN_NATURE_ID);
  }

  public static boolean isGradleProject(IProject project) {
    return hasNature(project, GRADLE_NATURE_ID);
  }

  /**
   * True only for a non-Java project carrying at least one of the two WST natures; a Java project
   * never counts, even with those natures.
   */
  public static boolean isEarProject(IProject project) {
    if (isJavaProject(project)) {
      return false;
    }
    if (!hasNature(project, "org.eclipse.wst.common.project.facet.core.nature") && !hasNature(project, "org.eclipse.wst.common.modulecore.ModuleCoreNature")) {
      return false;
    }
    return true;
  }

  /**
   * Standalone means the Java nature is present and neither WST nature is; each rejection is
   * logged at debug level with its reason.
   */
  public static boolean isStandaloneProject(IProject project) {
    if (!hasNature(project, JavaCore.NATURE_ID)) {
      log.debug("{} Does not have Java nature", project);
      return false;
    }
    if (hasNature(project, "org.eclipse.wst.common.project.facet.core.nature")) {
      log.debug("{} Has o.e.w.c.p.f.c.nature", project);
      return false;
    }
    if (hasNature(project, "org.eclipse.wst.common.modulecore.ModuleCoreNature")) {
      log.debug("{} Has o.e.w.c.m.ModuleCoreNature", project);
      return false;
    }
    return true;
  }

  /**
   * Checks run in this order: null or closed gives false, disabled gives false, an existing nature
   * gives true, a project without Java nature gives false. Otherwise a found rebel.xml triggers
   * adding the nature. Example: an open Java project without the nature but with rebel.xml in a
   * source folder gets the nature added and returns true if getJRebelProject then finds it.
   */
  public static boolean isJRebelProject(IProject project) {
    if (project == null || !project.isOpen()) {
      return false;
    }

    try {
      // This instance serves only to read the disabled flag; the nature instance attached to the
      // project is fetched again below.
      JRebelProject rebelProject = new JRebelProject(project);
      if (rebelProject.isJRebelDisabled()) {
        return false;
      }

      if (hasJRebelNature(project)) {
        return true;
      }

      if (!isAutoAddJRebelNature()) {
        return false;
      }

      if (!hasNature(project, JavaCore.NATURE_ID)) {
        return false;
      }

      boolean hasRebelXml = hasRebelXml(project);

      if (hasRebelXml) {
        // Writes the project description; addNatureTo turns a failure into
        // IllegalArgumentException, which passes through this method's CoreException handler to
        // the caller.
        ProjectNatureUtil.addNatureTo(project, null, JRebelProject.NATURE_ID);
      }

      rebelProject = getJRebelProject(project);
      // Needs both a rebel.xml and a nature instance readable afterwards, so a project without
      // rebel.xml returns false even if it somehow has the nature.
      return hasRebelXml && rebelProject != null;

    } catch (CoreException e) {
      log.error(e);
      return false;
    }
  }

  private static boolean isAutoAddJRebelNature() {
    return true;
  }

  public static boolean hasJRebelNature(IProject project) {
    return hasNature(project, JRebelProject.NATURE_ID);
  }

  /**
   * Callers never see an exception from a nature check, because workspace errors are logged as
   * warnings and reported as false.
   */
  public static boolean hasNature(@Nullable IProject project, String nature) {
    if (project == null || !project.isOpen()) {
      return false;
    }
    try {
      return project.hasNature(nature);
    } catch (CoreException e) {
      log.warn(e);
      return false;
    }
  }

  public static boolean isJRebelRemotingProject(IProject project) {
    return new RebelRemotingProvider().isRemotingProject(project);
  }

  private static boolean hasRebelXml(IProject project) {
    return getRebelXml(project) != null;
  }

  public static boolean hasRebelRemoteXml(IProject project) {
    return getRebelRemoteXml(project) != null;
  }

  /**
   * rebel.xml may also be found in output folders, while rebel-remote.xml is looked up in source
   * folders plus the project root when the root is the output location.
   */
  public static IFile getRebelXml(IProject project) {
    return getProjectConfFile(project, REBEL_XML, false);
  }

  public static IFile getRebelRemoteXml(IProject project) {
    return getProjectConfFile(project, REBEL_REMOTE_XML, true);
  }

  /**
   * A file in the custom XML folder takes precedence over any classpath location.
   */
  private static IFile getProjectConfFile(IProject project, String fileName, boolean sourceOnly) {
    IFile customFile = getProjectCustomXmlFile(project, fileName);
    if (customFile != null) {
      return customFile;
    }

    return findClasspathFile(project, fileName, sourceOnly);
  }

  private static IFile getProjectCustomXmlFile(IProject project, String fileName) {
    JRebelProject jRebelProject = new JRebelProject(project);
    IContainer location = jRebelProject.getProjectCustomXmlFolder();
    if (location == null) {
      return null;
    }
    // fromPortableString reads fileName as a '/'-separated path relative to the custom folder.
    IFile rebelFile = location.getFile(Path.fromPortableString(fileName));
    return rebelFile.exists() ? rebelFile : null;
  }

  /**
   * Returns the first existing match in a fixed order, or null when nothing matches or any
   * exception is thrown (the exception is logged).
   */
  private static IFile findClasspathFile(IProject project, String filename, boolean sourceOnly) {
    if (!project.isOpen()) {
      return null;
    }
    try {
      log.trace("findClasspathFile '{}', {}, {}", project.getName(), filename, sourceOnly);

      IJavaProject javaProject = EclipseUtil.getJavaProject(project);
      if (javaProject != null) {
        IWorkspaceRoot root = project.getWorkspace().getRoot();
        // The true flag makes unresolvable entries be skipped instead of failing the lookup.
        IClasspathEntry[] classpath = javaProject.getResolvedClasspath(true);

        // search in input folders
        for (IClasspathEntry cp : classpath) {
          if (cp.getEntryKind() == IClasspathEntry.CPE_SOURCE && cp.getPath() != null) {
            // A source path equal to the project path means the project root itself is the folder;
            // root.getFolder needs at least two path segments, so the root is addressed through
            // project.getFile.
            if (cp.getPath().equals(project.getFullPath())) {
              IFile file = project.getFile(filename);
              if (file.exists()) {
                return file;
              }
            } else {
              IFolder folder = root.getFolder(cp.getPath());
              IFile file = folder.getFile(filename);
              // The file is tested on disk through its location, so one not yet refreshed into the
              // workspace is still found; the output branches below use exists() instead.
              if (file.getLocation().toFile().exists()) {
                return file;
              }
            }
          }
        }
        if (!sourceOnly) {
          // check for rebel.xml in output folders
          for (IClasspathEntry cp : classpath) {
            // A per-entry output location is null when the entry uses the project's default
            // output, which is checked after this loop.
            if (cp.getEntryKind() == IClasspathEntry.CPE_SOURCE && cp.getOutputLocation() != null) {
              if (cp.getOutputLocation().equals(project.getFullPath())) {
                IFile file = project.getFile(filename);
                if (file.exists()) {
                  return file;
                }
              } else {
                IFolder folder = root.getFolder(cp.getOutputLocation());
                IFile file = folder.getFile(filename);
                if (file.exists()) {
                  return file;
                }
              }
            }
          }
        }

        // A root-level default output is checked even when sourceOnly is true; a separate output
        // folder is checked only when sourceOnly is false.
        if (javaProject.getOutputLocation().equals(project.getFullPath())) {
          IFile file = project.getFile(filename);
          if (file.exists()) {
            return file;
          }
        } else {
          if (!sourceOnly) {
            IFolder folder = root.getFolder(javaProject.getOutputLocation());
            IFile file = folder.getFile(filename);
            if (file.exists()) {
              return file;
            }
          }
        }
      } else {
        //let's scan whole project for rebel.xml (filtering out output folders like build and target)
        MyResourceVisitor visitor = new MyResourceVisitor(filename, null, DEFAULT_OUT_FOLDERS);
        project.accept(visitor);
        return visitor.getFoundFile();
      }

      return null;
    } catch (Exception e) {
      log.error(e);
      return null;
    }
  }

  /**
   * Collects the classpath folders checked while looking for the given file,
   * stopping at the first folder that contains it.
   *
   * @param project
   * @param filename
   * @param sourceOnly
   * @return
   */
  public static Set<String> findClasspathFileFolders(IProject project, String filename, boolean sourceOnly) {
    // Gives null for a closed project, but an empty or partial set on every other early exit or
    // exception.
    if (!project.isOpen()) {
      return null;
    }

    // Insertion order follows the checks, so when the file is found the last element is its
    // folder; a repeated path is kept once.
    Set<String> folders = new LinkedHashSet<>();

    try {
      IJavaProject javaProject = EclipseUtil.getJavaProject(project);
      if (javaProject != null) {
        IWorkspaceRoot root = project.getWorkspace().getRoot();
        IClasspathEntry[] classpath = javaProject.getResolvedClasspath(true);

        // search in input folders
        for (IClasspathEntry cp : classpath) {
          if (cp.getEntryKind() == IClasspathEntry.CPE_SOURCE && cp.getPath() != null) {
            if (cp.getPath().equals(project.getFullPath())) {
              IFile file = project.getFile(filename);
              folders.add(cp.getPath().toString());
              // Unlike findClasspathFile, source folders are tested with exists(), so a file not
              // yet refreshed into the workspace is not treated as found here.
              if (file.exists()) {
                return folders;
              }
            } else {
              IFolder folder = root.getFolder(cp.getPath());
              IFile file = folder.getFile(filename);
              // Non-root folders are recorded through the folder's toString and root-level entries
              // through the path's toString, so the two forms can differ.
              folders.add(folder.toString());
              if (file.exists()) {
                return folders;
              }
            }
          }
        }

        if (!sourceOnly) {
          // check for rebel.xml in output folders
          for (IClasspathEntry cp : classpath) {
            if (cp.getEntryKind() == IClasspathEntry.CPE_SOURCE && cp.getOutputLocation() != null) {
              if (cp.getOutputLocation().equals(project.getFullPath())) {
                IFile file = project.getFile(filename);
                folders.add(cp.getOutputLocation().toString());
                if (file.exists()) {
                  return folders;
                }
              } else {
                IFolder folder = root.getFolder(cp.getOutputLocation());
                IFile file = folder.getFile(filename);
                folders.add(folder.toString());
                if (file.exists()) {
                  return folders;
                }
              }
            }
          }
        }

        if (javaProject.getOutputLocation().equals(project.getFullPath())) {
          IFile file = project.getFile(filename);
          folders.add(javaProject.getOutputLocation().toString());
          if (file.exists()) {
            return folders;
          }
        } else {
          if (!sourceOnly) {
            IFolder folder = root.getFolder(javaProject.getOutputLocation());
            IFile file = folder.getFile(filename);
            folders.add(folder.toString());
            if (file.exists()) {
              return folders;
            }
          }
        }
      } else {
        // let's scan whole project for rebel.xml (filtering out output folders like build and target)
        MyResourceVisitor visitor = new MyResourceVisitor(filename, null, DEFAULT_OUT_FOLDERS);
        project.accept(visitor);
        // If the scan finds nothing the set stays empty; otherwise it holds only the found file,
        // not the folders visited.
        if (visitor.getFoundFile() == null) {
          return folders;
        }
        folders.add(visitor.getFoundFile().toString());
        return folders;
      }

      return folders;
    } catch (Exception e) {
      log.error(e);
      return folders;
    }
  }

  /**
   * Diagnostic only: logs whether each listed nature is present and changes nothing.
   */
  public static void checkNatures(IProject project) {
    if (project == null) return;
    log.debug("checking natures for project {}", project.getName());
    for (String natureId : new String[]{
        JRebelProject.NATURE_ID,
        RemotingProject.NATURE_ID,
        JavaCore.NATURE_ID,
        MAVEN_NATURE_ID,
        "org.eclipse.wst.common.project.facet.core.nature",
        "org.eclipse.wst.common.modulecore.ModuleCoreNature"}) {
      log.debug("has nature {}: {}", natureId, hasNature(project, natureId));
    }
  }

  /**
   * Accepts Java projects and isEarProject projects; the two cases never overlap because
   * isEarProject rejects Java projects.
   */
  public static boolean isEligibleForJRebel(IProject project) {
    if (!isJavaProject(project) && !isEarProject(project)) {
      return false;
    }
    return true;
  }

  public static void deleteWithBackup(IProject project, IFile xml) {
    if (xml != null) {
      try {
        // Only a non-linked file has its on-disk location passed to RebelConfBackupUtil; a linked
        // file is deleted without that step.
        if (!xml.isLinked()) {
          RebelConfBackupUtil.backupToRebelBase(xml.getLocation().toFile());
        }
        // force=true deletes even when out of sync with the file system; keepHistory=false skips
        // local history. A failure is only logged.
        xml.delete(true, false, null);
      } catch (CoreException e) {
        log.error(e);
      }
    }
  }

  @NotNull
  public static List<EclipseIdeProject> getJRebelEclipseModules() {
    List<EclipseIdeProject> result = new ArrayList<>();

    // Every workspace project is converted to an IdeModule and kept only if isJRebelEnabled; the
    // cast expects toIdeModules to yield EclipseIdeProject instances.
    for (IdeModule module : EclipseUtil.toIdeModules(Arrays.asList(EclipseUtil.getAllProjects()))) {
      if (module.isJRebelEnabled()) {
        result.add((EclipseIdeProject) module);
      }
    }
    return result;
  }
}
