/*
 * Keeps a per-project map of file hashes as an Eclipse session property, so it lives only in
 * memory alongside the project. getProjectCache creates and attaches the map on first use.
 * clearProjectCache removes the property, so the next lookup starts again with an empty map.
 */
package org.zeroturnaround.vscode.eclipse.jrebel.remoting;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.QualifiedName;
import org.zeroturnaround.jrebel.client.logger.Log;

public class FileHashCache {

  private static final Log log = Log.getInstance(FileHashCache.class);

  public static final QualifiedName QN_HASHCACHE = new QualifiedName("org.zeroturnaround.eclipse.remoting", "fileHashCache");

  public static Map<String, String> getProjectCache(IProject project) {
    try {
      @SuppressWarnings("unchecked")
      Map<String, String> cache = (Map<String, String>)project.getSessionProperty(QN_HASHCACHE);
      // The first call for a project creates and attaches the map, and later calls get back that
      // same instance.
      if (cache == null) {
        cache = new HashMap<>();
        // If storing the map fails, the failure is only logged and the map is still returned,
        // detached from the project.
        setProjectCache(project, cache);
      }
      return cache;
    } catch (Exception e) {
      // fall back to a cache that is not stored on the project
    }
    // Reached when reading the property throws, for example when the project is not accessible.
    // The returned map is not attached, so later calls do not see entries written to it.
    return new WeakHashMap<String, String>();
  }

  public static void setProjectCache(IProject project, Map<String, String> cache) {
    try {
      project.setSessionProperty(QN_HASHCACHE, cache);
    } catch (CoreException e) {
      log.error("Failed to set up project hash cache", e);
    }
  }

  public static void clearProjectCache(IProject project) {
    try {
      project.setSessionProperty(QN_HASHCACHE, null);
    } catch (CoreException e) {
      log.error("Failed to clear project hash cache", e);
    }
  }
}
